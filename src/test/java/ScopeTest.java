/*
 * Plays the training chapter's sniper scope through GameDriver, steering the crosshair (the player
 * actor) with held direction keys and opening the scope with ONE. The tests run in name order and
 * share one game, because play() starts training only while no canvas exists and then waits for
 * sub-state 11. They check a head shot, pausing, refused zones, leaving the scope with RSK or
 * STAR, and the reload after the last bullet, all by reading game fields through reflection.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J18: the sniper scope in the training chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScopeTest {

    /** Holds a direction key until the condition holds (checked every 5 ms, a step is 50 ms). */
    static void moveUntil(int key, GameDriver.Condition c) throws Exception {
        GameDriver.canvas.keyPressed(key);
        try {
            GameDriver.waitFor("move " + key, c, 15000);
        } finally {
            // The key is released in finally, so a timed-out wait cannot leave a direction held
            // into later steps or tests.
            GameDriver.canvas.keyReleased(key);
        }
        GameDriver.frames(2);
    }

    /**
     * Each direction is chosen once from the start position and held until the tolerance is met: 3
     * px across, then 2 px down. For example, aimAt(257, 147) from x 60 holds RIGHT until x is
     * within 254..260.
     */
    static void aimAt(int x, int y) throws Exception {
        Actor p = GameDriver.player();
        moveUntil(p.x < x ? GameDriver.RIGHT : GameDriver.LEFT, () -> Math.abs(p.x - x) <= 3);
        moveUntil(p.y < y ? GameDriver.DOWN : GameDriver.UP, () -> Math.abs(p.y - y) <= 2);
    }

    /**
     * Later tests reuse the running game, so each one begins from wherever the game view is when
     * sub-state 11 comes back.
     */
    static void play() throws Exception {
        if (GameDriver.canvas == null) {
            GameDriver.startTraining(false);
        }
        GameDriver.waitSub(11);
    }

    static boolean alive(int k) throws Exception {
        return ((boolean[]) GameDriver.field("enemyAlive"))[k];
    }

    @Test
    public void a_scopeInZone3KillsWithHeadShotPausesAndLeaves() throws Exception {
        play();
        Actor p = GameDriver.player();
        assertEquals(8, GameDriver.intField("zoneId"));
        moveUntil(GameDriver.LEFT, () -> p.x <= 60);
        assertEquals(3, GameDriver.intField("zoneId"));
        int x = p.x, y = p.y;
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        Actor[] actors = (Actor[]) GameDriver.field("actors");
        Actor target = actors[0];
        assertEquals(257, target.x);
        assertEquals(183, target.y);
        Actor me = GameDriver.player();
        aimAt(257, 183 - 36); // head: x-5..x+4, y-40..y-33
        GameDriver.press(GameDriver.LSK);
        assertTrue(GameDriver.flag("scopePaused"));
        GameDriver.hold(GameDriver.DOWN, 300);
        assertEquals(147, me.y, 2); // paused: the aim stays
        GameDriver.press(GameDriver.LSK);
        assertFalse(GameDriver.flag("scopePaused"));
        // The count is read before the shot, so the test checks an increase of exactly one.
        int heads = GameDriver.intField("headshotCount");
        GameDriver.press(GameDriver.OK);
        assertEquals(heads + 1, GameDriver.intField("headshotCount"));
        assertTrue(target.hp <= 0);
        // enemyAlive is checked only after the death has ended and the target is inactive.
        GameDriver.waitFor("death over", () -> !target.active, 5000);
        assertFalse(alive(0));
        assertTrue(alive(1) && alive(2));
        // The tile check divides by 16, so positions such as 50 and 58 both fall in tile 3.
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitSub(11);
        assertEquals(x / 16, GameDriver.player().x / 16); // centred on the crosshair's tile
        assertEquals(y / 16, GameDriver.player().y / 16);
        assertEquals(3, GameDriver.intField("zoneId"));
        assertFalse(alive(0));
    }

    @Test
    public void b_refusedZoneWarnsAndRightSoftKeyLeavesTheScope() throws Exception {
        play();
        Actor p = GameDriver.player();
        // Opening the scope in this zone is refused: the warning flag is set and the screen stays
        // 8.
        moveUntil(GameDriver.UP, () -> GameDriver.intField("zoneId") % 5 == 1); // zone 1 or 6
        GameDriver.press(GameDriver.ONE);
        assertTrue(GameDriver.flag("warningShown"));
        GameDriver.frames(3);
        assertEquals(8, GameDriver.screen());
        // The player first goes below y 140 and then left until zone 3, where the scope is
        // allowed.
        moveUntil(GameDriver.DOWN, () -> p.y > 140);
        moveUntil(GameDriver.LEFT, () -> GameDriver.intField("zoneId") == 3);
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitSub(11);
    }

    /**
     * Only the first effectCount slots are counted. Type 11 marks an aim effect, as the assertion
     * in test c reads it.
     */
    static int aimEffects() throws Exception {
        Effect[] effects = (Effect[]) GameDriver.field("effects");
        int n = 0;
        for (int i = 0; i < GameDriver.intField("effectCount"); i++) {
            n += effects[i].type == 11 ? 1 : 0;
        }
        return n;
    }

    /** Waits for the game view to come back with the reload playing, then for the full magazine. */
    static void backReloading() throws Exception {
        // On return the player must already be in action 1, which then drops to 0 once ammo is
        // back at 5.
        GameDriver.waitSub(11);
        assertEquals(1, GameDriver.player().action);
        GameDriver.waitFor("reloaded", () -> GameDriver.intField("ammo") == 5 && GameDriver.player().action == 0, 5000);
    }

    @Test
    public void c_starOrTheLastShotLeavesTheScopeReloading() throws Exception {
        play();
        moveUntil(GameDriver.LEFT, () -> GameDriver.intField("zoneId") == 3);
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        GameDriver.press(GameDriver.STAR);
        backReloading();
        GameDriver.press(GameDriver.ONE);
        GameDriver.waitScreen(25);
        // Each OK waits until the previous shot's firing flag clears and the screen is still 25.
        // After the fifth shot, ammo is 0 and the game leaves the scope by itself.
        for (int i = 0; i < 5; i++) {
            GameDriver.waitFor("shot over", () -> !GameDriver.flag("firing"), 5000);
            assertEquals(25, GameDriver.screen());
            GameDriver.press(GameDriver.OK);
        }
        assertEquals(0, GameDriver.intField("ammo"));
        assertEquals("one aim effect slot, reused by each shot", 1, aimEffects());
        backReloading();
    }

}
