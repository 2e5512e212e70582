/*
 * Checks the main menu and its help, about and settings screens by pressing keys through
 * GameDriver and reading GameCanvas fields by reflection. All tests share one running game, and
 * JUnit fixes no order among them. Each test therefore calls menu() first and must leave the game
 * on the main menu with the cursor at 0. paintOk draws a frame into an offscreen 128x160 image, so
 * an exception in paint fails the test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private static final int LSK = GameDriver.LSK, RSK = GameDriver.RSK, OK = GameDriver.OK;

    /** Every test starts and ends on the main menu; the first one passes J1. */
    private static void menu() throws Exception {
        // canvas is null only before the first test in the JVM; later tests reuse the game already
        // on the menu.
        if (GameDriver.canvas == null) {
            GameDriver.toMainMenu();
        }
        GameDriver.waitScreen(2);
        assertEquals(0, GameDriver.intField("menuIndex"));
    }

    private static void paintOk() {
        GameDriver.canvas.paint(Image.createImage(128, 160).getGraphics());
    }

    private static int menuIndex() throws Exception {
        return GameDriver.intField("menuIndex");
    }

    /** J2: up/down and left/right move the cursor and wrap; RSK does nothing; LSK chooses. */
    @Test
    public void mainMenuCursorWraps() throws Exception {
        menu();
        GameDriver.press(GameDriver.UP);
        assertEquals(5, menuIndex());
        paintOk();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, menuIndex());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, menuIndex());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, menuIndex());
        // UP moves the cursor from 1 back to 0, and RSK must leave it there without starting the
        // exit question.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(RSK);
        assertEquals(0, menuIndex());
        assertEquals(0, GameDriver.intField("exitStep"));
        // LSK opens a second menu level, and RSK returns to level 0.
        GameDriver.press(LSK);
        assertEquals(1, GameDriver.intField("menuLevel"));
        paintOk();
        GameDriver.press(RSK);
        assertEquals(0, GameDriver.intField("menuLevel"));
    }

    /** J3: help pages turn with LSK only and wrap; RSK goes back through loading to the menu. */
    @Test
    public void helpPagesAndGoesBack() throws Exception {
        menu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(OK);
        GameDriver.waitScreen(3);
        // Four lines per page, rounded up: 9 lines give (9 + 3) / 4 = 3 pages.
        int pages = (((String[]) GameDriver.field("helpLines")).length + 3) / 4;
        assertTrue(pages > 1);
        assertTrue(GameDriver.flag("helpHasMore"));
        paintOk();
        GameDriver.press(LSK);
        assertEquals(1, GameDriver.intField("helpPage"));
        GameDriver.press(OK);
        assertEquals(1, GameDriver.intField("helpPage"));
        paintOk();
        // From page 1, another pages - 1 presses wrap to page 0: with 3 pages, 1 goes to 2 and
        // then to 0.
        GameDriver.press(LSK, pages - 1);
        assertEquals(0, GameDriver.intField("helpPage"));
        GameDriver.press(RSK);
        menu();
        paintOk();
    }

    /** J4: about shows the product; RSK returns to the menu. */
    @Test
    public void aboutShowsProductAndGoesBack() throws Exception {
        menu();
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(OK);
        GameDriver.waitScreen(4);
        // The joined text is also the assertion message, so a failure shows what the screen held.
        String text = String.join("", (String[]) GameDriver.field("aboutLines"));
        assertTrue(text, text.contains("3D\u53cd\u6050\u72d9\u51fb"));
        paintOk();
        GameDriver.press(RSK);
        menu();
        paintOk();
    }

    /** J5, J27, J28: LSK toggles sound (menu music at once) or vibration, OK does not; RSK back. */
    @Test
    public void settingsToggleSoundAndVibration() throws Exception {
        menu();
        // Four DOWN presses from index 0 reach the settings item, which opens screen 10.
        GameDriver.press(GameDriver.DOWN, 4);
        GameDriver.press(OK);
        GameDriver.waitScreen(10);
        assertEquals(0, GameDriver.intField("settingsIndex"));
        boolean sound = GameDriver.flag("soundEnabled");
        GameDriver.press(LSK);
        assertEquals(!sound, GameDriver.flag("soundEnabled"));
        GameDriver.press(OK);
        assertEquals(!sound, GameDriver.flag("soundEnabled"));
        GameDriver.frames(2);
        // Two frames later musicId follows the new setting: sound switched on plays track 0, and
        // sound switched off leaves -1.
        assertEquals(sound ? -1 : 0, GameDriver.intField("musicId"));
        paintOk();
        GameDriver.press(GameDriver.DOWN);
        // vibrationOn is a static field, so it is read directly rather than by reflection.
        boolean vibration = GameCanvas.vibrationOn;
        GameDriver.press(LSK);
        assertEquals(!vibration, GameCanvas.vibrationOn);
        assertEquals(!sound, GameDriver.flag("soundEnabled"));
        GameDriver.press(LSK);
        assertEquals(vibration, GameCanvas.vibrationOn);
        // DOWN from row 1 wraps to row 0, so settings has two rows.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.intField("settingsIndex"));
        GameDriver.press(RSK);
        menu();
    }

    /** J26: a system pause freezes the game and ignores keys but 5, which resumes with sound. */
    @Test
    public void interruptionPauseWaitsForFive() throws Exception {
        menu();
        GameDriver.press(GameDriver.DOWN, 4);
        GameDriver.press(OK);
        GameDriver.waitScreen(10);
        // Sound is switched on first, so that music plays before the pause and its stop to -1 can
        // be seen.
        if (!GameDriver.flag("soundEnabled")) {
            GameDriver.press(LSK);
        }
        GameDriver.frames(2);
        assertEquals(0, GameDriver.intField("musicId"));
        int row = GameDriver.intField("settingsIndex");

        MIDletBridge.getMIDletAccess().pauseApp(); // as MicroEmulator pauses the MIDlet
        Thread.sleep(200);
        // frameCount is read after the pause has taken effect; none of the keys below may advance
        // it.
        int frame = GameDriver.intField("frameCount");
        int[] keys = { LSK, RSK, GameDriver.DOWN, GameDriver.ZERO, GameDriver.ONE };
        for (int key : keys) {
            GameDriver.canvas.keyPressed(key);
            Thread.sleep(100);
            GameDriver.canvas.keyReleased(key);
        }
        Thread.sleep(300);
        assertEquals(frame, GameDriver.intField("frameCount"));
        assertTrue(GameDriver.flag("pauseShown"));
        assertEquals(-1, GameDriver.intField("musicId"));
        paintOk();

        // OK is key code 53, the 5 key, the only key that resumes.
        GameDriver.press(OK);
        assertFalse(GameDriver.flag("pauseShown"));
        assertTrue(GameDriver.intField("frameCount") > frame);
        assertTrue(GameDriver.flag("soundEnabled"));
        assertEquals(10, GameDriver.screen());
        // Resuming keeps both the screen and the selected row.
        assertEquals(row, GameDriver.intField("settingsIndex"));
        assertEquals(0, GameDriver.intField("musicId"));
        GameDriver.press(RSK);
        menu();
    }
}
