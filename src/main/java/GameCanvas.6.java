import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int viewX = 0;
    private int viewY = 0;
    private int screenWidth = 128;
    private int screenHeight = 128;
    private static boolean inputLocked = false;
    private String[] textLines = null;
    private String[] helpLines = null;
    private String[] aboutLines = null;
    private int missionPhase = 0;
    private int scrollOffset = 0;
    private int warpArea = 0;
    private int warpPoint = 0;
    private int[] pointsX;
    private int[] pointsY;
    private int waitTimer;
    public boolean soundOn;
    public static boolean vibrationOn = false;
    private int menuIndex;
    private String[] scrollText;
    public static int level = 0;
    private static int unlockedLevel = 0;
    private boolean loaded;
    private int confirmIndex;
    private int selection;
    private String[] messageLines;
    private byte[] levelData;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private byte[][] mapLayers;
    private static Image[] sharedImages = null;
    private Image[] enemyImages;
    private Image[] effectImages;
    private Image backgroundImage;
    private Image hudImage;
    private Image crosshairImage;
    private Image titleImage;
    private Image[] digitImages;
    private Image[] iconImages;
    private Image logoImage;
    private Image frameImage;
    private Image[] levelImages;
    private static Font smallFont;
    public static Font defaultFont;
    private int frameDelay;
    /**
     * Current screen state, starting at -1. It selects the branch run by update().
     */
    private static int state = -1;
    public static int tick = 0;
    private static int frameCount = 0;
    private static int frameTime = 50;
    private iApp app;
    private Thread thread;
    protected static boolean keySoftLeft = false;
    protected static boolean keySoftRight = false;
    private static boolean keyFire = false;
    private static boolean keyUp = false;
    private static boolean keyDown = false;
    private static boolean keyLeft = false;
    private static boolean keyRight = false;
    private static boolean keyReload = false;
    private static boolean keyStar = false;
    private static boolean keyNext = false;
    private static boolean keyPound = false;
    private static boolean keyMap = false;
    private static boolean keyCover = false;
    private static boolean keyNum7 = false;
    private static boolean keyNum9 = false;
    private int objectCount;
    private static int effectCount;
    private boolean hitFlash;
    private boolean hitShake;
    private int hitsTaken;
    /**
     * Hit countdown: the hit counts at 5, shake ends at 3, flash ends at 0.
     */
    private int hitTimer;
    private Actor player;
    private Actor[] objects;
    private Effect[] effects;
    private int menuPage;
    /**
     * Rises by 25 per shot. Enemy behaviour switches on it at 25 and 50.
     */
    private int alertLevel;
    private int recoil;
    private int settingsIndex;
    private boolean firing;
    private int weaponIndex;
    private int[] weaponDamage;
    private int coverFrame;
    private int killTarget;
    private static boolean coverChanging = false;
    private boolean coverMoving;
    private int zone;
    private int savedX;
    private int savedY;
    private boolean warningShown;
    private int warningTimer;
    private boolean messagePending;
    private boolean missionFailed;
    private boolean tutorial;
    static int tutorialStep = 0;
    private boolean unlimitedAmmo;
    private int hitTipStage;
    private boolean tipShown;
    private boolean ammoTipShown;
    private boolean hitTipShown;
    private boolean gunmanActive;
    private int gunmanTimer;
    private int reloadTipStage;
    private int ammoTipStage;
    private boolean coverRequested;
    private int escortX;
    private int escortY;
    private int gunmanX;
    private int gunmanY;
    private boolean escortPastMiddle;
    private int timeLeft;
    private int soldierKills;
    static boolean inCover = false;
    private boolean spawnRequested;
    /**
     * Level 2 completion flags, read as seven entries.
     */
    private boolean[] targetsAlive;
    private int[] spawnX;
    private int[] spawnY;
    /**
     * Nine level 1 spawn slots. A slot is marked here when an enemy is spawned into it.
     */
    private boolean[] spawnOccupied;
    private boolean[] spawnHasPartner;
    /**
     * Rounds in the magazine, refilled to 5 by each finished reload.
     */
    private int ammo;
    private int activeWindow;
    private int hostageState;
    private int headshots;
    private int kills;
    private int stageResult;
    private int gameMode;
    private int scriptIndex;
    private boolean scriptPending;
    private int scrollX;
    private int scrollY;
    private String[] script;

    /**
     * One frame of logic, dispatched on the static state. Gameplay (11) runs enemy AI, spawns,
     * cover, input and fire. The other states are menus, text and message screens.
     */
    private void update() {
        if (!firing) {
            // Skipped while a shot is in progress, so the call made with 2 at the trigger is not
            // followed by 111 until firing ends.
            updateSound(111);
        }
        switch (state) {
            case 10:
                // While input is locked the loading screen does not advance. A pending tip takes
                // this frame instead.
                if (!inputLocked) {
                    if (tipShown) {
                        updateTipScreen();
                        return;
                    }
                    updateLoadScreen();
                }
                break;
            case 11:
                {
                    if (gameMode == 1) {
                        // timeLeft drops by one every 20 frames. It is clamped at 0, and failure
                        // is raised the same frame.
                        if (frameCount % 20 == 0) {
                            timeLeft--;
                        }
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                            missionFailed = true;
                        }
                        // Failure rules by mode. Mode 1 fails on timeout or 6 hits. Mode 0 fails
                        // on 6 hits except on level 0. Mode 2 fails on the first hit.
                        if (hitsTaken >= 6) {
                            missionFailed = true;
                        }
                    }
                    if (gameMode == 0 && hitsTaken >= 6 && level != 0) {
                        missionFailed = true;
                    }
                    if (gameMode == 2 && hitsTaken > 0) {
                        missionFailed = true;
                    }
                    // Any exception in the gameplay frame is printed and ends the frame. Steps
                    // after the throwing one are skipped for that frame only.
                    try {
                        if (level == 3 && missionPhase == 0 && soldierKills >= killTarget) {
                            missionPhase = 1;
                            messagePending = true;
                            if (gameMode == 0) {
                                showMessage(3, 4);
                            }
                            for (int i = 0; i < objectCount; i++) {
                                if (objects[i].type == 23) {
                                    objects[i].active = true;
                                }
                            }
                        }
                        if (level == 3 && hostageState == 1 && gameMode == 0) {
                            showMessage(3, 3);
                            messagePending = true;
                        }
                        // The switch to the message state happens mid-frame, and the rest of this
                        // frame's update still runs.
                        if (messagePending && state != 30) {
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
                        // again every frame. scriptIndex is not advanced here.
                        if (scriptPending) {
                            // 腳本指令：前兩字為指令名，其後為數值參數
                            String command = script[scriptIndex].substring(0, 2);
                            int value = Integer.parseInt(script[scriptIndex].substring(2));
                            if (command.equals("go")) {
                                // For "go" the value packs scene*100 + point: 305 gives scene 3,
                                // point 5. Scroll and the player's position and velocity are
                                // zeroed before gotoScene, and input is unlocked afterwards.
                                int scene = value / 100;
                                int point = value % 100;
                                scrollY = 0;
                                scrollX = 0;
                                player.x = 0;
                                player.y = 0;
                                player.velocityX = 0;
                                player.velocityY = 0;
                                gotoScene(scene, point);
                                inputLocked = false;
                                scriptPending = false;
                            }
                            if (command.equals("to")) {
                                // For "to" the value packs level*10000 + area*100 + point: 20304
                                // gives level 2, area 3, point 4. The static level changes before
                                // enterState(7), so that state sees the new level.
                                int nextLevel = value / 10000;
                                int area = value % 10000 / 100;
                                int point = value % 100;
                                level = nextLevel;
                                warpArea = area;
                                warpPoint = point;
                                enterState(7);
                                scriptPending = false;
                            }
                            if (command.equals("sg")) {
                                // For "sg" only the top digits are used: 3050000 gives
                                // showDialog(3, 5). The lowest four digits are dropped.
                                showDialog(value / 1000000, value % 1000000 / 10000);
                                scriptPending = false;
                            }
                            if (command.equals("cs")) {
                                setState(value);
                                scriptPending = false;
                            }
                        }
                        // A manual reload locks input until the reload animation finishes below.
                        if (keyReload && !firing) {
                            player.setAction(1);
                            inputLocked = true;
                            clearKeys();
                        }
                        // These keys are consumed with no effect so their presses do not carry
                        // over.
                        if (keyStar) {
                            clearKeys();
                        }
                        if (keyPound) {
                            clearKeys();
                        }
                        if (keyMap && player.action != 1 && !firing && !inCover
                                && (tutorial && tutorialStep >= 2 || !tutorial)) {
                            clearKeys();
                            // The map is refused in level 0 zones 1, 2 and 6, level 1 zones 5 and
                            // 6, level 2 zone 3, and everywhere on level 3. Refusal shows the
                            // warning for 10 frames.
                            if ((level != 0 || zone != 1 && zone != 2 && zone != 6) && level != 3
                                    && (level != 1 || zone != 5 && zone != 6) && (level != 2 || zone != 3)) {
                                // The crosshair position is kept before switching to state 26.
                                // break then skips the rest of this frame's gameplay update.
                                savedX = player.x;
                                savedY = player.y;
                                enterState(26);
                                break;
                            }
                            warningShown = true;
                            warningTimer = 10;
                        }
                        if (keyNum7) {
                            clearKeys();
                        }
                        if (keyNum9) {
                            clearKeys();
                        }
                        // The pause menu opens on its first entry, and the rest of this frame
                        // still runs.
                        if (keySoftLeft) {
                            clearKeys();
                            menuIndex = 0;
                            setState(16);
                        }
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] != null && effects[i].alive) {
                                effects[i].update();
                            }
                        }
                        // Type 21 windows: exactly one of the four object ids is enabled, chosen
                        // by activeWindow. Other window objects are switched off before the active
                        // check below. An activeWindow outside 0–3 leaves them unchanged.
                        for (int i = 0; i < objectCount; i++) {
                            if (objects[i].type == 21) {
                                if (activeWindow == 0) {
                                    if (objects[i].objectId == 264) {
                                        objects[i].active = true;
                                    } else {
                                        objects[i].active = false;
                                    }
                                }
                                if (activeWindow == 1) {
                                    if (objects[i].objectId == 267) {
                                        objects[i].active = true;
                                    } else {
                                        objects[i].active = false;
                                    }
                                }
                                if (activeWindow == 2) {
                                    if (objects[i].objectId == 210) {
                                        objects[i].active = true;
                                    } else {
                                        objects[i].active = false;
                                    }
                                }
                                if (activeWindow == 3) {
                                    if (objects[i].objectId == 268) {
                                        objects[i].active = true;
                                    } else {
                                        objects[i].active = false;
                                    }
                                }
                            }
                            if (objects[i].active) {
                                objects[i].update();
                                if (objects[i].type != 0 && objects[i].type != 7) {
                                    Actor actor = objects[i];
                                    // Only the first active, non-0, non-7 object processed in a
                                    // frame consumes the request. At most one soldier is spawned
                                    // per frame, and none once 10 soldiers are down.
                                    if (spawnRequested) {
                                        spawnRequested = false;
                                        if (soldierKills < 10) {
                                            // The two tests are complementary, so each request
                                            // spawns exactly one soldier. tick 13 gives 3, the
                                            // left band (x 105–135). tick 17 gives 7, the right
                                            // band (x 225–245).
                                            if (tick % 10 < 5) {
                                                spawn(22, 0, RandomUtil.range(105, 135), RandomUtil.range(198, 208));
                                            }
                                            if (tick % 10 >= 5) {
                                                spawn(22, 0, RandomUtil.range(225, 245), RandomUtil.range(198, 208));
                                            }
                                        }
                                    }
                                    if (actor.type == 22) {
                                        if (actor.hit) {
                                            // Hurt plays unless the soldier is already dying. A
                                            // kill is counted when the death animation starts, but
                                            // soldierKills only rises, and a replacement is only
                                            // requested, once it finishes.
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
                                            // Soldiers attack only while x is strictly between 155
                                            // and 215, and are tested once every 10 frames. A
                                            // successful roll starts the shot; a second,
                                            // one-in-three roll applies damage.
                                            if (actor.x < 215 && actor.x > 155 && frameCount % 10 == 0 && RandomUtil.range(0, 30) < 20) {
                                                actor.attacking = true;
                                                if (RandomUtil.range(0, 100) < 33) {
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
                                        if (level == 3) {
                                            // In any mode but 0, hostageState moves past 1 here.
                                            // In mode 0 it stays at 1, and the message at the top
                                            // of the frame repeats while it does.
                                            if (hostageState == 1) {
                                                if (gameMode != 0) {
                                                    hostageState++;
                                                }
                                                actor.active = false;
                                                spawnRequested = true;
                                            }
                                            if (missionPhase == 1) {
                                                // Once the headshot action is set, none of the hurt,
                                                // walk or shoot handling runs. Only the end of that
                                                // animation is watched, and it fails the mission.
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
                                                        if (frameCount % 30 == 15 && RandomUtil.range(0, 30) < 20) {
                                                            actor.setAction(Actor.ACTION_BOSS_SHOOT);
                                                        }
                                                        // Damage is dealt on frame 1 of the shoot animation.
                                                        // Setting attacking moves the next frames into the
                                                        // finished-wait branch, so each shot hits at most
                                                        // once.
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
                                            // After the boss dies, its death pose is re-applied
                                            // every frame.
                                            if (missionPhase == 2) {
                                                actor.setAction(Actor.ACTION_BOSS_DIE);
                                            }
                                        }
                                        // On level 2 the type 23 actor only idles.
                                        if (level == 2) {
                                            actor.setAction(0);
                                        }
                                    }
                                    if (actor.type == 21) {
                                        if (!actor.attacking) {
                                            actor.setAction(0);
                                            if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 4) {
                                                actor.attacking = true;
                                                if (RandomUtil.range(0, 100) < 33) {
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
                                        if (level == 1) {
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
                                                    // Clearing gunmanActive lets the escort move again
                                                    // and restarts the gunman timer.
                                                    gunmanActive = false;
                                                }
                                            } else {
                                                // The gunman's behavior is re-rolled every 80
                                                // frames. Its alert tiers are ≤ 25 patrol, 26–50
                                                // alert (behavior ≥ 15) or hide, and > 50 aim and
                                                // shoot.
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = RandomUtil.range(0, 30);
                                                }
                                                if (alertLevel <= 25) {
                                                    if (!actor.attacking) {
                                                        actor.patrol(actor.direction);
                                                        // The calm gunman turns back left at x 300 and right
                                                        // below x 50.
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
                                                            if (level == 0) {
                                                                actor.setAction(Actor.ACTION_CROUCH);
                                                            } else {
                                                                actor.setAction(Actor.ACTION_STAND_AIM);
                                                            }
                                                            if (frameCount % 20 == 10 && RandomUtil.range(0, 30) < 20) {
                                                                actor.attacking = true;
                                                                if (RandomUtil.range(0, 100) < 25) {
                                                                    hitPlayer(11);
                                                                }
                                                            }
                                                        } else {
                                                            if (actor.behavior < 20) {
                                                                actor.setAction(Actor.ACTION_STAND_AIM);
                                                            } else {
                                                                actor.setAction(Actor.ACTION_RUN);
                                                            }
                                                            if (frameCount % 20 == 10 && RandomUtil.range(0, 30) < 20) {
                                                                actor.attacking = true;
                                                                if (RandomUtil.range(0, 100) < 25) {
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
                                        if (level == 2) {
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
                                                    // targetsAlive.
                                                    targetsAlive[2] = false;
                                                }
                                            } else {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = RandomUtil.range(0, 30);
                                                }
                                                if (alertLevel <= 50) {
                                                    if (actor.x > actor.homeX) {
                                                        actor.patrol(2);
                                                        actor.setAction(Actor.ACTION_WALK);
                                                    } else {
                                                        actor.setAction(Actor.ACTION_LOOK);
                                                        actor.moveDir((byte) 2);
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
                                                        // Aggressive level 2 type 5 actors shoot only at x
                                                        // 36 or more, and patrol from homeX − 1 to homeX +
                                                        // 16.
                                                        if (actor.x >= 36 && frameCount % 10 == 0 && RandomUtil.range(0, 30) < 20) {
                                                            actor.attacking = true;
                                                            if (RandomUtil.range(0, 100) < 33) {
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
                                    if (actor.type == 6 && level == 2) {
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
                                                // The two type 6 targets are told apart only by
                                                // their y (192 or 280) when death finishes. One
                                                // dying at any other y clears no flag.
                                                if (actor.y == 192) {
                                                    targetsAlive[0] = false;
                                                }
                                                if (actor.y == 280) {
                                                    targetsAlive[1] = false;
                                                }
                                            }
                                        } else {
                                            if (frameCount % 80 == 40) {
                                                actor.behavior = RandomUtil.range(0, 30);
                                            }
                                            // Type 6 uses < 50 and ≥ 50, one point earlier than
                                            // the ≤ 50 / > 50 split used by type 5.
                                            if (alertLevel < 50) {
                                                if (actor.x < actor.homeX) {
                                                    actor.patrol(3);
                                                    actor.setAction(Actor.ACTION_RUN);
                                                } else {
                                                    actor.setAction(Actor.ACTION_WAIT);
                                                    actor.moveDir((byte) 2);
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
                                                    // Type 6 shoots only at x 251 or less, and patrols
                                                    // within 5 pixels of homeX.
                                                    if (actor.x <= 251 && frameCount % 10 == 0 && RandomUtil.range(0, 30) < 20) {
                                                        actor.attacking = true;
                                                        if (RandomUtil.range(0, 100) < 33) {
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
                                    // Cover actors move only while a transition is in flight. The
                                    // step is 11 when going into cover and 19 when coming out, and
                                    // level 2 uses the alternate mover.
                                    if (actor.type == 1 && coverMoving) {
                                        if (inCover) {
                                            if (level != 2) {
                                                moveCover(actor, 11);
                                            }
                                            if (level == 2) {
                                                moveCoverAlt(actor, 11);
                                            }
                                        }
                                        if (!inCover) {
                                            if (level != 2) {
                                                moveCover(actor, 19);
                                            }
                                            if (level == 2) {
                                                moveCoverAlt(actor, 19);
                                            }
                                        }
                                    }
                                    if (actor.type == 3) {
                                        if (level == 0) {
                                            if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (RandomUtil.range(0, 100) < 33) {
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
                                        if (level == 1) {
                                            if (alertLevel <= 50) {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = RandomUtil.range(0, 30);
                                                }
                                                // Calm type 3 actors stand when behavior is 10 or
                                                // less and otherwise strafe within 3 pixels of
                                                // homeX. Direction 3 is rightward and 2 leftward, as
                                                // with the player's moves.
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
                                                if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (RandomUtil.range(0, 100) < 33) {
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
                                        if (level == 2) {
                                            if (alertLevel <= 50) {
                                                if (frameCount % 80 == 40) {
                                                    actor.behavior = RandomUtil.range(0, 30);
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
                                                        // While aggressive, level 2 type 3 actors snap to
                                                        // fixed firing columns. x 100 goes to 86, x 70 to
                                                        // 67, x 130 to 159, and x 175 or more to 194.
                                                        actor.x = 86;
                                                    } else {
                                                        actor.x = 67;
                                                    }
                                                } else if (actor.x >= 112 && actor.x < 175) {
                                                    actor.x = 159;
                                                } else if (actor.x >= 175) {
                                                    actor.x = 194;
                                                }
                                                if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (RandomUtil.range(0, 100) < 33) {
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
                                        // In level 1 phases 1–3, type 4 actors stand and shoot. On
                                        // level 0 and in level 1 phase 0 they drift within 1 pixel
                                        // of homeX until alert passes 50.
                                        if (level == 1 && (missionPhase == 1 || missionPhase == 2 || missionPhase == 3)) {
                                            if (!actor.attacking) {
                                                actor.setAction(0);
                                                if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (RandomUtil.range(0, 100) < 33) {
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
                                        if (level == 0 || level == 1 && missionPhase == 0) {
                                            if (alertLevel <= 50) {
                                                if (!actor.attacking) {
                                                    actor.setAction(0);
                                                    if (RandomUtil.range(0, 10) > 5) {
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
                                                if (frameCount % 30 == 15 && RandomUtil.range(0, 10) > 5) {
                                                    actor.attacking = true;
                                                    if (RandomUtil.range(0, 100) < 25) {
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
                                if (objects[i].type == 7) {
                                    Actor escort = objects[i];
                                    escortX = escort.x;
                                    escortY = escort.y;
                                    if (level == 1) {
                                        if (missionPhase == 1) {
                                            if (escort.x < 192) {
                                                escortPastMiddle = false;
                                            } else {
                                                escortPastMiddle = true;
                                            }
                                            // Reaching x 240 ends phase 1. soldierKills is reset
                                            // so phase 2 counts from zero.
                                            if (escort.x >= 240) {
                                                missionPhase = 2;
                                                showMessage(1, 2);
                                                messagePending = true;
                                                soldierKills = 0;
                                            }
                                            boolean threatened = false;
                                            // The escort cowers while any of the nine spawn slots
                                            // is occupied or a gunman is alive. Otherwise it runs
                                            // outside x 30–190 and walks inside it.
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
                                        if (missionPhase == 2) {
                                            escort.run(3);
                                            escort.setAction(Actor.ACTION_RUN_FORWARD);
                                            // In phase 2 the escort runs right and is disabled
                                            // past x 290.
                                            if (escort.x > 290) {
                                                escort.active = false;
                                            }
                                        }
                                        // In phase 3 the escort heads back left (direction 2) and
                                        // ignores the gunman. Passing below x 5 moves to phase 4.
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
                        // An empty magazine forces the reload action every frame until firing is
                        // over. The tip stage moves 0→1 once here, and is shown and moved to 2 in
                        // the tutorial block.
                        if (ammo <= 0 && !firing && !unlimitedAmmo) {
                            if (reloadTipStage == 0) {
                                reloadTipStage = 1;
                            }
                            player.setAction(1);
                        }
                        if (hitsTaken > 1 && hitTipStage == 0) {
                            hitTipStage = 1;
                        }
                        updateCamera();
                        if (level == 0 && tutorial) {
                            if (keyNext && tutorialStep == 0) {
                                tipShown = false;
                                showDialog(0, 0);
                            }
                            // While on tutorial step 1 this dialog is re-issued every 20 ticks, at
                            // remainder 10.
                            if (tutorialStep == 1 && tick % 20 == 10) {
                                tipShown = false;
                                showDialog(0, 1);
                            }
                            // Each tip stage goes 1 (requested) to 2 (shown), so every tutorial
                            // tip is shown only once.
                            if (reloadTipStage == 1) {
                                tipShown = true;
                                reloadTipStage = 2;
                                showDialog(0, 8);
                            }
                            if (ammoTipStage == 1) {
                                tipShown = true;
                                ammoTipStage = 2;
                                ammoTipShown = true;
                                showDialog(0, 9);
                            }
                            if (hitTipStage == 1) {
                                tipShown = true;
                                hitTipStage = 2;
                                hitTipShown = true;
                                showDialog(0, 10);
                            }
                        }
                        // activeWindow is re-rolled once every 100 frames, at remainder 50.
                        if (frameCount % 100 == 50) {
                            activeWindow = RandomUtil.range(0, 3);
                        }
                        if (coverRequested) {
                            coverRequested = false;
                            if (!inCover && !coverChanging && !coverMoving) {
                                inCover = true;
                                coverChanging = true;
                                coverMoving = true;
                            }
                        }
                        // Reload ends when its animation finishes. The magazine is refilled to 5
                        // and input is unlocked, matching the lock taken when reload started.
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
                        // Cover slowly heals: one hit is removed every 70 frames. 5 hits take 350
                        // frames to clear.
                        if (inCover && frameCount % 70 == 0 && hitsTaken > 0) {
                            hitsTaken--;
                        }
                        updateTimers();
                        // Level 2 phase 0 ends only when all seven targetsAlive entries are false.
                        // This block reads indices 0–6.
                        if (level == 2 && missionPhase == 0) {
                            boolean anyAlive = false;
                            for (int k = 0; k < 7; k++) {
                                if (targetsAlive[k]) {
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
                                stageResult = 2;
                            }
                        }
                        if (level == 1) {
                            if (gameMode == 2 && missionPhase == 1 && frameCount % 120 == 60) {
                                // There are nine spawn slots. A slot already occupied skips this
                                // cycle, with no retry until the next one. Cadence is every 120
                                // frames in phase 1, 60 in phase 2 and 80 in phase 3. Mode 2 in
                                // phase 1 never adds the type 26 partner 3 pixels to the right.
                                int slot = RandomUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawn(4, 0, spawnX[slot], spawnY[slot]);
                                }
                            }
                            if (gameMode != 2 && missionPhase == 1) {
                                if (frameCount % 120 == 60) {
                                    int slot = RandomUtil.range(0, 8);
                                    if (!spawnOccupied[slot]) {
                                        spawnOccupied[slot] = true;
                                        spawn(4, 0, spawnX[slot], spawnY[slot]);
                                        if (spawnHasPartner[slot]) {
                                            spawn(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                        }
                                    }
                                }
                                // The gunman timer runs only while the escort is left of x 192 and
                                // no gunman is alive. It keeps its count when paused, and spawns
                                // at (300, 250) on the 181st counted frame.
                                if (!escortPastMiddle && !gunmanActive) {
                                    gunmanTimer++;
                                    if (gunmanTimer > 180) {
                                        gunmanActive = true;
                                        spawn(5, 0, 300, 250);
                                        gunmanTimer = 0;
                                    }
                                }
                            }
                            if (missionPhase == 2 && frameCount % 60 == 30) {
                                int slot = RandomUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawn(4, 0, spawnX[slot], spawnY[slot]);
                                    if (spawnHasPartner[slot]) {
                                        spawn(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                    }
                                }
                            }
                            if (missionPhase == 3 && frameCount % 80 == 40) {
                                int slot = RandomUtil.range(0, 8);
                                if (!spawnOccupied[slot]) {
                                    spawnOccupied[slot] = true;
                                    spawn(4, 0, spawnX[slot], spawnY[slot]);
                                    if (spawnHasPartner[slot]) {
                                        spawn(26, 0, spawnX[slot] + 3, spawnY[slot]);
                                    }
                                }
                            }
                        }
                        if (hitTimer > 0) {
                            hitTimer--;
                        }
                        // A hit is counted only on the frame the countdown passes through 5. With
                        // hitTimer at 8 the frames run 7, 6, 5 and the hit lands on the third.
                        // Shake holds at 5 and 4, and the flash lasts until 0. A timer started at
                        // 5 or below is decremented first and never adds to hitsTaken.
                        if (hitTimer == 5) {
                            hitFlash = true;
                            hitShake = true;
                            hitsTaken++;
                        }
                        if (hitTimer <= 3) {
                            hitShake = false;
                        }
                        if (hitTimer <= 0) {
                            hitTimer = 0;
                            hitFlash = false;
                        }
                        // 依準心位置判斷所在區域
                        if (level == 0) {
                            // Later tests win where rectangles overlap. If none match, zone keeps
                            // its previous value.
                            if (inTileRect(0, 0, 7, 4)) {
                                zone = 1;
                            }
                            if (inTileRect(0, 11, 7, 18)) {
                                zone = 2;
                            }
                            if (inTileRect(0, 5, 7, 10)) {
                                zone = 3;
                            }
                            if (inTileRect(13, 13, 19, 18)) {
                                zone = 4;
                            }
                            if (inTileRect(14, 8, 19, 12)) {
                                zone = 5;
                            }
                            if (inTileRect(8, 0, 19, 7)) {
                                zone = 6;
                            }
                            if (inTileRect(8, 12, 12, 18)) {
                                zone = 7;
                            }
                            if (inTileRect(8, 8, 13, 11)) {
                                zone = 8;
                            }
                        }
                        if (level == 1) {
                            if (inRect(0, 0, 107, 103)) {
                                zone = 1;
                            }
                            if (inRect(107, 0, 228, 103)) {
                                zone = 2;
                            }
                            if (inRect(0, 103, 107, 208)) {
                                zone = 3;
                            }
                            if (inRect(107, 103, 228, 208)) {
                                zone = 4;
                            }
                            // Zones 5 and 6 overlap at x ≥ 228, y ≥ 208, and zone 6 wins there
                            // because it is tested last.
                            if (inRect(0, 208, 320, 320)) {
                                zone = 5;
                            }
                            if (inRect(228, 0, 320, 320)) {
                                zone = 6;
                            }
                        }
                        if (level == 2) {
                            // Unlike the other levels, this chain always assigns a zone, with 3 as
                            // the fallback.
                            if (inRect(44, 190, 115, 280)) {
                                zone = 1;
                            } else if (inRect(115, 140, 225, 280)) {
                                zone = 2;
                            } else {
                                zone = 3;
                            }
                        }
                        // While a cover transition is running, all movement, fire and cover keys
                        // are ignored. coverFrame is only zeroed when none is running.
                        if (coverChanging) {
                            if (inCover) {
                                hideInCover();
                            }
                            if (!inCover) {
                                leaveCover();
                            }
                        } else {
                            coverFrame = 0;
                            // The cover key does nothing in mode 2. On level 3 it only raises the
                            // ten-frame warning.
                            if (keyCover && gameMode != 2) {
                                clearKeys();
                                if (level == 3) {
                                    warningShown = true;
                                    warningTimer = 10;
                                } else {
                                    // Entering and leaving cover are tested one after the other.
                                    // Entering sets coverChanging and coverMoving, so the leave
                                    // test below cannot undo it in the same frame.
                                    if (!inCover && !coverChanging && !coverMoving) {
                                        inCover = true;
                                        coverChanging = true;
                                        coverMoving = true;
                                    }
                                    // This runs only when the block above did not, because that
                                    // block sets the transition flags. It leaves cover when no
                                    // transition is running.
                                    if (inCover && !coverChanging && !coverMoving) {
                                        inCover = false;
                                        coverChanging = true;
                                        coverMoving = true;
                                    }
                                }
                            } else if (keyUp && !inCover) {
                                // moveBoost is a static shared by all actors. It is set to 3 while
                                // a direction is held, then drops by one per idle frame down to 0.
                                Actor.moveBoost = 3;
                                player.moveDir((byte) 0);
                                if (isAtEdge(player)) {
                                    scrollView(0);
                                }
                            } else if (keyDown && !inCover) {
                                Actor.moveBoost = 3;
                                player.moveDir((byte) 1);
                                if (isAtEdge(player)) {
                                    scrollView(1);
                                }
                            } else if (keyLeft) {
                                Actor.moveBoost = 3;
                                player.moveDir((byte) 2);
                                if (isAtEdge(player)) {
                                    scrollView(2);
                                }
                            } else if (keyRight) {
                                Actor.moveBoost = 3;
                                player.moveDir((byte) 3);
                                if (isAtEdge(player)) {
                                    scrollView(3);
                                }
                            } else if (keyFire && !firing && !inCover) {
                                clearKeys();
                                // With no ammo the fire key is consumed and nothing else happens.
                                if (ammo > 0) {
                                    recoil = 0;
                                    firing = true;
                                    // Each shot raises alert by 25, and enemies read it in tiers.
                                    // After one shot (25) the level 1 gunman still patrols. After
                                    // two (50) it only stands alert or hides, while level 2 type 6
                                    // actors (threshold < 50) already shoot. From the third shot
                                    // (75) every tier is aggressive.
                                    alertLevel += 25;
                                    // With unlimited ammo the count never falls, so the forced
                                    // empty-magazine reload above is never reached.
                                    if (!unlimitedAmmo) {
                                        ammo--;
                                    }
                                    player.setAction(2);
                                    boolean blocked = false;
                                    // Blockers are checked first. If any blocker covers the
                                    // crosshair point, no target takes damage, yet ammo, alert,
                                    // sound and vibration are still spent.
                                    for (int k = 0; k < objectCount; k++) {
                                        if (objects[k].type == 11 || objects[k].type == 14 || objects[k].type == 15
                                                || objects[k].type == 27 || objects[k].type == 29) {
                                            if (objects[k].hitTest(player.x, player.y, 0)) {
                                                blocked = true;
                                            }
                                            if (objects[k].hitTest(player.x, player.y, 1)) {
                                                blocked = true;
                                            }
                                        }
                                    }
                                    if (!blocked) {
                                        for (int k = 0; k < objectCount; k++) {
                                            if (objects[k].type == 5 || objects[k].type == 6 || objects[k].type == 22) {
                                                // Region 0 is the head and region 1 the body. They
                                                // are tested independently, so a point inside both
                                                // deals 5 plus the weapon damage and still counts as
                                                // a headshot.
                                                if (objects[k].hitTest(player.x, player.y, 0)) {
                                                    objects[k].hit = true;
                                                    objects[k].hp -= 5;
                                                    headshots++;
                                                    if (objects[k].type == 5) {
                                                        // The effect is drawn above the actor's origin: 80
                                                        // pixels for type 5, 60 for types 6 and 22.
                                                        addHeadshotEffect(objects[k].x, objects[k].y - 80);
                                                    }
                                                    if (objects[k].type == 6) {
                                                        addHeadshotEffect(objects[k].x, objects[k].y - 60);
                                                    }
                                                    if (objects[k].type == 22) {
                                                        addHeadshotEffect(objects[k].x, objects[k].y - 60);
                                                    }
                                                }
                                                if (objects[k].hitTest(player.x, player.y, 1)) {
                                                    objects[k].hit = true;
                                                    objects[k].hp -= weaponDamage[weaponIndex];
                                                }
                                            }
                                            if (objects[k].type == 23) {
                                                // A head hit on type 23 does no damage. It switches
                                                // to the headshot action, which stops the boss logic
                                                // above and fails the mission when its animation
                                                // ends. A body hit always removes exactly 1 hp,
                                                // whatever the weapon.
                                                if (objects[k].hitTest(player.x, player.y, 0)) {
                                                    objects[k].hit = true;
                                                    objects[k].setAction(Actor.ACTION_BOSS_HEADSHOT);
                                                }
                                                if (objects[k].hitTest(player.x, player.y, 1)) {
                                                    objects[k].hit = true;
                                                    objects[k].hp--;
                                                }
                                            }
                                        }
                                    }
                                    updateSound(2);
                                    iApp.vibrate(500);
                                    // tick is zeroed at the shot. Firing ends on the frame tick
                                    // equals 20, and recoil climbs from 0 to a cap of 4 meanwhile.
                                    tick = 0;
                                }
                            } else if (Actor.moveBoost > 0) {
                                Actor.moveBoost--;
                            } else {
                                Actor.moveBoost = 0;
                            }
                        }
                        if (firing) {
                            if (recoil < 4) {
                                recoil++;
                            } else {
                                recoil = 4;
                            }
                            if (tick == 20) {
                                firing = false;
                            }
                        }
                        break;
                    } catch (Exception e1) {
                        System.out.println("@-----error-----@");
                        return;
                    }
                }
            // States 12, 19 and 23 have no per-frame logic.
            case 12:
                return;
            case 15:
                if (keySoftRight) {
                    clearKeys();
                    setState(16);
                    return;
                }
                break;
            case 16:
                if (menuPage == 0) {
                    if (keyUp) {
                        clearKeys();
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = Texts.menuItems.length - 1;
                        }
                    }
                    if (keyDown) {
                        clearKeys();
                        menuIndex++;
                        if (menuIndex > Texts.menuItems.length - 1) {
                            menuIndex = 0;
                        }
                    }
                    // Soft right resumes play, but a select press on the same frame is still
                    // handled below.
                    if (keySoftRight) {
                        setState(11);
                    }
                    if (!keySoftLeft && !keyFire) {
                        break;
                    }
                    clearKeys();
                    // Menu entries: 0 resume, 1 state 35, 2 state 15, 3 settings, 4 the quit
                    // confirmation page.
                    switch (menuIndex) {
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
                            confirmIndex = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Confirmation page: soft left quits to state 1, soft right returns to the menu
                // list.
                if (menuPage == 1) {
                    if (keySoftLeft) {
                        clearKeys();
                        confirmIndex = 0;
                        enterState(1);
                    }
                    if (keySoftRight) {
                        clearKeys();
                        menuPage = 0;
                        return;
                    }
                }
                break;
            case 18:
                // Text auto-scrolls 10 pixels per frame at 22 pixels per line, and only when it is
                // taller than the screen less 20. With 10 lines, 198 exceeds 108 on a 128-pixel
                // screen, so it scrolls until clamped at −176.
                if ((scrollText.length - 1) * 22 > screenHeight - 20) {
                    scrollOffset -= 10;
                    if (scrollOffset < -((scrollText.length - 2) * 22)) {
                        scrollOffset = -((scrollText.length - 2) * 22);
                    }
                }
                if (keySoftRight) {
                    clearKeys();
                    return;
                }
                break;
            case 19:
                return;
            case 21:
                // Counts down, then unlocks input and returns to state 1.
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
                if (keyUp) {
                    clearKeys();
                    settingsIndex--;
                    // Settings has two rows that wrap: 0 is sound, 1 is vibration. Soft left
                    // toggles the selected one.
                    if (settingsIndex < 0) {
                        settingsIndex = 1;
                    }
                }
                if (keyDown) {
                    clearKeys();
                    settingsIndex++;
                    if (settingsIndex > 1) {
                        settingsIndex = 0;
                    }
                }
                if (keySoftRight) {
                    clearKeys();
                    setState(16);
                }
                if (keySoftLeft) {
                    clearKeys();
                    if (settingsIndex == 0) {
                        soundOn = !soundOn;
                    }
                    if (settingsIndex == 1) {
                        vibrationOn = !vibrationOn;
                        return;
                    }
                }
                break;
            case 30:
                updateMessage();
                return;
            case 35:
                if (keySoftRight) {
                    clearKeys();
                    setState(16);
                    return;
                }
                break;
            case 42:
                // Soft left starts the tutorial with unlimited ammo. Soft right starts normal play
                // with ammo counted.
                if (keySoftLeft) {
                    clearKeys();
                    messagePending = false;
                    tutorial = true;
                    unlimitedAmmo = true;
                    setState(11);
                }
                if (keySoftRight) {
                    clearKeys();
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
}
