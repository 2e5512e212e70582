/*
 * Runs the training tutorial's tips. tip(k) waits for sub-state 10, checks the first wrapped line
 * of tip k, closes it and expects sub-state 11. fire() shoots once and waits for the shot to end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J21: the tutorial of the training chapter. */
public class TutorialTest {

    static void tip(int k) throws Exception {
        GameDriver.waitSub(10);
        String[] lines = (String[]) GameDriver.field("messageLines");
        assertEquals(MathUtil.wrapText(GameStrings.aimingTips[0][k], 88)[0], lines[0]);
        GameDriver.closeMessages();
        assertEquals(11, GameDriver.subState());
    }

    static void fire() throws Exception {
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("shot over", () -> !GameDriver.flag("firing"), 5000);
    }

    @Test
    public void tipsFollowOneAnotherAndAmmoIsUnlimitedUntilTheHitTip() throws Exception {
        GameDriver.startTraining(true);
        assertTrue(GameDriver.flag("unlimitedAmmo"));
        GameDriver.press(GameDriver.UP); // any key
        tip(0);
        tip(1);
        assertEquals(2, GameDriver.intField("tutorialStep"));
        for (int k = 0; k < 3; k++) { // also raises the alert meter past 50, so enemies shoot
            fire();
        }
        // Three shots leave ammo at 5 because ammo is unlimited.
        assertEquals(5, GameDriver.intField("ammo"));
        // Enemies may take up to a minute to land two hits, which brings tip 10.
        GameDriver.waitFor("two hits", () -> GameDriver.intField("hitsTaken") > 1, 60000);
        tip(10);
        assertFalse(GameDriver.flag("unlimitedAmmo"));
        fire();
        // Once tip 10 has turned unlimited ammo off, one shot takes ammo from 5 to 4.
        assertEquals(4, GameDriver.intField("ammo"));
    }
}
