import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game, chosen by screenState in paint. All layout is hard-coded for a
 * 128x160 screen. Anchors follow MIDP values: 17 is top and horizontal center, 36 is bottom-left,
 * 40 is bottom-right, 3 is centered on both axes, and 0 is top-left.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int subIndex = 0;
    /**
     * 0 means no exit dialog is shown. Otherwise the value minus one picks the dialog layout paint
     * uses, so 1 and 2 select the two layouts.
     */
    private int exitPrompt = 0;
    /**
     * The message box is centered, so its top edge is (160 - boxHeight) / 2. The default 128 puts
     * it at y 16.
     */
    private int boxWidth = 128;
    private int boxHeight = 128;
    private String[] helpLines = null;
    private String[] aboutLines = null;
    private int missionIndex = 0;
    /**
     * This offset is added to every message line, and rows move up as it goes negative.
     */
    private int textScroll = 0;
    public boolean active;
    public static boolean started = false;
    private int pauseMenuIndex;
    private String[] messageLines;
    public static int sceneIndex = 0;
    private int menuIndex;
    private boolean menuShown;
    /**
     * The loading bar fill is measured in tenths. The blue part is 128 * loadProgress / 10 pixels
     * wide, so 3 gives 38 and 10 fills the bar.
     */
    private int loadProgress;
    private Image[] titleImages;
    private Image leftSoftKey;
    private Image rightSoftKey;
    private Image backgroundImage;
    private Image scopeImage;
    private Image[] iconImages;
    private Image frameImage;
    private Image[] spriteImages;
    private static Font defaultFont;
    public static Font textFont;
    private int screenState;
    private static int gameSubState = -1;
    public static int frameCount = 0;
    private static int tick = 0;
    protected static boolean resumed = false;
    private int actorCount;
    private static int effectCount;
    private boolean shaking;
    private boolean flashing;
    private Actor player;
    private Actor[] actors;
    private Effect[] effects;
    private int pauseMenuPage;
    private boolean transitionStarted;
    /**
     * Both scroll offsets are advanced inside paint itself, so their speed follows the repaint
     * rate.
     */
    private int instructionScroll;
    private int marqueeOffset;
    private Image dialogImage;
    private Splash splash;
    private int shiftX;
    private int shiftY;
    private boolean promptShown;
    private String[] hintLines;
    private int circleSize;
    private int playerPose;
    private int resultBoxSize;
    private boolean resultBoxOpen;
    private int hintScroll;
    private int circleX;
    private int circleY;
    private boolean sniperPaused;
    private static boolean paused = false;
    private int stageIndex;
    private boolean missionFailed;
    static int counter = 0;
    private int aimOffsetX;
    private int aimOffsetY;
    private int timeLeft;
    private int collectedCount;
    static boolean interrupted = false;
    private Image mapImage;
    private Image[] overlayImages;
    private int headshotCount;
    private int killCount;
    /**
     * This is used as a divisor when paging help and about text, so it must be positive before
     * screens 3 or 4 are painted.
     */
    private int linesPerPage;
    private boolean helpPaged;
    private boolean aboutPaged;
    private int aboutPage;
    private int helpPage;
    private int menuLevel;
    private int resultType;
    private int cameraX;
    private int cameraY;

    protected final void paint(Graphics pGraphics) {
        pGraphics.setFont(defaultFont);
        // While paused the whole screen is replaced and paint returns early, so the soft key
        // images at the end are not drawn either.
        if (paused) {
            pGraphics.setColor(0);
            pGraphics.fillRect(0, 0, 128, 160);
            pGraphics.setColor(16777215);
            pGraphics.drawString("\u6e38\u620f\u6682\u505c", 64, 80, 17);
            // The second line blinks and is shown for 11 of every 15 frames.
            if (frameCount % 15 <= 10) {
                pGraphics.drawString("\u63095\u952e\u7ee7\u7eed", 64, 130, 17);
            }
            return;
        }
        switch (this.screenState) {
            case 0:
                {
                    Splash splash = this.splash;
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // Stages 0 and 1 share the same two images, and stage 1 adds three more along
                    // the bottom edge. Stages 2 to 4 each show one image centered vertically.
                    // Stage 2 uses image 5 and stage 3 uses image 7, so image 6 is never drawn
                    // here.
                    switch (splash.stage) {
                        case 0:
                            pGraphics.drawImage(splash.images[0], splash.width / 2, 65, 17);
                            pGraphics.drawImage(splash.images[1], splash.width / 2, 15, 17);
                            break;
                        case 1:
                            pGraphics.drawImage(splash.images[0], splash.width / 2, 65, 17);
                            pGraphics.drawImage(splash.images[1], splash.width / 2, 15, 17);
                            pGraphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), 17);
                            pGraphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), 0);
                            pGraphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), 0);
                            break;
                        case 2:
                            pGraphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, 17);
                            break;
                        case 3:
                            pGraphics.drawImage(splash.images[7], splash.width / 2, splash.height / 2 - splash.images[7].getHeight() / 2, 17);
                            break;
                        case 4:
                            pGraphics.drawImage(splash.images[8], splash.width / 2, splash.height / 2 - splash.images[8].getHeight() / 2, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 1:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u52a0\u8f7d\u4e2d...", 64, 98, 17);
                pGraphics.setColor(16777215);
                pGraphics.fillRect(0, 120, 128, 1);
                // The clip cuts the blue fill to the progress width. Multiplying before dividing
                // keeps small steps, e.g. 1 gives 12 pixels rather than 0.
                pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                pGraphics.setColor(255);
                pGraphics.fillRect(0, 120, 128, 1);
                // The clip is reset so it does not carry into the soft keys drawn after the
                // switch.
                DrawUtil.resetClip(pGraphics);
                break;
            case 2:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.drawImage(this.titleImages[0], 0, 0, 0);
                if (!this.menuShown) {
                    // The start prompt blinks, drawn 5 of every 8 frames, until a menu is shown.
                    if (frameCount % 8 <= 4) {
                        DrawUtil.drawOutlinedString(pGraphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 64, 120, 0, 16776960, 17);
                    }
                } else {
                    if (this.menuLevel == 0) {
                        // Unselected rows sit at x 33, and the selected one is pulled 20 pixels
                        // left to x 13. Rows are 21 pixels apart, starting at y 25.
                        for (int i1 = 0; i1 < Text.mainMenu.length; i1++) {
                            if (i1 != this.menuIndex) {
                                DrawUtil.drawOutlinedString(pGraphics, Text.mainMenu[i1], 33, 25 + i1 * 21, 0, 16777215, 0);
                            }
                            // Row 3 is first drawn white above and then overdrawn in red, so it
                            // always appears red. When selected it is also red rather than yellow.
                            if (i1 == 3 && i1 != this.menuIndex) {
                                DrawUtil.drawOutlinedString(pGraphics, Text.mainMenu[i1], 33, 25 + i1 * 21, 0, 16711680, 0);
                            }
                        }
                        if (this.menuIndex == 3) {
                            DrawUtil.drawOutlinedString(pGraphics, Text.mainMenu[this.menuIndex], 13, 25 + this.menuIndex * 21, 0, 16711680, 0);
                        } else {
                            DrawUtil.drawOutlinedString(pGraphics, Text.mainMenu[this.menuIndex], 13, 25 + this.menuIndex * 21, 0, 16776960, 0);
                        }
                    }
                    if (this.menuLevel == 1) {
                        for (int i1 = 0; i1 < Text.modeMenu.length; i1++) {
                            if (i1 != this.menuIndex) {
                                DrawUtil.drawOutlinedString(pGraphics, Text.modeMenu[i1], 33, 26 + i1 * 21 + 65, 0, 16777215, 0);
                            }
                        }
                        DrawUtil.drawOutlinedString(pGraphics, Text.modeMenu[this.menuIndex], 13, 26 + this.menuIndex * 21 + 65, 0, 16776960, 0);
                        // scrolling description marquee above the selected entry
                        this.marqueeOffset += 6;
                        // The description scrolls 6 pixels per paint and wraps once it passes 16
                        // pixels per character, e.g. a 10-character text wraps after 160. It
                        // starts at x 88 and moves left inside a clip from x 20 to 108.
                        if (this.marqueeOffset > Text.modeDescriptions[this.menuIndex].length() << 4) {
                            this.marqueeOffset = 0;
                        }
                        pGraphics.setColor(0);
                        // A 30-pixel black band just above the selected row is cleared before the
                        // description is drawn into it.
                        pGraphics.fillRect(0, 26 + this.menuIndex * 21 - 30 + 65, 128, 30);
                        pGraphics.setClip(20, 26 + this.menuIndex * 21 - 30 + 65, 88, 30);
                        pGraphics.setColor(16777215);
                        pGraphics.drawString(Text.modeDescriptions[this.menuIndex], 88 - this.marqueeOffset, 26 + this.menuIndex * 21 - 30 + 3 + 65, 0);
                        // Only the first mode gets the extra red note, which scrolls with the same
                        // offset.
                        if (this.menuIndex == 0) {
                            pGraphics.setColor(16711680);
                            pGraphics.drawString(Text.modeNotes[this.menuIndex], 88 - this.marqueeOffset, 26 + this.menuIndex * 23 - 30 + 3 + 65, 0);
                        }
                        DrawUtil.resetClip(pGraphics);
                    }
                    if (this.menuLevel == 2) {
                        for (int i1 = 0; i1 < Text.optionMenu.length; i1++) {
                            if (i1 != this.menuIndex) {
                                DrawUtil.drawOutlinedString(pGraphics, Text.optionMenu[i1], 33, 20 + i1 * 21 + 75, 0, 16777215, 0);
                            }
                        }
                        DrawUtil.drawOutlinedString(pGraphics, Text.optionMenu[this.menuIndex], 13, 20 + this.menuIndex * 21 + 75, 0, 16776960, 0);
                    }
                }
                // The exit dialog blanks the whole screen, so the menu drawn above is hidden while
                // it is up.
                if (this.exitPrompt > 0) {
                    int promptType = this.exitPrompt - 1;
                    Image image = this.dialogImage;
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // Layout 0 is text only, with soft-key labels in the bottom corners. Layout 1
                    // centers dialogImage vertically on y 80.
                    if (promptType == 0) {
                        // setColor keeps only the low 24 bits of -1, which is white.
                        pGraphics.setColor(-1);
                        pGraphics.drawString("\u786e\u5b9a\u9000\u51fa", 64, 69, 17);
                        pGraphics.setColor(16711680);
                        pGraphics.drawString("\u5426", 0, 160, 36);
                        pGraphics.setColor(65280);
                        pGraphics.drawString("\u662f", 128, 160, 40);
                    }
                    if (promptType == 1) {
                        pGraphics.drawImage(image, 64, 80 - image.getHeight() / 2, 17);
                        pGraphics.setColor(65280);
                        pGraphics.drawString("\u786e\u5b9a", 0, 160, 36);
                        pGraphics.setColor(16711680);
                        pGraphics.drawString("\u9000\u51fa", 128, 160, 40);
                    }
                }
                break;
            case 3:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u5e2e\u52a9", 64, 0, 17);
                if (this.helpLines != null) {
                    // Full pages are those below helpLines.length / linesPerPage, and any later
                    // page shows only the remainder. Example: 7 lines at 3 per page show lines
                    // 0-2, then 3-5, then just line 6.
                    if (this.helpPage < this.helpLines.length / this.linesPerPage) {
                        for (int i1 = 0 + this.helpPage * this.linesPerPage; i1 < 0 + this.helpPage * this.linesPerPage + this.linesPerPage; i1++) {
                            pGraphics.drawString(this.helpLines[i1], 64, 22 + (i1 - this.helpPage * this.linesPerPage) * 22, 17);
                        }
                    } else {
                        for (int i1 = 0 + this.helpPage * this.linesPerPage; i1 < 0 + this.helpPage * this.linesPerPage + this.helpLines.length % this.linesPerPage; i1++) {
                            pGraphics.drawString(this.helpLines[i1], 64, 22 + (i1 - this.helpPage * this.linesPerPage) * 22, 17);
                        }
                    }
                }
                // helpPaged adds a page-turn label in the bottom-left corner.
                if (this.helpPaged) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u7ffb\u9875", 0, 138, 0);
                }
                break;
            case 4:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u5173\u4e8e", 64, 10, 17);
                if (this.aboutLines != null) {
                    // This uses the same paging as the help screen, but text is left-aligned at x
                    // 10 and starts at y 32.
                    if (this.aboutPage < this.aboutLines.length / this.linesPerPage) {
                        for (int i1 = 0 + this.aboutPage * this.linesPerPage; i1 < 0 + this.aboutPage * this.linesPerPage + this.linesPerPage; i1++) {
                            pGraphics.drawString(this.aboutLines[i1], 10, 32 + (i1 - this.aboutPage * this.linesPerPage) * 22, 0);
                        }
                    } else {
                        for (int i1 = 0 + this.aboutPage * this.linesPerPage; i1 < 0 + this.aboutPage * this.linesPerPage + this.aboutLines.length % this.linesPerPage; i1++) {
                            pGraphics.drawString(this.aboutLines[i1], 10, 32 + (i1 - this.aboutPage * this.linesPerPage) * 22, 0);
                        }
                    }
                }
                if (this.aboutPaged) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u7ffb\u9875", 10, 138, 0);
                }
                break;
            case 5:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(16777215);
                pGraphics.drawString("\u52a0\u8f7d\u4e2d...", 64, 98, 17);
                pGraphics.setColor(16777215);
                pGraphics.fillRect(0, 120, 128, 1);
                pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                pGraphics.setColor(255);
                pGraphics.fillRect(0, 120, 128, 1);
                DrawUtil.resetClip(pGraphics);
                break;
            case 6:
                paintScreen6(pGraphics);
                break;
            case 7:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                // Before the transition starts, this shows a loading bar. Afterwards it shows a
                // filled circle of diameter circleSize centered on circleX, circleY.
                if (!this.transitionStarted) {
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u52a0\u8f7d\u4e2d...  ", 64, 136, 17);
                    pGraphics.setColor(16777215);
                    pGraphics.fillRect(0, 120, 128, 1);
                    pGraphics.setColor(255);
                    pGraphics.setClip(0, 120, 128 * this.loadProgress / 10, 1);
                    pGraphics.fillRect(0, 120, 128, 1);
                    DrawUtil.resetClip(pGraphics);
                } else {
                    pGraphics.setColor(3778845);
                    pGraphics.fillArc(this.circleX - this.circleSize / 2, this.circleY - this.circleSize / 2, this.circleSize, this.circleSize, 0, 360);
                }
                DrawUtil.resetClip(pGraphics);
                break;
            case 8:
                // Any exception while drawing the game view is caught and only printed. The rest
                // of that frame is skipped, but the clip reset and soft keys after the switch
                // still run.
                try {
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    if (gameSubState == 11) {
                        // Shake alternates the origin between 0 and 2 pixels on both axes each
                        // frame. translate shifts all later drawing, including the HUD and
                        // overlays.
                        if (this.shaking) {
                            pGraphics.translate(2 * (frameCount % 2), 2 * (frameCount % 2));
                        } else {
                            pGraphics.translate(0, 0);
                        }
                    }
                    pGraphics.setColor(1118527);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // The map offset depends on the scene. Scenes 0 and 1 shift vertically by
                    // shiftY, with scene 0 another 80 pixels down over a solid fill. Scene 2
                    // shifts horizontally by shiftX. Scene 3 sits 16 pixels in on both axes.
                    if (sceneIndex != 2 && sceneIndex != 3) {
                        if (sceneIndex == 0) {
                            pGraphics.setColor(5990520);
                            pGraphics.fillRect(0, 0, 128, 160);
                            pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY - 48 + this.shiftY + 80, 0);
                        } else {
                            pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY - 48 + this.shiftY, 0);
                        }
                    }
                    if (sceneIndex == 2) {
                        pGraphics.drawImage(this.mapImage, this.cameraX - 48 + this.shiftX, this.cameraY, 0);
                    }
                    if (sceneIndex == 3) {
                        pGraphics.setColor(4537642);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.drawImage(this.mapImage, this.cameraX + 16, this.cameraY + 16, 0);
                    }
                    pGraphics.setClip(0, 0, 128, 160);
                    // keys and indices are rebuilt every frame for on-screen actors only. Types 0,
                    // 1, 11, 14, 15 and 28 are left out and layered separately below.
                    int count = 0;
                    int[] indices = new int[this.actorCount];
                    int[] keys = new int[this.actorCount];
                    for (int i2 = 0; i2 < keys.length; i2++) {
                        // This loop reads each actor's type without a null check, so the first
                        // actorCount entries must be non-null here.
                        if (this.actors[i2].type != 0 && this.actors[i2].type != 28 && this.actors[i2].type != 1 && this.actors[i2].type != 11
                                && this.actors[i2].type != 14 && this.actors[i2].type != 15 && isInView(this.actors[i2])) {
                            keys[count] = this.actors[i2].y;
                            indices[count] = i2;
                            count++;
                        }
                    }
                    // sort by y so nearer actors are drawn last
                    for (int i2 = 0; i2 < count; i2++) {
                        // This is an exchange sort on y, ascending, that moves indices along with
                        // their keys. Actors lower on screen are drawn later and overlap higher
                        // ones. Cost is quadratic in the number of visible actors.
                        for (int i3 = i2 + 1; i3 < count; i3++) {
                            if (keys[i2] > keys[i3]) {
                                int i4 = keys[i2];
                                keys[i2] = keys[i3];
                                keys[i3] = i4;
                                int i5 = indices[i2];
                                indices[i2] = indices[i3];
                                indices[i3] = i5;
                            }
                        }
                    }
                    for (int i2 = 0; i2 < count; i2++) {
                        if (this.actors[indices[i2]] != null && this.actors[indices[i2]].visible && this.actors[indices[i2]].type != 1
                                && this.actors[indices[i2]].type != 28 && this.actors[indices[i2]].type != 11 && this.actors[indices[i2]].type != 14
                                && this.actors[indices[i2]].type != 15) {
                            this.actors[indices[i2]].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    // Type 28 is drawn above all depth-sorted actors, and types 11, 14 and 15 are
                    // drawn above that.
                    for (int i2 = 0; i2 < this.actorCount; i2++) {
                        if (this.actors[i2] != null && this.actors[i2].visible && this.actors[i2].type == 28) {
                            this.actors[i2].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i2 = 0; i2 < this.actorCount; i2++) {
                        if (this.actors[i2] != null && this.actors[i2].visible
                                && (this.actors[i2].type == 11 || this.actors[i2].type == 14 || this.actors[i2].type == 15)) {
                            this.actors[i2].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    // Scene 2 foreground pieces cover the actors drawn so far. They sit under type
                    // 1 actors, the player and effects.
                    if (sceneIndex == 2) {
                        pGraphics.drawImage(this.overlayImages[0], this.cameraX + this.shiftX + 180, this.cameraY + 161, 0);
                        pGraphics.drawImage(this.overlayImages[1], this.cameraX + this.shiftX + 193, this.cameraY + 231, 0);
                        pGraphics.drawImage(this.overlayImages[2], this.cameraX + this.shiftX + 48, this.cameraY + 222, 0);
                        pGraphics.drawImage(this.overlayImages[3], this.cameraX + this.shiftX + 86, this.cameraY + 222, 0);
                        pGraphics.drawImage(this.overlayImages[4], this.cameraX + this.shiftX + 139, this.cameraY + 234, 0);
                    }
                    // Type 1 actors and the player use the camera without the shift offset, unlike
                    // the sorted actors.
                    for (int i2 = 0; i2 < this.actorCount; i2++) {
                        if (this.actors[i2] != null && this.actors[i2].visible && this.actors[i2].type == 1) {
                            this.actors[i2].draw(pGraphics, this.cameraX, this.cameraY);
                        }
                    }
                    // In state 1 the player sprite is drawn at fixed screen position 40,40
                    // whatever the pose.
                    if (this.player.state != 1) {
                        this.player.draw(pGraphics, this.cameraX, this.cameraY);
                    } else {
                        if (this.playerPose == 0) {
                            this.player.sprite.draw(pGraphics, 40, 40);
                        }
                        if (this.playerPose == 1) {
                            this.player.sprite.draw(pGraphics, 40, 40);
                        }
                        if (this.playerPose == 2) {
                            this.player.sprite.draw(pGraphics, 40, 40);
                        }
                    }
                    // Only effect types 12 and 13 are drawn in this view.
                    for (int i2 = 0; i2 < effectCount; i2++) {
                        if (this.effects[i2] != null && this.effects[i2].active && (this.effects[i2].type == 12 || this.effects[i2].type == 13)) {
                            this.effects[i2].draw(pGraphics, this.cameraX, this.cameraY);
                        }
                    }
                    // The HUD comes before the modal overlays below, so each overlay covers it.
                    paintHud(pGraphics);
                    if (gameSubState == 10) {
                        pGraphics.setClip(0, 0, 128, 160);
                        drawPromptBar(pGraphics, 0, 60);
                    }
                    if (gameSubState == 18) {
                        // The clip trims 10 pixels top and bottom, so scrolled lines disappear
                        // inside the box frame.
                        drawBox(pGraphics, (128 - this.boxWidth) / 2, (160 - this.boxHeight) / 2, this.boxWidth, this.boxHeight);
                        pGraphics.setClip((128 - this.boxWidth) / 2, (160 - this.boxHeight) / 2 + 10, this.boxWidth, this.boxHeight - 20);
                        for (int i2 = 0; i2 < this.messageLines.length; i2++) {
                            pGraphics.setColor(0);
                            // Each line is drawn twice to give a shadow: first in black, one pixel
                            // right and down, then in color.
                            pGraphics.drawString(this.messageLines[i2], 65, (160 - this.boxHeight) / 2 + 10 + i2 * 22 + this.textScroll + 1, 17);
                            pGraphics.setColor(16770048);
                            pGraphics.drawString(this.messageLines[i2], 64, (160 - this.boxHeight) / 2 + 10 + i2 * 22 + this.textScroll, 17);
                        }
                        DrawUtil.resetClip(pGraphics);
                        if (this.textScroll < 0) {
                            pGraphics.drawImage(null, 64, 160 - (160 - this.boxHeight) / 2 - 8, 17);
                        }
                        if ((this.messageLines.length - 1) * 22 > this.boxHeight - 20 && this.textScroll > -((this.messageLines.length - 2) * 22)) {
                            pGraphics.drawImage(null, 64, (160 - this.boxHeight) / 2 + 5, 17);
                        }
                    }
                    if (gameSubState == 16) {
                        // Page 0 draws the pause menu with rows 21 pixels apart, and the selected
                        // row is redrawn outlined in yellow. Page 1 replaces the screen with the
                        // exit confirmation.
                        if (this.pauseMenuPage == 0) {
                            drawBox(pGraphics, 0, 0, 128, 160);
                            for (int i2 = 0; i2 < Text.pauseMenu.length; i2++) {
                                pGraphics.setColor(0);
                                pGraphics.drawString(Text.pauseMenu[i2], 65, (160 - this.boxHeight) / 2 + 4 + i2 * 21 + 1, 17);
                            }
                            DrawUtil.drawOutlinedString(pGraphics, Text.pauseMenu[this.pauseMenuIndex], 64, (160 - this.boxHeight) / 2 + 4 + 21 * this.pauseMenuIndex, 0, 16776960, 17);
                        } else if (this.pauseMenuPage == 1) {
                            pGraphics.setColor(0);
                            pGraphics.fillRect(0, 0, 128, 160);
                            pGraphics.setColor(-1);
                            pGraphics.drawString("\u786e\u5b9a\u9000\u51fa", 64, 69, 17);
                        }
                    }
                    int[] iArr = {15, 55, 30};
                    int[] iArr2 = {10, 35, 75};
                    // The red flash fills the screen on even frames only, so it flickers for as
                    // long as flashing stays set.
                    if (gameSubState == 11 && this.flashing) {
                        pGraphics.setColor(16711680);
                        if (frameCount % 2 == 0) {
                            pGraphics.fillRect(0, 0, 128, 160);
                        }
                    }
                    if (gameSubState == 42) {
                        drawBox(pGraphics, 0, 32, 128, 96);
                        pGraphics.setColor(16776960);
                        pGraphics.drawString("\u662f\u5426\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\uff1f", 64, 58, 17);
                        pGraphics.drawString("\u662f", 20, 102, 17);
                        pGraphics.drawString("\u5426", 98, 102, 17);
                    }
                    if (gameSubState == 30) {
                        // Until resultBoxOpen is set, a square box of resultBoxSize is drawn
                        // centered. Once open, it becomes a full-height column of that width
                        // holding the result text.
                        if (this.resultBoxOpen) {
                            if (this.resultType == 0) {
                                drawMessageBar(pGraphics, 0, 90);
                            } else {
                                drawBox(pGraphics, 64 - this.resultBoxSize / 2, 0, this.resultBoxSize, 160);
                                pGraphics.setColor(0);
                                // A failure with resultType 2 shows the score sheet. A success
                                // shows the score sheet only for the listed scene and mission
                                // pairs; any other success shows the hint text.
                                if (this.missionFailed) {
                                    if (this.resultType != 2) {
                                        pGraphics.drawString("\u4efb\u52a1\u5931\u8d25", 64, 70, 17);
                                    }
                                    if (this.resultType == 2) {
                                        pGraphics.drawString("\u6a21\u5f0f\u7ed3\u675f", 64, 3, 17);
                                        int normalKills = this.killCount - this.headshotCount;
                                        // Score is 60 per normal kill plus 160 per headshot.
                                        // Example: 5 kills with 2 headshots give 3*60 + 2*160 =
                                        // 500.
                                        int score = (this.killCount - this.headshotCount) * 60 + this.headshotCount * 160;
                                        pGraphics.setColor(16777215);
                                        pGraphics.drawString(new StringBuffer("\u4e00\u67aa\u7206\u5934\uff1a")
                                                .append(this.headshotCount).append(" X 160").toString(), 64, 25, 17);
                                        pGraphics.drawString(new StringBuffer("\u666e\u901a\u51fb\u6740\uff1a")
                                                .append(normalKills).append(" X 50").toString(), 64, 47, 17);
                                        pGraphics.drawString(new StringBuffer("\u603b\u5f97\u5206\uff1a").append(score)
                                                .toString(), 64, 69, 17);
                                        DrawUtil.resetClip(pGraphics);
                                    }
                                } else if (sceneIndex == 0 && this.missionIndex == 2 || sceneIndex == 1 && this.missionIndex == 4
                                        || sceneIndex == 3 && this.missionIndex == 2 || sceneIndex == 2 && this.missionIndex == 2) {
                                    int normalKills = this.killCount - this.headshotCount;
                                    // On success each unit of remaining time adds 10. Example: 5
                                    // kills, 2 headshots and 30 left give 180 + 320 + 300 = 800.
                                    int score = (this.killCount - this.headshotCount) * 60 + this.headshotCount * 160 + this.timeLeft * 10;
                                    int remaining = this.timeLeft;
                                    pGraphics.drawString("\u4efb\u52a1\u80dc\u5229", 64, 3, 17);
                                    pGraphics.setColor(16777215);
                                    pGraphics.drawString(new StringBuffer("\u4e00\u67aa\u7206\u5934\uff1a")
                                            .append(this.headshotCount).append(" X 160").toString(), 64, 25, 17);
                                    pGraphics.drawString(new StringBuffer("\u666e\u901a\u51fb\u6740\uff1a")
                                            .append(normalKills).append(" X 50").toString(), 64, 47, 17);
                                    pGraphics.drawString(new StringBuffer("\u5269\u4f59\u65f6\u95f4\uff1a")
                                            .append(remaining).append(" X 10").toString(), 64, 69, 17);
                                    pGraphics.drawString(new StringBuffer("\u603b\u5f97\u5206\uff1a").append(score)
                                            .toString(), 64, 91, 17);
                                    DrawUtil.resetClip(pGraphics);
                                } else {
                                    pGraphics.drawString("\u4efb\u52a1\u63d0\u793a", 64, 3, 17);
                                    // Hint text is clipped to y 25-85 and starts at y 115 minus
                                    // hintScroll, so it rises into view as hintScroll grows.
                                    pGraphics.setClip(0, 25, 128, 60);
                                    drawLines(pGraphics, this.hintLines, 64, 115 - this.hintScroll, 17);
                                    DrawUtil.resetClip(pGraphics);
                                }
                                pGraphics.setColor(0);
                                pGraphics.drawString("\u63090\u952e\u7ee7\u7eed", 64, 135, 17);
                            }
                        } else if (this.resultType == 0) {
                            drawMessageBar(pGraphics, 0, 90);
                        } else {
                            drawBox(pGraphics, 64 - this.resultBoxSize / 2, (160 - this.resultBoxSize) / 2, this.resultBoxSize, this.resultBoxSize);
                        }
                    }
                    if (gameSubState == 15) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        // The text scrolls 2 pixels per paint and restarts after
                        // messageLines.length * 22 pixels. Lines are 20 apart and start at the
                        // bottom of the 80-pixel clip, y 101, then rise.
                        if (this.instructionScroll < this.messageLines.length * 22) {
                            this.instructionScroll += 2;
                        } else {
                            this.instructionScroll = 0;
                        }
                        // setColor keeps the low 24 bits, so this value draws as 0xFFFFF0.
                        pGraphics.setColor(268435440);
                        pGraphics.drawString("\u64cd\u4f5c\u8bf4\u660e", 64, 0, 17);
                        pGraphics.setClip(0, 21, 128, 80);
                        for (int i2 = 0; i2 < this.messageLines.length; i2++) {
                            pGraphics.setColor(268435440);
                            pGraphics.drawString(this.messageLines[i2], 64, 21 + i2 * 20 + 80 - this.instructionScroll, 17);
                        }
                    }
                    if (gameSubState == 35) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.setColor(268435440);
                        pGraphics.drawString("\u4efb\u52a1\u63d0\u793a", 64, 2, 17);
                        for (int i2 = 0; i2 < this.messageLines.length; i2++) {
                            pGraphics.setColor(268435440);
                            pGraphics.drawString(this.messageLines[i2], 64, 30 + i2 * 22, 17);
                        }
                        // For these scene and mission pairs, the count still missing out of 5 is
                        // shown, e.g. collectedCount 3 shows 2.
                        if (sceneIndex == 1 && this.missionIndex == 2 || sceneIndex == 2 && this.missionIndex == 1 || sceneIndex == 3 && this.missionIndex == 0) {
                            pGraphics.drawString(new StringBuffer("\uff08\u5269\u4f59").append(5 - this.collectedCount)
                                    .append("\u4e2a\uff09").toString(), 64, 70, 17);
                        }
                    }
                    if (gameSubState == 24) {
                        paintScreen10(pGraphics);
                    }
                } catch (Exception e2) {
                    System.out.println("!!!!!");
                }
                break;
            case 9:
                {
                    String question = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    pGraphics.setColor(16777215);
                    pGraphics.drawString(question, 64, 80, 17);
                    pGraphics.setColor(16777215);
                    pGraphics.drawString("\u662f", 0, 160, 36);
                    pGraphics.drawString("\u5426", 128, 160, 40);
                    break;
                }
            case 10:
                paintScreen10(pGraphics);
                break;
            case 25:
                {
                    // While paused, the sniper view is replaced entirely, and only the soft keys
                    // after the switch are drawn on top.
                    if (this.sniperPaused) {
                        pGraphics.setColor(0);
                        pGraphics.fillRect(0, 0, 128, 160);
                        pGraphics.setColor(16777215);
                        pGraphics.drawString("\u6682\u505c", 64, 60, 17);
                        pGraphics.drawString("\u8fd4\u56de", 0, 138, 0);
                        break;
                    }
                    // Shake here is vertical only, alternating between 0 and 2 pixels.
                    if (this.shaking) {
                        pGraphics.translate(0, 2 * (frameCount % 2));
                    } else {
                        pGraphics.translate(0, 0);
                    }
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    pGraphics.setColor(0);
                    pGraphics.fillRect(0, 0, 128, 160);
                    // The map offset is tuned per scene and stage. Combinations not listed draw
                    // the map at the camera position.
                    if (sceneIndex == 0 && this.stageIndex == 5) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 32, this.cameraY + 128, 0);
                    } else if (sceneIndex == 0 && this.stageIndex == 8) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 16, this.cameraY + 128, 0);
                    } else if (sceneIndex == 0 && this.stageIndex == 3) {
                        pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY + 80, 0);
                    } else if (sceneIndex == 0 && (this.stageIndex == 7 || this.stageIndex == 4)) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 80, 0);
                    } else if (sceneIndex == 1 && this.stageIndex == 4) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 48, 0);
                    } else if (sceneIndex == 2) {
                        pGraphics.drawImage(this.mapImage, this.cameraX + 48, this.cameraY + 48, 0);
                    } else {
                        pGraphics.drawImage(this.mapImage, this.cameraX, this.cameraY, 0);
                    }
                    int count = 0;
                    int[] indices = new int[this.actorCount];
                    int[] keys = new int[this.actorCount];
                    for (int i2 = 0; i2 < keys.length; i2++) {
                        // Types 16 to 20 and 28 are excluded from the depth sort and drawn on top
                        // afterwards, in that order. Types 0 and 1 are not drawn in this view.
                        if (this.actors[i2].type != 0 && this.actors[i2].type != 28 && this.actors[i2].type != 1 && this.actors[i2].type != 16
                                && this.actors[i2].type != 17 && this.actors[i2].type != 18 && this.actors[i2].type != 19
                                && this.actors[i2].type != 20 && isInView(this.actors[i2])) {
                            keys[count] = this.actors[i2].y;
                            indices[count] = i2;
                            count++;
                        }
                    }
                    // sort by y so nearer actors are drawn last
                    for (int i2 = 0; i2 < count; i2++) {
                        for (int i3 = i2 + 1; i3 < count; i3++) {
                            if (keys[i2] > keys[i3]) {
                                int i4 = keys[i2];
                                keys[i2] = keys[i3];
                                keys[i3] = i4;
                                int i5 = indices[i2];
                                indices[i2] = indices[i3];
                                indices[i3] = i5;
                            }
                        }
                    }
                    for (int i2 = 0; i2 < count; i2++) {
                        if (this.actors[indices[i2]] != null && this.actors[indices[i2]].visible && this.actors[indices[i2]].type != 28) {
                            this.actors[indices[i2]].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i2 = 0; i2 < this.actorCount; i2++) {
                        if (this.actors[i2] != null && this.actors[i2].visible && (this.actors[i2].type == 16 || this.actors[i2].type == 17
                                || this.actors[i2].type == 18 || this.actors[i2].type == 19 || this.actors[i2].type == 20)) {
                            this.actors[i2].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    for (int i2 = 0; i2 < this.actorCount; i2++) {
                        if (this.actors[i2] != null && this.actors[i2].visible && this.actors[i2].type == 28) {
                            this.actors[i2].draw(pGraphics, this.cameraX + this.shiftX, this.cameraY + this.shiftY);
                        }
                    }
                    pGraphics.setClip(0, 0, 128, 160);
                    for (int i2 = 0; i2 < effectCount; i2++) {
                        if (this.effects[i2] != null && this.effects[i2].active) {
                            // Type 11 effects are moved each frame to follow the aim point before
                            // drawing, so paint overwrites their stored x and y.
                            if (this.effects[i2].type == 11) {
                                this.effects[i2].x = this.player.x + this.effects[i2].offsetX + this.aimOffsetX;
                                this.effects[i2].y = this.player.y + this.effects[i2].offsetY + this.aimOffsetY;
                                this.effects[i2].draw(pGraphics, this.cameraX, this.cameraY);
                            }
                            if (this.effects[i2].type == 13) {
                                this.effects[i2].draw(pGraphics, this.cameraX, this.cameraY);
                            }
                        }
                    }
                    // scope view: black out everything outside the circle around the aim point
                    int aimX = this.player.x + this.cameraX + this.aimOffsetX;
                    // The aim point is in screen coordinates: player world position plus the
                    // camera offset plus the aim offset.
                    int aimY = this.player.y + this.cameraY + this.aimOffsetY;
                    pGraphics.setColor(0);
                    // Four black strips leave a 100x100 window centered on the aim point, and
                    // scopeImage, centered by anchor 3, covers that window. Near an edge a strip's
                    // width or height drops to zero or below and fillRect draws nothing, e.g. aimX
                    // 30 gives a left strip width of -20.
                    pGraphics.fillRect(0, 0, 128, aimY - 50);
                    pGraphics.fillRect(0, aimY + 50, 128, 160 - (aimY + 50));
                    pGraphics.fillRect(0, 0, aimX - 50, 160);
                    pGraphics.fillRect(aimX + 50, 0, 128 - (aimX + 50), 160);
                    pGraphics.drawImage(this.scopeImage, aimX, aimY, 3);
                    pGraphics.setClip(0, 0, 128, 160);
                    // The player is drawn after the mask so it is not covered by it.
                    this.player.drawAt(pGraphics, aimX, aimY);
                    pGraphics.setColor(4194111);
                    // The crosshair is two 9-pixel lines crossing at the aim point.
                    pGraphics.drawLine(aimX - 4, aimY, aimX + 4, aimY);
                    pGraphics.drawLine(aimX, aimY - 4, aimX, aimY + 4);
                    pGraphics.setClip(0, 0, 128, 160);
                    paintHud(pGraphics);
                    if (this.promptShown) {
                        drawPromptBar(pGraphics, 0, 90);
                    }
                    break;
                }
            case 26:
                pGraphics.setColor(0);
                pGraphics.fillRect(0, 0, 128, 160);
                pGraphics.setColor(3778845);
                // The circle is centered on the screen at 64,80 with diameter circleSize.
                pGraphics.fillArc(64 - this.circleSize / 2, 80 - this.circleSize / 2, this.circleSize, this.circleSize, 0, 360);
                break;
            case 31:
                paintScreen31(pGraphics);
                break;
            case 32:
                paintScreen32(pGraphics);
                break;
            case 36:
                paintScreen36(pGraphics);
                break;
            case 40:
                paintScreen40(pGraphics);
                break;
            // Screens 40 and 41 share the same painter.
            case 41:
                paintScreen40(pGraphics);
                break;
            default:
                break;
        }
        // The clip is reset so the soft keys are never trimmed by a clip left from a branch. They
        // are drawn last so they sit above every screen.
        DrawUtil.resetClip(pGraphics);
        if (this.leftSoftKey != null) {
            pGraphics.drawImage(this.leftSoftKey, 0, 160 - this.leftSoftKey.getHeight(), 0);
        }
        if (this.rightSoftKey != null) {
            pGraphics.drawImage(this.rightSoftKey, 128 - this.rightSoftKey.getWidth(), 160 - this.rightSoftKey.getHeight(), 0);
        }
    }
}
