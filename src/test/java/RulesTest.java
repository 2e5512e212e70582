/*
 * Checks the rules behind the story jobs by calling game classes directly: Actor and Effect
 * animation timing, MathUtil.wrapText, range and decompress, level loading of the training map,
 * and the outro skip. The game is started once before all the tests because the canvas sets
 * GameCanvas.font, which checkWrap measures text with. loadLevel and isWalkableTile are reached
 * through reflection and run on the live canvas, and tick() advances an actor by a given number of
 * updates.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the story jobs rest on, run inside the headless game (the canvas sets GameCanvas.font). */
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void setActionRestartsOnlyOnANewIdAndOneShotActionsHoldTheirLastFrame() {
        ImageSet set = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
        Actor a = new Actor(6, set);
        a.setAction(Actor.ACTION_DIE); // plays once: 2 frames of 4 ticks
        // Five ticks of a 2-frame, 4-tick action land on frame 1.
        tick(a, 5);
        Effect die = a.anim;
        // Setting the same id again must keep the running animation object rather than restart it.
        a.setAction(Actor.ACTION_DIE);
        assertSame(die, a.anim);
        assertEquals(1, a.anim.frame);
        // Three more ticks make 8, the end of the second 4-tick frame, so the animation is
        // finished.
        tick(a, 3);
        assertTrue(a.anim.finished);
        // After it finishes, a one-shot action stays on its last frame, and setting it again does
        // not restart it.
        tick(a, 4);
        a.setAction(Actor.ACTION_DIE);
        assertEquals(1, a.anim.frame);
        assertTrue(a.anim.finished);
        set.loops[Actor.ACTION_HURT] = true; // 2 frames of 3 ticks, made looping
        a.setAction(Actor.ACTION_HURT);
        assertEquals(Actor.ACTION_HURT, a.action);
        assertFalse(a.anim.finished);
        // At 3 ticks a frame, 5 ticks sit in frame 1 and the sixth wraps to frame 0. finished
        // turns true on that wrap even though the action loops.
        tick(a, 5);
        assertEquals(1, a.anim.frame);
        tick(a, 1);
        assertEquals(0, a.anim.frame);
        assertTrue(a.anim.finished);
    }

    @Test
    public void aOneShotEffectIsNoLongerActiveOnceItsLastFrameEnds() {
        Effect e = new Effect(new ImageSet("/spr/baotou.sprite", "/spr/baotou.png"), 0);
        e.active = true; // as the game sets it when it spawns the headshot effect
        // The headshot effect lasts 20 updates: it is still active after 19, and the 20th ends it.
        for (int i = 0; i < 19; i++) {
            e.update();
        }
        assertTrue(e.active);
        e.update();
        assertFalse(e.active);
    }

    @Test
    public void wrapTextCutsEqualPiecesThatFitAndBreaksAtNewlines() {
        // Empty text gives one empty line, and two newlines in a row leave an empty line between
        // paragraphs.
        assertArrayEquals(new String[] { "" }, MathUtil.wrapText("", 88));
        assertArrayEquals(new String[] { "ab", "", "cd" }, MathUtil.wrapText("ab\n\ncd", 88));
        // Each text needs more than two lines, which checkWrap asserts, so the equal-length rule
        // is actually exercised.
        checkWrap(GameStrings.missionBriefings[1][1] + "\n\n" + GameStrings.missionBriefings[0][0] + "\nX", 88);
        checkWrap(GameStrings.missionBriefings[2][2], 108);
        checkWrap("左软键打开菜单，5键射击，1键开镜，*键更换弹夹，3键进入回避状态", 60);
    }

    /** Lines are the paragraphs cut in order, fit width, and all but a paragraph's last are equal. */
    private static void checkWrap(String text, int width) {
        String[] lines = MathUtil.wrapText(text, width);
        Font f = GameCanvas.font;
        // The first line's length is the piece size that every non-final line of every paragraph
        // must share.
        int per = lines[0].length();
        int li = 0;
        // A limit of -1 keeps trailing empty strings, so a text ending in a newline still has its
        // empty last paragraph.
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String joined = "";
            do {
                String line = lines[li++];
                assertTrue(line, f.stringWidth(line) <= width);
                joined += line;
                // Only lines before the end of a paragraph must have the full piece length; the
                // last piece may be shorter.
                if (joined.length() < paragraphs[p].length()) {
                    assertEquals(line, per, line.length());
                }
            } while (joined.length() < paragraphs[p].length());
            assertEquals(paragraphs[p], joined);
        }
        // All lines must be consumed by the paragraphs, with none left over.
        assertEquals(li, lines.length);
        assertTrue(lines.length > 2);
    }

    @Test
    public void rangeIncludesBothEnds() {
        // 3000 draws over 9 values make it very unlikely that an included end is never drawn, so
        // an unseen 0 or 8 points to an excluded bound.
        boolean[] seen = new boolean[9];
        for (int i = 0; i < 3000; i++) {
            int r = MathUtil.range(0, 8);
            assertTrue("range gave " + r, r >= 0 && r <= 8);
            seen[r] = true;
        }
        for (int i = 0; i < 9; i++) {
            assertTrue("never " + i, seen[i]);
        }
    }

    @Test
    public void decompressReadsUnsignedCountsAndLoadLevelReadsTheTrainingMap() throws Exception {
        // The first byte, 200, is read unsigned (signed, it would be -56): the result holds 201
        // entries, with 3 at index 200.
        assertEquals(200 + 1, MathUtil.decompress(new byte[] { (byte) 200, 7, 1, 3 }).length);
        assertEquals(3, MathUtil.decompress(new byte[] { (byte) 200, 7, 1, 3 })[200]);
        InputStream in = RulesTest.class.getResourceAsStream(GameStrings.mapPaths[0]);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            raw.write(c);
        }
        // header 24 24 16 16, two bytes per tile, no script entries
        assertEquals(4 + 24 * 24 * 2 + 1, MathUtil.decompress(raw.toByteArray()).length);

        Method load = GameCanvas.class.getDeclaredMethod("loadLevel", String.class, String.class);
        load.setAccessible(true);
        // Runs the loader on the live canvas, which fills its map fields, then reads them back.
        load.invoke(GameDriver.canvas, GameStrings.mapPaths[0], GameStrings.mapPreviewPaths[0]);
        assertEquals(24, GameDriver.intField("mapCols"));
        assertEquals(24, GameDriver.intField("mapRows"));
        assertEquals(16, GameDriver.intField("tileWidth"));
        assertEquals(16, GameDriver.intField("tileHeight"));
        assertFalse(GameDriver.flag("hasTileNames"));
        Method walkable = GameCanvas.class.getDeclaredMethod("isWalkableTile", int.class, int.class);
        walkable.setAccessible(true);
        // Columns -1 and 24 lie outside the 24-column map and must not be walkable; every tile
        // inside it must be walkable.
        for (int col = -1; col <= 24; col++) {
            for (int row = 0; row < 24; row++) {
                boolean inside = col >= 0 && col < 24;
                assertEquals(col + "," + row, Boolean.valueOf(inside), walkable.invoke(GameDriver.canvas, col, row));
            }
        }
    }

    private static void tick(Actor a, int n) {
        for (int i = 0; i < n; i++) {
            a.update();
        }
    }

    /** 0 pressed on the tick the outro's last page ends must still advance a single stage. */
    @Test
    public void outroSkippedOnItsLastTickAdvancesOneStage() throws Exception {
        GameDriver.waitScreen(2);
        GameCanvas.class.getDeclaredField("stage").set(null, Integer.valueOf(1));
        // Puts the story on the last reaction page of chapter 1, so that the outro is on its final
        // page.
        GameDriver.set("storyPage", Integer.valueOf(GameStrings.reactionLines[1].length - 1));
        // ZERO is already held down when the outro state is entered, so the skip and the page's
        // own end fall on the same tick.
        GameDriver.canvas.keyPressed(GameDriver.ZERO);
        GameDriver.set("sceneId", Integer.valueOf(32)); // the outro after chapter 1, on its last tick
        GameDriver.waitScreen(6);
        GameDriver.canvas.keyReleased(GameDriver.ZERO);
        // The stage advances exactly once: 1 becomes 2 rather than 3, and stage 3 stays locked.
        assertEquals(2, GameCanvas.stage);
        assertFalse(((boolean[]) GameDriver.field("stageUnlocked"))[3]);
    }
}
