import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    private int selectedChapter = 0;
    private int exitStep = 0;
    private int layoutWidth = 128;
    private static boolean Loading_Flag = false;
    private String[] helpLines = null;
    private String[] aboutLines = null;
    private String[] noticeLines = null;
    /**
     * Stage within the current chapter, from 0 up to 3. It picks which sets, enemies and stage
     * data a load uses.
     */
    private int chapterFlag = 0;
    private int mapIndex = 0;
    private int startCol = 0;
    private int startRow = 0;
    private int[] markX;
    private int[] markY;
    private int tickCount;
    public boolean soundOn;
    public static boolean vibrationOn = false;
    private int textIndex;
    private String[] messageLines;
    public static int chapterIndex = 0;
    private static int savedChapter = 0;
    private int menuIndex;
    private boolean titleDismissed;
    private int Phase;
    private static Image[] imgButtons = null;
    private Image[] imgFrames;
    private Image[] imgMenuBg;
    private Image imgTimeLabel;
    private Image imgTimeNum;
    private Image[] imgUi;
    static Image imgChapterBg = null;
    private static Image imgEffect = null;
    private static Font smallFont;
    public static Font mediumFont;
    private iApp app;
    /**
     * Key flags are static and shared by all handlers. Each handler calls clearMoveKeyBoolean
     * before acting on a press.
     */
    protected static boolean keyFire = false;
    protected static boolean keyBack = false;
    private static boolean keyOk = false;
    private static boolean keyUp = false;
    private static boolean keyDownFlag = false;
    private static boolean keyLeft = false;
    private static boolean keyRight = false;
    private static boolean keyAny = false;
    private int spriteCount;
    private boolean levelCleared;
    private boolean levelFailed;
    private int levelTime;
    private int shakeTimer;
    private Actor player;
    private Actor[] sprites;
    private ImageSet[] imgSets;
    private Effect[] mapSprites;
    private boolean curtainActive;
    private int bonusCount;
    private int bombAvailable;
    private int settingsIndex;
    private int menuScroll;
    private Image imgLogo;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int curtainTop;
    private int curtainBottom;
    private boolean hudBlink;
    private int weaponIndex;
    private int playModeFlag;
    private boolean newGameStarted;
    private int playerWeapon;
    private static boolean popupVisible = false;
    private boolean popupClosing;
    private int checkpointX;
    private int checkpointY;
    private boolean dialogActive;
    private boolean stageIntro;
    private boolean Dead_Boss;
    private boolean storyMode;
    static int totalScore = 0;
    private boolean freshStart;
    private int continueCount;
    private boolean bossOneBeaten;
    private boolean bossTwoBeaten;
    private int[] chapterKillTargets;
    private boolean escortActive;
    private int slotsCleared;
    private int elapsedSeconds;
    private int elapsedMinutes;
    private int totalKills;
    private int totalShots;
    private int totalHits;
    private int totalRescues;
    private boolean bonusEarned;
    private int convoyX;
    private int convoyY;
    private int escortX;
    private int escortY;
    private int killTarget;
    private int levelKills;
    static boolean stageCleared = false;
    private boolean gateOpen;
    private Image imgMapBg;
    /**
     * One flag per enemy of the current chapter, true until killed. It lives across checkpoint
     * reloads and is rebuilt only on a fresh start.
     */
    private boolean[] enemyAlive;
    private int enemyTotal;
    private int[] slotX;
    private int[] slotY;
    private boolean[] slotOccupied;
    private boolean[] slotBonus;
    private int lifeCount;
    private boolean resumeFlag;
    private Image[] imgUi2;
    private int lastSignX;
    private int finaleTimer;
    private int levelShots;
    private int levelHits;
    private int menuPage;
    private boolean defeatPageDrawn;
    private boolean defeatPageReady;
    private int defeatPageTotal;
    private int defeatPageIndex2;
    /**
     * 0 is a fresh level. 2 and 3 center the camera on the checkpoint, and 3 also starts the
     * player in action 1.
     */
    private int currentChapterStartPoint;
    private int menuLevel;
    private int playMode;
    private boolean modeInitDone;
    private static Player musicPlayer;
    
    // Loads the images, sprites and map of the current chapter and stage, then enters the level state.
    private void startChapterMusic() {
        this.finaleTimer = 0;
        this.dialogActive = false;
        this.hudBlink = false;
        this.levelCleared = false;
        this.levelFailed = false;
        this.shakeTimer = 0;
        this.cameraOffsetX = 0;
        this.cameraOffsetY = 0;
        popupVisible = false;
        this.popupClosing = false;
        stageCleared = false;
        this.imgUi = new Image[8];
        for (int n = 0; n < this.imgUi.length; ++n) {
            this.imgUi[n] = Tools.loadImage("/ui/ui" + n + ".png");
        }
        imgButtons = new Image[3];
        for (int n = 0; n < imgButtons.length; ++n) {
            imgButtons[n] = Tools.loadImage("/ui/b" + n + ".png");
        }
        this.imgTimeLabel = Tools.loadImage("/ui/time.png");
        this.imgTimeNum = Tools.loadImage("/ui/timeNum.png");
        // Start point 0 is a fresh level: stats, 4 bombs, 5 lives, the timer and the enemy flags
        // are reset. Other start points keep them, which is what lets a checkpoint resume with its
        // dead enemies still dead.
        if (this.currentChapterStartPoint == 0) {
            this.Dead_Boss = false;
            this.levelShots = 0;
            this.levelHits = 0;
            this.levelKills = 0;
            this.lastSignX = -1;
            Loading_Flag = true;
            if (this.playMode == 1) {
                // Only mode 1 has a kill target. chapterKillTargets needs an entry for every
                // chapterIndex reached in that mode.
                this.killTarget = this.chapterKillTargets[chapterIndex];
            }
            else {
                this.killTarget = 0;
            }
            this.bombAvailable = 4;
            this.lifeCount = 5;
            this.resumeFlag = false;
            this.stageIntro = true;
            this.bonusCount = 0;
            this.levelTime = 0;
            this.enemyTotal = 0;
            this.enemyAlive = null;
            // Mode 2 skips stage 0 and begins at stage 1.
            if (this.playMode == 2) {
                this.chapterFlag = 1;
            }
            else {
                this.chapterFlag = 0;
            }
            // Chapters 0 to 2 get ten enemy flags, all alive. Chapter 3 leaves enemyAlive null,
            // and its branch below never reads it.
            if (chapterIndex == 0) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
            if (chapterIndex == 1) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
            if (chapterIndex == 2) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
        }
        if (this.currentChapterStartPoint == 3) {
            this.resumeFlag = true;
        }
        // Every slot is cleared before loading. An index that this chapter does not assign stays
        // null instead of holding a set or sprite from the previous level.
        for (int n = 0; n < this.sprites.length; ++n) {
            this.sprites[n] = null;
        }
        // Each call repaints and, while the curtain is active, opens it 10 more pixels. How many
        // calls sit between load steps decides how far the curtain opens during loading.
        this.flushBindingMessage();
        for (int n = 0; n < this.imgSets.length; ++n) {
            this.imgSets[n] = null;
        }
        for (int n = 0; n < this.mapSprites.length; ++n) {
            this.mapSprites[n] = null;
        }
        this.flushBindingMessage();
        this.flushBindingMessage();
        if (chapterIndex == 0) {
            imgChapterBg = Tools.loadImage("/ui/hjt.png");
            imgEffect = Tools.loadImage("/ui/hjt1.png");
            this.imgMapBg = Tools.loadImage("/map/mb0.png");
            // weaponIndex must be 0, 1 or 2. imgSets[0] is read at 311 to build the player.
            if (this.weaponIndex == 0) {
                this.imgSets[0] = new ImageSet("/spr/shoot.sprite", "/spr/shoot.png");
            }
            if (this.weaponIndex == 1) {
                this.imgSets[0] = new ImageSet("/spr/shoot1.sprite", "/spr/shoot1.png");
            }
            if (this.weaponIndex == 2) {
                this.imgSets[0] = new ImageSet("/spr/shoot2.sprite", "/spr/shoot2.png");
            }
            this.imgSets[1] = new ImageSet("/spr/shabao.sprite", "/spr/shabao.png");
            this.imgSets[3] = new ImageSet("/spr/e0s.sprite", "/spr/e0s.png");
            this.imgSets[4] = new ImageSet("/spr/e1s.sprite", "/spr/e1s.png");
            this.imgSets[12] = new ImageSet("/spr/hx.sprite", "/spr/hx.png");
        }
        if (chapterIndex == 1) {
            this.imgMapBg = Tools.loadImage("/map/mb1.png");
            if (this.weaponIndex == 0) {
                this.imgSets[0] = new ImageSet("/spr/shoot.sprite", "/spr/shoot.png");
            }
            if (this.weaponIndex == 1) {
                this.imgSets[0] = new ImageSet("/spr/shoot1.sprite", "/spr/shoot1.png");
            }
            if (this.weaponIndex == 2) {
                this.imgSets[0] = new ImageSet("/spr/shoot2.sprite", "/spr/shoot2.png");
            }
            this.imgSets[1] = new ImageSet("/spr/shabao1.sprite", "/spr/shabao1.png");
            this.imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
            this.imgSets[4] = new ImageSet("/spr/e1s.sprite", "/spr/e1s.png");
            this.imgSets[26] = new ImageSet("/spr/rzs.sprite", "/spr/rzs.png");
            this.imgSets[8] = new ImageSet("/spr/zdw.sprite", "/spr/zdw.png");
            this.imgSets[12] = new ImageSet("/spr/hx.sprite", "/spr/hx.png");
            this.imgSets[13] = new ImageSet("/spr/baotou.sprite", "/spr/baotou.png");
        }
        if (chapterIndex == 2) {
            this.imgUi2 = new Image[5];
            for (int n = 0; n < this.imgUi2.length; ++n) {
                this.imgUi2[n] = Tools.loadImage("/other/asds" + n + ".png");
            }
            // The stage decides which extra sets chapter 2 needs. Stage 1 spawns use 21, stage 2
            // spawns use 23 and 15.
            if (this.chapterFlag == 0) {
                this.imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
                this.imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
                this.imgSets[3] = new ImageSet("/spr/e0s.sprite", "/spr/e0s.png");
                this.imgSets[11] = new ImageSet("/other/asd0.sprite", "/other/asd0.png");
                this.imgSets[14] = new ImageSet("/other/asd1.sprite", "/other/asd1.png");
                this.imgSets[15] = new ImageSet("/other/asd2.sprite", "/other/asd2.png");
            }
            if (this.chapterFlag == 1) {
                this.imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
                this.imgSets[21] = new ImageSet("/spr/tzbs.sprite", "/spr/tzbs.png");
            }
            if (this.chapterFlag == 2) {
                this.imgSets[23] = new ImageSet("/spr/dz.sprite", "/spr/dz.png");
                this.imgSets[15] = new ImageSet("/other/asd2.sprite", "/other/asd2.png");
            }
            this.imgMapBg = Tools.loadImage("/map/mb2.png");
            if (this.weaponIndex == 0) {
                this.imgSets[0] = new ImageSet("/spr/shoot.sprite", "/spr/shoot.png");
            }
            if (this.weaponIndex == 1) {
                this.imgSets[0] = new ImageSet("/spr/shoot1.sprite", "/spr/shoot1.png");
            }
            if (this.weaponIndex == 2) {
                this.imgSets[0] = new ImageSet("/spr/shoot2.sprite", "/spr/shoot2.png");
            }
            this.imgSets[1] = new ImageSet("/spr/shabao2.sprite", "/spr/shabao2.png");
            this.imgSets[12] = new ImageSet("/spr/hx.sprite", "/spr/hx.png");
            this.imgSets[13] = new ImageSet("/spr/baotou.sprite", "/spr/baotou.png");
        }
        if (chapterIndex == 3) {
            this.imgMapBg = Tools.loadImage("/map/mb3.png");
            if (this.weaponIndex == 0) {
                this.imgSets[0] = new ImageSet("/spr/shoot.sprite", "/spr/shoot.png");
            }
            if (this.weaponIndex == 1) {
                this.imgSets[0] = new ImageSet("/spr/shoot1.sprite", "/spr/shoot1.png");
            }
            if (this.weaponIndex == 2) {
                this.imgSets[0] = new ImageSet("/spr/shoot2.sprite", "/spr/shoot2.png");
            }
            this.imgSets[23] = new ImageSet("/spr/dz.sprite", "/spr/dz.png");
            this.imgSets[13] = new ImageSet("/spr/baotou.sprite", "/spr/baotou.png");
        }
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.loadMap(GameMap.level[0], GameMap.levelBg[0]);
        this.flushBindingMessage();
        (this.player = new Actor(0, this.imgSets[0])).weapon = (byte)this.playerWeapon;
        this.sprites[this.spriteCount++] = this.player;
        if (chapterIndex == 0) {
            if (this.chapterFlag == 0) {
                this.loadBossStageB(0, 0);
                boolean b = false;
                for (int n = 0; n < 5; ++n) {
                    // Stage 0 lasts while any of enemies 0 to 4 lives. Guards 5 to 7 are forced
                    // dead meanwhile, so the stage 1 spawns below skip them.
                    if (this.enemyAlive[n]) {
                        this.chapterFlag = 0;
                        this.enemyAlive[5] = false;
                        this.enemyAlive[6] = false;
                        this.enemyAlive[7] = false;
                        b = true;
                        break;
                    }
                }
                // All of enemies 0 to 4 are dead, so the guards are revived and the chapter moves
                // to stage 1. The block below then checks stage 1 in the same call.
                if (!b) {
                    this.enemyAlive[5] = true;
                    this.enemyAlive[6] = true;
                    this.enemyAlive[7] = true;
                    this.chapterFlag = 1;
                    this.stageIntro = true;
                }
            }
            if (this.chapterFlag == 1) {
                this.loadBossStageB(0, 1);
                boolean b = false;
                for (int n = 5; n < 8; ++n) {
                    if (this.enemyAlive[n]) {
                        this.chapterFlag = 1;
                        b = true;
                        break;
                    }
                }
                // Guards 5 to 7 are dead too, so stage 2 loads its own data. stageIntro is set
                // again on every stage change.
                if (!b) {
                    this.chapterFlag = 2;
                    this.loadBossStageB(0, 2);
                    this.stageIntro = true;
                }
            }
            this.playLoopSfx(1, (byte)0, 10, 19);
            if (this.chapterFlag == 0) {
                if (this.enemyAlive[0]) {
                    this.spawnSelectedSprite(4, 0, 105, 131);
                }
                if (this.enemyAlive[1]) {
                    this.spawnSelectedSprite(4, 0, 70, 160);
                }
                if (this.enemyAlive[2]) {
                    this.spawnSelectedSprite(4, 0, 24, 155);
                }
                if (this.enemyAlive[3]) {
                    this.spawnSelectedSprite(4, 0, 290, 275);
                }
                if (this.enemyAlive[4]) {
                    this.spawnSelectedSprite(4, 0, 250, 293);
                }
            }
            if (this.chapterFlag == 1) {
                if (this.enemyAlive[5]) {
                    this.spawnSelectedSprite(3, Actor.STATE_GUARD, 174, 179);
                }
                if (this.enemyAlive[6]) {
                    this.spawnSelectedSprite(3, Actor.STATE_GUARD, 300, 195);
                }
                if (this.enemyAlive[7]) {
                    this.spawnSelectedSprite(3, Actor.STATE_GUARD, 187, 265);
                }
            }
            this.placeLoopSfx(2, 160, 156);
            this.placeLoopSfx(3, 286, 171);
            this.placeLoopSfx(1, 172, 242);
        }
        if (chapterIndex == 1) {
            if (this.chapterFlag == 0) {
                boolean b = false;
                for (int n = 0; n < 6; ++n) {
                    if (this.enemyAlive[n]) {
                        this.chapterFlag = 0;
                        this.slotOccupied = null;
                        this.slotBonus = null;
                        b = true;
                        break;
                    }
                }
                // All six of enemies 0 to 5 are dead. Nine empty slots are built, each with a
                // random bonus mark, and the convoy starts at pixel 5,238 in stage 1.
                if (!b) {
                    this.slotOccupied = new boolean[9];
                    for (int n = 0; n < this.slotOccupied.length; ++n) {
                        this.slotOccupied[n] = false;
                    }
                    this.slotBonus = new boolean[9];
                    for (int n = 0; n < this.slotBonus.length; ++n) {
                        // A roll of 10 or less marks the slot as a bonus slot; a bonus slot also
                        // spawns set 26 three pixels to the right of the slot.
                        final int roll = Tools.random(0, 20);
                        if (roll > 10) {
                            this.slotBonus[n] = false;
                        }
                        else {
                            this.slotBonus[n] = true;
                        }
                    }
                    this.slotsCleared = 0;
                    this.escortActive = false;
                    this.convoyX = 5;
                    this.convoyY = 238;
                    this.escortX = 0;
                    this.escortY = 0;
                    this.chapterFlag = 1;
                    this.stageIntro = true;
                }
            }
            // Mode 2 enters chapter 1 already at stage 1 (see 177), so its slots are set up here.
            // modeInitDone is cleared only by the menu, so reloading the level keeps the occupied
            // slots.
            if (this.playMode == 2 && this.chapterFlag == 1 && !this.modeInitDone) {
                this.modeInitDone = true;
                this.slotOccupied = new boolean[9];
                for (int n = 0; n < this.slotOccupied.length; ++n) {
                    this.slotOccupied[n] = false;
                }
                this.slotsCleared = 0;
                this.escortActive = false;
                this.convoyX = 5;
                this.convoyY = 238;
                this.escortX = 0;
                this.escortY = 0;
            }
            // Sets 7 and 9 must be loaded before the convoy spawns at 460 and 484, which use them.
            if ((this.playMode != 2 && this.chapterFlag == 1) || this.chapterFlag == 3) {
                this.imgSets[7] = new ImageSet("/spr/qrz.sprite", "/spr/qrz.png");
                this.imgSets[9] = new ImageSet("/spr/zdd.sprite", "/spr/zdd.png");
            }
            if (this.chapterFlag == 0) {
                // Chapter 1's common list above does not load set 3, so it is loaded here before
                // the patrol spawns that use it.
                this.imgSets[3] = new ImageSet("/spr/e0s.sprite", "/spr/e0s.png");
                if (this.enemyAlive[0]) {
                    this.spawnSelectedSprite(4, 0, this.slotX[0], this.slotY[0]);
                }
                if (this.enemyAlive[1]) {
                    this.spawnSelectedSprite(4, 0, this.slotX[5], this.slotY[5]);
                }
                if (this.enemyAlive[2]) {
                    this.spawnSelectedSprite(4, 0, this.slotX[7], this.slotY[7]);
                }
                if (this.enemyAlive[3]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 33, 188);
                }
                if (this.enemyAlive[4]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 92, 192);
                }
                if (this.enemyAlive[5]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 181, 184);
                }
            }
            if (this.chapterFlag == 1 && this.playMode != 2) {
                this.spawnSelectedSprite(7, Actor.STATE_CONVOY, this.convoyX, this.convoyY);
                this.spawnSelectedSprite(9, 0, 288, 239);
                if (this.escortActive) {
                    this.spawnSelectedSprite(5, 0, this.escortX, this.escortY);
                }
            }
            if ((this.playMode != 2 && this.chapterFlag == 1) || this.chapterFlag == 2 || this.chapterFlag == 3) {
                for (int n = 0; n < 9; ++n) {
                    if (this.slotOccupied[n]) {
                        this.spawnSelectedSprite(4, 0, this.slotX[n], this.slotY[n]);
                        if (this.slotBonus[n]) {
                            this.spawnSelectedSprite(26, 0, this.slotX[n] + 3, this.slotY[n]);
                        }
                    }
                }
            }
            // Mode 2 spawns only the occupied slots and never reads slotBonus, which the mode 2
            // setup above does not allocate.
            if (this.playMode == 2 && this.chapterFlag == 1) {
                for (int n = 0; n < 9; ++n) {
                    if (this.slotOccupied[n]) {
                        this.spawnSelectedSprite(4, 0, this.slotX[n], this.slotY[n]);
                    }
                }
            }
            if (this.chapterFlag == 3) {
                this.spawnSelectedSprite(7, Actor.STATE_CONVOY, this.convoyX, this.convoyY);
                this.spawnSelectedSprite(9, 0, 288, 239);
            }
            this.spawnSelectedSprite(8, 0, 112, 232);
            this.spawnSelectedSprite(8, 0, 112, 242);
            this.playLoopSfx(1, (byte)0, 10, 19);
            // Nine tile positions in a 3 by 3 grid. Columns are x 28, 69, 110 and rows are y 30,
            // 61, 92, so entry 4 is 69,61, the middle one.
            final int[] array = { 28, 28, 28, 69, 69, 69, 110, 110, 110 };
            final int[] array2 = { 30, 61, 92, 30, 61, 92, 30, 61, 92 };
            for (int n = 0; n < 9; ++n) {
                this.placeLoopSfx(4, array[n], array2[n]);
            }
            if (this.playMode != 2) {
                if (this.chapterFlag == 0) {
                    this.loadBossStageB(1, 0);
                }
                if (this.chapterFlag == 1) {
                    this.loadBossStageB(1, 1);
                }
                if (this.chapterFlag == 3) {
                    this.loadBossStageB(1, 3);
                }
            }
            // Dead_Boss is reset only on a fresh start (156). Once set, every reload of chapter 1
            // adds stage 5 data, in any play mode.
            if (this.Dead_Boss) {
                this.loadBossStageB(1, 5);
            }
        }
        if (chapterIndex == 2) {
            if (this.chapterFlag == 0) {
                this.loadBossStageB(2, 0);
                if (this.enemyAlive[0]) {
                    this.spawnSelectedSprite(6, Actor.STATE_LURK, 252, 192);
                }
                if (this.enemyAlive[1]) {
                    this.spawnSelectedSprite(6, Actor.STATE_LURK, 252, 280);
                }
                if (this.enemyAlive[2]) {
                    this.spawnSelectedSprite(5, Actor.STATE_LURK, 30, 150);
                }
                if (this.enemyAlive[3]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 196, 210);
                }
                if (this.enemyAlive[4]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 196, 268);
                }
                if (this.enemyAlive[5]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 76, 264);
                }
                if (this.enemyAlive[6]) {
                    this.spawnSelectedSprite(3, Actor.STATE_PATROL, 163, 268);
                }
                this.spawnSelectedSprite(11, 0, 252, 226);
                this.spawnSelectedSprite(14, 0, 237, 133);
                this.spawnSelectedSprite(15, 0, 0, 71);
            }
            if (this.chapterFlag == 1) {
                this.spawnSelectedSprite(21, 0, 76, 264);
                this.spawnSelectedSprite(21, 0, 163, 267);
                this.spawnSelectedSprite(21, 0, 191, 210);
                this.spawnSelectedSprite(21, 0, 191, 268);
            }
            if (this.chapterFlag == 2) {
                this.loadBossStageB(2, 2);
                this.spawnSelectedSprite(15, 0, 0, 71);
                this.spawnSelectedSprite(23, 0, 60, 150);
            }
            this.playLoopSfx(1, (byte)0, 19, 10);
        }
        if (chapterIndex == 3) {
            // Chapter 3 loads these sets here. They must exist before the spawns at 558 to 560
            // that use them.
            this.imgSets[27] = new ImageSet("/spr/xz0.sprite", "/spr/xz0.png");
            this.imgSets[29] = new ImageSet("/spr/xz1.sprite", "/spr/xz1.png");
            this.imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
            this.gateOpen = false;
            this.finaleTimer = 0;
            this.loadBossStageB(3, 0);
            this.spawnSelectedSprite(23, 0, 64, 235);
            this.spawnSelectedSprite(27, 0, 97, 228);
            this.spawnSelectedSprite(29, 0, 211, 220);
        }
        // The chapter 2 final stage always centers on tile column 3, row 7, whatever the start
        // point. Start point 1 does not recenter the camera here. A checkpoint at pixel 200,120
        // gives tile 12,7.
        if (chapterIndex == 2 && this.chapterFlag == 2) {
            this.centerCamera(3, 7);
        }
        else if (this.currentChapterStartPoint == 0) {
            this.centerCamera(this.startCol, this.startRow);
        }
        else if (this.currentChapterStartPoint == 2 || this.currentChapterStartPoint == 3) {
            // checkpoint is stored in pixels, the camera takes tiles of 16 pixels
            this.centerCamera(this.checkpointX / 16, this.checkpointY / 16);
        }
        this.flushBindingMessage();
        // resumeFlag is set only for start point 3 and is cleared once used. A later load
        // therefore starts the player in action 0 unless it is again a start point 3 load.
        if (this.resumeFlag) {
            this.player.setAction(1);
            this.resumeFlag = false;
        }
        else {
            this.player.setAction(0);
        }
        this.player.setDirection(0);
        this.flushBindingMessage();
        // Loading_Flag, raised for fresh starts, is lowered only after every image, sprite and the
        // camera are ready. Only then does state 8 begin.
        Loading_Flag = false;
        this.enterGameState(8);
    }
    
    /**
     * Pages through aboutLines, menuPage lines per page. Fire turns the page only once
     * defeatPageReady is set, and Back returns to the main menu.
     */
    private void updateGameOverScreen() {
        if (this.defeatPageReady && keyFire) {
            this.clearMoveKeyBoolean();
            ++this.defeatPageTotal;
            // (length - 1) / menuPage is the last page index. With 23 lines and 8 per page it is
            // 2, so pages 0 to 2 cycle. menuPage must be above zero.
            if (this.defeatPageTotal > (this.aboutLines.length - 1) / this.menuPage) {
                this.defeatPageTotal = 0;
            }
        }
        if (keyBack) {
            this.clearMoveKeyBoolean();
            this.menuIndex = 0;
            this.enterGameState(1);
        }
    }
    
    /**
     * Same paging as updateGameOverScreen, but over helpLines and gated by defeatPageDrawn.
     */
    private void updateGameOverPagedMenu() {
        if (this.defeatPageDrawn && keyFire) {
            this.clearMoveKeyBoolean();
            this.defeatPageIndex2++;
            // For example, 9 lines at 4 per page give a last page of 2, after which the page wraps
            // to 0.
            if (this.defeatPageIndex2 > (this.helpLines.length - 1) / this.menuPage) {
                this.defeatPageIndex2 = 0;
            }
        }
        if (keyBack) {
            this.clearMoveKeyBoolean();
            this.menuIndex = 0;
            this.enterGameState(1);
        }
    }
    
    // Settings menu: toggles sound or vibration.
    private void updatePagedMenuLogic() {
        this.animateMenu(0);
        // Two entries, sound and vibration, so up and down wrap between 0 and 1.
        if (keyUp) {
            this.clearMoveKeyBoolean();
            this.settingsIndex--;
            if (this.settingsIndex < 0) {
                this.settingsIndex = 1;
            }
        }
        if (keyDownFlag) {
            this.clearMoveKeyBoolean();
            this.settingsIndex++;
            if (this.settingsIndex > 1) {
                this.settingsIndex = 0;
            }
        }
        if (keyBack) {
            this.clearMoveKeyBoolean();
            this.menuIndex = 0;
            this.enterGameState(1);
        }
        // Fire only flips the flag. Nothing here starts or stops musicPlayer.
        if (keyFire) {
            this.clearMoveKeyBoolean();
            if (this.settingsIndex == 0) {
                this.soundOn = !this.soundOn;
            }
            if (this.settingsIndex == 1) {
                vibrationOn = !vibrationOn;
            }
        }
    }
    
    // Title screen and main menu with its play-mode and new/continue submenus.
    private void updateChapterBossData() {
        this.animateMenu(0);
        // The first key of any kind dismisses the title. The return keeps that press from also
        // acting on the menu.
        if (!this.titleDismissed) {
            if (keyAny) {
                this.clearMoveKeyBoolean();
                this.titleDismissed = true;
                this.menuIndex = 0;
                return;
            }
        }
        else if (this.menuLevel == 0) {
            // While an exit is being confirmed the menu cursor is frozen.
            if (this.exitStep == 0) {
                if (keyUp) {
                    this.clearMoveKeyBoolean();
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 5;
                    }
                }
                if (keyDownFlag) {
                    this.clearMoveKeyBoolean();
                    this.menuIndex++;
                    if (this.menuIndex > 5) {
                        this.menuIndex = 0;
                    }
                }
            }
            if (keyBack) {
                this.clearMoveKeyBoolean();
                // Step 2 is checked before step 1 is raised to 2. One Back press therefore moves
                // only one step, and quitting takes a second press.
                if (this.exitStep == 2) {
                    // Stop, deallocate, close is the MMAPI player release order. The player is
                    // touched only when sound is on. An exception from any call skips destroyApp,
                    // and the game keeps running.
                    try {
                        if (this.soundOn) {
                            musicPlayer.stop();
                            musicPlayer.deallocate();
                            musicPlayer.close();
                        }
                        this.app.destroyApp(false);
                    }
                    catch (Exception ex) {}
                }
                if (this.exitStep == 1) {
                    this.exitStep = 2;
                }
            }
            // Left and right wrap on GameMap.menuItems.length while up and down wrap at 5. Both
            // agree only when menuItems has six entries.
            if (keyLeft) {
                this.clearMoveKeyBoolean();
                if (this.exitStep == 0) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = GameMap.menuItems.length - 1;
                    }
                }
            }
            if (keyRight) {
                this.clearMoveKeyBoolean();
                if (this.exitStep == 0) {
                    this.menuIndex++;
                    if (this.menuIndex > GameMap.menuItems.length - 1) {
                        this.menuIndex = 0;
                    }
                }
            }
            if (keyOk || keyFire) {
                this.clearMoveKeyBoolean();
                // Items: 0 play modes submenu, 1 state 3, 2 state 4, 3 opens a link and quits, 4
                // state 10, 5 exit confirmation.
                switch (this.menuIndex) {
                    case 0:
                        this.menuLevel = 1;
                        this.menuIndex = 0;
                        return;
                    case 1:
                        this.enterGameState(3);
                        return;
                    case 2:
                        this.enterGameState(4);
                        return;
                    case 3:
                        // Here the link is requested before the music is released. If it throws,
                        // the method returns and nothing is released.
                        try {
                            ((MIDlet)this.app).platformRequest("http://wap.portal.example/?from=game");
                            if (this.soundOn) {
                                musicPlayer.stop();
                                musicPlayer.deallocate();
                                musicPlayer.close();
                            }
                            this.app.destroyApp(false);
                            return;
                        }
                        catch (Exception ex) {
                            return;
                        }
                    case 4:
                        this.enterGameState(10);
                        return;
                    case 5:
                        // Fire on the exit item toggles between asking (1) and not asking (0).
                        // Only Back moves step 1 to 2.
                        if (this.exitStep == 0) {
                            this.exitStep = 1;
                            return;
                        }
                        if (this.exitStep == 1) {
                            this.exitStep = 0;
                            return;
                        }
                        // At step 2 the music is released before the link is requested, then the
                        // app is destroyed.
                        if (this.exitStep == 2) {
                            try {
                                if (this.soundOn) {
                                    musicPlayer.stop();
                                    musicPlayer.deallocate();
                                    musicPlayer.close();
                                }
                                ((MIDlet)this.app).platformRequest("http://wap.portal.example/?from=game");
                                this.app.destroyApp(false);
                                return;
                            }
                            catch (Exception ex) {
                                break;
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
        }
        else if (this.menuLevel == 1) {
            // Play-mode submenu with three entries. Moving resets menuScroll to the start.
            if (keyUp) {
                this.clearMoveKeyBoolean();
                this.menuScroll = 0;
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 2;
                }
            }
            if (keyDownFlag) {
                this.clearMoveKeyBoolean();
                this.menuScroll = 0;
                this.menuIndex++;
                if (this.menuIndex > 2) {
                    this.menuIndex = 0;
                }
            }
            if (keyBack) {
                this.clearMoveKeyBoolean();
                this.menuLevel = 0;
                this.menuIndex = 0;
            }
            if (keyOk || keyFire) {
                this.clearMoveKeyBoolean();
                switch (this.menuIndex) {
                    case 0:
                        this.menuLevel = 2;
                        this.menuIndex = 0;
                        return;
                    case 1:
                        // Mode 1 gives each chapter a kill target (see 163).
                        this.storyMode = false;
                        this.playMode = 1;
                        this.playModeFlag = 0;
                        this.enterGameState(5);
                        return;
                    case 2:
                        this.storyMode = false;
                        // modeInitDone is cleared so the chapter 1 slots are set up afresh on the
                        // next mode 2 load.
                        this.playMode = 2;
                        this.playModeFlag = 1;
                        this.modeInitDone = false;
                        this.enterGameState(5);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
        else if (this.menuLevel == 2) {
            if (keyUp) {
                this.clearMoveKeyBoolean();
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 1;
                }
            }
            if (keyDownFlag) {
                this.clearMoveKeyBoolean();
                this.menuIndex++;
                if (this.menuIndex > 1) {
                    this.menuIndex = 0;
                }
            }
            if (keyBack) {
                this.clearMoveKeyBoolean();
                this.menuLevel = 1;
                this.menuIndex = 0;
            }
            if (keyOk || keyFire) {
                this.clearMoveKeyBoolean();
                switch (this.menuIndex) {
                    case 0:
                        // A new game resets all run totals and also sets savedChapter to 0,
                        // replacing any continue point.
                        this.newGameStarted = true;
                        this.storyMode = true;
                        totalScore = 0;
                        this.freshStart = true;
                        this.totalKills = 0;
                        this.totalShots = 0;
                        this.totalHits = 0;
                        this.totalRescues = 0;
                        this.bonusEarned = false;
                        this.elapsedSeconds = 0;
                        this.elapsedMinutes = 0;
                        this.continueCount = 0;
                        this.bossOneBeaten = false;
                        this.bossTwoBeaten = false;
                        this.playMode = 0;
                        this.playModeFlag = 1;
                        this.selectedChapter = 0;
                        chapterIndex = this.selectedChapter;
                        savedChapter = this.selectedChapter;
                        this.enterGameState(5);
                        return;
                    case 1:
                        // Continue resets the run totals only when the saved chapter is 0.
                        // Continuing a later chapter keeps score, kills and time. Unlike a new
                        // game it leaves newGameStarted as it was.
                        this.selectedChapter = savedChapter;
                        if (this.selectedChapter == 0) {
                            this.storyMode = true;
                            totalScore = 0;
                            this.freshStart = true;
                            this.totalKills = 0;
                            this.totalShots = 0;
                            this.totalHits = 0;
                            this.totalRescues = 0;
                            this.bonusEarned = false;
                            this.elapsedSeconds = 0;
                            this.elapsedMinutes = 0;
                            this.continueCount = 0;
                            this.bossOneBeaten = false;
                            this.bossTwoBeaten = false;
                        }
                        chapterIndex = savedChapter;
                        this.playMode = 0;
                        this.playModeFlag = 1;
                        this.enterGameState(5);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * serviceRepaints blocks until the pending paint is done, so the returned frame count is
     * already drawn.
     */
    private int redraw() {
        ++this.Phase;
        this.repaint();
        this.serviceRepaints();
        return this.Phase;
    }
    
    // Opens the curtain one step while it is active, then repaints and returns the frame count.
    private int flushBindingMessage() {
        // The curtain opens 10 pixels per call and stops at 0. From 35 it goes 25, 15, 5, 0.
        if (this.curtainActive) {
            this.curtainTop -= 10;
            this.curtainBottom -= 10;
            if (this.curtainTop < 0) {
                this.curtainTop = 0;
            }
            if (this.curtainBottom < 0) {
                this.curtainBottom = 0;
            }
        }
        ++this.Phase;
        this.repaint();
        this.serviceRepaints();
        return this.Phase;
    }
    
    // Closes the curtain one step, then repaints and returns the frame count.
    private int closeCurtainStep() {
        // There is no upper clamp. The caller decides when the curtain is closed.
        this.curtainTop += 10;
        this.curtainBottom += 10;
        ++this.Phase;
        this.repaint();
        this.serviceRepaints();
        return this.Phase;
    }
    
    // Frees the level resources, loads the menu images and enters the menu state.
    private void enterMainMenu() {
        // This call still steps the curtain once. With curtainActive false, the later calls only
        // repaint.
        this.flushBindingMessage();
        this.curtainActive = false;
        this.flushBindingMessage();
        // Level sprites and sets are dropped before the menu images load, so none of them is
        // reachable from the menu.
        for (int n = 0; n < this.sprites.length; ++n) {
            this.sprites[n] = null;
        }
        for (int n = 0; n < this.imgSets.length; ++n) {
            this.imgSets[n] = null;
        }
        for (int n = 0; n < this.mapSprites.length; ++n) {
            this.mapSprites[n] = null;
        }
        this.flushBindingMessage();
        // 7 lies outside the main menu's 0 to 5 range. It stays until the title is dismissed,
        // which sets the cursor to 0.
        if (!this.titleDismissed) {
            this.menuIndex = 7;
        }
        this.imgMenuBg = new Image[1];
        if (this.imgMenuBg[0] == null) {
            this.imgMenuBg[0] = Tools.loadImage("/menu/m0.png");
        }
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.imgFrames = new Image[3];
        for (int n = 0; n < this.imgFrames.length; ++n) {
            if (this.imgFrames[n] == null) {
                this.imgFrames[n] = Tools.loadImage("/ui/k" + n + ".png");
            }
        }
        // The logo is loaded once and kept across menu entries.
        if (this.imgLogo == null) {
            this.imgLogo = Tools.loadImage("/j128/j6.png");
        }
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.flushBindingMessage();
        this.enterGameState(2);
    }
}
