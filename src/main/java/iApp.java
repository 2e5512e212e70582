/*
 * Starts the game by building one GameCanvas and showing it, forwards pauses to the canvas's
 * hideNotify, and offers a static vibrate helper that runs only when GameCanvas.vibrationOn is
 * set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {

	/**
	 * Static so the static vibrate method can reach the display; it is assigned in the
	 * constructor.
	 */
	private static Display display;
    private static GameCanvas canvas;

    public iApp() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    // The requested duration is ignored; it always vibrates for 500 ms.
    public static void vibrate(int time) {
        if (GameCanvas.vibrationOn) {
            display.vibrate(500);
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }
}
