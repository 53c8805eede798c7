import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives staged loading and unloading. Each loader does only the step selected by gameState, so
 * the caller advances gameState between calls. Odd states build begin and end strings whose
 * results are discarded.
 */
public final class GameCanvas extends Canvas implements Drawable, Runnable {
   static byte[] mapBytes;
   static int selectedIndex;
   static int tickCount;
   static boolean soundEnabled = true;
   static boolean musicEnabled2 = true;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   static Image backgroundImage2;
   static Image cursorImage;
   static Image fontImage;
   public static boolean attackPressed;
   private static boolean pendingFlag;
   private static boolean gameOver;
   static byte[][] boardData;
   static short[] highScores;
   static short[] shortTable;
   static int n;
   static int fadeColor;
   static int fadeLevel;
   static int counter;
   static byte[] saveBuffer;
   static int lastX;
   static byte[] dataBlock;
   private static boolean awayToggle;
   static boolean assetsLoaded;
   static int archiveCount;
   static int gridW;
   static int gridH;
   static int cellSize;
   static int difficultyMode;
   static int gameMode;
   static int leagueId;
   static int mapOffset;
   static int cupStage;
   public static int imageMode;
   public static int gameState;
   private static Graphics screenGraphics;
   public static String[] labels2;
   public static SpriteSheet buttonUp;
   public static SpriteSheet buttonDown;
   public static SpriteSheet buttonLeft;
   public static SpriteSheet buttonRight;
   public static SpriteSheet buttonFire;
   public static Sprite currentSprite;
   public static Sprite ballSprite;
   public static Sprite digitSprite;
   public static Sprite digitSprites;
   public static Sprite bxWidget;
   public static Image menuBackground;
   static String debugLog;
   static SpriteSheet mmbSheet;
   static Sprite mmbWidget;
   static SpriteSheet ht1Sheet;
   static Sprite ht1Widget;
   static SpriteSheet gtSheet;
   static Sprite gtWidget;
   static SpriteSheet scfSheet;
   static Sprite[] scfWidgets;
   static Sprite[] bounceSprites;
   static Sprite listSprite;
   static Sprite menuSprite;
   static SpriteSheet clothingLoaderA;
   static SpriteSheet clothingLoaderB;
   static Sprite cltWidgetA;
   static Sprite cltWidgetB;
   static Sprite mmuRightWidget;
   static Image frameImage;
   static Graphics frameGraphics;
   static int[] fixtureOrder;
   static int[][] paletteTable;
   private static short[] layerAIndex;
   private static short[] layerBIndex;
   private static short[] layerCIndex;
   private static byte[] layerAFlags;
   private static byte[] layerBFlags;
   private static byte[] layerCFlags;
   static final String[] levelPaths;
   static int bannerOffsetA;
   static int bannerOffsetB;
   public static int frameDelay;
   static Image skipImage;
   static Image overlayImage;
   private static Image duhImage;
   static Graphics overlayGraphics;
   private static int cameraHeight;
   private static boolean spriteMode;
   public static short[][] raySpriteTable;
   private static boolean bonusMode;
   public static boolean compactLayout;
   public static int leftSide;
   public static int menuY;
   static int avIndex;
   static int cfgA;
   static int cfgB;

   /**
    * One loading step per call. Any exception is printed and swallowed, so a failed step leaves
    * its fields unset rather than stopping the sequence.
    */
   private static void runStage() {
      try {
         if ((gameState & 1) != 0) {
            (new StringBuffer()).append(gameState).append(" begin: ").toString();
         }

         switch(gameState) {
         case 1:
            loadTiles();
            break;
         case 3:
            loadBoData();
            break;
         case 5:
            // 1113 bytes is enough for every offset parseRayData reads (the highest is 124 in mode
            // 4).
            byte[] rayBytes = new byte[1113];
            readResource("/ray", rayBytes);
            parseRayData(rayBytes, 3);
            break;
         case 7:
            // resetSlots runs, then this falls through to the shared break, so states 7, 9 and 11
            // all end here.
            resetSlots();
         case 9:
         case 11:
            break;
         case 13:
            pauseAfterGc();
            // Jumps straight to state 5 after the pause. The caller's next call therefore reads
            // the ray data.
            setGameState(5);
            break;
         default:
            System.gc();
         }

         if ((gameState & 1) != 0) {
            (new StringBuffer()).append(gameState).append(" end: ").toString();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void loadMenuResources() {
      if ((gameState & 1) != 0) {
         (new StringBuffer()).append(gameState).append(" loadMenuRes begin: ").toString();
      }

      debugLog = "" + gameState;
      switch(gameState) {
      case 1:
         unloadMenuResources();
         // Sound is stopped here only when spriteMode is off. A stopSound failure is printed and
         // does not undo the unload above.
         if (!spriteMode) {
            try {
               stopSound();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
         break;
      case 4:
         buttonDown = new SpriteSheet();
         buttonDown.load("/MMU");
         if (buttonDown == null) {
            debugLog += "A";
         }

         buttonDown.prepare(0, 16);
         ballSprite = new Sprite(-1, -1, 0, -1, buttonDown, false);
         listSprite = new Sprite(-1, -1, 0, 1, buttonDown, true);
         menuSprite = new Sprite(-1, -1, 0, 0, buttonDown, true);
         mmuRightWidget = new Sprite(-1, -1, 0, 2, buttonDown, true);

         try {
            if (spriteMode) {
               menuBackground = Image.createImage("/sp");
            } else {
               menuBackground = Image.createImage("/mainmenu_bg.png");
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         mmbSheet = new SpriteSheet();
         mmbSheet.load("/MMB");
         mmbSheet.prepare(0, 0);
         mmbWidget = new Sprite(-1, -1, 10, -1, mmbSheet, false);
         break;
      case 5:
         // The FLAG sheet is kept if it already exists. Whichever of this state or stage state 11
         // loads it first decides whether prepare gets 20 or 2.
         if (buttonLeft == null) {
            buttonLeft = new SpriteSheet();
            buttonLeft.load("/FLAG");
            buttonLeft.prepare(0, 20);
            digitSprite = new Sprite(-1, -1, 1, -1, buttonLeft, false);
         }

         debugLog += 9;
         if (buttonFire == null) {
            buttonFire = new SpriteSheet();
            buttonFire.load("/BX");
            buttonFire.prepare(0, 6);
            bxWidget = new Sprite(-1, -1, 3, -1, buttonFire, false);
         }

         paletteTable = new int[4][256];
         break;
      case 6:
         // assetsLoaded makes the 3072 sound load run once per menu visit. Stage state 1 clears it
         // after loading its own set, so returning to the menu reloads these sounds.
         if (!assetsLoaded) {
            loadSounds(3072);
            assetsLoaded = true;
         }
         break;
      case 7:
         loadMenuData();
         break;
      case 8:
         ht1Sheet = new SpriteSheet();
         ht1Sheet.load("/HT1");
         ht1Sheet.prepare(0, 5);
         ht1Widget = new Sprite(-1, -1, 6, -1, ht1Sheet, false);
         clothingLoaderA = new SpriteSheet();
         clothingLoaderA.load("/CLTH");
         clothingLoaderA.prepare(0, 4);
         clothingLoaderB = new SpriteSheet();
         clothingLoaderB.load("/CLTH");
         clothingLoaderB.prepare(0, 4);
         cltWidgetA = new Sprite(-1, -1, 9, -1, clothingLoaderA, false);
         cltWidgetB = new Sprite(-1, -1, 9, -1, clothingLoaderB, false);
         break;
      case 10:
         break;
      case 11:
         if (spriteMode) {
            buttonUp = new SpriteSheet();
            buttonUp.load("/OP");
            buttonUp.prepare(0, 0);
            currentSprite = new Sprite(-1, -1, 4, 0, buttonUp, true);
         }
         break;
      case 15:
         // loadPalettedImage writes decoded pixels into fixtureOrder, so this buffer must exist
         // first and hold at least width*height of "/duh".
         fixtureOrder = new int[4582];

         try {
            duhImage = loadPalettedImage("/duh", 0);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         break;
      case 16:
         fixtureOrder = null;
         paletteTable = (int[][])null;
         break;
      case 27:
         byte[] rayBytes = new byte[1113];
         readResource("/ray", rayBytes);

         // parseRayData only acts on modes 3 and 4, and 3 is skipped here. Only raySpriteTable is
         // built; boardData is left as it was.
         for(int i = 0; i < 5; ++i) {
            if (i != 3) {
               parseRayData(rayBytes, i);
            }
         }
         break;
      case 29:
         n = 0;
         break;
      case 31:
         compactLayout = false;
         // Leaving sprite mode goes to state 9 with cameraHeight 1. Otherwise it returns to state
         // 2 and restores the menu state from frameDelay.
         if (spriteMode) {
            setGameState(9);
            cameraHeight = 1;
            spriteMode = false;
            overlayImage = null;
            System.gc();
         } else {
            overlayImage = null;
            setGameState(2);
            if (awayToggle) {
               playSound(11);
            }

            setMenuState(frameDelay);
         }
         break;
      default:
         System.gc();
      }

      if ((gameState & 1) != 0) {
         (new StringBuffer()).append(gameState).append(" end: ").toString();
      }

   }

   /**
    * Drops every menu and stage image, buffer and table, releases the sprite objects, then asks
    * for a collection so the memory is free before the next load.
    */
   private static void unloadMenuResources() {
      if (Room.tiles[1] != null) {
         Room.tiles[1] = null;
      }

      if (skipImage != null) {
         skipImage = null;
      }

      if (raySpriteTable != null) {
         raySpriteTable = (short[][])null;
      }

      if (duhImage != null) {
         duhImage = null;
      }

      if (overlayGraphics != null) {
         overlayGraphics = null;
      }

      if (fixtureOrder != null) {
         fixtureOrder = null;
      }

      if (backgroundImage != null) {
         backgroundImage = null;
      }

      if (bufferGraphics != null) {
         bufferGraphics = null;
      }

      if (cursorImage != null) {
         cursorImage = null;
      }

      if (backgroundImage2 != null) {
         backgroundImage2 = null;
      }

      if (layerAIndex != null) {
         layerAIndex = null;
      }

      if (layerBIndex != null) {
         layerBIndex = null;
      }

      if (layerCIndex != null) {
         layerCIndex = null;
      }

      if (layerCFlags != null) {
         layerCFlags = null;
      }

      if (fontImage != null) {
         fontImage = null;
      }

      if (frameImage != null) {
         frameImage = null;
      }

      if (frameGraphics != null) {
         frameGraphics = null;
      }

      if (dataBlock != null) {
         dataBlock = null;
      }

      if (highScores != null) {
         highScores = null;
      }

      unloadMenuObjects();
      unloadIngameMenu();
      System.gc();
   }

   /**
    * Sheets are released through their own release method, while each widget calls the static
    * Sprite.release. Every field is nulled, so a second call does nothing.
    */
   private static void unloadMenuObjects() {
      if (null != mmbSheet) {
         mmbSheet.release();
         mmbSheet = null;
      }

      if (null != mmbWidget) {
         Sprite.release();
         mmbWidget = null;
      }

      if (null != ballSprite) {
         Sprite.release();
         ballSprite = null;
      }

      if (null != buttonDown) {
         buttonDown.release();
         buttonDown = null;
      }

      if (null != listSprite) {
         Sprite.release();
         listSprite = null;
      }

      if (null != menuSprite) {
         Sprite.release();
         menuSprite = null;
      }

      if (null != mmuRightWidget) {
         Sprite.release();
         mmuRightWidget = null;
      }

      if (null != buttonLeft) {
         buttonLeft.release();
         buttonLeft = null;
      }

      if (null != digitSprite) {
         Sprite.release();
         digitSprite = null;
      }

      if (null != clothingLoaderA) {
         clothingLoaderA.release();
         clothingLoaderA = null;
      }

      if (null != cltWidgetA) {
         Sprite.release();
         cltWidgetA = null;
      }

      if (null != clothingLoaderB) {
         clothingLoaderB.release();
         clothingLoaderB = null;
      }

      if (null != cltWidgetB) {
         Sprite.release();
         cltWidgetB = null;
      }

      menuBackground = null;
   }

   private static void loadIngameMenu() {
      buttonRight = new SpriteSheet();
      buttonRight.load("/INGM");
      buttonRight.prepare(0, 20);
      digitSprites = new Sprite(-1, -1, 2, -1, buttonRight, false);
   }

   private static void unloadIngameMenu() {
      if (null != digitSprites) {
         Sprite.release();
         digitSprites = null;
      }

      if (null != buttonRight) {
         buttonRight.release();
         buttonRight = null;
      }

      if (null != gtWidget) {
         Sprite.release();
         gtWidget = null;
      }

      if (null != gtSheet) {
         gtSheet.release();
         gtSheet = null;
      }

      if (null != scfWidgets) {
         scfWidgets = null;
      }

      if (null != scfSheet) {
         scfSheet.release();
         scfSheet = null;
      }

   }

   /**
    * Stage counterpart of loadMenuResources. Its handler also draws a marker at the top-left of
    * screenGraphics, which must already be set when a step fails.
    */
   private static void loadStageResources() {
      try {
         if ((gameState & 1) != 0) {
            (new StringBuffer()).append(gameState).append(" begin: ").toString();
         }

         switch(gameState) {
         case 1:
            unloadMenuResources();
            // Loads the 2047 sound set and clears assetsLoaded, so the menu's 3072 set is reloaded
            // later.
            loadSounds(2047);
            assetsLoaded = false;
            break;
         case 3:
            prepareStage();
            break;
         case 5:
            cursorImage = Image.createImage("/f1");
            break;
         case 7:
            loadMapData();
            Room.tiles[1] = Image.createImage("/cg.png");
            break;
         case 9:
            gtSheet = new SpriteSheet();
            gtSheet.load("/GT");
            gtSheet.prepare(0, 13);
            gtWidget = new Sprite(-1, -1, 7, -1, gtSheet, false);
            resetFlyingSprites();
            scfSheet = new SpriteSheet();
            scfSheet.load("/SCF");
            scfSheet.prepare(0, 40);
            // One sheet feeds two arrays: scfWidgets uses frames 0 to 12 and bounceSprites uses
            // frames 13 to 18.
            scfWidgets = new Sprite[13];
            bounceSprites = new Sprite[6];

            for(int i = 0; i < scfWidgets.length; ++i) {
               scfWidgets[i] = new Sprite(-1, -1, 8, i, scfSheet, true);
               if (i < bounceSprites.length) {
                  bounceSprites[i] = new Sprite(-1, -1, 8, 13 + i, scfSheet, true);
               }
            }
            break;
         case 11:
            int start = 0;
            int grassBase = 1 + bannerOffsetA;
            int grassOffset = bannerOffsetB > 0 ? 2 : 0;
            // Picks the grass image from both banner offsets. For example, bannerOffsetA 1 with
            // bannerOffsetB 3 gives 1 + 1 + 2, which loads "/grass4".
            fontImage = Image.createImage("/grass" + (grassBase + grassOffset));
            if (buttonLeft == null) {
               buttonLeft = new SpriteSheet();
               buttonLeft.load("/FLAG");
               buttonLeft.prepare(0, 2);
               digitSprite = new Sprite(-1, -1, 1, -1, buttonLeft, false);
            }
            break;
         case 13:
            backgroundImage2 = Image.createImage("/f1.bin");
            break;
         case 15:
            loadIngameMenu();
            break;
         case 17:
            highScores = new short[2580];
            break;
         case 19:
            // Same order rule as the menu: the buffer is allocated before decoding. This step then
            // falls through to the empty states 21 and 23.
            fixtureOrder = new int[4293];
            duhImage = loadPalettedImage("/duh", 0);
         case 21:
         case 23:
            break;
         case 25:
            fixtureOrder = null;
            break;
         case 43:
            leftSide = GameState.homeTeam.savedSide;
            menuY = GameState.awayTeam.savedSide;
            GameState.homeTeam.setSide(leftSide);
            GameState.awayTeam.setSide(menuY);
            // Music is on only when archiveCount is 0. The cup setup below also needs cupStage at
            // most 0 and bonusMode off.
            musicEnabled2 = archiveCount == 0;
            if (cupStage <= 0 && musicEnabled2 && !bonusMode) {
               n = 6;
               GameState.baseY = cupStage;
            }

            setGameState(3);
            break;
         default:
            System.gc();
         }

         if ((gameState & 1) != 0) {
            (new StringBuffer()).append(gameState).append(" end: ").toString();
         }
      } catch (Exception ex) {
         screenGraphics.drawString("异常", 0, 0, 0);
         ex.printStackTrace();
      }

   }

   /**
    * Header layout: 4 skipped bytes, u16 width, u16 height, 1 skipped byte, u8 bits per palette
    * index, one skipped int, then u8 palette count and u8 palette size.
    */
   private static Image loadPalettedImage(String path, int paletteIndex) throws IOException {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      stream.skipBytes(4);
      int width = stream.readUnsignedShort();
      int height = stream.readUnsignedShort();
      stream.skipBytes(1);
      int bits = stream.readUnsignedByte();
      // Subtraction binds before the shift, so bits 4 gives 255 >> 4 = 15, which keeps the low 4
      // bits as the palette index.
      int mask = 255 >> 8 - bits;
      stream.readInt();
      int paletteCount = stream.readUnsignedByte();
      int paletteSize = stream.readUnsignedByte();
      // In imageMode 5 the existing paletteTable is reused. It must already have paletteCount rows
      // of paletteSize entries.
      if (imageMode != 5) {
         paletteTable = new int[paletteCount][];
      }

      for(int palette = 0; palette < paletteCount; ++palette) {
         if (imageMode != 5) {
            paletteTable[palette] = new int[paletteSize];
         }

         for(int entryIndex = 0; entryIndex < paletteSize; ++entryIndex) {
            int color;
            // A color whose alpha byte is zero becomes 0, so every fully transparent entry is
            // identical.
            if (((color = stream.readInt()) & -16777216) == 0) {
               color = 0;
            }

            paletteTable[palette][entryIndex] = color;
         }
      }

      int pixel = 0;
      int total = width * height;

      // Run-length encoded pixels: the high bits hold the run length, the low bits the palette entry.
      while(pixel < total) {
         int entry;
         // With bits 4, a byte of 0x35 gives a run of 3 + 1 = 4 pixels using entry 5. Runs are
         // written whole, so they must end exactly at width*height or they write past total.
         int run = ((entry = stream.readUnsignedByte() & 255) >> bits) + 1;
         int value = paletteTable[paletteIndex][entry & mask];
         int end = pixel + run;

         while(pixel < end) {
            fixtureOrder[pixel++] = value;
         }
      }

      // The palette is kept only for imageModes 5 and 6, where later images reuse it.
      if (imageMode != 5 && imageMode != 6) {
         paletteTable = (int[][])null;
      }

      stream.close();
      return Image.createRGBImage(fixtureOrder, width, height, true);
   }

   private static void loadBoData() {
      try {
         DataInputStream stream;
         // The leading u16 counts 4-byte index entries, which are skipped. The sections must then
         // be read in this order: entities come before rooms because readObjectTable links
         // entities to rooms.
         int skip = (stream = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"))).readUnsignedShort() * 4;
         stream.skipBytes(skip);
         readStringTable(stream);
         readCompressedBlock(stream);
         readLevelData(stream);
         readObjectTable(stream);
         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void loadMapData() {
      try {
         DataInputStream stream;
         // bannerOffsetA must be a valid index into levelPaths. On an IOException only a message
         // is printed and the layers keep whatever was read.
         loadTileData(stream = new DataInputStream(levelPaths.getClass().getResourceAsStream(levelPaths[bannerOffsetA])));
         stream.close();
      } catch (IOException ex) {
         System.out.println("adfadsf");
      }

   }

   /**
    * After 3 skipped bytes come three layers of 12240 unsigned bytes and then three flag blocks of
    * 3060 bytes, a quarter of the layer size. Widening to short keeps values 0 to 255 positive.
    */
   private static void loadTileData(DataInputStream stream) {
      try {
         stream.skip(3L);
         int i = 0;
         layerAIndex = new short[12240];
         layerBIndex = new short[12240];
         layerCIndex = new short[12240];

         int w;
         for(w = 0; w < 12240; ++w) {
            layerAIndex[w] = (short)stream.readUnsignedByte();
         }

         for(w = 0; w < 12240; ++w) {
            layerBIndex[w] = (short)stream.readUnsignedByte();
         }

         for(w = 0; w < 12240; ++w) {
            layerCIndex[w] = (short)stream.readUnsignedByte();
         }

         layerAFlags = new byte[3060];
         layerBFlags = new byte[3060];
         layerCFlags = new byte[3060];
         stream.readFully(layerAFlags);
         stream.readFully(layerBFlags);
         stream.readFully(layerCFlags);
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * A u16 count, count 4-byte offsets that are skipped, then count UTF strings in order.
    */
   private static void readStringTable(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedShort();
      stream.skipBytes(count * 4);
      labels2 = null;
      labels2 = new String[count];

      for(int i = 0; i < count; ++i) {
         labels2[i] = stream.readUTF();
      }

   }

   private static void readCompressedBlock(DataInputStream stream) throws IOException {
      int count;
      byte[] header = new byte[(count = stream.readUnsignedShort()) * 4];
      stream.readFully(header);
      stream.skip(12L);
      int size;
      // The block size is the first header int minus the 12 skipped bytes; a header value of 1012
      // reads 1000 bytes. The bytes are dropped right after reading, so the read only moves the
      // stream past the block.
      mapBytes = new byte[size = readInt(header, 0) - 12];
      stream.readFully(mapBytes);
      cfgA = 2559;
      cfgB = 847;
      mapBytes = null;
   }

   private static void readLevelData(DataInputStream stream) throws IOException {
      stream.skipBytes(stream.readUnsignedShort() * 4);
      Entity.readEntities(stream);
   }

   private static void readObjectTable(DataInputStream stream) throws IOException {
      int count;
      Room.rooms = new Room[count = stream.readUnsignedShort()];

      for(int i = 0; i < count; ++i) {
         // Each room record starts with 2 skipped bytes. The index is set before readRoom runs.
         stream.skipBytes(2);
         Room.rooms[i] = new Room();
         Room.rooms[i].index = i;
         Room.rooms[i].readRoom(stream);
      }

      // Every entity's roomIndex must be below the room count read above, or this lookup fails.
      for(int i = 0; i < Entity.entityCount; ++i) {
         Entity.entities[i].room = Room.rooms[Entity.entities[i].roomIndex];
         Entity.entities[i].placeInRoom(Entity.entities[i].roomSlot, true);
      }

   }

   private static void parseRayData(byte[] bs, int mode) {
      if (mode == 4) {
         raySpriteTable = new short[8][];

         for(int i = 0; i < 8; ++i) {
            raySpriteTable[i] = new short[2];
            // Pair i sits at offset 93 + 4i. The last pair, i = 7, reads the shorts at 121 and
            // 123.
            raySpriteTable[i][0] = readShort(bs, 93 + i * 4);
            raySpriteTable[i][1] = readShort(bs, 93 + i * 4 + 2);
         }
      } else if (mode == 3) {
         boardData = new byte[2][];
         boardData[0] = new byte[39];
         boardData[1] = new byte[52];

         int i;
         for(i = 0; i < boardData[0].length; ++i) {
            // boardData[0] takes bytes 1 to 39 and boardData[1] takes bytes 41 to 92; byte 40 is
            // never read.
            boardData[0][i] = bs[1 + i];
         }

         for(i = 0; i < boardData[1].length; ++i) {
            boardData[1][i] = bs[41 + i];
         }
      }

   }

   private static void pauseAfterGc() {
      System.gc();

      try {
         // The 200 ms sleep after the gc request gives the collector time before the next load.
         Thread.sleep(200L);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

}
