import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The screen is taken to be 128x160 pixels throughout. Key flags are static, so they are shared by
 * every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

  private static boolean inputLocked;

  public boolean soundEnabled;

  public static int stage = 0;

  private static int savedStage;

  private int cursor;

  private byte[] dataBytes;

  private byte compressedData[];

  private int bonusCount;

  private int comboCount;

  private int lives;

  private int tileSize;

  private int ammo;

  private byte tileBase[][];

  private byte levelData[][];

  private Image bottomImage;

  private Image aimImage;

  private Image menuIcons[];

  private Image effectImages[];

  private Image backdrop;

  private Image equipButton;

  private Image timeImage;

  private static Image effectSprite;

  private int selectedIndex;

  private static Font smallFont;

  public static Font font;

  private static int activeMenu = -1;

  protected static boolean actionHeld;

  protected static boolean backHeld;

  private static boolean confirmHeld;

  private static boolean upHeld;

  private static boolean downHeld;

  private static boolean leftHeld;

  private static boolean rightHeld;

  private static boolean lockedKey;

  private static boolean hashHeld;

  private static boolean anyKeyHeld;

  private static boolean isPlaying;

  private static boolean attackHeld;

  private static boolean key3Held;

  private static boolean key7Held;

  private static boolean key9Held;

  private int spriteCount;

  private static int effectCount;

  private static int cacheCount = 0;

  private static String cacheKeys[];

  private static Image cacheImages[];

  private Actor player;

  private Actor actors[];

  private ImageSet sprites[];

  private Effect effects[];

  private boolean stageUnlocked[];

  private boolean clearedStages[];

  private int costs[];

  private int score;

  private static boolean dialogOpen;

  private static boolean resumeOnShow = false;

  private boolean hintEnabled;

  private int lastTileIndex;

  private int dialogIndex;

  private boolean itemFound;

  private int mapX;

  private int mapY;

  private Image tileImage;

  private String scriptLines[];

  private int tileIds[];

  private boolean hasTileNames;

  private Image bufferImage;

  private Image rowBuffer;

  private int bytesRead;

  private boolean readingResource;

  private int viewTilesW;

  private int viewTilesH;

  private static Player musicPlayer;

  private static int musicId = -1;

  static {
    inputLocked = false;
    cacheCount = 0;
    cacheKeys = new String[50];
    cacheImages = new Image[50];
    dialogOpen = false;
  }

  private static void clearImageCache() {
    // References are dropped before the collection so the old images can be reclaimed before the
    // new arrays are allocated.
    cacheKeys = null;
    cacheImages = null;
    System.gc();
    cacheKeys = new String[50];
    cacheImages = new Image[50];
    cacheCount = 0;
  }

  public static Image loadCachedImage(String path) {
    int idx = -1;
    for (int i = 0; i < cacheCount; i++) {
      // Paths are matched by exact string equality; a repeated path returns the same Image instead
      // of loading it again.
      if (path.compareTo(cacheKeys[i]) == 0) {
        idx = i;
        break;
      }
    }
    if (idx == -1) {
      cacheKeys[cacheCount] = path;
      cacheImages[cacheCount] = MathUtil.loadImage(path);
      cacheCount++;
      return cacheImages[cacheCount - 1];
    }
    return cacheImages[idx];
  }

  private void spawnSprite(int type, byte state, int tileX, int tileY) {
    boolean added = false;
    Actor enemy;
    (enemy = new Actor(1, sprites[1])).x = tileX * tileSize;
    enemy.y = tileY * ammo;
    enemy.setState((byte) 0);
    enemy.setAnim(0);
    enemy.alive = true;
    // A dead actor of the same kind is replaced in place; only when none exists does the list
    // grow.
    for (int i = 0; i < spriteCount; i++) {
      if (actors[i].kind == 1 && !actors[i].alive) {
        actors[i] = enemy;
        actors[i].group = spriteCount;
        added = true;
        break;
      }
    }
    if (!added) {
      enemy.group = spriteCount;
      actors[spriteCount++] = enemy;
    }
  }

  private void spawnTypedSprite(int kind, int state, int px, int py) {
    boolean added = false;
    Actor sprite;
    (sprite = new Actor(kind, sprites[kind])).x = px;
    sprite.y = py;
    sprite.targetX = px;
    sprite.targetY = py;
    sprite.setState((byte) 2);
    sprite.setAnim(state);
    sprite.alive = true;
    for (int i = 0; i < spriteCount; i++) {
      if (actors[i].kind == kind && !actors[i].alive) {
        actors[i] = sprite;
        actors[i].group = spriteCount;
        added = true;
        break;
      }
    }
    if (!added) {
      sprite.group = spriteCount;
      actors[spriteCount++] = sprite;
    }
  }

  /**
   * Markers are always appended and never reuse a dead slot.
   */
  private void spawnMarkerSprite(int variant, int px, int py) {
    Actor marker;
    (marker = new Actor(variant)).kind = 28;
    marker.setState((byte) 2);
    marker.x = px;
    marker.y = py;
    marker.group = spriteCount;
    marker.alive = true;
    actors[spriteCount] = marker;
    spriteCount++;
  }

  private void spawnHitEffect(int px, int py) {
    Effect fx;
    (fx = new Effect(sprites[13], 0)).type = 13;
    fx.x = px;
    fx.y = py;
    // The offset is taken relative to the player's position at spawn time.
    fx.offsetX = px - player.x;
    fx.offsetY = py - player.y;
    fx.active = true;
    boolean placed = false;
    for (int i = 0; i < effectCount; i++) {
      if (effects[i].type == 13 && !effects[i].active) {
        effects[i] = fx;
        placed = true;
        break;
      }
    }
    if (!placed) {
      effects[effectCount++] = fx;
    }
  }

  private void spawnSparkEffect(int px, int py) {
    Effect fx;
    (fx = new Effect(sprites[12], 0)).type = 12;
    fx.x = px;
    fx.y = py;
    fx.offsetX = px - player.x;
    fx.offsetY = py - player.y;
    fx.active = true;
    boolean placed = false;
    for (int i = 0; i < effectCount; i++) {
      if (effects[i].type == 12 && !effects[i].active) {
        effects[i] = fx;
        placed = true;
        break;
      }
    }
    if (!placed) {
      effects[effectCount++] = fx;
    }
  }

  private void centerCamera(int tileX, int tileY) {
    // Each scroll step moves by the player's speed, so the loop runs ceil((tileX * tileSize + 8) /
    // speedX) times: 168 / 4 = 42 steps for tile 10 with 16-pixel tiles. speedX and speedY must be
    // positive or these loops never end.
    for (int target = 0; target < tileX * tileSize + 8; target += player.speedX) {
      scrollCamera(3);
    }
    for (int target = 0; target < tileY * ammo + 8; target += player.speedY) {
      scrollCamera(1);
    }
  }

  private boolean isPathClear(Actor actor) {
    itemFound = false;

    dialogIndex = -1;
    // The player's tile index is row * columns + column: at x 40, y 50 with 16x16 tiles and 20
    // columns this gives 3 * 20 + 2 = 62, matched against the script entry indices.
    int ti = player.y / ammo * comboCount + player.x / tileSize;
    lastTileIndex = 0;
    int id;
    if (hasTileNames) {
      if ((id = findTileNameIndex(ti)) != -1 && lastTileIndex != ti) {
        lastTileIndex = ti;
        itemFound = true;
        dialogIndex = id;
      }
    }

    // Actor x and y are centres; this converts them to the top-left corner of the actor's box
    // before the one-step move is applied.
    int x = actor.x - (actor.width >> 1);
    int y = actor.y - (actor.height >> 1);
    int newX;
    int newY;
    // Directions are 0 up, 1 down, 2 left and 3 right; any other value tests the current position
    // unmoved.
    switch (actor.direction) {
      case 0:
        newX = x;
        newY = y - actor.speedY;
        break;
      case 1:
        newX = x;
        newY = y + actor.speedY;
        break;
      case 2:
        newX = x - actor.speedX;
        newY = y;
        break;
      case 3:
        newX = x + actor.speedX;
        newY = y;
        break;
      default:
        newY = y;
        newX = x;
        break;
    }
    // The move must keep 8 pixels clear of the left and right map edges and one tile row clear of
    // the top and bottom.
    if (newX >= 8 && newY >= 1 * ammo && newX + actor.width < comboCount * tileSize - 8 && newY + actor.height < (lives - 1) * ammo) {
      // All nine probe points (corners, edge midpoints and centre) must land on walkable tiles.
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileSize, newY / ammo)) {
        return false;
      }
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileSize, (newY + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile(newX / tileSize, (newY + (actor.height >> 1)) / ammo)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileSize, (newY + (actor.height >> 1)) / ammo)) {
        return false;
      }
      if (!isWalkableTile(newX / tileSize, newY / ammo)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileSize, newY / ammo)) {
        return false;
      }
      if (!isWalkableTile((newX + actor.width) / tileSize, (newY + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile(newX / tileSize, (newY + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile((newX + (actor.width >> 1)) / tileSize, (newY + (actor.height >> 1)) / ammo)) {
        return false;
      }
      boolean clear = true;
      for (int i = 0; i < spriteCount; i++) {
        if (actors[i].alive && isOnScreen(actors[i])) {
          // Only live, on-screen actors within 20 tiles and of a different group are tested, so an
          // actor never collides with its own group.
          if (Math.abs(actors[i].x - actor.x) / tileSize < 20 && Math.abs(actors[i].y - actor.y) / ammo < 20 && actors[i].group != actor.group) {
            if (actors[i].contains(newX, newY)) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY)) {
              clear = false;
            } else if (actors[i].contains(newX, newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY + (actor.height >> 1))) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY)) {
              clear = false;
            } else if (actors[i].contains(newX + (actor.width >> 1), newY + actor.height)) {
              clear = false;
            } else if (actors[i].contains(newX, newY + (actor.height >> 1))) {
              clear = false;
            } else if (actors[i].contains(newX + actor.width, newY + (actor.height >> 1))) {
              clear = false;
            }
            if (!clear) {
              return true;
            }
          }
        }
      }
      return true;
    }
    return false;
  }

  private boolean isPlacementClear(Actor actor) {
    itemFound = false;

    dialogIndex = -1;
    int i = player.y / ammo * comboCount + player.x / tileSize;
    lastTileIndex = 0;
    int id;
    if (hasTileNames) {
      if ((id = findTileNameIndex(i)) != -1 && lastTileIndex != i) {
        lastTileIndex = i;
        itemFound = true;
        dialogIndex = id;
      }
    }

    int r = actor.x - (actor.width >> 1);
    int t = actor.y - (actor.height >> 1);
    int x;
    int y;
    switch (actor.direction) {
      case 0:
        y = t - actor.speedY;
        x = r;
        break;
      case 1:
        y = t + actor.speedY;
        x = r;
        break;
      case 2:
        x = r - actor.speedX;
        y = t;
        break;
      case 3:
        x = r + actor.speedX;
        y = t;
        break;
      default:
        x = r;
        y = t;
        break;
    }
    // Unlike isPathClear, this keeps a 16-pixel margin on every side of the map.
    if (x >= 16 && y >= 16 && x + actor.width < comboCount * tileSize - 16 && y + actor.height < lives * ammo - 16) {
      if (!isWalkableTile((x + (actor.width >> 1)) / tileSize, y / ammo)) {
        return false;
      }
      if (!isWalkableTile((x + (actor.width >> 1)) / tileSize, (y + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile(x / tileSize, (y + (actor.height >> 1)) / ammo)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileSize, (y + (actor.height >> 1)) / ammo)) {
        return false;
      }
      if (!isWalkableTile(x / tileSize, y / ammo)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileSize, y / ammo)) {
        return false;
      }
      if (!isWalkableTile((x + actor.width) / tileSize, (y + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile(x / tileSize, (y + actor.height) / ammo)) {
        return false;
      }
      if (!isWalkableTile((x + (actor.width >> 1)) / tileSize, (y + (actor.height >> 1)) / ammo)) {
        return false;
      }
      boolean free = true;
      for (i = 0; i < spriteCount; i++) {
        if (actors[i].alive && isOnScreen(actors[i])) {
          if (Math.abs(actors[i].x - actor.x) / tileSize < 20 && Math.abs(actors[i].y - actor.y) / ammo < 20 && actors[i].group != actor.group) {
            if (actors[i].contains(x, y)) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y)) {
              free = false;
            } else if (actors[i].contains(x, y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y + (actor.height >> 1))) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y)) {
              free = false;
            } else if (actors[i].contains(x + (actor.width >> 1), y + actor.height)) {
              free = false;
            } else if (actors[i].contains(x, y + (actor.height >> 1))) {
              free = false;
            } else if (actors[i].contains(x + actor.width, y + (actor.height >> 1))) {
              free = false;
            }
            if (!free) {
              return true;
            }
          }
        }
      }
      return true;
    }
    return false;
  }

  private boolean isOnScreen(Actor actor) {
    // mapX and mapY are zero or negative, so -mapX and -mapY are the top-left visible pixel of the
    // 128x160 screen; actors count as visible up to 60 pixels beyond the left, right and bottom
    // edges, but not above the top.
    if (actor.x + actor.width / 2 + 10 > -mapX - 60
        && actor.y + actor.height / 2 > -mapY
        && actor.x - actor.width / 2 - 10 < -mapX + 128 + 60
        && actor.y - actor.height / 2 < -mapY + 160 + 60) {
      return true;
    }
    return false;
  }

  private boolean isWalkableTile(int col, int row) {
    // Bytes are signed, so any tile value of 128 or above reads as negative and blocks, as do
    // cells outside the map.
    if (col >= 0 && col < comboCount && row >= 0 && row < lives && tileBase[col][row] >= 0 && levelData[col][row] >= 0) {
      return true;
    }
    return false;
  }

  private void scrollCamera(int direction) {
    int x = player.screenX;
    int y = player.screenY;
    boolean shouldScroll = true;
    switch (direction) {
      case 0:
        // The map scrolls only once the player has reached the screen centre (64, 80) in the
        // direction of travel; before that the player moves across the screen instead.
        if (y > 80) {
          shouldScroll = false;
        }
        break;
      case 1:
        if (y < 80) {
          shouldScroll = false;
        }
        break;
      case 2:
        if (x > 64) {
          shouldScroll = false;
        }
        break;
      case 3:
        if (x < 64) {
          shouldScroll = false;
        }
        break;
    }
    if (shouldScroll) {

      boolean moveAllowed = true;
      int moveX = player.speedX;
      int moveY = player.speedY;
      switch (direction) {
        case 1:
          // This test reduces to mapY > 160 - rows * tile height, so the map scrolls down until
          // its bottom edge meets the screen bottom: 30 rows of 16 pixels give a floor of 160 -
          // 480 = -320.
          if (mapY - moveY > 160 - lives * ammo - moveY) {
            if ((mapY -= moveY) < 160 - lives * ammo) {
              mapY = 160 - lives * ammo;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 0:
          if (mapY < 0) {
            if ((mapY += moveY) > 0) {
              mapY = 0;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 2:
          if (mapX < 0) {
            if ((mapX += moveX) > 0) {
              mapX = 0;
            }
          } else {
            moveAllowed = false;
          }
          break;
        case 3:
          // Same clamp horizontally: mapX never goes below 128 - columns * tileSize, so 20 columns
          // of 16 pixels stop it at -192.
          if (mapX - moveX > 128 - comboCount * tileSize - moveX) {
            if ((mapX -= moveX) < 128 - comboCount * tileSize) {
              mapX = 128 - comboCount * tileSize;
            }
          } else {
            moveAllowed = false;
          }
          break;
      }
      if (moveAllowed) {
        player.step(direction);
      } else {
        player.setView(direction, 0, 0, 128, 160);
      }
    } else {
      player.setView(direction, 0, 0, 128, 160);
    }
    return;
  }

  private void loadLevel(String fileName, String tileImagePath) {
    tileImage = null;
    System.gc();
    tileImage = MathUtil.loadImage(tileImagePath);
    System.gc();

    int buffer1[] = new int[1];
    int buffer2[] = new int[1];
    try {
      InputStream stream = getClass().getResourceAsStream(fileName);
      // first pass only counts the bytes of the resource
      for (readingResource = true, bytesRead = 0; readingResource;) {
        buffer1[bytesRead] = stream.read();
        if (buffer1[bytesRead] != -1) {
          System.arraycopy(buffer1, 0, buffer2, 0, buffer1.length);
          bytesRead++;
          buffer1 = new int[bytesRead + 1];
          System.arraycopy(buffer2, 0, buffer1, 0, buffer2.length);
          buffer2 = new int[bytesRead + 1];
          continue;
        }
        readingResource = false;
      }
      stream.close();
      stream = getClass().getResourceAsStream(fileName);
      compressedData = new byte[buffer1.length - 1];
      stream.read(compressedData);
      stream.close();
    } catch (Exception exception) {
    }

    dataBytes = MathUtil.decompress(compressedData);

    // header: columns, rows, tile width, tile height
    bonusCount = 0;
    // The header values are signed bytes, so columns, rows and tile sizes can be at most 127.
    comboCount = dataBytes[bonusCount++];
    lives = dataBytes[bonusCount++];
    tileSize = dataBytes[bonusCount++];
    ammo = dataBytes[bonusCount++];

    tileBase = new byte[comboCount][lives];
    levelData = new byte[comboCount][lives];
    for (int i = 0; i < lives; i++) {
      for (int j = 0; j < comboCount; j++) {
        tileBase[j][i] = dataBytes[bonusCount++];
        levelData[j][i] = dataBytes[bonusCount++];
      }
    }
    byte entryCount;
    if ((entryCount = dataBytes[bonusCount++]) > 0) {
      hasTileNames = true;
      scriptLines = new String[entryCount];
      tileIds = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        int id = dataBytes[bonusCount++] << 8 | dataBytes[bonusCount++] & 0xff;

        byte length0 = dataBytes[bonusCount++];
        tileIds[i] = id;
        scriptLines[i] = new String(dataBytes, bonusCount, length0);
        bonusCount += length0;
      }
    } else {
      hasTileNames = false;
    }

    compressedData = null;
    dataBytes = null;

    mapY = mapX = 0;
    // This is zero only for tiles wider than the screen; otherwise one extra tile covers a partly
    // visible column, e.g. 128 / 16 + 1 = 9.
    if (128 / tileSize == 0) {
      viewTilesW = 128 / tileSize;
    } else {
      viewTilesW = 128 / tileSize + 1;
    }
    if (160 / ammo == 0) {
      viewTilesH = 160 / ammo;
    } else {
      viewTilesH = 160 / ammo + 1;
    }
    if (bufferImage == null) {
      // The shift binds looser than the addition, so this is (viewTilesW + 1) * 16 whatever the
      // tile size: with 16-pixel tiles, 9 tiles give a 160-pixel-wide buffer.
      bufferImage = Image.createImage(viewTilesW + 1 << 4, viewTilesH + 1 << 4);
    }
    if (rowBuffer == null) {
      rowBuffer = Image.createImage(viewTilesW + 1 << 4, ammo);
    }
    bufferImage.getGraphics();
    rowBuffer.getGraphics();
    tileImage.getWidth();
    tileImage.getHeight();
  }

  /**
   * Returns the first script entry for this tile index that has text, or -1.
   */
  private int findTileNameIndex(int tileIndex) {
    for (int i = 0; i < tileIds.length; i++) {
      if (tileIndex == tileIds[i] && scriptLines[i] != null) {
        return i;
      }
    }
    return -1;
  }

  public final void keyPressed(int keyCode) {
    if (dialogOpen) {
      // While a dialog is open, only these two codes close it; every other key is swallowed. The
      // held-key flags are cleared so the closing press is not also read as a game input.
      if (keyCode == 53 || keyCode == -5) {
        clearKeyStates();
        dialogOpen = false;
        if (resumeOnShow) {
          soundEnabled = true;
          resumeOnShow = false;
        }
      }
      return;
    } else if (inputLocked) {
      return;
    } else {
      anyKeyHeld = true;
      // Positive codes 48 to 57 are the digit keys, 35 is '#' and 42 is '*'; the negative codes
      // are device-specific raw codes mapped onto the same flags.
      switch (keyCode) {
        case -22:
        case -11:
        case -7:
        case 22:
          backHeld = true;
          return;

        case -21:
        case -6:
        case 21:
          actionHeld = true;
          return;

        case -5:
        case 53:
          confirmHeld = true;
          return;

        case -4:
        case 54:
          rightHeld = true;
          return;

        case -3:
        case 52:
          leftHeld = true;
          return;

        case -2:
        case 56:
          downHeld = true;
          return;

        case -1:
        case 50:
          upHeld = true;
          return;

        case 35:
          hashHeld = true;
          return;

        case 42:
          lockedKey = true;
          return;

        case 48:
          isPlaying = true;
          return;

        case 49:
          attackHeld = true;
          return;

        case 51:
          key3Held = true;
          return;

        case 55:
          key7Held = true;
          return;

        case 57:
          key9Held = true;
          return;
      }
      return;
    }
  }


  public final void keyReleased(int keyCode) {
    // Releases are handled even while a dialog is open or input is locked, so no flag stays set.
    // Any release clears anyKeyHeld, even if other keys are still down.
    anyKeyHeld = false;
    switch (keyCode) {
      case -22:
      case -11:
      case -7:
      case 22:
        backHeld = false;
        return;

      case -21:
      case -6:
      case 21:
        actionHeld = false;
        return;

      case -5:
      case 53:
        confirmHeld = false;
        return;

      case -4:
      case 54:
        rightHeld = false;
        return;

      case -3:
      case 52:
        leftHeld = false;
        return;

      case -2:
      case 56:
        downHeld = false;
        return;

      case -1:
      case 50:
        upHeld = false;
        return;

      case 35:
        hashHeld = false;
        return;

      case 42:
        lockedKey = false;
        return;

      case 48:
        isPlaying = false;
        return;

      case 49:
        attackHeld = false;
        return;

      case 51:
        key3Held = false;
        return;

      case 55:
        key7Held = false;
        return;

      case 57:
        key9Held = false;
        return;

      default:
        return;
    }
  }


  public static void clearKeyStates() {
    actionHeld = false;
    backHeld = false;
    confirmHeld = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    lockedKey = false;
    hashHeld = false;
    anyKeyHeld = false;
    isPlaying = false;
    attackHeld = false;
    key3Held = false;
    key7Held = false;
    key9Held = false;
  }

  private void saveProgress() {
    int i;
    try {
      DataOutputStream ds;
      RecordStore rs = RecordStore.openRecordStore("wwtw", true);
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      (ds = new DataOutputStream(bas)).writeBoolean(hintEnabled);
      ds.writeInt(score);
      ds.writeInt(savedStage);
      ds.writeInt(score);
      ds.writeInt(stageUnlocked.length);
      for (i = 0; i < stageUnlocked.length; i++) {
        ds.writeBoolean(stageUnlocked[i]);
      }
      ds.writeInt(clearedStages.length);
      for (i = 0; i < clearedStages.length; i++) {
        ds.writeBoolean(clearedStages[i]);
      }
      byte[] b = bas.toByteArray();
      // The first record added to a store gets id 1, so later saves overwrite that one record.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, b, 0, b.length);
      } else {
        rs.addRecord(b, 0, b.length);
      }
      ds.close();
      bas.close();
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  private void playMusic(int id) {
    // With sound off, any playing or prefetched player is released and the requested id is
    // ignored.
    if (!soundEnabled) {
      try {
        if (musicPlayer == null) {
          return;
        }
        // 400 and 300 are Player.STARTED and Player.PREFETCHED.
        if (musicPlayer.getState() == 400) {
          musicPlayer.stop();
          musicPlayer.close();
        }
        if (musicPlayer.getState() == 300) {
          musicPlayer.deallocate();
        }
        musicId = -1;
      } catch (Exception exception) {
        System.out.println("@@eee2@@");
      }
      return;
    }
    try {
      // 111 stops the current sound
      if (id == 111) {
        if (musicPlayer != null) {
          if (musicPlayer.getState() == 400) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == 300) {
            musicPlayer.deallocate();
          }
          musicId = -1;
          return;
        }
      }
    } catch (Exception ex) {
      System.out.println("@@eee333@@");
      ex.printStackTrace();
    }
    // Ids 1 and 2 restart even when already current, so a repeated sound plays again.
    if (musicId != id || musicId == 1 || musicId == 2) {
      if (soundEnabled) {
        try {
          if (musicPlayer != null && musicId != -1) {
            if (musicPlayer.getState() == 400) {
              musicPlayer.stop();
              musicPlayer.close();
            }
            if (musicPlayer.getState() == 300) {
              musicPlayer.deallocate();
              musicPlayer.close();
            }
          }
          switch (id) {
            case 0:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
              break;
            case 5:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
              break;
            case 2:
              musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/shoot.wav"), "audio/x-wav");
              break;
          }
          if (musicPlayer != null) {
            musicPlayer.realize();
            musicPlayer.prefetch();
            // Only id 0 loops forever; every other sound plays once.
            if (id == 0) {
              musicPlayer.setLoopCount(-1);
            } else {
              musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
          }
          musicId = id;
        } catch (Exception ex) {
          System.out.println("@@eeee@@");
          ex.printStackTrace();
          musicId = -1;
        }
      }
    }
  }
}
