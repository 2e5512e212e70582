import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J8, J12, J15-J17, J19, J20, J22 in the training chapter; the tests share one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * A shot keeps firing true for about twenty frames (c_ checks 19 to 23), so any step that
     * fires again waits for this condition first.
     */
    static final GameDriver.Condition NOT_FIRING = () -> !GameDriver.flag("firing");

    static int i(String f) throws Exception {
        return GameDriver.intField(f);
    }

    static void until(String what, GameDriver.Condition c) throws Exception {
        GameDriver.waitFor(what, c, 30000);
    }

    /** Normal play (8/11) in chapter 0, starting a new story from the main menu if needed. */
    static void play() throws Exception {
        // With no game yet (a test run alone), training starts directly. From the main menu, a new
        // story is begun and the tutorial question at sub-state 42 is declined with RSK. Otherwise
        // play is already under way.
        if (GameDriver.canvas == null) {
            GameDriver.startTraining(false);
        } else if (GameDriver.screen() == 2) {
            GameDriver.newStory();
            GameDriver.closeMessages();
            GameDriver.waitSub(42);
            GameDriver.press(GameDriver.RSK);
        }
        GameDriver.waitSub(11);
        // A shot left running by the previous test would throw off this test's checks of ammo and
        // alert.
        until("shot over", NOT_FIRING);
    }

    /**
     * Checks the pause-menu index after each DOWN, so that the item numbers in g_ stay in step
     * with the presses.
     */
    static void menu(int item) throws Exception {
        GameDriver.press(GameDriver.DOWN);
        assertEquals(item, i("pauseMenuIndex"));
        GameDriver.press(GameDriver.OK);
    }

    @Test
    public void a_newStoryShowsIntroBriefingAndTutorialQuestion() throws Exception {
        GameDriver.toMainMenu();
        // Three OKs reach screen 6, where one more OK starts the intro text at screen 31.
        GameDriver.press(GameDriver.OK, 3);
        GameDriver.waitScreen(6);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(31);
        assertEquals(0, i("stage"));
        int f = i("frameCount");
        GameDriver.waitSub(30); // the one intro page passes by itself (J12), the level loads
        // At least 45 frames must pass before sub-state 30, which shows the page ran its course;
        // h_ checks the skipped case, which takes under 30 frames.
        assertTrue(i("frameCount") - f >= 45); // a page lasts 50 frames
        assertEquals(0, i("gameMode"));
        assertEquals(0, i("missionPhase"));
        until("briefing open", () -> GameDriver.flag("windowOpened"));
        GameDriver.press(GameDriver.OK);
        // An OK on the open briefing advances textPos to 2 instead of closing the briefing.
        assertEquals(2, i("textPos"));
        GameDriver.closeMessages();
        assertEquals(42, GameDriver.subState());
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitSub(11);
        // Declining the tutorial at sub-state 42 starts play with a full magazine of 5 rounds.
        assertFalse(GameDriver.flag("tutorial"));
        assertEquals(5, i("ammo"));
    }

    @Test
    public void b_heldKeysMoveCrosshairScrollViewAndSetZone() throws Exception {
        play();
        Actor p = GameDriver.player();
        // Holding LEFT moves the crosshair left while cameraX grows, which fixes the sign of the
        // camera offset.
        int x = p.x, cam = i("cameraX");
        GameDriver.hold(GameDriver.LEFT, 400);
        assertTrue(p.x < x && i("cameraX") > cam);
        // A three-second hold runs into both limits, so the final values depend on the clamps and
        // not on how long the key is held.
        GameDriver.hold(GameDriver.LEFT, 3000);
        assertEquals(0, i("cameraX"));
        assertEquals(12, p.x); // crosshair box 4 px from the left edge, kept 8 px inside the map
        // The zone follows the crosshair's place on the map: 3 at the left edge, and 1 once it is
        // also at the top.
        assertEquals(3, i("zoneId"));
        GameDriver.hold(GameDriver.UP, 3000);
        assertEquals(0, i("cameraY"));
        assertEquals(20, p.y);
        assertEquals(1, i("zoneId"));
        // screenY is y plus cameraY, which ties the actor's screen position to the camera offset.
        assertEquals(p.y + i("cameraY"), p.screenY);
    }

    @Test
    public void c_fireSpendsRoundRaisesAlertAndEmptyMagazineReloads() throws Exception {
        play();
        int rounds = i("ammo"), alert = i("alertLevel"), f = i("frameCount");
        GameDriver.press(GameDriver.OK);
        assertEquals(rounds - 1, i("ammo"));
        assertTrue(GameDriver.flag("firing"));
        // Each shot raises the alert by at least 25, capped at 100; starting from 90, for example,
        // the meter must reach 100.
        assertTrue(Math.min(100, alert + 25) - i("alertLevel") <= 0);
        until("shot over", NOT_FIRING);
        assertTrue(i("frameCount") - f >= 19 && i("frameCount") - f <= 23);
        // Reads ammo again on each pass, so the loop empties the magazine whatever count it starts
        // from.
        while (i("ammo") > 0) {
            GameDriver.press(GameDriver.OK);
            until("shot over", NOT_FIRING);
        }
        GameDriver.press(GameDriver.OK); // fires nothing with an empty magazine
        assertFalse(GameDriver.flag("firing"));
        assertEquals(1, GameDriver.player().action); // the reload started by itself
        // The automatic reload ends with the magazine back at 5.
        until("reloaded", () -> i("ammo") == 5);
    }

    @Test
    public void d_starReloadsWithKeysLocked() throws Exception {
        play();
        GameDriver.press(GameDriver.OK);
        until("shot over", NOT_FIRING);
        int rounds = i("ammo");
        GameDriver.press(GameDriver.STAR);
        // STAR locks input for the whole reload, so the OK that follows must neither fire nor
        // spend a round.
        assertTrue(GameDriver.flag("inputLocked"));
        GameDriver.press(GameDriver.OK); // dropped while locked
        assertEquals(rounds, i("ammo"));
        until("reload over", () -> !GameDriver.flag("inputLocked"));
        assertEquals(5, i("ammo"));
        assertFalse(GameDriver.flag("firing"));
    }

    @Test
    public void e_coverShiftsSceneAndBlocksFiringAndUpDown() throws Exception {
        play();
        GameDriver.press(GameDriver.THREE);
        assertTrue(GameDriver.flag("inCover"));
        // Cover shifts the scene to 48 over several frames, so the test waits for the shift
        // instead of checking at once.
        until("scene shifted", () -> i("shiftY") == 48);
        int rounds = i("ammo"), y = GameDriver.player().y;
        GameDriver.press(GameDriver.OK);
        // Neither the OK nor a held DOWN may act while in cover: firing, ammo and the player's y
        // all stay as they were.
        GameDriver.hold(GameDriver.DOWN, 300);
        assertFalse(GameDriver.flag("firing"));
        assertEquals(rounds, i("ammo"));
        assertEquals(y, GameDriver.player().y);
        GameDriver.press(GameDriver.THREE);
        // Leaving cover both clears inCover and brings the shift back to 0.
        until("out of cover", () -> !GameDriver.flag("inCover") && i("shiftY") == 0);
    }

    @Test
    public void f_enemyShotCountsHitWithShakeButTrainingNeverFails() throws Exception {
        play();
        while (i("alertLevel") <= 50) { // enemies shoot once the alert meter passes 50
            GameDriver.press(GameDriver.OK);
            until("shot over", NOT_FIRING);
        }
        int hits = i("hitsTaken");
        // A hitTimer above 5 marks an enemy shot in progress; this is the same countdown that
        // ModesTest.hit() sets to 11.
        until("enemy shot", () -> i("hitTimer") > 5);
        until("hit counted", () -> i("hitsTaken") == hits + 1);
        assertTrue(GameDriver.flag("shaking"));
        GameDriver.set("hitsTaken", 5); // setup: five earlier hits
        until("sixth hit", () -> i("hitsTaken") == 6);
        GameDriver.frames(5);
        // In training, a sixth hit leaves missionFailed false and play in sub-state 11, unlike
        // classic mode and story chapter 1 in ModesTest.
        assertFalse(GameDriver.flag("missionFailed"));
        assertEquals(11, GameDriver.subState());
    }

    @Test
    public void g_pauseMenuHoldsPlayAndOpensEachPage() throws Exception {
        play();
        // Fires just before pausing, so that a shot is in progress while the game is paused.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.LSK);
        assertEquals(16, GameDriver.subState());
        GameDriver.frames(30);
        assertTrue(GameDriver.flag("firing")); // the shot is frozen with the game
        GameDriver.press(GameDriver.OK); // item 0: back to the game
        assertEquals(11, GameDriver.subState());
        until("shot over", NOT_FIRING);
        GameDriver.press(GameDriver.LSK);
        // Pause items 1 to 3 open sub-states 35, 15 and 24, and RSK on each page returns to the
        // pause menu at 16.
        int[] pages = { 35, 15, 24 };
        for (int k = 0; k < 3; k++) {
            menu(k + 1);
            assertEquals(pages[k], GameDriver.subState());
            GameDriver.press(GameDriver.RSK);
            assertEquals(16, GameDriver.subState());
        }
        // Item 4 opens a confirmation page (menuPage 1). LSK accepts it and leaves for the main
        // menu with menuIndex back at 0.
        menu(4);
        assertEquals(1, i("menuPage"));
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitScreen(2);
        assertEquals(0, i("menuIndex"));
    }

    @Test
    public void h_zeroSkipsIntroText() throws Exception {
        // Works after g_ has left the game at the main menu, and also alone with no game running.
        if (GameDriver.canvas == null) {
            GameDriver.toMainMenu();
        }
        GameDriver.waitScreen(2);
        GameDriver.press(GameDriver.OK, 3);
        GameDriver.waitScreen(6);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(31);
        int f = i("frameCount");
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitSub(30);
        // ZERO skips the intro page, so sub-state 30 arrives in under 30 frames instead of after
        // the 50-frame page.
        assertTrue(i("frameCount") - f < 30);
    }
}
