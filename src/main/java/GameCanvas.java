import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private int alpha1 = 0;

    private int alpha2 = 0;

    private int dialogWidth = 128;

    private int alphaLimit = 128;

    private static boolean levelBegin = false;

    private String[] menuLabels = null;

    private String[] aboutLines = null;

    private String[] textLines = null;

    private int scrollOffset2 = 0;

    private int mapCol = 0;

    private int frameIndex = 0;

    private int textIndex = 0;

    /**
     * Ten entries, paired by index with spawnYs2. Only the first four start at 10.
     */
    private int[] spawnXs2 = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };

    private int[] spawnYs2 = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };

    private int pendingSteps = 0;

    public boolean busy = false;

    public static boolean enabled = false;

    private int hudScore = 0;

    private String[] dialogLines = null;

    public static int stage = 0;

    private static int cursor = 0;

    private int selection = 0;

    private boolean introDone = false;

    private int cursor2 = 0;

    private int textPos;

    private String[] helpLines = null;

    private byte[] mapData = null;

    private byte[] layerData = null;

    private int tileCols = 0;

    private int tileRows = 0;

    private int tileWidth = 0;

    private int tileHeight = 0;

    private int tileCount = 0;

    private byte[][] tileLayers;

    private byte[][] tileFlags;

    private static Image[] hudIcons = null;

    private Image[] backgrounds = null;

    private Image[] bannerImages = null;

    private Image titleImage = null;

    private Image logoImage = null;

    private Image frameImage = null;

    private Image frameImage2 = null;

    private Image cursorImage = null;

    private Image[] menuIcons = null;

    private Image[] extraImages = null;

    private Image panelImage = null;

    private Image arrowImage = null;

    private Image iconImage = null;

    private Image overlayImage = null;

    private Image[] effectFrames = null;

    private Image[] itemIcons = null;

    static Image sharedImage = null;

    private static Image splashImage = null;

    private int selectedIndex = 0;

    private static Font smallFont;

    public static Font font;

    /**
     * Starts at -1, which differs from state 0, the first state the constructor enters.
     */
    private int currentState = -1;

    private static int sceneId = -1;

    public static int animTick = 0;

    private static int frameTick = 0;

    /**
     * Static default of 50, shared by every canvas.
     */
    private static int frameDelay = 50;

    private iApp app = null;

    private Thread gameThread = null;

    protected static boolean started = false;

    protected static boolean finished = false;

    private static boolean keyUp = false;

    private static boolean keyDown = false;

    private static boolean keyLeft = false;

    private static boolean keyRight = false;

    private static boolean keyFire = false;

    private static boolean keyLeftSoft = false;

    private static boolean keyRightSoft = false;

    private static boolean keyStar = false;

    private static boolean keyPound = false;

    private static boolean keyNum1 = false;

    private static boolean keyNum3 = false;

    private static boolean keyNum7 = false;

    private static boolean keyNum9 = false;

    private int cameraX;

    private static int cameraY;

    private boolean fadeIn = false;

    private boolean fadeOut = false;

    private int fadeStep = 0;

    private int fadeTimer = 0;

    private static int cacheCount = 0;

    /**
     * Paired by index with cacheImages. cacheCount says how many of the 50 slots are used. Static,
     * so the cache is shared by every canvas.
     */
    private static String[] cacheKeys = new String[50];

    private static Image[] cacheImages = new Image[50];

    private Actor player = null;

    /**
     * Fixed capacity of 50. actors, sprites and effects never grow.
     */
    private Actor[] actors = new Actor[50];

    private ImageSet[] sprites = new ImageSet[50];

    private Effect[] effects = new Effect[50];

    private int menuState = 0;

    private int scrollOffset = 0;

    private boolean menuOpen = false;

    private int helpScrollPos = 0;

    private int chargeLevel = 0;

    private int scanOffset = 0;

    private int attackPhase = 0;

    private int menuIndex = 0;

    private int subIndex = 0;

    private Image sceneImage = null;

    private Scene scene = null;

    private int sceneX = 0;

    private int sceneY = 0;

    private boolean gameOver = false;

    private String[] resultLines = null;

    private int focusIndex = 0;

    private int circleSize = 0;

    private int menuCol = 0;

    private boolean attacking = false;

    /**
     * Paired by index with spawnYs, nine points in all. Index 7 gives (83, 214).
     */
    private int[] spawnXs = { 82, 82, 82, 243, 243, 243, 83, 83, 83 };

    private int[] spawnYs = { 98, 214, 340, 98, 214, 340, 95, 214, 340 };

    private int menuCursor = 0;

    private int weaponIndex = 0;

    /**
     * Only the first of the four stages starts unlocked. It lines up by index with the four
     * stageStarts values.
     */
    private boolean[] stageUnlocked = { true, false, false, false };

    private int menuState2 = 0;

    /**
     * Three entries, unlike the four in stageUnlocked. Only index 0 starts true.
     */
    private boolean[] clearedStages = { true, false, false };

    private boolean[] equippedItems = { true, false, false };

    /**
     * damageTable, weaponSpeed, costs and equippedItems each hold three entries, and one index
     * selects one item in all four. Item 0 costs 0 and starts equipped.
     */
    private int[] damageTable = { 1, 2, 5 };

    private int[] weaponSpeed = { 1, 1, 1 };

    private int[] costs = { 0, 8000, 15000 };

    private int scrollPhase = 0;

    private int score = 0;

    private boolean bonusActive = false;

    private int[] scoreDigits = null;

    private int exitDelay = 0;

    private boolean isReady = false;

    private int cameraOffset = 0;

    private int blinkTimer = 0;

    private int loadTick = 0;

    private int levelId = 0;

    private int mapVariant = 0;

    private boolean loaded = false;

    private int checkpointX = 0;

    private int remainingTries = 5;

    private boolean paused = false;

    private static boolean bossStarted = false;

    private static boolean bossActive = false;

    private static boolean taskFailed = false;

    private boolean hintEnabled = false;

    private int bossX = 0;

    private int bossY = 0;

    private int pickupX = 0;

    private int pickupY = 0;

    private boolean ammoFree = false;

    private int scoreCounter = 0;

    private boolean dialogOpen = false;

    private boolean dialogPendingA = false;

    private boolean dialogPendingB = false;

    static int tickCount = 0;

    private boolean playerLeftHalf = false;

    private int dialogIndex = 0;

    private boolean shakeActive = false;

    private boolean flashActive = false;

    private boolean warningShown = false;

    private int[] stageStarts = { 120, 300, 180, 120 };

    private boolean timerRunning = false;

    private int timerValue = 0;

    private int timerLimit = 0;

    private int bonusStage = 0;

    private int bonusStep = 0;

    private int comboCount = 0;

    private boolean comboActive = false;

    private int mapX = 0;

    private int mapY = 0;

    private int viewTilesW = 0;

    private int viewTilesH = 0;

    private boolean mapVisible = false;

    private int cooldown = 0;

    private int bombCount = 0;

    private boolean bombActive = false;

    private boolean shieldActive = false;

    private int shieldTimer = 0;

    private int hitTimer = 0;

    private int flashTimer = 0;

    private int bossHp = 0;

    private int bossMaxHp = 0;

    private int bossPhase = 0;

    private boolean bossDefeated = false;

    private int rewardX = 0;

    private int rewardY = 0;

    static boolean resetRequested = false;

    private boolean mapShown = false;

    private Image mapImage = null;

    private boolean[] activeSlots = null;

    private int slotCount = 0;

    /**
     * Paired by index with slotYs, a 3 by 3 grid. Index i is column i / 3 and row i % 3, so index
     * 4 gives (84, 69).
     */
    private int[] slotXs = { 42, 42, 42, 84, 84, 84, 127, 127, 127 };

    private int[] slotYs = { 38, 69, 100, 38, 69, 100, 38, 69, 100 };

    private boolean[] slotOpen = null;

    private boolean[] slotLocked = null;

    private int slotCursor = 0;

    private boolean slotsReady = false;

    private Image[] bgImages = null;

    private int bgIndex = 0;

    private int bgOffset = 0;

    private int bgTimer = 0;

    private int bgSpeed = 0;

    private int bgLayers = 4;

    private boolean badgeShown = false;

    private boolean badgeBlink = false;

    private int badgeState = 0;

    private int badgeTimer = 0;

    private int badgeX = 0;

    private int badgeY = 0;

    private int badgeFrame = 0;

    private boolean introShown = false;

    private int tileIndex;

    private int selectedTile = -1;

    private boolean tileChanged;

    private int mapOffsetX = 0;

    private int mapOffsetY = 0;

    private Image tileImage = null;

    private String[] tileNames;

    private int[] tileIds;

    private boolean hasTileNames = false;

    private Image bufferImage = null;

    private Image backBuffer = null;

    private int bytesRead = 0;

    private boolean readingResource = true;

    private int viewWidth;

    private int viewHeight;

    private static Player musicPlayer;

    /**
     * -1 until a track is set, so it matches no track index.
     */
    private static int currentTrack = -1;

    /**
     * Builds the canvas, loads the confirm images and enters state 0 before starting the game
     * loop. Every field the loop reads is assigned before the thread starts, and Thread.start
     * makes those writes visible to the new thread.
     */
    public GameCanvas(iApp app) {
        int[] stepTable = new int[6];
        stepTable[1] = 1;
        stepTable[2] = 2;
        stepTable[3] = 3;
        stepTable[4] = 4;
        stepTable[5] = 6;
        int[] columnXs = { 2, 42, 82 };
        ((Canvas) this).setFullScreenMode(true);
        this.app = app;
        // Both fonts are face 0, style 0, size 8 (MIDP system face, plain, small). They are
        // static, so a second canvas overwrites them for all code.
        smallFont = Font.getFont(0, 0, 8);
        font = Font.getFont(0, 0, 8);
        frameImage = MathUtil.loadImage("/ui/yes.png");
        frameImage2 = MathUtil.loadImage("/ui/no.png");
        introDone = false;
        cameraOffset = 1;
        // State 0 is entered before the loop starts, so the first frame already has a state.
        enterState(0);
        gameThread = new Thread(this);
        // Started last so run() never sees a half-built canvas. One thread per instance, not
        // stopped here.
        gameThread.start();
    }

}
