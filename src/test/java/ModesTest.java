/*
 * Drives the headless game by key presses through classic and death mode, and checks each mode's
 * clock, hit rule and victory points on the result column. The helpers chain together: mode() goes
 * from the main menu to a mode screen, classic() and startPlay() carry on into play, and sheet()
 * waits for the result column and reads the failure flag. Where reaching a state by play would
 * take minutes, a test writes game fields such as timeLeft, kills or hitsTaken, and the game's own
 * logic then reacts to them. Every test ends back at the main menu, which is where menu() waits
 * for the next test, and the @After hook fails any test during which the game raised an exception.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J24 classic mode, J25 death mode, J23 their result screens, and the failure rule of each mode. */
public class ModesTest {

    /**
     * Runs after each test, so a game exception raised during any of that test's steps fails that
     * test.
     */
    @After
    public void noExceptionFromTheGame() {
        GameDriver.assertNoGameException();
    }

    /**
     * Holds once the game is in sub-state 30 and its window has finished opening; sheet() polls
     * it.
     */
    static final GameDriver.Condition SHEET = new GameDriver.Condition() {
        public boolean holds() throws Exception {
            return GameDriver.subState() == 30 && GameDriver.flag("windowOpened");
        }
    };

    /** Waits until the result column is fully open (it takes no key before), and checks the outcome. */
    static void sheet(boolean failed) throws Exception {
        GameDriver.waitFor("result column", SHEET, 20000);
        // The same column appears for both a failure and a victory, so only missionFailed tells
        // them apart.
        assertEquals(failed, GameDriver.flag("missionFailed"));
    }

    /**
     * Reuses the running game when there is one, so the tests in this class share a single game;
     * either way, it returns only once the main menu screen is showing.
     */
    static void menu() throws Exception {
        if (GameDriver.canvas == null) {
            GameDriver.toMainMenu();
        }
        GameDriver.waitScreen(2);
    }

    /** Main menu → play modes → the given mode row → OK. */
    static void mode(int row) throws Exception {
        menu();
        GameDriver.press(GameDriver.OK);
        // Row 1 is classic mode and row 2 is death mode, as the callers pass them.
        GameDriver.press(GameDriver.DOWN, row);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(6);
    }

    /** Classic mode, stage 0, AWM: up to play after the hint column. */
    static void classic() throws Exception {
        mode(1);
        // The first OK picks stage 0 (shopState goes from 0 to 1) and the second confirms it;
        // classicStageSelectClockAndTimeout walks through the same two steps with assertions.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        startPlay();
    }

    static void startPlay() throws Exception {
        // The hint column before play comes through the same sheet and must not count as a
        // failure; ZERO closes it, and play runs in sub-state 11.
        sheet(false);
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitSub(11);
    }

    /** One enemy shot: the game's own hit countdown, as an enemy shot starts it. */
    static void hit() throws Exception {
        // Setting the countdown to 11 imitates the start of an enemy shot. Ten frames let it run
        // down so that the game counts the hit itself; this is how hitsTaken goes from a set 5 to
        // 6 in failureRuleOfEachMode.
        GameDriver.set("hitTimer", Integer.valueOf(11));
        GameDriver.frames(10);
    }

    @Test
    public void classicStageSelectClockAndTimeout() throws Exception {
        mode(1);
        assertEquals(0, GameDriver.intField("shopState"));
        // Stage 1 is locked at the start, so choosing it with DOWN then OK leaves shopState at 0.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("locked stage 1 cannot be chosen", 0, GameDriver.intField("shopState"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.OK);
        assertEquals(1, GameDriver.intField("shopState"));
        GameDriver.press(GameDriver.OK);
        startPlay();
        assertEquals(1, GameDriver.intField("gameMode"));
        assertEquals(0, GameDriver.intField("stage"));
        // The clock may already have ticked while the hint column closed, so the check accepts any
        // value from 115 to 120.
        int t = GameDriver.intField("timeLeft");
        assertTrue("clock starts at 120: " + t, t <= 120 && t >= 115);
        // 45 frames of play must take at least 2 off timeLeft.
        GameDriver.frames(45);
        assertTrue(GameDriver.intField("timeLeft") <= t - 2);
        int score = GameDriver.intField("score");
        GameDriver.set("timeLeft", Integer.valueOf(1)); // setup: saves two minutes of waiting
        sheet(true);
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitScreen(2);
        // A timeout adds no points: the score after leaving the sheet equals the score read before
        // the timeout.
        assertEquals(score, GameDriver.intField("score"));
    }

    @Test
    public void classicClockRunsInTheScopeAndItsTimeoutClosesTheScope() throws Exception {
        classic();
        // ONE opens the scope (screen 25). The clock must keep running there, and its timeout must
        // close the scope into a failure sheet.
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        int t = GameDriver.intField("timeLeft");
        GameDriver.frames(45);
        assertEquals(25, GameDriver.screen());
        assertTrue(GameDriver.intField("timeLeft") <= t - 2);
        GameDriver.set("timeLeft", Integer.valueOf(1)); // setup: saves two minutes of waiting
        sheet(true);
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitScreen(2);
    }

    @Test
    public void deathModeEndsOnTheFirstHit() throws Exception {
        mode(2);
        GameDriver.press(GameDriver.OK);
        startPlay();
        // Death mode begins on stage 1 at mission phase 1, whereas classic() begins on stage 0.
        assertEquals(1, GameDriver.intField("stage"));
        assertEquals(1, GameDriver.intField("missionPhase"));
        // In play, THREE enters cover (see PlayTest), but in death mode inCover must stay false.
        GameDriver.press(GameDriver.THREE);
        GameDriver.frames(5);
        assertFalse("no cover in death mode", GameDriver.flag("inCover"));
        // setup: two kills, one a headshot, instead of minutes of scope play
        GameDriver.set("kills", Integer.valueOf(2));
        GameDriver.set("headshotCount", Integer.valueOf(1));
        int score = GameDriver.intField("score");
        hit();
        sheet(true);
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitScreen(2);
        // Even a failed death run scores: leaving the sheet adds exactly 220 (written as 60 + 160)
        // to the score read before the hit, given the two kills and one headshot set above.
        assertEquals(score + 60 + 160, GameDriver.intField("score"));
    }

    @Test
    public void classicVictorySheetAddsPointsAndReturnsToStageSelect() throws Exception {
        classic();
        // setup: phase 0 done and all enemies of chapter 0 killed in the scope
        GameDriver.set("missionPhase", Integer.valueOf(1));
        // A new boolean[10] is all false, so every enemy slot reads as dead.
        GameDriver.set("enemyAlive", new boolean[10]);
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        // A second ONE leaves the scope. With the phase done and no enemy alive, the stage ends on
        // a victory sheet and missionPhase moves to 2.
        GameDriver.press(GameDriver.ONE);
        sheet(false);
        assertEquals(2, GameDriver.intField("missionPhase"));
        int score = GameDriver.intField("score");
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitScreen(6);
        assertEquals("back to the stage select", 0, GameDriver.intField("shopState"));
        // Victory adds 10 points for each remaining unit of the clock; with timeLeft 80, for
        // example, the score would rise by 800.
        assertEquals(score + 10 * GameDriver.intField("timeLeft"), GameDriver.intField("score"));
        // RSK on the stage select returns to the main menu.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(2);
    }

    @Test
    public void failureRuleOfEachMode() throws Exception {
        classic();
        GameDriver.set("hitsTaken", Integer.valueOf(5)); // setup: five hits taken
        hit();
        sheet(true); // classic: the 6th hit fails
        GameDriver.press(GameDriver.ZERO);

        // Second case: a new story's chapter 0, given the same five earlier hits plus one more.
        menu();
        GameDriver.newStory();
        GameDriver.closeMessages();
        GameDriver.waitSub(42);
        // RSK answers the tutorial question at sub-state 42, and then play starts.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitSub(11);
        GameDriver.set("hitsTaken", Integer.valueOf(5));
        hit();
        assertEquals(6, GameDriver.intField("hitsTaken"));
        assertFalse("story chapter 0 never fails on hits", GameDriver.flag("missionFailed"));
        // LSK opens the pause menu and UP moves to the exit row; two LSK presses choose the exit
        // and confirm it, which returns to the main menu.
        GameDriver.press(GameDriver.LSK);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LSK);
        GameDriver.press(GameDriver.LSK);

        menu();
        GameDriver.set("savedStage", Integer.valueOf(1)); // setup: chapter 0 played and saved
        // continueStory starts chapter 1 from the saved stage, and ZERO skips its intro text.
        GameDriver.continueStory();
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        GameDriver.waitSub(11);
        GameDriver.set("hitsTaken", Integer.valueOf(5));
        hit();
        assertTrue("story chapter 1: the 6th hit fails", GameDriver.flag("missionFailed"));
        // Here the failure is shown as messages; closing them leads back to the main menu.
        GameDriver.closeMessages();
        GameDriver.waitScreen(2);
    }
}
