import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {
   static byte[] buffer;
   /**
    * Holds the output of project and unproject. Read it right after the call, because the next
    * call overwrites it.
    */
   static int screenX;
   static int screenY;
   static int difficulty;
   static int loadStep = 0;
   static final byte[] matchLengths = {3, 5, 7, 10, 20};
   static int timeLimit = 30000;
   static boolean soundOn = true;
   static boolean vibrationOn = true;
   static boolean radarOn = true;
   static Image offscreenImage;
   static Graphics offscreenGraphics;
   static Image pitchImage;
   static Image backgroundImage;
   static Image logoImage;
   static SpriteSheet playerSprites;
   static Animation playerAnimation;
   private static boolean showHud = true;
   public static int resultTextId = 145;
   public static boolean paused;
   private static boolean firstFrame;
   public static boolean keysEnabled;
   private static boolean needsRedraw;
   static byte[][] tileMap;
   public static int menuIndex;
   public static boolean menuDirty;
   public static int menuCount;
   public static boolean menuOpen;
   static short[] pitchData;
   static int pitchWidth;
   static int pitchHeight;
   static int pitchSize;
   static boolean pitchLoaded;
   static short[] lineData;
   static int lineCount;
   static boolean firstRun;
   static boolean loading;
   static int loadProgress;
   static boolean loadDone;
   private static long[] timerStarts;
   private static long[] timerEnds;
   private static int keyState;
   private static int keyPressed;
   private static int keyReleased;
   private static int keyRepeat;
   static int screenMode;
   static int nextScreenMode;
   static int previousScreenMode;
   static boolean screenChanged;
   static Random random;
   static int idleLimit;
   static int idleTimer;
   static byte[] saveData;
   static int statCount;
   static int statGoals;
   static int statShots;
   static int statPasses;
   static int statTackles;
   static int statFouls;
   static int statCorners;
   static int statOffsides;
   static int statSaves;
   static int statCards;
   static int statPossession;
   static short[][] teamStats;
   static byte[] replayBuffer;
   static String[] teamNames;
   static byte[] teamColors;
   static String[][] playerNames;
   static String[] menuLabels;
   static byte[][] formations;
   static byte[] resourceBuffer;
   static byte[] tactics;
   private static final short[] soundPattern;
   private static boolean soundAvailable;
   private static Player musicPlayer;
   private static int musicId;
   static byte[][] soundData;
   static boolean musicPlaying;
   static final byte[] leagueTable;
   static byte leagueRound;
   static boolean leagueActive;
   static byte[] cupProgress;
   static int cupStage;
   static byte[][] teamRatings;
   static byte[] teamOrder;
   static final byte[] roundOffsets;
   static final short[] bitMasks;
   static byte[] teamFlagMap;
   static int cupWins;
   static int cupDraws;
   static int cupLosses;
   static byte[] fixtures;
   static int fixtureIndex;
   static byte userTeam;
   static boolean userWon;
   static int homeGoals;
   static int awayGoals;
   static int teamSet;
   static int opponentTeam;
   static RecordStore recordStore;
   static byte[] recordBytes;
   static byte[][] savedRecords;
   static int recordId;
   static int recordSize;
   static int recordOffset;
   static byte[] saveSlot;
   static byte[] backupSlot;
   static byte[] settingsData;
   static byte[] statsData;
   static byte language;
   static byte volume;
   static boolean hasSave;
   static boolean saveDirty;
   static int savePosition;
   private static boolean running;
   public static long frameStart;
   public static long frameTime;
   static int tickRate;
   public static int sceneId;
   public static int sceneStep;
   public static boolean visible;
   private static Graphics screenGraphics;
   public static boolean shown;
   static boolean interrupted;
   private static long lastPaint;
   public static String[] texts;
   public static Animation menuAnimation;
   public static Animation fontAnimation;
   public static Animation effectAnimation;
   public static Animation hudAnimation;
   public static Animation flagAnimation;
   public static SpriteSheet menuSprites;
   public static SpriteSheet fontSprites;
   public static SpriteSheet teamSprites;
   public static SpriteSheet hudSprites;
   public static SpriteSheet iconSprites;
   public static Image splashImage;
   static String statusText;
   static Animation ballAnimation;
   static SpriteSheet ballSprites;
   static SpriteSheet shadowSprites;
   static Animation shadowAnimation;
   static SpriteSheet goalSprites;
   static Animation goalAnimation;
   static SpriteSheet keeperSprites;
   static Animation keeperAnimation;
   static SpriteSheet refereeSprites;
   static Animation refereeAnimation;
   static SpriteSheet[] homeKitSprites;
   static SpriteSheet[] awayKitSprites;
   static SpriteSheet netSprites;
   static SpriteSheet cornerSprites;
   static Animation netAnimation;
   static Animation cornerAnimation;
   static SpriteSheet arrowSprites;
   static SpriteSheet cursorSprites;
   static SpriteSheet radarSprites;
   static Image radarImage;
   static Graphics radarGraphics;
   static int[] rgbBuffer;
   static int[][] kitPalettes;
   private static short[] starX;
   private static short[] starY;
   private static short[] starSpeed;
   private static byte[] starColor;
   private static byte[] starSize;
   private static byte[] starType;
   static final String[] pitchFiles;
   static int pitchIndex;
   static int pitchOffsetX;
   static int pitchOffsetY;
   public static int menuState;
   public static int menuScreen;
   static Image titleImage;
   static Image menuImage;
   private static Image cacheImage;
   static Graphics cacheGraphics;
   public static int textVariant;
   private static boolean menuLocked;
   private static int previousMenuScreen;
   private static boolean confirmOpen;
   private static int cursorX;
   private static int cursorY;
   private static int columns;
   private static int rows;
   private static int cursorIndex;
   private static int[] teamIds;
   public static byte[] teamSlots;
   public static boolean teamsShuffled;
   public static byte[] groupTeams;
   public static int defaultTries;
   public static int triesLeft;
   private static boolean hintVisible;
   private static boolean hintShown;
   private static int[] hintTimers;
   private static final String[] hints;
   public static int scrollX;
   public static int scrollY;
   private static int scrollSpeed;
   public static int viewWidth;
   public static int flashTimer;
   public static int flashStep;
   public static int highlightColor;
   public static int blinkRate;
   public static short[][] lineSegments;
   private static boolean replayOn;
   private static boolean replayPaused;
   private static boolean hudHidden;
   public static String[] scorerNames;
   public static boolean goalScored;
   private static int goalTimer;
   public static int goalTeam;
   public static int goalMinute;
   private static boolean celebrating;
   private static int celebrationLength;
   private static byte speedFactor;
   static Random seedRandom;
   static int selectionX;
   static int selectionY;
   static int[] particleX;
   static int[] particleY;
   static int[] particleLife;
   static int half;
   static int injuryTime;
   static int halfTime;
   static int kickoffTeam;
   static int matchType;
   static long matchStart;
   static long pauseStart;
   static int minutes;
   static int seconds;
   static int possessionHome;
   static int possessionAway;
   static boolean extraTime;
   static int[] trailX;
   static int[] trailY;
   static int[] trailZ;
   static int trailIndex;
   static int bounceStep;
   static int bounceRange;
   static int zoom;
   static int zoomTarget;
   protected static int cameraX;
   protected static int cameraY;
   static int targetCameraX;
   static int targetCameraY;
   static int cameraSpeed;
   static boolean cameraLocked;
   static Footballer controlledPlayer;
   static boolean switchRequested;
   static int kickPower;
   static int kickAngle;
   static int kickHeight;
   static int kickSpin;
   static int powerTimer;
   static int powerDirection;
   static int aimTimer;
   static boolean charging;
   static boolean aiming;
   static int passTarget;
   static int passX;
   static int passY;
   static int passTimer;
   private static final int[] highBits;
   private static final int[] lowBits;
   static final short[] crowdX;
   static final short[] crowdY;
   static final byte[] crowdFrame;
   static final byte[] crowdColor;
   static final int[] crowdTimer;
   static int crowdCount;
   static boolean crowdCheering;
   static byte[] teamKits;
   public static int panelY;
   static byte panelMode;
   static int panelTimer;
   static String titleText;
   static String subtitleText;
   static String footerText;

   static {
      new StringBuffer();
      paused = false;
      firstFrame = true;
      keysEnabled = true;
      needsRedraw = true;
      byte[] frameSizeLarge = {17, 9};
      byte[] frameSizeTiny = {2, 1};
      byte[] frameSizeSmall = {6, 3};
      byte[] frameSizeMid = {4, 3};
      byte[] frameSizeWide = {15, 7};
      menuIndex = 0;
      menuDirty = true;
      menuCount = 7;
      menuOpen = false;
      lineData = new short[228];
      firstRun = true;
      loadProgress = 0;
      loadDone = false;
      timerStarts = new long[14];
      timerEnds = new long[14];
      keyState = 0;
      keyPressed = 0;
      keyReleased = 0;
      keyRepeat = 0;
      nextScreenMode = 0;
      previousScreenMode = 0;
      random = new Random();
      idleLimit = 480;
      idleTimer = 0;
      // The stat indices below index the second dimension of teamStats, so each must stay under
      // statCount.
      statCount = 10;
      statGoals = 0;
      statShots = 1;
      statPasses = 2;
      statTackles = 3;
      statFouls = 4;
      statCorners = 5;
      statOffsides = 6;
      statSaves = 7;
      statCards = 8;
      statPossession = 9;
      // One row per side: index 0 is home, 1 is away.
      teamStats = new short[2][statCount];
      replayBuffer = new byte[500];
      teamNames = new String[2];
      playerNames = new String[2][32];
      menuLabels = new String[11];
      formations = new byte[2][4];
      resourceBuffer = new byte[640];
      tactics = new byte[2];
      soundPattern = new short[]{20, 250, 86, 173, 101, 170, 174, 166, 154, 149, 153, 85, 170, 234, 89, 86, 255};
      soundAvailable = true;
      musicPlaying = false;
      leagueTable = new byte[693];
      int[] sectionOffsets = {0, 76, 169, 257};
      (new int[1][])[0] = new int[]{-1};
      (new byte[1])[0] = 12;
      leagueRound = 0;
      leagueActive = false;
      cupProgress = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      teamRatings = new byte[32][7];
      teamOrder = new byte[32];
      // These are the start indices of each knockout round. The blocks hold 16, 8, 4 and 2
      // entries, halving each round.
      roundOffsets = new byte[]{0, 16, 24, 28, 30};
      // bitMasks[i] equals 1 << i, for i from 0 to 8.
      bitMasks = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
      teamFlagMap = new byte[32];
      cupWins = 0;
      cupDraws = 0;
      cupLosses = 0;
      fixtures = new byte[64];
      fixtureIndex = 0;
      userTeam = 0;
      homeGoals = 0;
      awayGoals = 0;
      teamSet = 0;
      opponentTeam = 0;
      recordStore = null;
      recordId = 0;
      recordSize = 0;
      recordOffset = 0;
      saveSlot = new byte[263];
      backupSlot = new byte[263];
      settingsData = new byte[14];
      statsData = new byte[18];
      language = 0;
      volume = 2;
      savePosition = 0;
      running = true;
      frameStart = 0L;
      frameTime = 0L;
      tickRate = 13;
      sceneId = 16;
      sceneStep = 0;
      visible = true;
      Font.getDefaultFont().getHeight();
      lastPaint = 0L;
      statusText = "";
      pitchFiles = new String[]{"/pitch_2009_1.bin", "/pitch_2009_2.bin"};
      pitchIndex = 0;
      pitchOffsetX = 0;
      menuScreen = 101;
      textVariant = 0;
      menuLocked = false;
      previousMenuScreen = 101;
      columns = 1;
      rows = 1;
      cursorIndex = 0;
      teamIds = new int[2];
      teamSlots = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32};
      teamsShuffled = false;
      groupTeams = new byte[]{-1, -1, -1, -1, -1, -1};
      defaultTries = 3;
      // triesLeft is copied once at class load, so changing defaultTries later does not change it.
      triesLeft = defaultTries;
      hintVisible = true;
      hintTimers = new int[3];
      hints = new String[]{"\u65b9\u5411\u952e:\u5954\u8dd1", "5\u952e:\u4f20\u7403 / \u62a2\u65ad",
            "0\u952e:\u5c04\u95e8 / \u94f2\u7403", "#\u952e:\u957f\u4f20\u7403 / \u94f2\u7403",
            "\u63092\u6b21\u65b9\u5411\u952e\u7403\u5458\u4f1a\u52a0\u901f",
            "\u63090\u952e\u8d8a\u4e45\u5c04\u95e8\u529b\u91cf\u8d8a\u5927",
            "\u9009\u9879\u91cc\u53ef\u4ee5\u5f00\u5173\u8d5b\u573a\u96f7\u8fbe",
            "\u9009\u9879\u53ef\u4ee5\u5f00\u5173\u58f0\u97f3"};
      scrollX = 0;
      scrollY = 0;
      int[] palette = {748054, 2327587};
      viewWidth = 320;
      flashTimer = 0;
      flashStep = 0;
      highlightColor = 16755370;
      blinkRate = 5;
      replayOn = false;
      replayPaused = false;
      hudHidden = false;
      scorerNames = new String[2];
      goalScored = false;
      goalTimer = 0;
      goalTeam = 0;
      goalMinute = 0;
      celebrating = false;
      celebrationLength = 32;
      speedFactor = 1;
      seedRandom = new Random();
      selectionX = 0;
      selectionY = 0;
      particleX = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      particleY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      particleLife = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      half = 1;
      injuryTime = 0;
      halfTime = 0;
      kickoffTeam = 0;
      trailX = new int[20];
      trailY = new int[20];
      trailZ = new int[20];
      trailIndex = 0;
      bounceStep = -4;
      bounceRange = 8;
      // highBits[i] is 1 << (2i + 1) and lowBits[i] is 1 << 2i. They are the two bits of the i-th
      // 2-bit field in a byte, four fields per byte.
      highBits = new int[]{2, 8, 32, 128};
      lowBits = new int[]{1, 4, 16, 64};
      crowdX = new short[60];
      crowdY = new short[60];
      crowdFrame = new byte[60];
      crowdColor = new byte[60];
      crowdTimer = new int[60];
      teamKits = new byte[2];
      panelY = 215;
      panelTimer = 0;
      titleText = "";
      subtitleText = "";
      footerText = "";
   }

   // Projects a pitch position (with height) to screen coordinates.
   static void project(int x, int y, int z) {
      // The weighted sum is shifted down twice, so 256 pitch units move the point by about one
      // pixel. For example, (25600, 0, 0) lands at (1541, 510). Height z is subtracted before the
      // last shift, which lifts the point up the screen.
      screenX = 1391 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
      screenY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
   }

   // Inverse of the projection: screen coordinates back to pitch coordinates.
   static void unproject(int x, int y) {
      // Solves the projection backwards for ground level (z = 0). 107520 is the determinant
      // 384*140 + 420*128 of the projection's coefficients. Only 8 of the 16 shifted-out bits are
      // restored, so results come out in whole units of 256. For example, screen (1541, 510) gives
      // back (100, 0) for the pitch point (25600, 0). The results land in screenX and screenY even
      // though they are pitch coordinates.
      screenX = ((y - 560) * 420 - (x - 1391) * 140 << 8) / -107520;
      screenY = ((x - 1391) * -128 - (y - 560) * 384 << 8) / -107520;
   }

   /**
    * Difficulty 0 picks easy and 2 picks hard. Any other value, including out-of-range ones, falls
    * back to normal.
    */
   static int byDifficulty(int easy, int normal, int hard) {
      if(difficulty == 0) {
         return easy;
      }
      if(difficulty == 2) {
         return hard;
      }
      return normal;
   }

   public GameCanvas() {
      this.setFullScreenMode(true);
      seedRandom.nextInt();
      init();
   }

   private static void drawFooter() {
      hudSprites.drawFrame(screenGraphics, 0, 240, 39);
   }

   private static void drawHud() {
      // The footer is left off in state 9, in phase 0 of state 1 and on screen mode 6.
      if(Match.state != 9 && (Match.state != 1 || Match.phase != 0) && screenMode != 6) {
         drawFooter();
      }
      if(screenMode == 6) {
         drawText(screenGraphics, textVariant < 2 ? 34 : 35, 5, 220, 0, 25);
         drawText(screenGraphics, 110, 280, 220, 0, 25);
      }
      // Screen modes 2 and 6 get only the footer and labels above. Everything below is skipped for
      // them.
      if(screenMode != 2 && screenMode != 6) {
         if(Match.state >= 101 && Match.state <= 104) {
            drawText(screenGraphics, 35, 282, 220, 0, 25);
         }
         // showHud is cleared on every call. Only the default case and the first tick of state 9
         // set it again, so states 1 to 8 draw their scoreboard from their own branches below.
         showHud = false;
         switch(Match.state) {
         case 1:
            if(Match.phase <= 2) {
               // The clip is reset to the full 320x240 screen before the scoreboard, since earlier
               // drawing may have narrowed it.
               screenGraphics.setClip(0, 0, 320, 240);
               drawScoreboard(screenGraphics);
            }
            // Together with the check for at least 8 in drawScorePanel, the panel shows for ticks
            // 8 through 100.
            if(Match.timer > 100) {
               break;
            }
            drawScorePanel();
            break;
         case 2:
            if(Match.phase == 3) {
               drawTransition();
            }
            break;
         case 3:
            if(Match.phase == 3) {
               drawEventScene();
            }
            // Event messages show while the timer is at or below 250. State 8 uses 245.
            if(Match.timer > 250) {
               break;
            }
            drawMessage(11);
            break;
         case 4:
            if(Match.phase == 3) {
               new StringBuffer().append(texts[94]).append(' ').append(texts[95]).toString();
               drawEventScene();
            }
            if(Match.timer > 250) {
               break;
            }
            drawMessage(8);
            break;
         case 5:
            if(Match.phase == 3) {
               drawEventScene();
            }
            if(Match.timer > 250) {
               break;
            }
            drawMessage(9);
            break;
         case 6:
            if(Match.phase == 3) {
               drawEventScene();
            }
            if(Match.timer > 250) {
               break;
            }
            drawMessage(7);
            break;
         case 7:
            if(Match.phase == 3) {
               drawEventScene();
            }
            if(Match.timer > 250) {
               break;
            }
            drawMessage(13);
            break;
         case 8:
            if(Match.phase == 3 && Match.activeSide == 1) {
               Footballer first = Match.home.players[0];
               if(Match.penaltySide == -1) {
                  // Both ends are measured from the home side's first player. penaltySide picks a
                  // spot 7680 units below or 5888 above it. When the second project call runs, its
                  // result replaces the first, moving the marker 2560 units along x.
                  project(first.x - 1280, first.y - 7680, 0);
                  if(matchType != 99 && !Match.ball.owner.isGoalkeeper) {
                     project(first.x + 1280, first.y - 7680, 0);
                  }
                  Footballer.overlay.screenX = screenX;
                  Footballer.overlay.screenY = screenY;
                  // The animation is set only when it differs, so one already running keeps its
                  // frame from call to call.
                  if(Footballer.overlay.animationId != 27) {
                     Footballer.overlay.setAnimation(27, true);
                  }
                  Footballer.overlay.draw(screenGraphics, cameraX, cameraY);
                  Footballer.overlay.update();
               } else if(Match.penaltySide == 1) {
                  project(first.x - 1280, first.y + 5888, 0);
                  if(matchType != 99 && !Match.ball.owner.isGoalkeeper) {
                     project(first.x + 1280, first.y + 5888, 0);
                  }
                  Footballer.overlay.screenX = screenX;
                  Footballer.overlay.screenY = screenY;
                  // Same rule as above, for the other end.
                  if(Footballer.overlay.animationId != 28) {
                     Footballer.overlay.setAnimation(28, true);
                  }
                  Footballer.overlay.draw(screenGraphics, cameraX, cameraY);
                  Footballer.overlay.update();
               }
            }
            if(Match.timer > 245) {
               break;
            }
            // With penaltyCount 0 nothing is drawn for this mode, and the message below is skipped
            // as well.
            if(matchType == 99 && Match.penaltyCount != 0) {
               screenGraphics.setClip(0, 0, 320, 240);
               screenGraphics.fillRect(0, 160, 127, 4);
               screenGraphics.drawLine(0, 158, 127, 158);
               screenGraphics.fillRect(193, 196, 127, 4);
               screenGraphics.drawLine(193, 202, 320, 202);
               screenGraphics.setClip(0, 0, 320, 240);
               screenGraphics.setColor(992248);
               screenGraphics.drawLine(88, 178, 176, 178);
               // One marker per penalty taken in the current round of ten.
               for(int i = 0; i < (Match.penaltyCount - 1) % 10 + 1; i++) {
                  // The marker count comes from (penaltyCount - 1) % 10 + 1, which stays in 1..10,
                  // so the 11th penalty starts over with one marker. Even i fills the top row and
                  // odd i the bottom, giving five columns 18 pixels apart. penaltyGoals needs at
                  // least ten entries.
                  screenGraphics.setColor(i % 2 == 0 ? 1966335 : 16711680);
                  Footballer.overlay.setAnimation(Match.penaltyGoals[i] ? 22 : 21, false);
                  screenGraphics.fillRect(97 + 18 * (i / 2) - 6, 172 + 18 * (i % 2) - 6, 12, 11);
                  Footballer.overlay.animation.draw(screenGraphics, 97 + 18 * (i / 2), 172 + 18 * (i % 2), false, false, Footballer.overlay.frame, 0);
               }
               break;
            }
            if(!hudHidden && matchType != 99) {
               screenGraphics.setColor(0);
               drawMessage(12);
            }
            break;
         case 9:
            // This assumes Match.timer steps by one per frame. The full HUD shows only on tick 1,
            // the transition runs through tick 54, and beginPlay fires once, on tick 55.
            if(Match.timer == 1) {
               showHud = true;
            }
            if(sceneId == 5) {
               drawPitch(cameraX, cameraY);
               drawOverlay();
            }
            if(Match.timer < 55) {
               drawTransition();
               break;
            }
            if(Match.timer == 55) {
               beginPlay();
               break;
            }
            hudSprites.drawFrame(screenGraphics, 10, 150, 26);
            drawText(screenGraphics, resultTextId, 50, 110, 2, 7);
            break;
         default:
            showHud = true;
            break;
         }
         if(showHud) {
            if(matchType != 99) {
               if((Footballer.markerMode == 1 || Footballer.markerMode == 10) && !Footballer.markerHidden) {
                  project(Footballer.markerX, Footballer.markerY, 0);
                  Footballer.overlay.screenX = screenX;
                  Footballer.overlay.screenY = screenY;
                  Footballer.overlay.setAnimation(10, true);
                  Footballer.overlay.draw(screenGraphics, cameraX, cameraY);
               }
               drawScoreboard(screenGraphics);
            }
         } else if(Match.state == 8 && Match.phase > 1) {
            screenGraphics.setClip(0, 0, 320, 240);
            if(matchType != 99) {
               drawScoreboard(screenGraphics);
            } else if(PenaltyMode.round != PenaltyMode.lastRound) {
               if(PenaltyMode.taker != null && PenaltyMode.taker.control.mode == 0 && Match.shotReady) {
                  drawLabel(screenGraphics, "\u63090\u952e\u5c04\u95e8", 160, 220, 1, 1, 2);
               } else if(PenaltyMode.taker == null || PenaltyMode.taker.control.mode != 0) {
                  drawLabel(screenGraphics, "\u65b9\u5411\u952e\u9009\u62e9", 160, 220, 1, 1, 2);
               }
            }
         } else if((Match.state == 7 || Match.state == 3 || Match.state == 6 || Match.state == 5 || Match.state == 4) && Match.phase > 3) {
            screenGraphics.setClip(0, 0, 320, 240);
            drawScoreboard(screenGraphics);
         }
         // This leaves the clip at the full screen for whatever draws after the HUD.
         screenGraphics.setClip(0, 0, 320, 240);
         return;
      }
   }

   // Top scoreboard: team flags, scores and match clock (mm:ss).
   private static void drawScoreboard(Graphics graphics) {
      // When hudHidden is set, no part of the scoreboard is drawn.
      if(hudHidden) {
         return;
      }
      hudSprites.drawFrameAnchored(graphics, 160, 120, 29, 4);
      hudSprites.drawFrame(graphics, 160, 120, 30);
      drawNumber(hudSprites, 148, 9, 6, Match.home.score, 3);
      drawNumber(hudSprites, 172, 9, 6, Match.away.score, 3);
      teamSprites.drawFrame(graphics, 118, 9, 0 + teamIds[0]);
      teamSprites.drawFrame(graphics, 202, 9, 0 + teamIds[1]);
      // Digit frames start at 3, so a digit 0 to 9 maps to frames 3 to 12. For example, 45 minutes
      // uses frames 7 and 8. minutes must stay below 100 for two digits to show it.
      hudSprites.drawFrame(graphics, 145, 26, 3 + minutes / 10);
      hudSprites.drawFrame(graphics, 153, 26, 3 + minutes % 10);
      hudSprites.drawFrame(graphics, 169, 26, 3 + seconds / 10);
      hudSprites.drawFrame(graphics, 177, 26, 3 + seconds % 10);
   }

   private static void drawScorePanel() {
      if(screenMode == 2) {
         return;
      }
      // For the first 8 ticks nothing is drawn, which delays the panel's appearance.
      if(Match.timer >= 8) {
         hudSprites.drawFrame(screenGraphics, 0, 148, 0);
         // With teamSet 0 the team id is the flag frame itself. Otherwise the id is looked up in
         // teamFlagMap and moved past the first 32 frames. teamIds must stay within 0 to 31 to
         // index teamFlagMap.
         teamSprites.drawFrame(screenGraphics, 32, 180, teamSet == 0 ? teamIds[0] : teamFlagMap[teamIds[0]] + 32);
         teamSprites.drawFrame(screenGraphics, 288, 180, teamSet == 0 ? teamIds[1] : teamFlagMap[teamIds[1]] + 32);
         // The side that is not active blinks during state 1.
         if(Match.state != 1 || Match.activeSide == 0 || Match.timer % 6 < 3) {
            drawNumber(hudSprites, 140, 180, 14, Match.home.score, 14);
         }
         if(Match.state != 1 || Match.activeSide == 1 || Match.timer % 6 < 3) {
            drawNumber(hudSprites, 180, 180, 14, Match.away.score, 14);
         }
         hudSprites.drawFrame(screenGraphics, 160, 180, 24);
      }
   }
}
