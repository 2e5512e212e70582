/*
 * Tests the weapon shop on screen 6, where shopState 1 is the weapon page, 2 the buy page, 3 the
 * equip page and 4 the refusal shown when points fall short. givePoints writes a save record and
 * sends the main menu through Help and back, so the new points are loaded. toWeaponPage then opens
 * the shop. After each test the driver is asked to fail if the game itself threw.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;


import org.junit.After;
import org.junit.Test;

/** J10: the weapon shop, reached through a new story game (J8). */
public class ShopTest {

    @After
    public void noExceptionFromTheGame() {
        GameDriver.assertNoGameException();
    }

    /** Writes the save record "wwtw"/1 (resources.md §5) and lets the menu re-read it through Help and back. */
    static void givePoints(int points) throws Exception {
        // The first call runs the startup to the main menu. Later calls reuse the game, which each
        // test leaves on screen 2.
        if (GameDriver.canvas == null) {
            GameDriver.toMainMenu();
        }
        GameDriver.waitScreen(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: one boolean byte, the int at bytes 1..4 (points), then ints 0, points, 0
        // and 3, then three bytes. StoryTest reads the int at offset 5 as the saved stage, which
        // is 0 here.
        out.writeBoolean(false);
        out.writeInt(points);
        out.writeInt(0);
        out.writeInt(points);
        out.writeInt(0);
        out.writeInt(3);
        out.write(new byte[] { 1, 0, 0 });
        GameDriver.writeRecord(bytes.toByteArray());
        // DOWN and OK open screen 3, and RSK returns to screen 2, which makes the menu re-read the
        // record.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(3);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(2);
    }

    static void toWeaponPage() throws Exception {
        GameDriver.press(GameDriver.OK, 3);
        GameDriver.waitScreen(6);
        assertEquals(1, GameDriver.intField("shopState"));
    }

    static boolean[] owned() throws Exception {
        return (boolean[]) GameDriver.field("ownedWeapons");
    }

    static boolean[] equipped() throws Exception {
        return (boolean[]) GameDriver.field("equippedWeapons");
    }

    @Test
    public void browseBuyEquipAndLeave() throws Exception {
        // The score falls from 20000 to 12000, so weapon 1 costs 8000. Equipping it leaves exactly
        // that weapon equipped.
        givePoints(20000);
        toWeaponPage();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.intField("weaponIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("not owned: buy page", 2, GameDriver.intField("shopState"));
        GameDriver.press(GameDriver.OK);
        assertEquals("OK does nothing on the buy page", 2, GameDriver.intField("shopState"));
        GameDriver.press(GameDriver.LSK);
        assertEquals(1, GameDriver.intField("shopState"));
        assertEquals(20000 - 8000, GameDriver.intField("score"));
        assertTrue(owned()[1]);
        GameDriver.press(GameDriver.OK);
        assertEquals("owned: equip page", 3, GameDriver.intField("shopState"));
        GameDriver.press(GameDriver.LSK);
        assertEquals(1, GameDriver.intField("shopState"));
        assertTrue(Arrays.equals(new boolean[] { false, true, false }, equipped()));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(2);
    }

    @Test
    public void buyAndEquipRules() throws Exception {
        givePoints(15000);
        toWeaponPage();
        // LEFT from weapon 0 wraps to index 2.
        GameDriver.press(GameDriver.LEFT);
        assertEquals("4 wraps to the last weapon, M82A1", 2, GameDriver.intField("weaponIndex"));
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RSK);
        assertEquals("RSK cancels the buy page", 1, GameDriver.intField("shopState"));
        // The first LSK opens the buy page again. The second tries to buy with 15000 points
        // against a price of 15000 and is refused.
        GameDriver.press(GameDriver.LSK);
        GameDriver.press(GameDriver.LSK);
        assertEquals("points equal to the price are not enough", 4, GameDriver.intField("shopState"));
        assertEquals(15000, GameDriver.intField("score"));
        assertFalse(owned()[2]);
        GameDriver.waitFor("back to the weapon page", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.intField("shopState") == 1;
            }
        }, 5000);
        // The refusal lasts at least 20 animation ticks before the weapon page returns.
        assertTrue(GameDriver.intField("animTick") >= 20);

        // One more point buys it; the equip page's RSK keeps the old weapon.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(2);
        givePoints(15001);
        toWeaponPage();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.LSK);
        // 15001 - 15000 leaves 1 point.
        assertEquals(1, GameDriver.intField("score"));
        // equipped() hands back the game's own array, so a copy is kept to compare against after
        // RSK.
        boolean[] before = equipped().clone();
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RSK);
        assertEquals(1, GameDriver.intField("shopState"));
        assertTrue(Arrays.equals(before, equipped()));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(2);
    }
}
