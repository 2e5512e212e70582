import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OtherGamesTest {

    /** J6: "Other games" (item 3) requests the link and ends the MIDlet. */
    @Test
    public void otherGamesEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        final Object app = MIDletBridge.getCurrentMIDlet();
        assertTrue(app instanceof iApp);
        GameDriver.press(GameDriver.DOWN, 3);
        assertEquals(3, GameDriver.intField("menuIndex"));
        GameDriver.canvas.keyPressed(GameDriver.OK);
        // MicroEmulator starts its launcher in place of a destroyed MIDlet.
        GameDriver.waitFor("MIDlet destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != app;
            }
        }, 10000);
    }
}
