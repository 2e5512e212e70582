/*
 * Runs the splash and music question to the main menu, screen 2, with sound left off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {

    @Test
    public void splashAndMusicQuestionLeadToTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(2, GameDriver.screen());
        assertFalse(GameDriver.flag("soundEnabled"));
    }
}
