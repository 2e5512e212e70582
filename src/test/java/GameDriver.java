import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode (once per test JVM, RMS in memory) and plays
 * it like a player: key presses on the canvas, then waits for the game loop to reach a state.
 */
final class GameDriver {

    static final int LSK = -6, RSK = -7, OK = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, ZERO = 48, ONE = 49, THREE = 51;

    static GameCanvas canvas;

    /** What the game loop and MicroEmulator's paint thread print to System.err. */
    private static final StringBuffer ERR = new StringBuffer();

    static {
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                ERR.append((char) b);
            }
        }, true));
    }

    /** Fails if the game has thrown anywhere so far: its traces name GameCanvas. */
    static void assertNoGameException() {
        if (ERR.toString().indexOf("at GameCanvas") >= 0) {
            throw new AssertionError(ERR.toString());
        }
    }

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "iApp" });
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                canvas = (GameCanvas) get(iApp.class, null, "canvas");
                Thread.sleep(20);
            }
        }
        return canvas;
    }

    /** Presses a key, lets the game run three frames, then releases it and waits one more. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        frames(3);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Waits until the game loop has run n more frames (the count stands still while paused). */
    static void frames(int n) throws Exception {
        int target = intField("frameCount") + n;
        long end = System.currentTimeMillis() + 100L * n + 3000;
        while (intField("frameCount") < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time, as a held direction key. */
    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    static Object field(String name) throws Exception {
        return get(GameCanvas.class, canvas, name);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static Object call(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static int screen() throws Exception {
        return intField("sceneId");
    }

    static int subState() throws Exception {
        return intField("gameSubState");
    }

    /** Waits until the game shows the given screen state. */
    static void waitScreen(int state) throws Exception {
        waitFor("screen " + state, new Condition() {
            public boolean holds() throws Exception {
                return screen() == state;
            }
        }, 20000);
    }

    static void waitSub(int state) throws Exception {
        waitFor("sub-state " + state, new Condition() {
            public boolean holds() throws Exception {
                return screen() == 8 && subState() == state;
            }
        }, 20000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", sub-state " + subState() + ")");
            }
            Thread.sleep(10);
        }
    }

    /** J1: from launch past the splash and the music question (answered no) to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        while (screen() == 0) {
            press(OK);
        }
        waitScreen(9);
        press(RSK);
        waitScreen(2);
        if (!flag("titleDismissed")) {
            press(OK);
        }
        waitFor("main menu", new Condition() {
            public boolean holds() throws Exception {
                return flag("titleDismissed") && intField("menuIndex") == 0;
            }
        }, 5000);
    }

    /** J8: from the main menu, a new story game up to its first briefing in the game view. */
    static void newStory() throws Exception {
        press(OK);
        press(OK);
        press(OK);
        waitScreen(6);
        press(OK);
        waitScreen(31);
        press(ZERO);
        waitSub(30);
    }

    /** J9: from the main menu, "Продолжить" (continue) up to the saved chapter's intro text. */
    static void continueStory() throws Exception {
        press(OK, 2);
        press(DOWN);
        press(OK);
        waitScreen(6);
        press(OK);
        waitScreen(31);
    }

    /** Pages through the messages shown in the game view until play (or another sub-state) goes on. */
    static void closeMessages() throws Exception {
        for (int i = 0; i < 20 && screen() == 8 && (subState() == 30 || subState() == 10); i++) {
            press(OK);
        }
    }

    /** A new story game in chapter 0, past the briefing, answering the tutorial question. */
    static void startTraining(boolean tutorial) throws Exception {
        toMainMenu();
        newStory();
        closeMessages();
        waitSub(42);
        press(tutorial ? LSK : RSK);
        waitSub(11);
    }

    /**
     * The save record (record 1 of "wwtw"), or null. It waits two frames first, so that it never
     * shares the store with the game's own open and close on entering a state.
     */
    static byte[] savedRecord() throws Exception {
        frames(2);
        RecordStore rs = RecordStore.openRecordStore("wwtw", true);
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes the save record as the game's saveProgress would. */
    static void writeRecord(byte[] b) throws Exception {
        frames(2);
        RecordStore rs = RecordStore.openRecordStore("wwtw", true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, b, 0, b.length);
        } else {
            rs.addRecord(b, 0, b.length);
        }
        rs.closeRecordStore();
    }

    static Actor player() throws Exception {
        return (Actor) field("player");
    }

    private static Object get(Class c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
