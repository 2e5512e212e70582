import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Every chapter phase and every scope zone loads its images, sprite sets and map with nothing
 * missing and nothing thrown. Reaching each of them by play would take hours, so the loaders are
 * started by setting the state they read, as the level and scope entries do.
 */
public class ResourceTest {

    @Test
    public void everyLevelAndScopeZoneLoads() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                log.write(b);
                console.write(b);
            }
        }, true));
        GameDriver.toMainMenu();
        GameDriver.newStory();
        for (int stage = 0; stage < 4; stage++) {
            GameCanvas.class.getDeclaredField("stage").set(null, Integer.valueOf(stage));
            for (int phase = 0; phase < 4; phase++) {
                boolean[] alive = new boolean[10];
                Arrays.fill(alive, true);
                GameDriver.set("enemyAlive", alive);
                GameDriver.set("spawnOccupied", alive.clone());
                GameDriver.set("slotBonus", alive.clone());
                GameDriver.set("missionPhase", Integer.valueOf(phase));
                load(7, 8);
            }
            for (int zone = 0; zone < 9 && stage < 3; zone++) {
                GameDriver.set("zoneId", Integer.valueOf(zone));
                load(26, 25);
                GameDriver.frames(2);
            }
        }
        String out = log.toString("UTF-8");
        assertFalse(out, out.indexOf("Can't load") >= 0 || out.indexOf("Exception") >= 0);
    }

    /** Starts the loader of state from (which enterState would have emptied the lists for). */
    private static void load(final int from, final int to) throws Exception {
        GameDriver.set("startPoint", Integer.valueOf(2));
        GameDriver.set("actorCount", Integer.valueOf(0));
        GameDriver.set("effectCount", Integer.valueOf(0));
        GameDriver.set("sceneId", Integer.valueOf(from));
        GameDriver.waitScreen(to);
    }
}
