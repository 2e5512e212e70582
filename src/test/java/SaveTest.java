/*
 * Checks the story save record byte by byte. Finishing chapter 0 must write it, and entering the
 * main menu must read it back into score, saved stage, unlocked stages and owned weapons. The
 * record is a DataOutputStream sequence: a boolean, three ints, then a length-prefixed byte array
 * of stage flags and another of weapon flags. The two tests run in name order and share one game:
 * the first starts with an empty store and ends at the main menu, where the second writes a record
 * of its own.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;


import org.junit.FixMethodOrder;
import org.junit.After;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J29: the save record "wwtw"/1 (resources.md §5), written after a story stage, read on entry to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first starts with no save and ends at the main menu
public class SaveTest {

    @After
    public void noExceptionFromTheGame() {
        GameDriver.assertNoGameException();
    }

    static void menu() throws Exception {
        if (GameDriver.canvas == null) {
            GameDriver.toMainMenu();
        }
        GameDriver.waitScreen(2);
    }

    @Test
    public void chapter0EndSavesAndContinueStartsChapter1() throws Exception {
        GameDriver.startTraining(false);
        assertNull("a fresh store has no save", GameDriver.savedRecord());
        // setup: phase 0 done and the three guards killed in the scope (minutes of play)
        GameDriver.set("missionPhase", Integer.valueOf(1));
        GameDriver.set("enemyAlive", new boolean[10]);
        // ONE enters the scope and a second ONE leaves it, which ends the chapter because the
        // phase is done and no guard is alive.
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        GameDriver.waitScreen(6);
        int score = GameDriver.intField("score");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Expected record: the hint flag, the score, saved stage 1, the score again, four stage
        // flags with stages 0 and 1 unlocked, and three weapon flags with only the first owned.
        out.writeBoolean(GameDriver.flag("hintEnabled"));
        out.writeInt(score);
        out.writeInt(1);
        out.writeInt(score);
        out.writeInt(4);
        out.write(new byte[] { 1, 1, 0, 0 });
        out.writeInt(3);
        out.write(new byte[] { 1, 0, 0 });
        assertTrue(Arrays.equals(expected.toByteArray(), GameDriver.savedRecord()));

        // RSK leads to the main menu, where continueStory starts from the saved stage.
        GameDriver.press(GameDriver.RSK);
        menu();
        GameDriver.continueStory();
        assertEquals("the saved chapter starts", 1, GameDriver.intField("stage"));
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        GameDriver.waitSub(11);
        // Exits the chapter so the next test finds the main menu.
        GameDriver.press(GameDriver.LSK); // pause menu, Выход, confirm
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LSK);
        GameDriver.press(GameDriver.LSK);
        menu();
    }

    @Test
    public void savedRecordIsReadOnEveryEntryToTheMainMenu() throws Exception {
        menu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeInt(1); // the first score is overwritten by the second
        out.writeInt(2);
        out.writeInt(20000);
        out.writeInt(4);
        out.write(new byte[] { 1, 1, 1, 0 });
        out.writeInt(3);
        out.write(new byte[] { 1, 0, 1 });
        // The record is written while the menu is already showing, so it only takes effect the
        // next time the main menu is entered.
        GameDriver.writeRecord(bytes.toByteArray());

        GameDriver.press(GameDriver.DOWN); // Help and back passes state 2 again
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(3);
        GameDriver.press(GameDriver.RSK);
        menu();
        // The fields now hold the record's values: the second score int, saved stage 2, and the
        // flag bytes read as boolean arrays.
        assertEquals(20000, GameDriver.intField("score"));
        assertEquals(2, GameDriver.intField("savedStage"));
        assertTrue(Arrays.equals(new boolean[] { true, true, true, false }, (boolean[]) GameDriver.field("stageUnlocked")));
        assertTrue(Arrays.equals(new boolean[] { true, false, true }, (boolean[]) GameDriver.field("ownedWeapons")));
        GameDriver.continueStory();
        // Continue starts the stage named in the record that was read.
        assertEquals(2, GameDriver.intField("stage"));
    }
}
