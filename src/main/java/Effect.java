import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an ImageSet, one tick per update(). Used for the spark (type 12), headshot
 * (13) and aim (11) effects, and by every Actor as its animation player.
 */
public final class Effect {

    int type = 0;

    /**
     * World position of the anchor; drawn at (x + camX, y + camY).
     */
    int x;

    int y;

    /**
     * Spawn point less the player's position; only type 11 follows the aim with it.
     */
    int offsetX;

    int offsetY;

    /**
     * Index of the frame being shown.
     */
    int frame;

    /**
     * Set once the last frame's ticks have run out: a looping action then starts again from
     * frame 0, a one-shot action holds its last frame. It stays set until a new Effect is made.
     */
    boolean finished;

    boolean active;

    private final ImageSet set;

    private final int action;

    private int ticks;

    public Effect(ImageSet set, int action) {
        this.set = set;
        this.action = set == null ? 0 : set.resolve(action);
    }

    /**
     * Advances one tick; a finished effect is no longer active.
     */
    void update() {
        int[][] frames = frames();
        if (frames == null || frames.length == 0) {
            finished = true;
        } else if (++ticks >= frames[frame][6]) {
            ticks = 0;
            if (frame + 1 < frames.length) {
                frame++;
            } else {
                finished = true;
                if (set.loops[action]) {
                    frame = 0;
                }
            }
        }
        if (finished) {
            active = false;
        }
    }

    void draw(Graphics g, int camX, int camY) {
        int[][] frames = frames();
        if (frames == null || frames.length == 0 || set.sheet == null) {
            return;
        }
        int[] f = frames[frame];
        g.drawRegion(set.sheet, f[0], f[1], f[2], f[3], 0, x + camX + f[4], y + camY + f[5], Graphics.TOP | Graphics.LEFT);
    }

    private int[][] frames() {
        return set == null || action >= set.frames.length ? null : set.frames[action];
    }
}
