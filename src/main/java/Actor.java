import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on the map: the crosshair (type 0), cover, enemies, hostages, scenery and the
 * map markers (type 28). Directions are 0 up, 1 down, 2 left and 3 right. x and y are the world
 * anchor (feet of a figure, centre of the crosshair); the box of width x height is centred on it.
 */
public final class Actor {

    /**
     * Action ids. Every character set uses one table, so constants that play the same role share
     * an id; each is only set on the kinds that use it.
     */
    static final int ACTION_HURT = 3, ACTION_HURT_ALT = 3, ACTION_SOLDIER_HURT = 3, ACTION_BOSS_HURT = 3, ANIM_HURT = 3;

    static final int ACTION_DIE = 4, ACTION_DIE_ALT = 4, ACTION_SOLDIER_DIE = 4, ACTION_BOSS_DIE = 4, ANIM_DEAD = 4;

    static final int ACTION_SHOOT = 5, ACTION_SOLDIER_SHOOT = 5, ACTION_BOSS_SHOOT = 5, ACTION_SNIPER_SHOOT = 5, ACTION_FIRE = 5;

    static final int ACTION_WALK = 6, ACTION_BOSS_WALK = 6, ACTION_TURN = 7, ANIM_TURN = 7, ACTION_RUN = 8, ANIM_WALK = 8;

    static final int ACTION_STAND_AIM = 9, ANIM_IDLE = 9, ACTION_STAND_SHOOT = 10, ANIM_ATTACK = 10;

    static final int ACTION_CROUCH = 11, ACTION_CROUCH_SHOOT = 12, ACTION_AIM = 13, ACTION_ALERT = 14, ANIM_ALERT = 14;

    static final int ACTION_HIDE = 15, ANIM_NERVOUS = 15, ACTION_LOOK = 16, ANIM_IDLE_LOOK = 16;

    static final int ACTION_WAIT = 17, ACTION_STAND = 17, ANIM_STAND = 17, ANIM_IDLE_REST = 18;

    static final int ACTION_WALK_LEFT = 19, ACTION_WALK_RIGHT = 20, ACTION_BOSS_HEADSHOT = 21;

    static final int ACTION_COWER = 22, ACTION_COWER_BACK = 23, ACTION_RUN_FORWARD = 24, ACTION_RUN_BACK = 25, ACTION_WALK_BACK = 26;

    /**
     * Spawn poses: KIND_* for the scope's enemies, STATE_* for the game view's.
     */
    static final int KIND_C = 27, KIND_D = 28, KIND_E = 29, KIND_Q = 30, KIND_R = 31, KIND_S = 32;

    static final int STATE_GUARD = 33, STATE_PATROL = 34, STATE_LURK = 35, STATE_CONVOY = 36;

    /**
     * Set to 3 while the player holds a direction and counted down when idle. Steps do not depend
     * on it, since the map scroll and the crosshair must move by the same speed.
     */
    static int moveBoost;

    int x;

    int y;

    int type;

    boolean active = true;

    int action;

    Effect anim;

    /**
     * Extra ticks the next update() plays, so that actors built together do not animate in step.
     */
    int animFrame;

    int direction = 2;

    int homeX;

    int homeY;

    boolean hit;

    boolean attacking;

    int maxHp = 5;

    int hp = maxHp;

    int behavior;

    int speedX = 4;

    int speedY = 4;

    /**
     * Position on screen; the crosshair keeps screenX = x + cameraX and screenY = y + cameraY.
     */
    int screenX;

    int screenY;

    int width;

    int height;

    /**
     * Actors of one group never block each other.
     */
    int group;

    byte weapon;

    private byte state;

    private final ImageSet set;

    /**
     * Variant of a marker actor, which has no ImageSet; 0 for every other actor.
     */
    private final int variant;

    public Actor(int kind, ImageSet set) {
        this.type = kind;
        this.set = set;
        this.variant = 0;
        if (set != null) {
            width = set.width;
            height = set.height;
        }
        anim = new Effect(set, 0);
    }

    /**
     * A map marker: a small blinking light drawn by the actor itself.
     */
    public Actor(int variant) {
        this.set = null;
        this.variant = variant;
        width = 8;
        height = 8;
        anim = new Effect(null, 0);
    }

    /**
     * Repeating the current id changes nothing, so callers may set an action every frame and wait
     * for anim.finished; a new id restarts the animation on its frame 0.
     */
    void setAction(int id) {
        if (id != action) {
            action = id;
            anim = new Effect(set, id);
        }
    }

    void setState(byte s) {
        state = s;
    }

    void setDirection(int d) {
        direction = d;
    }

    /**
     * Turns to d without moving.
     */
    void turnTo(byte d) {
        direction = d;
    }

    void patrol(int dir) {
        move(dir, 2, 2);
    }

    void walk(int dir) {
        move(dir, 1, 1);
    }

    void run(int dir) {
        move(dir, 3, 3);
    }

    void strafe(int dir) {
        move(dir, 1, 1);
    }

    void sidestep(int dir) {
        move(dir, 1, 1);
    }

    /**
     * One step of speedX or speedY along direction.
     */
    void stepForward() {
        move(direction, speedX, speedY);
    }

    /**
     * One step in the world only: the map has scrolled under the crosshair, which stays put on
     * screen.
     */
    void step(int dir) {
        move(dir, speedX, speedY);
    }

    /**
     * One step on screen, kept inside the rectangle (rx, ry, rw, rh); the world position moves by
     * the same amount.
     */
    void stepOnScreen(int dir, int rx, int ry, int rw, int rh) {
        int sx = screenX + (dir == 2 ? -speedX : dir == 3 ? speedX : 0);
        int sy = screenY + (dir == 0 ? -speedY : dir == 1 ? speedY : 0);
        sx = Math.max(rx, Math.min(rx + rw - 1, sx));
        sy = Math.max(ry, Math.min(ry + rh - 1, sy));
        x += sx - screenX;
        y += sy - screenY;
        screenX = sx;
        screenY = sy;
    }

    /**
     * Advances the animation one tick, plus any pending animFrame ticks. It never moves anything.
     */
    void update() {
        for (anim.update(); animFrame > 0; animFrame--) {
            anim.update();
        }
    }

    void draw(Graphics g, int offX, int offY) {
        drawAt(g, x + offX, y + offY);
    }

    void drawAt(Graphics g, int sx, int sy) {
        if (set != null || variant == 0) {
            anim.draw(g, sx, sy);
        } else if (GameCanvas.animTick % 10 < 5) {
            // Markers blink: red, yellow, green or cyan by variant.
            int[] colors = { 0xff0000, 0xffff00, 0x00ff00, 0x00ffff };
            g.setColor(colors[variant % 4]);
            g.fillRect(sx - 3, sy - 3, 6, 6);
        }
    }

    /**
     * Whether the world point lies in hit region region (0 head, 1 body) of a live actor.
     */
    boolean hitTest(int px, int py, int region) {
        if (!active || set == null || region >= set.regions.length) {
            return false;
        }
        int[] r = set.regions[region];
        return px >= x + r[0] && px < x + r[0] + r[2] && py >= y + r[1] && py < y + r[1] + r[3];
    }

    /**
     * Whether the point lies in the box centred on (x, y).
     */
    boolean contains(int px, int py) {
        return px >= x - width / 2 && px < x + width / 2 && py >= y - height / 2 && py < y + height / 2;
    }

    private void move(int dir, int stepX, int stepY) {
        switch (dir) {
            case 0:
                y -= stepY;
                break;
            case 1:
                y += stepY;
                break;
            case 2:
                x -= stepX;
                break;
            case 3:
                x += stepX;
                break;
            default:
                break;
        }
    }
}
