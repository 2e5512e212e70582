import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int frameCounter = 0;
    private int lastTick = 0;
    private static boolean textDrawn = false;
    private String[] textLines = null;

    private int mapCol;
    private int frameIndex;
    private int spawnXs2[];
    private int spawnYs2[];

    private int pendingSteps;
    public static boolean busy = false;

    public static int stage = 0; // Selected stage; indexes spawnXs2[stage] and spawnYs2[stage].
    /**
     * First of the two message lines shown. It advances by 2 per confirm.
     */
    private int textPos;
    private String[] messageLines;
    private static Image[] bulletImages = null;
    private Image[] panelImages;
    private Image[] menuIcons;
    private Image[] effectImages;
    private Image backdrop;
    private Image equipButton;
    public static Font font;

    private int sceneId;
    private static int activeMenu = -1;
    public static int animTick = 0;

    protected static boolean actionHeld = false; // Fire / confirm.
    protected static boolean backHeld = false; // Back / escape.
    private static boolean confirmHeld = false; // Alternate confirm (used in menus and task dialogs).
    private static boolean upHeld = false; // Previous menu item.
    private static boolean downHeld = false; // Next menu item.
    private static boolean leftHeld = false; // Previous weapon entry.
    private static boolean rightHeld = false; // Next weapon entry.
    private int scrollOffset; // Y-scroll accumulator for the wrapped text.
    private boolean battleStarted;
    private boolean gameOver;
    private boolean attacking;
    private int menuCursor;
    private int weaponIndex;
    private boolean stageUnlocked[];
    private int menuState2;
    private boolean clearedStages[]; // True = this entry has been purchased.
    private boolean equippedItems[]; // True = this entry is the equipped one.
    private int costs[]; // Purchase cost per entry.
    private int scrollPhase;
    private int score; // Money spent on purchases.
    private int[] highlightIndices;
    private boolean taskFailed;
    static int dialogCount = 0;

    private boolean ammoFree;
    private boolean dialogPendingA;
    private boolean dialogPendingB;
    static boolean busyFlag = false;

    private int deathType;
    private int badgeState;

    // Sub-states: 0 = stage select, 1 = weapon select, 2 = buy prompt, 3 = equip prompt, 4 = not enough money.
    private void updateState() {
        // These blocks are plain ifs, not else-ifs, so a state set in one block is handled by the
        // later blocks in the same call. Keys are cleared before each change so the later block
        // does not act on the same press.
        if(menuState2 == 0) {
            scrollOffset += 2;
            // The scroll restarts at -80 once it passes 22 pixels per wrapped line, so 5 lines
            // wrap after 110.
            if(scrollOffset > textLines.length * 22) scrollOffset = -80;

            textLines = MathUtil.wrapText(stageUnlocked[menuCursor]?
                                       GameText.storyParagraphs[menuCursor]:"关卡未开启",60);

            if(upHeld) {
                clearKeyStates();
                scrollOffset = -80;
                menuCursor--;
                // Four stages: the cursor wraps within 0..3.
                if(menuCursor < 0) menuCursor = 3;
            }
            if(downHeld) {
                clearKeyStates();
                scrollOffset = -80;
                menuCursor++;
                if(menuCursor > 3) menuCursor = 0;
            }

            if(actionHeld||confirmHeld) {
                clearKeyStates();
                if(stageUnlocked[menuCursor]) {
                    // scrollPhase keeps the chosen stage until battle start copies it into stage.
                    scrollPhase = menuCursor;
                    menuState2 = 1;
                    scrollOffset = -80;
                }
            }

            if(backHeld) {
                clearKeyStates();
                enterState(1);
            }
        }

        if(menuState2 == 1){
            scrollOffset += 2;
            if(scrollOffset > textLines.length * 22) scrollOffset = -80;
            textLines = MathUtil.wrapText(GameText.rifleSpecs[weaponIndex],100);
            if(actionHeld||confirmHeld) {
                clearKeyStates();
                if(clearedStages[weaponIndex]) {
                    if(equippedItems[weaponIndex])
                    {
                        // badgeState 0 leaves to state 40, 1 starts the stage picked in stage
                        // select, and 2 always starts stage 1.
                        if(badgeState == 0){
                            enterState(40);
                        } else if(badgeState == 1){
                            battleStarted = false;
                            deathType = 0;
                            stage = scrollPhase;
                            mapCol = spawnXs2[stage];
                            frameIndex = spawnYs2[stage];
                            enterState(7);
                        } else if(badgeState == 2){
                            
                            deathType = 0;
                            stage = 1;
                            mapCol = spawnXs2[stage];
                            frameIndex = spawnYs2[stage];
                            enterState(7);
                        }
                    } else menuState2 = 3;
                } else {
                    menuState2 = 2;
                }
            }
            if(backHeld) {
                clearKeyStates();
                // Only with badgeState 1 does back return to stage select. Otherwise back leaves
                // the menu.
                if(badgeState == 1){
                    menuState2 = 0;
                    scrollPhase = 0;
                    scrollOffset = -80;
                } else {
                    clearKeyStates();
                    enterState(1);
                }
            }
            if(leftHeld) {
                clearKeyStates();
                scrollOffset = -80;
                weaponIndex--;
                // Three weapon entries: the index wraps within 0..2.
                if(weaponIndex < 0)weaponIndex = 2;
            }
            if(rightHeld) {
                clearKeyStates();
                scrollOffset = -80;
                weaponIndex++;
                if(weaponIndex > 2)weaponIndex = 0;
            }
        }

        if(menuState2 == 2) {
            if(actionHeld) {
                clearKeyStates();
                // The test is strict, so money equal to the cost is not enough: score 100 with
                // cost 100 goes to the not-enough-money state.
                if(score > costs[weaponIndex]){
                    score-=costs[weaponIndex];
                    menuState2 = 1;
                    clearedStages[weaponIndex] = true;
                }else{
                    menuState2 = 4;
                    animTick = 0;
                }
            }
            if(backHeld) {
                clearKeyStates();
                menuState2 = 1;
            }
        }

        if(menuState2 == 3) {
            if(actionHeld) {
                clearKeyStates();
                menuState2 = 1;
                // Clearing all three entries first leaves exactly one item equipped.
                equippedItems[0] = false;
                equippedItems[1] = false;
                equippedItems[2] = false;
                equippedItems[weaponIndex] = true;
            }
            if(backHeld) {
                clearKeyStates();
                menuState2 = 1;
            }
        }

        if(menuState2 == 4) {
            // Returns to weapon select only when animTick equals 20. animTick was reset to 0 when
            // this state was entered.
            if(animTick == 20)
            {
                menuState2 = 1;
            }
        }
    }

    private void advanceDialog()
    {
        // A page shows two lines, so this is the last page once at most two lines remain. With 4
        // lines, textPos 2 ends the dialog; with 5 lines, textPos 4 ends it and shows one line.
        if(textPos+1 >= messageLines.length - 1) {
            if((confirmHeld||actionHeld)) {
                clearKeyStates();
                textPos = 0;
                // Only this dialog counts toward dialogCount. finishDialog does not count.
                dialogCount++;
                // Scene 25 keeps the player in the scene by clearing its flags and reopening menu
                // 0. Other scenes switch to state 11.
                if(sceneId != 25) {
                    setState(11);
                } else {
                    attacking = false;
                    gameOver = false;
                    activeMenu = 0;
                }
            }
        }
        else if(confirmHeld||actionHeld)
        {
            clearKeyStates();
            textPos += 2;
        }
    }

    private void finishDialog()
    {
        if(textPos+1 >= messageLines.length - 1) {
            if((confirmHeld||actionHeld)) {
                clearKeyStates();
                textPos = 0;
                if(dialogPendingA)
                {
                    dialogPendingA = false;
                }
                if(dialogPendingB)
                {
                    // Closing a pending-B dialog also ends ammoFree.
                    dialogPendingB = false;
                    ammoFree = false;
                }
                if(sceneId != 25) {
                    setState(11);
                } else {
                    gameOver = false;
                    activeMenu = 0;
                }
            }
        }
        else if(confirmHeld||actionHeld)
        {
            clearKeyStates();
            textPos += 2;
        }
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        int rw = w;
        int rh = h;
        // Border sizes are clamped to 32..128 wide and 32..160 high so that at least the two
        // 16-pixel corners fit.
        if(w < 32)rw = 32;
        else if(w > 128)rw = 128;
        if(h <= 32)rh = 32;
        else if(h > 160)rh = 160;

        g.setColor(0x4c5566);
        // The fill uses the unclamped w and h, inset 4 pixels, while the border tiles use the
        // clamped rw and rh.
        g.fillRect(x + 4,
                   y + 4,
                   w - 8,
                   h - 8);
        // The first and last 16-pixel slots are skipped because the corners cover them. For w =
        // 112, edges are drawn at i = 1..5 and corners at x and x + 96.
        for(int i=1;i<rw/16 - 1;i++)
        {
            g.drawImage(panelImages[1],x + i * 16,y,20);
            if(rh == 16)MathUtil.drawTile(g, panelImages[1], (byte)1,x + i * 16,y + 8);
            else MathUtil.drawTile(g, panelImages[1], (byte)1,x + i * 16, y + rh - 16);
        }
        for(int i=1;i<rh/16 - 1;i++)
        {
            g.drawImage(panelImages[2],x,y + ( i << 4 ),20);
            MathUtil.drawTile(g, panelImages[2], (byte)2,x + rw - 16,y + ( i << 4 ));
        }

        // Anchor 20 is TOP|LEFT.
        g.drawImage(panelImages[0],x,y,20);
        MathUtil.drawTile(g, panelImages[0], (byte)2,x + rw - 16,y);
        if(rh == 16)
        {
            MathUtil.drawTile(g, panelImages[0], (byte)1,x,y + 8);
            MathUtil.drawTile(g, panelImages[0], (byte)3,x + rw - 16,y + 8);
        } else {
            MathUtil.drawTile(g, panelImages[0], (byte)1,x,y + rh - 16);
            MathUtil.drawTile(g, panelImages[0], (byte)3,x + rw - 16,y + rh - 16);
        }
    }

    private void drawTaskResult(Graphics g, int x, int y)
    {
        if(taskFailed)
        {
            if(badgeState != 2)
            {
                drawPanel(g,8, 24,112,112);
                g.setColor(0);
                g.drawString("任务失败", 64, 70,Graphics.TOP|Graphics.HCENTER);
                
                g.setColor(0);
                g.drawString("按5键继续", 64, 114,Graphics.TOP|Graphics.HCENTER);
            }
        }
        else {
            drawPanel(g,0,90,128,64);
            g.setColor(0xffffff);
        
            // This is the same two-lines-per-page rule as in advanceDialog. The last odd line is
            // drawn alone.
            if(textPos < messageLines.length - 1)
            {
                g.drawString(messageLines[textPos], 6,97, 0);
                g.drawString(messageLines[textPos + 1], 6,97+22, 0);
            } else {
                g.drawString(messageLines[textPos], 6,97, 0);
            }
            
            if(highlightIndices != null)
            {
                g.setColor(0xFF0000);
                for(int i=0;i<highlightIndices.length;i++)
                {
                    // Highlight indices are flat character offsets that assume every line is as
                    // long as messageLines[0]. With 10-character lines, index 23 is line 2, column
                    // 3, drawn at x = 6 + 3 * the width of a full-width character.
                    if(textPos == highlightIndices[i]/messageLines[0].length())
                    {
                        g.drawString((messageLines[textPos].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                     6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),97, 0);
                    }
                    if(textPos + 1 == highlightIndices[i]/messageLines[0].length())
                    {
                        g.drawString((messageLines[textPos + 1].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                     6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),97+22, 0);
                    }
                }
            }
            drawPrompt(g, "5",90);
        }
        
        // The draw flag is reset after every dialog draw.
        textDrawn = false;
    }

    /** Dialog box overlay: text lines with optional highlighted characters + key prompt. */
    private void drawTextDialog(Graphics g, int x, int y) {
        drawPanel(g,0,y,128,64);
        g.setColor(0xffffff);
        
        if(textPos < messageLines.length - 1)
        {
            g.drawString(messageLines[textPos], 6,y+7, 0);
            g.drawString(messageLines[textPos + 1], 6,y+7+22, 0);
        } else {
            g.drawString(messageLines[textPos], 6,y+7, 0);
        }
        if(highlightIndices != null)
        {
            g.setColor(0xFF0000);
            for(int i=0;i<highlightIndices.length;i++)
            {
                // Same flat-offset mapping as in drawTaskResult: offset / line length gives the
                // line, offset % line length gives the column.
                if(textPos == highlightIndices[i]/messageLines[0].length())
                {
                    g.drawString((messageLines[textPos].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                    6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),y+7, 0);
                }
                if(textPos + 1 == highlightIndices[i]/messageLines[0].length())
                {
                    g.drawString((messageLines[textPos + 1].charAt(highlightIndices[i]%messageLines[0].length()))+"", 
                                    6 + (highlightIndices[i]%messageLines[0].length()) * font.charWidth('陶'),y+7+22, 0);
                }
            }
        }
        drawPrompt(g, "5",y);
        textDrawn = false;
    }

    /** Draws the blinking key prompt below a dialog box. */
    private static void drawPrompt(Graphics g, String key, int ly)
    {
        // The frame alternates between bulletImages[0] and [1] every 2 ticks. The key label drawn
        // with bulletImages[2] drops 2 pixels on alternate frames, so it moves with the frame.
        g.drawImage(bulletImages[(animTick / 2) % 2], (128-bulletImages[0].getWidth())/2, ly + 51, 20);
        MathUtil.drawText(g,key,bulletImages[2],(128-bulletImages[0].getWidth())/2 + 4,
                       ly + 51 + 2 * ((animTick / 2) % 2) + 2);
    }

    private void loadImages() {
        try {
            flushFrameShake();
            menuIcons = new Image[6];
            for (int i=0;i<menuIcons.length;i++)
            {
                menuIcons[i] = MathUtil.loadImage("/ui/mis"+i+".png");
            }
            flushFrameShake();
            flushFrameShake();
            flushFrameShake();
            flushFrameShake();
            flushFrameShake();
            // Only slots 1..4 are loaded, so effectImages[0] stays null.
            effectImages = new Image[5];
            effectImages[1] = MathUtil.loadImage("/ui/qb1.png");
            effectImages[2] = MathUtil.loadImage("/ui/qb2.png");
            effectImages[3] = MathUtil.loadImage("/ui/qb3.png");
            effectImages[4] = MathUtil.loadImage("/ui/qb4.png");
            flushFrameShake();
            backdrop = MathUtil.loadImage("/ui/sale.png");
            equipButton = MathUtil.loadImage("/ui/equie.png");
            flushFrameShake();
            flushFrameShake();
            flushFrameShake();
            // This is reached only if every image loaded. Any exception skips the state change and
            // only prints the trace.
            enterState(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
