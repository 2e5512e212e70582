/*
 * Runs the whole game on one canvas. A thread started by the constructor calls run, which each
 * frame steps the handler chosen by sceneId and then repaints; paint draws the screen for that
 * same sceneId. enterState switches sceneId and sets each screen up. setState switches
 * gameSubState, the sub-screens of the battle view: play, dialogs, pause pages, the event window
 * and the tutorial question. Key events only set static flags, which handlers read and clear with
 * clearKeyStates so that one press acts once. loadChapter and buildScope fill the actors, imgSets
 * and effects tables from a compressed map resource and image sets, repainting a progress bar
 * between steps. saveProgress keeps progress in the record store, and entering the main menu reads
 * it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画板类, 负责游戏的界面和逻辑的实现
 *
 * Game canvas that runs the game loop and draws every screen of the game (dialogs, shop, HUD,
 * settings and loading), chosen by sceneId in paint. The screen is taken to be 128x160 pixels
 * throughout, and all layout is hard-coded for it. Several fields, among them the key flags, are
 * static and so shared by every instance and with other classes.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Chapter picked from the new/continue list: New game always gives 0 and Continue gives
     * savedStage. It is copied into the static stage before the shop opens, so stage is what the
     * rest of the code reads.
     */
    private int selectedChapter = 0;

    /**
     * Exit prompt of the main menu. 0 means no prompt; choosing the last entry makes it 1;
     * pressing back at 1 makes it 2, and back at 2 destroys the app. paint draws prompt layout
     * exitStep - 1. While it is non-zero, the cursor keys do not move the menu.
     */
    private int exitStep = 0;

    /**
     * Size of the centred box of sub-state 18; the pause menu rows also take their top margin from
     * boxHeight. With 128 by 128 on the 128x160 screen, the margins come to 0 horizontally and
     * (160 - 128) / 2 = 16 vertically.
     */
    private int boxWidth = 128;

    private int boxHeight = 128;

    /**
     * While set, keyPressed drops every press; releases are still handled, so no flag sticks.
     * showDialog, the * reload and a fresh chapter start raise it. Drawing a dialog, setState(11)
     * or setState(30), the end of a reload and the end of a chapter load lower it again.
     */
    private static boolean inputLocked = false;

    private String[] helpLines = null;

    private String[] aboutLines = null;

    private String[] textLines = null;

    /**
     * Progress within the current stage. Together with stage it selects the mission texts, the
     * spawned enemies and the routing of the event window. A fresh start sets 0, or 1 in mode 2.
     * Kills, escort positions and the death of type 23 actors advance it.
     */
    private int missionPhase = 0;

    /**
     * Vertical offset of the sub-state 18 text. It starts at 0 and only goes down, by 10 per
     * frame, to a floor of -((lines - 2) * 22), and only when the text is taller than the box.
     */
    private int textScroll = 0;

    /**
     * Tile column and row the camera is centred on when a chapter loads from start point 0. They
     * are set from stageStartCols and stageStartRows, or from the value of a "to" script entry.
     */
    private int startCol = 0;

    private int startRow = 0;

    /**
     * Ten entries, paired by index with stageStartRows. Only the first four start at 10.
     */
    private int[] stageStartCols = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };

    private int[] stageStartRows = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };

    /**
     * Frames left in sub-state 21. setState sets it to 20 on entry, and reaching 0 unlocks input
     * and returns to the main menu.
     */
    private int waitTimer = 0;

    /**
     * Gate for every sound: while it is false, playMusic only stops and closes what is loaded. The
     * music question, both settings screens, a resume after hideNotify and hideNotify itself
     * change it.
     */
    public boolean soundEnabled = false;

    /**
     * Toggled by the settings rows of scene 10 and sub-state 24, and shown by drawSettings. It is
     * static, so every canvas shares one value.
     */
    public static boolean vibrationOn = false;

    private int pauseMenuIndex = 0;

    private String[] dialogLines = null;

    /**
     * Current chapter, 0 to 3, shared statically. It indexes the per-stage tables: stageStartCols
     * and stageStartRows, chapterTimeLimits, scopeSpawns and the GameStrings arrays. Finishing a
     * chapter increments it, and a "to" script entry or the shop may set it directly.
     */
    public static int stage = 0;

    /**
     * Chapter that Continue resumes. It is read from and written to the record store, set to the
     * next stage whenever one is completed, and reset to 0 by New game.
     */
    private static int savedStage = 0;

    /**
     * Cursor in the list chosen by menuLevel. Up and down wrap it over 0 to 5 at level 0, 0 to 2
     * at level 1 and 0 to 1 at level 2. enterMainMenu parks it at 7 until the title is dismissed,
     * and dismissing the title sets it to 0.
     */
    private int menuIndex = 0;

    /**
     * False until a key is pressed on the title screen. Until then paint shows only the blinking
     * prompt and updateMainMenu waits for anyKeyHeld.
     */
    private boolean titleDismissed = false;

    /**
     * Steps of the loading bar, 0 to 10. The bar is 128 * loadProgress / 10 pixels wide, so 5
     * steps fill 64 pixels. enterState zeroes it, and loadStep, openCurtainStep and
     * closeCurtainStep each add one.
     */
    private int loadProgress = 0;

    /**
     * Index in messageLines of the first of the two lines a dialog shows. Each press advances it
     * by 2, and closing the dialog puts it back to 0.
     */
    private int textPos;

    /**
     * Message text wrapped to 88 pixels by showDialog or showMessage. It is read by both dialog
     * drawers, the two dialog advancers and the mode 0 branch of updateEvent.
     */
    private String[] messageLines = null;

    /**
     * Decompressed map resource. loadLevel reads the header, the grid and the tile scripts from it
     * through mapReadPos, then drops it.
     */
    private byte[] dataBytes = null;

    /**
     * Map resource as read by getResourceAsStream. MathUtil.decompress turns it into dataBytes,
     * and it is dropped at the end of loadLevel.
     */
    private byte[] compressedData = null;

    /**
     * Read cursor into dataBytes while loadLevel parses it.
     */
    private int mapReadPos = 0;

    /**
     * Map width and height in tiles, then tile width and height in pixels: the first four bytes of
     * the map. Every world-to-grid conversion divides by tileWidth and tileHeight, so a map with a
     * zero tile size cannot be used.
     */
    private int mapCols = 0;

    private int mapRows = 0;

    private int tileWidth = 0;

    private int tileHeight = 0;

    /**
     * Two layers of the map grid, indexed [column][row]. isWalkableTile accepts a cell only when
     * both bytes are zero or positive.
     */
    private byte[][] tileBase;

    private byte[][] levelData;

    /**
     * Static because the static drawPrompt draws from it. Entries 0 and 1 are the alternating
     * prompt frames and entry 2 the digit strip.
     */
    private static Image[] promptImages = null;

    /**
     * Three 16-pixel border pieces used by drawPanel: a corner, a horizontal edge and a vertical
     * edge. Mirrors and rotations of them make up the other sides.
     */
    private Image[] panelImages = null;

    /**
     * Main menu background; only entry 0 is used. The help, about and music-question screens drop
     * it.
     */
    private Image[] backgrounds = null;

    private Image leftSoftKey = null;

    private Image rightSoftKey = null;

    private Image yesImage = null;

    private Image noImage = null;

    /**
     * Scope ring. paint draws it centred on the aim point, inside the 100x100 window left open by
     * the black strips.
     */
    private Image aimImage = null;

    /**
     * Six shop images: entries 0 to 3 are the stage rows, and entries 4 and 5 are the pieces laid
     * over the rows of locked stages.
     */
    private Image[] menuIcons = null;

    /**
     * Shop images. Slot 4 holds both arrows side by side, and paint clips out one half for each
     * arrow. Slots 1 to 3 are the weapons for weaponIndex 0 to 2.
     */
    private Image[] weaponImages = null;

    private Image buyButton = null;

    private Image equipButton = null;

    private Image timeImage = null;

    private Image timeNumImage = null;

    private Image[] effectFrames = null;

    /**
     * Eight HUD pieces. Entries 0 and 1 are the cell icon out of and in cover, 2 and 3 the bar
     * under and over the scan colour, 5 one round and 6 the alert meter.
     */
    private Image[] hudImages = null;

    static Image backgroundImage = null;

    /**
     * Arrow image drawn rotated beside the HUD while a cover or hit tip is pending. Only stage 0
     * loads it.
     */
    private static Image pointerImage = null;

    /**
     * GameStrings row of the last message set up by showDialog or showMessage.
     */
    private int textRow = 0;

    private static Font smallFont;

    /**
     * Public so that other code can measure text with it. The dialog drawers use its width of one
     * full-width glyph as the column step for highlighted characters.
     */
    public static Font font;

    /**
     * Current screen. It is -1 until the constructor enters 0; run and paint both switch on it.
     */
    private int sceneId = -1;

    /**
     * Sub-screen of the battle view, scene 8, changed by setState. The scope also puts 10 into it
     * while a dialog is open there and writes 0 directly when that dialog closes.
     */
    private static int gameSubState = -1;

    /**
     * Frame counter that every enterState, every setState and every shot reset to 0. It drives
     * blinking, the 50-frame page timers, the 20-frame shot and the opening of the event window.
     */
    public static int animTick = 0;

    /**
     * Frame counter that is never reset. The AI rolls and timed spawns fire when frameCount modulo
     * some period reaches a set remainder, so they never depend on when a state was entered.
     */
    private static int frameCount = 0;

    /**
     * Target frame time in milliseconds. Since run sleeps the rest of each frame, the loop runs at
     * most 20 frames a second.
     */
    private static int frameDelay = 50;

    /**
     * Owning application object, used to make platform requests and to destroy the app on exit.
     */
    private iApp app = null;

    private Thread gameThread = null;

    /**
     * Left soft key, from codes -6, -21 and 21. The music question reads it as yes, and in play it
     * opens the pause menu.
     */
    protected static boolean actionHeld = false;

    /**
     * Right soft key, from codes -7, -11, -22 and 22. Screens use it to go back or to decline.
     */
    protected static boolean backHeld = false;

    /**
     * Key 5 or the select code -5. It fires in play and in the scope, and confirms in menus and
     * dialogs.
     */
    private static boolean confirmHeld = false;

    /**
     * Direction flags, set by 2, 8, 4 and 6 or by the negative codes -1 to -4.
     */
    private static boolean upHeld = false;

    private static boolean downHeld = false;

    private static boolean leftHeld = false;

    private static boolean rightHeld = false;

    private static boolean starHeld = false;

    private static boolean hashHeld = false;

    /**
     * Set by any accepted press and cleared by any release. It skips splash pages, dismisses the
     * title and opens the first tutorial tip.
     */
    private static boolean anyKeyHeld = false;

    /**
     * Key 0. It skips the story pages and continues the event window in modes 1 and 2.
     */
    private static boolean skipRequested = false;

    private static boolean key1Held = false;

    private static boolean key3Held = false;

    private static boolean key7Held = false;

    private static boolean key9Held = false;

    /**
     * Number of used slots in actors. Spawns append at this index or reuse an inactive slot of the
     * same type below it. enterState 1, 7 and 26 zero it, and the loaders rely on that.
     */
    private int actorCount;

    /**
     * Used slots of effects, zeroed together with actorCount.
     */
    private static int effectCount;

    /**
     * Screen shake during a counted hit. paint shifts the view by 0 or 2 pixels on alternate
     * ticks; the scope only shifts it vertically.
     */
    private boolean shaking = false;

    private boolean hitFlash = false;

    /**
     * Hits counted against the player. The HUD shows below 2 as green, 2 as yellow, 3 to 5 as red
     * and 6 or more as black. Six hits fail the mission in mode 1, and in mode 0 outside stage 0.
     * Cover heals one every 70 frames.
     */
    private int hitsTaken = 0;

    /**
     * Countdown of a pending hit. hitPlayer and hitPlayerDirect start it at 11, and updateHitTimer
     * counts it down and lands the hit on the way.
     */
    private int hitTimer = 0;

    /**
     * Filled entries of cacheKeys and cacheImages, the path cache behind loadCachedImage.
     */
    private static int cacheCount = 0;

    private static String[] cacheKeys = new String[50];

    private static Image[] cacheImages = new Image[50];

    /**
     * Player actor, also stored in actors. In the battle view it is the shooter sprite; in the
     * scope it is the lens sprite, whose position is the aim.
     */
    private Actor player = null;

    /**
     * Fixed capacity of 50. actors, imgSets and effects never grow.
     */
    private Actor[] actors = new Actor[50];

    /**
     * Sprite image sets indexed by actor type. spawnTypedSprite uses its kind as both the type and
     * the slot here, so a set must be loaded before its actors spawn.
     */
    private ImageSet[] imgSets = new ImageSet[50];

    /**
     * Running effects; a finished slot of the same type is reused by spawnEffect.
     */
    private Effect[] effects = new Effect[50];

    /**
     * Page of the pause menu: 0 is the list, 1 the quit confirmation.
     */
    private int menuPage = 0;

    /**
     * Scroll of the shop description. It starts at -80 and rises 2 per frame, restarting after
     * lines * 22 pixels; moving the cursor puts it back to -80.
     */
    private int scrollOffset = 0;

    /**
     * True while a chapter loads behind the transition circle. Only then does openCurtainStep
     * shrink curtainTop, and scene 7 paints the circle instead of the loading bar.
     */
    private boolean curtainOpening = false;

    /**
     * Scroll of the controls text of sub-state 15, 2 pixels per paint.
     */
    private int instructionScroll = 0;

    /**
     * Enemy alert, 0 to 100. Each shot adds 25, and updateAlert raises it over time out of cover
     * and lowers it in cover. Enemy behaviour changes at the 25 and 50 marks.
     */
    private int alertLevel = 0;

    /**
     * Left edge of the coloured window in the HUD bar, relative to the bar. It runs from -13 to
     * 57, one pixel per paint.
     */
    private int scanOffset = 0;

    /**
     * Offset of the ammo stack while a shot runs, 0 to 4; updateRecoil raises it one per frame.
     */
    private int recoil = 0;

    /**
     * Settings row: 0 sound, 1 vibration. Both settings screens wrap it over these two.
     */
    private int settingsIndex = 0;

    /**
     * Scroll of the play-mode description, 6 pixels per paint. Moving the cursor resets it.
     */
    private int marqueeOffset = 0;

    /**
     * Image of exit prompt layout 1. enterMainMenu loads it once, and enterState(7) drops it.
     */
    private Image exitImage = null;

    /**
     * Splash sequence data, built in scene 0 and dropped in scene 9. Its stage field is the page
     * shown.
     */
    private Scene scene = null;

    /**
     * Cover slide: shiftX in stage 2, shiftY in the other stages, 0 to 48 in steps of 12. paint
     * adds it to the camera for the map and most actors, so going into cover moves the view.
     */
    private int shiftX = 0;

    private int shiftY = 0;

    /**
     * A dialog is open over the scope. Only showDialog sets it, and only while scene 25 is active.
     */
    private boolean promptShown = false;

    /**
     * Text of the event window in modes 1 and 2, wrapped at 80 pixels and scrolled by hintScroll.
     */
    private String[] summaryLines = null;

    /**
     * Page of the current story, intro or ending text; it advances every 50 frames.
     */
    private int storyPage = 0;

    /**
     * Diameter of the transition circle. closeCurtainStep grows it by 10 and openCurtainStep
     * shrinks it by 10 to no less than 0. curtainBottom moves in step with it.
     */
    private int curtainTop = 0;

    private int curtainBottom = 0;

    /**
     * A shot is in progress. fireShot sets it, and updateRecoil clears it when animTick reaches
     * 20. While set, another shot, the reload and opening the scope are all refused.
     */
    private boolean firing = false;

    /**
     * Paired by index with scopeSpawnYs, nine points in all. Index 7 gives (83, 214).
     */
    private int[] scopeSpawnXs = { 82, 82, 82, 243, 243, 243, 83, 83, 83 };

    private int[] scopeSpawnYs = { 98, 214, 340, 98, 214, 340, 95, 214, 340 };

    /**
     * Selected stage row of the shop, 0 to 3, wrapping.
     */
    private int menuCursor = 0;

    /**
     * Weapon shown in the shop, 0 to 2. It also selects the shooter sprite set and the damage of
     * body hits.
     */
    private int weaponIndex = 0;

    /**
     * Only the first of the four stages starts unlocked. It lines up by index with the four
     * chapterTimeLimits values.
     */
    private boolean[] stageUnlocked = { true, false, false, false };

    /**
     * Shop sub-screen, listed above updateShop; drawShop draws one block per value.
     */
    private int shopState = 0;

    /**
     * Bought weapons, saved with the progress. Entry 0 starts owned.
     */
    private boolean[] ownedWeapons = { true, false, false };

    /**
     * Equipped weapon flags; after an equip exactly one entry is true.
     */
    private boolean[] equippedWeapons = { true, false, false };

    /**
     * weaponDamage, weaponSpeed, costs and equippedWeapons each hold three entries, and one index
     * selects one item in all four. Item 0 costs 0 and starts equipped.
     */
    private int[] weaponDamage = { 1, 2, 5 };

    private int[] weaponSpeed = { 1, 1, 1 };

    private int[] costs = { 0, 8000, 15000 };

    /**
     * Stage chosen at stage select. It becomes stage only when a mode 1 battle starts.
     */
    private int shopStage = 0;

    /**
     * Points. Results add to it, purchases spend it, and it is saved with the progress.
     */
    private int score = 0;

    /**
     * Set by New game. The close of the first stage 0 phase 0 message then opens the tutorial
     * question (sub-state 42) instead of resuming play.
     */
    private boolean tutorialOfferPending = false;

    /**
     * Positions in the unwrapped message text to redraw in red, or null when there are none.
     */
    private int[] highlightIndices = null;

    /**
     * Side of the event window while it opens: 32, 48, 64, then 128 on ticks 0 to 3.
     */
    private int windowSize = 0;

    /**
     * The event window has finished opening and now shows text and takes keys.
     */
    private boolean windowOpened = false;

    /**
     * Copied into the player's weapon field by loadChapter. The constructor sets it to 1.
     */
    private int playerWeapon = 0;

    /**
     * Scroll of the summary text in the event window, 0 to 120.
     */
    private int hintScroll = 0;

    /**
     * Random pick in the range 0 to 60 of a wanderer's idle pose, redrawn every 40 frames.
     */
    private int idlePick = 0;

    /**
     * Centre of the closing circle of scene 7. leaveScope sets it to the aim point on screen.
     */
    private int circleX = 0;

    private int circleY = 0;

    /**
     * The scope is paused by its left soft key. Its frame then does nothing else, and paint shows
     * only the pause text.
     */
    private boolean scopePaused = false;

    private int loadTick = 0;

    /**
     * Soldier kills that end stage 3 phase 0.
     */
    private int killTarget = 5;

    private boolean paused = false;

    /**
     * Set by hideNotify. run then stops the music and advances nothing, paint shows the pause
     * screen, and keyPressed accepts only 5 or select, which resume.
     */
    private static boolean pauseShown = false;

    /**
     * Sound was on when the canvas was hidden, so resuming switches it back on.
     */
    private static boolean resumeOnShow = false;

    /**
     * A cover slide is running. Each battle frame calls hideInCover or leaveCover until it ends,
     * and movement keys are ignored meanwhile.
     */
    private static boolean coverChanging = false;

    /**
     * The cover actor is still being walked to its row or column; alignVertical or alignHorizontal
     * clears it on arrival.
     */
    private boolean coverMoving = false;

    /**
     * Map area under the crosshair, recomputed every battle frame from the player's position.
     * buildScope picks the scope map and its enemies from it.
     */
    private int zoneId = 0;

    /**
     * Sub-area of the zone, taken from the player's position by updateStageZone; buildScope turns
     * it into the camera start of the scope.
     */
    private int mapVariant = 0;

    /**
     * Player position in pixels when the scope opened. Start points 2 and 3 centre the reloaded
     * chapter on it.
     */
    private int savedX = 0;

    private int savedY = 0;

    /**
     * HUD notice that the scope or cover cannot be used here. It is shown for 10 frames.
     */
    private boolean warningShown = false;

    private int warningTimer = 0;

    /**
     * Asks sub-state 11 to open the event window on its next frame. The window's handlers clear it
     * when they close.
     */
    private boolean messagePending = false;

    /**
     * The mission is lost. Only a fresh start (start point 0) and the close of the failure message
     * reset it.
     */
    private boolean missionFailed = false;

    /**
     * Tutorial flow of stage 0. While it is set, the scope needs tutorialStep 2 or more.
     */
    private boolean tutorial = false;

    /**
     * Number of tutorial dialogs closed, counted by advanceDialog and reset by New game and
     * Continue.
     */
    static int tutorialStep = 0;

    /**
     * Shots do not use ammo, and the empty-magazine reload is skipped. Closing the hit tip ends
     * it.
     */
    private boolean unlimitedAmmo = false;

    /**
     * Stage of the hit tip: 0 not due, 1 due, 2 shown. The reload and cover tips use the same
     * three stages.
     */
    private int hitTipStage = 0;

    /**
     * The open dialog is a tip, so sub-state 10 pages it with advanceTipDialog instead of
     * advanceDialog.
     */
    private boolean tipShown = false;

    private boolean coverTipPending = false;

    private boolean hitTipPending = false;

    /**
     * Start value of timeLeft in mode 1, per stage. timeLeft drops once every 20 frames, so 120
     * lasts 2400 frames.
     */
    private int[] chapterTimeLimits = { 120, 300, 180, 120 };

    /**
     * The extra type 5 enemy of stage 1 phase 1 is out. While it is, the escort cowers, and a
     * chapter reload respawns it at gunmanX and gunmanY.
     */
    private boolean gunmanActive = false;

    /**
     * Frames counted toward the next gunman; it appears once the count passes 180.
     */
    private int gunmanTimer = 0;

    private int reloadTipStage = 0;

    private int coverTipStage = 0;

    private int totalKills = 0;

    private int totalShots = 0;

    private boolean coverRequested = false;

    private int totalHits = 0;

    private int totalRescues = 0;

    private boolean bonusEarned = false;

    private int cooldown = 0;

    /**
     * First field of the saved record; it is saved and loaded with the rest.
     */
    private boolean hintEnabled = false;

    private boolean shieldActive = false;

    /**
     * Last escort position, copied every frame so that a chapter reload respawns the escort where
     * it was.
     */
    private int escortX = 0;

    private int escortY = 0;

    private int gunmanX = 0;

    private int gunmanY = 0;

    /**
     * Extra offset of the scope's aim point from the player actor. The ring, the type 11 effect
     * and the closing circle's centre all add it.
     */
    private int aimOffsetX = 0;

    private int aimOffsetY = 0;

    /**
     * Escort at x 192 or more. The gunman timer runs only while this is false.
     */
    private boolean escortPastMiddle = false;

    /**
     * Seconds-like counter of mode 1. It also adds 10 points per unit to a win.
     */
    private int timeLeft = 0;

    /**
     * Kills counted toward a phase goal; it is reset when the phase starts.
     */
    private int soldierKills = 0;

    /**
     * Player is behind cover. Cover-stoppable hits then become sparks, the alert falls and
     * hitsTaken heals. It is static and reset by every chapter load.
     */
    static boolean inCover = false;

    /**
     * A dead soldier asks for a replacement. The next updated enemy actor consumes the request and
     * spawns one.
     */
    private boolean spawnRequested = false;

    /**
     * Map picture of the battle view or scope; paint draws it at the camera offset.
     */
    private Image mapImage = null;

    /**
     * Survivors of the current stage by index, 10 entries in stages 0 to 2. Only a fresh start
     * rebuilds it, so checkpoint reloads keep dead enemies dead.
     */
    private boolean[] enemyAlive = null;

    private int enemyTotal = 0;

    /**
     * Paired by index with spawnY, a 3 by 3 grid. Index i is column i / 3 and row i % 3, so index
     * 4 gives (84, 69).
     */
    private int[] spawnX = { 42, 42, 42, 84, 84, 84, 127, 127, 127 };

    private int[] spawnY = { 38, 69, 100, 38, 69, 100, 38, 69, 100 };

    /**
     * Nine slots of the stage 1 grid, pointing into spawnX and spawnY. A slot is true while an
     * enemy stands there. The arrays stay null in phase 0.
     */
    private boolean[] spawnOccupied = null;

    /**
     * Per grid slot, whether an extra type 26 sprite stands beside the enemy. It is rolled once
     * when phase 1 begins.
     */
    private boolean[] slotBonus = null;

    /**
     * Rounds left, 0 to 5. A finished reload sets it back to 5.
     */
    private int ammo = 0;

    /**
     * Set by start point 3, so the reloaded chapter begins with the player in the reload action.
     */
    private boolean resumeFlag = false;

    /**
     * Five stage 2 images that paint draws over the actors.
     */
    private Image[] overlayImages = null;

    /**
     * Which of the four type 21 snipers is shown. It is rerolled every 100 frames; a fresh start
     * sets -1.
     */
    private int activeWindow = 0;

    /**
     * Counter of stage 3's first messages; the stage 3 routing of update and updateEvent reads it.
     */
    private int visitCount = 0;

    /**
     * Headshots this stage, worth 160 points each in the result.
     */
    private int headshotCount = 0;

    /**
     * All kills this stage. kills - headshotCount are the normal kills of the score sheet.
     */
    private int kills = 0;

    /**
     * Lines per page of the help and about screens.
     */
    private int linesPerPage = 4;

    private boolean helpHasMore = false;

    private boolean aboutHasMore = false;

    private int aboutPage = 0;

    private int helpPage = 0;

    /**
     * How loadChapter starts: 0 is a fresh start, 2 a return from the scope to the saved position,
     * and 3 the same with a reload.
     */
    private int startPoint = 0;

    /**
     * Menu level: 0 the main list, 1 the play modes, 2 new or continue.
     */
    private int menuLevel = 0;

    /**
     * Play mode picked in the menu. Mode 0 shows the mission messages and tutorial, mode 1 adds
     * the chapter clock, and mode 2 starts in stage 1 phase 1 and fails on the first hit.
     */
    private int gameMode = 0;

    /**
     * Mode 2 has set up its grid. Only the mode menu clears it, so later chapter reloads keep the
     * occupied slots.
     */
    private boolean modeInitDone = false;

    /**
     * Tile the player stood on at the last move check. A tile script fires only on the move that
     * enters a new tile.
     */
    private int lastTileIndex;

    /**
     * Script entry to run this frame, or -1 when there is none.
     */
    private int dialogIndex = -1;

    /**
     * A tile script is waiting for sub-state 11 to run it.
     */
    private boolean scriptPending;

    /**
     * World offset of the view, 0 or negative: screen x is world x plus cameraX. scrollCamera
     * clamps it to the map.
     */
    private int cameraX = 0;

    private int cameraY = 0;

    private Image tileImage = null;

    /**
     * Script text of each tagged tile, parallel to tileIds, which holds the tile indexes (row *
     * mapCols + column).
     */
    private String[] scriptLines;

    private int[] tileIds;

    /**
     * The map had at least one script entry, so move checks look tiles up.
     */
    private boolean hasTileNames = false;

    /**
     * Off-screen images created once, sized from the tile counts of the first map loaded.
     */
    private Image bufferImage = null;

    private Image rowBuffer = null;

    /**
     * State of the byte-counting pass in loadLevel.
     */
    private int bytesRead = 0;

    private boolean readingResource = true;

    /**
     * Tiles needed to cover the screen, including one spare.
     */
    private int viewTilesW;

    private int viewTilesH;

    /**
     * One player shared by the music and the shot sound. musicId says which sound is loaded, and
     * -1 means none.
     */
    private static Player musicPlayer;

    private static int musicId = -1;

    /**
     * Spawn points of the scope's enemies and the enemyAlive entry each one stands for, as x, y,
     * entry triples: stage 0, then stage 1 phase 0, then stage 2 phase 0.
     */
    private static final int[][] scopeSpawns = {
            { 257, 183, 0, 172, 253, 1, 53, 247, 2, 249, 198, 3, 122, 257, 4, 160, 278, 5, 267, 290, 6, 150, 295, 7 },
            { 82, 98, 0, 243, 340, 1, 83, 214, 2, 74, 249, 3, 230, 260, 4, 194, 244, 5 },
            { 150, 219, 5 } };

    /**
     * Sets the canvas to full screen, loads the fonts and the yes and no images, and enters the
     * splash (scene 0). The game thread starts last, so run never sees a half-built canvas.
     */
    public GameCanvas(iApp app) {
        setFullScreenMode(true);
        this.app = app;
        // Both fonts are the MIDP system face, plain style, small size. They are
        // static, so a second canvas overwrites them for all code.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Unlike the images cleared by releaseImages, these two are never dropped.
        yesImage = MathUtil.loadImage("/ui/yes.png");
        noImage = MathUtil.loadImage("/ui/no.png");
        titleDismissed = false;
        playerWeapon = 1;
        // Entering scene 0 builds the splash Scene that run and paint read.
        enterState(0);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The game loop, one frame every frameDelay ms. While the system pause is on, the music stops
     * and nothing advances; otherwise both frame counters step by exactly one and the handler of
     * the current screen runs. Every frame is painted before the next one starts, and an
     * interrupt ends the loop.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (pauseShown) {
                // Each paused frame stops the sound again; keyPressed ends the pause.
                playMusic(111);
            } else {
                animTick++;
                frameCount++;
                try {
                    switch (sceneId) {
                        case 0:
                            // Each splash page stays 40 frames, or until a key is pressed.
                            if (animTick % 40 == 39 || anyKeyHeld) {
                                clearKeyStates();
                                // scene.stage is the splash page. Pages 0 to 4 have pictures, so
                                // the step past 4 leads to the music question (scene 9).
                                scene.stage++;
                            }
                            if (scene.stage > 4) {
                                enterState(9);
                            }
                            break;
                        case 1:
                            enterMainMenu();
                            break;
                        case 2:
                            updateMainMenu();
                            break;
                        case 3:
                            updateHelp();
                            break;
                        case 4:
                            updateAbout();
                            break;
                        case 5:
                            loadShopImages();
                            break;
                        case 6:
                            updateShop();
                            break;
                        case 7:
                            loadChapter();
                            break;
                        case 8:
                            update();
                            break;
                        case 9:
                            // The music question: left soft key is yes, right soft key no.
                            if (actionHeld || backHeld) {
                                // The held flag becomes the answer directly, then the menu loader
                                // (scene 1) runs.
                                soundEnabled = actionHeld;
                                clearKeyStates();
                                enterState(1);
                            }
                            break;
                        case 10:
                            updateSettings();
                            break;
                        case 25:
                            updateScope();
                            break;
                        case 26:
                            buildScope();
                            break;
                        case 31:
                            playLevelScene();
                            break;
                        case 32:
                            playStoryScene();
                            break;
                        case 36:
                            playTextScene();
                            break;
                        case 40:
                            runIntro();
                            break;
                        case 41:
                            runOutro();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // An exception in a handler is printed, and the loop goes on with the next
                    // frame.
                    e.printStackTrace();
                }
            }
            // serviceRepaints waits for the pending paint, so this frame's picture is drawn before
            // the sleep.
            repaint();
            serviceRepaints();
            try {
                // The sleep fills the rest of the frame: a step that took 30 ms sleeps 20, and one
                // over 50 ms still sleeps 1.
                Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Draws the screen for sceneId, laid out for 128x160. The pause screen overrides every other
     * one. Everywhere else, the soft-key images are drawn last, over the screen.
     */
    protected final void paint(Graphics pGraphics) {
        pGraphics.setFont(smallFont);
        if (pauseShown) {
            pGraphics.setColor(0);
            pGraphics.fillRect(0, 0, 128, 160);
            pGraphics.setColor(16777215);
            pGraphics.drawString("\u6e38\u620f\u6682\u505c", 64, 80, Graphics.TOP | Graphics.HCENTER);
            // The resume hint blinks, shown on 11 of every 15 ticks.
            if (animTick % 15 <= 10) {
                pGraphics.drawString("\u63095\u952e\u7ee7\u7eed", 64, 130, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        switch (this.sceneId) {
            case 0:
                {
                    Scene splash = this.scene;
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    switch (splash.stage) {
                        case 0:
                            // Pages 0 and 1 share two centred images, and page 1 adds three more
                            // along the bottom edge. Pages 2 to 4 each centre one image
                            // vertically.
                            pGraphics.drawImage(splash.images[0], splash.width / 2, 65, Graphics.TOP | Graphics.HCENTER);
                            pGraphics.drawImage(splash.images[1], splash.width / 2, 15, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 1:
                            pGraphics.drawImage(splash.images[0], splash.width / 2, 65, Graphics.TOP | Graphics.HCENTER);
                            pGraphics.drawImage(splash.images[1], splash.width / 2, 15, Graphics.TOP | Graphics.HCENTER);
                            pGraphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), Graphics.TOP | Graphics.HCENTER);
                            pGraphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), Graphics.TOP | Graphics.LEFT);
                            pGraphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            pGraphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 3:
                            pGraphics.drawImage(splash.images[7], splash.width / 2, splash.height / 2 - splash.images[7].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 4:
                            pGraphics.drawImage(splash.images[8], splash.width / 2, splash.height / 2 - splash.images[8].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 1:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u52a0\u8f7d\u4e2d...", 64, 98, Graphics.TOP | Graphics.HCENTER);
                pGraphics.setColor(16777215);
                pGraphics.fillRect(0, 120, 128, 1);
                // The white line is overdrawn in blue only inside a clip that grows with
                // loadProgress, which makes it a progress bar.
                pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                pGraphics.setColor(255);
                pGraphics.fillRect(0, 120, 128, 1);
                MathUtil.resetClip(pGraphics);
                break;
            case 2:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.drawImage(this.backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                // Before the title is dismissed, only the prompt shows, blinking on 5 of every 8
                // ticks.
                if (!this.titleDismissed) {
                    if (animTick % 8 <= 4) {
                        MathUtil.drawOutlinedString(pGraphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 120, 0, 16776960, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    if (this.menuLevel == 0) {
                        // Unselected entries are outlined in white at x 33, 21 pixels apart from y
                        // 25. The selected one is drawn again further left, at x 13, in yellow.
                        for (int i = 0; i < GameStrings.mainMenuItems.length; i++) {
                            if (i != this.menuIndex) {
                                MathUtil.drawOutlinedString(pGraphics, GameStrings.mainMenuItems[i], 33, 25 + i * 21, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                            }
                            // Entry 3 is drawn red whether or not it is selected.
                            if (i == 3 && i != this.menuIndex) {
                                MathUtil.drawOutlinedString(pGraphics, GameStrings.mainMenuItems[i], 33, 25 + i * 21, 0, 16711680, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (this.menuIndex == 3) {
                            MathUtil.drawOutlinedString(pGraphics, GameStrings.mainMenuItems[this.menuIndex], 13, 25 + this.menuIndex * 21, 0, 16711680, Graphics.TOP | Graphics.LEFT);
                        } else {
                            MathUtil.drawOutlinedString(pGraphics, GameStrings.mainMenuItems[this.menuIndex], 13, 25 + this.menuIndex * 21, 0, 16776960, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.menuLevel == 1) {
                        for (int i = 0; i < GameStrings.modeMenuItems.length; i++) {
                            if (i != this.menuIndex) {
                                MathUtil.drawOutlinedString(pGraphics, GameStrings.modeMenuItems[i], 33, 26 + i * 21 + 65, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        MathUtil.drawOutlinedString(pGraphics, GameStrings.modeMenuItems[this.menuIndex], 13, 26 + this.menuIndex * 21 + 65, 0, 16776960, Graphics.TOP | Graphics.LEFT);
                        // scrolling description marquee above the selected entry
                        this.marqueeOffset += 6;
                        // The marquee restarts after moving 16 pixels per character of the
                        // description, so a 10-character text restarts after 160 pixels.
                        if (this.marqueeOffset > GameStrings.modeDescriptions[this.menuIndex].length() << 4) {
                            this.marqueeOffset = 0;
                        }
                        pGraphics.setColor(0);
                        // A black strip 30 pixels high is cleared just above the selected entry.
                        // The moving text is clipped to x 20 to 108 inside it.
                        pGraphics.fillRect(0, 26 + this.menuIndex * 21 - 30 + 65, 128, 30);
                        pGraphics.setClip(20, 26 + this.menuIndex * 21 - 30 + 65, 88, 30);
                        pGraphics.setColor(16777215);
                        pGraphics.drawString(GameStrings.modeDescriptions[this.menuIndex], 88 - this.marqueeOffset, 26 + this.menuIndex * 21 - 30 + 3 + 65, Graphics.TOP | Graphics.LEFT);
                        if (this.menuIndex == 0) {
                            pGraphics.setColor(16711680);
                            pGraphics.drawString(GameStrings.blankEntry[this.menuIndex], 88 - this.marqueeOffset, 26 + this.menuIndex * 23 - 30 + 3 + 65, Graphics.TOP | Graphics.LEFT);
                        }
                        MathUtil.resetClip(pGraphics);
                    }
                    if (this.menuLevel == 2) {
                        for (int i = 0; i < GameStrings.shopMenuItems.length; i++) {
                            if (i != this.menuIndex) {
                                MathUtil.drawOutlinedString(pGraphics, GameStrings.shopMenuItems[i], 33, 20 + i * 21 + 75, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        MathUtil.drawOutlinedString(pGraphics, GameStrings.shopMenuItems[this.menuIndex], 13, 20 + this.menuIndex * 21 + 75, 0, 16776960, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The exit prompt covers the whole menu, and it is drawn after the menu so it
                // hides it.
                if (this.exitStep > 0) {
                    int promptType = this.exitStep - 1;
                    Image image = this.exitImage;
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // Layout 0 is text only, with soft-key labels in the bottom corners. Layout 1
                    // centers exitImage vertically on y 80.
                    if (promptType == 0) {
                        pGraphics.setColor(-1);
                        pGraphics.drawString("\u786e\u5b9a\u9000\u51fa", 64, 69, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.setColor(16711680);
                        pGraphics.drawString("\u5426", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                        pGraphics.setColor(65280);
                        pGraphics.drawString("\u662f", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (promptType == 1) {
                        pGraphics.drawImage(image, 64, 80 - image.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.setColor(65280);
                        pGraphics.drawString("\u786e\u5b9a", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                        pGraphics.setColor(16711680);
                        pGraphics.drawString("\u9000\u51fa", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
            case 3:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u5e2e\u52a9", 64, 0, Graphics.TOP | Graphics.HCENTER);
                if (this.helpLines != null) {
                    // Pages before the last show linesPerPage lines; the last shows length %
                    // linesPerPage. With 10 lines and 4 per page, pages 0 and 1 are full and page
                    // 2 shows 2.
                    if (this.helpPage < this.helpLines.length / this.linesPerPage) {
                        for (int i = 0 + this.helpPage * this.linesPerPage; i < 0 + this.helpPage * this.linesPerPage + this.linesPerPage; i++) {
                            pGraphics.drawString(this.helpLines[i], 64, 22 + (i - this.helpPage * this.linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        for (int i = 0 + this.helpPage * this.linesPerPage; i < 0 + this.helpPage * this.linesPerPage + this.helpLines.length % this.linesPerPage; i++) {
                            pGraphics.drawString(this.helpLines[i], 64, 22 + (i - this.helpPage * this.linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                // helpHasMore adds a page-turn label in the bottom-left corner.
                if (this.helpHasMore) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u7ffb\u9875", 0, 138, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u5173\u4e8e", 64, 10, Graphics.TOP | Graphics.HCENTER);
                if (this.aboutLines != null) {
                    // Same paging as the help screen, with the text left-aligned at x 10 and
                    // starting 10 pixels lower.
                    if (this.aboutPage < this.aboutLines.length / this.linesPerPage) {
                        for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0 + this.aboutPage * this.linesPerPage + this.linesPerPage; i++) {
                            pGraphics.drawString(this.aboutLines[i], 10, 32 + (i - this.aboutPage * this.linesPerPage) * 22, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0 + this.aboutPage * this.linesPerPage + this.aboutLines.length % this.linesPerPage; i++) {
                            pGraphics.drawString(this.aboutLines[i], 10, 32 + (i - this.aboutPage * this.linesPerPage) * 22, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (this.aboutHasMore) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u7ffb\u9875", 10, 138, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u52a0\u8f7d\u4e2d...", 64, 98, Graphics.TOP | Graphics.HCENTER);
                pGraphics.setColor(16777215);
                pGraphics.fillRect(0, 120, 128, 1);
                pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                pGraphics.setColor(255);
                pGraphics.fillRect(0, 120, 128, 1);
                MathUtil.resetClip(pGraphics);
                break;
            case 6:
                drawShop(pGraphics);
                break;
            case 7:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                // Before the transition starts, this shows a loading bar. Afterwards it shows a
                // filled circle of diameter curtainTop centered on circleX, circleY.
                if (!this.curtainOpening) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u52a0\u8f7d\u4e2d...  ", 64, 136, Graphics.TOP | Graphics.HCENTER);
                    pGraphics.setColor(16777215);
                    pGraphics.fillRect(0, 120, 128, 1);
                    pGraphics.setColor(255);
                    pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                    pGraphics.fillRect(0, 120, 128, 1);
                    MathUtil.resetClip(pGraphics);
                } else {
                    pGraphics.setColor(3778845);
                    pGraphics.fillArc(this.circleX - this.curtainTop / 2, this.circleY - this.curtainTop / 2, this.curtainTop, this.curtainTop, 0, 360);
                }
                MathUtil.resetClip(pGraphics);
                break;
            case 8:
                try {
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // The shake applies only in live play (sub-state 11): 2 pixels right and down
                    // on odd ticks.
                    if (gameSubState == 11) {
                        if (this.shaking) {
                            pGraphics.translate(2 * (animTick % 2), 2 * (animTick % 2));
                        } else {
                            pGraphics.translate(0, 0);
                        }
                    }
                    pGraphics.setColor(1118527);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // Each stage draws its map at its own fixed offset from the camera. Stages 0
                    // and 1 add shiftY and stage 2 adds shiftX, so the cover slide moves the map.
                    if (stage != 2 && stage != 3) {
                        if (stage == 0) {
                            pGraphics.setColor(5990520);
                            pGraphics.fillRect(0, 0, 128, 160);
                            pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY - 48 + this.shiftY + 80, Graphics.TOP | Graphics.LEFT);
                        } else {
                            pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY - 48 + this.shiftY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (stage == 2) {
                        pGraphics.drawImage(this.mapImage, this.cameraX - 48 + this.shiftX, this.cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (stage == 3) {
                        pGraphics.setColor(4537642);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.drawImage(this.mapImage, this.cameraX + 16, this.cameraY + 16, Graphics.TOP | Graphics.LEFT);
                    }
                    pGraphics.setClip(0, 0, 128, 160);
                    // On-screen actors are collected with their y as the sort key. The player (0),
                    // cover (1), markers (28) and the props 11, 14 and 15 are left out and drawn
                    // in later passes.
                    int count = 0;
                    int[] indices = new int[this.actorCount];
                    int[] keys = new int[this.actorCount];
                    for (int i = 0; i < keys.length; i++) {
                        if (this.actors[i].type != 0 && this.actors[i].type != 28 && this.actors[i].type != 1 && this.actors[i].type != 11
                                && this.actors[i].type != 14 && this.actors[i].type != 15 && isOnScreen(this.actors[i])) {
                            keys[count] = this.actors[i].y;
                            indices[count] = i;
                            count++;
                        }
                    }
                    // sort by y so nearer actors are drawn last
                    for (int i = 0; i < count; i++) {
                        for (int j = i + 1; j < count; j++) {
                            if (keys[i] > keys[j]) {
                                int tmpKey = keys[i];
                                keys[i] = keys[j];
                                keys[j] = tmpKey;
                                int tmpIndex = indices[i];
                                indices[i] = indices[j];
                                indices[j] = tmpIndex;
                            }
                        }
                    }
                    for (int i = 0; i < count; i++) {
                        if (this.actors[indices[i]] != null && this.actors[indices[i]].active && this.actors[indices[i]].type != 1
                                && this.actors[indices[i]].type != 28 && this.actors[indices[i]].type != 11 && this.actors[indices[i]].type != 14
                                && this.actors[indices[i]].type != 15) {
                            this.actors[indices[i]].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    // Markers are drawn over the sorted actors, and the props 11, 14 and 15 over
                    // the markers.
                    for (int i = 0; i < this.actorCount; i++) {
                        if (this.actors[i] != null && this.actors[i].active && this.actors[i].type == 28) {
                            this.actors[i].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i = 0; i < this.actorCount; i++) {
                        if (this.actors[i] != null && this.actors[i].active
                                && (this.actors[i].type == 11 || this.actors[i].type == 14 || this.actors[i].type == 15)) {
                            this.actors[i].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    // The stage 2 overlay pieces move with shiftX and cover every actor drawn so
                    // far.
                    if (stage == 2) {
                        pGraphics.drawImage(this.overlayImages[0], this.cameraX + this.shiftX + 180, this.cameraY + 161, Graphics.TOP | Graphics.LEFT);
                        pGraphics.drawImage(this.overlayImages[1], this.cameraX + this.shiftX + 193, this.cameraY + 231, Graphics.TOP | Graphics.LEFT);
                        pGraphics.drawImage(this.overlayImages[2], this.cameraX + this.shiftX + 48, this.cameraY + 222, Graphics.TOP | Graphics.LEFT);
                        pGraphics.drawImage(this.overlayImages[3], this.cameraX + this.shiftX + 86, this.cameraY + 222, Graphics.TOP | Graphics.LEFT);
                        pGraphics.drawImage(this.overlayImages[4], this.cameraX + this.shiftX + 139, this.cameraY + 234, Graphics.TOP | Graphics.LEFT);
                    }
                    // Cover is drawn without the shift, so it stays put while the view slides
                    // behind it.
                    for (int i = 0; i < this.actorCount; i++) {
                        if (this.actors[i] != null && this.actors[i].active && this.actors[i].type == 1) {
                            this.actors[i].draw(pGraphics, this.cameraX, this.cameraY);
                        }
                    }
                    // Action 1 is the reload. For every weapon it is drawn at the fixed screen
                    // point 40, 40 rather than at the player's position.
                    if (this.player.action != 1) {
                        this.player.draw(pGraphics, this.cameraX, this.cameraY);
                    } else {
                        if (this.weaponIndex == 0) {
                            this.player.anim.draw(pGraphics, 40, 40);
                        }
                        if (this.weaponIndex == 1) {
                            this.player.anim.draw(pGraphics, 40, 40);
                        }
                        if (this.weaponIndex == 2) {
                            this.player.anim.draw(pGraphics, 40, 40);
                        }
                    }
                    // Sparks (12) and hit marks (13) come last, just under the HUD.
                    for (int i = 0; i < effectCount; i++) {
                        if (this.effects[i] != null && this.effects[i].active && (this.effects[i].type == 12 || this.effects[i].type == 13)) {
                            this.effects[i].draw(pGraphics, this.cameraX, this.cameraY);
                        }
                    }
                    drawHud(pGraphics);
                    // Overlays of the other sub-states follow, each drawn over the frozen play
                    // view.
                    if (gameSubState == 10) {
                        pGraphics.setClip(0, 0, 128, 160);
                        drawTextDialog(pGraphics, 0, 60);
                    }
                    if (gameSubState == 18) {
                        // Sub-state 18 is a bordered box of shadowed lines, clipped 10 pixels
                        // inside its top and bottom and moved by textScroll.
                        drawPanel(pGraphics, (128 - this.boxWidth) / 2, (160 - this.boxHeight) / 2, this.boxWidth, this.boxHeight);
                        pGraphics.setClip((128 - this.boxWidth) / 2, (160 - this.boxHeight) / 2 + 10, this.boxWidth, this.boxHeight - 20);
                        for (int i = 0; i < this.dialogLines.length; i++) {
                            pGraphics.setColor(0);
                            pGraphics.drawString(this.dialogLines[i], 65, (160 - this.boxHeight) / 2 + 10 + i * 22 + this.textScroll + 1, Graphics.TOP | Graphics.HCENTER);
                            pGraphics.setColor(16770048);
                            pGraphics.drawString(this.dialogLines[i], 64, (160 - this.boxHeight) / 2 + 10 + i * 22 + this.textScroll, Graphics.TOP | Graphics.HCENTER);
                        }
                        MathUtil.resetClip(pGraphics);
                        if (this.textScroll < 0) {
                            pGraphics.drawImage(null, 64, 160 - (160 - this.boxHeight) / 2 - 8, Graphics.TOP | Graphics.HCENTER);
                        }
                        if ((this.dialogLines.length - 1) * 22 > this.boxHeight - 20 && this.textScroll > -((this.dialogLines.length - 2) * 22)) {
                            pGraphics.drawImage(null, 64, (160 - this.boxHeight) / 2 + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (gameSubState == 16) {
                        if (this.menuPage == 0) {
                            drawPanel(pGraphics, 0, 0, 128, 160);
                            // Pause entries start 4 pixels below the box top, 21 apart, as black
                            // text. The chosen one is drawn again, outlined in yellow.
                            for (int i = 0; i < GameStrings.pauseMenuItems.length; i++) {
                                pGraphics.setColor(0);
                                pGraphics.drawString(GameStrings.pauseMenuItems[i], 65, (160 - this.boxHeight) / 2 + 4 + i * 21 + 1, Graphics.TOP | Graphics.HCENTER);
                            }
                            MathUtil.drawOutlinedString(pGraphics, GameStrings.pauseMenuItems[this.pauseMenuIndex], 64, (160 - this.boxHeight) / 2 + 4 + 21 * this.pauseMenuIndex, 0, 16776960, Graphics.TOP | Graphics.HCENTER);
                        } else if (this.menuPage == 1) {
                            pGraphics.setColor(0);
                            pGraphics.fillRect(0, 0, 128, 160);
                            pGraphics.setColor(-1);
                            pGraphics.drawString("\u786e\u5b9a\u9000\u51fa", 64, 69, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // The red flash fills the screen on even frames only, so it flickers for as
                    // long as hitFlash stays set.
                    if (gameSubState == 11 && this.hitFlash) {
                        pGraphics.setColor(16711680);
                        if (animTick % 2 == 0) {
                            pGraphics.fillRect(0, 0, 128, 160);
                        }
                    }
                    if (gameSubState == 42) {
                        // Tutorial question: the two answers sit over the left and right soft keys
                        // that update reads for it.
                        drawPanel(pGraphics, 0, 32, 128, 96);
                        pGraphics.setColor(16776960);
                        pGraphics.drawString("\u662f\u5426\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\uff1f", 64, 58, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.drawString("\u662f", 20, 102, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.drawString("\u5426", 98, 102, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (gameSubState == 30) {
                        // Until windowOpened is set, a square box of windowSize is drawn
                        // centered. Once open, it becomes a full-height column of that width
                        // holding the result text.
                        if (this.windowOpened) {
                            if (this.gameMode == 0) {
                                drawTaskResult(pGraphics, 0, 90);
                            } else {
                                drawPanel(pGraphics, 64 - this.windowSize / 2, 0, this.windowSize, 160);
                                pGraphics.setColor(0);
                                // A failure with gameMode 2 shows the score sheet. A success
                                // shows the score sheet only for the listed scene and mission
                                // pairs; any other success shows the hint text.
                                if (this.missionFailed) {
                                    if (this.gameMode != 2) {
                                        pGraphics.drawString("\u4efb\u52a1\u5931\u8d25", 64, 70, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    if (this.gameMode == 2) {
                                        pGraphics.drawString("\u6a21\u5f0f\u7ed3\u675f", 64, 3, Graphics.TOP | Graphics.HCENTER);
                                        // In mode 2 a failure is the end of the round, so the
                                        // sheet shows the kills and the total, counting 160 per
                                        // headshot and 60 per normal kill.
                                        int normalKills = this.kills - this.headshotCount;
                                        int score = (this.kills - this.headshotCount) * 60 + this.headshotCount * 160;
                                        pGraphics.setColor(16777215);
                                        pGraphics.drawString(new StringBuffer("\u4e00\u67aa\u7206\u5934\uff1a")
                                                .append(this.headshotCount).append(" X 160").toString(), 64, 25, Graphics.TOP | Graphics.HCENTER);
                                        pGraphics.drawString(new StringBuffer("\u666e\u901a\u51fb\u6740\uff1a")
                                                .append(normalKills).append(" X 50").toString(), 64, 47, Graphics.TOP | Graphics.HCENTER);
                                        pGraphics.drawString(new StringBuffer("\u603b\u5f97\u5206\uff1a").append(score)
                                                .toString(), 64, 69, Graphics.TOP | Graphics.HCENTER);
                                        MathUtil.resetClip(pGraphics);
                                    }
                                } else if (stage == 0 && this.missionPhase == 2 || stage == 1 && this.missionPhase == 4
                                        || stage == 3 && this.missionPhase == 2 || stage == 2 && this.missionPhase == 2) {
                                    int normalKills = this.kills - this.headshotCount;
                                    int score = (this.kills - this.headshotCount) * 60 + this.headshotCount * 160 + this.timeLeft * 10;
                                    pGraphics.drawString("\u4efb\u52a1\u80dc\u5229", 64, 3, Graphics.TOP | Graphics.HCENTER);
                                    pGraphics.setColor(16777215);
                                    pGraphics.drawString(new StringBuffer("\u4e00\u67aa\u7206\u5934\uff1a")
                                            .append(this.headshotCount).append(" X 160").toString(), 64, 25, Graphics.TOP | Graphics.HCENTER);
                                    pGraphics.drawString(new StringBuffer("\u666e\u901a\u51fb\u6740\uff1a")
                                            .append(normalKills).append(" X 50").toString(), 64, 47, Graphics.TOP | Graphics.HCENTER);
                                    pGraphics.drawString(new StringBuffer("\u5269\u4f59\u65f6\u95f4\uff1a")
                                            .append(this.timeLeft).append(" X 10").toString(), 64, 69, Graphics.TOP | Graphics.HCENTER);
                                    pGraphics.drawString(new StringBuffer("\u603b\u5f97\u5206\uff1a").append(score)
                                            .toString(), 64, 91, Graphics.TOP | Graphics.HCENTER);
                                    MathUtil.resetClip(pGraphics);
                                } else {
                                    pGraphics.drawString("\u4efb\u52a1\u63d0\u793a", 64, 3, Graphics.TOP | Graphics.HCENTER);
                                    pGraphics.setClip(0, 25, 128, 60);
                                    // Hint lines start at y 115 and rise as hintScroll grows, seen
                                    // through a 60-pixel clip from y 25.
                                    drawStringLines(pGraphics, this.summaryLines, 64, 115 - this.hintScroll, Graphics.TOP | Graphics.HCENTER);
                                    MathUtil.resetClip(pGraphics);
                                }
                                pGraphics.setColor(0);
                                pGraphics.drawString("\u63090\u952e\u7ee7\u7eed", 64, 135, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (this.gameMode == 0) {
                            drawTaskResult(pGraphics, 0, 90);
                        } else {
                            drawPanel(pGraphics, 64 - this.windowSize / 2, (160 - this.windowSize) / 2, this.windowSize, this.windowSize);
                        }
                    }
                    if (gameSubState == 15) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        // The text scrolls 2 pixels per paint and restarts after
                        // dialogLines.length * 22 pixels. Lines are 20 apart and start at the
                        // bottom of the 80-pixel clip, y 101, then rise.
                        if (this.instructionScroll < this.dialogLines.length * 22) {
                            this.instructionScroll += 2;
                        } else {
                            this.instructionScroll = 0;
                        }
                        pGraphics.setColor(268435440);
                        pGraphics.drawString("\u64cd\u4f5c\u8bf4\u660e", 64, 0, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.setClip(0, 21, 128, 80);
                        for (int i = 0; i < this.dialogLines.length; i++) {
                            pGraphics.setColor(268435440);
                            pGraphics.drawString(this.dialogLines[i], 64, 21 + i * 20 + 80 - this.instructionScroll, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (gameSubState == 35) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.setColor(268435440);
                        pGraphics.drawString("\u4efb\u52a1\u63d0\u793a", 64, 2, Graphics.TOP | Graphics.HCENTER);
                        for (int i = 0; i < this.dialogLines.length; i++) {
                            pGraphics.setColor(268435440);
                            pGraphics.drawString(this.dialogLines[i], 64, 30 + i * 22, Graphics.TOP | Graphics.HCENTER);
                        }
                        // For these scene and mission pairs, the count still missing out of 5 is
                        // shown, e.g. soldierKills 3 shows 2.
                        if (stage == 1 && this.missionPhase == 2 || stage == 2 && this.missionPhase == 1 || stage == 3 && this.missionPhase == 0) {
                            pGraphics.drawString(new StringBuffer("\uff08\u5269\u4f59").append(5 - this.soldierKills)
                                    .append("\u4e2a\uff09").toString(), 64, 70, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (gameSubState == 24) {
                        drawSettings(pGraphics);
                    }
                } catch (Exception e) {
                    System.out.println("!!!!!");
                }
                break;
            case 9:
                {
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u5f00\u542f\u97f3\u4e50\u5417\uff1f", 64, 80, Graphics.TOP | Graphics.HCENTER);
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u662f", 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                    pGraphics.drawString("\u5426", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
            case 10:
                drawSettings(pGraphics);
                break;
            case 25:
                {
                    // A paused scope shows only the pause text; nothing of the view is drawn.
                    if (this.scopePaused) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.setColor(16777215);
                        pGraphics.drawString("\u6682\u505c", 64, 60, Graphics.TOP | Graphics.HCENTER);
                        pGraphics.drawString("\u8fd4\u56de", 0, 138, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    // The scope shakes only vertically, by 0 or 2 pixels.
                    if (this.shaking) {
                        pGraphics.translate(0, 2 * (animTick % 2));
                    } else {
                        pGraphics.translate(0, 0);
                    }
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // Some stage and zone pairs draw the scope map at their own offsets; all
                    // others draw it at the camera.
                    if (stage == 0 && this.zoneId == 5) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 32, this.cameraY + 128, Graphics.TOP | Graphics.LEFT);
                    } else if (stage == 0 && this.zoneId == 8) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 16, this.cameraY + 128, Graphics.TOP | Graphics.LEFT);
                    } else if (stage == 0 && this.zoneId == 3) {
                        pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY + 80, Graphics.TOP | Graphics.LEFT);
                    } else if (stage == 0 && (this.zoneId == 7 || this.zoneId == 4)) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 80, Graphics.TOP | Graphics.LEFT);
                    } else if (stage == 1 && this.zoneId == 4) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 48, Graphics.TOP | Graphics.LEFT);
                    } else if (stage == 2) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 48, Graphics.TOP | Graphics.LEFT);
                    } else {
                        pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    int count = 0;
                    int[] indices = new int[this.actorCount];
                    int[] keys = new int[this.actorCount];
                    // Scope sorting leaves out the stage 2 props 16 to 20, which are drawn after
                    // the sorted actors, and the markers, which are drawn last.
                    for (int i = 0; i < keys.length; i++) {
                        if (this.actors[i].type != 0 && this.actors[i].type != 28 && this.actors[i].type != 1 && this.actors[i].type != 16
                                && this.actors[i].type != 17 && this.actors[i].type != 18 && this.actors[i].type != 19
                                && this.actors[i].type != 20 && isOnScreen(this.actors[i])) {
                            keys[count] = this.actors[i].y;
                            indices[count] = i;
                            count++;
                        }
                    }
                    // sort by y so nearer actors are drawn last
                    for (int i = 0; i < count; i++) {
                        for (int j = i + 1; j < count; j++) {
                            if (keys[i] > keys[j]) {
                                int tmpKey = keys[i];
                                keys[i] = keys[j];
                                keys[j] = tmpKey;
                                int tmpIndex = indices[i];
                                indices[i] = indices[j];
                                indices[j] = tmpIndex;
                            }
                        }
                    }
                    for (int i = 0; i < count; i++) {
                        if (this.actors[indices[i]] != null && this.actors[indices[i]].active && this.actors[indices[i]].type != 28) {
                            this.actors[indices[i]].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i = 0; i < this.actorCount; i++) {
                        if (this.actors[i] != null && this.actors[i].active && (this.actors[i].type == 16 || this.actors[i].type == 17
                                || this.actors[i].type == 18 || this.actors[i].type == 19 || this.actors[i].type == 20)) {
                            this.actors[i].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i = 0; i < this.actorCount; i++) {
                        if (this.actors[i] != null && this.actors[i].active && this.actors[i].type == 28) {
                            this.actors[i].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    pGraphics.setClip(0, 0, 128, 160);
                    for (int i = 0; i < effectCount; i++) {
                        if (this.effects[i] != null && this.effects[i].active) {
                            if (this.effects[i].type == 11) {
                                // The type 11 effect is moved onto the aim point at every paint,
                                // keeping the offset from the player that spawnEffect recorded.
                                this.effects[i].x = this.player.x + this.effects[i].offsetX + this.aimOffsetX;
                                this.effects[i].y = this.player.y + this.effects[i].offsetY + this.aimOffsetY;
                                this.effects[i].draw(pGraphics, this.cameraX, this.cameraY);
                            }
                            if (this.effects[i].type == 13) {
                                this.effects[i].draw(pGraphics, this.cameraX, this.cameraY);
                            }
                        }
                    }
                    // scope view: black out everything outside the circle around the aim point
                    int aimX = this.player.x + this.cameraX + this.aimOffsetX;
                    int aimY = this.player.y + this.cameraY + this.aimOffsetY;
                    pGraphics.setColor(0);
                    // Four black strips leave a 100x100 window centered on the aim point, and
                    // aimImage, centered on it, covers that window. Near an edge a strip's
                    // width or height drops to zero or below and fillRect draws nothing, e.g. aimX
                    // 30 gives a left strip width of -20.
                    pGraphics.fillRect(0, 0, 128, aimY - 50);
                    pGraphics.fillRect(0, aimY + 50, 128, 160 - (aimY + 50));
                    pGraphics.fillRect(0, 0, aimX - 50, 160);
                    pGraphics.fillRect(aimX + 50, 0, 128 - (aimX + 50), 160);
                    pGraphics.drawImage(this.aimImage, aimX, aimY, Graphics.HCENTER | Graphics.VCENTER);
                    pGraphics.setClip(0, 0, 128, 160);
                    // The lens actor is drawn centred on the aim point, then a cross 9 pixels wide
                    // in green.
                    this.player.drawAt(pGraphics, aimX, aimY);
                    pGraphics.setColor(4194111);
                    pGraphics.drawLine(aimX - 4, aimY, aimX + 4, aimY);
                    pGraphics.drawLine(aimX, aimY - 4, aimX, aimY + 4);
                    pGraphics.setClip(0, 0, 128, 160);
                    drawHud(pGraphics);
                    // A scope dialog sits lower than the battle view's, at y 90.
                    if (this.promptShown) {
                        drawTextDialog(pGraphics, 0, 90);
                    }
                    break;
                }
            case 26:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(3778845);
                // The circle is centered on the screen at 64,80 with diameter curtainTop.
                pGraphics.fillArc(64 - this.curtainTop / 2, 80 - this.curtainTop / 2, this.curtainTop, this.curtainTop, 0, 360);
                break;
            case 31:
                drawLevelScene(pGraphics);
                break;
            case 32:
                drawStoryScene(pGraphics);
                break;
            case 36:
                drawTextScene(pGraphics);
                break;
            case 40:
                drawLoading(pGraphics);
                break;
            case 41:
                drawLoading(pGraphics);
                break;
            default:
                break;
        }
        MathUtil.resetClip(pGraphics);
        // Soft-key images are drawn on every screen except pause, over everything else.
        if (this.leftSoftKey != null) {
            pGraphics.drawImage(this.leftSoftKey, 0, 160 - this.leftSoftKey.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightSoftKey != null) {
            pGraphics.drawImage(this.rightSoftKey, 128 - this.rightSoftKey.getWidth(), 160 - this.rightSoftKey.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

  // ==================================================
  // 对话框渲染
  // ==================================================
  private void drawStoryScene(Graphics g) {
    // Reaction text of scene 32. The wrapped lines stand 21 pixels apart from y 2, and the skip
    // hint at y 139 blinks on 10 of every 20 ticks.
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // 提示
    g.setColor(0xFF0000);
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 可选择行渲染（storyPage==0 时全部文字黄色，否则白色）
  // ==================================================
  private void drawLevelScene(Graphics g) {
    // Stage intro of scene 31, in the same layout: yellow on page 0, white after.
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    if (storyPage == 0)
      g.setColor(0xFFFF00);
    else
      g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    g.setColor(0xFF0000);
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 信息屏渲染
  // ==================================================
  private void drawTextScene(Graphics g) {
    // Ending text of scene 36, in the same layout again.
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // 提示
    g.setColor(0xFF0000);
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 商店渲染（5状态合并）
  // 0=选枪列表, 1=详情, 2=购买确认, 3=装备确认, 4=积分不足
  // ==================================================
  private void drawShop(Graphics g) {
    // Draws the shop sub-screen given by shopState over a grey fill; each block below draws on its
    // own.
    g.setColor(0x393939);
    g.fillRect(0, 0, 128, 160);
    // ---------- shopState==0: 商店首页 ----------
    if (shopState == 0) {
      g.setColor(0xFFA643);
      g.drawString("选择", 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(16777215);
      g.drawString("积分:" + score, 40, 0, Graphics.TOP | Graphics.LEFT);
      // 左侧4个图标（始终显示）
      for (int i = 0; i < 4; i++) {
        // Stage icons stand 22 pixels apart from y 25, the spacing of the cursor box, which starts
        // one pixel higher.
        g.drawImage(menuIcons[i], 0 + 4, 25 + 22 * i, Graphics.TOP | Graphics.LEFT);
      }
      // 对应项未解锁时叠加图标
      if (!stageUnlocked[1]) {
        // A locked stage row gets two lock pieces and a third image over its icon. Row 0 never
        // gets the overlay.
        g.drawImage(menuIcons[4], 0 + 4, 47, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[4], 0 + 24, 47, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[5], 18, 48, Graphics.TOP | Graphics.LEFT);
      }
      if (!stageUnlocked[2]) {
        g.drawImage(menuIcons[4], 0 + 4, 69, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[4], 0 + 24, 69, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[5], 18, 70, Graphics.TOP | Graphics.LEFT);
      }
      if (!stageUnlocked[3]) {
        g.drawImage(menuIcons[4], 0 + 4, 91, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[4], 0 + 24, 91, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[5], 18, 92, Graphics.TOP | Graphics.LEFT);
      }
      // 右侧带剪裁文字框（50~125,30~120）
      g.setColor(0xE49237);
      g.setClip(50, 30, 75, 90);
      // The description rises with scrollOffset through the clipped box to the right of the icons.
      if (textLines != null) {
        for (int i = 0; i < textLines.length; i++) {
          g.drawString(textLines[i], 53, 25 + i * 22 - scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
      }
      MathUtil.resetClip(g);
      // 光标框
      g.setColor(0xFFA643);
      g.drawRect(3, 24 + 22 * menuCursor, 42, 22);
    }
    // ---------- shopState==1: 武器详情 ----------
    if (shopState == 1) {
      // 左右浮动箭头
      g.setClip(10 + ((animTick / 5 % 2) << 1), 30, 10, 10);
      g.drawImage(weaponImages[4], 10 + ((animTick / 5 % 2) << 1), 30, Graphics.TOP | Graphics.LEFT);
      g.setClip(108 - ((animTick / 5 % 2) << 1), 30, 10, 10);
      // The image is drawn 10 px left of its 10x10 clip, so the right arrow shows columns 10..19
      // of weaponImages[4], while the left arrow shows columns 0..9.
      g.drawImage(weaponImages[4], 98 - ((animTick / 5 % 2) << 1), 30, Graphics.TOP | Graphics.LEFT);
      MathUtil.resetClip(g);
      // 武器名称（y=30）
      MathUtil.drawOutlinedString(g, GameStrings.weaponNames[weaponIndex], 64, 30, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      // 武器图片
      g.drawImage(weaponImages[0 + weaponIndex + 1], 64, 52,
          Graphics.HCENTER | Graphics.TOP);
      // 根据购买/装备状态显示不同按钮
      if (equippedWeapons[weaponIndex]) {
        g.setColor(0xFF0000);
        g.drawString("装备", 88, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(equipButton, 0, 148, Graphics.TOP | Graphics.LEFT);
      }
      if (ownedWeapons[weaponIndex]) {
        g.setColor(0xFFFF00);
        g.drawString("持有", 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0xFFFF00);
        g.drawString("购买", 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buyButton, 0, 148, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xE49237);
      g.setClip(0, 0 + 75, 128, 40);
      if (textLines != null) {
        for (int i = 0; i < textLines.length; i++) {
          g.drawString(textLines[i], 64, 0 + i * 22 + 75 - scrollOffset,
              Graphics.HCENTER | Graphics.TOP);
        }
      }
      MathUtil.resetClip(g);
    }
    // ---------- shopState==2: 购买确认 ----------
    if (shopState == 2) {
      // Buy prompt: the price and current score, with the yes image over the left soft key.
      g.drawImage(yesImage, 0, 148, Graphics.TOP | Graphics.LEFT);
      MathUtil.drawOutlinedString(g, "武器价格：" + costs[weaponIndex], 64, 0, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      MathUtil.drawOutlinedString(g, "当前积分：" + score, 64, 30, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFFFFFF);
      g.drawString("是否购买？", 64, 60, Graphics.HCENTER | Graphics.TOP);
    }
    // ---------- shopState==3: 装备确认框 ----------
    if (shopState == 3) {
      MathUtil.drawOutlinedString(g, "是否装备此枪？", 64, 60, 0xB76516, 0, Graphics.HCENTER | Graphics.TOP);
    }
    // ---------- shopState==4: 积分不足提示 ----------
    if (shopState == 4) {
      MathUtil.drawOutlinedString(g, "您的积分不够", 64, 60, 0xB76516, 0, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ---- 通用多行文字渲染（每行HCENTER+TOP，行距22，y从yc开始） ----
  private static void drawStringLines(Graphics g, String[] lines, int xc, int yc, int anchor) {
    g.setColor(0x000000);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 64, yc + i * 22, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ==================================================
  // HUD（玩家在下方时画在顶部，否则画在底部）
  // ==================================================
  private void drawHud(Graphics g) {

    // With the player at y >= 160 the HUD goes at the top; otherwise it goes at the bottom at
    // y=149, which is 160 minus the 11-px strip.
    if (player.y >= 160) {
      if (hitsTaken >= 3 && hitsTaken < 6) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0x000000);
      }
      // The cell is red while hitsTaken is 3 to 5, matching the red band of the bar.
      g.fillRect(0, 0, 19, 11);
      g.drawImage(hudImages[inCover ? 1 : 0], 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(hudImages[2], 0 + 19, 0, Graphics.TOP | Graphics.LEFT);
      // The scan window moves one pixel per paint from -13 to 57, then wraps, so one sweep of the
      // 57-pixel bar takes 71 paints.
      if (scanOffset < 57)
        scanOffset = scanOffset + 1;
      else
        scanOffset = -13;
      // Only the 13-px window is coloured; the rest of the bar keeps hudImages[2].
      g.setClip(19 + scanOffset, 0, 13, 11);
      if (hitsTaken < 2)
        g.setColor(0x00FF00);
      if (hitsTaken >= 2 && hitsTaken < 3)
        g.setColor(0xFFFF00);
      if (hitsTaken >= 3 && hitsTaken < 6)
        g.setColor(0xFF0000);
      if (hitsTaken >= 6)
        g.setColor(0x000000);
      // The colour is filled under hudImages[3], and the clip keeps it to the scan window.
      g.fillRect(19, 0, 57, 11);

      g.drawImage(hudImages[3], 0 + 19, 0, Graphics.TOP | Graphics.LEFT);
      MathUtil.resetClip(g);
      if (hitTipPending) {
        // The hit tip pointer points at the bar and wobbles by one pixel each tick.
        MathUtil.drawTile(g, pointerImage, (byte) Sprite.TRANS_ROT180, 60 + animTick % 2, 0 + 3 + animTick % 2);
      }
      // Only mode 1 shows the clock, as digits drawn from timeNumImage.
      if (gameMode == 1) {
        g.drawImage(timeImage, 80, 0, Graphics.TOP | Graphics.LEFT);
        MathUtil.drawImageNumber(g, "" + timeLeft, timeNumImage, 95, 1);
      }
    } else {
      if (hitsTaken >= 3 && hitsTaken < 6) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0x000000);
      }
      g.fillRect(0, 0 + 149, 19, 11);
      g.drawImage(hudImages[inCover ? 1 : 0], 0, 0 + 149, Graphics.TOP | Graphics.LEFT);
      g.drawImage(hudImages[2], 0 + 19, 0 + 149, Graphics.TOP | Graphics.LEFT);
      if (scanOffset < 57)
        scanOffset = scanOffset + 1;
      else
        scanOffset = -13;
      g.setClip(19 + scanOffset, 149, 13, 11);
      if (hitsTaken < 2)
        g.setColor(0x00FF00);
      if (hitsTaken >= 2 && hitsTaken < 3)
        g.setColor(0xFFFF00);
      if (hitsTaken >= 3 && hitsTaken < 6)
        g.setColor(0xFF0000);
      if (hitsTaken >= 6)
        g.setColor(0x000000);
      g.fillRect(19, 0 + 149, 57, 11);
      g.drawImage(hudImages[3], 0 + 19, 0 + 149, Graphics.TOP | Graphics.LEFT);
      MathUtil.resetClip(g);
      if (hitTipPending) {
        MathUtil.drawTile(g, pointerImage, (byte) Sprite.TRANS_ROT180, 60 + animTick % 2, 0 + 145 + animTick % 2);
      }
      if (gameMode == 1) {
        g.drawImage(timeImage, 80, 0 + 149, Graphics.TOP | Graphics.LEFT);
        MathUtil.drawImageNumber(g, "" + timeLeft, timeNumImage, 95, 0 + 150);
      }
    }
    // The cover tip pointer sits in the bottom-right corner wherever the HUD is.
    if (coverTipPending) {
      MathUtil.drawTile(g, pointerImage, (byte) Sprite.TRANS_ROT270, 113 + animTick % 2, 140 + animTick % 2);
    }
    // ---------- 右侧计数图标 ----------
    for (int i = 0; i < ammo; i++) {
      // Icons are spaced 4 px apart, stacking upward as i grows. For example, with 5 rounds idle,
      // i=0 sits at y=16 and i=1 at y=12. While firing the stack is 4 px lower, minus
      // recoil.
      g.drawImage(hudImages[5], 118,
          (firing ? (((ammo - 4) << 2) - recoil) : (((ammo - 5) << 2)))
              + 16 - (i << 2),
          Graphics.TOP | Graphics.LEFT);
    }
    // ---------- 垂直计量条（50以下每5一格，50以上每10加5） ----------
    // 背景框
    g.setColor(0x000000);
    g.fillRect(118, 0 + 22, 10, 82);
    // Worked through: alert 40 gives 40 and alert 75 gives 50 + 2 * 5 = 60, so a full 100 shows 75
    // pixels.
    int barHeight = alertLevel > 50 ? (50 + ((alertLevel - 50) / 10) * 5) : ((alertLevel / 5) * 5);
    // The clip's bottom edge is fixed at y=100, so a larger barHeight uncovers more of the image
    // upward from there.
    g.setClip(119, 0 + 100 - barHeight, 8, barHeight);
    g.drawImage(hudImages[6], 119, 0 + 26, Graphics.TOP | Graphics.LEFT);
    MathUtil.resetClip(g);
    // ---------- 提示文字 ----------
    if (warningShown) {
      if (player.y < 160) {
        if (stage != 3 && stage != 0) {
          g.setColor(0xFFFF00);
          g.drawString("距离太近无法开镜", 64, 0 + 1, Graphics.HCENTER | Graphics.TOP);
        }
        if (stage == 3 || stage == 0) {
          g.setColor(0xFFFF00);
          g.drawString("此关无法进行此操作", 64, 0 + 1, Graphics.HCENTER | Graphics.TOP);
        }
      } else {
        if (stage != 3 && stage != 0) {
          g.setColor(0xFFFF00);
          g.drawString("距离太近无法开镜", 64, 0 + 138, Graphics.HCENTER | Graphics.TOP);
        }
        if (stage == 3 || stage == 0) {
          g.setColor(0xFFFF00);
          g.drawString("此关无法进行此操作", 64, 0 + 138, Graphics.HCENTER | Graphics.TOP);
        }
      }
    }
  }

  // ==================================================
  // 设置页面渲染
  // ==================================================
  private void drawSettings(Graphics g) {
    // Both setting rows are drawn over a grey highlight bar on the row chosen by settingsIndex.
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.drawString("设置", 64, 0, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x6B7072);
    // The highlight row is 30 px high from y = 25 + 30*settingsIndex. Index 0 covers the label at y=30
    // and index 1 covers the one at y=60.
    g.fillRect(0, 0 + 25 + settingsIndex * 30, 128, 30);

    g.setColor(0xFFFFFF);
    g.drawString("声音", 32, 30, Graphics.HCENTER | Graphics.TOP);
    g.drawString("震动", 32, 60, Graphics.HCENTER | Graphics.TOP);

    if (soundEnabled) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 30, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 30, Graphics.HCENTER | Graphics.TOP);
    }
    if (soundEnabled) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 30, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 30, Graphics.HCENTER | Graphics.TOP);
    }
    // The static vibrationOn flag is shown as the 震动 (vibration) setting.
    if (vibrationOn) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 60, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 60, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ==================================================
  // 加载页渲染
  // ==================================================
  private void drawLoading(Graphics g) {
    // Loading screen of scenes 40 and 41, the same bar as scenes 1 and 5.
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.drawString("加载中...", 64, 98, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0 + 120, 128, 1);
    g.setClip(0, 0 + 120, (128 * loadProgress) / 10, 1);
    g.setColor(0x0000FF);
    g.fillRect(0, 0 + 120, 128, 1);
    MathUtil.resetClip(g);
  }

  /**
   * Opens tip tipIndex of row stageIdx of GameStrings.aimingTips in the text dialog. It wraps the
   * tip at 88 pixels, collects the highlight positions and switches to sub-state 10, also flagging
   * promptShown inside the scope.
   */
  private void showDialog(int stageIdx, int tipIndex) {
    try {
      Vector vector = new Vector();
      int i, j; //下标
      highlightIndices = null;
      // Returns while the text dialog is already open; highlightIndices has still been cleared
      // above on this path.
      if (gameSubState == 10) {
        return;
      }
      // Presses are dropped until the dialog has been drawn once, since drawing it clears
      // inputLocked again.
      inputLocked = true;
      this.textRow = stageIdx;
      messageLines = MathUtil.wrapText(
          GameStrings.aimingTips[this.textRow][tipIndex], 88);
      // 记录文本中需要高亮显示的字符位置
      if (GameStrings.tipHighlights[this.textRow][tipIndex] != "X") {
        for (j = 0; j < GameStrings.aimingTips[this.textRow][tipIndex]
            .length(); j++) {
          // Every character of the tip is compared with every character of its highlight string,
          // and each match adds its position, so duplicates repeat. Tip "ab" with highlight "aa"
          // gives [0, 0]; tip "abc" with highlight "ca" gives [0, 2]. Positions index the
          // unwrapped string, not the wrapped lines.
          for (i = 0; i < GameStrings.tipHighlights[this.textRow][tipIndex]
            .length(); i++) {
            if (GameStrings.aimingTips[this.textRow][tipIndex].charAt(j) == GameStrings.tipHighlights[this
                .textRow][tipIndex].charAt(i)) {
              vector.addElement(Integer.toString(j));
            }
          }
        }
        // The Vector holds the positions as strings; they are parsed back into ints here.
        highlightIndices = new int[vector.size()];
        for (j = 0; j < vector.size(); j++) {
          highlightIndices[j] = Integer.parseInt((String) vector
              .elementAt(j));
        }
      }
      textPos = 0;
      // promptShown is set only when the current state is 25; every path ends with the text dialog
      // (10) active.
      if (sceneId != 25) {
        gameSubState = 10;
        return;
      }
      promptShown = true;

      gameSubState = 10;

      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }

  }

  /**
   * Same highlight scan as showDialog, but with no open-dialog guard, no inputLocked flag and no catch,
   * so an exception reaches the caller.
   */
  private void showMessage(int chapterIdx, int messageIdx) {
    // Prepares a mission briefing from GameStrings.missionBriefings, wrapped at 88 pixels, but
    // shows nothing itself. Callers set messagePending, or rely on a dialog state, to display it.
    Vector vector = new Vector();
    int i, j; //下标
    highlightIndices = null;
    messageLines = null;
    this.textRow = chapterIdx;
    messageLines = MathUtil
        .wrapText(GameStrings.missionBriefings[this.textRow][messageIdx], 88);
    if (GameStrings.briefingHighlights[this.textRow][messageIdx] != "X") {
      for (j = 0; j < GameStrings.missionBriefings[this.textRow][messageIdx]
          .length(); j++) {
        for (i = 0; i < GameStrings.briefingHighlights[this.textRow][messageIdx]
          .length(); i++) {
          if (GameStrings.missionBriefings[this.textRow][messageIdx].charAt(j) == GameStrings.briefingHighlights[this.textRow][messageIdx]
              .charAt(i)) {
            vector.addElement(Integer.toString(j));
          }
        }
      }
      highlightIndices = new int[vector.size()];
      for (j = 0; j < vector.size(); j++) {
        highlightIndices[j] = Integer.parseInt((String) vector
            .elementAt(j));
      }
    }
    textPos = 0;
  }

  /**
     *  切换到指定状态
     * @param mode 状态
     */
  private void setState(final int mode) {
    // Resets animTick, does the setup of sub-state mode, and then makes it gameSubState.
    animTick = 0;
    switch (mode) {
    // Falls through into default, so mode 11 only clears inputLocked before becoming the active sub-state.
    case 11:
      inputLocked = false;
    default:
      break;
    case 15:
      // The controls text restarts from the bottom of its clip, and the same text as the help
      // screen is wrapped at 108 pixels.
      instructionScroll = 0;
      textScroll = 0;
      this.dialogLines = null;
      this.dialogLines = MathUtil
          .wrapText(
              "左软键打开菜单，5键射击，1键开镜，*键更换弹夹，3键进入回避状态（玩家将不被攻击，将降低被敌人发现的几率）。2、8、4、6键或导向键上、下、左、右分别为向上、下、左、右移动准星",
              108);
      break;
    case 16:
      menuPage = 0;
      break;
    case 24:
      settingsIndex = 0;
      break;
    case 18:
      this.dialogLines = null;
      textScroll = 0;
      break;
    case 21:
      waitTimer = 20;
      break;
    case 30:
      hintScroll = 0;
      this.summaryLines = null;
      // The event window starts at 32 pixels, not open yet, with input unlocked so that its keys
      // are read.
      windowSize = 32;
      windowOpened = false;
      inputLocked = false;
      break;
    case 35:
      textScroll = 0;
      this.dialogLines = null;
      // With gameMode 2 the text is always entry [1][4], whatever stage and phase hold.
      if (gameMode != 2) {
        this.dialogLines = MathUtil.wrapText(
            GameStrings.missionActions[
                stage][missionPhase], 108);
      } else {
        this.dialogLines = MathUtil.wrapText(
            GameStrings.missionActions[
                1][4], 108);
      }
    // Case 35 reaches here with no break. Case 10 does nothing, so both end by setting gameSubState
    // below.
    case 10:
    }
    gameSubState = mode;
  }

  /**
   * Sets sceneId and paints once before the setup of the new screen runs, so that paint sees the
   * new id with the data left by the previous screen. Then each target does its own setup.
   */
  protected final void enterState(final int targetId) {
    this.sceneId = targetId;
    animTick = 0;
    loadProgress = 0;
    repaint();
    serviceRepaints();
    switch (targetId) {
    case 0:
      scene = new Scene(this, 1);
      break;
    case 2:
      try {
        RecordStore store;
        // The record is read in the order saveProgress writes it: a boolean, score, savedStage,
        // score again, then each flag list after its count.
        if ((store = RecordStore.openRecordStore(
            "wwtw", true)).getNumRecords() > 0) {
          ByteArrayInputStream bytes = new ByteArrayInputStream(store
              .getRecord(1));
          DataInputStream data = new DataInputStream(bytes);
          hintEnabled = data.readBoolean();
          score = data.readInt();
          savedStage = data.readInt();
          score = data.readInt();
          // The saved counts must not exceed the 4 stage and 3 weapon entries of the arrays.
          int stageCount = data.readInt();
          for (int i = 0; i < stageCount; i++) {
            stageUnlocked[i] = data.readBoolean();
          }
          int weaponCount = data.readInt();
          for (int i = 0; i < weaponCount; i++) {
            ownedWeapons[i] = data.readBoolean();
          }
          data.close();
          bytes.close();
        }
        store.closeRecordStore();
      } catch (Exception ex) {
        // Any read error leaves the fields as they were.
        System.out.println("Can't load Role RMS");
      }
      // Help and about text are rebuilt each time those screens open.
      helpLines = null;
      aboutLines = null;
      menuLevel = 0;
      menuIndex = 0;
      break;
    case 3:
      helpHasMore = false;
      this.helpLines = MathUtil
          .wrapText(
              "左软键打开菜单，5键射击，1键开镜，*键更换弹夹，3键进入回避状态（玩家将不被攻击，将降低被敌人发现的几率）。2、8、4、6键或导向键上、下、左、右分别为向上、下、左、右移动准星",
              108);
      // linesPerPage must be non-zero. There is more than one page when lines - 1 >= linesPerPage: with
      // linesPerPage 5, six lines give 5 / 5 = 1, while five lines give 4 / 5 = 0.
      if (((this.helpLines.length - 1) / linesPerPage) > 0) {
        helpHasMore = true;
        helpPage = 0;
      } else {
        helpHasMore = false;
        helpPage = 0;
      }
      this.backgrounds = null;
      break;
    case 4:
      aboutHasMore = false;
      this.aboutLines = MathUtil
          .wrapText(
              "产品名称：3D反恐狙击-猎杀（正版）\n发行公司：示例游戏工作室\n客服电话：000-00000000\n客服邮箱：support@publisher.example",
              108);
      if (((this.aboutLines.length - 1) / linesPerPage) > 0) {
        aboutHasMore = true;
        aboutPage = 0;
      } else {
        aboutHasMore = false;
        aboutPage = 0;
      }
      this.backgrounds = null;
      break;
    case 5:
      // Scene 5 loads the shop images, so the old images and the cache are dropped first.
      releaseImages();
      clearImageCache();
      break;
    case 9:
      loadProgress = 0;
      this.scene = null;
      this.backgrounds = null;
      break;
    case 6:
      weaponIndex = 0;
      menuCursor = 0;
      shopStage = 0;
      this.textLines = null;
      // The shop opens on stage 0's text, starting 80 pixels below its box.
      this.textLines = MathUtil.wrapText(GameStrings.storyLines[0], 60);
      scrollOffset = -80;
      break;
    case 1:
      menuPage = 0;
      cameraX = 0;
      cameraY = 0;
      loadProgress = 0;
      player = null;
      actorCount = 0;
      effectCount = 0;
      releaseImages();
      clearImageCache();
      break;
    case 7:
      loadProgress = 0;
      player = null;
      actorCount = 0;
      effectCount = 0;
      exitImage = null;
      try {
        // The record store is only opened and closed here; nothing is read.
        RecordStore store;
        (store = RecordStore.openRecordStore(
            "wwtw", true)).getNumRecords();
        store.closeRecordStore();
      } catch (Exception exception) {
      }
      releaseImages();
      clearImageCache();
      break;
    case 25:
      scopePaused = false;
      loadTick = 0;
      promptShown = false;
      break;
    case 26:
      // The scope build starts the circle of scene 26 from nothing.
      curtainTop = 0;
      curtainBottom = 0;
      loadProgress = 0;
      actorCount = 0;
      effectCount = 0;
      player = null;
      releaseImages();
      clearImageCache();
      break;
    case 8:
      curtainOpening = true;
      // setState(11) clears inputLocked and makes 11 the active sub-state.
      setState(11);
      break;
    case 10:
      break;
    case 31:
      storyPage = 0;
      break;
    case 32:
      this.textLines = null;
      storyPage = 0;
      break;
    case 36:
      this.textLines = null;
      storyPage = 0;
      break;
    case 40:
      this.textLines = null;
      storyPage = 0;
      break;
    case 41:
      this.textLines = null;
      storyPage = 0;
      break;
    }
  }

  /**
   * Only drops references. backgroundImage, pointerImage and promptImages are static, so they are
   * cleared for every GameCanvas.
   */
  private void releaseImages() {
    backgroundImage = null;
    pointerImage = null;
    effectFrames = null;
    backgrounds = null;
    promptImages = null;
    aimImage = null;
    menuIcons = null;
    timeImage = null;
    timeNumImage = null;
    weaponImages = null;
    mapImage = null;
    hudImages = null;
    overlayImages = null;
    buyButton = null;
    equipButton = null;
  }

  /**
   * Builds the scope for the zone under the crosshair (scene 26). It clears the tables, loads the
   * scope images, spawns the zone's enemies from enemyAlive or the stage 1 grid, adds the lens as
   * the player, centres the camera on mapVariant and enters the scope (25). Its ten
   * closeCurtainStep calls grow the circle of scene 26 to 100 pixels and fill the bar.
   */
  private void buildScope() {
    spawnRequested = false;
    warningShown = false;
    idlePick = 0;
    firing = false;
    shaking = false;
    hitFlash = false;
    hitTimer = 0;
    int i;
    closeCurtainStep();
    for (i = 0; i < actors.length; i++) {
      actors[i] = null;
    }
    closeCurtainStep();
    for (i = 0; i < imgSets.length; i++) {
      imgSets[i] = null;
    }
    closeCurtainStep();
    for (i = 0; i < effects.length; i++) {
      effects[i] = null;
    }
    closeCurtainStep();
    // The HUD images are loaded again because enterState(26) released them.
    aimImage = MathUtil.loadImage("/ui/aim.png");
    timeImage = MathUtil.loadImage("/ui/time.png");
    timeNumImage = MathUtil.loadImage("/ui/timeNum.png");
    hudImages = new Image[8];
    for (i = 0; i < hudImages.length; i++) {
      hudImages[i] = MathUtil.loadImage("/ui/ui" + i + ".png");
    }
    closeCurtainStep();
    closeCurtainStep();
    // The scope uses the first map data as its collision grid in every stage, and loadLevel zeroes
    // the camera.
    loadLevel(
        GameStrings.mapPaths[0],
        GameStrings.mapPreviewPaths[0]);
    imgSets[11] = new ImageSet("/spr/bh.sprite", "/spr/bh.png");
    imgSets[12] = new ImageSet("/spr/lens.sprite", "/spr/lens.png");
    imgSets[13] = new ImageSet("/spr/baotou.sprite", "/spr/baotou.png");

    if (stage == 0) {
      promptImages = new Image[3];
      for (i = 0; i < promptImages.length; i++) {
        promptImages[i] = MathUtil.loadImage("/ui/b" + i + ".png");
      }
      mapImage = MathUtil.loadImage(
          "/map/mdd" + zoneId + ".png");
      // Stage 0 zones 5, 7 and 8 each hold one guard and its marker, spawned only while the
      // guard's enemyAlive entry is set.
      if (zoneId == 8 && enemyAlive[5]) {
        imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 160, 278);
        spawnMarkerSprite(12, 121, 218);
      }
      if (zoneId == 7 && enemyAlive[7]) {
        imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 150, 295);
        spawnMarkerSprite(11, 113, 239);
      }
      if (zoneId == 5 && enemyAlive[6]) {
        imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 267, 290);
        spawnMarkerSprite(13, 229, 198);
      }
      // Zones 3 and 4 use the second enemy set and spawn only the survivors.
      if (zoneId == 3) {
        imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
        if (enemyAlive[0]) {
          spawnTypedSprite(6, Actor.KIND_Q, 257, 183);
        }
        if (enemyAlive[1]) {
          spawnTypedSprite(6, Actor.KIND_R, 172, 253);
        }
        if (enemyAlive[2]) {
          spawnTypedSprite(6, Actor.KIND_S, 53, 247);
        }
      }
      if (zoneId == 4) {
        imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
        if (enemyAlive[3]) {
          spawnTypedSprite(6, Actor.KIND_Q, 249, 198);
        }
        if (enemyAlive[4]) {
          spawnTypedSprite(6, Actor.KIND_R, 122, 257);
        }
      }
    }
    if (stage == 1) {

      mapImage = MathUtil.loadImage(
          "/map/ddt" + zoneId + ".png");

      imgSets[25] = new ImageSet("/spr/rz.sprite", "/spr/rz.png");
      if (zoneId == 1) {
        imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        // Phase 0 places the surviving targets at fixed scope points; phases 1 to 3 mirror the
        // occupied grid slots instead.
        if (missionPhase == 0) {
          if (enemyAlive[0]) {
            spawnTypedSprite(5, Actor.KIND_C, scopeSpawnXs[0], scopeSpawnYs[0]);
          }
          if (enemyAlive[1]) {
            spawnTypedSprite(5, Actor.KIND_D, scopeSpawnXs[5], scopeSpawnYs[5]);
          }
        }
        if (missionPhase == 1 || missionPhase == 2 || missionPhase == 3) {
          for (i = 0; i < 6; i++) {
            // Level 1 uses entries 0 to 5 of spawnOccupied, slotBonus and the spawn tables; level 2
            // uses 6 to 8. The slot 25 overlay sits 3 right and 2 down from its actor and is
            // skipped when gameMode is 2.
            if (spawnOccupied[i]) {
              spawnTypedSprite(5, Actor.KIND_E, scopeSpawnXs[i], scopeSpawnYs[i]);
              if (gameMode!=2) {
                if (slotBonus[i]) {
                  spawnTypedSprite(25, 0, scopeSpawnXs[i] + 3, scopeSpawnYs[i] + 2);
                }
              }
            }
          }
        }
        int[] markerXs = new int[]{23, 23, 23, 185, 185, 185};
        int[] markerYs = new int[]{63, 184, 305, 63, 184, 305};
        for (i = 0; i < 6; i++) {
          spawnMarkerSprite(14, markerXs[i], markerYs[i]); //小地图按键标识 指示灯
        }
      }
      if (zoneId == 2) {
        imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        if (missionPhase == 0) {
          if (enemyAlive[2]) {
            spawnTypedSprite(5, Actor.KIND_C, scopeSpawnXs[7], scopeSpawnYs[7]);
          }
        }
        if (missionPhase == 1 || missionPhase == 2 || missionPhase == 3) {
          for (i = 0; i < 3; i++) {
            if (spawnOccupied[i+6]) {
              spawnTypedSprite(5, Actor.KIND_E, scopeSpawnXs[i+6], scopeSpawnYs[i+6]);
              if (gameMode!=2) {
                if (slotBonus[i+6]) {
                  spawnTypedSprite(25, 0, scopeSpawnXs[i+6] + 3, scopeSpawnYs[i+6] + 2);
                }
              }
            }
          }
        }
        int[] markerXs = new int[]{24, 24, 24}; //小地图按键标识x坐标
        int[] markerYs = new int[]{60, 182, 304}; //小地图按键标识y坐标
        for (i = 0; i < 3; i++) {
          spawnMarkerSprite(14, markerXs[i], markerYs[i]); //小地图按键标识 指示灯
        }
      }

      if (zoneId == 3) {
        if (missionPhase == 0) {
          imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
          if (enemyAlive[3]) {
            spawnTypedSprite(5, Actor.KIND_C, 74, 249);
          }
          if (enemyAlive[4]) {
            spawnTypedSprite(5, Actor.KIND_C, 230, 260);
          }
        }
      }
      if (zoneId == 4) {
        if (missionPhase == 0) {
          imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
          if (enemyAlive[5]) {
            spawnTypedSprite(5, Actor.KIND_C, 194, 244);
          }
        }
      }
    }
    if (stage == 2) {
      mapImage = MathUtil.loadImage(
          "/map/ddd" + zoneId + ".png");
      if (zoneId == 1) {
        imgSets[19] = new ImageSet("/other/zad3.sprite", "/other/zad3.png");
        imgSets[20] = new ImageSet("/other/zad4.sprite", "/other/zad4.png");
        spawnTypedSprite(19, 0, 87, 134);
        spawnTypedSprite(20, 0, 176, 134);
        if (missionPhase == 0) {
          imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
          if (enemyAlive[5]) {
            spawnTypedSprite(6, Actor.KIND_Q, 150, 219);
          }
        }
        if (missionPhase == 1) {
          imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
          spawnTypedSprite(22, 0, 150, 219);
        }
      }
      if (zoneId == 2) {
        imgSets[16] = new ImageSet("/other/zad0.sprite", "/other/zad0.png");
        imgSets[17] = new ImageSet("/other/zad1.sprite", "/other/zad1.png");
        imgSets[18] = new ImageSet("/other/zad2.sprite", "/other/zad2.png");
        spawnTypedSprite(16, 0, 151, 59);
        spawnTypedSprite(17, 0, 174, 214);
        spawnTypedSprite(18, 0, 64, 206);
        if (missionPhase == 0) {
          imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
          if (enemyAlive[3]) {
            spawnTypedSprite(6, Actor.KIND_Q, 175, 147);
          }
          if (enemyAlive[4]) {
            spawnTypedSprite(6, Actor.KIND_Q, 175, 280);
          }
          if (enemyAlive[6]) {
            spawnTypedSprite(6, Actor.KIND_Q, 125, 280);
          }
        }
        if (missionPhase == 1) {
          imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
          spawnTypedSprite(22, 0, 180, 147);
          spawnTypedSprite(22, 0, 180, 280);
          spawnTypedSprite(22, 0, 120, 279);
        }
      }
    }
    closeCurtainStep();
    // The lens sprite stands in for the player; its position is what the aim follows.
    player = new Actor(0, imgSets[12]);
    closeCurtainStep();
    // The player is appended after every actor spawned above, at index actorCount. Nothing here
    // resets actorCount, so it relies on enterState 1, 7 or 26 having zeroed it; otherwise the
    // count keeps growing from the previous build.
    actors[actorCount++] = player;
    closeCurtainStep();
    for (i = 0; i < actorCount; i++) {
      // Random start frames keep the spawned sprites from animating in step.
      actors[i].animFrame = MathUtil.range(0, 30);
    }
    // 根据地图和出生点设置镜头位置
    if (stage == 0) {
      if (zoneId == 3 || zoneId == 4 || zoneId == 5 || zoneId == 8) {
        if (mapVariant == 0) {
          centerCamera(4, 10);
        }
        if (mapVariant == 1) {
          centerCamera(10, 10);
        }
        if (mapVariant == 2) {
          centerCamera(16, 10);
        }
      }
      else 
            centerCamera(10, 10);
    }
    if (stage == 1) {
      if (zoneId == 1) {
        if (mapVariant == 0) {
          centerCamera(4, 2);
        }
        if (mapVariant == 1) {
          centerCamera(4, 10);
        }
        if (mapVariant == 2) {
          centerCamera(4, 17);
        }
        if (mapVariant == 3) {
          centerCamera(15, 2);
        }
        if (mapVariant == 4) {
          centerCamera(15, 10);
        }
        if (mapVariant == 5) {
          centerCamera(15, 17);
        }

      } else
        if (zoneId == 2) {
          if (mapVariant == 0) {
            centerCamera(4, 2);
          }
          if (mapVariant == 1) {
            centerCamera(4, 10);
          }
          if (mapVariant == 2) {
            centerCamera(4, 17);
          }
          if (mapVariant == 3) {
            centerCamera(15, 7);
          }
          if (mapVariant == 4) {
            centerCamera(15, 14);
          }
        } else 
          if (zoneId == 3) {
            if (mapVariant == 0) {
              centerCamera(5, 5);
            }
            if (mapVariant == 1) {
              centerCamera(15, 5);
            }
            if (mapVariant == 2) {
              centerCamera(5, 12);
            }
            if (mapVariant == 3) {
              centerCamera(15, 12);
            }
          } else
            if (zoneId == 4) {
              if (mapVariant == 0) {
                centerCamera(5, 5);
              }
              if (mapVariant == 1) {
                centerCamera(15, 5);
              }
              if (mapVariant == 2) {
                centerCamera(5, 12);
              }
              if (mapVariant == 3) {
                centerCamera(15, 12);
              }
            }
      else {
        centerCamera(10, 10);
      }
    }
    if (stage == 2) {
      if (zoneId == 2) {
        if (mapVariant == 0) {
          centerCamera(12, 4);
        }
        if (mapVariant == 1) {
          centerCamera(10, 15);
        }
      }
      if (zoneId == 1) {
        centerCamera(9, 10);
      }
    }
    closeCurtainStep();
    // inputLocked is cleared before entering state 25, which resets scopePaused, loadTick and
    // promptShown for the new round.
    inputLocked = false;
    enterState(25);
  }

  /**
   * Fills the loading bar with ten painted steps inside one frame, then shows the stage intro
   * (scene 31).
   */
  private void runIntro() {
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    enterState(31);
  }

  /**
   * The same ten steps, then the stage's reaction text (scene 32).
   */
  private void runOutro() {
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    loadStep();
    enterState(32);
  }

  private void playTextScene() {
    // The page is rewrapped every frame, and a new page comes every 50 frames. The ending stops
    // when storyPage reaches length - 1, so with 5 entries pages 0 to 3 are shown.
    this.textLines = MathUtil.wrapText(GameStrings.endingLines[storyPage], 88);
    if (animTick % 50 == (50 - 1)) {
      storyPage++;
    }
    if (storyPage >= (GameStrings.endingLines.length - 1)) {
      storyPage = 0;
      enterState(1);
    }
    if (skipRequested) {
      clearKeyStates();
      enterState(1);
    }
  }

  private void playStoryScene() {
    // Reaction text is wrapped at 108 pixels from the current stage's list.
    textLines = MathUtil.wrapText(GameStrings.reactionLines[stage][storyPage], 108);
    if (animTick % 50 == (50 - 1)) {
      storyPage++;
    }
    if (storyPage >= (GameStrings.reactionLines[stage].length - 1)) {
      storyPage = 0;
      // After stage 3 the ending follows. Any other stage unlocks the next one, saves, and opens
      // the shop at weapon choice.
      if (stage==3) {
        enterState(36);
      } else {
        stage++;
        stageUnlocked[stage] = true;
        savedStage = stage;
        saveProgress();
        shopState = 1;
        enterState(5);
      }
      return;
    }
    if (skipRequested) {
      clearKeyStates();
      if (stage==3) {
        enterState(36);
        return;
      }
      stage++;
      stageUnlocked[stage] = true;
      savedStage = stage;
      saveProgress();
      shopState = 1;
      enterState(5);
    }
  }
  
    private void playLevelScene() {
      // Stage intro text; once it ends or 0 is pressed, the chapter loads (scene 7) as a fresh
      // start at the stage's start tile.
      textLines = MathUtil.wrapText(GameStrings.dialogueScenes[stage][storyPage], 88);
      if (animTick % 50 == (50 - 1)) {
        storyPage++;
      }
      if (storyPage >= (GameStrings.dialogueScenes[stage].length - 1)) {
        storyPage = 0;
        curtainOpening = false;
        startPoint = 0;
        // The battle start position comes from per-stage tables, so stageStartCols and stageStartRows need an
        // entry for every stage that has level intro text.
        startCol = stageStartCols[stage];
        startRow = stageStartRows[stage];
        enterState(7);
      }
      if (skipRequested) {
        clearKeyStates();
        storyPage = 0;
        curtainOpening = false;
        startPoint = 0;
        startCol = stageStartCols[stage];
        startRow = stageStartRows[stage];
        enterState(7);
      }
    }

    // Sub-states: 0 = stage select, 1 = weapon select, 2 = buy prompt, 3 = equip prompt, 4 = not enough money.
    private void updateShop() {
        if(shopState == 0) {
            scrollOffset += 2;
            // The wrap test uses the previous frame's lines, which are rewrapped right after it.
            if(scrollOffset > textLines.length * 22) scrollOffset = -80;

            // A locked stage shows a fixed notice instead of its story text.
            textLines = MathUtil.wrapText(stageUnlocked[menuCursor]?
                                       GameStrings.storyLines[menuCursor]:"关卡未开启",60);

            if(upHeld) {
                clearKeyStates();
                scrollOffset = -80;
                menuCursor--;
                // The cursor wraps over the four stage rows.
                if(menuCursor < 0) menuCursor = 3;
            }
            if(downHeld) {
                clearKeyStates();
                scrollOffset = -80;
                menuCursor++;
                if(menuCursor > 3) menuCursor = 0;
            }

            if(actionHeld||confirmHeld) {
                clearKeyStates();
                if(stageUnlocked[menuCursor]) {
                    // shopStage keeps the chosen stage until battle start copies it into stage.
                    shopStage = menuCursor;
                    shopState = 1;
                    scrollOffset = -80;
                }
            }

            if(backHeld) {
                clearKeyStates();
                enterState(1);
            }
        }

        if(shopState == 1){
            scrollOffset += 2;
            if(scrollOffset > textLines.length * 22) scrollOffset = -80;
            textLines = MathUtil.wrapText(GameStrings.weaponSpecs[weaponIndex],100);
            if(actionHeld||confirmHeld) {
                clearKeyStates();
                if(ownedWeapons[weaponIndex]) {
                    // An owned and equipped weapon starts play. An owned but unequipped one asks
                    // to equip it, and an unowned one asks to buy it.
                    if(equippedWeapons[weaponIndex])
                    {
                        // gameMode 0 leaves to state 40, 1 starts the stage picked in stage
                        // select, and 2 always starts stage 1.
                        if(gameMode == 0){
                            enterState(40);
                        } else if(gameMode == 1){
                            curtainOpening = false;
                            startPoint = 0;
                            stage = shopStage;
                            startCol = stageStartCols[stage];
                            startRow = stageStartRows[stage];
                            enterState(7);
                        } else if(gameMode == 2){
                            
                            startPoint = 0;
                            stage = 1;
                            startCol = stageStartCols[stage];
                            startRow = stageStartRows[stage];
                            enterState(7);
                        }
                    } else shopState = 3;
                } else {
                    shopState = 2;
                }
            }
            if(backHeld) {
                clearKeyStates();
                // Only with gameMode 1 does back return to stage select. Otherwise back leaves
                // the menu.
                if(gameMode == 1){
                    shopState = 0;
                    shopStage = 0;
                    scrollOffset = -80;
                } else {
                    clearKeyStates();
                    enterState(1);
                }
            }
            if(leftHeld) {
                clearKeyStates();
                scrollOffset = -80;
                weaponIndex--;
                if(weaponIndex < 0)weaponIndex = 2;
            }
            if(rightHeld) {
                clearKeyStates();
                scrollOffset = -80;
                weaponIndex++;
                if(weaponIndex > 2)weaponIndex = 0;
            }
        }

        if(shopState == 2) {
            if(actionHeld) {
                clearKeyStates();
                // Buying needs more points than the price, so 8000 points are not enough for the
                // weapon costing 8000.
                if(score > costs[weaponIndex]){
                    score-=costs[weaponIndex];
                    shopState = 1;
                    ownedWeapons[weaponIndex] = true;
                }else{
                    // animTick is zeroed so that the not-enough notice lasts 20 frames.
                    shopState = 4;
                    animTick = 0;
                }
            }
            if(backHeld) {
                clearKeyStates();
                shopState = 1;
            }
        }

        if(shopState == 3) {
            if(actionHeld) {
                clearKeyStates();
                shopState = 1;
                // Equipping clears the other two flags, so exactly one weapon stays equipped.
                equippedWeapons[0] = false;
                equippedWeapons[1] = false;
                equippedWeapons[2] = false;
                equippedWeapons[weaponIndex] = true;
            }
            if(backHeld) {
                clearKeyStates();
                shopState = 1;
            }
        }

        if(shopState == 4) {
            if(animTick == 20)
            {
                shopState = 1;
            }
        }
    }

    /**
     * Pages the open dialog two lines per press. The press on the last page closes it, counts a
     * tutorial step, and returns to play or to the scope view.
     */
    private void advanceDialog()
    {
        if(textPos+1 >= messageLines.length - 1) {
            if((confirmHeld||actionHeld)) {
                clearKeyStates();
                textPos = 0;
                // Only this dialog counts toward tutorialStep. advanceTipDialog does not count.
                tutorialStep++;
                if(sceneId != 25) {
                    setState(11);
                } else {
                    firing = false;
                    promptShown = false;
                    // In the scope the dialog is cleared directly, without setState, so animTick
                    // keeps running.
                    gameSubState = 0;
                }
            }
        }
        else if(confirmHeld||actionHeld)
        {
            clearKeyStates();
            textPos += 2;
        }
    }

    /**
     * The same paging for tip dialogs. Closing also clears the pending cover or hit tip pointer.
     */
    private void advanceTipDialog()
    {
        if(textPos+1 >= messageLines.length - 1) {
            if((confirmHeld||actionHeld)) {
                clearKeyStates();
                textPos = 0;
                if(coverTipPending)
                {
                    coverTipPending = false;
                }
                if(hitTipPending)
                {
                    // Closing the hit tip (hitTipPending) also ends unlimitedAmmo.
                    hitTipPending = false;
                    unlimitedAmmo = false;
                }
                if(sceneId != 25) {
                    setState(11);
                } else {
                    promptShown = false;
                    gameSubState = 0;
                }
            }
        }
        else if(confirmHeld||actionHeld)
        {
            clearKeyStates();
            textPos += 2;
        }
    }

    /**
     * Draws a bordered box: a colour fill inset 4 pixels, then 16-pixel edge and corner pieces,
     * mirrored or rotated for the far sides. The border uses the size clamped to 32 to 128 wide
     * and 32 to 160 high; the fill uses the size as given.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        int rw = w;
        int rh = h;
        if(w < 32)rw = 32;
        else if(w > 128)rw = 128;
        if(h <= 32)rh = 32;
        else if(h > 160)rh = 160;

        g.setColor(0x4c5566);
        g.fillRect(x + 4,
                   y + 4,
                   w - 8,
                   h - 8);
        // Edge pieces fill the tiles between the corners: a width of 112 gives 112 / 16 - 1 = 6,
        // so pieces 1 to 5 at x + 16 to x + 80.
        for(int i=1;i<rw/16 - 1;i++)
        {
            g.drawImage(panelImages[1],x + i * 16,y,Graphics.TOP | Graphics.LEFT);
            if(rh == 16)MathUtil.drawTile(g, panelImages[1], (byte)Sprite.TRANS_MIRROR_ROT180,x + i * 16,y + 8);
            else MathUtil.drawTile(g, panelImages[1], (byte)Sprite.TRANS_MIRROR_ROT180,x + i * 16, y + rh - 16);
        }
        for(int i=1;i<rh/16 - 1;i++)
        {
            g.drawImage(panelImages[2],x,y + ( i << 4 ),Graphics.TOP | Graphics.LEFT);
            MathUtil.drawTile(g, panelImages[2], (byte)Sprite.TRANS_MIRROR,x + rw - 16,y + ( i << 4 ));
        }

        g.drawImage(panelImages[0],x,y,Graphics.TOP | Graphics.LEFT);
        MathUtil.drawTile(g, panelImages[0], (byte)Sprite.TRANS_MIRROR,x + rw - 16,y);
        if(rh == 16)
        {
            MathUtil.drawTile(g, panelImages[0], (byte)Sprite.TRANS_MIRROR_ROT180,x,y + 8);
            MathUtil.drawTile(g, panelImages[0], (byte)Sprite.TRANS_ROT180,x + rw - 16,y + 8);
        } else {
            MathUtil.drawTile(g, panelImages[0], (byte)Sprite.TRANS_MIRROR_ROT180,x,y + rh - 16);
            MathUtil.drawTile(g, panelImages[0], (byte)Sprite.TRANS_ROT180,x + rw - 16,y + rh - 16);
        }
    }

    private void drawTaskResult(Graphics g, int x, int y)
    {
        // Mode 0 result box. A failure shows a centred panel in modes 0 and 1. Anything else shows
        // two message lines at a time in a bottom panel, with highlighted characters and the key
        // prompt.
        if(missionFailed)
        {
            if(gameMode != 2)
            {
                drawPanel(g,8, 24,112,112);
                g.setColor(0);
                g.drawString("任务失败", 64, 70,Graphics.TOP|Graphics.HCENTER);
                
                g.setColor(0);
                g.drawString("按5键继续", 64, 114,Graphics.TOP|Graphics.HCENTER);
            }
        }
        else {
            drawPanel(g,0,90,128,64);
            g.setColor(0xffffff);
        
            if(textPos < messageLines.length - 1)
            {
                g.drawString(messageLines[textPos], 6,97, Graphics.TOP | Graphics.LEFT);
                g.drawString(messageLines[textPos + 1], 6,97+22, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(messageLines[textPos], 6,97, Graphics.TOP | Graphics.LEFT);
            }
            
            if(highlightIndices != null)
            {
                g.setColor(0xFF0000);
                for(int i=0;i<highlightIndices.length;i++)
                {
                    if(textPos == highlightIndices[i]/messageLines[0].length())
                    {
                        g.drawString((messageLines[textPos].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                     6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),97, Graphics.TOP | Graphics.LEFT);
                    }
                    if(textPos + 1 == highlightIndices[i]/messageLines[0].length())
                    {
                        g.drawString((messageLines[textPos + 1].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                     6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),97+22, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            drawPrompt(g, "5",90);
        }
        
        // inputLocked is cleared after every dialog draw.
        inputLocked = false;
    }

    /** Dialog box overlay: text lines with optional highlighted characters + key prompt. */
    private void drawTextDialog(Graphics g, int x, int y) {
        // The same two-line box at any y. The first line sits 7 pixels below the box top and the
        // second 22 below it, with the prompt under the box.
        drawPanel(g,0,y,128,64);
        g.setColor(0xffffff);
        
        if(textPos < messageLines.length - 1)
        {
            g.drawString(messageLines[textPos], 6,y+7, Graphics.TOP | Graphics.LEFT);
            g.drawString(messageLines[textPos + 1], 6,y+7+22, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(messageLines[textPos], 6,y+7, Graphics.TOP | Graphics.LEFT);
        }
        if(highlightIndices != null)
        {
            g.setColor(0xFF0000);
            for(int i=0;i<highlightIndices.length;i++)
            {
                if(textPos == highlightIndices[i]/messageLines[0].length())
                {
                    g.drawString((messageLines[textPos].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                    6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),y+7, Graphics.TOP | Graphics.LEFT);
                }
                if(textPos + 1 == highlightIndices[i]/messageLines[0].length())
                {
                    g.drawString((messageLines[textPos + 1].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                    6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),y+7+22, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawPrompt(g, "5",y);
        inputLocked = false;
    }

    /** Draws the blinking key prompt below a dialog box. */
    private static void drawPrompt(Graphics g, String key, int boxY)
    {
        // The frame alternates between promptImages[0] and [1] every 2 ticks. The key label drawn
        // with promptImages[2] drops 2 pixels on alternate frames, so it moves with the frame.
        g.drawImage(promptImages[(animTick / 2) % 2], (128-promptImages[0].getWidth())/2, boxY + 51, Graphics.TOP | Graphics.LEFT);
        MathUtil.drawImageNumber(g,key,promptImages[2],(128-promptImages[0].getWidth())/2 + 4,
                       boxY + 51 + 2 * ((animTick / 2) % 2) + 2);
    }

    /**
     * Loads the shop images inside one frame in ten progress steps, then opens the shop (scene 6).
     */
    private void loadShopImages() {
        try {
            loadStep();
            menuIcons = new Image[6];
            for (int i=0;i<menuIcons.length;i++)
            {
                menuIcons[i] = MathUtil.loadImage("/ui/mis"+i+".png");
            }
            loadStep();
            loadStep();
            loadStep();
            loadStep();
            loadStep();
            // Only slots 1..4 are loaded, so weaponImages[0] stays null.
            weaponImages = new Image[5];
            weaponImages[1] = MathUtil.loadImage("/ui/qb1.png");
            weaponImages[2] = MathUtil.loadImage("/ui/qb2.png");
            weaponImages[3] = MathUtil.loadImage("/ui/qb3.png");
            weaponImages[4] = MathUtil.loadImage("/ui/qb4.png");
            loadStep();
            buyButton = MathUtil.loadImage("/ui/sale.png");
            equipButton = MathUtil.loadImage("/ui/equie.png");
            loadStep();
            loadStep();
            loadStep();
            enterState(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One battle frame (scene 8), dispatched on gameSubState. 11 is live play; the rest are the
     * dialog, the pause menu and its pages, the event window and the tutorial question.
     */
    private void update() {
        if (!firing) {
            // Outside a shot, any sound is stopped each frame, so the shot sound plays only for
            // the shot's 20 frames.
            playMusic(111);
        }
        switch (gameSubState) {
            case 10:
                // While input is locked the dialog does not advance. A pending tip takes
                // this frame instead.
                if (!inputLocked) {
                    if (tipShown) {
                        advanceTipDialog();
                        return;
                    }
                    advanceDialog();
                }
                break;
            case 11:
                {
                    updateClockAndFailure();
                    try {
                        // Stage 3 phase 0 ends after killTarget soldier kills, and the type 23
                        // actors are then made active.
                        if (stage == 3 && missionPhase == 0 && soldierKills >= killTarget) {
                            missionPhase = 1;
                            messagePending = true;
                            if (gameMode == 0) {
                                showMessage(3, 4);
                            }
                            for (int i = 0; i < actorCount; i++) {
                                if (actors[i].type == 23) {
                                    actors[i].active = true;
                                }
                            }
                        }
                        if (stage == 3 && visitCount == 1 && gameMode == 0) {
                            showMessage(3, 3);
                            messagePending = true;
                        }
                        // A pending message opens the event window.
                        if (messagePending && gameSubState != 30) {
                            setState(30);
                        }
                        if (warningShown) {
                            warningTimer--;
                            if (warningTimer <= 0) {
                                warningTimer = 0;
                                warningShown = false;
                            }
                        }
                        // Script entries are a two-letter command followed by a decimal number. A
                        // non-numeric tail throws inside the try below and ends the frame early.
                        // An unknown command leaves scriptPending set, so the same entry is parsed
                        // again every frame until the next move test clears it. dialogIndex is not
                        // advanced here.
                        if (scriptPending) {
                            // 腳本指令：前兩字為指令名，其後為數值參數
                            String command = scriptLines[dialogIndex].substring(0, 2);
                            int value = Integer.parseInt(scriptLines[dialogIndex].substring(2));
                            if (command.equals("go")) {
                                // For "go" the value packs col*100 + row: 305 gives column 3,
                                // row 5. Scroll and the player's world and screen positions are
                                // zeroed before centerCamera, and input is unlocked afterwards.
                                int col = value / 100;
                                int row = value % 100;
                                cameraY = 0;
                                cameraX = 0;
                                player.x = 0;
                                player.y = 0;
                                player.screenX = 0;
                                player.screenY = 0;
                                centerCamera(col, row);
                                inputLocked = false;
                                scriptPending = false;
                            }
                            if (command.equals("to")) {
                                // For "to" the value packs level*10000 + col*100 + row: 20304
                                // gives level 2, column 3, row 4. The static level changes before
                                // enterState(7), so that state sees the new level.
                                int nextLevel = value / 10000;
                                int col = value % 10000 / 100;
                                int row = value % 100;
                                stage = nextLevel;
                                startCol = col;
                                startRow = row;
                                enterState(7);
                                scriptPending = false;
                            }
                            if (command.equals("sg")) {
                                showDialog(value / 1000000, value % 1000000 / 10000);
                                scriptPending = false;
                            }
                            if (command.equals("cs")) {
                                setState(value);
                                scriptPending = false;
                            }
                        }
                        // * starts a reload in action 1. Presses stay ignored until its animation
                        // finishes.
                        if (starHeld && !firing) {
                            player.setAction(1);
                            inputLocked = true;
                            clearKeyStates();
                        }
                        if (hashHeld) {
                            clearKeyStates();
                        }
                        if (skipRequested) {
                            clearKeyStates();
                        }
                        // 1 opens the scope when no shot, reload or cover is under way. Stage 3,
                        // stage 0 zones 1, 2 and 6, stage 1 zones 5 and 6, and stage 2 zone 3 only
                        // show the warning.
                        if (key1Held && player.action != 1 && !firing && !inCover
                                && (tutorial && tutorialStep >= 2 || !tutorial)) {
                            clearKeyStates();
                            if ((stage != 0 || zoneId != 1 && zoneId != 2 && zoneId != 6) && stage != 3
                                    && (stage != 1 || zoneId != 5 && zoneId != 6) && (stage != 2 || zoneId != 3)) {
                                savedX = player.x;
                                savedY = player.y;
                                enterState(26);
                                break;
                            }
                            warningShown = true;
                            warningTimer = 10;
                        }
                        if (key7Held) {
                            clearKeyStates();
                        }
                        if (key9Held) {
                            clearKeyStates();
                        }
                        // The left soft key opens the pause menu at its first entry.
                        if (actionHeld) {
                            clearKeyStates();
                            pauseMenuIndex = 0;
                            setState(16);
                        }
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] != null && effects[i].active) {
                                effects[i].update();
                            }
                        }
                        // Only the type 21 sniper whose homeY matches activeWindow is active;
                        // window 2, for example, shows the one placed at y 210.
                        for (int i = 0; i < actorCount; i++) {
                            if (actors[i].type == 21) {
                                if (activeWindow == 0) {
                                    if (actors[i].homeY == 264) {
                                        actors[i].active = true;
                                    } else {
                                        actors[i].active = false;
                                    }
                                }
                                if (activeWindow == 1) {
                                    if (actors[i].homeY == 267) {
                                        actors[i].active = true;
                                    } else {
                                        actors[i].active = false;
                                    }
                                }
                                if (activeWindow == 2) {
                                    if (actors[i].homeY == 210) {
                                        actors[i].active = true;
                                    } else {
                                        actors[i].active = false;
                                    }
                                }
                                if (activeWindow == 3) {
                                    if (actors[i].homeY == 268) {
                                        actors[i].active = true;
                                    } else {
                                        actors[i].active = false;
                                    }
                                }
                            }
                            if (actors[i].active) {
                                actors[i].update();
                                // Every active actor except the player and the escort runs the
                                // behaviour of its type below; the escort follows after them.
                                if (actors[i].type != 0 && actors[i].type != 7) {
                                    Actor actor = actors[i];
                                    // A replacement soldier appears in one of two x ranges, chosen
                                    // by which half of a 10-tick cycle animTick is in, while
                                    // soldierKills is under 10.
                                    if (spawnRequested) {
                                        spawnRequested = false;
                                        if (soldierKills < 10) {
                                            if (animTick % 10 < 5) {
                                                spawnTypedSprite(22, 0, MathUtil.range(105, 135), MathUtil.range(198, 208));
                                            }
                                            if (animTick % 10 >= 5) {
                                                spawnTypedSprite(22, 0, MathUtil.range(225, 245), MathUtil.range(198, 208));
                                            }
                                        }
                                    }
                                    if (actor.type == 22) {
                                        // Soldier (22) hits: hurt first, then idle again if hp is
                                        // left, or dying if not. The finished death frees the
                                        // soldier, counts it and asks for a replacement.
                                        if (actor.hit) {
                                            if (actor.action != Actor.ACTION_SOLDIER_DIE) {
                                                actor.setAction(Actor.ACTION_SOLDIER_HURT);
                                            }
                                            if (actor.action == Actor.ACTION_SOLDIER_HURT && actor.anim.finished) {
                                                if (actor.hp > 0) {
                                                    actor.hit = false;
                                                    actor.setAction(0);
                                                }
                                                if (actor.hp <= 0) {
                                                    kills++;
                                                    actor.setAction(Actor.ACTION_SOLDIER_DIE);
                                                }
                                            }
                                            if (actor.action == Actor.ACTION_SOLDIER_DIE && actor.anim.finished) {
                                                actor.hit = false;
                                                actor.active = false;
                                                spawnRequested = true;
                                                soldierKills++;
                                            }
                                        } else if (!actor.attacking) {
                                            actor.setAction(0);
                                            actor.patrol(actor.direction);
                                            if (actor.x > actor.homeX + 40) {
                                                actor.direction = 2;
                                            }
                                            if (actor.x < actor.homeX - 40) {
                                                actor.direction = 3;
                                            }
                                            // Unhit soldiers pace 40 pixels either side of home
                                            // and may start firing while between x 155 and 215, on
                                            // every tenth frame.
                                            if (actor.x < 215 && actor.x > 155 && frameCount % 10 == 0 && MathUtil.range(0, 30) < 20) {
                                                actor.attacking = true;
                                                if (MathUtil.range(0, 100) < 33) {
                                                    hitPlayerDirect(11);
                                                }
                                            }
                                        } else {
                                            actor.setAction(Actor.ACTION_SOLDIER_SHOOT);
                                            if (actor.anim.finished) {
                                                if (actor.action == Actor.ACTION_SOLDIER_SHOOT) {
                                                    actor.setAction(0);
                                                }
                                                actor.attacking = false;
                                            }
                                        }
                                    }
                                    if (actor.type == 23) {
                                        if (stage == 3) {
                                            // In any mode but 0, visitCount moves past 1 here.
                                            // In mode 0 it stays at 1, and the message at the top
                                            // of the frame repeats while it does.
                                            if (visitCount == 1) {
                                                if (gameMode != 0) {
                                                    visitCount++;
                                                }
                                                actor.active = false;
                                                spawnRequested = true;
                                            }
                                            if (missionPhase == 1) {
                                                // A finished headshot action fails the mission
                                                // instead of killing the type 23 actor.
                                                if (actor.action != Actor.ACTION_BOSS_HEADSHOT) {
                                                    if (actor.hit) {
                                                        if (actor.action != Actor.ACTION_BOSS_DIE) {
                                                            actor.setAction(Actor.ACTION_BOSS_HURT);
                                                        }
                                                        if (actor.action == Actor.ACTION_BOSS_HURT && actor.anim.finished) {
                                                            if (actor.hp <= 0) {
                                                                actor.setAction(Actor.ACTION_BOSS_DIE);
                                                                kills++;
                                                            } else {
                                                                actor.setAction(Actor.ACTION_BOSS_WALK);
                                                                actor.hit = false;
                                                            }
                                                        }
                                                        if (actor.action == Actor.ACTION_BOSS_DIE && actor.anim.finished) {
                                                            actor.hit = false;
                                                            messagePending = true;
                                                            missionPhase = 2;
                                                            if (gameMode == 0) {
                                                                showMessage(3, 1);
                                                            }
                                                        }
                                                    } else if (!actor.attacking) {
                                                        if (actor.action != Actor.ACTION_BOSS_SHOOT) {
                                                            actor.setAction(Actor.ACTION_BOSS_WALK);
                                                            actor.patrol(actor.direction);
                                                            if (actor.x > actor.homeX + 50) {
                                                                actor.direction = 2;
                                                            }
                                                            if (actor.x < actor.homeX - 50) {
                                                                actor.direction = 3;
                                                            }
                                                        }
                                                        if (frameCount % 30 == 15 && MathUtil.range(0, 30) < 20) {
                                                            actor.setAction(Actor.ACTION_BOSS_SHOOT);
                                                        }
                                                        // The shot of type 23 lands on frame 1 of its
                                                        // shooting animation, once per attack.
                                                        if (actor.action == Actor.ACTION_BOSS_SHOOT && actor.anim.frame == 1) {
                                                            actor.attacking = true;
                                                            hitPlayerDirect(11);
                                                        }
                                                    } else if (actor.anim.finished) {
                                                        if (actor.action == Actor.ACTION_BOSS_SHOOT) {
                                                            actor.setAction(Actor.ACTION_BOSS_WALK);
                                                        }
                                                        actor.attacking = false;
                                                    }
                                                } else if (actor.anim.finished) {
                                                    missionFailed = true;
                                                    showMessage(3, 2);
                                                }
                                            }
                                            if (missionPhase == 2) {
                                                actor.setAction(Actor.ACTION_BOSS_DIE);
                                            }
                                        }
                                        if (stage == 2) {
                                            actor.setAction(0);
                                        }
                                    }
                                    if (actor.type == 21) {
                                        if (!actor.attacking) {
                                            actor.setAction(0);
                                            if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 4) {
                                                actor.attacking = true;
                                                if (MathUtil.range(0, 100) < 33) {
                                                    hitPlayer(11);
                                                }
                                            }
                                        } else {
                                            actor.setAction(Actor.ACTION_SNIPER_SHOOT);
                                            if (actor.anim.finished) {
                                                actor.attacking = false;
                                            }
                                        }
                                    }
                                    if (actor.type == 5) {
                                        if (stage == 1) {
                                            // The stage 1 gunman's position is copied so that a
                                            // chapter reload can respawn it there.
                                            gunmanX = actor.x;
                                            gunmanY = actor.y;
                                            if (actor.hit) {
                                                if (actor.action != Actor.ACTION_DIE) {
                                                    actor.setAction(Actor.ACTION_HURT);
                                                }
                                                if (actor.action == Actor.ACTION_HURT && actor.anim.finished) {
                                                    if (actor.hp > 0) {
                                                        actor.hit = false;
                                                        actor.setAction(Actor.ACTION_WALK);
                                                    }
                                                    if (actor.hp <= 0) {
                                                        kills++;
                                                        actor.setAction(Actor.ACTION_DIE);
                                                    }
                                                }
                                                if (actor.action == Actor.ACTION_DIE && actor.anim.finished) {
                                                    actor.hit = false;
                                                    actor.active = false;
                                                    gunmanActive = false;
                                                }
                                            } else {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = MathUtil.range(0, 30);
                                                }
                                                // Alert up to 25: pacing between x 50 and 300 with
                                                // occasional shots. From 26 to 50: an alert or
                                                // hiding pose chosen by behavior. Above 50: aiming
                                                // or running, shooting on every 20th frame after a
                                                // roll.
                                                if (alertLevel <= 25) {
                                                    if (!actor.attacking) {
                                                        actor.patrol(actor.direction);
                                                        if (actor.x >= 300) {
                                                            actor.setAction(0);
                                                            actor.direction = 2;
                                                        }
                                                        if (actor.x < 50) {
                                                            actor.setAction(Actor.ACTION_TURN);
                                                            actor.direction = 3;
                                                        }
                                                    } else {
                                                        actor.setAction(Actor.ACTION_SHOOT);
                                                        if (actor.anim.finished) {
                                                            actor.attacking = false;
                                                            actor.setAction(0);
                                                            actor.patrol(2);
                                                        }
                                                    }
                                                } else if (alertLevel > 25 && alertLevel <= 50) {
                                                    if (actor.behavior >= 15) {
                                                        actor.setAction(Actor.ACTION_ALERT);
                                                    } else {
                                                        actor.setAction(Actor.ACTION_HIDE);
                                                    }
                                                } else if (alertLevel > 50) {
                                                    if (!actor.attacking) {
                                                        if (actor.behavior < 10) {
                                                            if (stage == 0) {
                                                                actor.setAction(Actor.ACTION_CROUCH);
                                                            } else {
                                                                actor.setAction(Actor.ACTION_STAND_AIM);
                                                            }
                                                            if (frameCount % 20 == 10 && MathUtil.range(0, 30) < 20) {
                                                                actor.attacking = true;
                                                                if (MathUtil.range(0, 100) < 25) {
                                                                    hitPlayer(11);
                                                                }
                                                            }
                                                        } else {
                                                            if (actor.behavior < 20) {
                                                                actor.setAction(Actor.ACTION_STAND_AIM);
                                                            } else {
                                                                actor.setAction(Actor.ACTION_RUN);
                                                            }
                                                            if (frameCount % 20 == 10 && MathUtil.range(0, 30) < 20) {
                                                                actor.attacking = true;
                                                                if (MathUtil.range(0, 100) < 25) {
                                                                    hitPlayer(11);
                                                                }
                                                            }
                                                        }
                                                        if (actor.action == Actor.ACTION_RUN) {
                                                            actor.patrol(actor.direction);
                                                            if (actor.x > actor.homeX + 8) {
                                                                actor.direction = 2;
                                                            }
                                                            if (actor.x < actor.homeX - 8) {
                                                                actor.direction = 3;
                                                            }
                                                        }
                                                    } else {
                                                        if (actor.action == Actor.ACTION_CROUCH) {
                                                            actor.setAction(Actor.ACTION_CROUCH_SHOOT);
                                                        }
                                                        if (actor.action == Actor.ACTION_STAND_AIM || actor.action == Actor.ACTION_RUN) {
                                                            actor.setAction(Actor.ACTION_STAND_SHOOT);
                                                        }
                                                        if (actor.anim.finished) {
                                                            if (actor.action == Actor.ACTION_CROUCH_SHOOT) {
                                                                actor.setAction(Actor.ACTION_CROUCH);
                                                            }
                                                            if (actor.action == Actor.ACTION_STAND_SHOOT) {
                                                                actor.setAction(Actor.ACTION_STAND_AIM);
                                                            }
                                                            actor.attacking = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (stage == 2) {
                                            if (actor.hit) {
                                                if (actor.action != Actor.ACTION_DIE) {
                                                    actor.setAction(Actor.ACTION_HURT);
                                                }
                                                if (actor.action == Actor.ACTION_HURT && actor.anim.finished) {
                                                    if (actor.hp > 0) {
                                                        actor.hit = false;
                                                        actor.setAction(Actor.ACTION_WALK);
                                                    }
                                                    if (actor.hp <= 0) {
                                                        kills++;
                                                        actor.setAction(Actor.ACTION_DIE);
                                                    }
                                                }
                                                if (actor.action == Actor.ACTION_DIE && actor.anim.finished) {
                                                    actor.hit = false;
                                                    actor.active = false;
                                                    // The level 2 type 5 target is index 2 of
                                                    // enemyAlive.
                                                    enemyAlive[2] = false;
                                                }
                                            } else {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = MathUtil.range(0, 30);
                                                }
                                                if (alertLevel <= 50) {
                                                    if (actor.x > actor.homeX) {
                                                        actor.patrol(2);
                                                        actor.setAction(Actor.ACTION_WALK);
                                                    } else {
                                                        actor.setAction(Actor.ACTION_LOOK);
                                                        actor.turnTo((byte) 2);
                                                    }
                                                } else if (alertLevel > 50) {
                                                    if (!actor.attacking) {
                                                        actor.patrol(actor.direction);
                                                        if (actor.x > actor.homeX + 16) {
                                                            actor.direction = 2;
                                                            actor.setAction(Actor.ACTION_WALK);
                                                        }
                                                        if (actor.x < actor.homeX - 1) {
                                                            actor.direction = 3;
                                                            actor.setAction(Actor.ACTION_WALK);
                                                        }
                                                        if (actor.x >= 36 && frameCount % 10 == 0 && MathUtil.range(0, 30) < 20) {
                                                            actor.attacking = true;
                                                            if (MathUtil.range(0, 100) < 33) {
                                                                hitPlayer(11);
                                                            }
                                                        }
                                                    } else {
                                                        if (actor.action == Actor.ACTION_AIM || actor.action == Actor.ACTION_WALK) {
                                                            actor.setAction(Actor.ACTION_SHOOT);
                                                        }
                                                        if (actor.anim.finished) {
                                                            if (actor.action == Actor.ACTION_SHOOT) {
                                                                actor.setAction(Actor.ACTION_AIM);
                                                            }
                                                            actor.attacking = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (actor.type == 6 && stage == 2) {
                                        if (actor.hit) {
                                            if (actor.action != Actor.ACTION_DIE_ALT) {
                                                actor.setAction(Actor.ACTION_HURT_ALT);
                                            }
                                            if (actor.action == Actor.ACTION_HURT_ALT && actor.anim.finished) {
                                                if (actor.hp > 0) {
                                                    actor.hit = false;
                                                    actor.setAction(Actor.ACTION_RUN);
                                                }
                                                if (actor.hp <= 0) {
                                                    kills++;
                                                    actor.setAction(Actor.ACTION_DIE_ALT);
                                                }
                                            }
                                            if (actor.action == Actor.ACTION_DIE_ALT && actor.anim.finished) {
                                                actor.hit = false;
                                                actor.active = false;
                                                // The two stage 2 lurkers are told apart by the row
                                                // they stand on: y 192 clears entry 0 and y 280
                                                // entry 1.
                                                if (actor.y == 192) {
                                                    enemyAlive[0] = false;
                                                }
                                                if (actor.y == 280) {
                                                    enemyAlive[1] = false;
                                                }
                                            }
                                        } else {
                                            if (frameCount % 80 == 40) {
                                                actor.behavior = MathUtil.range(0, 30);
                                            }
                                            if (alertLevel < 50) {
                                                if (actor.x < actor.homeX) {
                                                    actor.patrol(3);
                                                    actor.setAction(Actor.ACTION_RUN);
                                                } else {
                                                    actor.setAction(Actor.ACTION_WAIT);
                                                    actor.turnTo((byte) 2);
                                                }
                                            } else if (alertLevel >= 50) {
                                                if (!actor.attacking) {
                                                    actor.setAction(Actor.ACTION_RUN);
                                                    actor.patrol(actor.direction);
                                                    if (actor.x > actor.homeX + 5) {
                                                        actor.direction = 2;
                                                    }
                                                    if (actor.x < actor.homeX - 5) {
                                                        actor.direction = 3;
                                                    }
                                                    if (actor.x <= 251 && frameCount % 10 == 0 && MathUtil.range(0, 30) < 20) {
                                                        actor.attacking = true;
                                                        if (MathUtil.range(0, 100) < 33) {
                                                            hitPlayer(11);
                                                        }
                                                    }
                                                } else {
                                                    if (actor.action == Actor.ACTION_STAND_AIM || actor.action == Actor.ACTION_RUN) {
                                                        actor.setAction(Actor.ACTION_STAND_SHOOT);
                                                    }
                                                    if (actor.anim.finished) {
                                                        if (actor.action == Actor.ACTION_STAND_SHOOT) {
                                                            actor.setAction(Actor.ACTION_STAND_AIM);
                                                        }
                                                        actor.attacking = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // While cover is moving, it is walked to row 11 going into
                                    // cover or row 19 coming out; stage 2 uses columns.
                                    if (actor.type == 1 && coverMoving) {
                                        if (inCover) {
                                            if (stage != 2) {
                                                alignVertical(actor, 11);
                                            }
                                            if (stage == 2) {
                                                alignHorizontal(actor, 11);
                                            }
                                        }
                                        if (!inCover) {
                                            if (stage != 2) {
                                                alignVertical(actor, 19);
                                            }
                                            if (stage == 2) {
                                                alignHorizontal(actor, 19);
                                            }
                                        }
                                    }
                                    if (actor.type == 3) {
                                        if (stage == 0) {
                                            if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (MathUtil.range(0, 100) < 33) {
                                                        hitPlayer(11);
                                                    }
                                                }
                                            } else {
                                                actor.setAction(Actor.ACTION_FIRE);
                                                if (actor.anim.finished) {
                                                    actor.attacking = false;
                                                }
                                            }
                                        }
                                        if (stage == 1) {
                                            if (alertLevel <= 50) {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = MathUtil.range(0, 30);
                                                }
                                                if (actor.behavior <= 10) {
                                                    actor.setAction(Actor.ACTION_STAND);
                                                }
                                                if (actor.behavior > 10) {
                                                    actor.strafe(actor.direction);
                                                    if (actor.direction == 3) {
                                                        actor.setAction(Actor.ACTION_WALK_RIGHT);
                                                    }
                                                    if (actor.direction == 2) {
                                                        actor.setAction(Actor.ACTION_WALK_LEFT);
                                                    }
                                                    if (actor.x < actor.homeX - 3) {
                                                        actor.direction = 3;
                                                    }
                                                    if (actor.x > actor.homeX + 3) {
                                                        actor.direction = 2;
                                                    }
                                                }
                                            } else if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (MathUtil.range(0, 100) < 33) {
                                                        hitPlayer(11);
                                                    }
                                                }
                                            } else {
                                                actor.setAction(Actor.ACTION_FIRE);
                                                if (actor.anim.finished) {
                                                    actor.attacking = false;
                                                }
                                            }
                                        }
                                        if (stage == 2) {
                                            if (alertLevel <= 50) {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = MathUtil.range(0, 30);
                                                }
                                                if (actor.behavior <= 10) {
                                                    actor.setAction(Actor.ACTION_STAND);
                                                }
                                                if (actor.behavior > 10) {
                                                    actor.strafe(actor.direction);
                                                    if (actor.direction == 3) {
                                                        actor.setAction(Actor.ACTION_WALK_RIGHT);
                                                    }
                                                    if (actor.direction == 2) {
                                                        actor.setAction(Actor.ACTION_WALK_LEFT);
                                                    }
                                                    if (actor.x < actor.homeX - 3) {
                                                        actor.direction = 3;
                                                    }
                                                    if (actor.x > actor.homeX + 3) {
                                                        actor.direction = 2;
                                                    }
                                                }
                                            } else if (!actor.attacking) {
                                                actor.setAction(0);
                                                // 固定在射擊點上
                                                if (actor.x < 112) {
                                                    if (actor.x > 77) {
                                                        actor.x = 86;
                                                    } else {
                                                        actor.x = 67;
                                                    }
                                                } else if (actor.x >= 112 && actor.x < 175) {
                                                    actor.x = 159;
                                                } else if (actor.x >= 175) {
                                                    actor.x = 194;
                                                }
                                                if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (MathUtil.range(0, 100) < 33) {
                                                        hitPlayer(11);
                                                    }
                                                }
                                            } else {
                                                actor.setAction(Actor.ACTION_FIRE);
                                                if (actor.anim.finished) {
                                                    actor.attacking = false;
                                                }
                                            }
                                        }
                                    }
                                    if (actor.type == 4) {
                                        // Grid enemies (type 4) in stage 1 phases 1 to 3 stand and
                                        // shoot. In stage 0 and stage 1 phase 0 they sidestep
                                        // around home until the alert passes 50.
                                        if (stage == 1 && (missionPhase == 1 || missionPhase == 2 || missionPhase == 3)) {
                                            if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (MathUtil.range(0, 100) < 33) {
                                                        hitPlayer(11);
                                                    }
                                                }
                                            } else {
                                                actor.setAction(Actor.ACTION_FIRE);
                                                if (actor.anim.finished) {
                                                    actor.attacking = false;
                                                }
                                            }
                                        }
                                        if (stage == 0 || stage == 1 && missionPhase == 0) {
                                            if (alertLevel <= 50) {
                                                if (!actor.attacking) {
                                                    actor.setAction(0);
                                                    if (MathUtil.range(0, 10) > 5) {
                                                        actor.sidestep(actor.direction);
                                                    }
                                                    if (actor.x < actor.homeX - 1) {
                                                        actor.direction = 3;
                                                    }
                                                    if (actor.x > actor.homeX + 1) {
                                                        actor.direction = 2;
                                                    }
                                                }
                                            } else if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && MathUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (MathUtil.range(0, 100) < 25) {
                                                        hitPlayer(11);
                                                    }
                                                }
                                            } else {
                                                actor.setAction(Actor.ACTION_FIRE);
                                                if (actor.anim.finished) {
                                                    actor.attacking = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (actors[i].type == 7) {
                                    Actor escort = actors[i];
                                    escortX = escort.x;
                                    escortY = escort.y;
                                    if (stage == 1) {
                                        if (missionPhase == 1) {
                                            // Phase 1 escort: it halts whenever a grid slot is
                                            // taken or the gunman is out, runs below x 30 or from
                                            // x 190 on, and walks in between. Reaching x 240
                                            // starts phase 2.
                                            if (escort.x < 192) {
                                                escortPastMiddle = false;
                                            } else {
                                                escortPastMiddle = true;
                                            }
                                            if (escort.x >= 240) {
                                                missionPhase = 2;
                                                showMessage(1, 2);
                                                messagePending = true;
                                                soldierKills = 0;
                                            }
                                            boolean threatened = false;
                                            for (int k = 0; k < 9; k++) {
                                                if (spawnOccupied[k]) {
                                                    threatened = true;
                                                    break;
                                                }
                                            }
                                            if (gunmanActive) {
                                                threatened = true;
                                            }
                                            if (threatened) {
                                                escort.setAction(Actor.ACTION_COWER);
                                            }
                                            if (!threatened) {
                                                if (escort.x < 30 || escort.x >= 190) {
                                                    escort.run(3);
                                                    escort.setAction(Actor.ACTION_RUN_FORWARD);
                                                }
                                                if (escort.x >= 30 && escort.x < 190) {
                                                    escort.walk(3);
                                                    escort.setAction(0);
                                                }
                                            }
                                        }
                                        // Phase 2: the escort runs on and is removed past x 290.
                                        if (missionPhase == 2) {
                                            escort.run(3);
                                            escort.setAction(Actor.ACTION_RUN_FORWARD);
                                            if (escort.x > 290) {
                                                escort.active = false;
                                            }
                                        }
                                        // Phase 3: the escort comes back leftward, and reaching x
                                        // below 5 starts phase 4.
                                        if (missionPhase == 3) {
                                            if (escort.x < 5) {
                                                missionPhase = 4;
                                                showMessage(1, 4);
                                                messagePending = true;
                                            }
                                            boolean threatened = false;
                                            for (int k = 0; k < 9; k++) {
                                                if (spawnOccupied[k]) {
                                                    threatened = true;
                                                    break;
                                                }
                                            }
                                            if (threatened) {
                                                escort.setAction(Actor.ACTION_COWER_BACK);
                                            }
                                            if (!threatened) {
                                                if (escort.x < 30 || escort.x >= 190) {
                                                    escort.run(2);
                                                    escort.setAction(Actor.ACTION_RUN_BACK);
                                                }
                                                if (escort.x >= 30 && escort.x < 190) {
                                                    escort.walk(2);
                                                    escort.setAction(Actor.ACTION_WALK_BACK);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // An empty magazine forces a reload unless ammo is unlimited; the first
                        // time it also makes the reload tip due.
                        if (ammo <= 0 && !firing && !unlimitedAmmo) {
                            if (reloadTipStage == 0) {
                                reloadTipStage = 1;
                            }
                            player.setAction(1);
                        }
                        if (hitsTaken > 1 && hitTipStage == 0) {
                            hitTipStage = 1;
                        }
                        updateStageZone();
                        if (stage == 0 && tutorial) {
                            // Tutorial: the first key press shows tip 0 and, once it is closed,
                            // tip 1 follows at tick 10 of a 20-tick cycle. Then the reload, cover
                            // and hit tips come as their stages become due.
                            if (anyKeyHeld && tutorialStep == 0) {
                                tipShown = false;
                                showDialog(0, 0);
                            }
                            if (tutorialStep == 1 && animTick % 20 == 10) {
                                tipShown = false;
                                showDialog(0, 1);
                            }
                            if (reloadTipStage == 1) {
                                tipShown = true;
                                reloadTipStage = 2;
                                showDialog(0, 8);
                            }
                            if (coverTipStage == 1) {
                                tipShown = true;
                                coverTipStage = 2;
                                coverTipPending = true;
                                showDialog(0, 9);
                            }
                            if (hitTipStage == 1) {
                                tipShown = true;
                                hitTipStage = 2;
                                hitTipPending = true;
                                showDialog(0, 10);
                            }
                        }
                        if (frameCount % 100 == 50) {
                            activeWindow = MathUtil.range(0, 3);
                        }
                        if (coverRequested) {
                            coverRequested = false;
                            if (!inCover && !coverChanging && !coverMoving) {
                                inCover = true;
                                coverChanging = true;
                                coverMoving = true;
                            }
                        }
                        // When the reload animation ends, the magazine holds 5 again and keys are
                        // accepted.
                        if (player.action == 1 && player.anim.finished) {
                            inputLocked = false;
                            ammo = 5;
                            player.setAction(0);
                        }
                        if (player.action == 2 && player.anim.finished) {
                            player.setAction(0);
                        }
                        if (missionFailed) {
                            if (gameMode == 0) {
                                showMessage(0, 3);
                            }
                            messagePending = true;
                        }
                        // In cover, one hit heals every 70 frames.
                        if (inCover && frameCount % 70 == 0 && hitsTaken > 0) {
                            hitsTaken--;
                        }
                        updateAlert();
                        // Level 2 phase 0 ends only when all seven enemyAlive entries are false.
                        // This block reads indices 0–6.
                        if (stage == 2 && missionPhase == 0) {
                            boolean anyAlive = false;
                            for (int k = 0; k < 7; k++) {
                                if (enemyAlive[k]) {
                                    anyAlive = true;
                                    break;
                                }
                            }
                            if (!anyAlive) {
                                missionPhase = 1;
                                if (gameMode == 0) {
                                    showMessage(2, 1);
                                }
                                messagePending = true;
                                startPoint = 2;
                            }
                        }
                        if (stage == 1) {
                            // A random grid slot is filled every 120 frames in phase 1 (at
                            // frameCount 60, 180, ...), every 60 in phase 2 and every 80 in phase
                            // 3. A roll on a taken slot spawns nothing.
                            if (gameMode == 2 && missionPhase == 1 && frameCount % 120 == 60) {
                                int slot = MathUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawnTypedSprite(4, 0, spawnX[slot], spawnY[slot]);
                                }
                            }
                            if (gameMode != 2 && missionPhase == 1) {
                                if (frameCount % 120 == 60) {
                                    int slot = MathUtil.range(0, 8);
                                    if (!spawnOccupied[slot]) {
                                        spawnOccupied[slot] = true;
                                        spawnTypedSprite(4, 0, spawnX[slot], spawnY[slot]);
                                        if (slotBonus[slot]) {
                                            spawnTypedSprite(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                        }
                                    }
                                }
                                // Before the escort passes the middle, the gunman appears at (300,
                                // 250) after 181 frames without one.
                                if (!escortPastMiddle && !gunmanActive) {
                                    gunmanTimer++;
                                    if (gunmanTimer > 180) {
                                        gunmanActive = true;
                                        spawnTypedSprite(5, 0, 300, 250);
                                        gunmanTimer = 0;
                                    }
                                }
                            }
                            if (missionPhase == 2 && frameCount % 60 == 30) {
                                int slot = MathUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawnTypedSprite(4, 0, spawnX[slot], spawnY[slot]);
                                    if (slotBonus[slot]) {
                                        spawnTypedSprite(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                    }
                                }
                            }
                            if (missionPhase == 3 && frameCount % 80 == 40) {
                                int slot = MathUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawnTypedSprite(4, 0, spawnX[slot], spawnY[slot]);
                                    if (slotBonus[slot]) {
                                        spawnTypedSprite(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                    }
                                }
                            }
                        }
                        updateHitTimer();
                        // 依準心位置判斷所在區域
                        if (stage == 0) {
                            // Later tests win where rectangles overlap. If none match, zoneId keeps
                            // its previous value.
                            if (inTileRect(0, 0, 7, 4)) {
                                // Tile rectangles of the stage 0 map, checked in order.
                                zoneId = 1;
                            }
                            if (inTileRect(0, 11, 7, 18)) {
                                zoneId = 2;
                            }
                            if (inTileRect(0, 5, 7, 10)) {
                                zoneId = 3;
                            }
                            if (inTileRect(13, 13, 19, 18)) {
                                zoneId = 4;
                            }
                            if (inTileRect(14, 8, 19, 12)) {
                                zoneId = 5;
                            }
                            if (inTileRect(8, 0, 19, 7)) {
                                zoneId = 6;
                            }
                            if (inTileRect(8, 12, 12, 18)) {
                                zoneId = 7;
                            }
                            if (inTileRect(8, 8, 13, 11)) {
                                zoneId = 8;
                            }
                        }
                        if (stage == 1) {
                            if (inPixelRect(0, 0, 107, 103)) {
                                zoneId = 1;
                            }
                            if (inPixelRect(107, 0, 228, 103)) {
                                zoneId = 2;
                            }
                            if (inPixelRect(0, 103, 107, 208)) {
                                zoneId = 3;
                            }
                            if (inPixelRect(107, 103, 228, 208)) {
                                zoneId = 4;
                            }
                            if (inPixelRect(0, 208, 320, 320)) {
                                zoneId = 5;
                            }
                            if (inPixelRect(228, 0, 320, 320)) {
                                zoneId = 6;
                            }
                        }
                        if (stage == 2) {
                            if (inPixelRect(44, 190, 115, 280)) {
                                zoneId = 1;
                            } else if (inPixelRect(115, 140, 225, 280)) {
                                zoneId = 2;
                            } else {
                                zoneId = 3;
                            }
                        }
                        // While a cover transition is running, all movement, fire and cover keys
                        // are ignored. loadTick is only zeroed when none is running.
                        if (coverChanging) {
                            if (inCover) {
                                hideInCover();
                            }
                            if (!inCover) {
                                leaveCover();
                            }
                        } else {
                            loadTick = 0;
                            if (key3Held && gameMode != 2) {
                                clearKeyStates();
                                if (stage == 3) {
                                    warningShown = true;
                                    warningTimer = 10;
                                } else {
                                    // The second test cannot also fire this frame, because the
                                    // first one has just set coverChanging.
                                    if (!inCover && !coverChanging && !coverMoving) {
                                        inCover = true;
                                        coverChanging = true;
                                        coverMoving = true;
                                    }
                                    if (inCover && !coverChanging && !coverMoving) {
                                        inCover = false;
                                        coverChanging = true;
                                        coverMoving = true;
                                    }
                                }
                            } else if (upHeld && !inCover) {
                                // moveBoost is set to 3 while moving and runs down one per idle
                                // frame.
                                Actor.moveBoost = 3;
                                player.turnTo((byte) 0);
                                if (isPathClear(player)) {
                                    scrollCamera(0);
                                }
                            } else if (downHeld && !inCover) {
                                Actor.moveBoost = 3;
                                player.turnTo((byte) 1);
                                if (isPathClear(player)) {
                                    scrollCamera(1);
                                }
                            } else if (leftHeld) {
                                Actor.moveBoost = 3;
                                player.turnTo((byte) 2);
                                if (isPathClear(player)) {
                                    scrollCamera(2);
                                }
                            } else if (rightHeld) {
                                Actor.moveBoost = 3;
                                player.turnTo((byte) 3);
                                if (isPathClear(player)) {
                                    scrollCamera(3);
                                }
                            } else if (confirmHeld && !firing && !inCover) {
                                clearKeyStates();
                                fireShot();
                            } else if (Actor.moveBoost > 0) {
                                Actor.moveBoost--;
                            } else {
                                Actor.moveBoost = 0;
                            }
                        }
                        updateRecoil();
                        break;
                    } catch (Exception e) {
                        System.out.println("@-----error-----@");
                        return;
                    }
                }
            case 12:
                return;
            case 15:
                if (backHeld) {
                    clearKeyStates();
                    setState(16);
                    return;
                }
                break;
            case 16:
                // Pause menu entries: 0 resumes, 1 shows the mission text (35), 2 the controls
                // (15), 3 the settings (24), and 4 asks to quit.
                if (menuPage == 0) {
                    if (upHeld) {
                        clearKeyStates();
                        pauseMenuIndex--;
                        if (pauseMenuIndex < 0) {
                            pauseMenuIndex = GameStrings.pauseMenuItems.length - 1;
                        }
                    }
                    if (downHeld) {
                        clearKeyStates();
                        pauseMenuIndex++;
                        if (pauseMenuIndex > GameStrings.pauseMenuItems.length - 1) {
                            pauseMenuIndex = 0;
                        }
                    }
                    if (backHeld) {
                        setState(11);
                    }
                    if (!actionHeld && !confirmHeld) {
                        break;
                    }
                    clearKeyStates();
                    switch (pauseMenuIndex) {
                        case 0:
                            setState(11);
                            return;
                        case 1:
                            setState(35);
                            return;
                        case 2:
                            setState(15);
                            return;
                        case 3:
                            setState(24);
                            return;
                        case 4:
                            menuPage = 1;
                            loadProgress = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (menuPage == 1) {
                    // Quit confirmation: the left soft key leaves to the main menu and the right
                    // one returns to the list.
                    if (actionHeld) {
                        clearKeyStates();
                        loadProgress = 0;
                        enterState(1);
                    }
                    if (backHeld) {
                        clearKeyStates();
                        menuPage = 0;
                        return;
                    }
                }
                break;
            case 18:
                // Sub-state 18 scrolls itself 10 pixels per frame and stops at -((lines - 2) *
                // 22), so 8 lines stop at -132.
                if ((dialogLines.length - 1) * 22 > boxHeight - 20) {
                    textScroll -= 10;
                    if (textScroll < -((dialogLines.length - 2) * 22)) {
                        textScroll = -((dialogLines.length - 2) * 22);
                    }
                }
                if (backHeld) {
                    clearKeyStates();
                    return;
                }
                break;
            case 19:
                return;
            case 21:
                waitTimer--;
                if (waitTimer <= 0) {
                    waitTimer = 0;
                    inputLocked = false;
                    enterState(1);
                    return;
                }
                break;
            case 23:
                return;
            case 24:
                // In-battle settings, the same toggles as scene 10; back returns to the pause
                // menu.
                if (upHeld) {
                    clearKeyStates();
                    settingsIndex--;
                    if (settingsIndex < 0) {
                        settingsIndex = 1;
                    }
                }
                if (downHeld) {
                    clearKeyStates();
                    settingsIndex++;
                    if (settingsIndex > 1) {
                        settingsIndex = 0;
                    }
                }
                if (backHeld) {
                    clearKeyStates();
                    setState(16);
                }
                if (actionHeld) {
                    clearKeyStates();
                    if (settingsIndex == 0) {
                        soundEnabled = !soundEnabled;
                    }
                    if (settingsIndex == 1) {
                        vibrationOn = !vibrationOn;
                        return;
                    }
                }
                break;
            case 30:
                updateEvent();
                return;
            case 35:
                if (backHeld) {
                    clearKeyStates();
                    setState(16);
                    return;
                }
                break;
            case 42:
                // Tutorial question: the left soft key starts the tutorial with unlimited ammo,
                // the right one skips it.
                if (actionHeld) {
                    clearKeyStates();
                    messagePending = false;
                    tutorial = true;
                    unlimitedAmmo = true;
                    setState(11);
                }
                if (backHeld) {
                    clearKeyStates();
                    messagePending = false;
                    tutorial = false;
                    unlimitedAmmo = false;
                    setState(11);
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * One shot at the crosshair, in the game view and in the scope.
     * With no ammo the fire key is consumed and nothing else happens.
     */
    private void fireShot() {
        if (ammo > 0) {
            recoil = 0;
            firing = true;
            alertLevel += 25;
            if (!unlimitedAmmo) {
                ammo--;
            }
            player.setAction(2);
            boolean blocked = false;
            // Props 11, 14, 15, 27 and 29 under the crosshair absorb the shot, so no enemy is hit.
            for (int k = 0; k < actorCount; k++) {
                if (actors[k].type == 11 || actors[k].type == 14 || actors[k].type == 15
                        || actors[k].type == 27 || actors[k].type == 29) {
                    if (actors[k].hitTest(player.x, player.y, 0)) {
                        blocked = true;
                    }
                    if (actors[k].hitTest(player.x, player.y, 1)) {
                        blocked = true;
                    }
                }
            }
            if (!blocked) {
                for (int k = 0; k < actorCount; k++) {
                    if (actors[k].type == 5 || actors[k].type == 6 || actors[k].type == 22) {
                        // Part 0 counts as a headshot: 5 damage, a headshot, and a hit mark above
                        // the enemy. Part 1 takes the weapon's damage. One shot can hit both
                        // parts.
                        if (actors[k].hitTest(player.x, player.y, 0)) {
                            actors[k].hit = true;
                            actors[k].hp -= 5;
                            headshotCount++;
                            if (actors[k].type == 5) {
                                spawnHitEffect(actors[k].x, actors[k].y - 80);
                            }
                            if (actors[k].type == 6) {
                                spawnHitEffect(actors[k].x, actors[k].y - 60);
                            }
                            if (actors[k].type == 22) {
                                spawnHitEffect(actors[k].x, actors[k].y - 60);
                            }
                        }
                        if (actors[k].hitTest(player.x, player.y, 1)) {
                            actors[k].hit = true;
                            actors[k].hp -= weaponDamage[weaponIndex];
                        }
                    }
                    if (actors[k].type == 23) {
                        // Type 23 answers part 0 with its headshot action and loses 1 hp from part
                        // 1.
                        if (actors[k].hitTest(player.x, player.y, 0)) {
                            actors[k].hit = true;
                            actors[k].setAction(Actor.ACTION_BOSS_HEADSHOT);
                        }
                        if (actors[k].hitTest(player.x, player.y, 1)) {
                            actors[k].hit = true;
                            actors[k].hp--;
                        }
                    }
                }
            }
            // Shot sound and a 500 ms vibration.
            playMusic(2);
            iApp.vibrate(500);
            // animTick is zeroed at the shot. Firing ends on the frame animTick
            // equals 20, and recoil climbs from 0 to a cap of 4 meanwhile.
            animTick = 0;
        }
    }

    /**
     * The classic clock and the failure rules, in the game view and in the scope.
     */
    private void updateClockAndFailure() {
        if (gameMode == 1) {
            if (frameCount % 20 == 0) {
                timeLeft--;
            }
            if (timeLeft <= 0) {
                timeLeft = 0;
                missionFailed = true;
            }
            if (hitsTaken >= 6) {
                missionFailed = true;
            }
        }
        // Mode 0 forgives hits in stage 0.
        if (gameMode == 0 && hitsTaken >= 6 && stage != 0) {
            missionFailed = true;
        }
        if (gameMode == 2 && hitsTaken > 0) {
            missionFailed = true;
        }
    }

    /**
     * Counts a hit down: the shake and the red flash, and the hit itself on the frame it passes 5.
     */
    private void updateHitTimer() {
        if (hitTimer > 0) {
            hitTimer--;
        }
        // A hit is counted only on the frame the countdown passes through 5. With
        // hitTimer at 8 the frames run 7, 6, 5 and the hit lands on the third.
        // The flash holds at 5 and 4, and the shake lasts until 0. A timer started at
        // 5 or below is decremented first and never adds to hitsTaken.
        if (hitTimer == 5) {
            shaking = true;
            hitFlash = true;
            hitsTaken++;
        }
        if (hitTimer <= 3) {
            hitFlash = false;
        }
        if (hitTimer <= 0) {
            hitTimer = 0;
            shaking = false;
        }
    }

    /**
     * While a shot runs, the recoil climbs to 4 and the shot ends 20 frames after it was fired.
     */
    private void updateRecoil() {
        if (firing) {
            if (recoil < 4) {
                recoil++;
            } else {
                recoil = 4;
            }
            if (animTick == 20) {
                firing = false;
            }
        }
    }

    /**
     * One frame of the sniper scope (state 25). Left soft key pauses and resumes it; 1 or the
     * right soft key leaves it to state 7 at start point 2, with the closing curtain centred on
     * the aim, and so does a failed mission; * or an empty magazine leaves it at start point 3.
     * The classic clock runs as in the game view. 2, 4, 6 and 8 aim and 5 fires, each shot
     * starting the type 11 effect at the aim point. Enemies dying here free their
     * spawn point, and in stage 1 phase 2 and stage 2 phase 1 every fifth kill ends the phase.
     */
    private void updateScope() {
        if (actionHeld) {
            clearKeyStates();
            // The left soft key toggles the pause.
            scopePaused = !scopePaused;
        }
        if (scopePaused) {
            return;
        }
        updateClockAndFailure();
        if (key1Held || backHeld || missionFailed) {
            clearKeyStates();
            leaveScope(2);
            return;
        }
        // A manual reload or an empty magazine, once the shot is over, goes back to the game view
        // at start point 3, which returns reloading.
        if ((starHeld || ammo <= 0 && !unlimitedAmmo) && !firing) {
            clearKeyStates();
            leaveScope(3);
            return;
        }
        updateHitTimer();
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] != null && effects[i].active) {
                effects[i].update();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (!actor.active) {
                continue;
            }
            actor.update();
            // Stage 2 zone 2 has two AIs of its own, told apart by home x: 175 chases and 125
            // wanders.
            if (actor.type == 6 && stage == 2 && zoneId == 2 && actor.homeX == 175) {
                updateChaser(actor);
            } else if (actor.type == 6 && stage == 2 && zoneId == 2 && actor.homeX == 125) {
                updateWanderer(actor);
            } else if ((actor.type == 5 || actor.type == 6 || actor.type == 22) && actor.hit) {
                // The other enemies have no AI: a hit that leaves hp plays nothing, the last one
                // plays the death.
                if (actor.hp > 0) {
                    actor.hit = false;
                } else if (actor.action != Actor.ACTION_DIE) {
                    kills++;
                    actor.setAction(Actor.ACTION_DIE);
                } else if (actor.anim.finished) {
                    actor.hit = false;
                    actor.active = false;
                }
            }
            // An actor that became inactive this frame is booked once; actors already inactive
            // were skipped above.
            if (!actor.active) {
                scopeKill(actor);
                // scopeKill may have left the scope, so the loop stops there.
                if (sceneId != 25) {
                    return;
                }
            }
        }
        // One direction per frame, in the order up, down, left, right.
        int dir = upHeld ? 0 : downHeld ? 1 : leftHeld ? 2 : rightHeld ? 3 : -1;
        if (dir >= 0) {
            Actor.moveBoost = 3;
            player.turnTo((byte) dir);
            if (isPathClear(player)) {
                scrollCamera(dir);
            }
        } else if (confirmHeld && !firing) {
            clearKeyStates();
            fireShot();
            // The type 11 effect starts at the player and is pinned to the aim at each paint.
            spawnEffect(11, player.x, player.y);
        } else if (Actor.moveBoost > 0) {
            Actor.moveBoost--;
        }
        if (player.action == 2 && player.anim.finished) {
            player.setAction(0);
        }
        updateRecoil();
    }

    /**
     * Books an enemy whose death ended in the scope: its spawn point is freed (a slot of the grid
     * in stage 1 phases 1 to 3), and in stage 1 phase 2 and stage 2 phase 1 the kill counts toward
     * the five that end the phase, which leaves the scope with the next message pending.
     */
    private void scopeKill(Actor actor) {
        if (stage == 1 && missionPhase > 0) {
            // Home points are matched against the nine scope spawn points, and that slot is freed:
            // home (243, 214) frees slot 4.
            for (int i = 0; i < scopeSpawnXs.length; i++) {
                if (actor.homeX == scopeSpawnXs[i] && actor.homeY == scopeSpawnYs[i] && spawnOccupied != null) {
                    spawnOccupied[i] = false;
                }
            }
        } else if (stage < 3 && (stage != 2 || missionPhase == 0)) {
            // Otherwise the stage's triples map home points to enemyAlive entries; in stage 0,
            // home (160, 278) clears entry 5.
            int[] spawns = scopeSpawns[stage];
            for (int i = 0; i < spawns.length; i += 3) {
                if (actor.homeX == spawns[i] && actor.homeY == spawns[i + 1]) {
                    enemyAlive[spawns[i + 2]] = false;
                }
            }
        }
        if (stage == 1 && missionPhase == 2 || stage == 2 && missionPhase == 1) {
            soldierKills++;
            if (soldierKills >= 5) {
                missionPhase++;
                if (gameMode == 0) {
                    showMessage(stage, stage == 1 ? 3 : 2);
                }
                messagePending = true;
                leaveScope(2);
            }
        }
    }

    /**
     * Back to the game view through state 7 at start point 2 or 3, which centre it on the
     * crosshair saved when the scope opened (3 also starts the reload); the curtain closes around
     * the aim point.
     */
    private void leaveScope(int startPoint) {
        this.startPoint = startPoint;
        circleX = player.x + cameraX + aimOffsetX;
        circleY = player.y + cameraY + aimOffsetY;
        enterState(7);
    }

    /**
     * Runs the event window (sub-state 30): four opening frames, then paging. In mode 0 the last
     * page routes on to the next screen; in the other modes the 0 key continues.
     */
    private void updateEvent() {
        hintScroll++;
        // hintScroll cycles from 0 to 120 and wraps.
        if (hintScroll > 120) {
            hintScroll = 0;
        }
        if (!windowOpened) {
            // the message window grows in steps until it is fully open
            if (animTick == 0) {
                windowSize = 32;
            }
            if (animTick == 1) {
                windowSize = 48;
            }
            if (animTick == 2) {
                windowSize = 64;
            }
            if (animTick == 3) {
                windowSize = 128;
                windowOpened = true;
            }
            // Summary text for modes 1 and 2 is wrapped at 80 pixels during the opening frames.
            if (gameMode == 1 && GameStrings.missionActions[stage][missionPhase] != "X") {
                summaryLines = MathUtil.wrapText(GameStrings.missionActions[stage][missionPhase], 80);
            }
            if (gameMode == 2 && GameStrings.missionActions[1][4] != "X") {
                summaryLines = MathUtil.wrapText(GameStrings.missionActions[1][4], 80);
                return;
            }
        } else {
            if (gameMode == 0) {
                // Dialog pages show two lines at a time, so the end is reached when the pair
                // starting at textPos covers the last line; with 6 lines the pages start at 0, 2
                // and 4, and 4 + 1 >= 5 ends it.
                if (textPos + 1 >= messageLines.length - 1) {
                    if (confirmHeld || actionHeld) {
                        clearKeyStates();
                        textPos = 0;
                        // Closing a failure message returns to the main menu.
                        if (missionFailed) {
                            messagePending = false;
                            missionFailed = false;
                            enterState(1);
                            return;
                        }
                        // On close, stage 0 and stage 1 phase 0 resume play, and stage 0 asks
                        // about the tutorial first if that is pending. Stage 0 phase 2 completes
                        // the stage. Stage 1 phase 4 and stage 2 phase 2 go to the reaction scene
                        // through scene 41. Stage 2 phase 1 reloads the chapter.
                        if (stage == 0 && missionPhase == 0) {
                            if (tutorialOfferPending) {
                                tutorialOfferPending = false;
                                setState(42);
                                return;
                            }
                            messagePending = false;
                            setState(11);
                            return;
                        }
                        if (stage == 1 && missionPhase == 0) {
                            messagePending = false;
                            setState(11);
                            return;
                        }
                        if (stage == 0 && missionPhase == 2) {
                            messagePending = false;
                            stage++;
                            stageUnlocked[stage] = true;
                            savedStage = stage;
                            saveProgress();
                            shopState = 1;
                            enterState(5);
                            return;
                        }
                        if (stage == 1 && missionPhase == 4) {
                            messagePending = false;
                            enterState(41);
                            return;
                        }
                        if (stage == 2 && missionPhase == 1) {
                            // The minigame state is reset before entering state 7: a random
                            // activeWindow, soldierKills 0 and curtainOpening cleared.
                            activeWindow = MathUtil.range(0, 3);
                            soldierKills = 0;
                            messagePending = false;
                            curtainOpening = false;
                            enterState(7);
                            return;
                        }
                        if (stage == 2 && missionPhase == 2) {
                            messagePending = false;
                            enterState(41);
                            return;
                        }
                        // missionFailed has already returned above, so every remaining scene outside
                        // stage 3 goes straight back to play.
                        if (stage != 3 || missionFailed) {
                            messagePending = false;
                            setState(11);
                            return;
                        }
                        // Stage 3: phase 0 resumes and counts a visit, phase 1 resumes, and phase
                        // 2 goes to the reaction scene.
                        if (missionPhase == 0) {
                            if (visitCount == 1) {
                                visitCount++;
                                messagePending = false;
                                setState(11);
                            }
                            if (visitCount == 0) {
                                visitCount++;
                                messagePending = false;
                                setState(11);
                            }
                        }
                        if (missionPhase == 1) {
                            messagePending = false;
                            setState(11);
                        }
                        if (missionPhase == 2) {
                            messagePending = false;
                            enterState(41);
                            return;
                        }
                    }
                } else if (confirmHeld || actionHeld) {
                    clearKeyStates();
                    textPos += 2;
                }
                return;
            }
            // Modes 1 and 2 continue with the 0 key.
            if (skipRequested) {
                clearKeyStates();
                if (missionFailed) {
                    if (gameMode == 2) {
                        // Quick play on a mode 2 event pays for kills only, without the timeLeft
                        // bonus.
                        score += (kills - headshotCount) * 60 + headshotCount * 160;
                    }
                    messagePending = false;
                    enterState(1);
                    return;
                }
                if (stage == 0 && missionPhase == 2 || stage == 1 && missionPhase == 4 || stage == 2 && missionPhase == 2 || stage == 3 && missionPhase == 2) {
                    // Score for a finished stage is 60 per normal kill, 160 per headshot and 10
                    // per unit of timeLeft; 5 kills with 2 headshots and timeLeft 3 give 3*60 +
                    // 2*160 + 3*10 = 530.
                    score += (kills - headshotCount) * 60 + headshotCount * 160 + timeLeft * 10;
                    messagePending = false;
                    // After a finished stage, the shop opens at stage select in mode 1.
                    gameMode = 1;
                    shopState = 0;
                    enterState(5);
                } else if (stage == 2 && missionPhase == 1) {
                    activeWindow = MathUtil.range(0, 3);
                    curtainOpening = false;
                    soldierKills = 0;
                    messagePending = false;
                    startPoint = 2;
                    enterState(7);
                }
                // missionFailed returned earlier, so this covers all of stage 3: scene 0 counts its
                // first visit, and only scene 1 goes on to the play switch below.
                if (stage == 3 && !missionFailed) {
                    if (missionPhase == 0 && visitCount == 0) {
                        visitCount++;
                        messagePending = false;
                        setState(11);
                    }
                    if (missionPhase != 1) {
                        return;
                    }
                }
                messagePending = false;
                setState(11);
            }
        }
    }

    /**
     * Scope AI of the stage 2 zone 2 enemy whose home x is 175. Hurt and death work as in the
     * battle view; from alert 50 on it paces and attacks.
     */
    private void updateChaser(Actor actor) {
        if (actor.hit) {
            if (actor.action != Actor.ANIM_DEAD) {
                actor.setAction(Actor.ANIM_HURT);
            }
            if (actor.action == Actor.ANIM_HURT && actor.anim.finished) {
                if (actor.hp > 0) {
                    actor.hit = false;
                    actor.setAction(Actor.ANIM_WALK);
                }
                if (actor.hp <= 0) {
                    kills++;
                    actor.setAction(Actor.ANIM_DEAD);
                }
            }
            if (actor.action == Actor.ANIM_DEAD && actor.anim.finished) {
                actor.hit = false;
                actor.active = false;
                // The row a chaser died on decides which enemyAlive entry is freed; other rows
                // free none.
                if (actor.y == 147) {
                    enemyAlive[3] = false;
                }
                if (actor.y == 280) {
                    enemyAlive[4] = false;
                    return;
                }
            }
        } else {
            if (frameCount % 80 == 40) {
                actor.behavior = MathUtil.range(0, 30);
            }
            // Below alert 50 the chaser only walks toward homeX and then waits facing direction
            // 2; from 50 on it paces and attacks.
            if (alertLevel < 50) {
                if (actor.x < actor.homeX) {
                    actor.patrol(3);
                    actor.setAction(Actor.ANIM_WALK);
                    return;
                }
                actor.setAction(Actor.ANIM_STAND);
                actor.turnTo((byte) 2);
                return;
            }
            if (alertLevel >= 50) {
                if (!actor.attacking) {
                    actor.setAction(Actor.ANIM_WALK);
                    actor.patrol(actor.direction);
                    // It paces between homeX - 10 and homeX + 2, turning at each edge.
                    if (actor.x > actor.homeX + 2) {
                        actor.direction = 2;
                    }
                    if (actor.x < actor.homeX - 10) {
                        actor.direction = 3;
                    }
                    // Attacks start only at x 170 or less, on every tenth tick, after a random
                    // roll; a further roll below 33 of 100 also calls hitPlayerDirect.
                    if (actor.x <= 170 && frameCount % 10 == 0 && MathUtil.range(0, 30) < 20) {
                        actor.attacking = true;
                        if (MathUtil.range(0, 100) < 33) {
                            hitPlayerDirect(11);
                            return;
                        }
                    }
                } else {
                    if (actor.action == Actor.ANIM_IDLE || actor.action == Actor.ANIM_WALK) {
                        actor.setAction(Actor.ANIM_ATTACK);
                    }
                    if (actor.anim.finished) {
                        if (actor.action == Actor.ANIM_ATTACK) {
                            actor.setAction(Actor.ANIM_IDLE);
                        }
                        actor.attacking = false;
                    }
                }
            }
        }
    }

    /**
     * Scope AI of the enemy whose home x is 125 in the same zone. Its hp is refilled when its
     * death animation ends.
     */
    private void updateWanderer(Actor actor) {
        if (actor.hit) {
            if (actor.action != Actor.ANIM_DEAD) {
                actor.setAction(Actor.ANIM_HURT);
            }
            if (actor.action == Actor.ANIM_HURT && actor.anim.finished) {
                if (actor.hp > 0) {
                    actor.hit = false;
                    actor.setAction(Actor.ANIM_IDLE);
                }
                if (actor.hp <= 0) {
                    kills++;
                    actor.setAction(Actor.ANIM_DEAD);
                }
            }
            if (actor.action == Actor.ANIM_DEAD && actor.anim.finished) {
                actor.active = false;
                actor.hit = false;
                actor.hp = actor.maxHp;
                // Only the one on row 280 clears an enemyAlive entry (6).
                if (actor.y == 280) {
                    enemyAlive[6] = false;
                    return;
                }
            }
        } else {
            if (frameCount % 80 == 40) {
                actor.behavior = MathUtil.range(0, 30);
            }
            // Alert bands: up to 25 the wanderer roams or idles, 26 to 50 it only holds an alert
            // or nervous pose, above 50 it paces and attacks.
            if (alertLevel <= 25) {
                if (!actor.attacking) {
                    if (actor.behavior < 25) {
                        if (actor.direction == 2) {
                            actor.setAction(0);
                        }
                        if (actor.direction == 3) {
                            actor.setAction(Actor.ANIM_TURN);
                        }
                        actor.patrol(actor.direction);
                        if (actor.x > actor.homeX + 10) {
                            actor.direction = 2;
                        }
                        if (actor.x < actor.homeX - 10) {
                            actor.direction = 3;
                        }
                    }
                    if (actor.behavior >= 25) {
                        if (frameCount % 40 == 20) {
                            idlePick = MathUtil.range(0, 60);
                        }
                        // idlePick 0 to 20 rests, 21 to 40 looks around, and above 40 stands.
                        if (idlePick <= 20) {
                            actor.setAction(Actor.ANIM_IDLE_REST);
                        }
                        if (idlePick > 20 && idlePick <= 40) {
                            actor.setAction(Actor.ANIM_IDLE_LOOK);
                        }
                        if (idlePick > 40) {
                            actor.setAction(Actor.ANIM_STAND);
                            return;
                        }
                    }
                }
            } else {
                if (alertLevel > 25 && alertLevel <= 50) {
                    if (actor.behavior >= 15) {
                        actor.setAction(Actor.ANIM_ALERT);
                        return;
                    }
                    actor.setAction(Actor.ANIM_NERVOUS);
                    return;
                }
                if (alertLevel > 50) {
                    if (!actor.attacking) {
                        actor.setAction(Actor.ANIM_WALK);
                        if (actor.x > 120 && frameCount % 20 == 10 && MathUtil.range(0, 30) < 20) {
                            actor.attacking = true;
                            if (MathUtil.range(0, 100) < 33) {
                                hitPlayerDirect(11);
                            }
                        }
                        if (actor.action == Actor.ANIM_WALK) {
                            actor.patrol(actor.direction);
                            // The attack-phase pacing window is homeX - 5 to homeX + 15.
                            if (actor.x > actor.homeX + 15) {
                                actor.direction = 2;
                            }
                            if (actor.x < actor.homeX - 5) {
                                actor.direction = 3;
                                return;
                            }
                        }
                    } else {
                        if (actor.action == Actor.ANIM_IDLE || actor.action == Actor.ANIM_WALK) {
                            actor.setAction(Actor.ANIM_ATTACK);
                        }
                        if (actor.anim.finished) {
                            if (actor.action == Actor.ANIM_ATTACK) {
                                actor.setAction(Actor.ANIM_IDLE);
                            }
                            actor.attacking = false;
                        }
                    }
                }
            }
        }
    }

    protected final void hideNotify() {
        // Records that the canvas was hidden and, if sound was on, that it should come back on;
        // sound is then switched off. resumeOnShow is never cleared here.
        pauseShown = true;
        if (soundEnabled)
            resumeOnShow = true;
        soundEnabled = false;
    }

    private boolean alignVertical(Actor actor, int targetGridY) {
        // The grid row is y / tileWidth, so tileWidth must be non-zero. Call this each frame
        // until it returns true; while off target it points the actor toward the row with speedY
        // 32, direction 1 for a larger row and 0 for a smaller one.
        final int currentGridY = actor.y/tileWidth;

        int originalSpeed = actor.speedY;
        if (targetGridY > currentGridY) {
            actor.speedY = 32;
            actor.direction = 1;
            actor.stepForward(); return false;
        } else if (targetGridY < currentGridY) {
            actor.speedY = 32;
            actor.direction = 0;
            actor.stepForward(); return false;
        }
        // On arrival held keys are cleared so input held during the move does not act at once, and
        // coverMoving is reset.
        clearKeyStates();  
        actor.speedY = originalSpeed;
        coverMoving = false;
        return true;
    }
    /**
     * Column version of alignVertical, for stage 2: direction 3 toward a larger column and 2
     * toward a smaller one, at speedX 32 while moving.
     */
    private boolean alignHorizontal(Actor actor, int targetGridX) {
        final int currentGridX = actor.x/tileWidth;

        int originalSpeed = actor.speedX;
        if (targetGridX > currentGridX) {
            actor.speedX = 32;
            actor.direction = 3;
            actor.stepForward(); return false;
        } else if (targetGridX < currentGridX) {
            actor.speedX = 32;
            actor.direction = 2;
            actor.stepForward(); return false;
        }
        clearKeyStates();  
        actor.speedX = originalSpeed;
        coverMoving = false;
        return true;
    }


    /**
     * Picks mapVariant from the player's position for each stage and level. Bands include the
     * lower bound and exclude the upper; a position outside every band, such as x 128 or more
     * in stage 0 level 3, keeps the previous value.
     */
    private void updateStageZone() {
        if (stage==0) {
            if (zoneId == 3) {
                if (player.x < 43) { mapVariant = 0; }
                if (player.x >= 43 && player.x < 85) { mapVariant = 1; }
                if (player.x >= 85 && player.x < 128) { mapVariant = 2; }
            }
            if (zoneId == 8) {
                if (player.x < 160) { mapVariant = 0; }
                if (player.x >= 160 && player.x < 192) { mapVariant = 1; }
                if (player.x >= 192 && player.x < 224) { mapVariant = 2; }
            }
            if (zoneId == 5) {
                if (player.x < 256) { mapVariant = 0; }
                if (player.x >= 256 && player.x < 288) { mapVariant = 1; }
                if (player.x >= 288 && player.x < 320) { mapVariant = 2; }
            }
            if (zoneId == 4) {
                if (player.x < 240) { mapVariant = 0; }
                if (player.x >= 240 && player.x < 272) { mapVariant = 1; }
                if (player.x >= 272 && player.x < 304) { mapVariant = 2; }
            }
        }

        if (stage==1) {
            if (zoneId == 1) {
                if (player.x < 63) { if (player.y < 39) { mapVariant = 0; } if (player.y >= 39 && player.y < 71) { mapVariant = 1; } if (player.y >= 71) { mapVariant = 2; } }
                if (player.x >= 63) { if (player.y < 39) { mapVariant = 3; } if (player.y >= 39 && player.y < 71) { mapVariant = 4; } if (player.y >= 71) { mapVariant = 5; } }
            }
            if (zoneId == 2) {
                if (player.x < 155) { if (player.y < 39) { mapVariant = 0; } if (player.y >= 39 && player.y < 71) { mapVariant = 1; } if (player.y >= 71) { mapVariant = 2; } }
                if (player.x >= 155) { if (player.y < 51) { mapVariant = 3; } if (player.y >= 51) { mapVariant = 4; } }
            }
            if (zoneId == 3) {
                if (player.y < 155) { if (player.x < 55) { mapVariant = 0; } if (player.x >= 55) { mapVariant = 1; } }
                if (player.y >= 155) { if (player.x < 55) { mapVariant = 2; } if (player.x >= 55) { mapVariant = 3; } }
            }
            if (zoneId == 4) {
                if (player.y < 155) { if (player.x < 170) { mapVariant = 0; } if (player.x >= 170) { mapVariant = 1; } }
                if (player.y >= 155) { if (player.x < 170) { mapVariant = 2; } if (player.x >= 170) { mapVariant = 3; } }
            }
        }

        if (stage==2) {
            if (zoneId == 2) {
                if (player.y < 216) { mapVariant = 0; }
                if (player.y >= 216) { mapVariant = 1; }
            }
        }
    }

    /**
     * Tile bounds use 16-pixel tiles and are inclusive at both ends; x1 2 to x2 3 covers x 32
     * to 63.
     */
    private boolean inTileRect(int x1, int y1, int x2, int y2) { if (player.x / 16 >= x1 && player.x / 16 <= x2 && player.y / 16 >= y1 && player.y / 16 <= y2) { return true; } return false; }
    /**
     * Pixel bounds include x1 and y1 but not x2 and y2, so adjoining stage 1 areas share their
     * edges without overlap.
     */
    private boolean inPixelRect(int x1, int y1, int x2, int y2) { if (player.x >= x1 && player.x < x2 && player.y >= y1 && player.y < y2) { return true; } return false; }

    private void hideInCover() {
        if (stage==2) {
            // Steps of 12 reach the cap of 48 in four calls (0, 12, 24, 36, 48), and the call that
            // finds the cap clears coverChanging. A value such as 40 first goes to 52 and is clamped
            // to 48 on the next call.
            if (shiftX >= 48) { shiftX = 48; coverChanging = false; }
            // The return sits outside the if, so stage 2 always stops here and never touches
            // shiftY.
            if (shiftX < 48) shiftX+=12; return;
        }
        if (stage!=2) {
            if (shiftY >= 48) { shiftY = 48; coverChanging = false; }
            if (shiftY < 48) shiftY+=12;
        }
    }

    private void leaveCover() {
        if (stage==2) {
            // Mirror of hideInCover: four steps of 12 take 48 down to 0, and the call that finds 0
            // clears coverChanging.
            if (shiftX <= 0) { shiftX = 0; coverChanging = false; }
            if (shiftX > 0) shiftX-=12; return;
        }
        if (stage!=2) {
            if (shiftY <= 0) { shiftY = 0; coverChanging = false; }
            if (shiftY > 0) {
                shiftY-= 12;
            }
        }
    }

    /**
     * Hit that cover can stop. In cover it only draws a spark on the cover row, 11 tiles (a column
     * in stage 2), and cancels any pending hit. Otherwise the hit counts 6 frames later, when
     * hitTimer passes 5.
     */
    private void hitPlayer( int move) {
        if (!inCover) {
            // Without inCover only hitTimer is set, to the same 11 that hitPlayerDirect uses.
            hitTimer = 11;
            return;
        }
        if (stage!=2) spawnSparkEffect(player.x + MathUtil.randomInt(54),11*tileWidth);
        if (stage==2) spawnSparkEffect(11*tileWidth,player.y + MathUtil.randomInt(70));
        hitTimer = 0; shaking = false; hitFlash = false;
    }

    /**
     * Hit that cover cannot stop. The shake and flash start at once, and hitsTaken rises 6 frames
     * later, when the countdown passes 5.
     */
    private void hitPlayerDirect(int move) {
        hitTimer = 11; shaking = true; hitFlash = true;
    }

    private void updateAlert() {
        // coverTipStage only moves from 0 to 1, once the alert passes 50 at reload tip stage 2.
        if (alertLevel > 50 && reloadTipStage == 2 && coverTipStage == 0) { coverTipStage = 1; }
        // While inCover is set the alert drops 4 every 15 ticks and is floored at 0, so a full
        // 100 drains in 25 drops, 375 ticks.
        if (!inCover) {
        // Below 25 the alert rises one point per 50 ticks, then one per 10 ticks up to 100: 0 to
        // 25 takes 1250 ticks and 25 to 100 another 750.
        if (alertLevel < 25) { if (frameCount%50==25) alertLevel++; }
        else { if (frameCount%10==5) alertLevel++; }
        if (alertLevel >= 100) { alertLevel = 100; return; }
        } else { if (frameCount%15==5) alertLevel-=4; if (alertLevel <= 0) { alertLevel = 0; return; } }
    }
    
    // Loads the images, sprites and map of the current chapter and stage, then enters the level state.
    private void loadChapter() {
        this.visitCount = 0;
        this.warningShown = false;
        this.firing = false;
        this.shaking = false;
        this.hitFlash = false;
        this.hitTimer = 0;
        this.shiftX = 0;
        this.shiftY = 0;
        coverChanging = false;
        this.coverMoving = false;
        inCover = false;
        // The HUD and prompt images are loaded again because enterState(7) released them.
        this.hudImages = new Image[8];
        for (int n = 0; n < this.hudImages.length; ++n) {
            this.hudImages[n] = MathUtil.loadImage("/ui/ui" + n + ".png");
        }
        promptImages = new Image[3];
        for (int n = 0; n < promptImages.length; ++n) {
            promptImages[n] = MathUtil.loadImage("/ui/b" + n + ".png");
        }
        this.timeImage = MathUtil.loadImage("/ui/time.png");
        this.timeNumImage = MathUtil.loadImage("/ui/timeNum.png");
        // Start point 0 is a fresh level: stats, the recoil, a full magazine of 5, the timer and
        // the enemy flags are reset. Other start points keep them, which is what lets a checkpoint resume with its
        // dead enemies still dead.
        if (this.startPoint == 0) {
            this.missionFailed = false;
            this.headshotCount = 0;
            this.kills = 0;
            this.soldierKills = 0;
            this.activeWindow = -1;
            inputLocked = true;
            if (this.gameMode == 1) {
                // Only mode 1 has a time limit. chapterTimeLimits needs an entry for every
                // stage reached in that mode.
                this.timeLeft = this.chapterTimeLimits[stage];
            }
            else {
                this.timeLeft = 0;
            }
            this.recoil = 4;
            this.ammo = 5;
            this.resumeFlag = false;
            this.messagePending = true;
            this.alertLevel = 0;
            this.hitsTaken = 0;
            this.enemyTotal = 0;
            this.enemyAlive = null;
            if (this.gameMode == 2) {
                this.missionPhase = 1;
            }
            else {
                this.missionPhase = 0;
            }
            if (stage == 0) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
            if (stage == 1) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
            if (stage == 2) {
                this.enemyTotal = 10;
                this.enemyAlive = new boolean[this.enemyTotal];
                for (int n = 0; n < this.enemyTotal; ++n) {
                    this.enemyAlive[n] = true;
                }
            }
        }
        if (this.startPoint == 3) {
            this.resumeFlag = true;
        }
        // The tables are cleared on every load; actorCount was already zeroed by enterState(7).
        for (int n = 0; n < this.actors.length; ++n) {
            this.actors[n] = null;
        }
        // Ten curtain steps in all fill the bar. While curtainOpening is set, each step also
        // shrinks the circle by 10.
        this.openCurtainStep();
        for (int n = 0; n < this.imgSets.length; ++n) {
            this.imgSets[n] = null;
        }
        for (int n = 0; n < this.effects.length; ++n) {
            this.effects[n] = null;
        }
        this.openCurtainStep();
        this.openCurtainStep();
        if (stage == 0) {
            backgroundImage = MathUtil.loadImage("/ui/hjt.png");
            pointerImage = MathUtil.loadImage("/ui/hjt1.png");
            this.mapImage = MathUtil.loadImage("/map/mb0.png");
            // weaponIndex must be 0, 1 or 2. imgSets[0] is read below to build the player.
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
        if (stage == 1) {
            this.mapImage = MathUtil.loadImage("/map/mb1.png");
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
        if (stage == 2) {
            this.overlayImages = new Image[5];
            for (int n = 0; n < this.overlayImages.length; ++n) {
                this.overlayImages[n] = MathUtil.loadImage("/other/asds" + n + ".png");
            }
            if (this.missionPhase == 0) {
                this.imgSets[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
                this.imgSets[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
                this.imgSets[3] = new ImageSet("/spr/e0s.sprite", "/spr/e0s.png");
                this.imgSets[11] = new ImageSet("/other/asd0.sprite", "/other/asd0.png");
                this.imgSets[14] = new ImageSet("/other/asd1.sprite", "/other/asd1.png");
                this.imgSets[15] = new ImageSet("/other/asd2.sprite", "/other/asd2.png");
            }
            if (this.missionPhase == 1) {
                this.imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
                this.imgSets[21] = new ImageSet("/spr/tzbs.sprite", "/spr/tzbs.png");
            }
            if (this.missionPhase == 2) {
                this.imgSets[23] = new ImageSet("/spr/dz.sprite", "/spr/dz.png");
                this.imgSets[15] = new ImageSet("/other/asd2.sprite", "/other/asd2.png");
            }
            this.mapImage = MathUtil.loadImage("/map/mb2.png");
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
        if (stage == 3) {
            this.mapImage = MathUtil.loadImage("/map/mb3.png");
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
        this.openCurtainStep();
        this.openCurtainStep();
        this.openCurtainStep();
        this.openCurtainStep();
        this.loadLevel(GameStrings.mapPaths[0], GameStrings.mapPreviewPaths[0]);
        this.openCurtainStep();
        (this.player = new Actor(0, this.imgSets[0])).weapon = (byte)this.playerWeapon;
        this.actors[this.actorCount++] = this.player;
        if (stage == 0) {
            if (this.missionPhase == 0) {
                this.showMessage(0, 0);
                boolean anyAlive = false;
                // Phase 0 lasts while any of enemies 0 to 4 lives, and guards 5 to 7 are held off
                // until then. With all five dead, the guards return and phase 1 starts.
                for (int n = 0; n < 5; ++n) {
                    if (this.enemyAlive[n]) {
                        this.missionPhase = 0;
                        this.enemyAlive[5] = false;
                        this.enemyAlive[6] = false;
                        this.enemyAlive[7] = false;
                        anyAlive = true;
                        break;
                    }
                }
                if (!anyAlive) {
                    this.enemyAlive[5] = true;
                    this.enemyAlive[6] = true;
                    this.enemyAlive[7] = true;
                    this.missionPhase = 1;
                    this.messagePending = true;
                }
            }
            if (this.missionPhase == 1) {
                this.showMessage(0, 1);
                boolean anyAlive = false;
                for (int n = 5; n < 8; ++n) {
                    if (this.enemyAlive[n]) {
                        this.missionPhase = 1;
                        anyAlive = true;
                        break;
                    }
                }
                // Guards 5 to 7 are dead too, so stage 2 shows its own message. messagePending is set
                // again on every stage change.
                if (!anyAlive) {
                    this.missionPhase = 2;
                    this.showMessage(0, 2);
                    this.messagePending = true;
                }
            }
            // Stage 0 and 1 cover stands at tile 10, 19.
            this.spawnCover(1, (byte)0, 10, 19);
            if (this.missionPhase == 0) {
                if (this.enemyAlive[0]) {
                    this.spawnTypedSprite(4, 0, 105, 131);
                }
                if (this.enemyAlive[1]) {
                    this.spawnTypedSprite(4, 0, 70, 160);
                }
                if (this.enemyAlive[2]) {
                    this.spawnTypedSprite(4, 0, 24, 155);
                }
                if (this.enemyAlive[3]) {
                    this.spawnTypedSprite(4, 0, 290, 275);
                }
                if (this.enemyAlive[4]) {
                    this.spawnTypedSprite(4, 0, 250, 293);
                }
            }
            if (this.missionPhase == 1) {
                if (this.enemyAlive[5]) {
                    this.spawnTypedSprite(3, Actor.STATE_GUARD, 174, 179);
                }
                if (this.enemyAlive[6]) {
                    this.spawnTypedSprite(3, Actor.STATE_GUARD, 300, 195);
                }
                if (this.enemyAlive[7]) {
                    this.spawnTypedSprite(3, Actor.STATE_GUARD, 187, 265);
                }
            }
            // Three markers are placed in every stage 0 load.
            this.spawnMarkerSprite(2, 160, 156);
            this.spawnMarkerSprite(3, 286, 171);
            this.spawnMarkerSprite(1, 172, 242);
        }
        if (stage == 1) {
            if (this.missionPhase == 0) {
                boolean anyAlive = false;
                // Phase 0 lasts while any of enemies 0 to 5 lives. Then the grid starts empty, and
                // each slot gets a bonus when its roll in range 0 to 20 is 10 or less.
                for (int n = 0; n < 6; ++n) {
                    if (this.enemyAlive[n]) {
                        this.missionPhase = 0;
                        this.spawnOccupied = null;
                        this.slotBonus = null;
                        anyAlive = true;
                        break;
                    }
                }
                if (!anyAlive) {
                    this.spawnOccupied = new boolean[9];
                    for (int n = 0; n < this.spawnOccupied.length; ++n) {
                        this.spawnOccupied[n] = false;
                    }
                    this.slotBonus = new boolean[9];
                    for (int n = 0; n < this.slotBonus.length; ++n) {
                        final int roll = MathUtil.range(0, 20);
                        if (roll > 10) {
                            this.slotBonus[n] = false;
                        }
                        else {
                            this.slotBonus[n] = true;
                        }
                    }
                    this.gunmanTimer = 0;
                    this.gunmanActive = false;
                    this.escortX = 5;
                    this.escortY = 238;
                    this.gunmanX = 0;
                    this.gunmanY = 0;
                    this.missionPhase = 1;
                    this.messagePending = true;
                }
            }
            // Mode 2 enters chapter 1 already at stage 1, so its slots are set up here.
            // modeInitDone is cleared only by the menu, so reloading the level keeps the occupied
            // slots.
            if (this.gameMode == 2 && this.missionPhase == 1 && !this.modeInitDone) {
                this.modeInitDone = true;
                this.spawnOccupied = new boolean[9];
                for (int n = 0; n < this.spawnOccupied.length; ++n) {
                    this.spawnOccupied[n] = false;
                }
                this.gunmanTimer = 0;
                this.gunmanActive = false;
                this.escortX = 5;
                this.escortY = 238;
                this.gunmanX = 0;
                this.gunmanY = 0;
            }
            // Sets 7 and 9 must be loaded before the convoy spawns below, which use them.
            if ((this.gameMode != 2 && this.missionPhase == 1) || this.missionPhase == 3) {
                this.imgSets[7] = new ImageSet("/spr/qrz.sprite", "/spr/qrz.png");
                this.imgSets[9] = new ImageSet("/spr/zdd.sprite", "/spr/zdd.png");
            }
            if (this.missionPhase == 0) {
                this.imgSets[3] = new ImageSet("/spr/e0s.sprite", "/spr/e0s.png");
                if (this.enemyAlive[0]) {
                    this.spawnTypedSprite(4, 0, this.spawnX[0], this.spawnY[0]);
                }
                if (this.enemyAlive[1]) {
                    this.spawnTypedSprite(4, 0, this.spawnX[5], this.spawnY[5]);
                }
                if (this.enemyAlive[2]) {
                    this.spawnTypedSprite(4, 0, this.spawnX[7], this.spawnY[7]);
                }
                if (this.enemyAlive[3]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 33, 188);
                }
                if (this.enemyAlive[4]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 92, 192);
                }
                if (this.enemyAlive[5]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 181, 184);
                }
            }
            if (this.missionPhase == 1 && this.gameMode != 2) {
                this.spawnTypedSprite(7, Actor.STATE_CONVOY, this.escortX, this.escortY);
                this.spawnTypedSprite(9, 0, 288, 239);
                if (this.gunmanActive) {
                    this.spawnTypedSprite(5, 0, this.gunmanX, this.gunmanY);
                }
            }
            // Taken slots are restored with their enemies, so a reload keeps the grid as it was.
            if ((this.gameMode != 2 && this.missionPhase == 1) || this.missionPhase == 2 || this.missionPhase == 3) {
                for (int n = 0; n < 9; ++n) {
                    if (this.spawnOccupied[n]) {
                        this.spawnTypedSprite(4, 0, this.spawnX[n], this.spawnY[n]);
                        if (this.slotBonus[n]) {
                            this.spawnTypedSprite(26, 0, this.spawnX[n] + 3, this.spawnY[n]);
                        }
                    }
                }
            }
            if (this.gameMode == 2 && this.missionPhase == 1) {
                for (int n = 0; n < 9; ++n) {
                    if (this.spawnOccupied[n]) {
                        this.spawnTypedSprite(4, 0, this.spawnX[n], this.spawnY[n]);
                    }
                }
            }
            if (this.missionPhase == 3) {
                this.spawnTypedSprite(7, Actor.STATE_CONVOY, this.escortX, this.escortY);
                this.spawnTypedSprite(9, 0, 288, 239);
            }
            this.spawnTypedSprite(8, 0, 112, 232);
            this.spawnTypedSprite(8, 0, 112, 242);
            this.spawnCover(1, (byte)0, 10, 19);
            // Nine markers on a 3 by 3 grid, 41 pixels apart across and 31 down.
            final int[] markerXs = { 28, 28, 28, 69, 69, 69, 110, 110, 110 };
            final int[] markerYs = { 30, 61, 92, 30, 61, 92, 30, 61, 92 };
            for (int n = 0; n < 9; ++n) {
                this.spawnMarkerSprite(4, markerXs[n], markerYs[n]);
            }
            if (this.gameMode != 2) {
                if (this.missionPhase == 0) {
                    this.showMessage(1, 0);
                }
                if (this.missionPhase == 1) {
                    this.showMessage(1, 1);
                }
                if (this.missionPhase == 3) {
                    this.showMessage(1, 3);
                }
            }
            // missionFailed is reset only on a fresh start (start point 0). Once set, every reload
            // of chapter 1 shows message 1, 5, in any play mode.
            if (this.missionFailed) {
                this.showMessage(1, 5);
            }
        }
        if (stage == 2) {
            // Phase 0 spawns lurkers and patrols from enemyAlive, plus the three props.
            if (this.missionPhase == 0) {
                this.showMessage(2, 0);
                if (this.enemyAlive[0]) {
                    this.spawnTypedSprite(6, Actor.STATE_LURK, 252, 192);
                }
                if (this.enemyAlive[1]) {
                    this.spawnTypedSprite(6, Actor.STATE_LURK, 252, 280);
                }
                if (this.enemyAlive[2]) {
                    this.spawnTypedSprite(5, Actor.STATE_LURK, 30, 150);
                }
                if (this.enemyAlive[3]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 196, 210);
                }
                if (this.enemyAlive[4]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 196, 268);
                }
                if (this.enemyAlive[5]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 76, 264);
                }
                if (this.enemyAlive[6]) {
                    this.spawnTypedSprite(3, Actor.STATE_PATROL, 163, 268);
                }
                this.spawnTypedSprite(11, 0, 252, 226);
                this.spawnTypedSprite(14, 0, 237, 133);
                this.spawnTypedSprite(15, 0, 0, 71);
            }
            if (this.missionPhase == 1) {
                // Phase 1 places the four snipers whose homeY values update matches against
                // activeWindow.
                this.spawnTypedSprite(21, 0, 76, 264);
                this.spawnTypedSprite(21, 0, 163, 267);
                this.spawnTypedSprite(21, 0, 191, 210);
                this.spawnTypedSprite(21, 0, 191, 268);
            }
            if (this.missionPhase == 2) {
                this.showMessage(2, 2);
                this.spawnTypedSprite(15, 0, 0, 71);
                this.spawnTypedSprite(23, 0, 60, 150);
            }
            // Stage 2 cover stands at tile 19, 10, so it slides along a column.
            this.spawnCover(1, (byte)0, 19, 10);
        }
        if (stage == 3) {
            // Chapter 3 loads these sets here. They must exist before the spawns below
            // that use them.
            this.imgSets[27] = new ImageSet("/spr/xz0.sprite", "/spr/xz0.png");
            this.imgSets[29] = new ImageSet("/spr/xz1.sprite", "/spr/xz1.png");
            this.imgSets[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
            this.spawnRequested = false;
            this.visitCount = 0;
            this.showMessage(3, 0);
            this.spawnTypedSprite(23, 0, 64, 235);
            this.spawnTypedSprite(27, 0, 97, 228);
            this.spawnTypedSprite(29, 0, 211, 220);
        }
        // Stage 2 phase 2 always starts at tile 3, 7. A fresh start otherwise uses startCol and
        // startRow, and start points 2 and 3 use the saved position.
        if (stage == 2 && this.missionPhase == 2) {
            this.centerCamera(3, 7);
        }
        else if (this.startPoint == 0) {
            this.centerCamera(this.startCol, this.startRow);
        }
        else if (this.startPoint == 2 || this.startPoint == 3) {
            // checkpoint is stored in pixels, the camera takes tiles of 16 pixels
            this.centerCamera(this.savedX / 16, this.savedY / 16);
        }
        this.openCurtainStep();
        // A start point 3 load begins with the reload; any other begins idle.
        if (this.resumeFlag) {
            this.player.setAction(1);
            this.resumeFlag = false;
        }
        else {
            this.player.setAction(0);
        }
        this.player.setDirection(0);
        this.openCurtainStep();
        // inputLocked, raised for fresh starts, is lowered only after every image, sprite and the
        // camera are ready. Only then does state 8 begin.
        inputLocked = false;
        this.enterState(8);
    }
    
    /**
     * Pages through aboutLines, linesPerPage lines per page. Fire turns the page only once
     * aboutHasMore is set, and Back returns to the main menu.
     */
    private void updateAbout() {
        if (this.aboutHasMore && actionHeld) {
            this.clearKeyStates();
            ++this.aboutPage;
            // (length - 1) / linesPerPage is the last page index. With 23 lines and 8 per page it is
            // 2, so pages 0 to 2 cycle. linesPerPage must be above zero.
            if (this.aboutPage > (this.aboutLines.length - 1) / this.linesPerPage) {
                this.aboutPage = 0;
            }
        }
        if (backHeld) {
            this.clearKeyStates();
            this.menuIndex = 0;
            this.enterState(1);
        }
    }
    
    /**
     * Same paging as updateAbout, but over helpLines and gated by helpHasMore.
     */
    private void updateHelp() {
        if (this.helpHasMore && actionHeld) {
            this.clearKeyStates();
            this.helpPage++;
            if (this.helpPage > (this.helpLines.length - 1) / this.linesPerPage) {
                this.helpPage = 0;
            }
        }
        if (backHeld) {
            this.clearKeyStates();
            this.menuIndex = 0;
            this.enterState(1);
        }
    }
    
    // Settings menu: toggles sound or vibration.
    private void updateSettings() {
        // Sound 0 is the menu music, restarted only when another sound was loaded.
        this.playMusic(0);
        if (upHeld) {
            this.clearKeyStates();
            this.settingsIndex--;
            if (this.settingsIndex < 0) {
                this.settingsIndex = 1;
            }
        }
        if (downHeld) {
            this.clearKeyStates();
            this.settingsIndex++;
            if (this.settingsIndex > 1) {
                this.settingsIndex = 0;
            }
        }
        if (backHeld) {
            this.clearKeyStates();
            this.menuIndex = 0;
            this.enterState(1);
        }
        if (actionHeld) {
            this.clearKeyStates();
            if (this.settingsIndex == 0) {
                this.soundEnabled = !this.soundEnabled;
            }
            if (this.settingsIndex == 1) {
                vibrationOn = !vibrationOn;
            }
        }
    }
    
    // Title screen and main menu with its play-mode and new/continue submenus.
    private void updateMainMenu() {
        // Handles the title and the three menu levels. A press that changes level or screen
        // returns at once.
        this.playMusic(0);
        if (!this.titleDismissed) {
            if (anyKeyHeld) {
                this.clearKeyStates();
                this.titleDismissed = true;
                this.menuIndex = 0;
                return;
            }
        }
        else if (this.menuLevel == 0) {
            if (this.exitStep == 0) {
                if (upHeld) {
                    this.clearKeyStates();
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 5;
                    }
                }
                if (downHeld) {
                    this.clearKeyStates();
                    this.menuIndex++;
                    if (this.menuIndex > 5) {
                        this.menuIndex = 0;
                    }
                }
            }
            // Back walks the exit prompt on: from 1 to 2, and at 2 the music stops and the app is
            // destroyed.
            if (backHeld) {
                this.clearKeyStates();
                if (this.exitStep == 2) {
                    try {
                        if (this.soundEnabled) {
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
            // Left and right wrap on GameStrings.mainMenuItems.length while up and down wrap at 5. Both
            // agree only when mainMenuItems has six entries.
            if (leftHeld) {
                this.clearKeyStates();
                if (this.exitStep == 0) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = GameStrings.mainMenuItems.length - 1;
                    }
                }
            }
            if (rightHeld) {
                this.clearKeyStates();
                if (this.exitStep == 0) {
                    this.menuIndex++;
                    if (this.menuIndex > GameStrings.mainMenuItems.length - 1) {
                        this.menuIndex = 0;
                    }
                }
            }
            if (confirmHeld || actionHeld) {
                this.clearKeyStates();
                // Main entries: 0 the play modes, 1 help, 2 about, 3 a platform request before
                // leaving, 4 settings, and 5 the exit prompt.
                switch (this.menuIndex) {
                    case 0:
                        this.menuLevel = 1;
                        this.menuIndex = 0;
                        return;
                    case 1:
                        this.enterState(3);
                        return;
                    case 2:
                        this.enterState(4);
                        return;
                    case 3:
                        try {
                            this.app.platformRequest("http://wap.portal.example/?from=game");
                            if (this.soundEnabled) {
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
                        this.enterState(10);
                        return;
                    case 5:
                        // Entry 5 opens or cancels the exit prompt; at step 2 it also makes the
                        // platform request before leaving.
                        if (this.exitStep == 0) {
                            this.exitStep = 1;
                            return;
                        }
                        if (this.exitStep == 1) {
                            this.exitStep = 0;
                            return;
                        }
                        if (this.exitStep == 2) {
                            try {
                                if (this.soundEnabled) {
                                    musicPlayer.stop();
                                    musicPlayer.deallocate();
                                    musicPlayer.close();
                                }
                                this.app.platformRequest("http://wap.portal.example/?from=game");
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
            // Play-mode submenu with three entries. Moving resets marqueeOffset to the start.
            if (upHeld) {
                this.clearKeyStates();
                this.marqueeOffset = 0;
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 2;
                }
            }
            if (downHeld) {
                this.clearKeyStates();
                this.marqueeOffset = 0;
                this.menuIndex++;
                if (this.menuIndex > 2) {
                    this.menuIndex = 0;
                }
            }
            if (backHeld) {
                this.clearKeyStates();
                this.menuLevel = 0;
                this.menuIndex = 0;
            }
            if (confirmHeld || actionHeld) {
                this.clearKeyStates();
                switch (this.menuIndex) {
                    // Mode entry 0 continues to the new/continue list. Entries 1 and 2 go straight
                    // to the shop, mode 1 at stage select and mode 2 at weapon choice.
                    case 0:
                        this.menuLevel = 2;
                        this.menuIndex = 0;
                        return;
                    case 1:
                        // Mode 1 gives each chapter a time limit (chapterTimeLimits).
                        this.tutorial = false;
                        this.gameMode = 1;
                        this.shopState = 0;
                        this.enterState(5);
                        return;
                    case 2:
                        this.tutorial = false;
                        this.gameMode = 2;
                        this.shopState = 1;
                        this.modeInitDone = false;
                        this.enterState(5);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
        else if (this.menuLevel == 2) {
            if (upHeld) {
                this.clearKeyStates();
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 1;
                }
            }
            if (downHeld) {
                this.clearKeyStates();
                this.menuIndex++;
                if (this.menuIndex > 1) {
                    this.menuIndex = 0;
                }
            }
            if (backHeld) {
                this.clearKeyStates();
                this.menuLevel = 1;
                this.menuIndex = 0;
            }
            if (confirmHeld || actionHeld) {
                this.clearKeyStates();
                switch (this.menuIndex) {
                    case 0:
                        // A new game resets all run totals and also sets savedStage to 0,
                        // replacing any continue point.
                        this.tutorialOfferPending = true;
                        this.tutorial = true;
                        tutorialStep = 0;
                        this.unlimitedAmmo = true;
                        this.totalKills = 0;
                        this.totalShots = 0;
                        this.totalHits = 0;
                        this.totalRescues = 0;
                        this.bonusEarned = false;
                        this.reloadTipStage = 0;
                        this.coverTipStage = 0;
                        this.hitTipStage = 0;
                        this.coverTipPending = false;
                        this.hitTipPending = false;
                        this.gameMode = 0;
                        this.shopState = 1;
                        this.selectedChapter = 0;
                        stage = this.selectedChapter;
                        savedStage = this.selectedChapter;
                        this.enterState(5);
                        return;
                    case 1:
                        // Continue resets the run totals only when the saved chapter is 0.
                        // Continuing a later chapter keeps score, kills and time. Unlike a new
                        // game it leaves tutorialOfferPending as it was.
                        this.selectedChapter = savedStage;
                        if (this.selectedChapter == 0) {
                            this.tutorial = true;
                            tutorialStep = 0;
                            this.unlimitedAmmo = true;
                            this.totalKills = 0;
                            this.totalShots = 0;
                            this.totalHits = 0;
                            this.totalRescues = 0;
                            this.bonusEarned = false;
                            this.reloadTipStage = 0;
                            this.coverTipStage = 0;
                            this.hitTipStage = 0;
                            this.coverTipPending = false;
                            this.hitTipPending = false;
                        }
                        stage = savedStage;
                        this.gameMode = 0;
                        this.shopState = 1;
                        this.enterState(5);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * One progress step. It repaints and waits for the paint, so the bar moves while a loader is
     * still running inside one frame.
     */
    private int loadStep() {
        ++this.loadProgress;
        this.repaint();
        this.serviceRepaints();
        return this.loadProgress;
    }
    
    // Opens the curtain one step while it is active, then repaints and returns loadProgress.
    private int openCurtainStep() {
        if (this.curtainOpening) {
            this.curtainTop -= 10;
            this.curtainBottom -= 10;
            if (this.curtainTop < 0) {
                this.curtainTop = 0;
            }
            if (this.curtainBottom < 0) {
                this.curtainBottom = 0;
            }
        }
        ++this.loadProgress;
        this.repaint();
        this.serviceRepaints();
        return this.loadProgress;
    }
    
    // Closes the curtain one step, then repaints and returns loadProgress.
    private int closeCurtainStep() {
        this.curtainTop += 10;
        this.curtainBottom += 10;
        ++this.loadProgress;
        this.repaint();
        this.serviceRepaints();
        return this.loadProgress;
    }
    
    // Frees the level resources, loads the menu images and enters the menu state.
    private void enterMainMenu() {
        // This call still steps the curtain once. With curtainOpening false, the later calls only
        // repaint.
        this.openCurtainStep();
        this.curtainOpening = false;
        this.openCurtainStep();
        for (int n = 0; n < this.actors.length; ++n) {
            this.actors[n] = null;
        }
        for (int n = 0; n < this.imgSets.length; ++n) {
            this.imgSets[n] = null;
        }
        for (int n = 0; n < this.effects.length; ++n) {
            this.effects[n] = null;
        }
        this.openCurtainStep();
        if (!this.titleDismissed) {
            // Index 7 is past every entry, so no entry is highlighted until the title is
            // dismissed.
            this.menuIndex = 7;
        }
        this.backgrounds = new Image[1];
        if (this.backgrounds[0] == null) {
            this.backgrounds[0] = MathUtil.loadImage("/menu/m0.png");
        }
        this.openCurtainStep();
        this.openCurtainStep();
        this.panelImages = new Image[3];
        for (int n = 0; n < this.panelImages.length; ++n) {
            if (this.panelImages[n] == null) {
                this.panelImages[n] = MathUtil.loadImage("/ui/k" + n + ".png");
            }
        }
        // The exit-dialog image is loaded once and kept across menu entries.
        if (this.exitImage == null) {
            this.exitImage = MathUtil.loadImage("/j128/j6.png");
        }
        this.openCurtainStep();
        this.openCurtainStep();
        this.openCurtainStep();
        this.openCurtainStep();
        this.openCurtainStep();
        this.enterState(2);
    }

  static {
    inputLocked = false;
    cacheCount = 0;
    cacheKeys = new String[50];
    cacheImages = new Image[50];
    pauseShown = false;
  }

  /**
   * Empties the path cache by replacing both arrays, collecting in between so the old images can
   * be freed.
   */
  private static void clearImageCache() {
    cacheKeys = null;
    cacheImages = null;
    System.gc();
    cacheKeys = new String[50];
    cacheImages = new Image[50];
    cacheCount = 0;
  }

  /**
   * Returns the cached image for path, loading it into the next free slot on the first request.
   * Slots are freed only by clearImageCache.
   */
  public static Image loadCachedImage(String path) {
    int idx = -1;
    for (int i = 0; i < cacheCount; i++) {
      if (path.compareTo(cacheKeys[i]) == 0) {
        idx = i;
        break;
      }
    }
    if (idx == -1) {
      cacheKeys[cacheCount] = path;
      cacheImages[cacheCount] = MathUtil.loadImage(path);
      cacheCount++;
      return cacheImages[cacheCount - 1];
    }
    return cacheImages[idx];
  }

  /**
   * Places the cover actor (type 1) at a tile, in a free type 1 slot or at the end. Its group is
   * actorCount, and the move checks ignore actors of the mover's own group.
   */
  private void spawnCover(int type, byte state, int tileX, int tileY) {
    boolean added = false;
    Actor cover;
    (cover = new Actor(1, imgSets[1])).x = tileX * tileWidth;
    cover.y = tileY * tileHeight;
    cover.setState((byte) 0);
    cover.setAction(0);
    cover.active = true;
    for (int i = 0; i < actorCount; i++) {
      if (actors[i].type == 1 && !actors[i].active) {
        actors[i] = cover;
        actors[i].group = actorCount;
        added = true;
        break;
      }
    }
    if (!added) {
      cover.group = actorCount;
      actors[actorCount++] = cover;
    }
  }

  /**
   * kind is both the actor type and the imgSets slot. action is the starting action. Home is the
   * spawn point, which the AI and the kill bookkeeping compare against.
   */
  private void spawnTypedSprite(int kind, int action, int px, int py) {
    boolean added = false;
    Actor sprite;
    (sprite = new Actor(kind, imgSets[kind])).x = px;
    sprite.y = py;
    sprite.homeX = px;
    sprite.homeY = py;
    sprite.setState((byte) 2);
    sprite.setAction(action);
    sprite.active = true;
    for (int i = 0; i < actorCount; i++) {
      if (actors[i].type == kind && !actors[i].active) {
        actors[i] = sprite;
        actors[i].group = actorCount;
        added = true;
        break;
      }
    }
    if (!added) {
      sprite.group = actorCount;
      actors[actorCount++] = sprite;
    }
  }

  /**
   * Markers are always appended, never reusing a slot, and become type 28 whatever their variant.
   */
  private void spawnMarkerSprite(int variant, int px, int py) {
    Actor marker;
    (marker = new Actor(variant)).type = 28;
    marker.setState((byte) 2);
    marker.x = px;
    marker.y = py;
    marker.group = actorCount;
    marker.active = true;
    actors[actorCount] = marker;
    actorCount++;
  }

  private void spawnHitEffect(int px, int py) {
    spawnEffect(13, px, py);
  }

  private void spawnSparkEffect(int px, int py) {
    spawnEffect(12, px, py);
  }

  /**
   * Starts an effect of the given type from its image set slot, in a finished slot of the same
   * type where there is one.
   */
  private void spawnEffect(int type, int px, int py) {
    Effect fx;
    (fx = new Effect(imgSets[type], 0)).type = type;
    fx.x = px;
    fx.y = py;
    // The offsets from the player let paint keep a type 11 effect on the moving aim.
    fx.offsetX = px - player.x;
    fx.offsetY = py - player.y;
    fx.active = true;
    boolean placed = false;
    for (int i = 0; i < effectCount; i++) {
      if (effects[i].type == type && !effects[i].active) {
        effects[i] = fx;
        placed = true;
        break;
      }
    }
    if (!placed) {
      effects[effectCount++] = fx;
    }
  }

  private void centerCamera(int tileX, int tileY) {
    // Each scroll step moves by the player's speed, so the loop runs ceil((tileX * tileWidth + 8) /
    // speedX) times: 168 / 4 = 42 steps for tile 10 with 16-pixel tiles. speedX and speedY must be
    // positive or these loops never end.
    for (int scrolled = 0; scrolled < tileX * tileWidth + 8; scrolled += player.speedX) {
      scrollCamera(3);
    }
    for (int scrolled = 0; scrolled < tileY * tileHeight + 8; scrolled += player.speedY) {
      scrollCamera(1);
    }
  }

  /**
   * Tests one step of actor in its direction. As a side effect, it arms a tile script when the
   * player has just entered a tagged tile. The step fails at the map margins or when any of nine
   * points of the moved box lands on a blocked cell.
   */
  private boolean isPathClear(Actor actor) {
    scriptPending = false;

    dialogIndex = -1;
    // Tile index is row * mapCols + column, the numbering of tileIds.
    int tileIndex = player.y / tileHeight * mapCols + player.x / tileWidth;
    int entryIndex;
    if (hasTileNames) {
      if ((entryIndex = findTileNameIndex(tileIndex)) != -1 && lastTileIndex != tileIndex) {
        scriptPending = true;
        dialogIndex = entryIndex;
      }
    }
    lastTileIndex = tileIndex;

    int x = actor.x - (actor.width >> 1);
    int y = actor.y - (actor.height >> 1);
    int newX;
    int newY;
    switch (actor.direction) {
      case 0:
        newX = x;
        newY = y - actor.speedY;
        break;
      case 1:
        newX = x;
        newY = y + actor.speedY;
        break;
      case 2:
        newX = x - actor.speedX;
        newY = y;
        break;
      case 3:
        newX = x + actor.speedX;
        newY = y;
        break;
      default:
        newY = y;
        newX = x;
        break;
    }
    // Margins: 8 pixels left and right, one tile at the top, and the last row at the bottom.
    if (newX >= 8 && newY >= 1 * tileHeight && newX + actor.width < mapCols * tileWidth - 8 && newY + actor.height < (mapRows - 1) * tileHeight) {
      // The nine points are the corners, the edge midpoints and the centre of the box at its new
      // place.
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileWidth, newY / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileWidth, (newY + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(newX / tileWidth, (newY + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileWidth, (newY + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(newX / tileWidth, newY / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileWidth, newY / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileWidth, (newY + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(newX / tileWidth, (newY + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileWidth, (newY + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      boolean clear = true;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i].active && isOnScreen(actors[i])) {
          if (Math.abs(actors[i].x - actor.x) / tileWidth < 20 && Math.abs(actors[i].y - actor.y) / tileHeight < 20 && actors[i].group != actor.group) {
            if (actors[i].contains(newX, newY)) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY)) {
              clear = false;
            } else if (actors[i].contains(newX, newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY + (actor.height >> 1))) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY)) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX, newY + (actor.height >> 1))) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY + (actor.height >> 1))) {
              clear = false;
            }
            if (!clear) {
              return true;
            }
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * The same test as isPathClear, with 16-pixel margins on every side.
   */
  private boolean isPlacementClear(Actor actor) {
    scriptPending = false;

    dialogIndex = -1;
    int tileIndex = player.y / tileHeight * mapCols + player.x / tileWidth;
    int entryIndex;
    if (hasTileNames) {
      if ((entryIndex = findTileNameIndex(tileIndex)) != -1 && lastTileIndex != tileIndex) {
        scriptPending = true;
        dialogIndex = entryIndex;
      }
    }
    lastTileIndex = tileIndex;

    int left = actor.x - (actor.width >> 1);
    int top = actor.y - (actor.height >> 1);
    int x;
    int y;
    switch (actor.direction) {
      case 0:
        y = top - actor.speedY;
        x = left;
        break;
      case 1:
        y = top + actor.speedY;
        x = left;
        break;
      case 2:
        x = left - actor.speedX;
        y = top;
        break;
      case 3:
        x = left + actor.speedX;
        y = top;
        break;
      default:
        x = left;
        y = top;
        break;
    }
    if (x >= 16 && y >= 16 && x + actor.width < mapCols * tileWidth - 16 && y + actor.height < mapRows * tileHeight - 16) {
      if (!isWalkableTile((x + (actor.width >> 1)) / tileWidth, y / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((x + (actor.width >> 1)) / tileWidth, (y + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(x / tileWidth, (y + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileWidth, (y + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(x / tileWidth, y / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileWidth, y / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileWidth, (y + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile(x / tileWidth, (y + actor.height) / tileHeight)) {
        return false;
      }
      if (!isWalkableTile((x + (actor.width >> 1)) / tileWidth, (y + (actor.height >> 1)) / tileHeight)) {
        return false;
      }
      boolean free = true;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i].active && isOnScreen(actors[i])) {
          if (Math.abs(actors[i].x - actor.x) / tileWidth < 20 && Math.abs(actors[i].y - actor.y) / tileHeight < 20 && actors[i].group != actor.group) {
            if (actors[i].contains(x, y)) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y)) {
              free = false;
            } else if (actors[i].contains(x, y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y + (actor.height >> 1))) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y)) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x, y + (actor.height >> 1))) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y + (actor.height >> 1))) {
              free = false;
            }
            if (!free) {
              return true;
            }
          }
        }
      }
      return true;
    }
    return false;
  }

  private boolean isOnScreen(Actor actor) {
    // cameraX and cameraY are zero or negative, so -cameraX and -cameraY are the top-left visible pixel of the
    // 128x160 screen; actors count as visible up to 60 pixels beyond the left, right and bottom
    // edges, but not above the top.
    if (actor.x + actor.width / 2 + 10 > -cameraX - 60
        && actor.y + actor.height / 2 > -cameraY
        && actor.x - actor.width / 2 - 10 < -cameraX + 128 + 60
        && actor.y - actor.height / 2 < -cameraY + 160 + 60) {
      return true;
    }
    return false;
  }

  private boolean isWalkableTile(int col, int row) {
    // Cells outside the grid count as blocked.
    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows && tileBase[col][row] >= 0 && levelData[col][row] >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Moves the player one step. The camera scrolls only when the player is at or past the screen
   * centre (64, 80) in that direction and the map edge allows it; otherwise the player moves on
   * screen.
   */
  private void scrollCamera(int direction) {
    int x = player.screenX;
    int y = player.screenY;
    boolean shouldScroll = true;
    switch (direction) {
      case 0:
        if (y > 80) {
          shouldScroll = false;
        }
        break;
      case 1:
        if (y < 80) {
          shouldScroll = false;
        }
        break;
      case 2:
        if (x > 64) {
          shouldScroll = false;
        }
        break;
      case 3:
        if (x < 64) {
          shouldScroll = false;
        }
        break;
    }
    if (shouldScroll) {

      boolean moveAllowed = true;
      int moveX = player.speedX;
      int moveY = player.speedY;
      switch (direction) {
        case 1:
          // This test reduces to cameraY > 160 - rows * tile height, so the map scrolls down until
          // its bottom edge meets the screen bottom: 30 rows of 16 pixels give a floor of 160 -
          // 480 = -320.
          if (cameraY - moveY > 160 - mapRows * tileHeight - moveY) {
            if ((cameraY -= moveY) < 160 - mapRows * tileHeight) {
              cameraY = 160 - mapRows * tileHeight;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 0:
          // Up and left stop at 0, where the map's top-left corner meets the screen's.
          if (cameraY < 0) {
            if ((cameraY += moveY) > 0) {
              cameraY = 0;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 2:
          if (cameraX < 0) {
            if ((cameraX += moveX) > 0) {
              cameraX = 0;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 3:
          // Same clamp horizontally: cameraX never goes below 128 - columns * tileWidth, so 20 columns
          // of 16 pixels stop it at -192.
          if (cameraX - moveX > 128 - mapCols * tileWidth - moveX) {
            if ((cameraX -= moveX) < 128 - mapCols * tileWidth) {
              cameraX = 128 - mapCols * tileWidth;
            }
          } else {
            moveAllowed = false;
          }
          break;
      }
      if (moveAllowed) {
        player.step(direction);
      } else {
        player.stepOnScreen(direction, 0, 0, 128, 160);
      }
    } else {
      player.stepOnScreen(direction, 0, 0, 128, 160);
    }
    return;
  }

  /**
   * Reads a compressed map resource, unpacks the grid layers and the tile scripts into fields, and
   * resets the camera.
   */
  private void loadLevel(String fileName, String tileImagePath) {
    tileImage = null;
    System.gc();
    tileImage = MathUtil.loadImage(tileImagePath);
    System.gc();

    int readBuffer[] = new int[1];
    int copyBuffer[] = new int[1];
    try {
      InputStream stream = getClass().getResourceAsStream(fileName);
      // first pass only counts the bytes of the resource
      for (readingResource = true, bytesRead = 0; readingResource;) {
        // The array grows by one per byte read, so after n bytes it has n + 1 entries, and
        // compressedData gets n.
        readBuffer[bytesRead] = stream.read();
        if (readBuffer[bytesRead] != -1) {
          System.arraycopy(readBuffer, 0, copyBuffer, 0, readBuffer.length);
          bytesRead++;
          readBuffer = new int[bytesRead + 1];
          System.arraycopy(copyBuffer, 0, readBuffer, 0, copyBuffer.length);
          copyBuffer = new int[bytesRead + 1];
          continue;
        }
        readingResource = false;
      }
      stream.close();
      // A second stream reads the bytes for real, now that the size is known.
      stream = getClass().getResourceAsStream(fileName);
      compressedData = new byte[readBuffer.length - 1];
      new DataInputStream(stream).readFully(compressedData);
      stream.close();
    } catch (Exception exception) {
    }

    dataBytes = MathUtil.decompress(compressedData);

    // header: columns, rows, tile width, tile height
    mapReadPos = 0;
    // Header bytes are signed, so each value must stay under 128.
    mapCols = dataBytes[mapReadPos++];
    mapRows = dataBytes[mapReadPos++];
    tileWidth = dataBytes[mapReadPos++];
    tileHeight = dataBytes[mapReadPos++];

    tileBase = new byte[mapCols][mapRows];
    levelData = new byte[mapCols][mapRows];
    // Cells are stored row by row, two bytes each: the base layer, then the level layer.
    for (int i = 0; i < mapRows; i++) {
      for (int j = 0; j < mapCols; j++) {
        tileBase[j][i] = dataBytes[mapReadPos++];
        levelData[j][i] = dataBytes[mapReadPos++];
      }
    }
    byte entryCount;
    if ((entryCount = dataBytes[mapReadPos++]) > 0) {
      hasTileNames = true;
      scriptLines = new String[entryCount];
      tileIds = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        // The id is a big-endian 16-bit value, so bytes 1 and 44 give 256 + 44 = 300. A length
        // byte and that many text bytes follow it.
        int id = dataBytes[mapReadPos++] << 8 | dataBytes[mapReadPos++] & 0xff;

        byte textLength = dataBytes[mapReadPos++];
        tileIds[i] = id;
        scriptLines[i] = new String(dataBytes, mapReadPos, textLength);
        mapReadPos += textLength;
      }
    } else {
      hasTileNames = false;
    }

    compressedData = null;
    dataBytes = null;

    cameraY = cameraX = 0;
    // Tile counts include a spare: 16-pixel tiles give 9 across and 11 down.
    if (128 / tileWidth == 0) {
      viewTilesW = 128 / tileWidth;
    } else {
      viewTilesW = 128 / tileWidth + 1;
    }
    if (160 / tileHeight == 0) {
      viewTilesH = 160 / tileHeight;
    } else {
      viewTilesH = 160 / tileHeight + 1;
    }
    if (bufferImage == null) {
      // The buffers are made once, (tiles + 1) * 16 pixels, which is 160 by 192 for 16-pixel
      // tiles.
      bufferImage = Image.createImage(viewTilesW + 1 << 4, viewTilesH + 1 << 4);
    }
    if (rowBuffer == null) {
      rowBuffer = Image.createImage(viewTilesW + 1 << 4, tileHeight);
    }
    bufferImage.getGraphics();
    rowBuffer.getGraphics();
    tileImage.getWidth();
    tileImage.getHeight();
  }

  /**
   * Linear search for the script entry of a tile index; returns -1 when the tile has none.
   */
  private int findTileNameIndex(int tileIndex) {
    for (int i = 0; i < tileIds.length; i++) {
      if (tileIndex == tileIds[i] && scriptLines[i] != null) {
        return i;
      }
    }
    return -1;
  }

  public final void keyPressed(int keyCode) {
    if (pauseShown) {
      // While paused, only these two codes end the pause; every other key is swallowed. The
      // held-key flags are cleared so the closing press is not also read as a game input.
      if (keyCode == KEY_NUM5 || keyCode == -5) {
        clearKeyStates();
        pauseShown = false;
        if (resumeOnShow) {
          soundEnabled = true;
          resumeOnShow = false;
        }
      }
      return;
    } else if (inputLocked) {
      return;
    } else {
      anyKeyHeld = true;
      // The KEY_* cases are the digit, '#' and '*' keys; the negative codes
      // are device-specific raw codes mapped onto the same flags.
      switch (keyCode) {
        case -22:
        case -11:
        case -7:
        case 22:
          backHeld = true;
          return;

        case -21:
        case -6:
        case 21:
          actionHeld = true;
          return;

        case -5:
        case KEY_NUM5:
          confirmHeld = true;
          return;

        case -4:
        case KEY_NUM6:
          rightHeld = true;
          return;

        case -3:
        case KEY_NUM4:
          leftHeld = true;
          return;

        case -2:
        case KEY_NUM8:
          downHeld = true;
          return;

        case -1:
        case KEY_NUM2:
          upHeld = true;
          return;

        case KEY_POUND:
          hashHeld = true;
          return;

        case KEY_STAR:
          starHeld = true;
          return;

        case KEY_NUM0:
          skipRequested = true;
          return;

        case KEY_NUM1:
          key1Held = true;
          return;

        case KEY_NUM3:
          key3Held = true;
          return;

        case KEY_NUM7:
          key7Held = true;
          return;

        case KEY_NUM9:
          key9Held = true;
          return;
      }
      return;
    }
  }


  public final void keyReleased(int keyCode) {
    // Releases are handled even while paused or input is locked, so no flag stays set.
    // Any release clears anyKeyHeld, even if other keys are still down.
    anyKeyHeld = false;
    switch (keyCode) {
      case -22:
      case -11:
      case -7:
      case 22:
        backHeld = false;
        return;

      case -21:
      case -6:
      case 21:
        actionHeld = false;
        return;

      case -5:
      case KEY_NUM5:
        confirmHeld = false;
        return;

      case -4:
      case KEY_NUM6:
        rightHeld = false;
        return;

      case -3:
      case KEY_NUM4:
        leftHeld = false;
        return;

      case -2:
      case KEY_NUM8:
        downHeld = false;
        return;

      case -1:
      case KEY_NUM2:
        upHeld = false;
        return;

      case KEY_POUND:
        hashHeld = false;
        return;

      case KEY_STAR:
        starHeld = false;
        return;

      case KEY_NUM0:
        skipRequested = false;
        return;

      case KEY_NUM1:
        key1Held = false;
        return;

      case KEY_NUM3:
        key3Held = false;
        return;

      case KEY_NUM7:
        key7Held = false;
        return;

      case KEY_NUM9:
        key9Held = false;
        return;

      default:
        return;
    }
  }


  /**
   * Drops every held flag. Handlers call it right after acting, so a held key acts once; resume,
   * the quit paths and the end of a cover move call it too.
   */
  public static void clearKeyStates() {
    actionHeld = false;
    backHeld = false;
    confirmHeld = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    starHeld = false;
    hashHeld = false;
    anyKeyHeld = false;
    skipRequested = false;
    key1Held = false;
    key3Held = false;
    key7Held = false;
    key9Held = false;
  }

  /**
   * Writes the progress as record 1 in the order enterState(2) reads it: the hint flag, score,
   * savedStage, score again, then the stage and weapon flags, each list after its count. Errors
   * are ignored.
   */
  private void saveProgress() {
    int i;
    try {
      DataOutputStream ds;
      RecordStore rs = RecordStore.openRecordStore("wwtw", true);
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      (ds = new DataOutputStream(bas)).writeBoolean(hintEnabled);
      ds.writeInt(score);
      ds.writeInt(savedStage);
      ds.writeInt(score);
      ds.writeInt(stageUnlocked.length);
      for (i = 0; i < stageUnlocked.length; i++) {
        ds.writeBoolean(stageUnlocked[i]);
      }
      ds.writeInt(ownedWeapons.length);
      for (i = 0; i < ownedWeapons.length; i++) {
        ds.writeBoolean(ownedWeapons[i]);
      }
      byte[] b = bas.toByteArray();
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, b, 0, b.length);
      } else {
        rs.addRecord(b, 0, b.length);
      }
      ds.close();
      bas.close();
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Plays sound 0 (menu music, looping), 5 or 2 (shot, once) through the one shared player. With
   * sound off, or for id 111, it only stops and closes whatever is loaded.
   */
  private void playMusic(int id) {
    if (!soundEnabled) {
      try {
        if (musicPlayer == null) {
          return;
        }
        if (musicPlayer.getState() == Player.STARTED) {
          musicPlayer.stop();
          musicPlayer.close();
        }
        if (musicPlayer.getState() == Player.PREFETCHED) {
          musicPlayer.deallocate();
          musicPlayer.close();
        }
        musicId = -1;
      } catch (Exception exception) {
        System.out.println("@@eee2@@");
      }
      return;
    }
    try {
      // 111 stops the current sound
      if (id == 111) {
        if (musicPlayer != null) {
          if (musicPlayer.getState() == Player.STARTED) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == Player.PREFETCHED) {
            musicPlayer.deallocate();
            musicPlayer.close();
          }
          musicId = -1;
          return;
        }
      }
    } catch (Exception ex) {
      System.out.println("@@eee333@@");
      ex.printStackTrace();
    }
    // A sound is started when the id changes, or whenever the current one is 1 or 2, so each shot
    // restarts the shot sound.
    if (musicId != id || musicId == 1 || musicId == 2) {
      if (soundEnabled) {
        try {
          if (musicPlayer != null && musicId != -1) {
            if (musicPlayer.getState() == Player.STARTED) {
              musicPlayer.stop();
              musicPlayer.close();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
              musicPlayer.deallocate();
              musicPlayer.close();
            }
          }
          switch (id) {
            case 0:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
              break;
            case 5:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
              break;
            case 2:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/shoot.wav"), "audio/x-wav");
              break;
          }
          if (musicPlayer != null) {
            musicPlayer.realize();
            musicPlayer.prefetch();
            if (id == 0) {
              musicPlayer.setLoopCount(-1);
            } else {
              musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
          }
          musicId = id;
        } catch (Exception ex) {
          System.out.println("@@eeee@@");
          ex.printStackTrace();
          musicId = -1;
        }
      }
    }
  }
}
