import javax.microedition.lcdui.Image;

/**
 * The splash pages shown in state 0. The game loop advances stage; paint draws images 0 to 5, 7
 * and 8 for pages 0 to 4 (image 6 is the exit dialog's, loaded by the menu itself).
 */
public final class Scene {

    int stage = 0;

    Image[] images = new Image[9];

    /**
     * The screen the pages are laid out on.
     */
    int width = 128;

    int height = 160;

    public Scene(GameCanvas canvas, int n) {
        for (int i = 0; i < images.length; i++) {
            images[i] = MathUtil.loadImage("/j128/j" + i + ".png");
        }
    }
}
