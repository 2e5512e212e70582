import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules of J16/J20 in chapter 3: hit regions and damage, and six hits failing a story chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageTest {

    static void chapter3() throws Exception {
        if (GameDriver.canvas != null) {
            return;
        }
        GameDriver.toMainMenu();
        GameDriver.set("savedStage", 3); // setup: a save at chapter 3, minutes of story away
        GameDriver.continueStory();
        GameDriver.press(GameDriver.ZERO);
        for (int k = 0; k < 3; k++) { // two briefings, a frame of play between them
            GameDriver.waitScreen(8);
            GameDriver.closeMessages();
            GameDriver.frames(5);
        }
        GameDriver.waitSub(11);
    }

    static Actor find(int type) throws Exception {
        Actor[] a = (Actor[]) GameDriver.field("actors");
        for (int k = 0; k < GameDriver.intField("actorCount"); k++) {
            if (a[k].type == type && a[k].active && a[k].hp > 0) {
                return a[k];
            }
        }
        return null;
    }

    /** Setup by reflection: the target at x (if > 0), the crosshair dy above its feet; then fires. */
    static void shoot(Actor a, int x, int dy) throws Exception {
        GameDriver.waitFor("ready", () -> !GameDriver.flag("firing") && GameDriver.intField("ammo") > 0, 5000);
        if (x > 0) {
            a.x = a.homeX = x; // out of the soldiers' firing band (x 155-215)
        }
        GameDriver.player().x = a.x;
        GameDriver.player().y = a.y + dy;
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.flag("firing"));
    }

    @Test
    public void a_headBodyBlockerAndBossDamage() throws Exception {
        chapter3();
        GameDriver.waitFor("soldier", () -> find(22) != null, 10000);
        Actor s = find(22);
        int heads = GameDriver.intField("headshotCount");
        shoot(s, 120, -54); // head: x-5..x+4, y-60..y-49
        assertEquals(0, s.hp);
        assertEquals(heads + 1, GameDriver.intField("headshotCount"));
        GameDriver.waitFor("next soldier", () -> find(22) != null, 10000);
        Actor t = find(22);
        t.y = 240; // behind the type 27 wall at (97,228), head inside its box
        shoot(t, 97, -54);
        assertEquals(5, t.hp);
        int[] damage = { 1, 2, 5 };
        for (int w = 0; w < 3; w++) {
            GameDriver.set("weaponIndex", w); // setup: the shop needs points from other modes
            int hp = t.hp;
            shoot(t, 120, -24);
            assertEquals(hp - damage[w], t.hp);
        }
        GameDriver.set("soldierKills", 5); // setup: the five kills that bring the boss
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        GameDriver.waitSub(11);
        Actor boss = find(23);
        shoot(boss, 0, -5); // body, below the wall
        assertEquals(4, boss.hp);
    }

    @Test
    public void b_sixthHitFailsStoryChapterAndReturnsToMenu() throws Exception {
        chapter3();
        GameDriver.set("hitsTaken", 5); // setup: five earlier hits
        GameDriver.waitFor("sixth hit", () -> GameDriver.flag("missionFailed"), 30000);
        assertEquals(6, GameDriver.intField("hitsTaken"));
        GameDriver.waitSub(30);
        GameDriver.closeMessages();
        GameDriver.waitScreen(2);
    }
}
