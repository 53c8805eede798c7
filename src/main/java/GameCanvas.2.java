import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

  static int selectedIndex;
  static int secondaryIndex;

  static final byte[] timeLimitMinutes = {
      3, 5, 7, 10, 20
  };
  static boolean soundEnabled = true, Music = true, Music2 = true;

  static Image dialogBox;
  static Graphics bufferGraphics;
  static Sprite baseSprite;

  public static int fadeStep;
  public static boolean fadeOut;
  public static int fadeStart;
  public static boolean fadingIn;

  // Ring buffer of recorded replay packets
  static short[] highScores;
  /**
   * Indices into the highScores ring: the oldest packet, the next write position and the playback
   * cursor.
   */
  static int loadStart, frameCounter, loadCurrent;
  static boolean dirty;
  // Packet being written or played back
  static short[] shortTable;
  static int packetLength;
  static boolean blinkToggle;
  static int cupRound;
  static boolean needsRedraw2;
  /**
   * hashBuffer holds the frame of each key's last press, indexed by bit number; keyHoldTimes holds
   * the gap in frames between its last two presses.
   */
  private static long[] hashBuffer, keyHoldTimes;
  /**
   * idleFrames is the mask of keys currently held; the pressed and released masks are per-frame
   * edges derived from it.
   */
  private static int idleFrames, keyPressedMask, keyReleasedMask, keyPrevMask;

  static int tickCount;
  static int fadeLevel;
  static int backColor;
  static boolean toggleBlink;
  static Random rng;
  static int mapRows;
  static byte[] saveBuffer;
  static short[][] animFrames;
  static byte[] eventBuffer;
  static byte[] dataBlock;
  static String[][] itemNames;
  static String[] unitNames;
  static byte[] cellData;

  public static long frameCount;

  public static int gameMode;

  private static Graphics screenGraphics;

  public static Sprite digitSprites;
  private static Image barImage;
  private static boolean bonusMode;

  static int matchType;
  static int animTick;
  static int menuIndex;
  protected static int cameraX;
  protected static int cameraY;

  // Draws a mirrored pair of arrows around (x, y): horizontal when direction is 1, vertical otherwise.
  private static void drawArrows(int x, int y, int offset, int direction) {
    y += 5;
    Entity.marker.setAnimation(13 + direction, false);
    Entity.marker.advanceFrame();
    if (direction == 1) {
      // The left arrow is mirrored so the pair points outwards.
      Entity.marker.graphic.draw(screenGraphics, x - offset, y, true, false,
          Entity.marker.animFrame, 0);
      Entity.marker.graphic.draw(screenGraphics, x + offset, y, false, false,
          Entity.marker.animFrame, 0);
      return;
    }
    Entity.marker.graphic.draw(screenGraphics, x, y - offset, false, false,
        Entity.marker.animFrame, 0);
    Entity.marker.graphic.draw(screenGraphics, x, y + offset, false, true,
        Entity.marker.animFrame, 0);
  }

  private static void drawColoredText(Graphics g, String text, int x, int y,
      int fontIndex, int align, int colorIndex) {
    if (text == null) {
      return;
    }
    // Resets the clip, since earlier drawing may have narrowed it.
    g.setClip(0, 0, 320, 240);
    int color = 0;
    // An unknown colour index gives black, and an unknown font index keeps the current font.
    switch (colorIndex) {
    case 0:
      color = 0xFFFFFF;
      break;
    case 1:
      color = 0xFF0000;
      break;
    case 2:
      color = 0x000000;
      break;
    case 3:
      color = 0x707070;
      break;
    case 4:
      color = 0x005500;
      break;
    }
    switch (fontIndex) {
    case 0:
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
      break;
    case 1:
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      break;
    }
    g.setColor(color);
    // An unknown align leaves anchor 0, which MIDP treats as TOP|LEFT.
    int alignVal = 0;
    switch (align) {
    case 0:
      alignVal = Graphics.TOP | Graphics.LEFT;
      break;
    case 1:
      alignVal = Graphics.TOP | Graphics.HCENTER;
      break;
    case 2:
      alignVal = Graphics.TOP | Graphics.RIGHT;
      break;
    case 3:
      alignVal = Graphics.BASELINE | Graphics.HCENTER;
      break;
    }
    g.drawString(text, x, y, alignVal);
  }

  private static void drawMenuLabels() {
    drawColoredText(screenGraphics, Drawable.labels[15], 160, 1, 1, 1, 2);

    digitSprites.draw(screenGraphics,
        10, 150, 26);

    drawWrappedText(screenGraphics, GameState.clockValue, 50, 110, 2,
        7);

    drawWrappedText(screenGraphics, 34, 5, 220, 2, 25);
    drawWrappedText(screenGraphics, 109, 278, 220, 2, 25);
  }

  private static void drawProgressBar() {
    // Requires the two scores to differ, which also keeps the divisions below from dividing by
    // zero.
    fadingIn = ((GameState.gameScreen == 0 && matchType != 99) || GameState.paused)
        && ((Match.ballOwner == null || Match.ballOwner.team.idleTicks == 0) &&
        Match.currentEvent != null && Match.currentEvent.isActive() &&
        Match.scoreHome != Match.scoreAway);
    if (!fadingIn) {
      return;
    }
    int whiteWidth = ((1303552) / (Match.scoreAway - Match.scoreHome));
    int startX = 0 + (-0x2600 - Match.scoreHome) * (67) /
        (Match.scoreAway - Match.scoreHome);
    // Trims the white span to the 67-pixel bar; a start left of the bar is cut from its width.
    if (startX + whiteWidth > 67) {
      whiteWidth = 67 - startX;
    }
    int x = 0;

    if (startX < 0) {
      whiteWidth += (startX - x);
      startX = x;
    }
    x = startX;
    screenGraphics.setClip(0, 0, 320, 240);
    screenGraphics.drawRegion(barImage, 0, 0, 67, 7, 0, 25, 160 + 5, 0);
    screenGraphics.drawRegion(barImage, 0, 7, 67, 7, 0, 25, 160 + 15, 0);
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.fillRect(x + 25, 161 + 5, whiteWidth, 5);
    screenGraphics.setColor(0);
    // Black covers the bar beyond progress/12: a progress of 6 starts it at x 58 with width 34.
    screenGraphics.fillRect(25 + Match.progress * 67 / 12,
        161 + 15, 67 - Match.progress * 67 / 12, 5);
    if ((Match.phase == 3 || (Match.currentEvent != null &&
        Match.currentEvent.eventType == 4)) &&
        (GameState.gameScreen == 0 || GameState.subScreen == 8)) {
      ;
    } else {
      // The marker bounces between 2 and 61 in steps of 5, and holds still in the cases above.
      if (fadeOut) {
        fadeStep += 5;
      } else {
        fadeStep -= 5;
      }
      if (fadeStep >= 61) {
        fadeStep = 61;
        fadeOut = false;
      } else if (fadeStep <= 2) {
        fadeStep = 2;
        fadeOut = true;
      }
    }
    screenGraphics.drawRegion(barImage,
        69, 0, 7, 5, 0, 25 + fadeStep, 160 + 5, 0);
  }

  private static boolean canRecord() {
    // Returns false, so recording runs, only in mode 4 while gameScreen is 0, subScreen is 9, or
    // screen 1 subScreen 0 has screenTimer at most 14.
    if (gameMode == 4 && (GameState.gameScreen == 0 ||
        GameState.subScreen == 9 || (GameState.gameScreen == 1 &&
        GameState.subScreen == 0 && GameState.screenTimer <= 14))) {
      return false;
    }
    return true;
  }

  /**
   * Slot 0 is kept for the packet length, and slots 1 and 2 hold the camera.
   */
  private static void writePacketHeader() {
    if (canRecord()) {
      return;
    }
    packetLength = 3;
    shortTable[1] = (short) cameraX;
    shortTable[2] = (short) cameraY;
  }

  /**
   * roomIdx shares a short with animId, so animId must stay below 256 and roomIdx below 128.
   * Positions give up their top bit to the mirror flag. Example: roomIdx 3 and animId 17 give 785.
   */
  static void writePacketEntry(int roomIdx, int posX, int posY, boolean mirrorX,
      boolean mirrorY, int zOrder, int animId) {
    if (canRecord()) {
      return;
    }
    shortTable[packetLength++] = (short) ( (roomIdx << 8) + animId);
    shortTable[packetLength++] = (short) ( (posX << 1) +
        (mirrorX ? 1 : 0));
    shortTable[packetLength++] = (short) ( (posY << 1) +
        (mirrorY ? 1 : 0));
    shortTable[packetLength++] = (short) (zOrder);
  }

  private static void finishPacket() {
    if (canRecord()) {
      return;
    }
    int freeSpace;
    // Free space is the gap from the write position up to the oldest packet, wrapping past the end
    // of the 2580-short ring; dirty tells a full ring from an empty one when the two indices are
    // equal.
    if (loadStart >= frameCounter && dirty) {
      freeSpace = loadStart - frameCounter;
    } else {
      freeSpace = 2580 - frameCounter + loadStart;
    }
    // Reserves a trailing slot that repeats the length, so packets can be walked backwards as well
    // as forwards.
    packetLength++;
    // Drops the oldest packets until the new one fits with at least one slot to spare, so the
    // write position never lands on loadStart.
    while (freeSpace <= packetLength) {
      freeSpace += highScores[loadStart];
      loadStart += highScores[loadStart];
      if (loadStart >= 2580) {
        loadStart -= 2580;
      }
    }
    shortTable[0] = (short) packetLength;
    shortTable[packetLength - 1] = (short) packetLength;
    // A packet that crosses the end of the ring is copied in two pieces.
    if (frameCounter + packetLength < 2580) {
      System.arraycopy(shortTable, 0, highScores, frameCounter,
          packetLength);
      frameCounter += packetLength;
    } else {
      int firstChunk = 2580 - frameCounter;
      System.arraycopy(shortTable, 0, highScores, frameCounter, firstChunk);
      System.arraycopy(shortTable, firstChunk, highScores, 0,
          packetLength - firstChunk);
      frameCounter = packetLength - firstChunk;
    }
    dirty = true;
  }

  /**
   * Key 0x0004, or blinkToggle for automatic play, moves one packet forward, and 0x0040 moves one
   * back. needsRedraw2 forces a draw with no key and is cleared afterwards. Returns true only when
   * stepping forward with no newer packet.
   */
  private static boolean playbackStep() {
    try {
      if (needsRedraw2 || blinkToggle ||
          isKeyPressed(0x0044) || isKeyDown(0x0044)) {
        ;
      } else {
        return false;
      }
      // Automatic play busy-waits 80 ms per packet to pace it.
      if (blinkToggle) {
        long waitEnd = System.currentTimeMillis() + 80;
        while (System.currentTimeMillis() < waitEnd) {}
      }
      if ( (!blinkToggle &&
          (isKeyPressed(0x0004) || isKeyDown(0x0004))) ||
          blinkToggle) {
        if (loadCurrent == frameCounter && !needsRedraw2) {
          return true;
        }
        packetLength = highScores[loadCurrent];
        if (!needsRedraw2) {
          cupRound++;
        }
        if (loadCurrent + packetLength < 2580) {
          System.arraycopy(highScores, loadCurrent, shortTable, 0,
              packetLength);
        } else {
          int splitPoint = 2580 - loadCurrent;
          System.arraycopy(highScores, loadCurrent, shortTable, 0,
              splitPoint);
          System.arraycopy(highScores, 0, shortTable, splitPoint,
              packetLength - splitPoint);
        }
        loadCurrent += packetLength;
        if (loadCurrent >= 2580) {
          loadCurrent -= 2580;
        }
      } else if ( (!blinkToggle &&
          (isKeyPressed(0x0040) ||
          isKeyDown(0x0040)))) {
        if (loadCurrent == loadStart) {
          return false;
        }
        if (cupRound <= 0) {
          return false;
        }
        cupRound--;
        // The short just before the cursor is the previous packet's trailing length.
        int prevStart = loadCurrent - 1;
        if (prevStart < 0) {
          prevStart += 2580;
        }
        packetLength = highScores[prevStart];
        // When the previous packet wraps, its tail comes from the start of the ring and its head
        // from the end.
        if ( (loadCurrent - packetLength) >= 0) {
          System.arraycopy(highScores, (loadCurrent - packetLength),
              shortTable, 0, packetLength);
        } else {
          System.arraycopy(highScores, 0, shortTable,
              (packetLength - loadCurrent),
              loadCurrent);
          System.arraycopy(
              highScores,
              (2580 - ( (packetLength - loadCurrent))),
              shortTable, 0, ( (packetLength - loadCurrent)));
        }
        loadCurrent -= packetLength;
        if (loadCurrent < 0) {
          loadCurrent += 2580;
        }
      }
      drawVisibleTiles(shortTable[1],
          shortTable[2]);
      // Skips the three header slots and stops before the trailing length; each entry is four
      // shorts.
      for (int i = 3; i < packetLength - 1; i += 4) {
        int roomIndex = shortTable[i] >> 8;
        int roomZ = shortTable[i] & 0x00FF;
        int roomX = shortTable[i + 1] >> 1;
        int roomY = shortTable[i + 2] >> 1;
        boolean mirrorX = ( (shortTable[i + 1] & 1) == 1);
        boolean mirrorY = ( (shortTable[i + 2] & 1) == 1);
        short animFrame = shortTable[i + 3];
        Room.rooms[roomIndex].draw(screenGraphics, roomX, roomY, mirrorX,
            mirrorY, animFrame, roomZ);
      }
    } catch (Exception ex) {
      // Any failure is logged and the frame is left as drawn so far.
      ex.printStackTrace();
    }
    needsRedraw2 = false;
    return false;
  }

  private static void updateKeyEdges() {
    // Called once per frame: keys that went down or up since the previous call.
    keyPressedMask = ~keyPrevMask & idleFrames;
    keyReleasedMask = keyPrevMask & ~idleFrames;
    keyPrevMask = idleFrames;
  }

  /**
   * While any key is held, further presses are ignored, so only one key is tracked at a time.
   */
  protected final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    if (idleFrames != 0) {
      return;
    }
    idleFrames = mask;
    int key = highestBit(mask);
    keyHoldTimes[key] = frameCount - hashBuffer[key];
    hashBuffer[key] = frameCount;
  }

  protected final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    idleFrames &= ~mask;
  }

  public static boolean isKeyDown(int mask) {
    if ( (idleFrames & mask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isKeyPressed(int mask) {
    if ( (keyPressedMask & mask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isKeyReleased(int mask) {
    if ( (keyReleasedMask & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * True only on the frame the key goes down, and only if its previous press was under 12 frames
   * earlier for 0x100, or under 5 for other keys.
   */
  public static boolean isKeyTapped(int key) {
    if (!isKeyPressed(key)) {
      return false;
    }
    int keyIndex = highestBit(key);
    if (key == 0x100) {
      if (keyHoldTimes[keyIndex] >= 12) {
        return false;
      }
    } else {
      if (keyHoldTimes[keyIndex] >= 5) {
        return false;
      }
    }
    return true;
  }

  public static boolean wasAnyKeyPressed() {
    // Keys mapped to 0x1000 and 0x2000 fall outside 0x0FFF and do not count.
    return isKeyPressed(0x0FFF);
  }

  private static int keyToMask(int keyCode) {
    // Codes are taken by absolute value, so negative codes map like positive ones; several codes
    // share a mask, and unknown codes give 0.
    switch (Math.abs(keyCode)) {
    case 116:
      return 0x0001;
    case 98:
      return 0x0010;
    case 103:
      return 0x0100;
    case 109:
      return 0x0400;
    case 110:
      return 0x0008;
    case 102:
      return 0x0040;
    case 106:
      return 0x0200;
    case 114:
      return 0x0080;
    case 118:
      return 0x0020;
    case 104:
      return 0x0004;
    case 121:
      return 0x0002;
    case 3:
      return 0x0040;
    case 5:
      return 0x0100;
    case 4:
      return 0x0004;
    case 1:
      return 0x0001;
    case 2:
      return 0x0010;
    case 6:
      return 0x2000;
    case 42: // '*'
      return 0x0800;
    case 7:
      return 0x1000;
    }
    return 0;
  }

  private static void resetColors() {
    fadeLevel = 0xFFFFFF;
    backColor = 0;
  }

  private static void drawRadar() {
    digitSprites.draw(screenGraphics,
        123, 228, 45, 4);
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.setClip(0, 0, 320, 240);
    screenGraphics.drawRect(160 + 15, 154 + 5, (33 * 2) + 3, (22 * 2));
    screenGraphics.drawLine(160 + 50, 154 + 5, 160 + 50, 154 + 49);
    screenGraphics.drawRect(160 + 15, 164 + 5, 11, 25);
    screenGraphics.drawRect(160 + 74, 164 + 5, 11, 25);
    screenGraphics.drawArc(160 + 40, 166 + 5, 20, 20, 0, 360);
    for (int i = 0; i < 11; i++) {
      Entity ent = GameState.awayTeam.players[i];
      if (ent == null) {
        continue;
      }
      // Positions are 8.8 fixed point at 15 units per radar pixel around (210, 181); a posX of
      // 300<<8 gives dotX 229.
      int dotX = 160 + 50 + ( (ent.posX >> 8) / 15) - 1;
      int dotY = 181 + ( (ent.posY >> 8) / 15) - 1;
      screenGraphics.setColor(0xF6FF00);
      screenGraphics.drawRect(dotX - 1, dotY - 1, 3, 3);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.fillRect(dotX, dotY, 2, 2);
    }
    for (int i = 0; i < 11; i++) {
      Entity ent = GameState.homeTeam.players[i];
      if (ent != null) {
        {
          int dotX = 160 + 50 + ( (ent.posX >> 8) / 15) -
              1;
          int dotY = 181 +
              ( (ent.posY >> 8) / 15) - 1;
          screenGraphics.setColor(0xAE3BFF);
          screenGraphics.drawRect(dotX - 1, dotY - 1, 3, 3);
          screenGraphics.setColor(0x000000);
          screenGraphics.fillRect(dotX, dotY, 2, 2);
        }

      }

    }
    // Flips on each call so the focus and ball dots blink.
    if (toggleBlink) {
      toggleBlink = false;
      screenGraphics.setColor(0xFFDC86);
    } else {
      toggleBlink = true;
      screenGraphics.setColor(0xE99E3E);
    }
    // A focus entity is required; it is dereferenced without a check.
    Entity controlled = Entity.focusEntity;
    int focusDotX = 160 + 50 +
        ( (controlled.posX >> 8) / 15) - 1;
    int focusDotY = 181 +
        ( (controlled.posY >> 8) / 15) - 1;
    screenGraphics.fillRect(focusDotX, focusDotY, 4, 4);
    screenGraphics.setColor(0xC95102);
    screenGraphics.drawRect(focusDotX - 1, focusDotY - 1, 5, 5);
    if (GameState.ball != null) {
      if (toggleBlink) {
        screenGraphics.setColor(0x4492EE);
      } else {
        screenGraphics.setColor(0x4476EE);
      }
      int ballRadarX = 160 + 50 +
          ( (GameState.ball.posX >> 8) / 15) - 1;
      int ballRadarY = 181 +
          ( (GameState.ball.posY >> 8) / 15) - 1;
      screenGraphics.fillRect(ballRadarX, ballRadarY, 4, 4);
      screenGraphics.setColor(0x004ECC);
      screenGraphics.drawRect(ballRadarX - 1, ballRadarY - 1, 5, 5);
    }
  }

  /**
   * Masking with 0xff stops sign extension of each byte; the order is big-endian.
   */
  private static int readInt(byte[] src, int offset) {
    return (src[offset] & 0xff) << 24
        | (src[offset + 1] & 0xff) << 16
        | (src[offset + 2] & 0xff) << 8
        | (src[offset + 3] & 0xff);
  }

  static short readShort(byte[] src, int offset) {
    return (short) ( (src[offset] & 0xff) << 8 | (src[offset + 1] & 0xff));
  }

  private static int readIntLittle(byte[] src, int offset) {
    return (src[offset + 3] & 0xff) << 24
        | (src[offset + 2] & 0xff) << 16
        | (src[offset + 1] & 0xff) << 8
        | (src[offset] & 0xff);
  }

  /**
   * Finds the index of the highest set bit by binary search: 0x0100 gives 8, and both 0 and 1 give
   * 0.
   */
  private static int highestBit(int value) {
    int highBit;
    int threshold;
    if (value >= 65536) {
      highBit = 16;
      threshold = 1 << 24;
    } else {
      highBit = 0;
      threshold = 1 << 8;
    }
    if (value >= threshold) {
      highBit += 8;
      threshold <<= 4;
    } else {
      threshold >>= 4;
    }
    if (value >= threshold) {
      highBit += 4;
      threshold <<= 2;
    } else {
      threshold >>= 2;
    }
    if (value >= threshold) {
      highBit += 2;
      threshold <<= 1;
    } else {
      threshold >>= 1;
    }
    if (value >= threshold) {
      highBit += 1;
    }
    return highBit;
  }

  /**
   * max is tested first, so when min is above max the result is max.
   */
  static int clamp(int value, int min, int max) {
    if (value > max) {
      return max;
    }
    if (value < min) {
      return min;
    }
    return value;
  }

  /**
   * Includes both ends in either order: (2, 5) gives 2 to 5.
   */
  static int randomInRange(int a, int b) {
    if (b == a) {
      return a;
    }
    if (b < a) {
      int temp = a;
      a = b;
      b = temp;
    }
    return Math.abs(rng.nextInt()) % (b - a + 1) + a;
  }

  /**
   * Octagonal estimate of max + 3/8 min: (100, 100) gives 137 against 141, and (3, 4) gives 6.
   */
  static int approxDistance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int minVal = dx > dy ? dy : dx;
    return (dx + dy) - (minVal >> 1) - (minVal >> 2) + (minVal >> 3);
  }

  /**
   * Inputs and result are 8.8 fixed point: (3<<8, 4<<8) gives 1280, which is 5.
   */
  static int approxMagnitude(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    return integerSqrt( (dx >> 8) * dx + (dy >> 8) * dy);
  }

  static int scaledDistance(int x, int y) {
    return approxDistance( (x * 1584) / 1056 + (y * 1104) / 672,
        ( (x * -529) / 1056 + (y * 370) / 672) << 1);
  }

  /**
   * Builds d·(Q−P) with d = A−B. The signs differ only when P projects strictly between A and B,
   * so the endpoints themselves give false.
   */
  static boolean crossesLine(int px, int py,
      int ax, int ay,
      int bx, int by) {
    int dx = ax - bx;
    int dy = ay - by;
    int offset = bx * px - ax * px + by * py - ay * py;
    return dx * ax + dy * ay + offset > 0 ^ dx * bx + dy * by + offset > 0;
  }

  static boolean isPointNearSegment(int px, int py,
      int ax, int ay,
      int bx, int by,
      int tolerance) {
    // Endpoints are accepted here because the projection test excludes them.
    if ( (px == ax && py == ay) || (px == bx && py == by)) {
      return true;
    }
    int dx = ax - bx;
    int dy = ay - by;
    int offset = bx * px - ax * px + by * py - ay * py;
    if ((dx * ax + dy * ay + offset > 0) ^ (dx * bx + dy * by + offset > 0)) {
      // The cross product equals the distance from the line times |AB|, so comparing it with
      // tolerance times an approximate |AB| avoids division and square root.
      int pointDist = Math.abs(-dy * px + dx * py + bx * ay - ax * by);
      if (pointDist <= tolerance * approxDistance(dx, dy)) {
        return true;
      }
      return false;
    }
    return false;
  }

  // Fixed-point (8.8) square root by Newton iteration
  static int integerSqrt(int value) {
    if (value == 0) {
      return 0;
    }
    int guess = value;
    int delta = 0;
    while (true) {
      // (value / guess) << 8 keeps the quotient in 8.8 form; integer division drops its fraction.
      int newGuess = (guess + ( (value / guess) << 8)) >> 1;
      delta = guess >= newGuess ? guess - newGuess : newGuess - guess;
      // Stops once successive guesses differ by less than one whole unit and returns the older
      // guess.
      if (delta < 256) {
        return guess;
      }
      guess = newGuess;
    }
  }

  static void reportError(String message) {
    try {
      // Throws and catches at once only to log a stack trace; the caller carries on.
      throw new Exception(message);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void loadTiles() {
    try {
      DataInputStream stream = new DataInputStream("/fo".getClass().
          getResourceAsStream("/fo"));
      // The first byte is the row count, followed by 67 bytes per row, each stored as 255 minus
      // its value.
      mapRows = stream.readByte();
      saveBuffer = new byte[mapRows * 67];
      for (int i = 0; i < saveBuffer.length; i++) {
        saveBuffer[i] = (byte) (255 - stream.readByte());
      }
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static void incrementHitCount(int playerIdx, int otherIdx) {
    animFrames[playerIdx][otherIdx]++;
  }

  static void recordEvent(int teamFlag) {
    Match target;
    if (matchType == 99) {
      target = GameState.lastMatch;
    } else if (Match.ballOwner != null) {
      target = Match.ballOwner;
    } else {
      target = Match.currentMatch;
    }
    // The index comes from the combined entity counts minus one, so they must already include this
    // event. Index 100 and up is dropped.
    int nextIndex = GameState.homeTeam.entityCount +
        GameState.awayTeam.entityCount - 1;
    if (nextIndex >= 100) {
      return;
    }
    eventBuffer[nextIndex * 5] = (byte) teamFlag;
    eventBuffer[nextIndex * 5 + 2] = (byte) target.team.side;
    if (matchType == 3 || matchType == 4) {
      // Match types 3 and 4 offset the time by 90, and type 99 stores -1 or -2 instead.
      eventBuffer[nextIndex * 5 + 3] = (byte) (animTick + 90);
    } else if (matchType == 99) {
      if (bonusMode) {
        eventBuffer[nextIndex * 5 + 3] = -2;
      } else {
        eventBuffer[nextIndex * 5 + 3] = -1;
      }
    } else {
      eventBuffer[nextIndex * 5 + 3] = (byte) animTick;
    }
    eventBuffer[nextIndex * 5 + 4] = (byte) menuIndex;
    if (target.team.side == 0) {
      for (int i = 0; i < 32; i++) {
        // Compares references, so the unit name must be the very String object held in
        // itemNames[0].
        if (unitNames[target.unitIndex] == itemNames[0][i]) {
          eventBuffer[nextIndex * 5 + 1] = cellData[ (i * 10) + 8];
          break;
        }
      }
    } else {
      eventBuffer[nextIndex * 5 + 1] = (byte) target.unitIndex;
    }
    if (teamFlag == target.team.side) {
      Match.currentMatch.momentum += 5;
    } else {
      Match.currentMatch.momentum -= 5;
    }
  }

  private static void loadDatabase() {
    dataBlock = new byte[19000];
    readResource("/db.bin", dataBlock);
  }
}
