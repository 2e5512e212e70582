import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's 128x160 screens: dialogs, shop, HUD, settings and loading.
 */
public final class GameCanvas extends Canvas implements Runnable {
  private String[] textLines = null;
  public boolean soundEnabled;
  public static boolean busy = false;
  public static int stage = 0;
  private int loadProgress;
  private Image frameImage;
  private Image[] menuIcons;
  private Image[] effectImages;
  private Image backdrop;
  private Image equipButton;
  private Image timeImage;
  private Image timeNumImage;
  private Image[] extraImages;
  private static Image effectSprite = null;
  public static Font font;
  public static int animTick = 0;
  protected static boolean actionHeld = false;
  private int alertLevel;
  private Actor player;
  private int scrollOffset;
  private int chargeLevel;
  private int scanOffset;
  private int attackPhase;
  private int menuIndex;
  private int focusIndex;
  private boolean attacking;
  private int menuCursor;
  private int weaponIndex;
  private boolean[] stageUnlocked;
  private int menuState2;
  private boolean[] clearedStages;
  private boolean[] equippedItems;
  private int[] costs;
  private int score;
  private boolean bossAlive;
  private boolean dialogPendingA;
  private boolean dialogPendingB;
  private int ammoCount;
  static boolean busyFlag = false;
  private int bombCount;
  private int badgeState;

  // ==================================================
  // 对话框渲染
  // ==================================================
  private void drawDialog(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        // Lines are 21 px apart from y=2. A null textLines leaves only the background and the
        // hint.
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // 提示
    g.setColor(0xFF0000);
    // The hint blinks: it is visible for 10 ticks, then hidden for 10.
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 可选择行渲染（focusIndex==0 时全部文字黄色，否则白色）
  // ==================================================
  private void drawSelectableLines(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    if (focusIndex == 0)
      g.setColor(0xFFFF00);
    else
      g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    g.setColor(0xFF0000);
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 信息屏渲染
  // ==================================================
  private void drawInfoScreen(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    if (textLines != null) {
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, 0 + i * 21 + 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // 提示
    g.setColor(0xFF0000);
    if (animTick % 20 < 10)
      g.drawString("按0键跳过", 64, 160 - 21, Graphics.HCENTER | Graphics.TOP);
  }

  // ==================================================
  // 商店渲染（5状态合并）
  // 0=选枪列表, 1=详情, 2=购买确认, 3=装备确认, 4=积分不足
  // ==================================================
  private void drawShop(Graphics g) {
    g.setColor(0x393939);
    g.fillRect(0, 0, 128, 160);
    // ---------- menuState2==0: 商店首页 ----------
    if (menuState2 == 0) {
      g.setColor(0xFFA643);
      g.drawString("选择", 0, 0, 0);
      g.setColor(16777215);
      g.drawString("积分:" + score, 40, 0, 0);
      // 左侧4个图标（始终显示）
      for (int i = 0; i < 4; i++) {
        g.drawImage(menuIcons[i], 0 + 4, 25 + 22 * i, 0);
      }
      // 对应项未解锁时叠加图标
      if (!stageUnlocked[1]) {
        g.drawImage(menuIcons[4], 0 + 4, 47, 0);
        g.drawImage(menuIcons[4], 0 + 24, 47, 0);
        g.drawImage(menuIcons[5], 18, 48, 0);
      }
      if (!stageUnlocked[2]) {
        g.drawImage(menuIcons[4], 0 + 4, 69, 0);
        g.drawImage(menuIcons[4], 0 + 24, 69, 0);
        g.drawImage(menuIcons[5], 18, 70, 0);
      }
      if (!stageUnlocked[3]) {
        g.drawImage(menuIcons[4], 0 + 4, 91, 0);
        g.drawImage(menuIcons[4], 0 + 24, 91, 0);
        g.drawImage(menuIcons[5], 18, 92, 0);
      }
      // 右侧带剪裁文字框（50~125,30~120）
      g.setColor(0xE49237);
      // Text is clipped to x 50..124 and y 30..119. Increasing scrollOffset moves every line up by
      // that many pixels.
      g.setClip(50, 30, 75, 90);
      if (textLines != null) {
        for (int i = 0; i < textLines.length; i++) {
          g.drawString(textLines[i], 53, 25 + i * 22 - scrollOffset, 0);
        }
      }
      MathUtil.resetClip(g);
      // 光标框
      g.setColor(0xFFA643);
      // The cursor uses the same 22-px pitch as the icons, so menuCursor should stay within 0..3.
      g.drawRect(3, 24 + 22 * menuCursor, 42, 22);
    }
    // ---------- menuState2==1: 武器详情 ----------
    if (menuState2 == 1) {
      // 左右浮动箭头
      g.setClip(10 + ((animTick / 5 % 2) << 1), 30, 10, 10);
      g.drawImage(effectImages[4], 10 + ((animTick / 5 % 2) << 1), 30, 0);
      g.setClip(108 - ((animTick / 5 % 2) << 1), 30, 10, 10);
      // The image is drawn 10 px left of its 10x10 clip, so the right arrow shows columns 10..19
      // of effectImages[4], while the left arrow shows columns 0..9.
      g.drawImage(effectImages[4], 98 - ((animTick / 5 % 2) << 1), 30, 0);
      MathUtil.resetClip(g);
      // 武器名称（y=30）
      MathUtil.drawOutlinedString(g, GameText.rifleNames[weaponIndex], 64, 30, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      // 武器图片
      g.drawImage(effectImages[0 + weaponIndex + 1], 64, 52,
          Graphics.HCENTER | Graphics.TOP);
      // 根据购买/装备状态显示不同按钮
      if (equippedItems[weaponIndex]) {
        g.setColor(0xFF0000);
        g.drawString("装备", 88, 0, 0);
      } else {
        g.drawImage(equipButton, 0, 148, 0);
      }
      if (clearedStages[weaponIndex]) {
        g.setColor(0xFFFF00);
        g.drawString("持有", 0, 0, 0);
      } else {
        g.setColor(0xFFFF00);
        g.drawString("购买", 0, 0, 0);
        g.drawImage(backdrop, 0, 148, 0);
      }
      g.setColor(0xE49237);
      // The description area is clipped to y 75..114, so text scrolled past it is hidden.
      g.setClip(0, 0 + 75, 128, 40);
      if (textLines != null) {
        for (int i = 0; i < textLines.length; i++) {
          g.drawString(textLines[i], 64, 0 + i * 22 + 75 - scrollOffset,
              Graphics.HCENTER | Graphics.TOP);
        }
      }
      MathUtil.resetClip(g);
    }
    // ---------- menuState2==2: 购买确认 ----------
    if (menuState2 == 2) {
      g.drawImage(frameImage, 0, 148, 0);
      MathUtil.drawOutlinedString(g, "武器价格：" + costs[weaponIndex], 64, 0, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      MathUtil.drawOutlinedString(g, "当前积分：" + score, 64, 30, 0xB76516, 0,
          Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFFFFFF);
      g.drawString("是否购买？", 64, 60, Graphics.HCENTER | Graphics.TOP);
    }
    // ---------- menuState2==3: 装备确认框 ----------
    if (menuState2 == 3) {
      MathUtil.drawOutlinedString(g, "是否装备此枪？", 64, 60, 0xB76516, 0, Graphics.HCENTER | Graphics.TOP);
    }
    // ---------- menuState2==4: 积分不足提示 ----------
    if (menuState2 == 4) {
      MathUtil.drawOutlinedString(g, "您的积分不够", 64, 60, 0xB76516, 0, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ---- 通用多行文字渲染（每行HCENTER+TOP，行距22，y从yc开始） ----
  private static void drawStringLines(Graphics g, String[] sl, int xc, int yc, int textColor) {
    g.setColor(0x000000);
    for (int i = 0; i < sl.length; i++) {
      g.drawString(sl[i], 64, yc + i * 22, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ==================================================
  // HUD（玩家在下方时画在顶部，否则画在底部）
  // ==================================================
  private void drawHud(Graphics g) {

    // With the player at posY >= 160 the HUD goes at the top; otherwise it goes at the bottom at
    // y=149, which is 160 minus the 11-px strip.
    if (player.posY >= 160) {
      if (alertLevel >= 3 && alertLevel < 6) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0x000000);
      }
      g.fillRect(0, 0, 19, 11);
      g.drawImage(extraImages[busyFlag ? 1 : 0], 0, 0, 0);
      g.drawImage(extraImages[2], 0 + 19, 0, 0);
      // scanOffset advances once per paint and cycles from -13 to 57, a 71-frame period. At -13
      // the 13-px window (x 6..18) lies left of the bar, so the sweep enters from outside.
      // Painting more often speeds it up.
      if (scanOffset < 57)
        scanOffset = scanOffset + 1;
      else
        scanOffset = -13;
      // Only the 13-px window is coloured; the rest of the bar keeps extraImages[2].
      g.setClip(19 + scanOffset, 0, 13, 11);
      // Colour bands: below 2 green, from 2 up to 3 yellow, 3 to 5 red, 6 and above black.
      if (alertLevel < 2)
        g.setColor(0x00FF00);
      if (alertLevel >= 2 && alertLevel < 3)
        g.setColor(0xFFFF00);
      if (alertLevel >= 3 && alertLevel < 6)
        g.setColor(0xFF0000);
      if (alertLevel >= 6)
        g.setColor(0x000000);
      g.fillRect(19, 0, 57, 11);

      g.drawImage(extraImages[3], 0 + 19, 0, 0);
      MathUtil.resetClip(g);
      if (dialogPendingB) {
        MathUtil.drawSpriteFrame(g, effectSprite, (byte) 3, 60 + animTick % 2, 0 + 3 + animTick % 2);
      }
      if (badgeState == 1) {
        g.drawImage(timeImage, 80, 0, 0);
        MathUtil.drawImageNumber(g, "" + ammoCount, timeNumImage, 95, 1);
      }
    } else {
      if (alertLevel >= 3 && alertLevel < 6) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0x000000);
      }
      g.fillRect(0, 0 + 149, 19, 11);
      g.drawImage(extraImages[busyFlag ? 1 : 0], 0, 0 + 149, 0);
      g.drawImage(extraImages[2], 0 + 19, 0 + 149, 0);
      if (scanOffset < 57)
        scanOffset = scanOffset + 1;
      else
        scanOffset = -13;
      g.setClip(19 + scanOffset, 149, 13, 11);
      if (alertLevel < 2)
        g.setColor(0x00FF00);
      if (alertLevel >= 2 && alertLevel < 3)
        g.setColor(0xFFFF00);
      if (alertLevel >= 3 && alertLevel < 6)
        g.setColor(0xFF0000);
      if (alertLevel >= 6)
        g.setColor(0x000000);
      g.fillRect(19, 0 + 149, 57, 11);
      g.drawImage(extraImages[3], 0 + 19, 0 + 149, 0);
      MathUtil.resetClip(g);
      if (dialogPendingB) {
        MathUtil.drawSpriteFrame(g, effectSprite, (byte) 3, 60 + animTick % 2, 0 + 145 + animTick % 2);
      }
      if (badgeState == 1) {
        g.drawImage(timeImage, 80, 0 + 149, 0);
        MathUtil.drawImageNumber(g, "" + ammoCount, timeNumImage, 95, 0 + 150);
      }
    }
    if (dialogPendingA) {
      MathUtil.drawSpriteFrame(g, effectSprite, (byte) 6, 113 + animTick % 2, 140 + animTick % 2);
    }
    // ---------- 右侧计数图标 ----------
    for (int i = 0; i < bombCount; i++) {
      // Icons are spaced 4 px apart, stacking upward as i grows. For example, with 5 bombs idle,
      // i=0 sits at y=16 and i=1 at y=12. While attacking the stack is 4 px lower, minus
      // attackPhase.
      g.drawImage(extraImages[5], 118,
          (attacking ? (((bombCount - 4) << 2) - attackPhase) : (((bombCount - 5) << 2)))
              + 16 - (i << 2),
          0);
    }
    // ---------- 垂直计量条（50以下每5一格，50以上每10加5） ----------
    // 背景框
    g.setColor(0x000000);
    g.fillRect(118, 0 + 22, 10, 82);
    // Bar height is quantised: 5-px steps up to 50, then 5 px per 10 points. For example, 37 gives
    // 35 and 75 gives 50 + 2*5 = 60.
    int fc = chargeLevel > 50 ? (50 + ((chargeLevel - 50) / 10) * 5) : ((chargeLevel / 5) * 5);
    // The clip's bottom edge is fixed at y=100, so a larger fc uncovers more of the image upward
    // from there.
    g.setClip(119, 0 + 100 - fc, 8, fc);
    g.drawImage(extraImages[6], 119, 0 + 26, 0);
    MathUtil.resetClip(g);
    // ---------- 提示文字 ----------
    if (bossAlive) {
      // The hint is drawn on the side opposite the HUD, at y=1 or y=138. Stages 0 and 3 show a
      // different message from all other stages.
      if (player.posY < 160) {
        if (stage != 3 && stage != 0) {
          g.setColor(0xFFFF00);
          g.drawString("距离太近无法开镜", 64, 0 + 1, Graphics.HCENTER | Graphics.TOP);
        }
        if (stage == 3 || stage == 0) {
          g.setColor(0xFFFF00);
          g.drawString("此关无法进行此操作", 64, 0 + 1, Graphics.HCENTER | Graphics.TOP);
        }
      } else {
        if (stage != 3 && stage != 0) {
          g.setColor(0xFFFF00);
          g.drawString("距离太近无法开镜", 64, 0 + 138, Graphics.HCENTER | Graphics.TOP);
        }
        if (stage == 3 || stage == 0) {
          g.setColor(0xFFFF00);
          g.drawString("此关无法进行此操作", 64, 0 + 138, Graphics.HCENTER | Graphics.TOP);
        }
      }
    }
  }

  // ==================================================
  // 设置页面渲染
  // ==================================================
  private void drawSettings(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.drawString("设置", 64, 0, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x6B7072);
    // The highlight row is 30 px high from y = 25 + 30*menuIndex. Index 0 covers the label at y=30
    // and index 1 covers the one at y=60.
    g.fillRect(0, 0 + 25 + menuIndex * 30, 128, 30);

    g.setColor(0xFFFFFF);
    g.drawString("声音", 32, 30, Graphics.HCENTER | Graphics.TOP);
    g.drawString("震动", 32, 60, Graphics.HCENTER | Graphics.TOP);

    if (soundEnabled) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 30, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 30, Graphics.HCENTER | Graphics.TOP);
    }
    if (soundEnabled) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 30, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 30, Graphics.HCENTER | Graphics.TOP);
    }
    // The static busy flag is shown as the 震动 (vibration) setting.
    if (busy) {
      g.setColor(0xFFFF00);
      g.drawString("开启", 96, 60, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setColor(0xFFFF00);
      g.drawString("关闭", 96, 60, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ==================================================
  // 加载页渲染
  // ==================================================
  private void drawLoading(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.drawString("加载中...", 64, 98, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0 + 120, 128, 1);
    // loadProgress runs over tenths of the screen width. For example, 5 gives 64 px and 10 fills
    // all 128.
    g.setClip(0, 0 + 120, (128 * loadProgress) / 10, 1);
    g.setColor(0x0000FF);
    g.fillRect(0, 0 + 120, 128, 1);
    MathUtil.resetClip(g);
  }

}
