/*
 * Drives the main menu's Exit item by key presses and checks exitStep, which is 0 while no
 * question is open, 1 after the first confirmation and 2 after the second. Each press is followed
 * by game frames, so the fields read back already reflect the key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** J7: Exit asks first; LSK or OK cancels, RSK twice quits. */
    @Test
    public void exitIsConfirmedTwiceAndCanBeCancelled() throws Exception {
        GameDriver.toMainMenu();
        final Object app = MIDletBridge.getCurrentMIDlet();
        // UP from index 0 wraps to the last entry, 5, the Exit item.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.intField("menuIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals(1, GameDriver.intField("exitStep"));
        paintOk();
        GameDriver.press(GameDriver.DOWN); // the cursor is frozen while asking
        assertEquals(5, GameDriver.intField("menuIndex"));
        GameDriver.press(GameDriver.LSK);
        assertEquals(0, GameDriver.intField("exitStep"));
        GameDriver.press(GameDriver.OK);
        // The first OK opens the question again and the second cancels it, so exitStep is back at
        // 0.
        GameDriver.press(GameDriver.OK);
        assertEquals(0, GameDriver.intField("exitStep"));

        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RSK);
        assertEquals(2, GameDriver.intField("exitStep"));
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        paintOk();
        // The final RSK is sent alone, with no release and no frame wait; the MIDlet is then
        // expected to change within ten seconds.
        GameDriver.canvas.keyPressed(GameDriver.RSK);
        GameDriver.waitFor("MIDlet destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != app;
            }
        }, 10000);
    }

    private static void paintOk() {
        GameDriver.canvas.paint(Image.createImage(128, 160).getGraphics());
    }
}
