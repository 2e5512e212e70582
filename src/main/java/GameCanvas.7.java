import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Game canvas that also runs the loop; several fields are static and so shared across instances
 * and with other classes.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private int panelWidth = 128;

    private static boolean initialized = false;

    private String[] helpLines = null;

    private String[] aboutLines = null;

    private String[] creditLines = null;

    private int scene = 0;

    private int scrollOffset = 0;

    public boolean soundEnabled;

    public static boolean busy = false;

    public static int stage = 0;

    private static int unlockedStage = 0;

    private int menuIndex;

    private int lineIndex;

    private String[] dialogLines;

    private int tileSize;

    public static Font font;

    public static int windowStep = 0;

    private static int frameTick = 0;

    protected static boolean actionHeld = false;

    private static boolean confirmHeld = false;

    private static boolean skipHeld = false;

    private boolean flagE;

    private boolean finished;

    private int countH;

    private Actor player;

    private boolean minigameDone;

    private int chargeLevel;

    private int gaugeFill1;

    private int cameraY;

    private String[] summaryLines;

    private boolean[] stageUnlocked;

    private int selectIndex;

    private int score;

    private boolean pendingSpecial;

    private int windowHeight;

    private boolean windowOpened;

    private int blinkTimer;

    private int idlePick;

    private static boolean resumeOnShow = false;

    private static boolean restoreSound = false;

    private static boolean scoreTimer = false;

    private boolean bossStarted;

    private int levelId;

    private int mapVariant;

    private boolean eventActive;

    private boolean quickPlay;

    private int bonusStage;

    private int bonusStep;

    private int bonusItems;

    private int minigameScore;

    static boolean busyFlag = false;

    private boolean[] enemySlots;

    private int minigameType;

    private int visitCount;

    private int eliteKills;

    private int kills;

    private int minigameExit;

    private int eventMode;


    private void updateEvent() {
        blinkTimer++;
        // blinkTimer cycles from 0 to 120 and wraps.
        if (blinkTimer > 120) {
            blinkTimer = 0;
        }
        if (!windowOpened) {
            // the message window grows in steps until it is fully open
            if (windowStep == 0) {
                windowHeight = 32;
            }
            if (windowStep == 1) {
                windowHeight = 48;
            }
            if (windowStep == 2) {
                windowHeight = 64;
            }
            // Only the last step marks the window open, and the event input below runs only after
            // that.
            if (windowStep == 3) {
                windowHeight = 128;
                windowOpened = true;
            }
            if (eventMode == 1 && GameData.sceneTexts[stage][scene] != "X") {
                // Scene text is wrapped to width 80 for the summary window.
                summaryLines = MathUtil.wrapText(GameData.sceneTexts[stage][scene], 80);
            }
            if (eventMode == 2 && GameData.sceneTexts[1][4] != "X") {
                summaryLines = MathUtil.wrapText(GameData.sceneTexts[1][4], 80);
                return;
            }
        } else {
            if (eventMode == 0) {
                // Dialog pages show two lines at a time, so the end is reached when the pair
                // starting at lineIndex covers the last line; with 6 lines the pages start at 0, 2
                // and 4, and 4 + 1 >= 5 ends it.
                if (lineIndex + 1 >= dialogLines.length - 1) {
                    if (confirmHeld || actionHeld) {
                        clearKeyStates();
                        lineIndex = 0;
                        if (quickPlay) {
                            eventActive = false;
                            quickPlay = false;
                            setState(1);
                            return;
                        }
                        if (stage == 0 && scene == 0) {
                            if (pendingSpecial) {
                                pendingSpecial = false;
                                setPlayState(42);
                                return;
                            }
                            eventActive = false;
                            setPlayState(11);
                            return;
                        }
                        if (stage == 1 && scene == 0) {
                            eventActive = false;
                            setPlayState(11);
                            return;
                        }
                        if (stage == 0 && scene == 2) {
                            eventActive = false;
                            // stage is raised before the flag is set, so the flag set is the one
                            // for the next stage; stageUnlocked needs a slot past the finished
                            // stage.
                            stage++;
                            stageUnlocked[stage] = true;
                            unlockedStage = stage;
                            saveProgress();
                            selectIndex = 1;
                            setState(5);
                            return;
                        }
                        if (stage == 1 && scene == 4) {
                            eventActive = false;
                            setState(41);
                            return;
                        }
                        if (stage == 2 && scene == 1) {
                            // The minigame state is reset before entering state 7: a random type,
                            // score 0 and not done.
                            minigameType = MathUtil.randomRange(0, 3);
                            minigameScore = 0;
                            eventActive = false;
                            minigameDone = false;
                            setState(7);
                            return;
                        }
                        if (stage == 2 && scene == 2) {
                            eventActive = false;
                            setState(41);
                            return;
                        }
                        // quickPlay has already returned above, so every remaining scene outside
                        // stage 3 goes straight back to play.
                        if (stage != 3 || quickPlay) {
                            eventActive = false;
                            setPlayState(11);
                            return;
                        }
                        if (scene == 0) {
                            // visitCount 1 is tested before 0 so one pass raises it only once; in
                            // the other order a 0 would become 1 and then match the second test
                            // too.
                            if (visitCount == 1) {
                                visitCount++;
                                eventActive = false;
                                setPlayState(11);
                            }
                            if (visitCount == 0) {
                                visitCount++;
                                eventActive = false;
                                setPlayState(11);
                            }
                        }
                        if (scene == 1) {
                            eventActive = false;
                            setPlayState(11);
                        }
                        if (scene == 2) {
                            eventActive = false;
                            setState(41);
                            return;
                        }
                    }
                } else if (confirmHeld || actionHeld) {
                    clearKeyStates();
                    lineIndex += 2;
                }
                return;
            }
            if (skipHeld) {
                clearKeyStates();
                if (quickPlay) {
                    if (eventMode == 2) {
                        // Quick play on a mode 2 event pays for kills only, without the item
                        // bonus.
                        score += (kills - eliteKills) * 60 + eliteKills * 160;
                    }
                    eventActive = false;
                    setState(1);
                    return;
                }
                if (stage == 0 && scene == 2 || stage == 1 && scene == 4 || stage == 2 && scene == 2 || stage == 3 && scene == 2) {
                    // Score for a finished stage is 60 per normal kill, 160 per elite kill and 10
                    // per bonus item; 5 kills with 2 elite and 3 items give 3*60 + 2*160 + 3*10 =
                    // 530.
                    score += (kills - eliteKills) * 60 + eliteKills * 160 + bonusItems * 10;
                    eventActive = false;
                    eventMode = 1;
                    selectIndex = 0;
                    setState(5);
                } else if (stage == 2 && scene == 1) {
                    minigameType = MathUtil.randomRange(0, 3);
                    minigameDone = false;
                    minigameScore = 0;
                    eventActive = false;
                    minigameExit = 2;
                    setState(7);
                }
                // quickPlay returned earlier, so this covers all of stage 3: scene 0 counts its
                // first visit, and only scene 1 goes on to the play switch below.
                if (stage == 3 && !quickPlay) {
                    if (scene == 0 && visitCount == 0) {
                        visitCount++;
                        eventActive = false;
                        setPlayState(11);
                    }
                    if (scene != 1) {
                        return;
                    }
                }
                eventActive = false;
                setPlayState(11);
            }
        }
    }

    private void updateChaser(Actor actor) {
        if (actor.hit) {
            if (actor.anim != Actor.ANIM_DEAD) {
                actor.setAnim(Actor.ANIM_HURT);
            }
            if (actor.anim == Actor.ANIM_HURT && actor.sprite.finished) {
                if (actor.hp > 0) {
                    actor.hit = false;
                    actor.setAnim(Actor.ANIM_WALK);
                }
                if (actor.hp <= 0) {
                    kills++;
                    actor.setAnim(Actor.ANIM_DEAD);
                }
            }
            if (actor.anim == Actor.ANIM_DEAD && actor.sprite.finished) {
                actor.hit = false;
                actor.active = false;
                // The row a chaser died on decides which enemySlots entry is freed; other rows
                // free none.
                if (actor.posY == 147) {
                    enemySlots[3] = false;
                }
                if (actor.posY == 280) {
                    enemySlots[4] = false;
                    return;
                }
            }
        } else {
            // mood is rerolled once every 80 ticks, at phase 40.
            if (frameTick % 80 == 40) {
                actor.mood = MathUtil.randomRange(0, 30);
            }
            // Below charge 50 the chaser only walks toward targetX and then waits facing direction
            // 2; from 50 on it paces and attacks.
            if (chargeLevel < 50) {
                if (actor.posX < actor.targetX) {
                    actor.move(3);
                    actor.setAnim(Actor.ANIM_WALK);
                    return;
                }
                actor.setAnim(Actor.ANIM_STAND);
                actor.setFacing((byte) 2);
                return;
            }
            if (chargeLevel >= 50) {
                if (!actor.attacking) {
                    actor.setAnim(Actor.ANIM_WALK);
                    actor.move(actor.direction);
                    // It paces between targetX - 10 and targetX + 2, turning at each edge.
                    if (actor.posX > actor.targetX + 2) {
                        actor.direction = 2;
                    }
                    if (actor.posX < actor.targetX - 10) {
                        actor.direction = 3;
                    }
                    // Attacks start only at posX 170 or less, on every tenth tick, after a random
                    // roll; a further roll below 33 of 100 also calls startExit.
                    if (actor.posX <= 170 && frameTick % 10 == 0 && MathUtil.randomRange(0, 30) < 20) {
                        actor.attacking = true;
                        if (MathUtil.randomRange(0, 100) < 33) {
                            startExit(11);
                            return;
                        }
                    }
                } else {
                    // An attack starts from idle or walk and drops back to idle when the attack
                    // animation ends.
                    if (actor.anim == Actor.ANIM_IDLE || actor.anim == Actor.ANIM_WALK) {
                        actor.setAnim(Actor.ANIM_ATTACK);
                    }
                    if (actor.sprite.finished) {
                        if (actor.anim == Actor.ANIM_ATTACK) {
                            actor.setAnim(Actor.ANIM_IDLE);
                        }
                        actor.attacking = false;
                    }
                }
            }
        }
    }

    private void updateWanderer(Actor actor) {
        if (actor.hit) {
            if (actor.anim != Actor.ANIM_DEAD) {
                actor.setAnim(Actor.ANIM_HURT);
            }
            if (actor.anim == Actor.ANIM_HURT && actor.sprite.finished) {
                if (actor.hp > 0) {
                    actor.hit = false;
                    actor.setAnim(Actor.ANIM_IDLE);
                }
                if (actor.hp <= 0) {
                    kills++;
                    actor.setAnim(Actor.ANIM_DEAD);
                }
            }
            if (actor.anim == Actor.ANIM_DEAD && actor.sprite.finished) {
                actor.active = false;
                actor.hit = false;
                // hp is refilled on death so the actor can become active again at full health.
                actor.hp = actor.maxHp;
                // Only a wanderer on row 280 frees a slot.
                if (actor.posY == 280) {
                    enemySlots[6] = false;
                    return;
                }
            }
        } else {
            if (frameTick % 80 == 40) {
                actor.mood = MathUtil.randomRange(0, 30);
            }
            // Charge bands: up to 25 the wanderer roams or idles, 26 to 50 it only holds an alert
            // or nervous pose, above 50 it paces and attacks.
            if (chargeLevel <= 25) {
                if (!actor.attacking) {
                    if (actor.mood < 25) {
                        if (actor.direction == 2) {
                            actor.setAnim(0);
                        }
                        if (actor.direction == 3) {
                            actor.setAnim(Actor.ANIM_TURN);
                        }
                        actor.move(actor.direction);
                        if (actor.posX > actor.targetX + 10) {
                            actor.direction = 2;
                        }
                        if (actor.posX < actor.targetX - 10) {
                            actor.direction = 3;
                        }
                    }
                    if (actor.mood >= 25) {
                        // idlePick is rerolled every 40 ticks and kept between rerolls: up to 20
                        // rests, 21 to 40 looks around, above 40 stands.
                        if (frameTick % 40 == 20) {
                            idlePick = MathUtil.randomRange(0, 60);
                        }
                        if (idlePick <= 20) {
                            actor.setAnim(Actor.ANIM_IDLE_REST);
                        }
                        if (idlePick > 20 && idlePick <= 40) {
                            actor.setAnim(Actor.ANIM_IDLE_LOOK);
                        }
                        if (idlePick > 40) {
                            actor.setAnim(Actor.ANIM_STAND);
                            return;
                        }
                    }
                }
            } else {
                if (chargeLevel > 25 && chargeLevel <= 50) {
                    if (actor.mood >= 15) {
                        actor.setAnim(Actor.ANIM_ALERT);
                        return;
                    }
                    actor.setAnim(Actor.ANIM_NERVOUS);
                    return;
                }
                if (chargeLevel > 50) {
                    if (!actor.attacking) {
                        actor.setAnim(Actor.ANIM_WALK);
                        if (actor.posX > 120 && frameTick % 20 == 10 && MathUtil.randomRange(0, 30) < 20) {
                            actor.attacking = true;
                            if (MathUtil.randomRange(0, 100) < 33) {
                                startExit(11);
                            }
                        }
                        if (actor.anim == Actor.ANIM_WALK) {
                            actor.move(actor.direction);
                            // The attack-phase pacing window is targetX - 5 to targetX + 15.
                            if (actor.posX > actor.targetX + 15) {
                                actor.direction = 2;
                            }
                            if (actor.posX < actor.targetX - 5) {
                                actor.direction = 3;
                                return;
                            }
                        }
                    } else {
                        if (actor.anim == Actor.ANIM_IDLE || actor.anim == Actor.ANIM_WALK) {
                            actor.setAnim(Actor.ANIM_ATTACK);
                        }
                        if (actor.sprite.finished) {
                            if (actor.anim == Actor.ANIM_ATTACK) {
                                actor.setAnim(Actor.ANIM_IDLE);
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
        // sound is then switched off. restoreSound is never cleared here.
        resumeOnShow = true;
        if (soundEnabled)
            restoreSound = true;
        soundEnabled = false;
    }

    private boolean alignVertical(Actor actor, int targetGridY) {
        // The grid row is posY / tileSize, so tileSize must be non-zero. Call this each frame
        // until it returns true; while off target it points the actor toward the row with vSpeed
        // 32, direction 1 for a larger row and 0 for a smaller one.
        final int currentGridY = actor.posY/tileSize;

        int originalSpeed = actor.vSpeed;
        if (targetGridY > currentGridY) {
            actor.vSpeed = 32;
            actor.direction = 1;
            actor.resetPose(); return false;
        } else if (targetGridY < currentGridY) {
            actor.vSpeed = 32;
            actor.direction = 0;
            actor.resetPose(); return false;
        }
        // On arrival held keys are cleared so input held during the move does not act at once, and
        // bossStarted is reset.
        clearKeyStates();  
        actor.vSpeed = originalSpeed;
        bossStarted = false;
        return true;
    }
    private boolean alignHorizontal(Actor actor, int targetGridX) {
        // Same as alignVertical along x: direction 3 for a larger column, 2 for a smaller one.
        final int currentGridX = actor.posX/tileSize;

        int originalSpeed = actor.hSpeed;
        if (targetGridX > currentGridX) {
            actor.hSpeed = 32;
            actor.direction = 3;
            actor.resetPose(); return false;
        } else if (targetGridX < currentGridX) {
            actor.hSpeed = 32;
            actor.direction = 2;
            actor.resetPose(); return false;
        }
        clearKeyStates();  
        actor.hSpeed = originalSpeed;
        bossStarted = false;
        return true;
    }


    /**
     * Picks mapVariant from the player's position for each stage and level. Bands include the
     * lower bound and exclude the upper; a position outside every band, such as posX 128 or more
     * in stage 0 level 3, keeps the previous value.
     */
    private void updateStageZone() {
        if (stage==0) {
            if (levelId == 3) {
                if (player.posX < 43) { mapVariant = 0; }
                if (player.posX >= 43 && player.posX < 85) { mapVariant = 1; }
                if (player.posX >= 85 && player.posX < 128) { mapVariant = 2; }
            }
            if (levelId == 8) {
                if (player.posX < 160) { mapVariant = 0; }
                if (player.posX >= 160 && player.posX < 192) { mapVariant = 1; }
                if (player.posX >= 192 && player.posX < 224) { mapVariant = 2; }
            }
            if (levelId == 5) {
                if (player.posX < 256) { mapVariant = 0; }
                if (player.posX >= 256 && player.posX < 288) { mapVariant = 1; }
                if (player.posX >= 288 && player.posX < 320) { mapVariant = 2; }
            }
            if (levelId == 4) {
                if (player.posX < 240) { mapVariant = 0; }
                if (player.posX >= 240 && player.posX < 272) { mapVariant = 1; }
                if (player.posX >= 272 && player.posX < 304) { mapVariant = 2; }
            }
        }

        if (stage==1) {
            if (levelId == 1) {
                if (player.posX < 63) { if (player.posY < 39) { mapVariant = 0; } if (player.posY >= 39 && player.posY < 71) { mapVariant = 1; } if (player.posY >= 71) { mapVariant = 2; } }
                if (player.posX >= 63) { if (player.posY < 39) { mapVariant = 3; } if (player.posY >= 39 && player.posY < 71) { mapVariant = 4; } if (player.posY >= 71) { mapVariant = 5; } }
            }
            if (levelId == 2) {
                if (player.posX < 155) { if (player.posY < 39) { mapVariant = 0; } if (player.posY >= 39 && player.posY < 71) { mapVariant = 1; } if (player.posY >= 71) { mapVariant = 2; } }
                if (player.posX >= 155) { if (player.posY < 51) { mapVariant = 3; } if (player.posY >= 51) { mapVariant = 4; } }
            }
            if (levelId == 3) {
                if (player.posY < 155) { if (player.posX < 55) { mapVariant = 0; } if (player.posX >= 55) { mapVariant = 1; } }
                if (player.posY >= 155) { if (player.posX < 55) { mapVariant = 2; } if (player.posX >= 55) { mapVariant = 3; } }
            }
            if (levelId == 4) {
                if (player.posY < 155) { if (player.posX < 170) { mapVariant = 0; } if (player.posX >= 170) { mapVariant = 1; } }
                if (player.posY >= 155) { if (player.posX < 170) { mapVariant = 2; } if (player.posX >= 170) { mapVariant = 3; } }
            }
        }

        if (stage==2) {
            if (levelId == 2) {
                if (player.posY < 216) { mapVariant = 0; }
                if (player.posY >= 216) { mapVariant = 1; }
            }
        }
    }

    /**
     * Tile bounds use 16-pixel tiles and are inclusive at both ends; x1 2 to x2 3 covers posX 32
     * to 63.
     */
    private boolean inTileRect(int x1, int y1, int x2, int y2) { if (player.posX / 16 >= x1 && player.posX / 16 <= x2 && player.posY / 16 >= y1 && player.posY / 16 <= y2) { return true; } return false; }
    /**
     * Pixel bounds include the lower edge and exclude the upper one.
     */
    private boolean inPixelRect(int x1, int y1, int x2, int y2) { if (player.posX >= x1 && player.posX < x2 && player.posY >= y1 && player.posY < y2) { return true; } return false; }

    private void raiseGauge() {
        if (stage==2) {
            // Steps of 12 reach the cap of 48 in four calls (0, 12, 24, 36, 48), and the call that
            // finds the cap clears scoreTimer. A value such as 40 first goes to 52 and is clamped
            // to 48 on the next call.
            if (gaugeFill1 >= 48) { gaugeFill1 = 48; scoreTimer = false; }
            // The return sits outside the if, so stage 2 always stops here and never touches
            // cameraY.
            if (gaugeFill1 < 48) gaugeFill1+=12; return;
        }
        if (stage!=2) {
            if (cameraY >= 48) { cameraY = 48; scoreTimer = false; }
            if (cameraY < 48) cameraY+=12;
        }
    }

    private void lowerGauge() {
        if (stage==2) {
            // Mirror of raiseGauge: four steps of 12 take 48 down to 0, and the call that finds 0
            // clears scoreTimer.
            if (gaugeFill1 <= 0) { gaugeFill1 = 0; scoreTimer = false; }
            if (gaugeFill1 > 0) gaugeFill1-=12; return;
        }
        if (stage!=2) {
            if (cameraY <= 0) { cameraY = 0; scoreTimer = false; }
            if (cameraY > 0) {
                cameraY-= 12;
            }
        }
    }

    private void resetPosition( int move) {
        if (!busyFlag) {
            // Without busyFlag only countH is set, to the same 11 that startExit uses.
            countH = 11;
            return;
        }
        // The effect appears on row 11 at a random x offset from the player, or in stage 2 on
        // column 11 at a random y offset.
        if (stage!=2) spawnSparkEffect(player.posX + MathUtil.randomInt(54),11*tileSize);
        if (stage==2) spawnSparkEffect(11*tileSize,player.posY + MathUtil.randomInt(70));
        countH = 0; flagE = false; finished = false;
    }

    private void startExit(int move) {
        countH = 11; flagE = true; finished = true;
    }

    private void updateProgress() {
        // bonusStep only moves from 0 to 1, once the charge passes 50 during bonus stage 2.
        if (chargeLevel > 50 && bonusStage == 2 && bonusStep == 0) { bonusStep = 1; }
        // While busyFlag is set the charge drops 4 every 15 ticks and is floored at 0, so a full
        // 100 drains in 25 drops, 375 ticks.
        if (!busyFlag) {
        // Below 25 the charge rises one point per 50 ticks, then one per 10 ticks up to 100: 0 to
        // 25 takes 1250 ticks and 25 to 100 another 750.
        if (chargeLevel < 25) { if (frameTick%50==25) chargeLevel++; }
        else { if (frameTick%10==5) chargeLevel++; }
        if (chargeLevel >= 100) { chargeLevel = 100; return; }
        } else { if (frameTick%15==5) chargeLevel-=4; if (chargeLevel <= 0) { chargeLevel = 0; return; } }
    }
}
