import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画板类, 负责游戏的界面和逻辑的实现
 */
public final class GameCanvas extends Canvas implements Runnable {
  private static boolean loading = false;
  private String[] menuLabels = null;
  private String[] aboutLines = null;
  private String[] textLines = null; // 游戏信息描述文本
  private int phase = 0;
  private int textPos = 0;
  private int mapCol = 0;
  private int frameIndex = 0;
  private int[] spawnXs2;
  private int[] spawnYs2;
  private int pendingSteps;
  public static boolean busy = false;
  private int hudScore;
  private String[] dialogLines;
  public static int stage = 0;
  private static int savedStage = 0;
  private int cursor;
  private int cursor2;
  private int focusIndex;
  private String[] messageLines;
  private static Image[] bulletImages = null;
  private Image[] backgrounds;
  private Image aimImage;
  private Image[] menuIcons;
  private Image[] effectImages;
  private Image backdrop;
  private Image equipButton;
  private Image timeImage;
  private Image timeNumImage;
  private Image[] overlayImages;
  private Image[] extraImages;
  static Image backgroundImage = null;
  private static Image effectSprite = null;
  private int selectedIndex;
  public static Font font;
  private int sceneId;
  private static int activeMenu = -1;
  public static int animTick = 0;
  protected static boolean soundOn = false;
  protected static boolean vibrateOn = false;
  private static boolean skipRequested = false;
  private int spriteCount;
  private static int effectCount;
  private boolean scopeOn;
  private boolean evading;
  private int hitCount;
  private Actor player;
  private Actor[] actors;
  private ImageSet[] sprites;
  private Effect[] effects;
  private int menuState;
  private int scrollOffset;
  private boolean battleStarted;
  private int helpScrollPos;
  private int menuIndex;
  private Image snapshotImage;
  private Scene scene;
  private boolean gameOver;
  private String[] messages;
  private int storyPage;
  private int circleSize;
  private int menuCol;
  private boolean attacking;
  private int[] spawnXs;
  private int[] spawnYs;
  private int introTick;
  private int introLine;
  private boolean[] stageUnlocked;
  private int menuState2;
  private boolean[] clearedStages;
  private int introScroll;
  private int score;
  private int[] highlightIndices;
  private int exitDelay;
  private boolean isReady;
  private int blinkTimer;
  private int killCount;
  private boolean loaded;
  private int loadTick;
  private int levelId;
  private int mapVariant;
  private boolean alerted;
  private boolean hintEnabled;
  private boolean roundOver;
  private Image mapImage;
  private boolean[] spawnFlags;
  private boolean[] activeSlots;
  private boolean[] cellFlagsB;
  private Image[] bgImages;
  private int pageSize;
  private boolean helpHasMore;
  private boolean aboutHasMore;
  private int aboutPage;
  private int helpPage;
  private int deathType;
  private int menuLevel;
  private int badgeState;
  private int rewardCount;
  private int rewardTimer;

  private void loadStage(int stageIdx, int variant) {
    try {
      Vector vector = new Vector();
      int i, j; //下标
      highlightIndices = null;
      // Returns while the stage menu is already open; highlightIndices has still been cleared
      // above on this path.
      if (activeMenu == 10) {
        return;
      }
      loading = true;
      this.selectedIndex = stageIdx;
      messageLines = MathUtil.wrapText(
          GameText.missionObjectives[this.selectedIndex][variant], 88);
      // 记录文本中需要高亮显示的字符位置
      if (GameText.missionResults[this.selectedIndex][variant] != "X") {
        for (j = 0; j < GameText.missionObjectives[this.selectedIndex][variant]
            .length(); j++) {
          // Every character of the objective is compared with every character of the result, and
          // each match adds its position, so duplicates repeat. Objective "ab" with result "aa"
          // gives [0, 0]; objective "abc" with result "ca" gives [0, 2]. Positions index the
          // unwrapped string, not the wrapped lines.
          for (i = 0; i < GameText.missionResults[this.selectedIndex][variant]
            .length(); i++) {
            if (GameText.missionObjectives[this.selectedIndex][variant].charAt(j) == GameText.missionResults[this
                .selectedIndex][variant].charAt(i)) {
              // Positions go in as strings because Vector holds only objects; they are parsed back
              // below.
              vector.addElement(Integer.toString(j));
            }
          }
        }
        highlightIndices = new int[vector.size()];
        for (j = 0; j < vector.size(); j++) {
          highlightIndices[j] = Integer.parseInt((String) vector
              .elementAt(j));
        }
      }
      focusIndex = 0;
      // gameOver is set only when the current state is 25; every path ends with the stage menu
      // (10) active.
      if (sceneId != 25) {
        activeMenu = 10;
        return;
      }
      gameOver = true;

      activeMenu = 10;

      return;
    } catch (Exception ex) {
      Exception ex2 = ex;
      ex.printStackTrace();
      return;
    }

  }

  /**
   * Same highlight scan as loadStage, but with no open-menu guard, no loading flag and no catch,
   * so an exception reaches the caller.
   */
  private void loadStageAlt(int chapterIdx, int stageIdx) {
    Vector vector = new Vector();
    int i, j; //下标
    highlightIndices = null;
    messageLines = null;
    this.selectedIndex = chapterIdx;
    messageLines = MathUtil
        .wrapText(GameText.chapterScripts[this.selectedIndex][stageIdx], 88);
    if (GameText.arrowTips[this.selectedIndex][stageIdx] != "X") {
      for (j = 0; j < GameText.chapterScripts[this.selectedIndex][stageIdx]
          .length(); j++) {
        for (i = 0; i < GameText.arrowTips[this.selectedIndex][stageIdx]
          .length(); i++) {
          if (GameText.chapterScripts[this.selectedIndex][stageIdx].charAt(j) == GameText.arrowTips[this.selectedIndex][stageIdx]
              .charAt(i)) {
            vector.addElement(Integer.toString(j));
          }
        }
      }
      highlightIndices = new int[vector.size()];
      for (j = 0; j < vector.size(); j++) {
        highlightIndices[j] = Integer.parseInt((String) vector
            .elementAt(j));
      }
    }
    focusIndex = 0;
  }

  /**
     *  切换到指定状态
     * @param mode 状态
     */
  private void setState(final int mode) {
    // Every state switch restarts animTick, which the timed scenes use to pace their pages.
    animTick = 0;
    switch (mode) {
    // Falls through into default, so mode 11 only clears loading before becoming the active menu.
    case 11:
      loading = false;
    default:
      break;
    case 15:
      helpScrollPos = 0;
      textPos = 0;
      this.dialogLines = null;
      this.dialogLines = MathUtil
          .wrapText(
              "左软键打开菜单，5键射击，1键开镜，*键更换弹夹，3键进入回避状态（玩家将不被攻击，将降低被敌人发现的几率）。2、8、4、6键或导向键上、下、左、右分别为向上、下、左、右移动准星",
              108);
      break;
    case 16:
      menuState = 0;
      break;
    case 24:
      menuIndex = 0;
      break;
    case 18:
      this.dialogLines = null;
      textPos = 0;
      break;
    case 21:
      pendingSteps = 20;
      break;
    case 30:
      blinkTimer = 0;
      this.messages = null;
      exitDelay = 32;
      isReady = false;
      loading = false;
      break;
    case 35:
      textPos = 0;
      this.dialogLines = null;
      // With badgeState 2 the text is always entry [1][4], whatever stage and phase hold.
      if (badgeState != 2) {
        this.dialogLines = MathUtil.wrapText(
            GameText.stageObjectives[
                stage][phase], 108);
      } else {
        this.dialogLines = MathUtil.wrapText(
            GameText.stageObjectives[
                1][4], 108);
      }
    // Case 35 reaches here with no break. Case 10 does nothing, so both end by setting activeMenu
    // below.
    case 10:
    }
    activeMenu = mode;
  }

  protected final void enterState(final int targetId) {
    this.sceneId = targetId;
    animTick = 0;
    cursor2 = 0;
    ((Canvas) this).repaint();
    ((Canvas) this).serviceRepaints();
    switch (targetId) {
    case 0:
      scene = new Scene(this, 1);
      break;
    case 2:
      try {
        RecordStore store;
        if ((store = RecordStore.openRecordStore(
            "wwtw", true)).getNumRecords() > 0) {
          ByteArrayInputStream bytes = new ByteArrayInputStream(store
              .getRecord(1));
          DataInputStream data = new DataInputStream(bytes);
          hintEnabled = data.readBoolean();
          score = data.readInt();
          savedStage = data.readInt();
          score = data.readInt();
          // The stored count must not exceed stageUnlocked.length. A larger value throws, lands in
          // the catch below and leaves the later fields unread.
          int count = data.readInt();
          for (int i = 0; i < count; i++) {
            stageUnlocked[i] = data.readBoolean();
          }
          int count2 = data.readInt();
          for (int i = 0; i < count2; i++) {
            clearedStages[i] = data.readBoolean();
          }
          data.close();
          bytes.close();
        }
        store.closeRecordStore();
      } catch (Exception ex) {
        System.out.println("Can't load Role RMS");
      }
      menuLabels = null;
      aboutLines = null;
      menuLevel = 0;
      cursor = 0;
      break;
    case 3:
      helpHasMore = false;
      this.menuLabels = MathUtil
          .wrapText(
              "左软键打开菜单，5键射击，1键开镜，*键更换弹夹，3键进入回避状态（玩家将不被攻击，将降低被敌人发现的几率）。2、8、4、6键或导向键上、下、左、右分别为向上、下、左、右移动准星",
              108);
      // pageSize must be non-zero. There is more than one page when lines - 1 >= pageSize: with
      // pageSize 5, six lines give 5 / 5 = 1, while five lines give 4 / 5 = 0.
      if (((this.menuLabels.length - 1) / pageSize) > 0) {
        helpHasMore = true;
        helpPage = 0;
      } else {
        helpHasMore = false;
        helpPage = 0;
      }
      this.backgrounds = null;
      break;
    case 4:
      aboutHasMore = false;
      this.aboutLines = MathUtil
          .wrapText(
              "产品名称：3D反恐狙击-猎杀（正版）\n发行公司：示例游戏工作室\n客服电话：000-00000000\n客服邮箱：support@publisher.example",
              108);
      if (((this.aboutLines.length - 1) / pageSize) > 0) {
        aboutHasMore = true;
        aboutPage = 0;
      } else {
        aboutHasMore = false;
        aboutPage = 0;
      }
      this.backgrounds = null;
      break;
    case 5:
      releaseImages();
      clearImageCache();
      break;
    case 9:
      cursor2 = 0;
      this.scene = null;
      this.backgrounds = null;
      break;
    case 6:
      introLine = 0;
      introTick = 0;
      introScroll = 0;
      this.textLines = null;
      this.textLines = MathUtil.wrapText(GameText.storyParagraphs[0], 60);
      scrollOffset = -80;
      break;
    case 1:
      menuState = 0;
      rewardCount = 0;
      rewardTimer = 0;
      cursor2 = 0;
      player = null;
      spriteCount = 0;
      effectCount = 0;
      releaseImages();
      clearImageCache();
      break;
    case 7:
      cursor2 = 0;
      player = null;
      spriteCount = 0;
      effectCount = 0;
      snapshotImage = null;
      try {
        RecordStore store;
        (store = RecordStore.openRecordStore(
            "wwtw", true)).getNumRecords();
        store.closeRecordStore();
      } catch (Exception exception) {
      }
      releaseImages();
      clearImageCache();
      break;
    case 25:
      loaded = false;
      loadTick = 0;
      gameOver = false;
      break;
    case 26:
      circleSize = 0;
      menuCol = 0;
      cursor2 = 0;
      spriteCount = 0;
      effectCount = 0;
      player = null;
      releaseImages();
      clearImageCache();
      break;
    case 8:
      battleStarted = true;
      // setState(11) clears loading and makes 11 the active menu.
      setState(11);
      break;
    case 10:
      break;
    case 31:
      storyPage = 0;
      break;
    case 32:
      this.textLines = null;
      storyPage = 0;
      break;
    case 36:
      this.textLines = null;
      storyPage = 0;
      break;
    case 40:
      this.textLines = null;
      storyPage = 0;
      break;
    case 41:
      this.textLines = null;
      storyPage = 0;
      break;
    }
  }

  /**
   * Only drops references. backgroundImage, effectSprite and bulletImages are static, so they are
   * cleared for every GameCanvas.
   */
  private void releaseImages() {
    backgroundImage = null;
    effectSprite = null;
    overlayImages = null;
    backgrounds = null;
    bulletImages = null;
    aimImage = null;
    menuIcons = null;
    timeImage = null;
    timeNumImage = null;
    effectImages = null;
    mapImage = null;
    extraImages = null;
    bgImages = null;
    backdrop = null;
    equipButton = null;
  }

  private void buildStage() {
    roundOver = false;
    alerted = false;
    killCount = 0;
    attacking = false;
    scopeOn = false;
    evading = false;
    hitCount = 0;
    int i;
    flushFrameRecoil();
    for (i = 0; i < actors.length; i++) {
      actors[i] = null;
    }
    flushFrameRecoil();
    for (i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    flushFrameRecoil();
    for (i = 0; i < effects.length; i++) {
      effects[i] = null;
    }
    flushFrameRecoil();
    aimImage = MathUtil.loadImage("/ui/aim.png");
    timeImage = MathUtil.loadImage("/ui/time.png");
    timeNumImage = MathUtil.loadImage("/ui/timeNum.png");
    extraImages = new Image[8];
    for (i = 0; i < extraImages.length; i++) {
      extraImages[i] = MathUtil.loadImage("/ui/ui" + i + ".png");
    }
    flushFrameRecoil();
    flushFrameRecoil();
    loadLevel(
        GameText.bossMapDataPath[0],
        GameText.defaultMapImagePath[0]);
    // Slots 11 to 13 are loaded for every stage; the player below is built from slot 12.
    sprites[11] = new ImageSet("/spr/bh.sprite", "/spr/bh.png");
    sprites[12] = new ImageSet("/spr/lens.sprite", "/spr/lens.png");
    sprites[13] = new ImageSet("/spr/baotou.sprite", "/spr/baotou.png");

    if (stage == 0) {
      bulletImages = new Image[3];
      for (i = 0; i < bulletImages.length; i++) {
        bulletImages[i] = MathUtil.loadImage("/ui/b" + i + ".png");
      }
      mapImage = MathUtil.loadImage(
          "/map/mdd" + levelId + ".png");
      if (levelId == 8 && spawnFlags[5]) {
        // A sprite slot is loaded before any spawn that names it.
        sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 160, 278);
        spawnMarkerSprite(12, 121, 218);
      }
      if (levelId == 7 && spawnFlags[7]) {
        sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 150, 295);
        spawnMarkerSprite(11, 113, 239);
      }
      if (levelId == 5 && spawnFlags[6]) {
        sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        spawnTypedSprite(5, Actor.KIND_E, 267, 290);
        spawnMarkerSprite(13, 229, 198);
      }
      if (levelId == 3) {
        sprites[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
        if (spawnFlags[0]) {
          spawnTypedSprite(6, Actor.KIND_Q, 257, 183);
        }
        if (spawnFlags[1]) {
          spawnTypedSprite(6, Actor.KIND_R, 172, 253);
        }
        if (spawnFlags[2]) {
          spawnTypedSprite(6, Actor.KIND_S, 53, 247);
        }
      }
      if (levelId == 4) {
        sprites[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
        if (spawnFlags[3]) {
          spawnTypedSprite(6, Actor.KIND_Q, 249, 198);
        }
        if (spawnFlags[4]) {
          spawnTypedSprite(6, Actor.KIND_R, 122, 257);
        }
      }
    }
    if (stage == 1) {

      mapImage = MathUtil.loadImage(
          "/map/ddt" + levelId + ".png");

      sprites[25] = new ImageSet("/spr/rz.sprite", "/spr/rz.png");
      if (levelId == 1) {
        sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        if (phase == 0) {
          if (spawnFlags[0]) {
            spawnTypedSprite(5, Actor.KIND_C, spawnXs[0], spawnYs[0]);
          }
          if (spawnFlags[1]) {
            spawnTypedSprite(5, Actor.KIND_D, spawnXs[5], spawnYs[5]);
          }
        }
        if (phase == 1 || phase == 2 || phase == 3) {
          for (i = 0; i < 6; i++) {
            // Level 1 uses entries 0 to 5 of activeSlots, cellFlagsB and the spawn tables; level 2
            // uses 6 to 8. The slot 25 overlay sits 3 right and 2 down from its actor and is
            // skipped when badgeState is 2.
            if (activeSlots[i]) {
              spawnTypedSprite(5, Actor.KIND_E, spawnXs[i], spawnYs[i]);
              if (badgeState!=2) {
                if (cellFlagsB[i]) {
                  spawnTypedSprite(25, 0, spawnXs[i] + 3, spawnYs[i] + 2);
                }
              }
            }
          }
        }
        int[] pt120X = new int[]{23, 23, 23, 185, 185, 185};
        int[] pt120Y = new int[]{63, 184, 305, 63, 184, 305};
        for (i = 0; i < 6; i++) {
          spawnMarkerSprite(14, pt120X[i], pt120Y[i]); //小地图按键标识 指示灯
        }
      }
      if (levelId == 2) {
        sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
        if (phase == 0) {
          if (spawnFlags[2]) {
            spawnTypedSprite(5, Actor.KIND_C, spawnXs[7], spawnYs[7]);
          }
        }
        if (phase == 1 || phase == 2 || phase == 3) {
          for (i = 0; i < 3; i++) {
            if (activeSlots[i+6]) {
              spawnTypedSprite(5, Actor.KIND_E, spawnXs[i+6], spawnYs[i+6]);
              if (badgeState!=2) {
                if (cellFlagsB[i+6]) {
                  spawnTypedSprite(25, 0, spawnXs[i+6] + 3, spawnYs[i+6] + 2);
                }
              }
            }
          }
        }
        int[] pt121X = new int[]{24, 24, 24}; //小地图按键标识x坐标
        int[] pt121Y = new int[]{60, 182, 304}; //小地图按键标识y坐标
        for (i = 0; i < 3; i++) {
          spawnMarkerSprite(14, pt121X[i], pt121Y[i]); //小地图按键标识 指示灯
        }
      }

      if (levelId == 3) {
        if (phase == 0) {
          sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
          if (spawnFlags[3]) {
            spawnTypedSprite(5, Actor.KIND_C, 74, 249);
          }
          if (spawnFlags[4]) {
            spawnTypedSprite(5, Actor.KIND_C, 230, 260);
          }
        }
      }
      if (levelId == 4) {
        if (phase == 0) {
          sprites[5] = new ImageSet("/spr/e0.sprite", "/spr/e0.png");
          if (spawnFlags[5]) {
            spawnTypedSprite(5, Actor.KIND_C, 194, 244);
          }
        }
      }
    }
    if (stage == 2) {
      mapImage = MathUtil.loadImage(
          "/map/ddd" + levelId + ".png");
      if (levelId == 1) {
        sprites[19] = new ImageSet("/other/zad3.sprite", "/other/zad3.png");
        sprites[20] = new ImageSet("/other/zad4.sprite", "/other/zad4.png");
        // Scenery actors spawn in every phase; only the enemies depend on phase.
        spawnTypedSprite(19, 0, 87, 134);
        spawnTypedSprite(20, 0, 176, 134);
        if (phase == 0) {
          sprites[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
          if (spawnFlags[5]) {
            spawnTypedSprite(6, Actor.KIND_Q, 150, 219);
          }
        }
        if (phase == 1) {
          sprites[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
          spawnTypedSprite(22, 0, 150, 219);
        }
      }
      if (levelId == 2) {
        sprites[16] = new ImageSet("/other/zad0.sprite", "/other/zad0.png");
        sprites[17] = new ImageSet("/other/zad1.sprite", "/other/zad1.png");
        sprites[18] = new ImageSet("/other/zad2.sprite", "/other/zad2.png");
        spawnTypedSprite(16, 0, 151, 59);
        spawnTypedSprite(17, 0, 174, 214);
        spawnTypedSprite(18, 0, 64, 206);
        if (phase == 0) {
          sprites[6] = new ImageSet("/spr/e1.sprite", "/spr/e1.png");
          if (spawnFlags[3]) {
            spawnTypedSprite(6, Actor.KIND_Q, 175, 147);
          }
          if (spawnFlags[4]) {
            spawnTypedSprite(6, Actor.KIND_Q, 175, 280);
          }
          if (spawnFlags[6]) {
            spawnTypedSprite(6, Actor.KIND_Q, 125, 280);
          }
        }
        if (phase == 1) {
          sprites[22] = new ImageSet("/spr/tzb1.sprite", "/spr/tzb1.png");
          spawnTypedSprite(22, 0, 180, 147);
          spawnTypedSprite(22, 0, 180, 280);
          spawnTypedSprite(22, 0, 120, 279);
        }
      }
    }
    flushFrameRecoil();
    player = new Actor(0, sprites[12]);
    flushFrameRecoil();
    // The player is appended after every actor spawned above, at index spriteCount. Nothing here
    // resets spriteCount, so it relies on enterState 1, 7 or 26 having zeroed it; otherwise the
    // count keeps growing from the previous build.
    actors[spriteCount++] = player;
    flushFrameRecoil();
    for (i = 0; i < spriteCount; i++) {
      // Each actor starts on a random frame between 0 and 30, so they do not animate in step.
      actors[i].animFrame = MathUtil.randomInt(0, 30);
    }
    // 根据地图和出生点设置镜头位置
    if (stage == 0) {
      if (levelId == 3 || levelId == 4 || levelId == 5 || levelId == 8) {
        // For these levels mapVariant picks camera column 4, 10 or 16; any other variant leaves
        // the camera unset.
        if (mapVariant == 0) {
          centerCamera(4, 10);
        }
        if (mapVariant == 1) {
          centerCamera(10, 10);
        }
        if (mapVariant == 2) {
          centerCamera(16, 10);
        }
      }
      else 
            centerCamera(10, 10);
    }
    if (stage == 1) {
      if (levelId == 1) {
        if (mapVariant == 0) {
          centerCamera(4, 2);
        }
        if (mapVariant == 1) {
          centerCamera(4, 10);
        }
        if (mapVariant == 2) {
          centerCamera(4, 17);
        }
        if (mapVariant == 3) {
          centerCamera(15, 2);
        }
        if (mapVariant == 4) {
          centerCamera(15, 10);
        }
        if (mapVariant == 5) {
          centerCamera(15, 17);
        }

      } else
        if (levelId == 2) {
          if (mapVariant == 0) {
            centerCamera(4, 2);
          }
          if (mapVariant == 1) {
            centerCamera(4, 10);
          }
          if (mapVariant == 2) {
            centerCamera(4, 17);
          }
          if (mapVariant == 3) {
            centerCamera(15, 7);
          }
          if (mapVariant == 4) {
            centerCamera(15, 14);
          }
        } else 
          if (levelId == 3) {
            if (mapVariant == 0) {
              centerCamera(5, 5);
            }
            if (mapVariant == 1) {
              centerCamera(15, 5);
            }
            if (mapVariant == 2) {
              centerCamera(5, 12);
            }
            if (mapVariant == 3) {
              centerCamera(15, 12);
            }
          } else
            if (levelId == 4) {
              if (mapVariant == 0) {
                centerCamera(5, 5);
              }
              if (mapVariant == 1) {
                centerCamera(15, 5);
              }
              if (mapVariant == 2) {
                centerCamera(5, 12);
              }
              if (mapVariant == 3) {
                centerCamera(15, 12);
              }
            }
      else {
        centerCamera(10, 10);
      }
    }
    if (stage == 2) {
      if (levelId == 2) {
        if (mapVariant == 0) {
          centerCamera(12, 4);
        }
        if (mapVariant == 1) {
          centerCamera(10, 15);
        }
      }
      if (levelId == 1) {
        centerCamera(9, 10);
      }
    }
    flushFrameRecoil();
    // loading is cleared before entering state 25, which resets loaded, loadTick and gameOver for
    // the new round.
    loading = false;
    enterState(25);
  }

  private void runIntro() {
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    enterState(31);
  }

  private void runOutro() {
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    flushFrame();
    enterState(32);
  }

  private void playTextScene() {
    // Rewrapped every tick from the current page; a page change below shows on the next tick.
    this.textLines = MathUtil.wrapText(GameText.epilogueText[storyPage], 88);
    if (animTick % 50 == (50 - 1)) {
      storyPage++;
    }
    // Pages advance when animTick reaches 49, 99, 149 and so on. The scene ends once storyPage
    // reaches length - 1, so with four entries only pages 0 to 2 are shown.
    if (storyPage >= (GameText.epilogueText.length - 1)) {
      storyPage = 0;
      enterState(1);
    }
    if (skipRequested) {
      clearKeyStates();
      enterState(1);
    }
  }

  private void playStoryScene() {
    textLines = MathUtil.wrapText(GameText.endingScripts[stage][storyPage], 108);
    if (animTick % 50 == (50 - 1)) {
      storyPage++;
    }
    if (storyPage >= (GameText.endingScripts[stage].length - 1)) {
      storyPage = 0;
      // Stage 3 goes to state 36 without advancing stage or saving.
      if (stage==3) {
        enterState(36);
      } else {
        stage++;
        // stageUnlocked must be longer than the new stage. savedStage is set before saveProgress
        // so the save carries the new stage.
        stageUnlocked[stage] = true;
        savedStage = stage;
        saveProgress();
        menuState2 = 1;
        enterState(5);
      }
    }
    if (skipRequested) {
      clearKeyStates();
      if (stage==3) {
        enterState(36);
        return;
      }
      stage++;
      stageUnlocked[stage] = true;
      savedStage = stage;
      saveProgress();
      menuState2 = 1;
      enterState(5);
    }
  }
  
    private void playLevelScene() {
      textLines = MathUtil.wrapText(GameText.levelIntroTexts[stage][storyPage], 88);
      if (animTick % 50 == (50 - 1)) {
        storyPage++;
      }
      if (storyPage >= (GameText.levelIntroTexts[stage].length - 1)) {
        storyPage = 0;
        battleStarted = false;
        deathType = 0;
        // The battle start position comes from per-stage tables, so spawnXs2 and spawnYs2 need an
        // entry for every stage that has level intro text.
        mapCol = spawnXs2[stage];
        frameIndex = spawnYs2[stage];
        // State 7 drops the player, the sprite and effect counts and all cached images before the
        // battle is built.
        enterState(7);
      }
      if (skipRequested) {
        clearKeyStates();
        storyPage = 0;
        battleStarted = false;
        deathType = 0;
        mapCol = spawnXs2[stage];
        frameIndex = spawnYs2[stage];
        enterState(7);
      }
    }


  
}
