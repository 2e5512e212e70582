import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11, J13, J14: one story played from a new game to the ending. The game starts once per class,
 * so the tests run in name order and each goes on from where the previous one left it (run the
 * whole class). Fields set by reflection only skip play that another test already covers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void a_trainingPhasesAdvanceThroughScopeKills() throws Exception {
        GameDriver.startTraining(false);
        // Setup: enemies 0-2 (zone 3) count as shot; zone 4 below takes the same path.
        boolean[] alive = (boolean[]) GameDriver.field("enemyAlive");
        alive[0] = alive[1] = alive[2] = false;
        scope(4, 256, 216);
        headshot(122, 257);
        assertFalse(alive[4]);
        headshot(249, 198);
        assertFalse(alive[3]);
        leave();
        briefing(0, 1, 1);
        GameDriver.closeMessages();
        GameDriver.waitSub(11);
        // Setup: guards 5 and 6 (zones 8 and 5) count as shot; guard 7 in zone 7 dies here.
        alive = (boolean[]) GameDriver.field("enemyAlive");
        alive[5] = alive[6] = false;
        scope(7, 176, 240);
        headshot(150, 295);
        assertFalse(alive[7]);
        leave();
        briefing(0, 2, 2);
    }

    @Test
    public void b_finishingTrainingUnlocksStage1AndOpensTheWeaponPage() throws Exception {
        assertEquals("[8, 5, 6]", until(6, GameDriver.OK));
        assertEquals(1, GameDriver.intField("shopState"));
        assertEquals(1, GameDriver.intField("stage"));
        assertTrue(((boolean[]) GameDriver.field("stageUnlocked"))[1]);
        assertEquals(1, savedStage());
    }

    @Test
    public void c_fifthKillInChapter2Phase1EndsThePhase() throws Exception {
        // Setup: chapter 1 counts as played.
        GameDriver.set("stage", new Integer(2));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(31);
        GameDriver.press(GameDriver.ZERO);
        briefing(2, 0, 0);
        GameDriver.closeMessages();
        // Setup: the seven enemies of phase 0 count as shot (the path of test a).
        boolean[] alive = (boolean[]) GameDriver.field("enemyAlive");
        for (int i = 0; i < 7; i++) {
            alive[i] = false;
        }
        briefing(2, 1, 1);
        GameDriver.closeMessages();
        GameDriver.waitSub(11);
        // Setup: two soldiers were shot in an earlier visit of the scope.
        GameDriver.set("soldierKills", new Integer(2));
        scope(2, 170, 200);
        headshot(180, 147);
        assertEquals(3, GameDriver.intField("soldierKills"));
        assertEquals(1, GameDriver.intField("missionPhase"));
        headshot(120, 279);
        aimHead(180, 280);
        assertEquals("[25, 7, 8]", until(8, GameDriver.OK));
        assertEquals(5, GameDriver.intField("soldierKills"));
        assertTrue(GameDriver.flag("messagePending"));
        briefing(2, 2, 2);
    }

    @Test
    public void d_finishingChapter2PlaysTheOutroThenOpensTheShop() throws Exception {
        assertEquals("[8, 41, 32]", until(32, GameDriver.OK));
        assertEquals(2, GameDriver.intField("stage"));
        assertEquals("[32, 5, 6]", until(6, GameDriver.ZERO));
        assertEquals(1, GameDriver.intField("shopState"));
        assertEquals(3, GameDriver.intField("stage"));
        assertTrue(((boolean[]) GameDriver.field("stageUnlocked"))[3]);
        assertEquals(3, savedStage());
    }

    @Test
    public void e_endingAfterChapter3LeadsToTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(31);
        GameDriver.press(GameDriver.ZERO);
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        // Setup: the five soldiers of phase 0 count as shot.
        GameDriver.set("soldierKills", new Integer(5));
        briefing(3, 4, 1);
        GameDriver.closeMessages();
        // Setup: the boss has taken four of its five body hits; the last one is shot here.
        Actor boss = null;
        Actor[] actors = (Actor[]) GameDriver.field("actors");
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].type == 23) {
                boss = actors[i];
            }
        }
        boss.hp = 1;
        for (int i = 0; i < 10 && boss.hp > 0; i++) {
            aim(boss.x, boss.y - 26, 6);
            GameDriver.press(GameDriver.OK);
            waitShot();
        }
        briefing(3, 1, 2);
        assertEquals("[8, 41, 32]", until(32, GameDriver.OK));
        assertEquals("[32, 36]", until(36, GameDriver.ZERO));
        GameDriver.frames(3);
        assertEquals(MathUtil.wrapText(GameStrings.endingLines[0], 88)[0], ((String[]) GameDriver.field("textLines"))[0]);
        assertEquals("[36, 1, 2]", until(2, GameDriver.ZERO));
        assertEquals(3, GameDriver.intField("stage"));
        assertEquals(3, savedStage());
    }

    /**
     * Presses key (held 150 ms, every 250 ms) while the screen it starts on lasts, then waits for
     * screen s; gives the screens passed, the starting one first.
     */
    private static String until(int s, int key) throws Exception {
        java.util.Vector<Integer> seen = new java.util.Vector<Integer>();
        int first = GameDriver.screen();
        long t0 = System.currentTimeMillis();
        for (long t = 0; t < 40000; t = System.currentTimeMillis() - t0) {
            int now = GameDriver.screen();
            if (seen.isEmpty() || seen.lastElement() != now) {
                seen.add(now);
            }
            if (now == s) {
                return seen.toString();
            }
            if (now == first && t % 250 < 150) {
                GameDriver.canvas.keyPressed(key);
            } else {
                GameDriver.canvas.keyReleased(key);
            }
            Thread.sleep(2);
        }
        return seen + " timed out";
    }

    /** Moves the crosshair into the zone in the game view and opens the scope there with '1'. */
    private static void scope(int zone, int x, int y) throws Exception {
        aim(x, y, 8);
        GameDriver.frames(2);
        assertEquals(zone, GameDriver.intField("zoneId"));
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
    }

    private static void leave() throws Exception {
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(8);
    }

    /** Shoots the scope enemy standing at (x, y) in the head and waits until its death is booked. */
    private static void headshot(int x, int y) throws Exception {
        Actor a = aimHead(x, y);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("death", () -> !a.active, 10000);
        waitShot();
    }

    private static Actor aimHead(int x, int y) throws Exception {
        Actor a = alive(x, y);
        assertNotNull("no enemy at " + x + "," + y, a);
        aim(x, y - a.height + 4, 2);
        return a;
    }

    private static Actor alive(int x, int y) throws Exception {
        Actor[] actors = (Actor[]) GameDriver.field("actors");
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a.active && a.homeX == x && a.homeY == y && a.type != 0) {
                return a;
            }
        }
        return null;
    }

    private static void waitShot() throws Exception {
        GameDriver.frames(2);
        GameDriver.waitFor("end of the shot", () -> !GameDriver.flag("firing") || GameDriver.subState() == 30, 5000);
    }

    /**
     * Moves the crosshair to within tol pixels of (x, y), as a player does: a direction held
     * while far off, then single steps of 4 px.
     */
    private static void aim(int x, int y, int tol) throws Exception {
        for (int i = 0; i < 300; i++) {
            Actor p = GameDriver.player();
            int dx = x - p.x, dy = y - p.y;
            if (Math.abs(dx) <= tol && Math.abs(dy) <= tol) {
                return;
            }
            boolean h = Math.abs(dx) > tol;
            int key = h ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            int from = h ? p.x : p.y;
            int far = Math.abs(h ? dx : dy) - 8;
            GameDriver.canvas.keyPressed(key);
            GameDriver.waitFor("aim", () -> Math.abs((h ? p.x : p.y) - from) >= Math.max(far, 1), 3000);
            GameDriver.canvas.keyReleased(key);
        }
        fail("cannot aim at " + x + "," + y);
    }

    /** Waits for the briefing (chapter, k) in sub-state 30 with the given phase. */
    private static void briefing(int chapter, int k, int phase) throws Exception {
        GameDriver.waitSub(30);
        assertEquals(phase, GameDriver.intField("missionPhase"));
        String[] lines = (String[]) GameDriver.field("messageLines");
        assertEquals(MathUtil.wrapText(GameStrings.missionBriefings[chapter][k], 88)[0], lines[0]);
    }

    private static int savedStage() throws Exception {
        byte[] b = GameDriver.savedRecord();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(b, 5, 4)).readInt();
    }
}
