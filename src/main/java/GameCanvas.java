/*
 * Runs the game's single full-screen canvas. The loop in run repaints at frameRate, and paint
 * hands each frame to renderFrame, which picks the boot, loading, intro, title, menu, match, pause
 * or SMS screen from currentState. All state is static and shared with GameState, Footballer,
 * Entity and the sprite classes. Screens change only through setGameState and setMenuState, which
 * zero the frame counters that staged loaders use to do one step per frame. A match frame updates
 * the clock, entities and camera, draws the wrapped tile buffer and depth-sorted sprites, and
 * records them into a replay ring that the replay screen plays back, while cup and league results
 * are simulated and kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets run drive repaint and serviceRepaints from its own thread, and GameText supplies
 * the text tables read here through the GameText prefix.
 */
public final class GameCanvas extends Canvas implements GameText, Runnable {

   /**
    * readCompressedBlock allocates this and sets it back to null before returning, so it holds
    * data only during that call.
    */
   static byte[] mapBytes;
   /**
    * Output of project and unproject. Callers read both values right after the call, so any
    * projection in between overwrites the result.
    */
   static int screenX;
   static int screenY;
   /**
    * byDifficulty reads 0 as easy and 2 as hard, with anything else as normal; the settings menu
    * cycles it through 0..2 with wrapIndex.
    */
   static int difficulty;
   /**
    * Written to progress byte 233 and read back from it; nothing else in this class changes it.
    */
   static int frameCount2 = 0;
   /**
    * Indexed by timeLimitIndex, which the settings menu wraps at 3, so only the first three
    * entries are reachable from there.
    */
   static final byte[] timeLimitMinutes = {3, 5, 7, 10, 20};
   /**
    * Real milliseconds that 90 match minutes take; updateClock scales 5400 match seconds across
    * it, and startPeriod and unpackState recompute it from timeLimitIndex.
    */
   static int matchDuration = 30000;
   static boolean extraTimeOnDraw = true;
   static boolean penaltiesOnDraw = true;
   /**
    * Set in stage frame 43 when roundIndex is 0; runMatchFrame reads it to decide where gameType 6
    * returns on the 8192 key.
    */
   static boolean atFirstRound = true;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   static Image layerATileset;
   static Image layerBTileset;
   static Image layerCTileset;
   static Anim dialogBox;
   static SpriteSheet assetReader;
   /**
    * Cleared at the start of drawHud's panel switch, and set again only by the default case or on
    * the first PERIOD_END tick, so the scoreboard is hidden while an event panel shows.
    */
   private static boolean showHud = true;
   /**
    * Index into GameText.messageTexts drawn by the period-end panel and by drawRestartPanel's
    * short branch.
    */
   public static int resultTextId = 145;
   public static boolean shotTaken;
   /**
    * Stored in progress byte 232 as 1 or 0.
    */
   private static boolean currentPlayer;
   public static boolean targetIndicatorOn;
   private static boolean radarOn;
   /**
    * Filled by parseRayData mode 3: 39 bytes in row 0 and 52 in row 1.
    */
   static byte[][] boardData;
   /**
    * Position in pixels of the moving aim marker on the 67-pixel bar; drawProgressBar bounces it
    * between 2 and 61.
    */
   public static int aimMarkerX;
   public static boolean aimMarkerMovingRight;
   /**
    * Marker position that maps to aimMin when renderSprites places the aim sprite on the goal
    * line.
    */
   public static int aimMarkerOrigin;
   /**
    * Recomputed at the start of every drawProgressBar call; renderSprites reads it to decide
    * whether to draw the aim sprite.
    */
   public static boolean aimBarShown;
   // Ring buffer of recorded replay packets
   static short[] replayRing;
   /**
    * Indices into the replayRing: the oldest packet, the next write position and the playback
    * cursor.
    */
   static int replayStart;
   static int replayEnd;
   static int replayCursor;
   /**
    * Cleared by resetGame together with replayStart and replayEnd, and set by every stored packet.
    */
   static boolean replayWrapped;
   // Packet being written or played back
   static short[] packetBuffer;
   /**
    * Number of shorts in packetBuffer: three header slots, four per sprite entry, and one trailing
    * length slot that finishPacket adds.
    */
   static int packetLength;
   /**
    * True for continuous playback; updateReplayScreen clears it when key 0x0040 or 0x0004 is
    * pressed or held and toggles it on key 5.
    */
   static boolean autoAdvance;
   static boolean loading;
   /**
    * Counts packets stepped forward since replay began, so stepping backward stops once it is back
    * at the first packet played.
    */
   static int playedPackets;
   /**
    * Set by showNotify and consumed by one playbackStep call, which then redraws even when no key
    * is down.
    */
   static boolean forceReplayDraw;
   /**
    * keyPressFrames holds the frame of each key's last press, indexed by bit number; keyPressGaps holds
    * the gap in frames between its last two presses.
    */
   private static long[] keyPressFrames;
   /**
    * Both arrays have 14 slots, one per mask bit from 0x0001 to 0x2000, and the times are in
    * frameTime units, which advance only in runMatchFrame.
    */
   private static long[] keyPressGaps;
   /**
    * keyState is the mask of keys currently held; the pressed and released masks are per-frame
    * edges derived from it.
    */
   private static int keyState;
   /**
    * Valid for one frame only: updateKeyEdges recomputes both edge masks at the start of every
    * renderFrame.
    */
   private static int keyPressedMask;
   private static int keyReleasedMask;
   private static int keyPrevMask;
   /**
    * Match mode tested throughout: 6 runs the overlay path in runMatchFrame, 2 and 6 hide the HUD
    * panels and stop the clock, 4 places the ball directly into open play, and 1 and 4 skip
    * updating the home team.
    */
   static int gameType;
   /**
    * resetColors sets this to white and backColor to black before a stage load.
    */
   static int fadeLevel;
   static int backColor;
   /**
    * Flipped on every drawRadar call, so the active-player and ball dots alternate colours frame
    * by frame.
    */
   static boolean toggleBlink;
   /**
    * Shared by randomInRange and initParticles, separate from random, which is only advanced at
    * screen changes.
    */
   static Random rng;
   static int idleLimit;
   /**
    * Row count read from the first byte of "/fo"; saveBuffer holds 67 bytes for each row.
    */
   static int mapRows;
   static byte[] saveBuffer;
   /**
    * statCount is the row length of teamStats, and the other stat fields are fixed column indices
    * into those rows.
    */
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
   /**
    * One row of statCount counters per side, cleared by resetGame and shown on the results screen
    * by drawStats.
    */
   static short[][] teamStats;
   /**
    * Five bytes per goal for up to 100 goals, written by recordGoal at the index given by the
    * combined score.
    */
   static byte[] eventBuffer;
   static String[] teamNames;
   /**
    * The 19000-byte database read from "/db.bin": team records from offset 32, player entries from
    * 544, and player-name bytes from 5152.
    */
   static byte[] dataBlock;
   /**
    * Names for 32 roster entries per slot, built by loadPageData; recordGoal compares unit names
    * against row 0 by reference.
    */
   static String[][] playerNames;
   static String[] unitNames;
   /**
    * Four values per slot, each 3 minus one 2-bit field of bitTable[teamId], set by initSlot.
    */
   static byte[][] tileFlags;
   /**
    * Ten bytes per player, 32 players per slot and two slots, so 640 bytes; a cell starts at slot
    * * 320 + player * 10.
    */
   static byte[] playerData;
   /**
    * Per slot: the team id, or -1 or -2 for the two special teams handled in initSlot.
    */
   static byte[] lineKinds;
   private static final short[] bitTable;
   private static boolean soundOn;
   private static Player musicPlayer;
   private static int currentSound;
   /**
    * One array per clip, or null where loadSounds' mask left it out; playSound skips null entries.
    */
   static byte[][] soundClips;
   /**
    * True once the menu clip set (mask 3072) is loaded; stage loading clears it after replacing
    * the clips with mask 2047.
    */
   static boolean assetsLoaded;
   static final byte[] leagueTable;
   static byte currentTeam;
   static boolean firstRun;
   /**
    * Eight bytes stored at progress offsets 235 onward and cleared when a new save is chosen.
    */
   static byte[] hintBytes;
   static int photoIndex;
   /**
    * One 7-byte row per card: column 0 strength, 1 points, 2 to 4 win, draw and loss counters, and
    * 5 to 6 a big-endian signed goal difference.
    */
   static byte[][] standings;
   /**
    * Knockout levels laid out by roundOffsets: 16 entrants, then the 8, 4, 2 and 1 winners after
    * each level.
    */
   static byte[] bracket;
   /**
    * Start index in bracket of each knockout level; a level's winners are written at the next
    * offset.
    */
   static final byte[] roundOffsets;
   static final short[] roundSizes;
   /**
    * Maps a cup card to the team whose flag, name and data it shows; renderFrame's boot state
    * fills it with the identity.
    */
   static byte[] teamFlagMap;
   static int roundIndex;
   static int userTeam;
   static int opponentTeam;
   /**
    * Four bytes per fixture (two cards and their goals); unused bytes are -1.
    */
   static byte[] fixtures;
   static int fixtureIndex;
   /**
    * Result of the user's last match: 3 win, 2 draw, 1 loss.
    */
   static byte matchResult;
   /**
    * Set by playCupRound when the user's card fails to advance, and cleared on entering the save
    * menu.
    */
   static boolean knockedOut;
   /**
    * Number of cards in play: 32 for a new cup, and the league size for boardGrid loops.
    */
   static int teamCount;
   static int groupIndex;
   /**
    * 1 selects the cup flow with groups and bracket; 0 is used for friendlies and leagues.
    */
   static int competitionType;
   /**
    * Appended to the league record name, and its parity picks the bracket half the group results
    * go to.
    */
   static int leagueId;
   static RecordStore recordStore;
   /**
    * Allocated only inside storeRecord and released when it returns.
    */
   static byte[] recordBuffer;
   /**
    * teamCount by teamCount cells; a cell equal to roundIndex means that row card meets that
    * column card in the round.
    */
   static byte[][] boardGrid;
   static int cupSeason;
   static int recordSize;
   /**
    * Matches finished, capped at 255 by finishPeriod and saved in progress byte 231.
    */
   static int matchesPlayed;
   /**
    * The 263-byte progress record; packProgress and unpackProgress share its offsets.
    */
   static byte[] progressBuffer;
   /**
    * Three counters per team (win, draw, loss), 216 bytes for 72 teams, each capped at 255.
    */
   static byte[] teamRecords;
   static byte[] unlockFlags;
   static byte[] photoFlags;
   static byte sideMode;
   static byte bestMoves;
   /**
    * Set by hideNotify and cleared by showNotify; while set, run only yields and never repaints.
    */
   static boolean suspended;
   /**
    * Makes the next pause, settings or quit screen repaint fully twice after a resume.
    */
   static boolean redrawTwice;
   /**
    * State to return to from the resume screen 17; -1 means hideNotify already moved the game into
    * a menu.
    */
   static int previousState;
   /**
    * run loops while this is true; stopGame clears it and the MIDlet is destroyed when the loop
    * ends.
    */
   private static boolean running;
   public static long frameTicks;
   /**
    * Incremented once per match frame, so key-press gaps and the overlay wait are measured in
    * match frames.
    */
   public static long frameTime;
   /**
    * Target frames per second; run waits 1000 / 13 = 76 ms per frame.
    */
   static int frameRate;
   public static int currentState;
   /**
    * Frames since the last setGameState; staged loaders switch on it to spread work over frames.
    */
   public static int stateFrames;
   /**
    * While true, the main menu starts the looping menu music on its second frame.
    */
   public static boolean menuMusicPending;
   /** Demo screens are drawn into this buffer. */
   private static Graphics screenGraphics;
   public static boolean updatingEntities;
   /**
    * Guards renderFrame so a paint that arrives while a frame is still being drawn returns at
    * once.
    */
   static boolean rendering;
   /**
    * Set when the intro ends; the title state shows black until one second has passed.
    */
   private static long stateStartTime;
   /**
    * String table read from "/bo" by readStringTable.
    */
   public static String[] texts;
   public static SpriteSheet opSheet;
   public static SpriteSheet mmuSheet;
   public static SpriteSheet flagSheet;
   public static SpriteSheet ingmSheet;
   public static SpriteSheet bxSheet;
   public static Anim introSprite;
   public static Anim menuSprite;
   public static Anim badgeSprite;
   public static Anim hudSprites;
   public static Anim bxWidget;
   public static Image menuBackground;
   /**
    * Only appended to and reset during menu loading; nothing reads it back.
    */
   static String debugLog;
   static SpriteSheet loadSheet;
   static Anim backdrop;
   static Anim rateSprite;
   static SpriteSheet mmbSheet;
   static Anim mmbWidget;
   static SpriteSheet ht1Sheet;
   static Anim softKeySprite;
   static SpriteSheet gtSheet;
   static Anim gtWidget;
   static SpriteSheet scfSheet;
   static Anim[] scfWidgets;
   static Anim[] bounceSprites;
   static Anim listSprite;
   static Anim kitPanelSprite;
   static SpriteSheet homeKitSheet;
   static SpriteSheet awayKitSheet;
   static Anim homeKitSprite;
   static Anim awayKitSprite;
   static Anim mmuRightWidget;
   static Image frameImage;
   static Graphics frameGraphics;
   /**
    * Pixel buffer for loadPalettedImage; it must hold at least width * height of the image being
    * decoded.
    */
   static int[] rgbBuffer;
   /**
    * Palette rows of ARGB colours; kept across images only while currentState is 5 or 6.
    */
   static int[][] paletteTable;
   /**
    * One byte-sized tile index per map cell, 12240 cells = 180 columns by 68 rows.
    */
   private static short[] layerAIndex;
   private static short[] layerBIndex;
   private static short[] layerCIndex;
   /**
    * Two flip bits per cell, four cells per byte, so 3060 bytes for 12240 cells.
    */
   private static byte[] layerAFlags;
   private static byte[] layerBFlags;
   private static byte[] layerCFlags;
   static final String[] pitchFiles;
   /**
    * Index into pitchFiles and the base of the grass image number, so it must stay 0 or 1.
    */
   static int pitchIndex;
   static int weatherIndex;
   /**
    * Cursor in the 32-team selection grid, four teams per column.
    */
   static int teamCursor;
   /**
    * Current menu screen id; updateState and handleMenuInput switch on it.
    */
   public static int subState;
   /**
    * Menu screen to open when the menu loader or the SMS flow finishes.
    */
   public static int menuScreen;
   static Image skipImage;
   static Image overlayImage;
   private static Image duhImage;
   static Graphics overlayGraphics;
   /**
    * Main-menu entry last confirmed; setMenuState(101) restores the cursor to it.
    */
   public static int lastAction;
   private static boolean resultsShown;
   /**
    * packProgress skips its first 232 bytes while this is 120.
    */
   private static int lastMenuId;
   private static boolean hintActive;
   /**
    * Frames since the last setMenuState; the main menu starts music when it is 1.
    */
   private static int frameCount;
   /**
    * Cursor shared by every menu screen and reset to 0 by setMenuState.
    */
   private static int menuSelection;
   /**
    * Index into timeLimitMinutes, saved in both the cup record and via matchDuration.
    */
   private static int timeLimitIndex;
   private static int difficultyIndex;
   /**
    * Number of teams picked so far on the friendly selection screen, 0 or 1.
    */
   private static int savedCount;
   /**
    * teamIds[0] is the user's card and teamIds[1] the opponent's; both index teamFlagMap, so they
    * must stay within 0 to 31.
    */
   private static int[] teamIds;
   /**
    * Roster display order; returnToMenu resets entries 0..31 to the identity.
    */
   public static byte[] rosterOrder;
   public static boolean teamsShuffled;
   public static byte[] moveHistory;
   /**
    * drawRestartPanel draws roster rows while listEnd differs from listStart.
    */
   public static int listStart;
   public static int listEnd;
   private static boolean introPending;
   private static boolean hintShown;
   private static int[] selectedCards;
   /**
    * Text lines shown as hints; the array is not indexed anywhere in this class.
    */
   private static final String[] hints;
   public static int scrollOffset;
   public static int crestProgress;
   /**
    * Set by drawPanel to its top plus 2; drawOptions places its labels from it.
    */
   private static int labelBaseY;
   public static int rippleX;
   public static int rippleTimer;
   public static int rippleOffset;
   public static int rippleColor;
   public static int rippleSize;
   /**
    * Eight pairs of shorts read by parseRayData mode 4.
    */
   public static short[][] raySpriteTable;
   private static boolean needsRefresh;
   private static boolean scrollActive;
   /**
    * Set by main-menu entry 2; resetGame then starts the match in matchPeriod 99, and the
    * scoreboard is hidden.
    */
   private static boolean shootoutMode;
   public static String[] scorerNames;
   public static boolean inGameMenu;
   /**
    * Quit-dialog mode: 0 returns from a match to the menu, 1 quits the game, 2 goes to the main
    * menu.
    */
   private static int cupTrophyState;
   public static int homeStrength;
   public static int awayStrength;
   private static boolean needsRedraw;
   /**
    * Number of cells in the team selection grid; the cursor wraps modulo this value.
    */
   private static int slotCount;
   /**
    * Lowered by one, down to 0, each time a match is started from the pitch screen.
    */
   private static byte fatigue;
   /**
    * Advanced with nextInt at several screen changes; it produces no value used in this class.
    */
   static Random random;
   /**
    * Kit frame base loaded into the CLTH sheet: team * 2 for the first kit, plus one for the
    * second.
    */
   static int homeKit;
   static int awayKit;
   /**
    * Per-row slide offsets for the main-menu reel, set by setGameState(2) and setMenuState(101)
    * and eased to zero by drawReelSpin.
    */
   static int[] offsetX;
   static int[] offsetY;
   static int[] slideOffsets;
   /**
    * Direction of the last main-menu move: 1 for key 16, -1 for key 1.
    */
   static int slideDir;
   static int reelTimer;
   /**
    * Unwrapped end and cursor positions used to size the replay progress bar.
    */
   static int progressMax;
   static int progressPos;
   /**
    * 1 and 2 are 45-minute periods, 3 and 4 are 15-minute periods, and 99 is penalty mode;
    * startPeriod advances it.
    */
   static int matchPeriod;
   /**
    * Real milliseconds played in the current period; startPeriod clears it.
    */
   static long elapsedMs;
   static long lastTickMs;
   static int minutes;
   static int seconds;
   static int lastSeconds;
   /**
    * Match minutes a period lasts: 45 for periods 1 and 2, 15 above that.
    */
   static int periodLength;
   /**
    * Set when the period time is up but the ball position does not yet allow the period to end;
    * the clock stops adding time meanwhile.
    */
   static boolean timerPaused;
   /**
    * Twenty falling sprites shared by the weather effect and the walk-out bounce, positioned in
    * screen pixels.
    */
   static int[] flyingX;
   static int[] flyingY;
   static int[] flyingSpeed;
   static int flyingDrift;
   /**
    * Team shift applied to the home team in gameType 2 by resetGame.
    */
   static int savedSideAX;
   static int savedSideAY;
   /**
    * Upper camera bounds in pixels, set by readCompressedBlock; the lower bounds are 0.
    */
   static int cameraMaxX;
   static int cameraMaxY;
   /**
    * Top-left of the view in map pixels, clamped to 0..cameraMaxX and 0..cameraMaxY after every
    * updateCamera.
    */
   protected static int cameraX;
   protected static int cameraY;
   // Last camera step, used to stop the camera from reversing direction
   static int lastStepX;
   static int lastStepY;
   // Follow state: 0 = follow the ball, 1 = follow a given target, 2 = pan to a point
   static int followMode;
   /**
    * One-shot request for an instant snap, consumed by the next updateCamera.
    */
   static boolean snapRequested;
   /**
    * Entity the camera centres on in follow modes; mode 0 replaces it every update with the ball
    * owner, the holder or the ball.
    */
   static Entity followTarget;
   /** True when the target is a player whose facing shifts the view. */
   static boolean followTargetIsPlayer;
   // Panning state
   static int targetX;
   static int targetY;
   /**
    * Dual use: in pan mode these are 8.8 fixed-point steps per tick, while in follow modes
    * updateCamera stores the target's projection offset here and clampStep treats it as a per-tick
    * limit.
    */
   static int cameraStepX;
   static int cameraStepY;
   /**
    * Pan ticks taken so far, counted from 1; each position is the start point plus ticks times
    * step.
    */
   static int panTicks;
   static int panStartX;
   static int panStartY;
   /**
    * Set in pan mode once the camera sits on the target; cleared on every other pan tick.
    */
   static boolean cameraArrived;
   /**
    * Forces drawVisibleTiles to redraw the whole buffer once; set by each instant snap.
    */
   static boolean cameraSnap;
   // Last drawn view
   static int tileMinX;
   /**
    * Tile range currently drawn in the wrapped buffer, compared against the new view to find the
    * rows and columns to draw.
    */
   static int tileMinY;
   static int tileMaxX;
   static int tileMaxY;
   private static final int[] flipXMask;
   private static final int[] flipYMask;
   /**
    * Sixty particles filled by initParticles.
    */
   static final short[] particleX;
   static final short[] particleY;
   static final byte[] particleSize;
   static final byte[] particleSpeed;
   static final int[] particleColor;
   /**
    * Frames since the ball's animation last advanced in renderSprites.
    */
   static int frameTick;
   /**
    * While set, the ball trail is drawn and the leader animation plays; it clears when that
    * animation finishes.
    */
   static boolean cutsceneActive;
   /**
    * One byte holding cupStatus in the "message" record store.
    */
   static byte[] recordBuffer2;
   /**
    * Vertical scroll position of the SMS text; drawScrollingText lowers it by one per frame and
    * wraps it from -240 to 280.
    */
   public static int panelY;
   /**
    * Persisted counter restored by loadRecord; at 4 the title skips the SMS screen and the quit
    * dialog's second option goes straight back.
    */
   static byte cupStatus;
   /**
    * Step of the SMS screen: 0 prompt, 2 sending, 3 waiting, 4 and 5 outcome pages, 6 asking to
    * send the next message.
    */
   static int pauseTicks;
   static String emptyText3;
   static String emptyText2;
   static String footerText;

   static {
      shotTaken = false;
      currentPlayer = true;
      targetIndicatorOn = true;
      radarOn = true;
      aimMarkerX = 0;
      aimMarkerMovingRight = true;
      aimMarkerOrigin = 7;
      aimBarShown = false;
      // 228 shorts fit the three header slots, 56 four-short sprite entries and the trailing
      // length slot: 3 + 56 * 4 + 1 = 228.
      packetBuffer = new short[228];
      autoAdvance = true;
      playedPackets = 0;
      forceReplayDraw = false;
      // Fourteen slots, one per bit from 0x0001 to 0x2000, the highest mask keyToMask returns.
      keyPressFrames = new long[14];
      keyPressGaps = new long[14];
      keyState = 0;
      keyPressedMask = 0;
      keyReleasedMask = 0;
      keyPrevMask = 0;
      fadeLevel = 0;
      backColor = 0;
      rng = new Random();
      idleLimit = 480;
      mapRows = 0;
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
      teamStats = new short[2][statCount];
      // 500 bytes give five bytes to each of up to 100 goals, which recordGoal enforces.
      eventBuffer = new byte[500];
      teamNames = new String[2];
      playerNames = new String[2][32];
      unitNames = new String[11];
      tileFlags = new byte[2][4];
      // 2 slots * 32 players * 10 bytes = 640.
      playerData = new byte[640];
      lineKinds = new byte[2];
      // One entry per team id read by initSlot, which splits its low byte into four 2-bit fields.
      bitTable = new short[]{20, 250, 86, 173, 101, 170, 174, 166, 154, 149, 153, 85, 170, 234, 89, 86, 255};
      soundOn = true;
      assetsLoaded = false;
      leagueTable = new byte[693];
      currentTeam = 0;
      firstRun = false;
      hintBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      // Thirty-two cards of seven columns each, matching the 32 rows that packState copies.
      standings = new byte[32][7];
      bracket = new byte[32];
      roundOffsets = new byte[]{0, 16, 24, 28, 30};
      // roundSizes[i] equals 1 << i, for i from 0 to 8.
      roundSizes = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
      teamFlagMap = new byte[32];
      roundIndex = 0;
      userTeam = 0;
      opponentTeam = 0;
      fixtures = new byte[64];
      fixtureIndex = 0;
      matchResult = 0;
      teamCount = 0;
      groupIndex = 0;
      competitionType = 0;
      leagueId = 0;
      recordStore = null;
      cupSeason = 0;
      recordSize = 0;
      matchesPlayed = 0;
      // 263 bytes cover the last progress field, sideMode at index 262.
      progressBuffer = new byte[263];
      teamRecords = new byte[263];
      unlockFlags = new byte[14];
      photoFlags = new byte[18];
      sideMode = 0;
      bestMoves = 2;
      previousState = 0;
      running = true;
      frameTicks = 0L;
      frameTime = 0L;
      frameRate = 13;
      // 16 is the boot state that reads "/anim.bin" and the loading sheet.
      currentState = 16;
      stateFrames = 0;
      menuMusicPending = true;
      Font.getDefaultFont().getHeight();
      stateStartTime = 0L;
      debugLog = "";
      pitchFiles = new String[]{"/pitch_2009_1.bin", "/pitch_2009_2.bin"};
      pitchIndex = 0;
      weatherIndex = 0;
      // 101 is the main menu.
      menuScreen = 101;
      lastAction = 0;
      resultsShown = false;
      lastMenuId = 101;
      timeLimitIndex = 1;
      difficultyIndex = 1;
      savedCount = 0;
      teamIds = new int[2];
      // Thirty-three entries, one more than the 32 that returnToMenu resets.
      rosterOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32};
      teamsShuffled = false;
      // Six entries, all reset to -1 by returnToMenu.
      moveHistory = new byte[]{-1, -1, -1, -1, -1, -1};
      listStart = 3;
      // listEnd is copied once at class load, so changing listStart later does not change it.
      listEnd = listStart;
      introPending = true;
      // Three distinct values drawn by setGameState(6).
      selectedCards = new int[3];
      hints = new String[]{"\u65b9\u5411\u952e:\u5954\u8dd1", "5\u952e:\u4f20\u7403 / \u62a2\u65ad",
            "0\u952e:\u5c04\u95e8 / \u94f2\u7403", "#\u952e:\u957f\u4f20\u7403 / \u94f2\u7403",
            "\u63092\u6b21\u65b9\u5411\u952e\u7403\u5458\u4f1a\u52a0\u901f",
            "\u63090\u952e\u8d8a\u4e45\u5c04\u95e8\u529b\u91cf\u8d8a\u5927",
            "\u9009\u9879\u91cc\u53ef\u4ee5\u5f00\u5173\u8d5b\u573a\u96f7\u8fbe",
            "\u9009\u9879\u53ef\u4ee5\u5f00\u5173\u58f0\u97f3"};
      scrollOffset = 0;
      crestProgress = 0;
      rippleX = 320;
      rippleTimer = 0;
      rippleOffset = 0;
      // Starting ripple colour; drawRipples raises it by 0x0101 per frame up to 11403263.
      rippleColor = 16755370;
      rippleSize = 5;
      needsRefresh = false;
      scrollActive = false;
      shootoutMode = false;
      scorerNames = new String[2];
      inGameMenu = false;
      cupTrophyState = 0;
      homeStrength = 0;
      awayStrength = 0;
      needsRedraw = false;
      // Matches the 32 entries of teamFlagMap and the 32-team grid.
      slotCount = 32;
      fatigue = 1;
      random = new Random();
      homeKit = 0;
      awayKit = 0;
      offsetX = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      offsetY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      slideOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      slideDir = 1;
      reelTimer = 0;
      progressMax = 0;
      progressPos = 0;
      flyingX = new int[20];
      flyingY = new int[20];
      flyingSpeed = new int[20];
      flyingDrift = 0;
      savedSideAX = -4;
      savedSideAY = 8;
      // flipXMask[i] is 1 << (2i + 1) and flipYMask[i] is 1 << 2i. They are the two bits of the i-th
      // 2-bit field in a byte, four fields per byte.
      flipXMask = new int[]{2, 8, 32, 128};
      flipYMask = new int[]{1, 4, 16, 64};
      particleX = new short[60];
      particleY = new short[60];
      particleSize = new byte[60];
      particleSpeed = new byte[60];
      particleColor = new int[60];
      recordBuffer2 = new byte[2];
      // Starts the SMS text 215 pixels down before it scrolls up.
      panelY = 215;
      pauseTicks = 0;
      emptyText3 = "";
      emptyText2 = "";
      footerText = "";
   }

   // Projects a pitch position (with height) to screen coordinates.
   static void project(int x, int y, int z) {
      // Fixed-point isometric projection with world origin at pixel (1391, 560). Each axis is
      // scaled by a ratio over 256 and then shifted right by 8 again, so x 25600, y 0, z 0 gives
      // (1541, 510). Height is subtracted before the last shift, so raising z by 256 moves the
      // point up one pixel.
      screenX = 1391 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
      screenY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
   }

   // Inverse of the projection: screen coordinates back to pitch coordinates.
   static void unproject(int x, int y) {
      // The divisor is minus the determinant of the projection, 384 * 140 + 420 * 128 = 107520.
      // The results land in screenX and screenY as whole pitch units without the 8-bit fraction,
      // so (1541, 510) gives 100 and 0.
      screenX = ((y - 560) * 420 - (x - 1391) * 140 << 8) / -107520;
      screenY = ((x - 1391) * -128 - (y - 560) * 384 << 8) / -107520;
   }

   /**
    * Returns easy for difficulty 0 and hard for 2; every other value, including out-of-range ones,
    * gives normal.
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
      // Full-screen mode gives the fixed 320 by 240 surface that every clip and layout in this
      // class assumes.
      this.setFullScreenMode(true);
      random.nextInt();
      init();
   }

   // A MIDlet started again in the same VM finds the statics of its last run, so the loop flag and
   // the boot state are set afresh here.
   private static void init() {
      // Called from the constructor before the frame thread runs.
      running = true;
      suspended = false;
      setGameState(16);
   }

   private static void drawFooter() {
      // Draws the HUD footer strip, part 39, with its anchor at (0, 240).
      hudSprites.drawPart(screenGraphics, 0, 240, 39);
   }

   private static void drawHud() {
      // The footer is skipped on the period-end screen, during the first goal step and in gameType
      // 6, where two text prompts take its place instead.
      if(GameState.gameScreen != GameState.PERIOD_END && (GameState.gameScreen != GameState.GOAL || GameState.subScreen != 0) && gameType != 6) {
         drawFooter();
      }
      if(gameType == 6) {
         // The left prompt changes from text 34 to text 35 once lastAction is 2 or more.
         drawWrappedText(screenGraphics, lastAction < 2 ? 34 : 35, 5, 220, 0, 25);
         drawWrappedText(screenGraphics, 110, 280, 220, 0, 25);
      }
      // Everything below runs only outside gameTypes 2 and 6; in those modes drawHud draws no
      // event panel and no scoreboard.
      if(gameType != 2 && gameType != 6) {
         // The walk-out screen spans four consecutive screen ids.
         if(GameState.gameScreen >= GameState.WALK_OUT && GameState.gameScreen <= GameState.WALK_OUT + 3) {
            drawWrappedText(screenGraphics, 35, 282, 220, 0, 25);
         }
         // Cleared here so an event panel replaces the scoreboard; only the default case and the
         // first period-end tick set it again.
         showHud = false;
         switch(GameState.gameScreen) {
         case GameState.GOAL:
            // During the first three goal steps the scoreboard is forced on top, and the score
            // panel follows for the first 100 ticks.
            if(GameState.subScreen <= 2) {
               screenGraphics.setClip(0, 0, 320, 240);
               drawScoreboard(screenGraphics);
            }
            if(GameState.screenTimer > 100) {
               break;
            }
            drawScorePanel();
            break;
         case GameState.KICK_OFF:
            // Kick-off shows the team panel only while the screen is in its READY step.
            if(GameState.subScreen == GameState.READY) {
               drawMatchInfo();
            }
            break;
         case GameState.THROW_IN:
            if(GameState.subScreen == GameState.READY) {
               drawRestartPanel();
            }
            // Restart screens draw their panel in READY and slide the caption in for the first 250
            // ticks; the argument is the menulabels index of the caption.
            if(GameState.screenTimer > 250) {
               break;
            }
            animateCrestIn(11);
            break;
         case GameState.GOAL_KICK:
            if(GameState.subScreen == GameState.READY) {
               new StringBuffer().append(texts[94]).append(' ').append(texts[95]).toString();
               drawRestartPanel();
            }
            if(GameState.screenTimer > 250) {
               break;
            }
            animateCrestIn(8);
            break;
         case GameState.CORNER:
            if(GameState.subScreen == GameState.READY) {
               drawRestartPanel();
            }
            if(GameState.screenTimer > 250) {
               break;
            }
            animateCrestIn(9);
            break;
         case GameState.OFFSIDE:
            if(GameState.subScreen == GameState.READY) {
               drawRestartPanel();
            }
            if(GameState.screenTimer > 250) {
               break;
            }
            animateCrestIn(7);
            break;
         case GameState.FOUL:
            if(GameState.subScreen == GameState.READY) {
               drawRestartPanel();
            }
            if(GameState.screenTimer > 250) {
               break;
            }
            animateCrestIn(13);
            break;
         case GameState.PENALTY:
            // In the READY step of a penalty with side 1 active, an overlay marker is placed near
            // the spot, in front of or behind the first home player depending on penaltySide.
            if(GameState.subScreen == GameState.READY && GameState.activeSide == 1) {
               Entity first = GameState.homeTeam.players[0];
               if(GameState.penaltySide == -1) {
                  // The first projection is overwritten by the second unless matchPeriod is 99 or
                  // the last toucher is a goalkeeper, which moves the marker from 1280 left of the
                  // player to 1280 right.
                  project(first.posX - 1280, first.posY - 7680, 0);
                  if(matchPeriod != 99 && !Footballer.lastToucher.isGoalkeeper) {
                     project(first.posX + 1280, first.posY - 7680, 0);
                  }
                  // The overlay's draw position comes from the projection result, with screenZ
                  // holding the vertical screen coordinate.
                  Entity.overlay.screenX = screenX;
                  Entity.overlay.screenZ = screenY;
                  // setFrame is called only when the animation changes, so a running animation is
                  // not restarted every frame.
                  if(Entity.overlay.animationId != 27) {
                     Entity.overlay.setFrame(27, true);
                  }
                  Entity.overlay.draw(screenGraphics, cameraX, cameraY);
                  Entity.overlay.update();
               } else if(GameState.penaltySide == 1) {
                  // The second end uses offset 5888 rather than -7680, so the marker sits at a
                  // different distance on each side.
                  project(first.posX - 1280, first.posY + 5888, 0);
                  if(matchPeriod != 99 && !Footballer.lastToucher.isGoalkeeper) {
                     project(first.posX + 1280, first.posY + 5888, 0);
                  }
                  Entity.overlay.screenX = screenX;
                  Entity.overlay.screenZ = screenY;
                  if(Entity.overlay.animationId != 28) {
                     Entity.overlay.setFrame(28, true);
                  }
                  Entity.overlay.draw(screenGraphics, cameraX, cameraY);
                  Entity.overlay.update();
               }
            }
            // Penalty panels show only for the first 245 ticks.
            if(GameState.screenTimer > 245) {
               break;
            }
            // In penalty mode, after the first kick, a tally panel is drawn instead of the
            // caption.
            if(matchPeriod == 99 && GameState.penaltyCount != 0) {
               screenGraphics.setClip(0, 0, 320, 240);
               screenGraphics.fillRect(0, 160, 127, 4);
               screenGraphics.drawLine(0, 158, 127, 158);
               screenGraphics.fillRect(193, 196, 127, 4);
               screenGraphics.drawLine(193, 202, 320, 202);
               screenGraphics.setClip(0, 0, 320, 240);
               screenGraphics.setColor(992248);
               screenGraphics.drawLine(88, 178, 176, 178);
               // One marker per penalty taken in the current round of ten.
               for(int i = 0; i < (GameState.penaltyCount - 1) % 10 + 1; i++) {
                  // Markers alternate colour by index, matching their two rows: even kicks on the
                  // top row, odd on the bottom.
                  screenGraphics.setColor(i % 2 == 0 ? 1966335 : 16711680);
                  Entity.overlay.setFrame(GameState.penaltyGoals[i] ? 22 : 21, false);
                  // Kick i sits in column i / 2 and row i % 2, 18 pixels apart, so kick 0 is at
                  // (97, 172), kick 1 at (97, 190) and kick 2 at (115, 172); the filled box sits 6
                  // pixels up and left of the marker.
                  screenGraphics.fillRect(97 + 18 * (i / 2) - 6, 172 + 18 * (i % 2) - 6, 12, 11);
                  Entity.overlay.sheet.drawRegions(screenGraphics, 97 + 18 * (i / 2), 172 + 18 * (i % 2), false, false, Entity.overlay.frame, 0);
               }
               break;
            }
            // Outside penalty mode and shootoutMode, the penalty caption slides in like the other
            // restarts.
            if(!shootoutMode && matchPeriod != 99) {
               screenGraphics.setColor(0);
               animateCrestIn(12);
            }
            break;
         case GameState.PERIOD_END:
            // This assumes GameState.screenTimer steps by one per frame. The full HUD shows only on tick 1,
            // the transition runs through tick 54, and beginPlay fires once, on tick 55.
            if(GameState.screenTimer == 1) {
               showHud = true;
            }
            // When the match is drawn while the menu loader is running (state 5), the pitch and
            // sprites are redrawn first.
            if(currentState == 5) {
               drawVisibleTiles(cameraX, cameraY);
               renderSprites();
            }
            // Ticks 1 to 54 show the team panel, tick 55 ends the period, and from tick 56 on a
            // text panel shows resultTextId.
            if(GameState.screenTimer < 55) {
               drawMatchInfo();
               break;
            }
            if(GameState.screenTimer == 55) {
               finishPeriod();
               break;
            }
            hudSprites.drawPart(screenGraphics, 10, 150, 26);
            drawWrappedText(screenGraphics, resultTextId, 50, 110, 2, 7);
            break;
         default:
            showHud = true;
            break;
         }
         // With the scoreboard allowed, the marker for marker modes 1 and 10 is drawn at its
         // projected position unless hidden, and penalty mode never shows the scoreboard.
         if(showHud) {
            if(matchPeriod != 99) {
               if((Entity.markerMode == 1 || Entity.markerMode == 10) && !Entity.markerHidden) {
                  project(Entity.markerX, Entity.markerY, 0);
                  Entity.overlay.screenX = screenX;
                  Entity.overlay.screenZ = screenY;
                  Entity.overlay.setFrame(10, true);
                  Entity.overlay.draw(screenGraphics, cameraX, cameraY);
               }
               drawScoreboard(screenGraphics);
            }
         } else if(GameState.gameScreen == GameState.PENALTY && GameState.subScreen > 1) {
            // Late penalty steps restore the full clip before drawing the scoreboard or the kick
            // prompt.
            screenGraphics.setClip(0, 0, 320, 240);
            if(matchPeriod != 99) {
               drawScoreboard(screenGraphics);
            } else if(PenaltyMode.preparedKicks != PenaltyMode.struckKicks) {
               // In penalty mode, while kicks are still pending, a prompt is shown at the bottom:
               // one text when the taker is user-controlled and the shot is ready, another when no
               // taker is set or the taker is not in mode 0.
               if(PenaltyMode.taker != null && PenaltyMode.taker.control.mode == 0 && GameState.shotReady) {
                  drawColoredText(screenGraphics, "\u63090\u952e\u5c04\u95e8", 160, 220, 1, 1, 2);
               } else if(PenaltyMode.taker == null || PenaltyMode.taker.control.mode != 0) {
                  drawColoredText(screenGraphics, "\u65b9\u5411\u952e\u9009\u62e9", 160, 220, 1, 1, 2);
               }
            }
         } else if((GameState.gameScreen == GameState.FOUL || GameState.gameScreen == GameState.THROW_IN || GameState.gameScreen == GameState.OFFSIDE || GameState.gameScreen == GameState.CORNER || GameState.gameScreen == GameState.GOAL_KICK) && GameState.subScreen > GameState.READY) {
            // Once a restart is past READY, the scoreboard returns.
            screenGraphics.setClip(0, 0, 320, 240);
            drawScoreboard(screenGraphics);
         }
         // Leaves the full-screen clip for the next drawing step.
         screenGraphics.setClip(0, 0, 320, 240);
         return;
      }
   }

   // Top scoreboard: team flags, scores and match clock (mm:ss).
   private static void drawScoreboard(Graphics graphics) {
      // When shootoutMode is set, no part of the scoreboard is drawn.
      if(shootoutMode) {
         return;
      }
      // The panel background is drawn with an offset variant and then the frame part on top, both
      // centred on the screen.
      hudSprites.drawPartOffset(graphics, 160, 120, 29, 4);
      hudSprites.drawPart(graphics, 160, 120, 30);
      // Scores are drawn as digit frames starting at frame 3, centred on x 148 and 172 with
      // 6-pixel spacing.
      drawNumber(hudSprites, 148, 9, 6, GameState.homeTeam.score, 3);
      drawNumber(hudSprites, 172, 9, 6, GameState.awayTeam.score, 3);
      // In this panel the team id is used as the badge frame directly, without teamFlagMap.
      badgeSprite.drawPart(graphics, 118, 9, 0 + teamIds[0]);
      badgeSprite.drawPart(graphics, 202, 9, 0 + teamIds[1]);
      // Clock digits are frames 3 to 12, two for minutes and two for seconds.
      hudSprites.drawPart(graphics, 145, 26, 3 + minutes / 10);
      hudSprites.drawPart(graphics, 153, 26, 3 + minutes % 10);
      hudSprites.drawPart(graphics, 169, 26, 3 + seconds / 10);
      hudSprites.drawPart(graphics, 177, 26, 3 + seconds % 10);
   }

   private static void drawScorePanel() {
      // gameType 2 has no score panel.
      if(gameType == 2) {
         return;
      }
      // The panel appears from tick 8 of the screen onward.
      if(GameState.screenTimer >= 8) {
         hudSprites.drawPart(screenGraphics, 0, 148, 0);
         // With competitionType 0 the team id is the flag frame itself. Otherwise the id is looked up in
         // teamFlagMap and moved past the first 32 frames. teamIds must stay within 0 to 31 to
         // index teamFlagMap.
         badgeSprite.drawPart(screenGraphics, 32, 180, competitionType == 0 ? teamIds[0] : teamFlagMap[teamIds[0]] + 32);
         badgeSprite.drawPart(screenGraphics, 288, 180, competitionType == 0 ? teamIds[1] : teamFlagMap[teamIds[1]] + 32);
         // The side that is not active blinks during state 1.
         if(GameState.gameScreen != GameState.GOAL || GameState.activeSide == 0 || GameState.screenTimer % 6 < 3) {
            drawNumber(hudSprites, 140, 180, 14, GameState.homeTeam.score, 14);
         }
         if(GameState.gameScreen != GameState.GOAL || GameState.activeSide == 1 || GameState.screenTimer % 6 < 3) {
            drawNumber(hudSprites, 180, 180, 14, GameState.awayTeam.score, 14);
         }
         // Part 24 is the separator drawn between the two scores.
         hudSprites.drawPart(screenGraphics, 160, 180, 24);
      }
   }

  // Draws a mirrored pair of arrows around (x, y): horizontal when direction is 1, vertical otherwise.
  private static void drawArrows(int x, int y, int offset, int direction) {
    // Both arrows sit 5 pixels below the given point and offset pixels either side of it.
    y += 5;
    // Frame 13 is the vertical arrow and 14 the horizontal one; update advances the marker
    // animation once per call.
    Entity.marker.setFrame(13 + direction, false);
    Entity.marker.update();
    if (direction == 1) {
      // The second arrow of each pair is the same frame mirrored, so one image serves both
      // directions.
      Entity.marker.sheet.drawRegions(screenGraphics, x - offset, y, true, false,
          Entity.marker.frame, 0);
      Entity.marker.sheet.drawRegions(screenGraphics, x + offset, y, false, false,
          Entity.marker.frame, 0);
      return;
    }
    Entity.marker.sheet.drawRegions(screenGraphics, x, y - offset, false, false,
        Entity.marker.frame, 0);
    Entity.marker.sheet.drawRegions(screenGraphics, x, y + offset, false, true,
        Entity.marker.frame, 0);
  }

  /**
   * colorIndex 0 to 4 picks white, red, black, grey or dark green, and any other value leaves
   * black. fontIndex 0 and 1 pick large or small system fonts, and other values keep the current
   * font. align 0 to 3 maps to top-left, top-centre, top-right or baseline-centre. A null text
   * draws nothing.
   */
  private static void drawColoredText(Graphics g, String text, int x, int y,
      int fontIndex, int align, int colorIndex) {
    if (text == null) {
      return;
    }
    // The clip is reset first, so text is never cut by a clip left over from an earlier sprite.
    g.setClip(0, 0, 320, 240);
    int color = 0;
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
    int anchor = 0;
    switch (align) {
    case 0:
      anchor = Graphics.TOP | Graphics.LEFT;
      break;
    case 1:
      anchor = Graphics.TOP | Graphics.HCENTER;
      break;
    case 2:
      anchor = Graphics.TOP | Graphics.RIGHT;
      break;
    case 3:
      anchor = Graphics.BASELINE | Graphics.HCENTER;
      break;
    }
    g.drawString(text, x, y, anchor);
  }

  private static void drawTutorialOverlay() {
    // The heading comes from menulabels 15, centred at the top of the screen in black.
    drawColoredText(screenGraphics, GameText.menulabels[15], 160, 1, 1, 1, 2);

    hudSprites.drawPart(screenGraphics,
        10, 150, 26);

    // GameState.tutorialText is an index into GameText.messageTexts, wrapped every 7 characters.
    drawWrappedText(screenGraphics, GameState.tutorialText, 50, 110, 2,
        7);

    drawWrappedText(screenGraphics, 34, 5, 220, 2, 25);
    drawWrappedText(screenGraphics, 109, 278, 220, 2, 25);
  }

  private static void drawProgressBar() {
    // The aim bar shows in open play outside penalty mode, or while paused, and only while no
    // possessing team is idle, an active shot event exists and the aim range is not empty.
    aimBarShown = ((GameState.gameScreen == GameState.OPEN_PLAY && matchPeriod != 99) || GameState.paused)
        && ((Footballer.ballOwner == null || Footballer.ballOwner.team.idleTicks == 0) &&
        Footballer.currentEvent != null && Footballer.currentEvent.isActive() &&
        Footballer.aimMin != Footballer.aimMax);
    if (!aimBarShown) {
      return;
    }
    // 1303552 equals 67 * 2 * 0x2600, so the white band is the span from -0x2600 to +0x2600 scaled
    // onto the 67-pixel bar. With aimMin -0x4C00 and aimMax 0x4C00 the band is 33 pixels wide from
    // pixel 16, the middle half.
    int whiteWidth = ((1303552) / (Footballer.aimMax - Footballer.aimMin));
    // startX is where -0x2600 falls along the bar, measured from aimMin.
    int startX = 0 + (-0x2600 - Footballer.aimMin) * (67) /
        (Footballer.aimMax - Footballer.aimMin);
    // The band is cut to the bar on both ends, so a narrow aim range cannot draw outside the 67
    // pixels.
    if (startX + whiteWidth > 67) {
      whiteWidth = 67 - startX;
    }
    if (startX < 0) {
      whiteWidth += startX;
      startX = 0;
    }
    screenGraphics.setClip(0, 0, 320, 240);
    // The two bar images come from duhImage: the aim bar at y 165 and the power bar at y 175, both
    // starting at x 25.
    screenGraphics.drawRegion(duhImage, 0, 0, 67, 7, 0, 25, 160 + 5, 0);
    screenGraphics.drawRegion(duhImage, 0, 7, 67, 7, 0, 25, 160 + 15, 0);
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.fillRect(startX + 25, 161 + 5, whiteWidth, 5);
    screenGraphics.setColor(0);
    // Black covers the part of the power bar above shotPower out of 12; shotPower 6 leaves the
    // first 33 pixels visible.
    screenGraphics.fillRect(25 + Footballer.shotPower * 67 / 12,
        161 + 15, 67 - Footballer.shotPower * 67 / 12, 5);
    // The marker freezes while the kick is in phase 3 or a type-4 event is active, in open play or
    // after the strike, so it shows where the aim stopped.
    if ((Footballer.kickPhase == 3 || (Footballer.currentEvent != null &&
        Footballer.currentEvent.eventType == 4)) &&
        (GameState.gameScreen == GameState.OPEN_PLAY || GameState.subScreen == GameState.STRUCK)) {
      ;
    } else {
      if (aimMarkerMovingRight) {
        aimMarkerX += 5;
      } else {
        aimMarkerX -= 5;
      }
      // The marker moves 5 pixels a frame and reverses at 61 and 2, pinned exactly to those ends.
      if (aimMarkerX >= 61) {
        aimMarkerX = 61;
        aimMarkerMovingRight = false;
      } else if (aimMarkerX <= 2) {
        aimMarkerX = 2;
        aimMarkerMovingRight = true;
      }
    }
    // The marker image is the 7-by-5 region at x 69 of duhImage, drawn on the aim bar.
    screenGraphics.drawRegion(duhImage,
        69, 0, 7, 5, 0, 25 + aimMarkerX, 160 + 5, 0);
  }

  private static boolean skipRecording() {
    // Frames are recorded only in match state 4 during open play, while the ball is in flight, or
    // for the first 14 ticks of the first goal step; every other frame skips all three recording
    // calls.
    if (currentState == 4 && (GameState.gameScreen == GameState.OPEN_PLAY ||
        GameState.subScreen == GameState.IN_FLIGHT || (GameState.gameScreen == GameState.GOAL &&
        GameState.subScreen == 0 && GameState.screenTimer <= 14))) {
      return false;
    }
    return true;
  }

  private static void writePacketHeader() {
    if (skipRecording()) {
      return;
    }
    // Slot 0 is left for the length, which finishPacket writes last, and the camera position fills
    // slots 1 and 2 so playback can redraw the tiles.
    packetLength = 3;
    packetBuffer[1] = (short) cameraX;
    packetBuffer[2] = (short) cameraY;
  }

  /**
   * sheetIndex shares a short with drawMode, so drawMode must stay below 256 and sheetIndex below
   * 128. Positions give up their top bit to the mirror flag. Example: sheetIndex 3 and drawMode 17
   * give 785.
   */
  static void writePacketEntry(int sheetIndex, int x, int y, boolean mirrorX,
      boolean mirrorY, int frame, int drawMode) {
    if (skipRecording()) {
      return;
    }
    // The shifted x and y must stay within -16384..16383 to survive the cast to short;
    // playbackStep shifts them back with sign.
    packetBuffer[packetLength++] = (short) ( (sheetIndex << 8) + drawMode);
    packetBuffer[packetLength++] = (short) ( (x << 1) +
        (mirrorX ? 1 : 0));
    packetBuffer[packetLength++] = (short) ( (y << 1) +
        (mirrorY ? 1 : 0));
    packetBuffer[packetLength++] = (short) (frame);
  }

  private static void finishPacket() {
    if (skipRecording()) {
      return;
    }
    // Free space counts shorts available between replayEnd and replayStart going forward around
    // the ring.
    int freeSpace;
    // Free space is the gap from the write position up to the oldest packet, wrapping past the end
    // of the 2580-short ring; replayWrapped tells a full ring from an empty one when the two
    // indices are equal.
    if (replayStart >= replayEnd && replayWrapped) {
      // When the ring has wrapped and start is ahead of end, the gap between them is free.
      freeSpace = replayStart - replayEnd;
    } else {
      // Otherwise the free space is the tail after replayEnd plus the head before replayStart; on
      // an empty ring this is the whole 2580.
      freeSpace = 2580 - replayEnd + replayStart;
    }
    // One more slot is reserved at the end of the packet for a copy of its length, which lets
    // playback find the start of the previous packet.
    packetLength++;
    // Drops the oldest packets until the new one fits with at least one slot to spare, so the
    // write position never lands on replayStart.
    while (freeSpace <= packetLength) {
      // The first short of the oldest packet is its length, so adding it skips that whole packet.
      freeSpace += replayRing[replayStart];
      replayStart += replayRing[replayStart];
      if (replayStart >= 2580) {
        replayStart -= 2580;
      }
    }
    // The length is written at both ends of the packet: forward playback reads the first slot,
    // backward playback the last.
    packetBuffer[0] = (short) packetLength;
    packetBuffer[packetLength - 1] = (short) packetLength;
    // Strictly less than 2580 keeps the packet in one piece; otherwise it is split. With replayEnd
    // 2570 and a 20-short packet, 10 shorts go at the end and 10 at the start, and replayEnd
    // becomes 10.
    if (replayEnd + packetLength < 2580) {
      System.arraycopy(packetBuffer, 0, replayRing, replayEnd,
          packetLength);
      replayEnd += packetLength;
    } else {
      // At exactly 2580 the whole packet still goes in the first copy, the second copies nothing,
      // and replayEnd becomes 0.
      int firstChunk = 2580 - replayEnd;
      System.arraycopy(packetBuffer, 0, replayRing, replayEnd, firstChunk);
      System.arraycopy(packetBuffer, firstChunk, replayRing, 0,
          packetLength - firstChunk);
      replayEnd = packetLength - firstChunk;
    }
    // From the first packet on, equal start and end indices mean the ring is full, not empty.
    replayWrapped = true;
  }

  /**
   * Key 0x0004, or autoAdvance for automatic play, moves one packet forward, and 0x0040 moves one
   * back. forceReplayDraw forces a draw with no key and is cleared afterwards. Returns true only when
   * stepping forward with no newer packet.
   */
  private static boolean playbackStep() {
    try {
      // Mask 0x0044 is the forward key 0x0004 together with the backward key 0x0040; without one
      // of them, autoAdvance or a forced draw, nothing is drawn.
      if (forceReplayDraw || autoAdvance ||
          isKeyPressed(0x0044) || isKeyDown(0x0044)) {
        ;
      } else {
        return false;
      }
      if (autoAdvance) {
        // Automatic playback busy-waits 80 ms per packet on top of the frame time.
        long waitEnd = System.currentTimeMillis() + 80;
        while (System.currentTimeMillis() < waitEnd) {}
      }
      if ( (!autoAdvance &&
          (isKeyPressed(0x0004) || isKeyDown(0x0004))) ||
          autoAdvance) {
        // A forced draw at the end still reads the packet at the cursor and moves the cursor.
        if (replayCursor == replayEnd && !forceReplayDraw) {
          return true;
        }
        // The packet length is the first short at the cursor.
        packetLength = replayRing[replayCursor];
        // Forced draws do not count as played packets, so stepping backward cannot go past what
        // was really played.
        if (!forceReplayDraw) {
          playedPackets++;
        }
        // A packet reaching the ring end is copied in two parts, mirroring how finishPacket stored
        // it.
        if (replayCursor + packetLength < 2580) {
          System.arraycopy(replayRing, replayCursor, packetBuffer, 0,
              packetLength);
        } else {
          int splitPoint = 2580 - replayCursor;
          System.arraycopy(replayRing, replayCursor, packetBuffer, 0,
              splitPoint);
          System.arraycopy(replayRing, 0, packetBuffer, splitPoint,
              packetLength - splitPoint);
        }
        // The cursor moves past the packet and wraps at 2580.
        replayCursor += packetLength;
        if (replayCursor >= 2580) {
          replayCursor -= 2580;
        }
      } else if ( (!autoAdvance &&
          (isKeyPressed(0x0040) ||
          isKeyDown(0x0040)))) {
        // Backward stepping stops at the oldest packet and at the first one played in this
        // session.
        if (replayCursor == replayStart) {
          return false;
        }
        if (playedPackets <= 0) {
          return false;
        }
        playedPackets--;
        // The short just before the cursor is the trailing length of the previous packet.
        int prevTail = replayCursor - 1;
        if (prevTail < 0) {
          prevTail += 2580;
        }
        packetLength = replayRing[prevTail];
        // If the previous packet starts before index 0, its head is at the end of the ring.
        if ( (replayCursor - packetLength) >= 0) {
          System.arraycopy(replayRing, (replayCursor - packetLength),
              packetBuffer, 0, packetLength);
        } else {
          // Here the packet's last replayCursor shorts are at the ring start and the rest are at
          // the ring end; both parts are copied into place in packetBuffer.
          System.arraycopy(replayRing, 0, packetBuffer,
              (packetLength - replayCursor),
              replayCursor);
          System.arraycopy(
              replayRing,
              (2580 - ( (packetLength - replayCursor))),
              packetBuffer, 0, ( (packetLength - replayCursor)));
        }
        replayCursor -= packetLength;
        if (replayCursor < 0) {
          replayCursor += 2580;
        }
      }
      // Slots 1 and 2 hold the camera position recorded with the packet.
      drawVisibleTiles(packetBuffer[1],
          packetBuffer[2]);
      // Entries are four shorts each, starting at slot 3 and stopping before the trailing length
      // slot.
      for (int i = 3; i < packetLength - 1; i += 4) {
        // The top byte is the sheet index and the low byte the draw mode, as packed by
        // writePacketEntry.
        int sheetIndex = packetBuffer[i] >> 8;
        int drawMode = packetBuffer[i] & 0x00FF;
        // Shifting right with sign restores negative positions, and bit 0 carries the mirror flag.
        int x = packetBuffer[i + 1] >> 1;
        int y = packetBuffer[i + 2] >> 1;
        boolean mirrorX = ( (packetBuffer[i + 1] & 1) == 1);
        boolean mirrorY = ( (packetBuffer[i + 2] & 1) == 1);
        short frame = packetBuffer[i + 3];
        // Each sheetIndex must be valid for Collision.sheets.
        Collision.sheets[sheetIndex].drawRegions(screenGraphics, x, y, mirrorX,
            mirrorY, frame, drawMode);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // The forced-draw request lasts for a single call, whatever branch ran.
    forceReplayDraw = false;
    return false;
  }

  private static void updateKeyEdges() {
    // Pressed means down now and not last frame, released means the reverse; called once at the
    // start of each frame, so each edge lasts exactly one frame.
    keyPressedMask = ~keyPrevMask & keyState;
    keyReleasedMask = keyPrevMask & ~keyState;
    keyPrevMask = keyState;
  }

  protected final void keyPressed(int keyCode) {
    // A key is accepted only while no other key is held, so a second key pressed with one already
    // down is ignored until the first is released.
    int mask = keyToMask(keyCode);
    if (keyState != 0) {
      return;
    }
    keyState = mask;
    // The slot is the mask's highest bit, so 0x2000 uses slot 13.
    int keyIndex = highestBit(mask);
    // The gap is in match frames, the time since this key was last pressed.
    keyPressGaps[keyIndex] = frameTime - keyPressFrames[keyIndex];
    keyPressFrames[keyIndex] = frameTime;
  }

  protected final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    // Only this key's bits are cleared; keyState returns to 0 once the held key is released.
    keyState &= ~mask;
  }

  public static boolean isKeyDown(int mask) {
    // Level check: true on every frame the key is held.
    if ( (keyState & mask) != 0) {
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
   * earlier for Control.KEY_5, or under 5 for other keys.
   */
  public static boolean isKeyTapped(int mask) {
    if (!isKeyPressed(mask)) {
      return false;
    }
    int keyIndex = highestBit(mask);
    if (mask == Control.KEY_5) {
      if (keyPressGaps[keyIndex] >= 12) {
        return false;
      }
    } else {
      if (keyPressGaps[keyIndex] >= 5) {
        return false;
      }
    }
    return true;
  }

  public static boolean wasAnyKeyPressed() {
    // 0x0FFF covers bits 0 to 11 and leaves out 0x1000 and 0x2000, the masks mapped from codes 7
    // and 6.
    return isKeyPressed(0x0FFF);
  }

  private static int keyToMask(int keyCode) {
    // Math.abs folds negative key codes into the same table, so -1 and 1 give the same mask. A
    // letter code and a small code share several masks: 116 and 1 both give 0x0001, and 102 and 3
    // both give 0x0040. Unlisted codes give 0.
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
    // Sets the fade to white and the background to black before a stage load.
    fadeLevel = 0xFFFFFF;
    backColor = 0;
  }

  private static void drawRadar() {
    // The radar panel is drawn centred near the bottom before the pitch lines are drawn on it.
    hudSprites.drawPartOffset(screenGraphics,
        123, 228, 45, 4);
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.setClip(0, 0, 320, 240);
    // Pitch outline, halfway line, two penalty boxes and the centre circle, centred on x 210 and y
    // 181.
    screenGraphics.drawRect(160 + 15, 154 + 5, (33 * 2) + 3, (22 * 2));
    screenGraphics.drawLine(160 + 50, 154 + 5, 160 + 50, 154 + 49);
    screenGraphics.drawRect(160 + 15, 164 + 5, 11, 25);
    screenGraphics.drawRect(160 + 74, 164 + 5, 11, 25);
    screenGraphics.drawArc(160 + 40, 166 + 5, 20, 20, 0, 360);
    // Away players come first, so home players and then the controlled player and the ball are
    // drawn over them.
    for (int i = 0; i < 11; i++) {
      Entity ent = GameState.awayTeam.players[i];
      if (ent == null) {
        continue;
      }
      // A world position becomes a radar dot by dropping the 8-bit fraction and dividing by 15, so
      // posX 15360 (60 units) lands 4 pixels right of centre at x 213.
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
    // Alternating colours make the controlled player's and ball's dots pulse every other frame.
    if (toggleBlink) {
      toggleBlink = false;
      screenGraphics.setColor(0xFFDC86);
    } else {
      toggleBlink = true;
      screenGraphics.setColor(0xE99E3E);
    }
    // Control.activePlayer must be set, since its position is read without a null check.
    Entity controlled = Control.activePlayer;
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

  private static int readInt(byte[] src, int offset) {
    // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
    return (src[offset] & 0xff) << 24
        | (src[offset + 1] & 0xff) << 16
        | (src[offset + 2] & 0xff) << 8
        | (src[offset + 3] & 0xff);
  }

  static short readShort(byte[] src, int offset) {
    // Big-endian and sign-extended through the short cast, so 0xFF 0xFE gives -2.
    return (short) ( (src[offset] & 0xff) << 8 | (src[offset + 1] & 0xff));
  }

  private static int readIntLittle(byte[] src, int offset) {
    // Little-endian: bytes 0x02 0x01 0x00 0x00 give 258.
    return (src[offset + 3] & 0xff) << 24
        | (src[offset + 2] & 0xff) << 16
        | (src[offset + 1] & 0xff) << 8
        | (src[offset] & 0xff);
  }

  /**
   * Binary search for the index of the highest set bit: 0x0100 gives 8 and 0x2000 gives 13. Both 0
   * and 1 give 0, and negative values also give 0.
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

  static int clamp(int value, int min, int max) {
    // max is checked before min, so with max below min every value above max returns max.
    if (value > max) {
      return max;
    }
    if (value < min) {
      return min;
    }
    return value;
  }

  static int randomInRange(int a, int b) {
    // The range is inclusive and the bounds may come in either order: (1, 100) and (100, 1) both
    // return 1 to 100.
    if (b == a) {
      return a;
    }
    if (b < a) {
      int higher = a;
      a = b;
      b = higher;
    }
    return Math.abs(rng.nextInt()) % (b - a + 1) + a;
  }

  static int approxDistance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int minVal = dx > dy ? dy : dx;
    // Octagon estimate of the length, equal to the larger axis plus 3/8 of the smaller. (300, 400)
    // gives 700 - 150 - 75 + 37 = 512 against a true 500, and a single-axis vector is exact.
    return (dx + dy) - (minVal >> 1) - (minVal >> 2) + (minVal >> 3);
  }

  static int approxMagnitude(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    // Squares are kept in 8.8 fixed point by dropping 8 bits from one factor, so (768, 1024),
    // which is (3.0, 4.0), gives 6400 (25.0) and a root of 1280 (5.0).
    return integerSqrt( (dx >> 8) * dx + (dy >> 8) * dy);
  }

  static int scaledDistance(int x, int y) {
    // Both inputs are mixed linearly with the ratios shown, the second result is doubled, and the
    // length is then estimated with approxDistance.
    return approxDistance( (x * 1584) / 1056 + (y * 1104) / 672,
        ( (x * -529) / 1056 + (y * 370) / 672) << 1);
  }

  static boolean crossesLine(int px, int py,
      int ax, int ay,
      int bx, int by) {
    // d is A minus B, and the two sums are d·(A−P) and d·(B−P).
    int dx = ax - bx;
    int dy = ay - by;
    int offset = bx * px - ax * px + by * py - ay * py;
    // True when P's projection onto line AB falls between A and B, because the two dot products
    // then differ in sign. With A (0,0), B (10,0) and P (5,3) the values are 50 and -50, so the
    // result is true.
    return dx * ax + dy * ay + offset > 0 ^ dx * bx + dy * by + offset > 0;
  }

  static boolean isPointNearSegment(int px, int py,
      int ax, int ay,
      int bx, int by,
      int tolerance) {
    // A point equal to either endpoint counts as near, whatever the tolerance.
    if ( (px == ax && py == ay) || (px == bx && py == by)) {
      return true;
    }
    int dx = ax - bx;
    int dy = ay - by;
    int offset = bx * px - ax * px + by * py - ay * py;
    if ((dx * ax + dy * ay + offset > 0) ^ (dx * bx + dy * by + offset > 0)) {
      // The cross term is twice the area of triangle ABP, which equals the distance from P to the
      // line times the length of AB, so this tests distance ≤ tolerance using approxDistance for
      // that length.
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
    // Zero returns at once, since the loop divides by the guess.
    if (value == 0) {
      return 0;
    }
    int guess = value;
    int delta = 0;
    while (true) {
      // Newton step for an 8.8 root: the quotient is shifted back up by 8. For 6400 the guesses go
      // 6400, 3328, 1792, 1280, 1280, so the result is 1280.
      int newGuess = (guess + ( (value / guess) << 8)) >> 1;
      delta = guess >= newGuess ? guess - newGuess : newGuess - guess;
      // Stops once two successive guesses differ by less than one whole unit and returns the older
      // guess.
      if (delta < 256) {
        return guess;
      }
      guess = newGuess;
    }
  }

  static void reportError(String message) {
    try {
      // Throws and catches at once only to print a stack trace showing the caller; execution then
      // carries on.
      throw new Exception(message);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void loadTiles() {
    try {
      // The resource name is resolved through the String class, so it is an absolute path in the
      // application's resources.
      DataInputStream stream = new DataInputStream("/fo".getClass().
          getResourceAsStream("/fo"));
      mapRows = stream.readByte();
      saveBuffer = new byte[mapRows * 67];
      for (int i = 0; i < saveBuffer.length; i++) {
        // 255 minus a signed byte, cut back to a byte, equals its bitwise complement: 5 becomes
        // 250, stored as -6.
        saveBuffer[i] = (byte) (255 - stream.readByte());
      }
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static void incrementTeamStat(int side, int statIndex) {
    // side is 0 or 1 and statIndex must be below statCount.
    teamStats[side][statIndex]++;
  }

  static void recordGoal(int scoringSide) {
    Footballer scorer;
    // The scorer is the penalty taker in penalty mode, otherwise the current owner, otherwise the
    // last player to touch the ball.
    if (matchPeriod == 99) {
      scorer = PenaltyMode.taker;
    } else if (Footballer.ballOwner != null) {
      scorer = Footballer.ballOwner;
    } else {
      scorer = Footballer.lastToucher;
    }
    // This runs after the score is raised, so a 2-1 score gives index 2 and uses bytes 10 to 14.
    int nextIndex = GameState.homeTeam.score +
        GameState.awayTeam.score - 1;
    // Goals past the 100th are not logged, but the momentum change below is skipped as well.
    if (nextIndex >= 100) {
      return;
    }
    // Byte 0 is the scoring side, byte 1 the scorer's id, byte 2 the scorer's team side, byte 3
    // the minute, and byte 4 the second.
    eventBuffer[nextIndex * 5] = (byte) scoringSide;
    eventBuffer[nextIndex * 5 + 2] = (byte) scorer.team.side;
    if (matchPeriod == 3 || matchPeriod == 4) {
      // Periods 3 and 4 add 90 to the minute; penalty mode stores -1, or -2 when shootoutMode is
      // set.
      eventBuffer[nextIndex * 5 + 3] = (byte) (minutes + 90);
    } else if (matchPeriod == 99) {
      if (shootoutMode) {
        eventBuffer[nextIndex * 5 + 3] = -2;
      } else {
        eventBuffer[nextIndex * 5 + 3] = -1;
      }
    } else {
      eventBuffer[nextIndex * 5 + 3] = (byte) minutes;
    }
    eventBuffer[nextIndex * 5 + 4] = (byte) seconds;
    // For the home side the scorer's roster row is found by name and its byte 8, the player index,
    // is stored; the away side stores its unit index directly.
    if (scorer.team.side == 0) {
      for (int i = 0; i < 32; i++) {
        // Compares references, so the unit name must be the very String object held in
        // playerNames[0].
        if (unitNames[scorer.unitIndex] == playerNames[0][i]) {
          eventBuffer[nextIndex * 5 + 1] = playerData[ (i * 10) + 8];
          break;
        }
      }
    } else {
      eventBuffer[nextIndex * 5 + 1] = (byte) scorer.unitIndex;
    }
    // The momentum change goes to lastToucher, who may differ from the scorer: +5 when the scoring
    // side is the scorer's own, -5 otherwise.
    if (scoringSide == scorer.team.side) {
      Footballer.lastToucher.momentum += 5;
    } else {
      Footballer.lastToucher.momentum -= 5;
    }
  }

  private static void loadDatabase() {
    dataBlock = new byte[19000];
    // Fills up to the 19000 bytes of the buffer; readResource prints and returns -1 on failure.
    readResource("/db.bin", dataBlock);
  }

private static void initSlot(int slot, int teamId, int variant) {
	// Example: team 2 starts at 64, its strength byte is at 77 and its roster page short at 78.
	int pos = 32 + teamId * 16; // 16-byte record of team teamId in the data block

	// The skips reach byte 13 of the 16-byte record: 2 + 1 + 3 + 7 single bytes.
	pos += 2;
	pos += 1;
	// The team name comes from the text table, not from the record.
	teamNames[slot] = GameText.nationNames[teamId]; //名字
	pos += 3;
	pos += 1;
	pos += 1;
	pos += 1;
	pos += 1;
	pos += 1;
	pos += 1;
	pos += 1;

	// The strength byte is kept for the slot and applied to that side's team at once.
	if (slot == 0) {
		homeStrength = dataBlock[pos++];
		GameState.homeTeam.applyStat(homeStrength);
	} else {
		awayStrength = dataBlock[pos++];
		GameState.awayTeam.applyStat(awayStrength);
	}

	// Team 55, and team 47 as the away side in mode 6, get lineKinds -1 or -2 by variant. Their
	// cells are owned by the slot number instead of the team id.
	if (teamId == 55 || (gameType == 6 && teamId == 47 && slot == 1)) {
		// variant 0 gives -1, and any other value gives -2.
		if (variant == 0)
			lineKinds[slot] = -1;
		else {
			lineKinds[slot] = -2;
		}
	} else {
		lineKinds[slot] = (byte) teamId;
	}

	// The big-endian short after the strength byte is the page where this team's 32 player entries
	// begin.
	loadPageData(slot, readShort(dataBlock, pos));

	// Each value is 3 minus one 2-bit field of the entry, from the top pair of the low byte down
	// to the bottom pair.
	tileFlags[slot][0] = (byte) (3 - (bitTable[teamId] >> 6 & 0x03));
	tileFlags[slot][1] = (byte) (3 - (bitTable[teamId] >> 4 & 0x03));
	tileFlags[slot][2] = (byte) (3 - (bitTable[teamId] >> 2 & 0x03));
	tileFlags[slot][3] = (byte) (3 - (bitTable[teamId] & 0x03));

	// Byte 9 of every player is overwritten after loadPageData filled it, so it ends as the team
	// id, or the slot number for the two special teams.
	for (int j = 0; j < 32; ++j) {
		// i is byte 9 of player j's cell in this slot's 320-byte half.
		int i = slot * 320 + j * 10 + 9;
		if (teamId == 55 || (gameType == 6 && teamId == 47 && slot == 1)) {
			playerData[i] = (byte) slot;
		} else {
			playerData[i] = (byte) teamId;
		}
	}

}

private static void loadPageData(int slot, int page) {

	for (int player = 0; player < 32; ++player) {
		// Each player uses ten bytes in this slot's half of playerData.
		int cellBase = slot * 320 + player * 10;
		// Entries start 6 bytes apart from offset 544, and page counts from 1, so page 1 begins at
		// 544.
		int pos = 544 + 6 * (page + player - 1);
		// The entry starts with a name offset (a big-endian short) and a length byte, resolved by
		// readString.
		short nameOffset = readShort(dataBlock, pos);
		pos += 2;
		byte nameLength = dataBlock[pos];
		pos++;
		playerNames[slot][player] = readString(nameOffset, nameLength);
		// The entry's flags byte fills two cells: its low 2 bits go to byte 7, the label index
		// used by drawRosterMenu, and the whole byte to byte 9, which initSlot later overwrites.
		playerData[cellBase + 7] = (byte) (dataBlock[pos] & 0x03);
		playerData[cellBase + 9] = dataBlock[pos];
		pos++;
		// The packed byte is read signed, but each field is masked to 2 bits, so the sign does not
		// leak into the values.
		short packed = dataBlock[pos];
		// Bytes 0 to 3 get 3 minus each 2-bit field, lowest pair first.
		playerData[cellBase + 0] = (byte) (3 - (packed >> 0x00 & 0x03));
		playerData[cellBase + 1] = (byte) (3 - (packed >> 0x02 & 0x03));
		playerData[cellBase + 2] = (byte) (3 - (packed >> 0x04 & 0x03));
		playerData[cellBase + 3] = (byte) (3 - (packed >> 0x06 & 0x03));

		// On the team-select and save menus, and while scrollActive is set, byte 4 of each player
		// is re-rolled.
		if (subState == 103 || subState == 110 || scrollActive) {
			randomizeFlag(slot, player);
		}
		pos++;
		// Bytes 5 and 6 are copied raw from the two bytes that follow the packed byte.
		playerData[cellBase + 5] = dataBlock[pos];
		pos++;
		playerData[cellBase + 6] = dataBlock[pos];
		// Byte 8 keeps the roster index, which recordGoal reports for home scorers.
		playerData[cellBase + 8] = (byte) player;
	}

}

private static void randomizeFlag(int slot, int player) {
	// Rolls 1 to 50 give 1, 51 to 70 give 0, and 71 to 100 give 2, so 50%, 20% and 30%.
	int cellBase = slot * 320 + player * 10;
	int roll;
	if ((roll = randomInRange(1, 100)) <= 50)
		playerData[cellBase + 4] = 1;
	else if (roll <= 70)
		playerData[cellBase + 4] = 0;
	else
		playerData[cellBase + 4] = 2;
}

private static int readResource(String resPath, byte[] outBuf) {
	InputStream in = null;
	int length = -1;
	try {
		in = resPath.getClass().getResourceAsStream(resPath);
		// One read call fills at most outBuf.length bytes and returns the count read.
		length = in.read(outBuf);
		in.close();
	} catch (Exception e) {
		e.printStackTrace();
		length = -1;
	}
	return length;
}

private static String readString(int offset, int length) {
	char[] buf = new char[length];
	for (int i = 0; i < length; i++) {
		// Names are stored one byte per character from offset 5152 of dataBlock, with each byte
		// masked to 0..255.
		buf[i] = (char) (0xff & dataBlock[offset + 5152 + i]);
	}
	return new String(buf);
}

// "/so" holds a clip count, an offset table and the clips; bit j of clipMask keeps clip j
private static void loadSounds(int clipMask) {

	try {
		// The current player is released before the clips it may be playing from are dropped.
		if (!(musicPlayer == null)) {
			stopSound();
		}
		soundClips = null;
		DataInputStream stream = new DataInputStream("/so".getClass()
				.getResourceAsStream("/so"));
		byte[] header = new byte[4];
		stream.readFully(header);
		// The first four bytes are the offset-table entry count, little-endian; there is one clip
		// fewer than entries.
		int i = readIntLittle(header, 0);
		byte[] offsetTable = new byte[i * 4];
		stream.readFully(offsetTable, 0, i * 4);
		soundClips = new byte[i - 1][];
		i--;
		for (int j = 0; j < i; j++) {
			// A clip's length is the difference between neighbouring offsets.
			int clipLength = readIntLittle(offsetTable, (j + 1) * 4)
					- readIntLittle(offsetTable, j * 4);
			byte[] clip = new byte[clipLength];
			// Every clip is read to keep the stream in step, even those the mask drops.
			stream.readFully(clip, 0, clipLength);
			// Mask 3072 keeps clips 10 and 11 and mask 2047 keeps clips 0 to 10.
			if ((clipMask & 1 << j) != 0) {
				soundClips[j] = clip;
			}
		}
		stream.close();
	} catch (Exception exception) {
		System.out.println("异常");
	}
}

public static void playSound(int soundId) {
	// Sounds 1, 2 and 10 are never played, and nothing plays while soundOn is false.
	if (soundId == 1 || soundId == 2 || soundId == 10) {
		return;
	}
	if (soundOn == false) {
		return;
	}
	// soundId must index soundClips; after loadSounds(3072) only clips 10 and 11 exist, and 10 is
	// filtered above, so only 11 plays.
	if (soundClips[soundId] == null) {
		return;
	}
	if (soundId == 10 && currentSound == 11 && musicPlayer != null &&
			musicPlayer.getState() == Player.STARTED) {
		return;
	}
	try {
		// Any sound already playing is stopped first, so one player exists at a time.
		stopSound();
		ByteArrayInputStream stream = new ByteArrayInputStream(soundClips[soundId]);
		// Ids below 5 are WAV clips and the rest MIDI.
		String contentType = (soundId < 5) ? "audio/x-wav" : "audio/midi";
		musicPlayer = Manager.createPlayer(stream, contentType);
		stream.close();
		// currentSound is remembered so the pause and resume screens can restart it.
		currentSound = soundId;
		System.out.println(new StringBuffer().append("soundID").append(soundId).toString());
		musicPlayer.realize();
		// Clip 11 loops 100 times and clip 5 five times; the others play once.
		if (soundId == 11) {
			musicPlayer.setLoopCount(100);
		} else if (soundId == 5) {
			musicPlayer.setLoopCount(5);
		}
		musicPlayer.start();
	} catch (Exception exception) {
		System.out.println("playSound方法异常");
		exception.printStackTrace();
	}
}

private static void stopSound() {

	try {
		if (musicPlayer != null) {
			// The player is stopped, its resources released and the player closed, so no native
			// media resources stay held.
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}
	} catch (Exception exception) {
		System.out.println("异常");
	}
}

private static void drawWrappedText(Graphics g, int textId, int x, int y, int colorIndex,
		int lineLength) {

	// Texts no longer than lineLength are drawn in one call with the small font, left-aligned.
	int textLength = GameText.messageTexts[textId].length();
	if (textLength <= lineLength) {
		drawColoredText(g, GameText.messageTexts[textId], x, y, 1, 0, colorIndex);
	} else {
		// Counts chunks of lineLength characters. Example: 25 characters with lineLength = 10 give 3
		// lines, 0-10, 10-20 and 20-25. Exactly 20 characters also give 3 lines, the last one empty.
		// lineLength must be above 0 or the loop never ends.
		int lineCount = 0;
		int k = 0;
		do {
			k += lineLength;
			lineCount++;
		} while (k <= textLength);
		String lines[] = new String[lineCount];
		for (int line = 0; line < lineCount; line++) {
			int start = line * lineLength;
			int end = (line * lineLength) + lineLength;
			lines[line] = GameText.messageTexts[textId].substring(start,
					(end > textLength ? textLength : end));
			// Lines sit 16 pixels apart.
			drawColoredText(g, lines[line], x, y + (line * 16), 1, 0, colorIndex);
		}
	}
	// Restores the full clip for the next drawing call.
	g.setClip(0, 0, 320, 240);

}

private static void drawStateScreen() {
	System.gc();
	try {
		// Frame 1 frees all loaded resources, and from frame 14 onward the state moves to the
		// photo screen, state 11.
		switch (stateFrames) {
		case 0:
			break;

		case 1:
			unloadAllResources();
			break;
		case 2:
			break;

		default:
			if (stateFrames > 7 && stateFrames > 13) {
				setGameState(11);
			}
			break;
		}
	} catch (Throwable throwable) {
		System.out.println("异常");
	}
	if (stateFrames == 0)
		return;

	// From the first frame on, the gradient and a progress meter of stateFrames + 1 out of 8 are
	// drawn.
	drawGradientBackground(20, 156, 20, 254, 0xfe, 0);
	drawRateMeterA(stateFrames + 1, 8);
	if (stateFrames == 2)
		drawRateMeterA(stateFrames + 1, 8);
}

private static void drawPhotoScreen(Graphics graphics) {
	byte step;

	step = 1;

	// Mask 0x2144 covers keys 0x0004, 0x0040, 0x0100 and 0x2000; any of them moves to the next
	// photo.
	if (isKeyPressed(0x2144)) {
		// Key 0x0040 steps by 17, which is one back modulo 18, so photo 0 goes to 17.
		if (isKeyPressed(64))
			step = 17;
		photoIndex += step;
		photoIndex %= 18;
		needsRedraw = true;

	} else if (isKeyPressed(4096)) {
		// Mask 4096 leaves through the menu loader, back to the main menu.
		menuScreen = 101;
		random.nextInt();
		setGameState(5);
		return;
	}

	// Locked photos show their number and a note; for unlocked ones this method draws nothing and
	// only clears the redraw flag.
	if (photoFlags[photoIndex] == 0) {
		fillScreen(0xffffff);
		drawColoredText(graphics,
				new StringBuffer().append("Photo ").append(photoIndex + 1)
						.toString(),
				160, 120, 1, 1, 2);
		drawColoredText(graphics, texts[102], 160, 140, 1, 1, 2);
		needsRedraw = false;
	} else if (needsRedraw) {

		needsRedraw = false;
	}

}

/**
 * Plays homeCard against awayCard, logs [homeCard, awayCard, homeCard goals, awayCard goals] in
 * fixtures, and adds the goal difference to the big-endian short at bytes 5-6 of each card.
 * Returns 3, 2 or 1 for a win, draw or loss of homeCard. When userTeam plays, the real match
 * score is used instead of a simulation.
 */
private static byte playMatch(int homeCard, int awayCard) {

	int weakerGoals;
	// When the user's card plays, the real match score replaces the simulation and matchResult is
	// returned from the user's side.
	if (homeCard == userTeam) {
		fixtures[fixtureIndex * 4] = (byte) homeCard;
		fixtures[fixtureIndex * 4 + 1] = (byte) awayCard;
		fixtures[fixtureIndex * 4 + 2] = (byte) GameState.homeTeam.score;
		fixtures[fixtureIndex * 4 + 3] = (byte) GameState.awayTeam.score;
		fixtureIndex++;
		// readShort sign-extends, so negative goal differences survive the update.
		short val = readShort(standings[homeCard], 5);
		val = (short) (val + (GameState.homeTeam.score - GameState.awayTeam.score));
		standings[homeCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[homeCard][6] = (byte) (val & 0xff);
		val = readShort(standings[awayCard], 5);
		val = (short) (val + (GameState.awayTeam.score - GameState.homeTeam.score));
		standings[awayCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[awayCard][6] = (byte) (val & 0xff);
		return matchResult;
	} else if (awayCard == userTeam) {
		// Goals are stored in card order, so byte 2 is the home card's goals even though the user
		// played as the home team.
		fixtures[fixtureIndex * 4 + 1] = (byte) awayCard;
		fixtures[fixtureIndex * 4] = (byte) homeCard;
		fixtures[fixtureIndex * 4 + 3] = (byte) GameState.homeTeam.score;
		fixtures[fixtureIndex * 4 + 2] = (byte) GameState.awayTeam.score;
		fixtureIndex++;

		int val = readShort(standings[homeCard], 5);
		val = val + (GameState.awayTeam.score - GameState.homeTeam.score);
		standings[homeCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[homeCard][6] = (byte) (val & 0xff);
		val = readShort(standings[awayCard], 5);
		val = val + (GameState.homeTeam.score - GameState.awayTeam.score);
		standings[awayCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[awayCard][6] = (byte) (val & 0xff);
		// userTeam is the second side here, so the result is mirrored: 3 becomes 1, 1 becomes 3,
		// and 2 stays.
		return (byte) (4 - matchResult);
	}

	int strengths[] = new int[2];
	// Column 0 of standings is the card's strength for the simulation.
	strengths[0] = standings[homeCard][0];
	/*现在的能力*/
	strengths[1] = standings[awayCard][0];
	int averageStrength = (strengths[0] + strengths[1]) / 2;

	/*开局初步取好领先者id*/
	byte stronger;
	// On equal strength the home card counts as the stronger.
	if (strengths[0] >= strengths[1])
		stronger = 0;
	else
		stronger = 1;

	/*差比能力差*/
	int strongerGoals = (strengths[stronger] - averageStrength) / 10;
	// A zero margin becomes 1, so the stronger card always has at least one goal before the random
	// part.
	if (strongerGoals == 0)
		strongerGoals = 1;
	strongerGoals += randomInRange(0, 2);
	if (strongerGoals < 0)
		strongerGoals = 0;

	// In knockout rounds (roundIndex above 2) a level score gives the stronger side one more
	// goal, so simulated ties are never drawn. Example: strengths 80 and 60 give averageStrength
	// 70 and a base margin of 1 before the random 0..2 is added.
	weakerGoals = randomInRange(0, 2);
	// Example: strengths 80 and 60 give an average of 70 and a base margin of 1 before the random
	// 0..2 is added.
	if (roundIndex > 2 && weakerGoals == strongerGoals)
		strongerGoals++;
	// Goal difference and fixture goals are written from the stronger card's side, and the result
	// is returned from the home card's side.
	if (stronger == 0) {
		int val = readShort(standings[homeCard], 5);
		val = val + (strongerGoals - weakerGoals);
		standings[homeCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[homeCard][6] = (byte) (val & 0xff);
		val = readShort(standings[awayCard], 5);
		val = val + (weakerGoals - strongerGoals);
		standings[awayCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[awayCard][6] = (byte) (val & 0xff);
		fixtures[fixtureIndex * 4] = (byte) homeCard;
		fixtures[fixtureIndex * 4 + 1] = (byte) awayCard;
		fixtures[fixtureIndex * 4 + 2] = (byte) strongerGoals;
		fixtures[fixtureIndex * 4 + 3] = (byte) weakerGoals;
		fixtureIndex++;
		// With the home card stronger, more goals is a home win (3).
		if (strongerGoals > weakerGoals)
			return 3;
		if (strongerGoals == weakerGoals)
			return 2;
		else
			return 1;
	} else {
		int val = readShort(standings[awayCard], 5);
		val = val + (strongerGoals - weakerGoals);
		standings[awayCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[awayCard][6] = (byte) (val & 0xff);
		val = readShort(standings[homeCard], 5);
		val = val + (weakerGoals - strongerGoals);
		standings[homeCard][5] = (byte) ((val & 0xff00) >> 8);
		standings[homeCard][6] = (byte) (val & 0xff);
		fixtures[fixtureIndex * 4] = (byte) homeCard;
		fixtures[fixtureIndex * 4 + 1] = (byte) awayCard;
		fixtures[fixtureIndex * 4 + 2] = (byte) weakerGoals;
		fixtures[fixtureIndex * 4 + 3] = (byte) strongerGoals;
		fixtureIndex++;
		// With the away card stronger, its win is a home loss (1).
		if (strongerGoals > weakerGoals)
			return 1;
		if (strongerGoals == weakerGoals)
			return 2;
		else
			return 3;
	}
}

private static void playCupRound() {

	// Fixtures restart at index 0 and every byte is cleared to -1 before the round is played.
	fixtureIndex = 0;

	for (int i = 0; i < 64; ++i)
		fixtures[i] = -1;

	if (roundIndex < 3) {

		// Each group of four plays two matches per round. Round 0 pairs 0-1 and 2-3, round 1 pairs
		// 0-2 and 1-3, and round 2 pairs 0-3 and 1-2, so every pair in a group meets once.
		for (int group = 0; group < (teamCount / 4); ++group) {

			byte result = playMatch(group * 4, group * 4 + roundIndex + 1);
			// result is 3, 2 or 1 from the first card's side, so index 5 - result hits wins [2],
			// draws [3] or losses [4], and 1 + result gives the opponent the opposite column. A
			// result outside 1..3 would overwrite points or goal difference.
			standings[group * 4][5 - result]++;
			// Column 1 + result gives the opponent the mirror counter: a home win bumps losses in
			// column 4.
			standings[group * 4 + roundIndex + 1][1 + result]++;
			if (result == 3) {
				standings[group * 4][1] += 3;
			} else if (result == 2) {
				standings[group * 4][1]++;
				standings[group * 4 + roundIndex + 1][1]++;
			} else {
				standings[group * 4 + roundIndex + 1][1] += 3;
			}
			result = playMatch(group * 4 + (4 - roundIndex) / 2, group * 4 + 3 -
					roundIndex / 2);
			standings[group * 4 + (4 - roundIndex) / 2][5 - result]++;
			standings[group * 4 + 3 - roundIndex / 2][1 + result]++;

			if (result == 3) {
				standings[group * 4 + (4 - roundIndex) / 2][1] += 3;
			} else if (result == 2) {
				standings[group * 4 + (4 - roundIndex) / 2][1]++;
				standings[group * 4 + 3 - roundIndex / 2][1]++;
			} else {
				standings[group * 4 + 3 - roundIndex / 2][1] += 3;
			}
		}

		// After the third group round, each group is ranked and its top two cards enter the
		// bracket.
		if (roundIndex == 2) {

			for (int group = 0; group < (teamCount / 4); ++group) {
				byte[] points = new byte[4];
				short[] goalDiffs = new short[4];
				for (int slot = 0; slot < 4; ++slot) {
					points[slot] = standings[group * 4 + slot][1];
					goalDiffs[slot] = readShort(standings[group * 4 + slot], 5);
				}
				byte[] order = new byte[] {
						0, 1, 2, 3};
				// sort the group by points, then by goal difference
				for (int first = 0; first < 4; ++first)
					for (int second = first + 1; second < 4; ++second) {
						// Pairs are swapped only when the second card has more points, or equal
						// points and a better goal difference; points, order and goal difference
						// move together.
						if (points[first] >= points[second] &&
								(points[first] != points[second] || goalDiffs[first] >= goalDiffs[second]))
							continue;
						byte swap = points[first];
						points[first] = points[second];
						points[second] = swap;
						swap = order[first];
						order[first] = order[second];
						order[second] = swap;
						short swapDiff = goalDiffs[first];
						goalDiffs[first] = goalDiffs[second];
						goalDiffs[second] = swapDiff;
					}

				// On a full tie with the second-placed card, userTeam is moved up to second. Only
				// order changes, not the points. knockedOut ends false only when
				// userTeam finishes in the top two.
				if (group * 4 <= userTeam && userTeam <= (group * 4 + 3)) {
					if (order[3] + group * 4 == userTeam) {
						if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
							byte swap = order[3];
							order[3] = order[1];
							order[1] = swap;
						}
					} else if (order[2] + group * 4 == userTeam) {
						if (points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
							byte swap = order[2];
							order[2] = order[1];
							order[1] = swap;
						}
					}
					if (order[0] + group * 4 == userTeam ||
							order[1] + group * 4 == userTeam) {
						knockedOut = false;
					} else {
						knockedOut = true;
					}
				}

				// The winner goes to slot 2g and the runner-up to 2g + 1 in the bracket half
				// picked by leagueId parity.
				bracket[(leagueId % 2) * 16 + group * 2] = (byte) (order[0] +
						group *
								4);
				bracket[(leagueId % 2) * 16 + group * 2 + 1] =
						(byte) (order[1] + group * 4);
			}

			// Swaps the runners-up of neighbouring groups, so each pair in bracket becomes one
			// group's winner against the other group's runner-up.
			for (int i = 0; i < (teamCount / 8); ++i) {
				// With 32 cards the offset teamCount / 16 is 2, so slots 4i + 1 and 4i + 3 swap
				// and the pairs become group A's winner against group B's runner-up and the other
				// way round.
				byte runnerUp = bracket[(leagueId % 2) * 16 + i * 4 + 1];
				bracket[(leagueId % 2) * 16 + i * 4 + 1] = bracket[(
						leagueId % 2) * 16 + i * 4 + (teamCount / 16) + 1];
				bracket[(leagueId % 2) * 16 + i * 4 + (teamCount / 16) + 1] =
						runnerUp;
			}
		}
	} else if (roundIndex < 7) {

		knockedOut = true;
		// Rounds 3 to 6 play 8, 4, 2 and 1 matches, and the winners go to the next level at
		// offsets[roundIndex - 2]. Any result other than 3 sends the second card through. knockedOut
		// ends false only if teamIds[0] advances.
		for (int i = 0; i < power(2, 6 - roundIndex); i++) {
			// Round 3 plays 2^3 = 8 matches, reading bracket slots 0 to 15 and writing the winners
			// to 16 to 23.
			if (playMatch(bracket[roundOffsets[roundIndex - 3] + i * 2],
					bracket[roundOffsets[roundIndex - 3] + i * 2 +
							1]) == 3) {
				bracket[roundOffsets[roundIndex - 2] + i] =
						bracket[roundOffsets[roundIndex - 3] + i * 2];
				if (bracket[roundOffsets[roundIndex - 3] + i * 2] ==
						teamIds[0])
					knockedOut = false;
			} else {
				bracket[roundOffsets[roundIndex - 2] + i] =
						bracket[roundOffsets[roundIndex - 3] + i * 2 + 1];
				if (bracket[roundOffsets[roundIndex - 3] + i * 2 + 1] ==
						teamIds[0])
					knockedOut = false;
			}
		}
	}
}

// Lists this round's pairings without playing them and finds the opponent of teamIds[0]
private static void listCupFixtures() {

	// fixtureIndex and all fixtures are reset, so only this round's pairings are listed.
	fixtureIndex = 0;
	for (int i = 0; i < 64; i++) {
		fixtures[i] = -1;
	}
	if (
			roundIndex < 3) {
		// Group rounds list the same two pairings per group as playCupRound, with goals left at
		// -1.
		for (int i = 0; i < (teamCount >> 2); i++) {
			fixtures[(fixtureIndex << 2) + 0] = (byte) (i << 2);
			fixtures[(fixtureIndex << 2) + 1] =
					(byte) ((i << 2) + roundIndex + 1);
			fixtureIndex++;
			fixtures[(fixtureIndex << 2) + 0] =
					(byte) ((i << 2) + ((4 - roundIndex) / 2));
			fixtures[(fixtureIndex << 2) + 1] =
					(byte) ((i << 2) + 3 - (roundIndex / 2));
			fixtureIndex++;
		}

		// Scans the teamCount / 2 matches just listed. The first one that holds teamIds[0]
		// gives its opponent.
		for (int i = 0; i < (teamCount >> 1); i++) {
			if (fixtures[i << 2] == teamIds[0]) {
				teamIds[1] = fixtures[(i << 2) + 1];
				return;
			} else if (fixtures[(i << 2) + 1] == teamIds[0]) {
				teamIds[1] = fixtures[(i << 2) + 0];
				return;
			}
		}
	} else if (
			roundIndex < 7) {
		// Knockout rounds list the pairs of the current bracket level, and the opponent of
		// teamIds[0] is recorded as each pair is written.
		for (int i = 0; i < power(2, 6 - roundIndex); i++) {
			fixtures[(fixtureIndex << 2) + 0] =
					bracket[roundOffsets[roundIndex - 3] + i * 2];
			fixtures[(fixtureIndex << 2) + 1] =
					bracket[roundOffsets[roundIndex - 3] + i * 2 + 1];
			if (fixtures[(fixtureIndex << 2) + 0] == teamIds[0]) {
				teamIds[1] = fixtures[(fixtureIndex << 2) + 1];
			} else if (fixtures[(fixtureIndex << 2) + 1] == teamIds[0]) {
				teamIds[1] = fixtures[(fixtureIndex << 2) + 0];
			}
			fixtureIndex++;
		}
	}
}

// base raised to the power exponent
private static int power(int base, int exponent) {
	// Returns 1 when exponent is 0 or negative.
	int result = 1;
	// Example: power(2, 3) multiplies three times and gives 8.
	for (int k = 0; k < exponent; k++)
		result *= base;
	return result;
}

    /**
     * Clears all seven stat columns of every slot; an owner of -1 marks the slot as unassigned,
     * and roundIndex restarts at 0.
     */
    private static void resetSlots()
    {
        // The loop uses standings.length for bracket too, so both arrays must have at least 32
        // entries.
        roundIndex = 0;
        for (int i = 0; i < standings.length; i++)
        {
            for (int j = 0; j < 7; j++) standings[i][j] = 0;
            bracket[i] = -1;
        }
    }

    /**
     * Draws a standings table: slots are ranked by the points in column 1, with ties broken by the
     * short at offset 5. In competitionType 1 only the four slots of group menuSelection are ranked; e.g.
     * menuSelection 2 covers slots 8 to 11.
     */
    private static void drawRanking()
    {
        // competitionType 1 ranks one group of four; otherwise every card from 0 to teamCount - 1
        // is ranked.
        int rankedCount = competitionType == 1 ? 4 : teamCount;
        byte[] order = new byte[rankedCount];
        for (byte k = 0; k < rankedCount; k++) order[k] = k;

        byte[] points = new byte[rankedCount];
        short[] goalDiffs = new short[rankedCount];

        if (competitionType == 1)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                points[slot] = standings[(menuSelection * 4 + slot)][1];
                goalDiffs[slot] = readShort(standings[(menuSelection * 4 + slot)], 5);
            }
        }
        else
        {
            for (int slot = 0; slot < rankedCount; slot++)
            {
                points[slot] = standings[slot][1];
                goalDiffs[slot] = readShort(standings[slot], 5);
            }
        }

        // Sort descending by column 1, ties broken by the short stored at offset 5
        for (int slot = 0; slot < rankedCount; slot++)
        {
            for (int other = slot + 1; other < rankedCount; other++)
            {
                // The same ordering rule as playCupRound's group sort, so this table matches the
                // cards that qualified.
                if (points[slot] < points[other] || (points[slot] == points[other] && goalDiffs[slot] < goalDiffs[other]))
                {
                    byte tmpPoints = points[slot];
                    points[slot] = points[other];
                    points[other] = tmpPoints;
                    byte tmpOrder = order[slot];
                    order[slot] = order[other];
                    order[other] = tmpOrder;
                    short tmpGoalDiff = goalDiffs[slot];
                    goalDiffs[slot] = goalDiffs[other];
                    goalDiffs[other] = tmpGoalDiff;
                }
            }
        }

        menuSprite.drawPart(screenGraphics, 160, 120, 60);
        // Frame 68 + menuSelection labels the group being shown.
        menuSprite.drawPart(screenGraphics, 113, 68, 68 + menuSelection);
        screenGraphics.setClip(0, 0, 320, 240);
        drawSoftKeys(0, -1);

        // Table rows are drawn only in competitionType 1; each row is 20 px below the previous one.
        for (int slot = 0; slot < 4; slot++)
        {
            if (competitionType == 1)
            {
                // The badge frame here is the card index itself, not its teamFlagMap entry.
                badgeSprite.drawPart(screenGraphics, 90, 123 + slot * 20, 0 + menuSelection * 4 + order[slot]);
                menuSprite.drawPart(screenGraphics, 117, 122 + slot * 20, 87 + slot + 1);

                for (int col = 1; col < 5; col++)
                {
                    // Columns 1 to 4 (points, wins, draws, losses) are drawn 19 pixels apart with
                    // digit frames from 87.
                    drawNumber(menuSprite, 150 + (col - 1) * 19, 122 + slot * 20, 10, standings[(menuSelection * 4 + order[slot])][col], 87);
                }

                short value;
                // A negative goal difference is shown as 0, since drawNumber draws nothing for
                // negative values.
                if ((value = readShort(standings[(menuSelection * 4 + order[slot])], 5)) < 0)
                {
                    value = 0;
                }

                drawNumber(menuSprite, 226, 122 + slot * 20, 10, value, 87);
            }
        }

        if (competitionType != 1)
        {
            // Outside the group view only the up and down arrows are drawn.
            drawArrows(160, 103, 43, 0);
        }

        screenGraphics.setClip(0, 0, 320, 240);
    }

    private static void drawNumber(Anim sprite, int x, int y, int spacing, int value, int base)
    {
        // The value's decimal digits are drawn as sprite frames base + digit.
        String text = new StringBuffer().append("").append(value).toString();
        // Negative values draw nothing.
        if (value < 0) return;

        for (int i = 0; i < text.length(); i++)
        {
            // Digits are centred on x: value 12 with spacing 14 at x 140 puts its digits at 133
            // and 147.
            sprite.drawPart(screenGraphics, x + spacing / 2 * (text.length() - 1) - spacing * (text.length() - 1 - i), y, Character.digit(text.charAt(i), 10) + base);
        }
    }

    /**
     * Save layout: 0 roundIndex, 1 userTeam, 2 teamCount, 3..226 standings (32 x 7), 227..258
     * bracket, 259..322 fixtures, 323 timeLimitIndex, 324 difficulty, 325..356 teamFlagMap, 357 knockedOut,
     * 358 matchResult, 364 hint flag. Each value is cast to a byte, so it must fit in -128..127.
     * Index 364 needs at least the 365 bytes that storeRecord allocates.
     */
    private static void packState()
    {
        // These three bytes are cast to byte, so roundIndex, userTeam and teamCount must stay
        // within -128..127.
        recordBuffer[0] = (byte)roundIndex;
        recordBuffer[1] = (byte)userTeam;
        recordBuffer[2] = (byte)teamCount;

        if (hintActive)
        {
            recordBuffer[364] = 1;
        }
        else
        {
            recordBuffer[364] = 0;
        }

        // Each of the 32 standings rows takes 7 bytes from offset 3.
        for (int i = 0; i < 32; i++)
        {
            System.arraycopy(standings[i], 0, recordBuffer, 3 + i * 7, 7);
        }

        System.arraycopy(bracket, 0, recordBuffer, 227, 32);
        System.arraycopy(fixtures, 0, recordBuffer, 259, 64);
        recordBuffer[323] = (byte)timeLimitIndex;
        recordBuffer[324] = (byte)difficulty;

        for (int i = 0; i < 32; i++)
        {
            recordBuffer[325 + i] = teamFlagMap[i];
        }

        if (knockedOut)
        {
            recordBuffer[357] = 1;
        }
        else
        {
            recordBuffer[357] = 0;
        }

        recordBuffer[358] = matchResult;
    }

    private static void unpackState()
    {
        // Reads the same offsets packState writes; the buffer must hold a record of at least 365
        // bytes.
        roundIndex = recordBuffer[0];
        // The saved user card becomes both userTeam and teamIds[0].
        teamIds[0] = userTeam = recordBuffer[1];
        teamCount = recordBuffer[2];

        if (recordBuffer[364] > 0)
        {
            hintActive = true;
        }
        else
        {
            hintActive = false;
        }

        for (int i = 0; i < 32; i++)
        {
            System.arraycopy(recordBuffer, 3 + i * 7, standings[i], 0, 7);
        }

        System.arraycopy(recordBuffer, 227, bracket, 0, 32);
        System.arraycopy(recordBuffer, 259, fixtures, 0, 64);
        // The saved index must be valid for timeLimitMinutes.
        timeLimitIndex = recordBuffer[323];
        // The duration comes from the saved timeLimitIndex; e.g. index 1 gives 5 * 60 * 1000 =
        // 300000 ms.
        matchDuration = timeLimitMinutes[timeLimitIndex] * 60 * 1000;
        difficulty = recordBuffer[324];

        for (int i = 0; i < 32; i++)
        {
            teamFlagMap[i] = recordBuffer[325 + i];
        }

        knockedOut = recordBuffer[357] == 1;
        matchResult = recordBuffer[358];
    }

    /**
     * replace writes the current state over record 1. Otherwise an existing record 1 is loaded,
     * and an empty store gets the current state as its first record.
     */
    private static void storeRecord(boolean replace, String name)
    {
        try
        {
            // The cup record needs 365 bytes; the league record is made larger, 1394 bytes.
            if (competitionType == 1)
            {
                recordBuffer = new byte[365];
            }
            else
            {
                recordBuffer = new byte[1394];
            }

            // The store is created if missing and closed before returning.
            recordStore = RecordStore.openRecordStore(name, true);

            if (replace)
            {
                packState();
                // replace assumes record 1 already exists; if it does not, the library's exception
                // is caught and printed and nothing is stored.
                recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            else if (recordStore.getNumRecords() > 0)
            {
                recordStore.getRecord(1, recordBuffer, 0);
                unpackState();
            }
            else
            {
                packState();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }

            recordStore.closeRecordStore();
            // The buffer is dropped after every call, so packState and unpackState only work
            // inside storeRecord.
            recordBuffer = null;
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Records every fixture of round roundIndex as a (row, col) pair at a stride of 4 in
     * fixtures. It also finds the opponent of slot teamIds[0] and stores it in teamIds[1],
     * whichever side that slot is on.
     */
    private static void buildPairs()
    {
        // Only the first teamCount * 2 bytes are cleared.
        for (int i = 0; i < teamCount * 2; i++)
        {
            fixtures[i] = -1;
        }

        int pairCount = 0;

        for (byte row = 0; row < teamCount; row++)
        {
            for (byte col = 0; col < teamCount; col++)
            {
                // Every cell holding the current round number adds one fixture, so each pair must
                // appear in only one of its two cells for each match to be listed once.
                if (boardGrid[row][col] == roundIndex)
                {
                    fixtures[4 * pairCount] = row;
                    fixtures[4 * pairCount + 1] = col;

                    if (fixtures[pairCount * 4] == teamIds[0])
                    {
                        teamIds[1] = fixtures[pairCount * 4 + 1];
                    }
                    else if (fixtures[pairCount * 4 + 1] == teamIds[0])
                    {
                        teamIds[1] = fixtures[pairCount * 4];
                    }

                    pairCount++;
                }
            }
        }

        // The opponent's entry in teamFlagMap, taken modulo 16, selects what initSlot loads into
        // slot 1.
        initSlot(1, teamFlagMap[teamIds[1]] % 16, 0);
    }

    /**
     * Applies the result of every fixture in round roundIndex. For outcome 1..3, one counter in
     * columns 2..4 is bumped, mirrored between the two sides; e.g. outcome 3 bumps column 2 for i
     * and column 4 for j. Column 1 gets 3 points for a win and 1 each for a draw.
     */
    private static void tallyScores()
    {
        // fixtureIndex restarts so playMatch logs this round from the first fixture.
        fixtureIndex = 0;

        for (int i = 0; i < teamCount; i++)
        {
            for (int j = 0; j < teamCount; j++)
            {
                if (boardGrid[i][j] == roundIndex)
                {
                    // playMatch returns 3, 2 or 1 from card i's side, and the indexing below
                    // relies on that range.
                    byte outcome = playMatch(i, j);
                    standings[i][5 - outcome]++;
                    standings[j][1 + outcome]++;

                    if (outcome == 3)
                    {
                        standings[i][1] += 3;
                    }
                    else if (outcome == 2)
                    {
                        standings[i][1]++;
                        standings[j][1]++;
                    }
                    else
                    {
                        standings[j][1] += 3;
                    }
                }
            }
        }
    }

    /**
     * Packs long-term progress into progressBuffer. unpackProgress reads the same offsets, so both
     * must change together.
     */
    private static void packProgress()
    {
        // When lastMenuId is 120, bytes 0..231 keep whatever progressBuffer already holds, so the
        // stored cup data is written back unchanged.
        if (lastMenuId != 120)
        {
            // The first 216 bytes are the three-per-team counters of teamRecords.
            for (int i = 0; i < 216; i++)
            {
                progressBuffer[i] = teamRecords[i];
            }

            // Then cupSeason, 14 unlock flags from 217 and matchesPlayed at 231.
            progressBuffer[216] = (byte)cupSeason;
            System.arraycopy(unlockFlags, 0, progressBuffer, 217, 14);
            progressBuffer[231] = (byte)matchesPlayed;
        }

        // Bytes 232 to 234 hold single settings, 235 onward the hint bytes, 243 to 260 the photo
        // flags, 261 bestMoves and 262 sideMode.
        progressBuffer[232] = (byte)(currentPlayer ? 1 : 0);
        progressBuffer[233] = (byte)frameCount2;
        progressBuffer[234] = (byte)difficultyIndex;
        System.arraycopy(hintBytes, 0, progressBuffer, 235, hintBytes.length);
        // With eight hint bytes this index is 239.
        progressBuffer[230 + hintBytes.length + 1] = currentTeam;
        System.arraycopy(photoFlags, 0, progressBuffer, 243, 18);
        progressBuffer[262] = sideMode;
        progressBuffer[261] = bestMoves;
    }

    private static void unpackProgress()
    {
        for (int i = 0; i < 216; i++)
        {
            teamRecords[i] = progressBuffer[i];
        }

        cupSeason = progressBuffer[216];
        System.arraycopy(progressBuffer, 217, unlockFlags, 0, 14);
        // Masked to read back 0..255, since matchesPlayed is stored up to 255 in a signed byte.
        matchesPlayed = progressBuffer[231] & 0xFF;
        // Any value other than 1 loads as false.
        currentPlayer = progressBuffer[232] == 1;
        frameCount2 = progressBuffer[233];
        difficultyIndex = progressBuffer[234];
        System.arraycopy(progressBuffer, 235, hintBytes, 0, hintBytes.length);
        currentTeam = progressBuffer[230 + hintBytes.length + 1];
        System.arraycopy(progressBuffer, 243, photoFlags, 0, 18);
        sideMode = progressBuffer[262];
        bestMoves = progressBuffer[261];
    }

    /**
     * save true writes progress, adding record 1 if the store is empty. save false loads record 1,
     * or seeds an empty store with the current progress.
     */
    private static void saveGame(boolean save)
    {
        try
        {
            if (save)
            {
                recordStore = RecordStore.openRecordStore("gc2007", true);
                packProgress();

                // The first save adds record 1; later saves overwrite it.
                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(progressBuffer, 0, progressBuffer.length);
                }
                else
                {
                    recordStore.setRecord(1, progressBuffer, 0, progressBuffer.length);
                }
            }
            else
            {
                recordStore = RecordStore.openRecordStore("gc2007", true);

                if (recordStore.getNumRecords() > 0)
                {
                    // The record is read into the existing 263-byte buffer, so it must not be
                    // larger.
                    recordStore.getRecord(1, progressBuffer, 0);
                    unpackProgress();
                }
                else
                {
                    packProgress();
                    recordStore.addRecord(progressBuffer, 0, progressBuffer.length);
                }
            }

            recordStore.closeRecordStore();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    protected final void hideNotify()
    {
        // While suspended, run stops repainting until showNotify.
        suspended = true;
        redrawTwice = true;
        // Held keys are forgotten, so no key stays stuck down after the interruption.
        keyState = 0;

        // The resume screen itself is never saved as the state to return to.
        if (currentState != 17)
        {
            previousState = currentState;
        }

        // A match in progress is paused into the pause menu; -1 tells showNotify not to show the
        // resume screen on top of it.
        if (currentState == 4)
        {
            setGameState(2);
            setMenuState(3);
            inGameMenu = true;
            previousState = -1;
        }
        else if (currentState == 2 && subState == 50)
        {
            autoAdvance = false;
            setMenuState(50);
            previousState = -1;
        }

        try
        {
            // Sound is stopped on every hide, and the resume screen or the pause menu restarts it.
            stopSound();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * In states 2 and 8 the pause screen 17 is shown first unless hideNotify set previousState to
     * -1. menuSelection acts as the menu cursor here.
     */
    protected final void showNotify()
    {
        // needsRedraw makes the menu screen repaint its static parts after the interruption.
        suspended = false;
        needsRedraw = true;

        // On the quit dialog the cursor is moved off the first option.
        if (currentState == 2 && subState == 124 && menuSelection == 0)
        {
            menuSelection = 1;
        }

        // On the pause menu and on the sound prompt the cursor goes back to the first item.
        if ((currentState == 2 && subState == 3) || currentState == 9)
        {
            menuSelection = 0;
        }

        // From the menu and title states, the resume screen is shown unless hideNotify already
        // routed to a menu.
        if (currentState == 2 || currentState == 8)
        {
            if (previousState != -1)
            {
                setGameState(17);
            }
        }

        // Makes the next replay step redraw even with no key down.
        forceReplayDraw = true;
    }

    public final void run()
    {
        while (running)
        {
            // While hidden, the thread only yields and draws nothing.
            if (suspended)
            {
                Thread.yield();
            }
            else
            {
                long frameStartTime = System.currentTimeMillis();
                // serviceRepaints blocks until paint has finished, so each frame is drawn
                // completely before the wait starts.
                repaint();
                serviceRepaints();
                // frameTicks counts frames drawn by this loop.
                frameTicks += 1L;

                // Busy-waits with yields until 1000 / frameRate ms have passed since the frame
                // began; frameRate 13 gives 76 ms.
                while (System.currentTimeMillis() - frameStartTime < 1000 / frameRate)
                {
                    Thread.yield();
                }
            }
        }

        // Reached only after stopGame clears running; the MIDlet is destroyed and its static
        // reference cleared.
        FOOTBALL2009.instance.destroyApp(true);
        FOOTBALL2009.instance = null;
    }

    private static void stopGame()
    {
        try
        {
            stopSound();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        // run sees this on its next loop check and then ends the application.
        running = false;
    }

    /**
     * stateFrames counts frames since the last state change, so it is reset here and renderFrame
     * increments it once per frame.
     */
    public static void setGameState(int state)
    {
        // Every state change goes through here, which also zeroes stateFrames.
        currentState = state;
        System.out.println(new StringBuffer().append("s_gameState").append(currentState).toString());
        stateFrames = 0;

        // Entering the menu state places each reel row off-screen, row i at 320 + 48i pixels left
        // and 240 + 32i below, so drawReelSpin can slide them in.
        if (state == 2)
        {
            for (int i = 0; i < offsetY.length; i++)
            {
                offsetX[i] = -320 - i * 48;
                offsetY[i] = 240 + i * 32;
            }
        }

        // randomInRange includes both ends, so the draw is from 0 to 17 inclusive.
        if (state == 6)
        {
            // Pick three distinct random values in [0, 17), skipping 13
            int card;
            int slot = 0;

            while (slot < 3)
            {
                while (true)
                {
                    // Draws are repeated until a value other than 13 comes up.
                    if ((card = randomInRange(0, 17)) == 13)
                    {
                        continue;
                    }

                    int j;

                    // The value is kept only if none of the slots already filled holds it.
                    for (j = 0; j < slot; j++)
                    {
                        if (selectedCards[j] == card)
                        {
                            break;
                        }
                    }

                    if (j == slot)
                    {
                        selectedCards[slot] = card;
                        slot++;
                        break;
                    }
                }
            }
        }
    }

    private static final void fillScreen(int color)
    {
        // Covers the whole 320 by 240 screen with one colour.
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 320, 240);
    }

    protected final void paint(Graphics graphics)
    {
        // All drawing goes through renderFrame with the Graphics of this paint call.
        renderFrame(graphics);
    }

    private void renderFrame(Graphics g)
    {
        // Re-entrant calls return at once, so a paint arriving during a frame does not run the
        // frame twice.
        if (rendering) return;

        rendering = true;
        // Every drawing helper uses screenGraphics, so they are valid only while a frame is being
        // painted.
        screenGraphics = g;
        // Key edges are computed once, before any state reads them, so every check in this frame
        // sees the same presses.
        updateKeyEdges();

        switch (currentState)
        {
            case 1:
                drawGradientBackground(20, 156, 20, 254, 254, 0);

                // The first frame of state 1 (stateFrames 0) only loads saved progress; the stage
                // work starts on the next frame.
                if (stateFrames != 0)
                {
                    // Stage loading: the meter shows stateFrames out of 27 and runStage does that
                    // frame's step.
                    drawRateMeterB(stateFrames, 27);
                    runStage();
                }
                else
                {
                    try
                    {
                        // A failure while loading progress is printed, and the loader still runs
                        // on the next frame.
                        saveGame(false);
                        System.gc();
                    }
                    catch (Exception error)
                    {
                        error.printStackTrace();
                    }
                }

                break;
            case 2:
                updateState();
                break;
            case 3:
                // resetGame runs once, and the match state takes over on the next frame.
                resetGame();
                setGameState(4);
                overlayImage = null;
                break;
            case 4:
                runMatchFrame();
                break;
            case 5:
                // Menu loading runs one step per frame while the meter shows progress.
                loadMenuResources();
                drawRateMeter();
                break;
            case 6:
                // Match loading runs one step per frame while the meter shows progress.
                loadStageResources();
                drawRateMeterWithBg();
                break;
            case 7:
            case 10:
            default:
                break;
            case 8:
                // The title shows black for the first second after the intro.
                if (System.currentTimeMillis() - stateStartTime < 1000L)
                {
                    g.fillRect(0, 0, 320, 240);
                }
                else
                {
                    if (menuBackground != null)
                    {
                        g.drawImage(menuBackground, 0, 0, 0);
                    }

                    // The prompt blinks: shown for 10 frames, hidden for 10.
                    if (stateFrames % 20 < 10)
                    {
                        drawColoredText(g, "按5键开始游戏", 160, 220, 1, 1, 2);
                    }

                    // Key 5 releases the intro assets, waits a second, and opens either the SMS
                    // screen or, when cupStatus is 4, the menu saved in menuScreen.
                    if (isKeyPressed(Control.KEY_5))
                    {
                        if (null != introSprite)
                        {
                            Anim.collectGarbage();
                            introSprite = null;
                        }

                        if (null != opSheet)
                        {
                            opSheet.dispose();
                            opSheet = null;
                        }

                        menuBackground = null;
                        skipImage = null;
                        System.gc();

                        try
                        {
                            Thread.sleep(1000L);
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }

                        if (cupStatus != 4)
                        {
                            pauseTicks = 0;
                            setGameState(14);
                        }
                        else
                        {
                            setGameState(2);
                            setMenuState(menuScreen);
                        }

                        // The menu background is reloaded because it was released just above.
                        if (menuBackground == null)
                        {
                            try
                            {
                                menuBackground = Image.createImage("/mainmenu_bg.png");
                            }
                            catch (Exception error)
                            {
                                error.printStackTrace();
                            }
                        }

                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    }
                }

                break;
            case 9:
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setColor(16777215);
                g.setColor(15742261);
                drawColoredText(g, "是否开启声音？", 160, 80, 1, 1, 0);
                drawColoredText(g, "是", 160, 100, 1, 1, 0);
                drawColoredText(g, "否", 160, 118, 1, 1, 0);
                // The cursor is drawn at y 100 or 118 to match the two option lines for
                // menuSelection 0 and 1.
                drawColoredText(g, "<        >", 160, 80 + (menuSelection == 0 ? 20 : 38), 1, 1, 0);
                drawColoredText(g, "选择", 5, 215, 1, 0, 0);

                // Mask 17 is keys 0x01 and 0x10, either of which flips between the two options.
                if (isKeyPressed(17))
                {
                    menuSelection = 1 - menuSelection;
                }

                // Mask 8448 is keys 0x2000 and 0x0100, either of which confirms.
                if (isKeyPressed(8448))
                {
                    // Choosing the first option (menuSelection 0) sets soundOn to true.
                    soundOn = menuSelection == 0;
                    // The choice leads to the intro (state 13) and starts the menu music.
                    setGameState(13);
                    playSound(11);
                    menuMusicPending = false;
                    hintShown = true;
                }

                break;
            case 11:
                drawPhotoScreen(g);
                break;
            case 12:
                drawStateScreen();
                break;
            case 13:
                g.setColor(0);
                g.setClip(0, 0, 320, 240);
                g.fillRect(0, 0, 320, 240);
                drawSprite(introSprite, 160, 120, false);
                g.setColor(-1);
                drawColoredText(g, "跳过", 5, 215, 1, 0, 0);

                // The intro ends when its animation finishes or key 0x2000 is pressed.
                if (introSprite.finished || isKeyPressed(8192))
                {
                    setGameState(8);
                    introSprite = null;
                    opSheet = null;
                    // The time is recorded so the title state can wait one second.
                    stateStartTime = System.currentTimeMillis();
                }

                break;
            case 14:
                updateSmsState();
                drawSmsScreen();
                break;
            case 15:
                fillScreen(16777215);
                drawSprite(dialogBox, 160, 120, false);

                // When the dialog animation ends, its assets are freed and stage loading begins.
                if (dialogBox.finished)
                {
                    assetReader.dispose();
                    assetReader = null;
                    dialogBox = null;
                    setGameState(1);
                }

                break;
            case 16:
                fillScreen(16777215);

                try
                {
                    // Boot reads every animation block of "/anim.bin" into the twelve Anim tables
                    // until readFrameBlock returns false.
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    Anim.frameSlots = new short[12][];
                    Anim.partOffsets = new short[12][];
                    Anim.partData = new short[12][];
                    Anim.sequenceStarts = new short[12][];
                    Anim.frameIndexes = new byte[12][];
                    Anim.frameDurations = new byte[12][];
                    Anim.frameOffsets = new byte[12][];

                    while (readFrameBlock(stream));

                    stream.close();
                }
                catch (IOException error)
                {
                    error.printStackTrace();
                }

                // The loading sheet and the meter sprites come next, since every loading screen
                // draws them.
                loadSheet = new SpriteSheet();
                loadSheet.loadFromResource("/LOAD");
                loadSheet.buildFrames(0, 0);
                backdrop = new Anim(-1, 11, 0, loadSheet, true);
                rateSprite = new Anim(-1, 11, 1, loadSheet, true);

                if (!assetsLoaded)
                {
                    // Only clips 10 and 11 are loaded at boot (mask 3072).
                    loadSounds(3072);
                    assetsLoaded = true;
                }

                // loadRecord restores cupStatus before state 1 starts.
                loadRecord();
                setGameState(1);
                byte k;

                // teamFlagMap starts as the identity mapping, so slot k maps to k.
                for (k = 0; k < teamFlagMap.length; k++)
                {
                    // The loop stops at teamFlagMap.length, 32.
                    teamFlagMap[k] = k;
                }

                break;
            case 17:
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                drawOutlinedText(16777215, 255, "按左软键返回游戏", 160, 80, 17);
                drawOutlinedText(16777215, 255, "返回", 0, 237, 36);

                // Key 0x2000 returns to the saved state and restarts the last sound unless that
                // state is still loading.
                if (isKeyPressed(8192))
                {
                    setGameState(previousState);

                    if ((subState <= 1 && subState != 0) || currentState == 16 || currentState == 1)
                    {
                        break;
                    }

                    playSound(currentSound);
                }

                break;
        }

        // The counter advances after the state's work, so a state set during this frame starts its
        // next frame at 1.
        stateFrames++;

        // While inGameMenu is set, every one of the 11 players on each team gains one tick per
        // rendered frame.
        if (inGameMenu)
        {
            // All 11 players of both teams must exist here.
            int i = 0;

            while (i < 11)
            {
                GameState.homeTeam.players[i].ticks += 1L;
                GameState.awayTeam.players[i].ticks += 1L;
                i++;
            }
        }

        // Clears the re-entry guard once the whole frame is drawn.
        rendering = false;
    }

   private static void runStage() {
      try {
         if ((stateFrames & 1) != 0) {
            (new StringBuffer()).append(stateFrames).append(" begin: ").toString();
         }

         // Each step runs on its own frame: tiles at 1, "/bo" data at 3, the board bytes at 5,
         // slot reset at 7, and at 13 a pause before menu loading; other frames only collect
         // garbage.
         switch(stateFrames) {
         case 1:
            loadTiles();
            break;
         case 3:
            loadBoData();
            break;
         case 5:
            byte[] rayBytes = new byte[1113];
            // Only mode 3 is parsed here, which fills boardData.
            readResource("/ray", rayBytes);
            parseRayData(rayBytes, 3);
            break;
         case 7:
            // Case 7 falls through into the empty cases 9 and 11.
            resetSlots();
         case 9:
         case 11:
            break;
         case 13:
            pauseAfterGc();
            // State 5 continues with the menu resources.
            setGameState(5);
            break;
         default:
            System.gc();
         }

         if ((stateFrames & 1) != 0) {
            (new StringBuffer()).append(stateFrames).append(" end: ").toString();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void loadMenuResources() {
      if ((stateFrames & 1) != 0) {
         (new StringBuffer()).append(stateFrames).append(" loadMenuRes begin: ").toString();
      }

      // Only records the current frame number as text.
      debugLog = "" + stateFrames;
      switch(stateFrames) {
      case 1:
         // Frame 1 frees everything from the previous screen before any menu asset is loaded.
         unloadAllResources();
         // Sound is stopped here only when introPending is off. A stopSound failure is printed and
         // does not undo the unload above.
         if (!introPending) {
            try {
               stopSound();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
         break;
      case 4:
         // The MMU sheet backs the main-menu sprite, the list highlight, the kit panel and the
         // grid cursor.
         mmuSheet = new SpriteSheet();
         mmuSheet.loadFromResource("/MMU");
         if (mmuSheet == null) {
            debugLog += "A";
         }

         mmuSheet.buildFrames(0, 16);
         menuSprite = new Anim(-1, -1, 0, -1, mmuSheet, false);
         listSprite = new Anim(-1, -1, 0, 1, mmuSheet, true);
         kitPanelSprite = new Anim(-1, -1, 0, 0, mmuSheet, true);
         mmuRightWidget = new Anim(-1, -1, 0, 2, mmuSheet, true);

         try {
            // While introPending is set, the first background comes from "/sp"; later it is the
            // main-menu image.
            if (introPending) {
               menuBackground = Image.createImage("/sp");
            } else {
               menuBackground = Image.createImage("/mainmenu_bg.png");
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         mmbSheet = new SpriteSheet();
         mmbSheet.loadFromResource("/MMB");
         mmbSheet.buildFrames(0, 0);
         mmbWidget = new Anim(-1, -1, 10, -1, mmbSheet, false);
         break;
      case 5:
         // The FLAG sheet is kept if it already exists. Whichever of this state or stage state 11
         // loads it first decides whether buildFrames gets 20 or 2.
         if (flagSheet == null) {
            flagSheet = new SpriteSheet();
            flagSheet.loadFromResource("/FLAG");
            flagSheet.buildFrames(0, 20);
            badgeSprite = new Anim(-1, -1, 1, -1, flagSheet, false);
         }

         debugLog += 9;
         if (bxSheet == null) {
            bxSheet = new SpriteSheet();
            bxSheet.loadFromResource("/BX");
            bxSheet.buildFrames(0, 6);
            bxWidget = new Anim(-1, -1, 3, -1, bxSheet, false);
         }

         // Allocated here so loadPalettedImage, which reuses the table in state 5, has rows to
         // fill.
         paletteTable = new int[4][256];
         break;
      case 6:
         // The menu clips are loaded only if stage loading replaced them.
         if (!assetsLoaded) {
            loadSounds(3072);
            assetsLoaded = true;
         }
         break;
      case 7:
         loadDatabase();
         break;
      case 8:
         // Both kit sheets load the same CLTH resource with base frame 0; drawUniformSelect
         // reloads them with each team's kit.
         ht1Sheet = new SpriteSheet();
         ht1Sheet.loadFromResource("/HT1");
         ht1Sheet.buildFrames(0, 5);
         softKeySprite = new Anim(-1, -1, 6, -1, ht1Sheet, false);
         homeKitSheet = new SpriteSheet();
         homeKitSheet.loadFromResource("/CLTH");
         homeKitSheet.buildFrames(0, 4);
         awayKitSheet = new SpriteSheet();
         awayKitSheet.loadFromResource("/CLTH");
         awayKitSheet.buildFrames(0, 4);
         homeKitSprite = new Anim(-1, -1, 9, -1, homeKitSheet, false);
         awayKitSprite = new Anim(-1, -1, 9, -1, awayKitSheet, false);
         break;
      case 10:
         break;
      case 11:
         // The intro animation is loaded only for the first menu load.
         if (introPending) {
            opSheet = new SpriteSheet();
            opSheet.loadFromResource("/OP");
            opSheet.buildFrames(0, 0);
            introSprite = new Anim(-1, -1, 4, 0, opSheet, true);
         }
         break;
      case 15:
         // loadPalettedImage writes decoded pixels into rgbBuffer, so this buffer must exist
         // first and hold at least width*height of "/duh".
         rgbBuffer = new int[4582];

         // A failure here is printed and duhImage stays as it was, so the aim bar cannot draw.
         try {
            duhImage = loadPalettedImage("/duh", 0);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         break;
      case 16:
         // Both buffers are freed once the image has been built.
         rgbBuffer = null;
         paletteTable = null;
         break;
      case 27:
         byte[] rayBytes = new byte[1113];
         readResource("/ray", rayBytes);

         // parseRayData acts on mode 4 from this loop, which builds raySpriteTable.
         for(int i = 0; i < 5; ++i) {
            if (i != 3) {
               parseRayData(rayBytes, i);
            }
         }
         break;
      case 29:
         gameType = 0;
         break;
      case 31:
         inGameMenu = false;
         // Leaving sprite mode goes to state 9 with menuSelection 1. Otherwise it returns to state
         // 2 and restores the menu state from menuScreen.
         if (introPending) {
            // The first load goes to the sound prompt with the cursor on its second option; later
            // loads open the menu saved in menuScreen and restart the music if sound is on.
            setGameState(9);
            menuSelection = 1;
            introPending = false;
            overlayImage = null;
            System.gc();
         } else {
            overlayImage = null;
            setGameState(2);
            if (soundOn) {
               playSound(11);
            }

            setMenuState(menuScreen);
         }
         break;
      default:
         System.gc();
      }

      if ((stateFrames & 1) != 0) {
         (new StringBuffer()).append(stateFrames).append(" end: ").toString();
      }

   }

   private static void unloadAllResources() {
      // Everything large from the match and the menus is dropped, so a following load starts from
      // free memory.
      if (Collision.images[1] != null) {
         Collision.images[1] = null;
      }

      if (skipImage != null) {
         skipImage = null;
      }

      if (raySpriteTable != null) {
         raySpriteTable = null;
      }

      if (duhImage != null) {
         duhImage = null;
      }

      if (overlayGraphics != null) {
         overlayGraphics = null;
      }

      if (rgbBuffer != null) {
         rgbBuffer = null;
      }

      if (backgroundImage != null) {
         backgroundImage = null;
      }

      if (bufferGraphics != null) {
         bufferGraphics = null;
      }

      if (layerBTileset != null) {
         layerBTileset = null;
      }

      if (layerATileset != null) {
         layerATileset = null;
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

      if (layerCTileset != null) {
         layerCTileset = null;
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

      if (replayRing != null) {
         replayRing = null;
      }

      // Sprite sheets and widgets go through their own release calls before garbage is collected.
      unloadMenuObjects();
      unloadIngameMenu();
      System.gc();
   }

   /**
    * Sheets are released through their own release method, while each widget calls the static
    * Anim.collectGarbage. Every field is nulled, so a second call does nothing.
    */
   private static void unloadMenuObjects() {
      // Sheets are released through dispose, and each widget through Anim.collectGarbage.
      if (null != mmbSheet) {
         mmbSheet.dispose();
         mmbSheet = null;
      }

      if (null != mmbWidget) {
         Anim.collectGarbage();
         mmbWidget = null;
      }

      if (null != menuSprite) {
         Anim.collectGarbage();
         menuSprite = null;
      }

      if (null != mmuSheet) {
         mmuSheet.dispose();
         mmuSheet = null;
      }

      if (null != listSprite) {
         Anim.collectGarbage();
         listSprite = null;
      }

      if (null != kitPanelSprite) {
         Anim.collectGarbage();
         kitPanelSprite = null;
      }

      if (null != mmuRightWidget) {
         Anim.collectGarbage();
         mmuRightWidget = null;
      }

      if (null != flagSheet) {
         flagSheet.dispose();
         flagSheet = null;
      }

      if (null != badgeSprite) {
         Anim.collectGarbage();
         badgeSprite = null;
      }

      if (null != homeKitSheet) {
         homeKitSheet.dispose();
         homeKitSheet = null;
      }

      if (null != homeKitSprite) {
         Anim.collectGarbage();
         homeKitSprite = null;
      }

      if (null != awayKitSheet) {
         awayKitSheet.dispose();
         awayKitSheet = null;
      }

      if (null != awayKitSprite) {
         Anim.collectGarbage();
         awayKitSprite = null;
      }

      menuBackground = null;
   }

   private static void loadIngameMenu() {
      // hudSprites, the HUD widget used throughout the match, draws from this sheet.
      ingmSheet = new SpriteSheet();
      ingmSheet.loadFromResource("/INGM");
      ingmSheet.buildFrames(0, 20);
      hudSprites = new Anim(-1, -1, 2, -1, ingmSheet, false);
   }

   private static void unloadIngameMenu() {
      // Called from unloadAllResources, so every load of a new screen releases the HUD.
      if (null != hudSprites) {
         Anim.collectGarbage();
         hudSprites = null;
      }

      if (null != ingmSheet) {
         ingmSheet.dispose();
         ingmSheet = null;
      }

      if (null != gtWidget) {
         Anim.collectGarbage();
         gtWidget = null;
      }

      if (null != gtSheet) {
         gtSheet.dispose();
         gtSheet = null;
      }

      if (null != scfWidgets) {
         scfWidgets = null;
      }

      if (null != scfSheet) {
         scfSheet.dispose();
         scfSheet = null;
      }

   }

   private static void loadStageResources() {
      try {
         if ((stateFrames & 1) != 0) {
            (new StringBuffer()).append(stateFrames).append(" begin: ").toString();
         }

         switch(stateFrames) {
         case 1:
            // Frame 1 frees the menu assets and loads clips 0 to 10 (mask 2047); clearing
            // assetsLoaded makes the next menu load fetch clips 10 and 11 again.
            unloadAllResources();
            loadSounds(2047);
            assetsLoaded = false;
            break;
         case 3:
            // The tile buffer must exist before the tile layers are drawn into it.
            createBuffer();
            break;
         case 5:
            layerBTileset = Image.createImage("/f1");
            break;
         case 7:
            // Tile data and the collision image are loaded together.
            loadMapData();
            Collision.images[1] = Image.createImage("/cg.png");
            break;
         case 9:
            // The SCF sheet supplies 13 scenery widgets and, from sequence 13, six bounce sprites.
            gtSheet = new SpriteSheet();
            gtSheet.loadFromResource("/GT");
            gtSheet.buildFrames(0, 13);
            gtWidget = new Anim(-1, -1, 7, -1, gtSheet, false);
            resetFlyingSprites();
            scfSheet = new SpriteSheet();
            scfSheet.loadFromResource("/SCF");
            scfSheet.buildFrames(0, 40);
            scfWidgets = new Anim[13];
            bounceSprites = new Anim[6];

            for(int i = 0; i < scfWidgets.length; ++i) {
               scfWidgets[i] = new Anim(-1, -1, 8, i, scfSheet, true);
               if (i < bounceSprites.length) {
                  bounceSprites[i] = new Anim(-1, -1, 8, 13 + i, scfSheet, true);
               }
            }
            break;
         case 11:
            int grassBase = 1 + pitchIndex;
            int grassOffset = weatherIndex > 0 ? 2 : 0;
            // Picks the grass image from both banner offsets. For example, pitchIndex 1 with
            // weatherIndex 3 gives 1 + 1 + 2, which loads "/grass4".
            layerCTileset = Image.createImage("/grass" + (grassBase + grassOffset));
            // The flag sheet is loaded here only if the menu did not leave one.
            if (flagSheet == null) {
               flagSheet = new SpriteSheet();
               flagSheet.loadFromResource("/FLAG");
               flagSheet.buildFrames(0, 2);
               badgeSprite = new Anim(-1, -1, 1, -1, flagSheet, false);
            }
            break;
         case 13:
            layerATileset = Image.createImage("/f1.bin");
            break;
         case 15:
            loadIngameMenu();
            break;
         case 17:
            // The replay ring is allocated for the match; unloadAllResources frees it.
            replayRing = new short[2580];
            break;
         case 19:
            // The buffer is sized for the image decoded next, and this case falls through into the
            // empty cases 21 and 23.
            rgbBuffer = new int[4293];
            duhImage = loadPalettedImage("/duh", 0);
         case 21:
         case 23:
            break;
         case 25:
            // The pixel buffer is freed after the aim-bar image has been built.
            rgbBuffer = null;
            break;
         case 43:
            // The team strengths are applied again just before the match starts.
            homeStrength = GameState.homeTeam.strength;
            awayStrength = GameState.awayTeam.strength;
            GameState.homeTeam.applyStat(homeStrength);
            GameState.awayTeam.applyStat(awayStrength);
            // Music is on only when roundIndex is 0. The cup setup below also needs matchesPlayed at
            // most 0 and shootoutMode off.
            atFirstRound = roundIndex == 0;
            // The first match of a new game, outside penalty mode, runs as gameType 6 with its
            // drill step set from matchesPlayed.
            if (matchesPlayed <= 0 && atFirstRound && !shootoutMode) {
               gameType = 6;
               GameState.drillStep = matchesPlayed;
            }

            // State 3 resets the match and then starts it.
            setGameState(3);
            break;
         default:
            System.gc();
         }

         if ((stateFrames & 1) != 0) {
            (new StringBuffer()).append(stateFrames).append(" end: ").toString();
         }
      } catch (Exception ex) {
         // Errors during loading are written at the top-left corner of the screen.
         screenGraphics.drawString("异常", 0, 0, 0);
         ex.printStackTrace();
      }

   }

   private static Image loadPalettedImage(String path, int paletteIndex) throws IOException {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      // Header: 4 skipped bytes, width and height, 1 skipped byte, the bits per palette index, a
      // skipped int, and then the palette count and size.
      stream.skipBytes(4);
      int width = stream.readUnsignedShort();
      int height = stream.readUnsignedShort();
      stream.skipBytes(1);
      int bits = stream.readUnsignedByte();
      // bits 4 gives mask 15, so the low 4 bits of each byte are the palette entry.
      int mask = 255 >> 8 - bits;
      stream.readInt();
      int paletteCount = stream.readUnsignedByte();
      int paletteSize = stream.readUnsignedByte();
      // In currentState 5 the existing paletteTable is reused. It must already have paletteCount rows
      // of paletteSize entries.
      if (currentState != 5) {
         // Outside state 5 a fresh palette table is built for this image.
         paletteTable = new int[paletteCount][];
      }

      for(int palette = 0; palette < paletteCount; ++palette) {
         if (currentState != 5) {
            paletteTable[palette] = new int[paletteSize];
         }

         for(int entryIndex = 0; entryIndex < paletteSize; ++entryIndex) {
            int color;
            // Colours whose alpha byte is zero become fully transparent black.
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
         // With bits 4, byte 0x35 is a run of 4 pixels of palette entry 5.
         int run = ((entry = stream.readUnsignedByte() & 255) >> bits) + 1;
         // paletteIndex selects one of the palettes read above.
         int value = paletteTable[paletteIndex][entry & mask];
         int end = pixel + run;

         while(pixel < end) {
            rgbBuffer[pixel++] = value;
         }
      }

      // The palette is kept only in states 5 and 6, where later images reuse it.
      if (currentState != 5 && currentState != 6) {
         // Outside states 5 and 6 the palette is dropped after decoding.
         paletteTable = null;
      }

      stream.close();
      // The image keeps per-pixel alpha, so transparent entries stay transparent.
      return Image.createRGBImage(rgbBuffer, width, height, true);
   }

   private static void loadBoData() {
      try {
         DataInputStream stream;
         // The leading u16 counts 4-byte index entries, which are skipped. The sections must then
         // be read in this order: entities come before sheets because readObjectTable links
         // entities to sheets.
         stream = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"));
         // The header's index entries are skipped, since the sections are read in order.
         stream.skipBytes(stream.readUnsignedShort() * 4);
         readStringTable(stream);
         readCompressedBlock(stream);
         readEntityTable(stream);
         readObjectTable(stream);
         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void loadMapData() {
      try {
         DataInputStream stream;
         // pitchIndex must be a valid index into pitchFiles. On an IOException only a message
         // is printed and the layers keep whatever was read.
         loadTileData(stream = new DataInputStream(pitchFiles.getClass().getResourceAsStream(pitchFiles[pitchIndex])));
         // The stream is closed after all layers are read.
         stream.close();
      } catch (IOException ex) {
         System.out.println("adfadsf");
      }

   }

   private static void loadTileData(DataInputStream stream) {
      try {
         // Three header bytes are skipped before the three layers of 12240 one-byte indices.
         stream.skip(3L);
         layerAIndex = new short[12240];
         layerBIndex = new short[12240];
         layerCIndex = new short[12240];

         int tile;
         for(tile = 0; tile < 12240; ++tile) {
            layerAIndex[tile] = (short)stream.readUnsignedByte();
         }

         for(tile = 0; tile < 12240; ++tile) {
            layerBIndex[tile] = (short)stream.readUnsignedByte();
         }

         for(tile = 0; tile < 12240; ++tile) {
            layerCIndex[tile] = (short)stream.readUnsignedByte();
         }

         layerAFlags = new byte[3060];
         layerBFlags = new byte[3060];
         layerCFlags = new byte[3060];
         // The flag arrays follow the indices, in the same layer order A, B, C.
         stream.readFully(layerAFlags);
         stream.readFully(layerBFlags);
         stream.readFully(layerCFlags);
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   private static void readStringTable(DataInputStream stream) throws IOException {
      // count offset entries are skipped and then count strings are read in the stream's modified
      // UTF-8 form.
      int count = stream.readUnsignedShort();
      stream.skipBytes(count * 4);
      texts = null;
      texts = new String[count];

      for(int i = 0; i < count; ++i) {
         texts[i] = stream.readUTF();
      }

   }

   private static void readCompressedBlock(DataInputStream stream) throws IOException {
      // The header is count four-byte entries; its first big-endian int is the block length, 12 of
      // which are skipped.
      byte[] header = new byte[stream.readUnsignedShort() * 4];
      stream.readFully(header);
      stream.skip(12L);
      // A header length of 112 reads 100 bytes.
      mapBytes = new byte[readInt(header, 0) - 12];
      stream.readFully(mapBytes);
      // The camera bounds are set to fixed values whatever the block holds.
      cameraMaxX = 2559;
      cameraMaxY = 847;
      mapBytes = null;
   }

   private static void readEntityTable(DataInputStream stream) throws IOException {
      // The entity section has its own index, which is skipped before Entity.readEntities reads
      // the records.
      stream.skipBytes(stream.readUnsignedShort() * 4);
      Entity.readEntities(stream);
   }

   private static void readObjectTable(DataInputStream stream) throws Exception {
      int count;
      Collision.sheets = new Collision[count = stream.readUnsignedShort()];

      for(int i = 0; i < count; ++i) {
         // Each sheet record starts with 2 skipped bytes. The index is set before readSheet runs.
         stream.skipBytes(2);
         // paletteMode is set to the sheet's own index before readSheet runs.
         Collision.sheets[i] = new Collision();
         Collision.sheets[i].paletteMode = i;
         Collision.sheets[i].readSheet(stream);
      }

      // Every entity's sheetIndex must be below the sheet count read above, or this lookup fails.
      for(int i = 0; i < Entity.entityCount; ++i) {
         Entity.entities[i].sheet = Collision.sheets[Entity.entities[i].sheetIndex];
         // Each entity then starts its first animation sequence.
         Entity.entities[i].setFrame(Entity.entities[i].firstSequence, true);
      }

   }

   private static void parseRayData(byte[] rayBytes, int mode) {
      if (mode == 4) {
         raySpriteTable = new short[8][];

         for(int i = 0; i < 8; ++i) {
            raySpriteTable[i] = new short[2];
            // Pairs of big-endian shorts are read from offset 93, four bytes per pair.
            raySpriteTable[i][0] = readShort(rayBytes, 93 + i * 4);
            raySpriteTable[i][1] = readShort(rayBytes, 93 + i * 4 + 2);
         }
      } else if (mode == 3) {
         boardData = new byte[2][];
         boardData[0] = new byte[39];
         boardData[1] = new byte[52];

         int i;
         for(i = 0; i < boardData[0].length; ++i) {
            // Row 0 takes bytes 1 to 39 and row 1 bytes 41 to 92, so byte 40 is not copied.
            boardData[0][i] = rayBytes[1 + i];
         }

         for(i = 0; i < boardData[1].length; ++i) {
            boardData[1][i] = rayBytes[41 + i];
         }
      }

   }

   private static void pauseAfterGc() {
      System.gc();

      try {
         // A short wait lets the collector run before the menu load starts.
         Thread.sleep(200L);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

	// Handles key input for the menu screen selected by subState.
	private static void handleMenuInput() {
		switch (subState) {
		case 15:
			// Confirming the sound prompt stores the choice and opens the main menu.
			if (isKeyPressed(8448)) {
				soundOn = 0 == menuSelection;
				setMenuState(101);
			}
			break;
		case 101:
			lastMenuId = 101;
			// Seven main-menu entries wrap in both directions, and the slide offsets are reset so
			// the reel animates the move.
			if (isKeyPressed(16)) {
				menuSelection = (menuSelection + 1) % 7;
				slideDir = 1;
				for (int i = 0; i < slideOffsets.length; i++) {
					slideOffsets[i] = 0;
				}
			} else if (isKeyPressed(1)) {
				// Adding 7 keeps the index non-negative before the modulo: 0 moving back gives 6.
				menuSelection = (menuSelection - 1 + 7) % 7;
				slideDir = -1;
				for (int i = 0; i < slideOffsets.length; i++) {
					slideOffsets[i] = -32;
				}
			} else if (isKeyPressed(8448)) {
				// The confirmed entry is remembered so the main menu can return to it.
				lastAction = menuSelection;
				scrollActive = false;
				// Entry 1 is a friendly match with the shortest time limit and both extra time and
				// penalties enabled.
				if (menuSelection == 1) {
					firstRun = false;
					competitionType = 0;
					matchDuration = 60000 * timeLimitMinutes[0];
					extraTimeOnDraw = true;
					penaltiesOnDraw = true;
					setMenuState(103);
				} else if (menuSelection == 0) {
					// Entry 0 starts the cup: the saved cup record is loaded, or created if
					// missing, before the save menu opens.
					firstRun = false;
					competitionType = 1;
					leagueId = 0;
					roundIndex = 0;
					storeRecord(false, "cup_sav");
					setMenuState(110);
				} else if (menuSelection == 2) {
					// Entry 2 is set up like entry 1 but with shootoutMode on.
					firstRun = false;
					competitionType = 0;
					matchDuration = 60000 * timeLimitMinutes[0];
					extraTimeOnDraw = true;
					penaltiesOnDraw = true;
					shootoutMode = true;
					random.nextInt();
					random.nextInt();
					setMenuState(103);
				} else if (menuSelection == 3) {
					setMenuState(120);
				} else if (menuSelection == 5) {
					setMenuState(119);
				} else if (menuSelection == 4) {
					setMenuState(121);
				} else if (menuSelection == 6) {
					cupTrophyState = 1;
					setMenuState(124);
				}
			}
			break;
		case 103:
			if (isKeyPressed(8448)) {
				needsRedraw = true;
				// In the cup one confirm picks the user's card, sets its group to card / 4, resets
				// the card strengths and loads the team.
				if (competitionType == 1) {
					byte slot = 0;
					resetPlayerFlags();

					teamIds[slot] = teamCursor;
					userTeam = teamIds[slot];
					groupIndex = userTeam >> 2;
					initSlot(slot, userTeam % 16, 0);

					setMenuState(113);
					return;
				} else {
					// In a friendly the first confirm stores the home team and moves the cursor
					// back to 0; the second stores the away team and goes on.
					if (savedCount == 0) {
						userTeam = teamIds[0] = teamCursor;
						initSlot(0, teamIds[0] % 16, 0);
						savedCount++;

						teamCursor = 0;
					} else {

						teamIds[savedCount] = teamCursor;
						initSlot(savedCount, teamIds[savedCount] % 16, 0);
						setMenuState(113);
					}
				}
			} else if (isKeyPressed(4096)) {
				// Back undoes the first pick, or returns to the main menu when nothing is picked.
				needsRedraw = true;
				if (savedCount > 0) {
					savedCount--;
				} else {
					setMenuState(101);
				}
			}
			// Mask 85 is keys 0x01, 0x04, 0x10 and 0x40. The grid holds four teams per column:
			// 0x04 and 0x40 move a whole column, 0x01 and 0x10 move a row with wrap inside the
			// column.
			if (savedCount < 2 && isKeyPressed(85)) {
				needsRedraw = true;
				if (isKeyPressed(4)) {
					teamCursor += 4;
				} else if (isKeyPressed(64)) {
					teamCursor -= 4;
				} else if (isKeyPressed(1)) {
					// Java's % keeps the sign, so from 0 the value -1 fails the first test and
					// wraps to 3, while from 4 it becomes 3 and is moved to 7.
					teamCursor--;
					if (teamCursor % 4 == 3) {
						teamCursor += 4;
					} else if (teamCursor < 0) {
						teamCursor = 3;
					}
				} else if (isKeyPressed(16)) {
					teamCursor++;
					// From 3 the cursor goes to 4 and wraps back to 0; from 31 it goes to 32 and
					// back to 28.
					if (teamCursor % 4 == 0) {
						teamCursor -= 4;
					} else if (teamCursor > slotCount) {
						teamCursor = slotCount - 4;
					}
				}
				// The final modulo wraps whole-column moves, so 30 moved by +4 becomes 2 and 1
				// moved by -4 becomes 29.
				teamCursor = (teamCursor + slotCount) % slotCount;
				teamIds[savedCount] = teamCursor;
			}
			break;
		case 106:
			if (isKeyPressed(8448)) {
				if (competitionType == 0) {
					setMenuState(101);
					// After a friendly, the home team's win, draw or loss counter is bumped unless
					// it is already 255.
					if (GameState.homeTeam.score > GameState.awayTeam.score && (teamRecords[3 * teamIds[0]] & 0xFF) < 255) {
						teamRecords[3 * teamIds[0]]++;
					} else if (GameState.homeTeam.score == GameState.awayTeam.score
							&& (teamRecords[3 * teamIds[0] + 1] & 0xFF) < 255) {
						teamRecords[3 * teamIds[0] + 1]++;
					} else if ((teamRecords[3 * teamIds[0] + 2] & 0xFF) < 255) {
						teamRecords[3 * teamIds[0] + 2]++;
					}
					if (firstRun) {
					}
				} else {
					if (GameState.homeTeam.score > GameState.awayTeam.score) {
						matchResult = 3;
					} else if (GameState.homeTeam.score == GameState.awayTeam.score) {
						matchResult = 2;
					} else {
						matchResult = 1;
					}
					// matchResult is 3, 2 or 1 for win, draw or loss, so 3 - matchResult picks
					// counter 0, 1 or 2 of the team's three. This is the same win/draw/loss layout
					// used for competitionType 0 above.
					if ((teamRecords[3 * teamFlagMap[teamIds[0]] + 3 - matchResult] & 0xFF) < 255) {
						teamRecords[3 * teamFlagMap[teamIds[0]] + 3 - matchResult]++;
					}
					// Only the cup simulates the rest of its round; any other competition tallies
					// the league round instead.
					if (competitionType == 1) {
						playCupRound();

						// The round advances after the simulation, and the cup is saved only while
						// the user is still in and the final has not passed.
						roundIndex++;

						if (roundIndex < 7 && !knockedOut) {
							storeRecord(true, "cup_sav");
						}
					} else {
						// The league round is tallied and saved under the name carrying leagueId.
						tallyScores();

						storeRecord(true, "league_sav" + leagueId);
					}
				}
				if (competitionType == 1) {
					setMenuState(115);
				} else if (!firstRun) {
					setMenuState(101);
				}
				// Progress is saved after every finished match.
				saveGame(true);
			} else if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			break;
		case 110:
			// Two entries: 0 starts a new game, 1 continues.
			moveMenuCursor(2);
			if (isKeyPressed(4096)) {
				setMenuState(101);
			} else if (isKeyPressed(8448)) {
				// A new game clears the current team and the hint bytes, and continuing loads
				// saved progress.
				if (menuSelection == 0) {
					currentTeam = 0;
					for (int i = 0; i < hintBytes.length; i++) {
						hintBytes[i] = 0;
					}
				} else {
					saveGame(false);
				}
				if (competitionType == 1) {
					if (menuSelection == 0) {
						// A new cup uses 32 cards, clears the tables and goes to team selection
						// with the chosen time limit.
						teamCount = 32;
						resetSlots();

						lastMenuId = 110;
						setMenuState(103);
						matchDuration = 60000 * timeLimitMinutes[timeLimitIndex];
					} else if (roundIndex > 0) {
						// Continuing is possible only once a round has been played; roundIndex
						// came from the record loaded on the main menu.
						setMenuState(111);
						initSlot(0, teamFlagMap[userTeam] % 16, 0);
					}
				}
			}
			break;
		case 111:
			// Group rounds pick the opponent inside the user's group, matching playCupRound: card
			// 5 meets 4 in round 0, 7 in round 1 and 6 in round 2.
			if (roundIndex == 0) {
				opponentTeam = userTeam + (userTeam % 2 == 0 ? 1 : -1);
			} else if (roundIndex == 1) {
				if (userTeam % 4 / 2 == 0) {
					opponentTeam = userTeam + 2;
				} else {
					opponentTeam = userTeam - 2;
				}
			} else if (roundIndex == 2) {
				opponentTeam = userTeam + 3 - 2 * (userTeam % 4);
			} else if (roundIndex < 7) {
				// Only prints a marker to the console.
				System.out.println("123123");
				if (knockedOut) {
					setMenuState(112);
					return;
				}
				// Find the player's position in this round's bracket; the opponent is the neighbouring slot.
				int index;
				// roundSizes[7 - roundIndex] is the number of entrants at this level: 16 in round
				// 3 and 2 in round 6.
				for (index = 0; index < roundSizes[7 - roundIndex]
						&& bracket[roundOffsets[roundIndex - 3] + index] != userTeam; index++) {
				}
				// Entrants play their neighbour in the bracket: even positions the next slot, odd
				// positions the previous one.
				opponentTeam = bracket[roundOffsets[roundIndex - 3] + index + (index % 2 == 0 ? 1 : -1)];
			} else if (roundIndex == 7) {
				// After the final, a loss leads to the eliminated screen; otherwise the cup is
				// saved and its end handled by state 113.
				if (matchResult == 1) {
					setMenuState(112);
					return;
				}
				setMenuState(113);
				saveGame(true);
				return;
			}
			// The opponent is loaded into slot 1 through its flag-map entry.
			teamIds[1] = opponentTeam;
			initSlot(1, teamFlagMap[teamIds[1]] % 16, 0);
			// Both flags are true only after the first three rounds (roundIndex > 2).
			extraTimeOnDraw = (penaltiesOnDraw = roundIndex > 2);
			// Group rounds show the standings first; knockouts show this round's fixtures.
			if (roundIndex <= 2) {
				setMenuState(114);
			} else {
				setMenuState(116);
				listCupFixtures();
			}
			break;
		case 112:
			if (isKeyPressed(8448)) {
				resetToMenu();
			}
			break;
		case 113:
			if (competitionType == 1) {
				// After the final, every pass of this state stores the record and returns to the
				// main menu.
				if (roundIndex == 7) {
					// loadSavedGame runs on every pass. The flag only records that the first pass
					// happened, which also stops rgbBuffer from being cleared below.
					if (!needsRefresh) {
						needsRefresh = true;
						loadSavedGame();
					} else {
						loadSavedGame();
					}
					return;
				} else if (roundIndex == 3 + leagueId % 2) {
					// At the first knockout round, and at the start, the next opponent is picked.
					setMenuState(111);
				} else if (roundIndex == 0) {
					setMenuState(111);
				}
			} else {
				// Friendlies and leagues go straight to kit selection.
				setMenuState(117);
			}
			if (!needsRefresh) {
				rgbBuffer = null;
			}
			break;
		case 114:
			if (isKeyPressed(8448)) {
				// In the cup, confirming the standings shows this round's fixtures.
				if (competitionType == 1) {
					setMenuState(116);
					listCupFixtures();
				} else {
					setMenuState(116);
					// After the final results of a league season, the season resets to round 0, is
					// saved and returns to the main menu.
					if (resultsShown) {
						roundIndex = 0;
						storeRecord(true, "league_sav" + leagueId);
						setMenuState(101);
						resultsShown = false;
					} else {
						// Otherwise this league round's pairings are built.
						buildPairs();
					}
				}
			} else if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			if (competitionType == 1) {
				if (isKeyPressed(4)) {
					needsRedraw = true;
					// teamCount cards in groups of four; 32 cards give 8 pages.
					menuSelection = wrapIndex(++menuSelection, teamCount >> 2);
				} else if (isKeyPressed(64)) {
					needsRedraw = true;
					menuSelection = wrapIndex(--menuSelection, teamCount >> 2);
				}
			} else {
				// League standings scroll with the cursor over teamCount - 3 positions.
				moveMenuCursor(teamCount - 3);
			}
			break;
		case 115: {
			// Each page shows two fixtures. This screen follows the roundIndex increment, so group
			// rounds (16 matches) give 8 pages, round 3's results give 4 at roundIndex 4, 2 at
			// roundIndex 5, and 1 after that.
			byte pageCount = roundIndex <= 3 ? (byte) 8
					: (byte) (roundIndex >= 6 ? 1 : 4 - (roundIndex - 4) * 2);

			if (isKeyPressed(8448)) {
				// Results of the first knockout round lead to the bracket view.
				if (roundIndex == 3 + leagueId % 2 && competitionType == 1) {
					setMenuState(126);
				} else {
					setMenuState(competitionType == 1 ? 111 : 114);
				}
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				menuSelection = wrapIndex(--menuSelection, pageCount);
			}
		}
			break;
		case 116: {
			// This is the same sequence as state 115 shifted one round earlier: 3 gives 4, 4 gives
			// 2, 5 or more gives 1, below 3 gives 8. This screen is reached before roundIndex is
			// incremented for the round.
			byte pageCount = roundIndex >= 3 ? (byte) (roundIndex >= 5 ? 1 : 4 - (roundIndex - 3) * 2)
					: (byte) 8;

			// Back from fixtures returns to the standings in group rounds, and to the main menu in
			// knockouts.
			if (isKeyPressed(4096)) {
				if (roundIndex <= 2) {
					setMenuState(114);
				} else {
					setMenuState(101);
				}
			} else if (isKeyPressed(8448)) {
				setMenuState(117);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				menuSelection = wrapIndex(--menuSelection, pageCount);
			}
		}
			break;
		case 117:
			// Four kit combinations, wrapping in both directions.
			if (isKeyPressed(64)) {
				needsRedraw = true;
				menuSelection = wrapIndex(--menuSelection, 4);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, 4);
			} else if (isKeyPressed(8448)) {
				setMenuState(118);
			} else if (isKeyPressed(4096)) {
				// Back goes to team selection for a friendly with a team picked, and to the
				// fixtures otherwise.
				if (savedCount > 0) {
					setMenuState(103);
				} else {
					setMenuState(116);
				}
			}
			break;
		case 118:
			// Row 0 changes the pitch (two choices) and row 1 the weather (three choices).
			if (isKeyPressed(64)) {
				needsRedraw = true;
				if (menuSelection == 0) {
					pitchIndex = wrapIndex(--pitchIndex, 2);
				} else {
					weatherIndex = wrapIndex(--weatherIndex, 3);
				}
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				if (menuSelection == 0) {
					pitchIndex = wrapIndex(++pitchIndex, 2);
				} else {
					weatherIndex = wrapIndex(++weatherIndex, 3);
				}
			} else if (isKeyPressed(1)) {
				// Both keys 0x01 and 0x10 move forward, which on a two-row menu reaches the same
				// row either way.
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, 2);
			} else if (isKeyPressed(16)) {
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, 2);
			} else if (isKeyPressed(8448)) {
				// Each match start lowers fatigue by one, down to 0.
				if (fatigue > 0) {
					fatigue--;
				}
				resetColors();
				random.nextInt();
				// State 6 loads the match resources.
				setGameState(6);
			} else if (isKeyPressed(4096)) {
				setMenuState(117);
			}
			break;
		case 119:
		case 121:
			if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			break;
		case 120:
			break;
		case 124:
			if (isKeyPressed(8448)) {
				// The first option leaves the match for the menu, quits the game, or goes to the
				// main menu, depending on cupTrophyState.
				if (menuSelection == 0) {
					if (cupTrophyState == 0) {
						returnToMenu();
						menuScreen = gameType == 2 ? 131 : 101;
						inGameMenu = false;
					} else if (cupTrophyState != 2) {
						stopGame();
					} else {
						setMenuState(101);
					}
				} else if (cupStatus != 4) {
					// The second option opens the SMS screen, or after cupStatus reaches 4 goes
					// back to the pause menu or the main menu.
					pauseTicks = 0;
					setGameState(14);
				} else {
					setMenuState(inGameMenu ? 3 : 101);
				}
			}
			moveMenuCursor(2);
			break;
		case 126: {
			byte pageCount;
			// Same page counts as state 115 for the same roundIndex.
			if (roundIndex <= 3) {
				pageCount = 8;
			} else if (roundIndex >= 6) {
				pageCount = 1;
			} else {
				pageCount = (byte) (4 - (roundIndex - 4) * 2);
			}
			if (isKeyPressed(8448)) {
				needsRedraw = true;
				// Confirming continues to the next opponent, or to the eliminated screen.
				setMenuState(knockedOut ? 112 : 111);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				menuSelection = wrapIndex(++menuSelection, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				menuSelection = wrapIndex(--menuSelection, pageCount);
			}
			break;
		}
		case 128:
			setMenuState(114);
			break;

		case 131:
			if (isKeyPressed(8448)) {
				// The third option selects gameType 2; the first two select gameType 6 with the
				// chosen side.
				if (menuSelection == 2) {
					gameType = 2;
				} else {
					gameType = 6;
					GameState.playerSide = menuSelection;
				}
				// The value is thrown away; only the generator state moves.
				randomInRange(0, 1);
				random.nextInt();
				setGameState(6);
			} else if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			break;
		}
	}

	/**
	 * Clears column 0 for the first teamCount cards and sets 20 for the eight listed indices.
	 * standings must hold at least teamCount rows.
	 */
	private static void resetPlayerFlags() {
		// Only the first teamCount rows are touched.
		for (int i = 0; i < teamCount; i++) {
			standings[i][0] = 0;
			if (i == 3 || i == 4 || i == 8 || i == 12 || i == 20 || i == 24 || i == 27 || i == 28)
				standings[i][0] = 20;
		}
	}

	public static void setMenuState(int state) {
		// The scroll position is kept whenever the pause menu is the current or the new screen.
		if (subState != 3 && state != 3)
			resetScrollOffset();

		// Every screen change clears these flags and the cursor and forces a redraw of the new
		// screen.
		needsRefresh = false;
		subState = state;
		needsRedraw = true;

		menuSelection = 0;
		frameCount = 0;

		System.out.println("menuStatus   " + subState);

		// Team selection starts with both picks on the cursor and slot 0 loaded with that team.
		if (state == 103) {
			savedCount = 0;
			teamIds[0] = teamIds[1] = teamCursor;
			initSlot(savedCount, teamIds[0] % 16, 0);
		} else if (state == 106) {
		} else if (state == 116 || state == 114 || state == 126) {
			System.out.println("s_humanTeamId  " + userTeam);

			// Outside the cup the cursor starts at cupSeason; in cup group rounds it starts on the
			// user's group.
			if (competitionType != 1) {
				menuSelection = cupSeason;
			} else if (roundIndex < 3) {
				groupIndex = userTeam >> 2;
				menuSelection = groupIndex;
			}
		} else if (state == 101) {
			// The main menu returns to the last confirmed entry, clears shootoutMode and restarts
			// the reel animation.
			menuSelection = lastAction;

			shootoutMode = false;
			for (int i = 0; i < offsetY.length; i++) {
				offsetX[i] = (-320 - i * 48);
				offsetY[i] = (240 + i * 32);
			}
		} else if (state == 110) {
			knockedOut = false;
		}

	}

	// Wraps a cursor position that moved one step past either end back into [0, size).
	private static int wrapIndex(int value, int size) {
		// Wraps a single step only: (7, 7) gives 0 and (-1, 7) gives 6, but -8 would stay
		// negative.
		return (value + size) % size;
	}

	private static void moveMenuCursor(int count) {
		// Key 0x10 moves forward and 0x01 back, both wrapping over count entries.
		if (isKeyPressed(16)) {
			menuSelection = wrapIndex(++menuSelection, count);
			needsRedraw = true;
		} else if (isKeyPressed(1)) {
			menuSelection = wrapIndex(--menuSelection, count);
			needsRedraw = true;
		}
	}

	/**
	 * Nothing is drawn for stateFrames 0, so the meter starts at 17/33 of full width.
	 */
	private static void drawRateMeter() {
		if (stateFrames == 0)
			return;
		// The gradient background is drawn first, then the meter; which meter draws depends on
		// hintShown.
		drawGradientBackground(20, 156, 20, 254, 254, 0);
		if (hintShown)
			drawRateMeterA(16 + stateFrames, 33);
		else
			drawRateMeterB(16 + stateFrames, 33);

	}

	private static void drawRateMeterWithBg() {
		if (stateFrames == 0)
			return;
		drawGradientBackground(20, 156, 20, 254, 254, 0);
		drawRateMeterA(16 + stateFrames, 33);
	}

	private static void drawRateMeterA(int progress, int total) {
		// Prints the progress as a percentage to the console.
		System.out.println("rate" + 100 * progress / total);

		// Part 4 is the empty meter and part 5 the full meter, clipped to the progress width.
		rateSprite.drawPart(screenGraphics, 160, 120, 4);
		// Multiplying before dividing keeps integer precision. stateFrames 1 gives 320 * 17 / 33 =
		// 164 pixels.
		rateSprite.setClipRect(0, 0, 320 * progress / total, 240);
		rateSprite.drawPart(screenGraphics, 160, 120, 5);
		rateSprite.clearClip();
		drawSprite(backdrop, 160, 120, false);
		drawSprite(rateSprite, 160, 120, false);
	}

	private static void drawRateMeterB(int progress, int total) {
		System.out.println("rate" + 100 * progress / total);

		rateSprite.drawPart(screenGraphics, 160, 120, 4);
		// Same drawing as drawRateMeterA.
		rateSprite.setClipRect(0, 0, 320 * progress / total, 240);
		rateSprite.drawPart(screenGraphics, 160, 120, 5);
		rateSprite.clearClip();
		drawSprite(backdrop, 160, 120, false);
		drawSprite(rateSprite, 160, 120, false);
	}

	private static void drawOutlinedText(int color, int outlineColor,
			String text, int x, int y, int anchor) {
		// Font 0, 0, 8 is the small plain system font.
		screenGraphics.setFont(Font.getFont(0, 0, 8));
		screenGraphics.setColor(outlineColor);
		// The text is drawn four times, one pixel off in each direction, in the outline colour,
		// and then once in the main colour on top.
		screenGraphics.drawString(text, x - 1, y, anchor);
		screenGraphics.drawString(text, x + 1, y, anchor);
		screenGraphics.drawString(text, x, y - 1, anchor);
		screenGraphics.drawString(text, x, y + 1, anchor);
		screenGraphics.setColor(color);
		screenGraphics.drawString(text, x, y, anchor);
	}

	private static void drawGradientBackground(int fromR, int fromG, int fromB,
			int toR, int toG, int toB) {
		// The per-band steps are truncated: from 20 to 254 red steps by -3 and green by -1, so
		// band 47 at y 235 has red 161.
		int stepR = (fromR - toR) / 64;
		int stepG = (fromG - toG) / 64;
		int stepB = (fromB - toB) / 64;
		// Sixty-four bands of 5 pixels cover 320 rows, more than the 240-pixel screen.
		for (int row = 0; row < 64; row++) {
			screenGraphics.setColor(fromR - row * stepR, fromG - row * stepG,
					fromB - row * stepB);
			screenGraphics.setClip(0, 0, 320, 240);
			screenGraphics.fillRect(0, row * 5, 320, 5);
		}
	}

	private static void animateCrestIn(int index) {
		// Progress stops at 160 but the caption keeps being drawn at the same place.
		if (crestProgress >= 160)
			return;
		// Progress moves 12 per frame below 66 and above 110, and 3 per frame in between.
		if (crestProgress <= 65 || crestProgress > 110)
			crestProgress += 12;
		else
			crestProgress += 3;
		bxWidget.drawPart(screenGraphics, 160, 124, 0);
		hudSprites.drawPart(screenGraphics, 160, 124, 40);
		// The caption text is menulabels[index], centred on the crest box.
		drawColoredText(screenGraphics, GameText.menulabels[index], 160, 126, 1, 1, 2);
	}

	private static void drawMatchInfo() {
		// gameType 2 draws nothing here.
		if (gameType == 2) {
		} else {
			hudSprites.drawPart(screenGraphics, 0, 148, 0);

			// In competitionType 0 the frame is the team index itself; otherwise teamFlagMap is offset by
			// 32 frames.
			badgeSprite.drawPart(screenGraphics, 32, 180,
					competitionType == 0 ? teamIds[0] : (32 + teamFlagMap[teamIds[0]]));
			badgeSprite.drawPart(screenGraphics, 288, 180,
					competitionType == 0 ? teamIds[1] : (32 + teamFlagMap[teamIds[1]]));

			// Digit frames start at 14, with 14-pixel spacing.
			drawNumber(hudSprites, 140, 180, 14,
					GameState.homeTeam.score, 14);
			drawNumber(hudSprites, 180, 180, 14,
					GameState.awayTeam.score, 14);
			hudSprites.drawPart(screenGraphics, 160, 180, 24);
		}
	}

	private static void drawRestartPanel() {
		// Offside panels wait 40 ticks and other restarts 240.
		if (GameState.gameScreen == GameState.OFFSIDE) {
			if (GameState.screenTimer <= 40)
				return;
		} else if (GameState.screenTimer <= 240)
			return;

		drawScoreboard(screenGraphics);
		// Once listEnd equals listStart, only the result text panel is drawn.
		if (listEnd == listStart) {
			hudSprites.drawPart(screenGraphics, 10, 150, 26);
			drawWrappedText(screenGraphics, resultTextId, 50, 110, 2, 7);
			return;
		}
		// Mode 3 is used until crestProgress reaches 17.
		drawRosterMenu(crestProgress < 17 ? 3 : 0);
		// When crestProgress reaches exactly 29, listEnd latches to listStart so later frames take
		// the short branch above.
		if (crestProgress == 29 && listEnd != listStart) {
			listEnd = listStart;
		}
	}

    private static void drawRosterMenu(int mode) {
        screenGraphics.setClip(0, 0, 320, 240);
        // The outline is drawn before the box and arc, all in white.
        drawTriangleOutline();
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(110, 143, 100, 37);
        screenGraphics.drawArc(134, 34, 52, 52, 180, 180);
        int arrowY = 0;
        screenGraphics.setColor(13421772);

        // One row is drawn per roster entry from listStart to listEnd. Each record in
        // playerData is 10 bytes long, and byte 7 picks the label from texts[82 + value].
        for (int row = 0; row < listEnd - listStart; ++row) {
            // Mode 3 uses light-grey rows with green arrows and black text; mode 0 uses darker
            // rows with orange arrows and white text.
            screenGraphics.setColor(mode == 3 ? 13421772 : 10066329);
            screenGraphics.setClip(50, 128, 270, 65);
            screenGraphics.fillRect(68, 131 + 19 * row, 155, 18);

            screenGraphics.setColor(mode == 3 ? 39168 : 16737792);
            arrowY = 148 + 19 * row;
            // The arrow points up in mode 3 and down in mode 0.
            screenGraphics.fillTriangle(210, arrowY - (mode == 3 ? 0 : 5), 219, arrowY - (mode == 3 ? 0 : 5), 214, arrowY - (mode == 3 ? 5 : 0));
            // The roster index row + mode + 3 - listEnd must stay inside rosterOrder, and its byte
            // 7 picks the label shown before the name.
            drawColoredText(screenGraphics, texts[82 + playerData[rosterOrder[row + mode + 3 - listEnd] * 10 + 7]] + "    " + playerNames[0][rosterOrder[row + mode + 3 - listEnd]], 74, 135 + 19 * row, 1, 0, mode == 3 ? 2 : 0);
        }
    }

    private static void drawPanel(int x, int y, int width, int rows, int boxX, int boxWidth, boolean drawBoxes, boolean striped) {

        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        // labelBaseY is kept for drawOptions to position its labels.
        labelBaseY = y + 2;
        screenGraphics.setColor(5592405);
        // Rows are 27 pixels tall; with striped set, every odd row is darker.
        screenGraphics.fillRect(x + 1, y + 1, width - 1, 27 * rows - 1);
        if (striped) {
            for (int i = 1; i < rows; i += 2) {
                screenGraphics.setColor(3355443);
                screenGraphics.fillRect(x + 1, y + 1 + 27 * i, width - 1, 27);
            }

        }
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, width, 27 * rows);
        screenGraphics.setColor(0);
        // The two black lines form a shadow along the bottom and right edges.
        screenGraphics.drawLine(x + 1, y + 27 * rows + 1, x + width, y + 27 * rows + 1);
        screenGraphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 27 * rows + 1);

        screenGraphics.setColor(16777215);
        screenGraphics.setColor(15425025);
        screenGraphics.setColor(16752128);
        if (!drawBoxes) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            // State 120 shows at most three boxes, and only one when the panel has two rows
            if (subState == 120 && (i > 2 || ((rows == 2) && i > 0))) continue;
            screenGraphics.setColor(16777215);
            // Each row gets a white box with a black top and left edge, boxWidth wide and 19 tall.
            screenGraphics.fillRect(x + boxX, y + 2 + 27 * i + 1 - 1, boxWidth, 19);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(x + boxX, y + 2 + 27 * i + 1 - 1, x + boxX, y + 2 + 27 * i + 20 - 3 + 1);
            screenGraphics.drawLine(x + boxX, y + 2 + 27 * i + 1 - 1, x + boxX + boxWidth, y + 2 + 27 * i + 1 - 1);
        }

    }

    private static void drawItemList(Graphics g, int x, int y, int count, int selectedIndex) {
        // The highlight is drawn only on the selected row, rows being 27 pixels apart.
        for (int i = 0; i < count; i++) {
            g.setClip(x, y, 200, 27);
            if (selectedIndex == i) {
                bxWidget.drawPart(g, x + 6, y - 7, 1);
            }
            y += 27;
        }
    }

    private static void drawTriangleOutline() {
        // Four white lines joining four corner points.
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(72, 58, 166, 58);
        screenGraphics.drawLine(166, 58, 216, 194);
        screenGraphics.drawLine(216, 194, 24, 194);
        screenGraphics.drawLine(24, 194, 72, 58);
    }

    private static void drawRipples(int dir) {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.fillRect(0, 40, 320, 240);
        screenGraphics.setColor(6433918);
        screenGraphics.fillRect(120, 66, 200, 4);
        screenGraphics.fillRect(60, 279, 260, 4);

        // The colour brightens by 0x0101 per frame until it reaches 11403263.
        rippleColor = (rippleColor < 11403263) ? rippleColor += 0x0101 : 11403263;

        for (int i = 0; i < 2; ++i) {
            // The first ripple is skipped while rippleX is past the screen width; the second sits
            // 420 pixels to the left.
            if (i == 0 && rippleX > 320) continue;
            drawRipple(rippleX - i * 420 + rippleOffset * 5, 70 + rippleOffset * 5, rippleColor, rippleSize);
        }

        // The timer cycles 1..80.
        rippleTimer = rippleTimer == 80 ? 1 : ++rippleTimer;
        // Once a ripple grows past 70 it restarts at size 5 with a new colour and a random offset
        // from 10 to 30.
        if (rippleSize > 70) {
            rippleSize = 5; rippleColor = 11381418; rippleOffset = randomInRange(10, 30);
        }
        rippleSize++;
    }

    /**
     * direction -1 is passed through to drawRipples unchanged.
     */
    private static void drawBannerIdle() { drawRipples(-1); }

    private static void drawRipple(int x, int y, int color, int size) {
        screenGraphics.setColor(color);
        // Up to three rings, each 5 pixels smaller and inset by 2.5 pixels.
        int ringCount = Math.min(size / 5, 3);

        for (int i = 0; i < ringCount; ++i) {
            screenGraphics.drawArc(x + i * 5 / 2, y + i * 5 / 2, size - i * 5, size - i * 5, 0, 360);
        }
    }

    private static void runEliminatedScroll() {
        fillScreen(16777215);
        // The text moves with scrollOffset, starting 70 pixels left of the screen.
        drawWrappedText(screenGraphics, 88, scrollOffset - 70, 120, 2, 25);
        // Scrolling runs at 5 pixels a frame, slows to 1 between 165 and 224 so the text pauses,
        // then speeds up again and ends past 450.
        if (scrollOffset < 165 || scrollOffset >= 225) {
            scrollOffset += 5;
        } else {
            scrollOffset += 1;
        }
        if (scrollOffset > 450) {
            resetToMenu();
        }
        handleMenuInput();
    }

    private static void resetToMenu() {
        // Returns to the main menu with round and scroll state cleared.
        setMenuState(101);
        roundIndex = 0;
        resetScrollOffset();
        scrollActive = false;
    }

    private static void loadSavedGame() {
        // The pixel buffer is freed and roundIndex reset before the record is written.
        rgbBuffer = null;
        roundIndex = 0;
        // The cup uses one fixed record name, and each league uses its own name with leagueId
        // appended.
        storeRecord(true, competitionType == 1 ? "cup_sav" : "league_sav" + leagueId);
        resetScrollOffset();
        scrollActive = false;
        setMenuState(101);
    }

    public static void resetScrollOffset() {
        // Resets the eliminated-screen scroll position.
        scrollOffset = 0;
    }

    // Runs the per-frame work of the current menu state
    private static void updateState() {
        switch (subState) {
            case 3:
                // Each case draws its screen and handles its keys for this frame.
                handlePauseMenu();
                break;
            case 50:
                updateReplayScreen();
                break;
            case 51:
                // Starting a replay plays from the oldest stored packet with the cutscene effects
                // on.
                cutsceneActive = true;
                replayCursor = replayStart;
                setMenuState(50);
                break;
            case 101:
                // The start action runs only when frameCount is 1. With soundOn set, it also
                // clears menuMusicPending so that it does not repeat.
                if (frameCount == 1 && menuMusicPending) {
                    playSound(11);
                    if (soundOn) {
                        menuMusicPending = false;
                    }
                }
                drawReelSpin();
                handleMenuInput();
                break;

            case 103:
                drawLineup();
                handleMenuInput();
                break;

            case 106:
                drawStats();
                break;

            case 110:
                drawSaveMenu();
                handleMenuInput();
                break;

            case 111:
                handleMenuInput();
                break;

            case 112:
                runEliminatedScroll();
                break;

            case 113:
                handleMenuInput();
                break;

            case 114:
                drawStandingsScreen();
                handleMenuInput();
                break;

            case 115:
                drawRoundResults();
                handleMenuInput();
                break;

            case 116:
                drawRoundFixtures();
                handleMenuInput();
                break;

            case 117:
                drawUniformSelect(teamIds[0], teamIds[1]);
                handleMenuInput();
                break;

            case 118:
                drawPitchSelect();
                handleMenuInput();
                break;

            case 119:
                drawAbout();
                break;

            case 120:
                drawSettingsMenu();
                break;

            case 121:
                drawControls();
                break;

            case 124:
                drawQuitDialog();
                break;

            case 126:
                drawBracketScreen();
                break;

            case 128:
                setMenuState(114);
                break;

            case 131:
                drawOptions();
                break;

            default:
                break;
        }
        // Counts frames on this menu screen since setMenuState cleared it.
        frameCount++;
    }

    private static void drawRoundResults() {
        if (needsRedraw) {
            // The static content is drawn only after a change; the soft keys are redrawn every
            // frame.
            screenGraphics.drawImage(menuBackground, 0, 0, 0);
            needsRedraw = false;
            screenGraphics.setClip(0, 0, 320, 240);
            // Two frames mark the two fixture rows of the page.
            drawFrame(13426141, 81, 92, 157, 2);
            drawFrame(13426141, 81, 143, 157, 2);
            menuSprite.drawPart(screenGraphics, 160, 120, 137);
            // Part 138 is the second row, present only while roundIndex is below 6.
            if (roundIndex < 6) {
                menuSprite.drawPart(screenGraphics, 160, 120, 138);
            }
            menuSprite.drawPart(screenGraphics, 113, 68, 68 + menuSelection);
            // Each fixture entry holds 8 bytes selected by menuSelection. Bytes 0-1 are the first
            // pair of teams, 2-3 their numbers, 4-5 the second pair and 6-7 that pair's numbers.
            // The second pair exists only while roundIndex is below 6.
            menuSprite.drawPart(screenGraphics, 122, 131, teamFlagMap[fixtures[menuSelection * 8]] + 22);
            menuSprite.drawPart(screenGraphics, 198, 131, teamFlagMap[fixtures[menuSelection * 8 + 1]] + 22);
            badgeSprite.drawPart(screenGraphics, 122, 111, teamFlagMap[fixtures[menuSelection * 8]] + 32);
            badgeSprite.drawPart(screenGraphics, 198, 111, teamFlagMap[fixtures[menuSelection * 8 + 1]] + 32);
            // Goal counts are drawn with digit frames from 77.
            drawNumber(menuSprite, 142, 111, 14, teamFlagMap[fixtures[menuSelection * 8 + 2]], 77);
            drawNumber(menuSprite, 178, 111, 14, teamFlagMap[fixtures[menuSelection * 8 + 3]], 77);
            if (roundIndex < 6) {
                menuSprite.drawPart(screenGraphics, 122, 181, teamFlagMap[fixtures[menuSelection * 8 + 4]] + 22);
                menuSprite.drawPart(screenGraphics, 198, 181, teamFlagMap[fixtures[menuSelection * 8 + 5]] + 22);
                badgeSprite.drawPart(screenGraphics, 122, 161, teamFlagMap[fixtures[menuSelection * 8 + 4]] + 32);
                badgeSprite.drawPart(screenGraphics, 198, 161, teamFlagMap[fixtures[menuSelection * 8 + 5]] + 32);
                drawNumber(menuSprite, 142, 161, 14, teamFlagMap[fixtures[menuSelection * 8 + 6]], 77);
                drawNumber(menuSprite, 178, 161, 14, teamFlagMap[fixtures[menuSelection * 8 + 7]], 77);
            }

            if (roundIndex < 5) {
                // The list highlight shows only while roundIndex is below 5.
                drawSprite(listSprite, 160, 120, false);
            }
        }
        drawSoftKeys(0, -1);
    }

    private static void drawPitchSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            screenGraphics.drawImage(menuBackground, 0, 0, 0);
            screenGraphics.setClip(0, 0, 320, 240);
            drawFrame(13426141, 81, 90, 157, 31);
            menuSprite.drawPart(screenGraphics, 160, 120, 130);
            // Part 68 + pitchIndex labels the chosen pitch, and the weather and pitch previews
            // follow.
            menuSprite.drawPart(screenGraphics, 113, 64, 68 + pitchIndex);
            menuSprite.drawPart(screenGraphics, 160, 120, 131 + weatherIndex);
            menuSprite.drawPart(screenGraphics, 160, 120, 139 + pitchIndex);
        }
        // The selection panel moves down 33 px for each step of menuSelection.
        drawSprite(listSprite, 160, 116 + menuSelection * 33, false);
        drawSoftKeys(0, 1);
    }

    private static void drawUniformSelect(int homeTeam, int awayTeam) {
        if (needsRedraw) {
            needsRedraw = false;
            screenGraphics.drawImage(menuBackground, 0, 0, 0);
            // Team-name frames start at 22 and badge frames at 32.
            menuSprite.drawPart(screenGraphics, 160, 120, 54);
            menuSprite.drawPart(screenGraphics, 120, 92, 22 + homeTeam);
            menuSprite.drawPart(screenGraphics, 200, 92, 22 + awayTeam);
            screenGraphics.setClip(0, 0, 320, 240);
            drawFrame(13426141, 81, 110, 156, 20);
            drawFrame(13426141, 159, 46, 2, 140);
            if (menuSelection % 2 == 0) {
                // Each team has two kits, at frames team * 2 and team * 2 + 1. Home takes its
                // first kit on even menuSelection. Away takes its first kit except at 0 and 3. So
                // the four options are first/second, second/first, first/first and second/second.
                homeKit = (homeTeam << 1);
                // Each redraw releases the kit sheet and reloads it with the new base frame, so
                // the preview shows the chosen kit.
                homeKitSheet.dispose();
                homeKitSheet.loadFromResource("/CLTH");
                homeKitSheet.buildFrames(homeKit, 4);
                menuSprite.drawPart(screenGraphics, 120, 120, 55);
            } else {
                homeKit = (homeTeam << 1) + 1;
                homeKitSheet.dispose();
                homeKitSheet.loadFromResource("/CLTH");
                homeKitSheet.buildFrames(homeKit, 4);
                menuSprite.drawPart(screenGraphics, 120, 120, 56);
            }
            if (menuSelection != 0 && menuSelection != 3) {
                awayKit = (awayTeam << 1);
                awayKitSheet.dispose();
                awayKitSheet.loadFromResource("/CLTH");
                awayKitSheet.buildFrames(awayKit, 4);
                menuSprite.drawPart(screenGraphics, 200, 120, 55);
            } else {
                awayKit = (awayTeam << 1) + 1;
                awayKitSheet.dispose();
                awayKitSheet.loadFromResource("/CLTH");
                awayKitSheet.buildFrames(awayKit, 4);
                menuSprite.drawPart(screenGraphics, 200, 120, 56);
            }
            badgeSprite.drawPart(screenGraphics, 120, 69, 32 + homeTeam);
            badgeSprite.drawPart(screenGraphics, 200, 69, 32 + awayTeam);
            // The kit previews are drawn from the reloaded sheets.
            homeKitSprite.drawPart(screenGraphics, 120, 161, 0);
            awayKitSprite.drawPart(screenGraphics, 200, 161, 0);
        }
        drawSprite(kitPanelSprite, 160, 120, false);
        drawSoftKeys(0, 1);
    }

    private static void drawRoundFixtures() {
        if (needsRedraw) {
            needsRedraw = false;
        }
        // The fixture view redraws every frame, not only on a change.
        screenGraphics.drawImage(menuBackground, 0, 0, 0);
        screenGraphics.setClip(0, 0, 320, 240);
        drawFrame(13426141, 81, 95, 157, 2);
        drawFrame(13426141, 81, 143, 157, 2);
        menuSprite.drawPart(screenGraphics, 160, 120, 57);
        menuSprite.drawPart(screenGraphics, 113, 68, 68 + menuSelection);
        menuSprite.drawPart(screenGraphics, 122, 131, teamFlagMap[fixtures[menuSelection * 8]] + 22);
        menuSprite.drawPart(screenGraphics, 198, 131, teamFlagMap[fixtures[menuSelection * 8 + 1]] + 22);
        badgeSprite.drawPart(screenGraphics, 122, 111, teamFlagMap[fixtures[menuSelection * 8]] + 32);
        badgeSprite.drawPart(screenGraphics, 198, 111, teamFlagMap[fixtures[menuSelection * 8 + 1]] + 32);
        // The second fixture row is drawn only while roundIndex is below 6.
        if (roundIndex < 6) {
            menuSprite.drawPart(screenGraphics, 122, 181, teamFlagMap[fixtures[menuSelection * 8 + 4]] + 22);
            menuSprite.drawPart(screenGraphics, 198, 181, teamFlagMap[fixtures[menuSelection * 8 + 5]] + 22);
            badgeSprite.drawPart(screenGraphics, 122, 161, teamFlagMap[fixtures[menuSelection * 8 + 4]] + 32);
            badgeSprite.drawPart(screenGraphics, 198, 161, teamFlagMap[fixtures[menuSelection * 8 + 5]] + 32);
        }

        if (roundIndex < 5) {
            drawSprite(listSprite, 160, 120, false);
        }
        drawSoftKeys(0, 1);
    }

    private static void drawStandingsScreen() {
        if (needsRedraw) {
            screenGraphics.drawImage(menuBackground, 0, 0, 0);
            needsRedraw = false;

            // The ranking table is drawn only in group rounds.
            if (roundIndex < 3) {
                drawRanking();
            }
        }

        drawSprite(listSprite, 160, 120, false);
        drawSoftKeys(0, 1);
    }

    // Draws the scrolling reel of menu entries; the offset arrays animate the slide between entries
    private static void drawReelSpin() {
        screenGraphics.drawImage(menuBackground, 0, 0, 0);
        // reelTimer counts 0..165 and starts again.
        if (reelTimer >= 165) {
            reelTimer = 0;
        } else {
            reelTimer = reelTimer + 1;
        }

        // Six row backgrounds are drawn at their slide offsets.
        for (int row = 0; row < 6; ++row) {
            menuSprite.drawPartOffset(screenGraphics, 160 + offsetX[row], 120 + row * 33, 0, 3);
        }

        // Each row first drops 32 pixels per frame until its vertical offset is spent, then slides
        // right 48 pixels per frame; row 0 needs 8 frames to drop from 240 and 7 to slide from
        // -320, ending at 16.
        for (int row = 0; row < 7; ++row) {
            if (offsetY[row] > 0) {
                offsetY[row] -= 32;
            } else if (offsetX[row] < 0) {
                offsetX[row] += 48;
            }

            // Slide offsets ease 8 pixels a frame toward -32 after a forward move and toward 0
            // after a backward move.
            if (slideDir > 0) {
                if (slideOffsets[row] > -32) {
                    slideOffsets[row] -= 8;
                } else {
                    slideOffsets[row] = -32;
                }
            } else if (slideOffsets[row] < 0) {
                slideOffsets[row] += 8;
            } else {
                slideOffsets[row] = 0;
            }

            // With slideDir at 0 or above, row 3 shows the selected entry, so row 3 with
            // menuSelection 0 gives (3 + 4) % 7 = 0. When sliding the other way, the mapping shifts
            // by one so that row 2 shows it. Adding 7 keeps the sum non-negative before the
            // modulo.
            int entry = (row + 7 - 3 + menuSelection) % 7;
            // Backward moves use the mapping shifted by one row.
            if (slideDir < 0) {
                entry = (row + 7 - 2 + menuSelection) % 7;
            }
            // Entries are clipped to the reel window between y 43 and 188.
            menuSprite.setClipRect(0, 43, 320, 145);
            int centre = slideDir < 0 ? 3 : 2;
            // While row 3 is still sliding, rows with a positive offset ease back by 4; once it
            // rests, the centre row is nudged right 4 pixels at a time after the neighbouring
            // row's offset has been cleared.
            if (slideOffsets[3] != 0 && slideOffsets[3] != -32) {
                if (offsetX[row] > 0) {
                    offsetX[row] -= 4;
                }
            } else if (offsetX[centre] < 16 && offsetY[centre + slideDir] <= 0) {
                if (offsetX[centre + slideDir] != 0) {
                    offsetX[centre + slideDir] = 0;
                } else {
                    offsetX[centre] += 4;
                }
            }

            // The highlighted entry is drawn only after the last row has dropped in and this row's
            // slide has settled.
            if (menuSelection == row && offsetY[6] <= 0 && (slideOffsets[row] == 0 || slideOffsets[row] == -32)) {
                menuSprite.drawPart(screenGraphics, 160 + (offsetX[centre] >= 0 ? offsetX[centre] : 0), 171, 9);
                menuSprite.drawPart(screenGraphics, 160 + (offsetX[centre] >= 0 ? offsetX[centre] : 0), 171, 10 + row);
            }

            // The selected entry is skipped here because the highlight above draws it.
            if (entry != menuSelection || slideOffsets[row] != 0 && slideOffsets[row] != -32) {
                if (slideOffsets[row] != 0 && slideOffsets[row] != -32) {
                    menuSprite.drawPartOffset(screenGraphics, 160 + (offsetX[row] >= 0 ? offsetX[row] : 0), 120 + offsetY[row] + row * 33 + slideOffsets[row], 8, 6);
                    menuSprite.drawPart(screenGraphics, 160 + (offsetX[row] >= 0 ? offsetX[row] : 0), 120 + offsetY[row] + row * 33 + slideOffsets[row], 1 + entry);
                } else {
                    menuSprite.drawPartOffset(screenGraphics, 160, 120 + offsetY[row] + row * 33 + slideOffsets[row], 8, 6);
                    menuSprite.drawPart(screenGraphics, 160, 120 + offsetY[row] + row * 33 + slideOffsets[row], 1 + entry);
                }
            }

            menuSprite.clearClip();
        }

        // The main-menu frame is drawn over the reel.
        mmbWidget.drawPart(screenGraphics, 160, 120, 0);
        drawSoftKeys(0, -1);
    }

    private static void drawSoftKeys(int leftFrame, int rightFrame) {
        // A negative frame leaves that soft key out.
        if (leftFrame >= 0) {
            softKeySprite.drawPart(screenGraphics, 20, 231, leftFrame);
        }

        if (rightFrame >= 0) {
            softKeySprite.drawPart(screenGraphics, 300, 231, rightFrame);
        }
    }

    private static void handlePauseMenu() {
        if (needsRedraw) {
            // The paused match is redrawn under the menu only after a change.
            drawVisibleTiles(cameraX, cameraY);
            renderSprites();
            drawScoreboard(screenGraphics);
            hudSprites.drawPart(screenGraphics, 160, 120, 31);
            hudSprites.drawPart(screenGraphics, 160, 120, 32);
            // The highlight moves 34 pixels per menu item.
            hudSprites.drawPart(screenGraphics, 160, 120 + menuSelection * 34, 33);
            hudSprites.drawPart(screenGraphics, 160, 120, 34 + menuSelection);
            // redrawTwice forces one more full repaint on the next frame before needsRedraw is
            // cleared.
            if (redrawTwice) {
                redrawTwice = false;
            } else {
                needsRedraw = false;
            }
        }
        drawSoftKeys(0, 1);
        // Four items: resume, settings, quit to menu and quit game.
        moveMenuCursor(4);
        final int selection = menuSelection;
        if (isKeyPressed(8448)) {
            if (selection == 0) {
                // Resuming restarts the last sound and the match state.
                playSound(currentSound);
                setGameState(4);
                inGameMenu = false;
                return;
            }

            if (selection == 1) {
                setGameState(2);
                setMenuState(120);
                return;
            }

            if (selection == 2) {
                cupTrophyState = 0;
                setMenuState(124);
                return;
            }

            if (selection == 3) {
                cupTrophyState = 1;
                setMenuState(124);
                return;
            }

        } else if (isKeyPressed(4096)) {
            playSound(currentSound);
            setGameState(4);
            inGameMenu = false;
        }
    }

    private static void updateReplayScreen() {
        // The replay frame is drawn first; the controls are drawn on top.
        playbackStep();
        if (isKeyPressed(Control.KEY_5)) {
            // Key 5 switches between automatic and manual playback.
            autoAdvance = !autoAdvance;
        }

        // Key 0x2000, or key 5 at the end of the recording, leaves the replay.
        if (!isKeyPressed(8192) && (replayCursor != replayEnd || !isKeyPressed(Control.KEY_5))) {
            hudSprites.drawPart(screenGraphics, 0, 0, 53);
            hudSprites.drawPartOffset(screenGraphics, 106, 210, 46, 4);
            hudSprites.drawPart(screenGraphics, 106, 210, 47);
            // The status icon shows the end marker, or a blinking play or pause icon, 5 frames on
            // and 5 off.
            if (replayCursor == replayEnd) {
                hudSprites.drawPart(screenGraphics, 106, 210, 52);
            } else if (autoAdvance) {
                if (frameCount % 10 < 5) {
                    hudSprites.drawPart(screenGraphics, 106, 210, 48);
                }
            } else if (frameCount % 10 < 5) {
                hudSprites.drawPart(screenGraphics, 106, 210, 49);
            }

            // Key 0x0040 or 0x0004, pressed or held, switches to manual stepping and shows its
            // icon.
            if (!isKeyPressed(64) && !isKeyDown(64)) {
                if (isKeyPressed(4) || isKeyDown(4)) {
                    autoAdvance = false;
                    hudSprites.drawPart(screenGraphics, 106, 210, 51);
                }
            } else {
                autoAdvance = false;
                hudSprites.drawPart(screenGraphics, 106, 210, 50);
            }

            // The counter wraps around, so unwrap the end and the position past the start
            progressPos = replayCursor;
            // When the end has wrapped past the start, both the end and a cursor lying before the
            // start are lifted by 2580.
            if (replayEnd < replayStart) {
                progressMax = replayEnd + 2580;
                if (progressPos < replayStart) {
                    progressPos += 2580;
                }
            } else {
                progressMax = replayEnd;
            }

            int span;
            // An empty recording gets a span of 1, so the division below never divides by zero.
            if ((span = progressMax - replayStart) == 0) {
                span = 1;
            }
            // The bar is 68 pixels at full length: start 2000, end 500 and cursor 100 give 68 *
            // 680 / 1080 = 42 pixels.
            int barWidth = 68 * (progressPos - replayStart) / span;
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.setColor(15954688);
            screenGraphics.fillRect(118, 214, barWidth, 2);
            screenGraphics.setColor(15414784);
            screenGraphics.fillRect(118, 216, barWidth, 2);
            drawWrappedText(screenGraphics, 81, 5, 220, 0, 25);
        } else {
            // Leaving returns to the match with automatic playback and the cutscene flag on.
            autoAdvance = true;
            cutsceneActive = true;
            GameMain.backFromReplay = true;
            setGameState(4);
        }
    }

  private static void drawLineup() {
    if(needsRedraw) {
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      needsRedraw = false;
      menuSprite.drawPart(screenGraphics, 160, 120, 17);
      screenGraphics.setClip(0, 0, 320, 240);
      drawFrame(13426141, 83, 103, 153, 17);
      // In a friendly the first pick shows one team and the second pick shows both; the cup shows
      // only the cursor's team.
      if(competitionType != 1) {
        if(savedCount == 0) {
          menuSprite.drawPart(screenGraphics, 175, 67, teamCursor + 22);
          menuSprite.drawPart(screenGraphics, 160, 120, 18);
          badgeSprite.drawPart(screenGraphics, 125, 67, 32 + teamCursor);
        } else {
          menuSprite.drawPart(screenGraphics, 175, 67, teamIds[0] + 22);
          badgeSprite.drawPart(screenGraphics, 125, 67, 32 + teamIds[0]);
          menuSprite.drawPart(screenGraphics, 175, 89, teamCursor + 22);
          badgeSprite.drawPart(screenGraphics, 125, 89, 32 + teamCursor);
        }
      } else {
        menuSprite.drawPart(screenGraphics, 175, 80, teamCursor + 22);
        badgeSprite.drawPart(screenGraphics, 125, 80, 32 + teamCursor);
      }
      // Badge frame 64 is the grid of flags.
      badgeSprite.drawPart(screenGraphics, 160, 120, 64);
    }
    // The grid holds 4 teams per column, so teamCursor 5 sits in column 1, row 1, at (31, 137).
    drawSprite(mmuRightWidget, 12 + teamCursor / 4 * 19, 123 + teamCursor % 4 * 14, 
      false);
    drawSoftKeys(0, 1);
  }

  // Outline of a rectangle with its corner pixels left open
  private static void drawFrame(int color, int x, int y, int width, 
      int height) {
    // The four lines leave each corner pixel open.
    screenGraphics.setColor(color);
    // drawFrame(..., 83, 103, 153, 17) spans x 83 to 236 and y 103 to 120.
    screenGraphics.drawLine(x + 1, y, x + width - 1, y);
    screenGraphics.drawLine(x, y + 1, x, y + height - 1);
    screenGraphics.drawLine(x + width, y + 1, x + width, y + height - 1);
    screenGraphics.drawLine(x + 1, y + height, x + width - 1, y + height);
  }

  private static void drawStats() {
    int i;
    if(needsRedraw) {
      needsRedraw = false;
    }
    // The results screen redraws every frame.
    screenGraphics.drawImage(menuBackground, 0, 0, 0);
    menuSprite.drawPart(screenGraphics, 160, 120, 58);
    menuSprite.drawPart(screenGraphics, 160, 120, 59);
    // Team-name frames start at 22 and badge frames at 32.
    menuSprite.drawPart(screenGraphics, 117, 84, teamIds[0] + 22);
    menuSprite.drawPart(screenGraphics, 203, 84, teamIds[1] + 22);
    badgeSprite.drawPart(screenGraphics, 117, 66, 32 + teamIds[0]);
    badgeSprite.drawPart(screenGraphics, 203, 66, 32 + teamIds[1]);
    menuSprite.drawPart(screenGraphics, 160, 66, 76);
    drawNumber(menuSprite, 142, 66, 14, GameState.homeTeam.score, 77);
    drawNumber(menuSprite, 178, 66, 14, GameState.awayTeam.score, 77);
    screenGraphics.setClip(0, 0, 320, 240);
    drawFrame(13426141, 81, 98, 155, 2);
    // Eight stat rows, 11 pixels apart, starting at y 105.
    for(i = 0; i < 8; ++i) {
      // Rows 4 and 5 highlight the smaller value, using digit frames from 107 instead of 97; the
      // other rows highlight the larger.
      if(i > 3 && i < 6) {
        drawNumber(menuSprite, 117, i * 11 + 105, 6, 
          teamStats[0][i], 
          teamStats[0][i] < teamStats[1][i] ? 107 : 97);
        drawNumber(menuSprite, 203, i * 11 + 105, 6, 
          teamStats[1][i], 
          teamStats[1][i] < teamStats[0][i] ? 107 : 97);
      } else {
        drawNumber(menuSprite, 117, i * 11 + 105, 6, 
          teamStats[0][i], 
          teamStats[0][i] > teamStats[1][i] ? 107 : 97);
        drawNumber(menuSprite, 203, i * 11 + 105, 6, 
          teamStats[1][i], 
          teamStats[1][i] > teamStats[0][i] ? 107 : 97);
      }
      // Rows 6 and 7 also draw an icon, frame 141 for the larger value and 142 otherwise.
      if(i > 5 && i < 8) {
        menuSprite.drawPart(screenGraphics, 117, i * 11 + 105, 
          teamStats[0][i] > teamStats[1][i] ? 141 : 142);
        menuSprite.drawPart(screenGraphics, 203, i * 11 + 105, 
          teamStats[1][i] > teamStats[0][i] ? 141 : 142);
      }
    }
    drawSoftKeys(0, -1);
    // Keys are handled only after the screen is drawn.
    handleMenuInput();
  }

  private static void drawSaveMenu() {
    if(needsRedraw) {
      needsRedraw = false;
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      screenGraphics.setClip(0, 0, 320, 240);
      drawFrame(13426141, 95, 80, 130, 37);
      drawFrame(13426141, 95, 121, 130, 37);
      menuSprite.drawPart(screenGraphics, 160, 120, 61);
      if(menuSelection == 0) {
        // Selection 0 warns of overwriting. Otherwise the no-save note shows, unless competitionType is
        // 1 and saves exist.
        drawColoredText(screenGraphics, "注意:旧存档将被覆盖", 160, 180, 1, 
          1, 2);
      } else if(competitionType != 1 || roundIndex == 0) {
        drawColoredText(screenGraphics, "注意:目前没有存档", 160, 180, 1, 1, 
          2);
      } 
      for(int i = 0; i < 2; ++i) {
        if(menuSelection == i) {
          // Only the selected option draws its highlight frame, 62 or 63.
          menuSprite.drawPart(screenGraphics, 160, 120, 62 + i);
        }
      } 
    } 
    drawSoftKeys(0, 1);
  }

  private static void drawAbout() {
    if(needsRedraw) {
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      bxWidget.drawPart(screenGraphics, 5, 60, 3);
      needsRedraw = false;
    }
    // Outside a match the whole screen is the clip for the outlined lines.
    if(!inGameMenu) {
      screenGraphics.setClip(0, 0, 320, 240);
    }
    screenGraphics.setColor(0);
    // Four outlined lines, 20 pixels apart, all centred at x 160.
    drawOutlinedText(0, 16777215, "游戏名称：", 160, 80, 65);
    drawOutlinedText(0, 16777215, "冠军足球－称霸世界", 160, 100, 65);
    drawOutlinedText(0, 16777215, "客服电话：", 160, 120, 65);
    drawOutlinedText(0, 16777215, "010-00000000", 160, 140, 65);
    drawSoftKeys(-1, 1);
    handleMenuInput();
  }

  private static void drawControls() {
    if(needsRedraw) {
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      bxWidget.drawPart(screenGraphics, 5, 60, 5);
      needsRedraw = false;
    }
    if(!inGameMenu) {
      screenGraphics.setClip(0, 0, 320, 240);
    }
    // The panel is drawn again each frame, and the lines are drawn twice: outlined and then plain
    // black on top.
    bxWidget.drawPart(screenGraphics, 5, 60, 5);
    screenGraphics.setClip(0, 0, 320, 240);
    drawOutlinedText(0, 16777215, "方向键: 奔跑", 160, 90, 65);
    drawOutlinedText(0, 16777215, " 5 键: 传球/抢断", 160, 115, 65);
    drawOutlinedText(0, 16777215, " 0 键: 射门/铲球", 160, 140, 65);
    drawOutlinedText(0, 16777215, " # 键: 长传球/铲球", 160, 165, 65);
    screenGraphics.setColor(0);
    screenGraphics.drawString("方向键: 奔跑", 160, 90, 65);
    screenGraphics.drawString(" 5 键: 传球/抢断", 160, 115, 65);
    screenGraphics.drawString(" 0 键: 射门/铲球", 160, 140, 65);
    screenGraphics.drawString(" # 键: 长传球/铲球", 160, 165, 65);
    drawSoftKeys(-1, 1);
    handleMenuInput();
  }

  private static void drawSettingsMenu() {
    // The menu has 4 items outside a match and 2 inside. It drops to 1 when the match is locked or
    // matchPeriod is 99, and then item 0 toggles sound instead of the radar flag.
    int itemCount = inGameMenu ? 2 : 4;
    // limitedMenu is set in penalty mode or in shootoutMode during a match.
    boolean limitedMenu = false;
    if (inGameMenu && (shootoutMode || matchPeriod == 99)) {
      itemCount = 1;
      limitedMenu = true;
    }
    if(needsRedraw) {
      // In a match the pitch is redrawn under the menu, with the scoreboard clipped to the left
      // 100 pixels.
      if(inGameMenu) {
        drawVisibleTiles(cameraX, cameraY);
        renderSprites();
        screenGraphics.setClip(0, 0, 100, 240);
        drawScoreboard(screenGraphics);
      } else {
        screenGraphics.drawImage(menuBackground, 0, 0, 0);
      }
      bxWidget.drawPart(screenGraphics, 5, 60, 6);
      bxWidget.drawPart(screenGraphics, 5, 60, 2);
      drawItemList(screenGraphics, 0, 85, itemCount, menuSelection);
      // The panel frame follows the item count: 7 for four items, 8 for two, 9 for one.
      if(itemCount == 4) {
        bxWidget.drawPart(screenGraphics, 5, 60, 7);
      } else if(itemCount == 3) {
        bxWidget.drawPart(screenGraphics, 5, 60, 7);
      } else if(itemCount == 2) {
        bxWidget.drawPart(screenGraphics, 5, 60, 8);
      } else {
        bxWidget.drawPart(screenGraphics, 5, 60, 9);
      } 
      if(redrawTwice) {
        redrawTwice = false;
      } else {
        needsRedraw = false;
      }
    } 
    // Toggle icons: frame 15 for on and 16 for off.
    if(limitedMenu) {
      bxWidget.drawPart(screenGraphics, 160, 71, soundOn ? 15 : 16);
    } else if(itemCount == 3) {
      bxWidget.drawPart(screenGraphics, 160, 71, radarOn ? 15 : 16);
    } else {
      bxWidget.drawPart(screenGraphics, 160, 71, radarOn ? 15 : 16);
      bxWidget.drawPart(screenGraphics, 160, 97, soundOn ? 15 : 16);
    } 
    // Outside a match the difficulty and time-limit values are drawn with frames from 11 and 17.
    if(!inGameMenu) {
      if(itemCount == 3) {
        bxWidget.drawPart(screenGraphics, 145, 97, 11 + difficulty);
        bxWidget.drawPart(screenGraphics, 135, 123, 17 + timeLimitIndex);
      } else {
        bxWidget.drawPart(screenGraphics, 145, 123, 11 + difficulty);
        bxWidget.drawPart(screenGraphics, 135, 149, 17 + timeLimitIndex);
      } 
    }
    drawSoftKeys(2, 1);
    handleMenuInput();
    // The cursor wraps over itemCount entries.
    moveMenuCursor(itemCount);
    if(isKeyPressed(4096)) {
      if(inGameMenu) {
        setMenuState(3);
      } else {
        setMenuState(101);
      } 
    }
    // Item 0 toggles sound in the one-item menu and the radar otherwise.
    if(menuSelection == 0) {
      if(isKeyPressed(8448)) {
        if(limitedMenu) {
          soundOn = !soundOn;
          if(!soundOn) {
            try {
              stopSound();
            } catch(Exception exception) {
              exception.printStackTrace();
            } 
          } else {
            // Music restarts only in the four-item menu, outside a match.
            try {
              if(itemCount == 4) {
                playSound(11);
              }
            } catch(Exception exception) {
              exception.printStackTrace();
            } 
          } 
        } else {
          radarOn = !radarOn;
        }
        needsRedraw = true;
      } 
    } else if(menuSelection == 1) {
      if(isKeyPressed(8448)) {
        needsRedraw = true;
        soundOn = !soundOn;
        if(!soundOn) {
          try {
            stopSound();
          } catch(Exception exception) {
            exception.printStackTrace();
          } 
        } else {
          try {
            if(itemCount == 4) {
              playSound(11);
            }
          } catch(Exception exception) {
            exception.printStackTrace();
          } 
        } 
      } 
    } else if(menuSelection == 2) {
      if(isKeyPressed(8448)) {
        needsRedraw = true;
        // Difficulty cycles through 0, 1 and 2.
        difficulty = wrapIndex(++difficulty, 3);
      } 
    } else if(menuSelection == 3 && isKeyPressed(8448)) {
      needsRedraw = true;
      // The time limit cycles through the first three entries of timeLimitMinutes.
      timeLimitIndex = wrapIndex(++timeLimitIndex, 3);
    } 
    if(!inGameMenu) {
      bxWidget.drawPart(screenGraphics, 5, 60, 2);
      drawSoftKeys(-1, 1);
    } 
  }

  private static void drawOptions() {
    int i;
    if(needsRedraw) {
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      needsRedraw = false;
    } 
    // Outside a match the ranking is drawn behind the options.
    if(!inGameMenu) {
      drawRanking();
    }
    drawPanel(40, 125, 160, 3, 30, 100, false, true);
    for(i = 0; i < 3; ++i) {
      // The three labels are texts 31 to 33, 27 pixels apart; the selected one is black and the
      // others grey.
      drawColoredText(screenGraphics, texts[31 + i], 160, labelBaseY + i * 27
        + 20, 1, 1, i == menuSelection ? 2 : 3);
    } 
    handleMenuInput();
    moveMenuCursor(3);
  }

  private static void drawQuitDialog() {
    if(needsRedraw) {
      // In a match the pitch is redrawn under the dialog.
      if(inGameMenu) {
        drawVisibleTiles(cameraX, cameraY);
        renderSprites();
        screenGraphics.setClip(0, 0, 100, 240);
        drawScoreboard(screenGraphics);
      } else {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.drawImage(menuBackground, 0, 0, 0);
      }
      // cupTrophyState 2 draws no dialog panel.
      if(cupTrophyState != 2) {
        bxWidget.drawPart(screenGraphics, 5, 60, 6);
        bxWidget.drawPart(screenGraphics, 5, 60, 4);
        bxWidget.drawPart(screenGraphics, 5, 60, 10);
        drawItemList(screenGraphics, 0, 85, 2, menuSelection);
      }
      if(redrawTwice) {
        redrawTwice = false;
      } else {
        needsRedraw = false;
      } 
    }
    // Outside a match the panel is drawn again every frame.
    if(!inGameMenu && cupTrophyState != 2) {
      bxWidget.drawPart(screenGraphics, 5, 60, 6);
      bxWidget.drawPart(screenGraphics, 5, 60, 4);
      bxWidget.drawPart(screenGraphics, 5, 60, 10);
      drawItemList(screenGraphics, 0, 85, 2, menuSelection);
    } 
    if(!inGameMenu && cupTrophyState == 1) {
      bxWidget.drawPart(screenGraphics, 5, 60, 4);
    } 
    drawSoftKeys(0, -1);
    handleMenuInput();
  }

  // One page of the knock-out bracket: the page-th match of the round, as the cup tables hold it.
  private static void drawBracketPage() {
    // Levels run from roundIndex 3 to 6; below 3 the first level is shown and above 6 the last.
    int round = roundIndex < 3 ? 0 : roundIndex > 6 ? 3 : roundIndex - 3;
    int home = bracket[roundOffsets[round] + menuSelection * 2];
    int away = bracket[roundOffsets[round] + menuSelection * 2 + 1];
    screenGraphics.setClip(0, 0, 320, 240);
    drawFrame(13426141, 81, 95, 157, 2);
    menuSprite.drawPart(screenGraphics, 160, 120, 57);
    menuSprite.drawPart(screenGraphics, 122, 131, teamFlagMap[home] + 22);
    menuSprite.drawPart(screenGraphics, 198, 131, teamFlagMap[away] + 22);
    badgeSprite.drawPart(screenGraphics, 122, 111, teamFlagMap[home] + 32);
    badgeSprite.drawPart(screenGraphics, 198, 111, teamFlagMap[away] + 32);
    drawColoredText(screenGraphics, GameText.nationNames[teamFlagMap[home]], 122, 150, 1, 1, 2);
    drawColoredText(screenGraphics, GameText.nationNames[teamFlagMap[away]], 198, 150, 1, 1, 2);
    // The page label is the match number over the matches at this level: roundSizes[3 - round]
    // gives 8, 4, 2 and 1.
    drawColoredText(screenGraphics, (menuSelection + 1) + "/" + roundSizes[3 - round], 160, 70, 1, 1, 2);
  }

  private static void drawBracketScreen() {
    // The page is drawn only on a change; the list highlight and keys run every frame.
    if(needsRedraw) {
      screenGraphics.drawImage(menuBackground, 0, 0, 0);
      needsRedraw = false;
      drawBracketPage();
    }
    drawSprite(listSprite, 160, 120, false);
    handleMenuInput();
  }

  private static void startPeriod() {
    if(!firstRun) {
      // Index 2 gives 7 minutes, which is 420000 ms. With firstRun set, the previous value
      // stays (30000 ms by default).
      matchDuration = timeLimitMinutes[timeLimitIndex] * 60 * 1000;
    }
    // Periods count from 1, so a new match starts by resetting matchPeriod to 0 before this call.
    matchPeriod++;
    elapsedMs = 0L;
    // These starting offsets match the ones updateClock adds: period 2 shows 45 minutes and up,
    // period 4 shows 15 and up.
    minutes = matchPeriod == 2 ? 45 : matchPeriod == 4 ? 15 : 0;
    seconds = 0;
    timerPaused = false;
    // Periods 1 and 2 last 45 match minutes and later periods 15.
    periodLength = matchPeriod > 2 ? 15 : 45;
  }

  private static void updateClock() {
    // The clock does not run in these states.
    if(stateFrames == 1 || GameState.gameScreen != GameState.OPEN_PLAY) {
      // lastTickMs follows real time while the clock is stopped, so the time spent outside open
      // play is not counted.
      lastTickMs = System.currentTimeMillis();
      return;
    }
    // gameTypes 2 and 6 have no match clock.
    if(gameType == 2 || gameType == 6) {
      return;
    }
    if(matchPeriod == 99) {
      return;
    }
    // matchDuration of real time covers 5400 match seconds.
    if (!timerPaused) {
      long currentTime = System.currentTimeMillis();

      elapsedMs += (currentTime - lastTickMs);
      lastTickMs = currentTime;
      // Match seconds are split into minutes and seconds. With a 3-minute limit, matchDuration is
      // 180000; elapsedMs 90000 gives 2700 s, so minutes 45 and seconds 0. The product is a long,
      // so it does not overflow int.
      seconds = (int) ((5400L * elapsedMs) / matchDuration);
      minutes = seconds / 60;
      seconds %= 60;
    }
    // End the period, or hold the clock until the ball position allows it.
    if (minutes >= periodLength) {
      boolean periodOver = false;
      // Past x ±67584 the period ends only on a throw-in for the side whose flip matches that end;
      // otherwise the clock holds until the ball comes back.
      if(GameState.ball.posX > 67584 || GameState.ball.posX < -67584) {
        if (GameState.ball.posX > 67584) {
          if (GameState.gameScreen != GameState.OPEN_PLAY && GameState.gameScreen == GameState.THROW_IN && !GameState.teams[GameState.activeSide].flipped) {
            periodOver = true;
          }
        } else if (GameState.ball.posX < -67584) {
          if (GameState.gameScreen != GameState.OPEN_PLAY && GameState.gameScreen == GameState.THROW_IN && GameState.teams[GameState.activeSide].flipped) {
            periodOver = true;
          }
        } 
      } else {
        periodOver = true;
      }

      if (periodOver) {
          // The period-end screen is shown where the ball lies.
          GameState.showScreen(GameState.PERIOD_END, GameState.possessingTeam, GameState.ball.posX, GameState.ball.posY);
          timerPaused = false;
      } else {
          timerPaused = true;
      }

      // The display is pinned at the period length while waiting.
      minutes = periodLength;
      seconds = 0;
    }
    // Periods 2 and 4 show their clock from 45 and 15 minutes.
    if (matchPeriod == 2) {
      minutes += 45;
    } else if (matchPeriod == 4) {
      minutes += 15;
    }
    // lastSeconds catches up with seconds every 15 seconds and at each new minute.
    if(seconds > lastSeconds + 14 || (seconds == 0) || (seconds + 14 < lastSeconds)) {
      lastSeconds = seconds;
    }
  }

  private static void runMatchFrame() {
    // frameTime counts match frames; key timing and the overlay wait use it.
    frameTime++;
    // The period-end screen, and the goal screen at its step 0, ignore this key.
    if(isKeyPressed(8192) && GameState.gameScreen != GameState.PERIOD_END && (GameState.gameScreen != GameState.GOAL || GameState.subScreen != 0)) {
      // Key 0x2000 in gameType 6 either restarts as a normal match on the first round or leaves
      // for the options menu; in other modes it opens the pause menu and stops the sound.
      if(gameType == 6) {
        GameState.overlayShown = false;
        // Once gameType is 6, the game goes back to state 3 only with atFirstRound set, no lock
        // and no archives. Otherwise the match restarts with the overlay shown.
        if(atFirstRound && !shootoutMode && roundIndex == 0) {
          gameType = 0;
          setGameState(3);
        } else {
          returnToMenu();
          menuScreen = 131;
          GameState.overlayShown = true;
        } 
      } else {
        setGameState(2);
        setMenuState(3);
        try {
          stopSound();
        } catch(Exception exception) {}
        inGameMenu = true;
      } 
    }
    // At gameType 6, GameState.update is driven from here, and only while the overlay is down.
    if(!GameState.overlayShown && gameType == 6 && (GameState.gameScreen == GameState.OPEN_PLAY || GameState.gameScreen == GameState.KICK_OFF && GameState.subScreen == GameState.READY || GameState.gameScreen == GameState.GOAL)) {
      // While the overlay is hidden, GameState.update runs only in open play, at the kick-off
      // READY step, or on the goal screen.
      GameState.update();
    }
    // Key 4096 brings the overlay back in gameType 6.
    if(gameType == 6 && !GameState.overlayShown && isKeyPressed(4096)) {
      GameState.overlayShown = true;
    } else if(GameState.overlayShown && currentState != 5) {
      // The overlay cannot be closed by key until frameTime passes overlayMinFrame.
      if(frameTime > GameState.overlayMinFrame && isKeyPressed(4352)) {
        // Mask 4352 is keys 0x1000 and 0x0100.
        GameState.overlayShown = false;
      } 
      // While the overlay shows, only the pitch, the sprites and the overlay are drawn, and the
      // match does not advance.
      drawVisibleTiles(cameraX, cameraY);
      renderSprites();
      drawTutorialOverlay();
      return;
    } 
    // Order of a match frame: clock, entities, camera, background, scenery and sprites, then HUD,
    // radar, indicators and aim bar on top.
    updateClock();
    updateEntities();
    updateCamera(false);
    drawVisibleTiles(cameraX, cameraY);
    placeRowSprites();
    // updatingEntities is true only while the sprite passes below run.
    updatingEntities = true;
    // renderSprites also records the replay packet for this frame.
    renderSprites();
    placeStaticSprites();
    updateFlyingSprites();
    updatingEntities = false;
    // The HUD goes above the sprites.
    drawHud();
    // The radar depends on the flag toggled by settings menu item 0 and is never drawn when
    // matchPeriod is 99.
    if(radarOn && matchPeriod != 99) {
      // The radar shows in open play outside gameType 5, while a restart is being taken, and in
      // penalty step 7.
      if(GameState.gameScreen == GameState.OPEN_PLAY && gameType != 5 || 
        GameState.gameScreen <= GameState.FOUL && GameState.gameScreen > GameState.OPEN_PLAY && GameState.subScreen == GameState.TAKING || 
        GameState.gameScreen == GameState.PENALTY && GameState.subScreen == 7) {
        if(gameType != 2 && gameType != 6) {
          drawRadar();
        }
      }
    }
    // The player indicators are drawn in open play, on goal and kick-off screens, once a restart
    // is past READY, or once stateTimer reaches 10010.
    if (GameState.gameScreen == GameState.OPEN_PLAY || GameState.gameScreen == GameState.GOAL || GameState.gameScreen == GameState.KICK_OFF || GameState.subScreen > GameState.READY || GameState.stateTimer >= 10010) {
      Actor.activeIndicator.draw(screenGraphics, cameraX, cameraY, Control.activePlayer);
      if(targetIndicatorOn && GameState.gameScreen != GameState.PENALTY) {
        Actor.targetIndicator.draw(screenGraphics, cameraX, cameraY, GameState.targetPlayer);
      } 
    }
    // The aim bar is drawn last, above everything else.
    drawProgressBar();
  }

	/** Draws the fixed scenery sprites that fall inside the current camera view. */
	private static void placeStaticSprites() {

		// Positions are in map pixels; drawSpriteIfVisible shifts them by the camera.
		drawSpriteIfVisible(2352, 192, scfWidgets[0]);

		drawSpriteIfVisible(2384, 176, scfWidgets[4]);
		drawSpriteIfVisible(2288, 144, scfWidgets[4]);
		drawSpriteIfVisible(2192, 112, scfWidgets[4]);
		drawSpriteIfVisible(2096, 80,  scfWidgets[4]);
		drawSpriteIfVisible(2000, 48,  scfWidgets[4]);
		drawSpriteIfVisible(1904, 16,  scfWidgets[4]);

		drawSpriteIfVisible(400, 192, scfWidgets[5]);

		drawSpriteIfVisible(240, 96,  scfWidgets[6]);
		drawSpriteIfVisible(464, 96,  scfWidgets[6]);
		drawSpriteIfVisible(512, 96,  scfWidgets[6]);
		drawSpriteIfVisible(496, 192, scfWidgets[6]);

		drawSpriteIfVisible(  160, 256, scfWidgets[7]);
		drawSpriteIfVisible(   64, 208, scfWidgets[7]);
		drawSpriteIfVisible(  560, 128, scfWidgets[7]);
		drawSpriteIfVisible(  464, 128, scfWidgets[7]);
		drawSpriteIfVisible(  368, 48,  scfWidgets[7]);

		drawSpriteIfVisible(  160, 272, scfWidgets[8]);
		drawSpriteIfVisible(   96, 224, scfWidgets[8]);
		drawSpriteIfVisible(  240, 128, scfWidgets[8]);
		drawSpriteIfVisible(  256, 240, scfWidgets[8]);

		drawSpriteIfVisible(  288, 352, scfWidgets[9]);
		drawSpriteIfVisible(  384, 320, scfWidgets[9]);
		drawSpriteIfVisible(  480, 288, scfWidgets[9]);
		drawSpriteIfVisible(  576, 256, scfWidgets[9]);
		drawSpriteIfVisible(  672, 224, scfWidgets[9]);
		drawSpriteIfVisible(  768, 192, scfWidgets[9]);
		drawSpriteIfVisible(  864, 160, scfWidgets[9]);

		drawSpriteIfVisible(  240, 368, scfWidgets[10]);
		drawSpriteIfVisible(  400, 112, scfWidgets[10]);
		drawSpriteIfVisible(  336, 336, scfWidgets[10]);
		drawSpriteIfVisible(  432, 304, scfWidgets[10]);
		drawSpriteIfVisible(  528, 272, scfWidgets[10]);
		drawSpriteIfVisible(  624, 240, scfWidgets[10]);
		drawSpriteIfVisible(  720, 208, scfWidgets[10]);
		drawSpriteIfVisible(  816, 176, scfWidgets[10]);

		drawSpriteIfVisible(2160, 80,  scfWidgets[0]);
		drawSpriteIfVisible(2464, 80,  scfWidgets[0]);
		drawSpriteIfVisible(2656, 160, scfWidgets[0]);
		drawSpriteIfVisible(2032, 32, scfWidgets[0]);
		drawSpriteIfVisible(2320, 128, scfWidgets[0]);
		drawSpriteIfVisible(2352, 192, scfWidgets[1]);
		drawSpriteIfVisible(2480, 240, scfWidgets[1]);
		drawSpriteIfVisible(2592, 128, scfWidgets[1]);
		drawSpriteIfVisible(1952, 64,  scfWidgets[1]);
		drawSpriteIfVisible(2640, 288, scfWidgets[2]);
		drawSpriteIfVisible(2496, 128, scfWidgets[2]);
		drawSpriteIfVisible(2288, 64,  scfWidgets[2]);
		drawSpriteIfVisible(2064, 96,  scfWidgets[2]);
		drawSpriteIfVisible(2176, 144, scfWidgets[2]);
		drawSpriteIfVisible(2384, 96,  scfWidgets[3]);
		drawSpriteIfVisible(2240, 144, scfWidgets[3]);
		drawSpriteIfVisible(2560, 208, scfWidgets[3]);
		drawSpriteIfVisible(2400, 176, scfWidgets[3]);

		drawSpriteIfVisible(  288, 288, scfWidgets[0]);
		drawSpriteIfVisible(  528, 320, scfWidgets[0]);
		drawSpriteIfVisible(  240, 256, scfWidgets[0]);
		drawSpriteIfVisible(  384, 144, scfWidgets[0]);
		drawSpriteIfVisible(  608, 256, scfWidgets[0]);
		drawSpriteIfVisible(  576, 128, scfWidgets[0]);
		drawSpriteIfVisible(  816, 176, scfWidgets[0]);

		drawSpriteIfVisible(  336, 240, scfWidgets[1]);
		drawSpriteIfVisible(  400, 192, scfWidgets[1]);
		drawSpriteIfVisible(  304, 128, scfWidgets[1]);
		drawSpriteIfVisible(  496, 224, scfWidgets[1]);
		drawSpriteIfVisible(  480, 128, scfWidgets[1]);
		drawSpriteIfVisible(  608, 192, scfWidgets[1]);
		drawSpriteIfVisible(  592, 80,  scfWidgets[1]);
		drawSpriteIfVisible(  224, 432, scfWidgets[1]);
		drawSpriteIfVisible(  784, 224, scfWidgets[1]);
		drawSpriteIfVisible(  688, 272, scfWidgets[1]);

		drawSpriteIfVisible(  464, 352, scfWidgets[2]);
		drawSpriteIfVisible(  256, 208, scfWidgets[2]);
		drawSpriteIfVisible(  416, 256, scfWidgets[2]);
		drawSpriteIfVisible(  528, 96,  scfWidgets[2]);
		drawSpriteIfVisible(  416, 128, scfWidgets[2]);
		drawSpriteIfVisible(  592, 304, scfWidgets[2]);
		drawSpriteIfVisible(  784, 96,  scfWidgets[2]);
		drawSpriteIfVisible(  688, 160, scfWidgets[2]);
		drawSpriteIfVisible(  176, 336, scfWidgets[2]);

		drawSpriteIfVisible(  320, 400, scfWidgets[3]);
		drawSpriteIfVisible(  368, 320, scfWidgets[3]);
		drawSpriteIfVisible(  480, 288, scfWidgets[3]);
		drawSpriteIfVisible(  224, 176, scfWidgets[3]);
		drawSpriteIfVisible(  704, 224, scfWidgets[3]);
		drawSpriteIfVisible(  880, 208, scfWidgets[3]);
		drawSpriteIfVisible(  736, 128, scfWidgets[3]);
		drawSpriteIfVisible(  256, 368, scfWidgets[3]);

		// During the walk-out, the bounce sprites fall across the screen.
		if (GameState.gameScreen >= GameState.WALK_OUT && GameState.gameScreen <= GameState.WALK_OUT + 3) {
			updateBouncingSprites();
		}
	}

	private static void placeRowSprites() {

		// Seven rows of repeated widgets, each stepping 48 pixels right and 16 pixels up or down.
		for (int rowSprite = 0; rowSprite < 7; rowSprite++) {

			if (rowSprite < 3) {
				drawSpriteIfVisible(960 + rowSprite * 48, 272 - rowSprite * 16, scfWidgets[12]);
			}

			if (rowSprite < 5) {
				drawSpriteIfVisible(96 + rowSprite * 48, 560 - rowSprite * 16, scfWidgets[12]);
				drawSpriteIfVisible(1296 + rowSprite * 48, 160 - rowSprite * 16, scfWidgets[12]);
				drawSpriteIfVisible(1728 + rowSprite * 48, 96 + rowSprite * 16, scfWidgets[11]);
			}

			drawSpriteIfVisible(2400 + rowSprite * 48, 320 + rowSprite * 16, scfWidgets[11]);
		}
	}

	private static void updateFlyingSprites() {

		// Flying sprites are drawn only when weatherIndex is above 1.
		if (weatherIndex > 1) {

			for (int i = 0; i < flyingX.length; i++) {

				// reset position and speed once the sprite has fallen below the screen
				if (flyingY[i] > 240) {

					// Falling sprites respawn above the screen with a speed of 20 to 25 pixels per
					// frame and a drift of 2.
					flyingX[i] = randomInRange(0, 240);
					flyingSpeed[i] = randomInRange(20, 25);
					flyingY[i] = -randomInRange(5, 120);
					flyingDrift = 2;
				}

				// Four frames, 56 to 59, cycle by index.
				scfWidgets[0].drawPartOffset(screenGraphics, flyingX[i], flyingY[i], 56 + (i % 4), 3);

				flyingY[i] += flyingSpeed[i];
				flyingX[i] += flyingDrift;
			}
		}
	}

	private static void resetFlyingSprites() {
		for (int i = 0; i < flyingX.length; i++) {
			// Initial spawn: x 0..240, y 5..120 above the screen, speed 2..4.
			flyingX[i] = randomInRange(0, 240);
			flyingSpeed[i] = randomInRange(2, 4);
			flyingY[i] = -randomInRange(5, 120);
		}
	}

	private static void updateBouncingSprites() {

		for (int i = 0; i < flyingX.length; i++) {

			// reset position, speed and drift once the sprite has fallen below the screen
			if (flyingY[i] > 240) {

				flyingX[i] = randomInRange(0, 240);
				flyingSpeed[i] = randomInRange(2, 4);
				flyingY[i] = -randomInRange(5, 120);
				// Drift is 0 for rolls 8 to 10 of 0..10 (3 in 11) and 1 or 2 otherwise.
				flyingDrift = randomInRange(0, 10) > 7 ? 0 : randomInRange(1, 2);
			}

			// Six bounce sprites are shared by the 20 positions.
			Anim sprite = bounceSprites[i % 6];
			drawSprite(sprite, flyingX[i], flyingY[i], false);

			flyingY[i] += flyingSpeed[i];
			flyingX[i] += flyingDrift;
		}
	}

	private static void drawSpriteIfVisible(int x, int y, Anim sprite) {
		// A sprite draws only when its point lies right of and below the camera corner and within
		// 320 by 240 pixels of it.
		if (x - cameraX <= 320 && x > cameraX && y > cameraY && y - cameraY <= 240) {
			drawSprite(sprite, x - cameraX, y - cameraY, false);
		}
	}

	/**
	 * Resets both teams, the board and the camera to their starting state.
	 */
	private static void resetGame() {

		// Home is controller 0 and away 1, except that gameType 3 gives both sides controller 1.
		GameState.homeTeam.controller = 0;
		GameState.awayTeam.controller = 1;
		if (gameType == 3) {
			GameState.homeTeam.controller = 1;
		} else if (gameType == 2) {
			// gameType 2 shifts the home team by the saved offsets.
			GameState.homeTeam.shiftX = savedSideAX;
			GameState.homeTeam.shiftY = savedSideAY;
		}
		GameState.kickOffSide = 0;
		GameState.homeTeam.flipped = true;
		GameState.awayTeam.flipped = false;
		// All match statistics and scores start at zero.
		for (int i = 0; i < statCount; i++) {
			teamStats[0][i] = 0;
			teamStats[1][i] = 0;
		}
		GameState.homeTeam.score = 0;
		GameState.awayTeam.score = 0;
		GameState.offsideMarks = null;
		GameState.formationGrid = null;
		Footballer.passTarget = null;
		Footballer.ballCarriers[0] = null;
		Footballer.ballCarriers[1] = null;
		Footballer.sliding[0] = false;
		Footballer.sliding[1] = false;
		GameState.lastScorer = -1;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 11; j++) {
				// All 22 players are reset before placement.
				GameState.teams[i].players[j].reset();
			}
		}
		for (int i = 0; i < 2; i++) {
			GameState.teams[i].offsideX = 0;
			GameState.teams[i].passStreak = 0;
		}
		GameState.ready = false;
		GameState.tutorialProgress = -1;
		// gameType 4 places the ball directly and starts in open play with the camera snapped.
		if (gameType == 4) {
			Entity.placeBall(83968, 0);
			updateCamera(true);
			GameState.gameScreen = GameState.OPEN_PLAY;

		} else {
			// Normal matches clear the board and begin with the walk-out, the camera panned to a
			// fixed point; gameTypes 1, 2 and 6 go straight to kick-off.
			if (gameType != 2 && gameType != 1 && gameType != 6) {
				GameState.clearBoard();
				GameState.gameScreen = -1;
				GameState.previousScreen = GameState.gameScreen;
				if (!shootoutMode) {
					panCamera(true, 2436, 231, 0, -1);
					GameState.showScreen(GameState.WALK_OUT, GameState.kickOffSide, 0, 0);
					updateCamera(true);
					Entity.placeBall(0, 0);
				}
				for (int i = 0; i < 11; i++) {
					Footballer player;
					(player = GameState.homeTeam.players[i]).posX = -256;
					player.posY = -102656;
					player.direction = 4;
					player.setActive(true);
					(player = GameState.awayTeam.players[i]).posX = 4096;
					player.posY = -102656;
					player.direction = 4;
					player.setActive(true);
				}
			} else {
				GameState.showScreen(GameState.KICK_OFF, GameState.kickOffSide, 0, 3840);
			}
			// matchPeriod is kept only on a first run with teamIds[1] equal to 7.
			if (!firstRun || teamIds[1] != 7) {
				matchPeriod = 0;
			}
			// startPeriod then moves to period 1 and sets the period length.
			startPeriod();
		}
		// shootoutMode replaces whatever was set up above with penalty mode.
		if (shootoutMode) {
			matchPeriod = 99;
			GameState.shootoutRounds = 0;
			GameState.kickOffSide = 0;
			GameState.homeTeam.flipped = true;
			GameState.awayTeam.flipped = false;
			Entity.placeBall(103936, 256);
			updateCamera(true);
			GameState.showScreen(GameState.PENALTY, GameState.kickOffSide, GameState.SPOT_X, 1024);
		}
		// The replay ring is emptied for the new match.
		replayStart = 0;
		replayEnd = 0;
		replayWrapped = false;
		if (gameType == 0 || gameType == 3) {
			// Clip 5 plays in gameTypes 0 and 3.
			playSound(5);
		}
	}

	static void returnToMenu() {

		random.nextInt();
		// State 5 reloads the menu assets over the following frames.
		setGameState(5);

		// One last match frame is drawn to stay on screen while loading.
		drawVisibleTiles(cameraX, cameraY);

		placeRowSprites();

		renderSprites();

		menuMusicPending = true;

		// rosterOrder starts as the identity order 0..31. The first six moveHistory entries are
		// set to -1. Both arrays must be at least that long.
		for (int i = 0; i < 32; i++) {
			// Each of the 32 slot-0 players also gets a new byte 4.
			randomizeFlag(0, i);
			rosterOrder[i] = (byte) i;
			if (i < 6) { moveHistory[i] = -1; }
		}
		listStart = 3;
		// Equal ends hide the roster list until a restart opens it again.
		listEnd = 3;
	}

	/**
	 * Decides from the period state and the score whether the match is over.
	 */
	static boolean isMatchOver() {

		boolean matchOver = false;

		// Mode 2 ends the match when extraTimeOnDraw is false or the scores differ. Mode 4 does the
		// same with penaltiesOnDraw. Mode 99 always ends it, and every other mode never does.
		if (matchPeriod == 2) {
			// A draw at the end of period 2 continues only when extraTimeOnDraw is set.
			matchOver = !extraTimeOnDraw || GameState.homeTeam.score != GameState.awayTeam.score;

		} else if (matchPeriod == 4) {
			matchOver = !penaltiesOnDraw || GameState.homeTeam.score != GameState.awayTeam.score;

		} else if (matchPeriod == 99) {
			matchOver = true;
		}

		return matchOver;
	}

	/**
	 * Starts a new match, the bonus round or the next period.
	 */
	static void finishPeriod() {

		if (isMatchOver()) {
			// The match ends by loading the menu, with the results screen 106 to show.
			returnToMenu();
			menuScreen = 106;
			// matchesPlayed stops at 255.
			if (matchesPlayed < 255) { matchesPlayed++; }

		} else {
			// A period-4 tie with penaltiesOnDraw set leads to the bonus round (mode 99) instead of
			// another period.
			if (matchPeriod == 4) {
				matchPeriod = 99;
				GameState.shootoutRounds = 0;

				GameState.kickOffSide = 0;
				GameState.homeTeam.flipped = true;
				GameState.awayTeam.flipped = false;
				GameState.showScreen(GameState.PENALTY, GameState.kickOffSide, GameState.SPOT_X, 1024);

			} else {
				// switch sides
				GameState.kickOffSide = 1 - GameState.kickOffSide;
				GameState.homeTeam.flipped = !GameState.homeTeam.flipped;
				GameState.awayTeam.flipped = !GameState.awayTeam.flipped;
				GameState.showScreen(GameState.KICK_OFF, GameState.kickOffSide, 0, 3840);
				startPeriod();
			}
		}
	}

	private static void updateEntities() {

		Entity entity;

		//update objects
		for (int i = Entity.entityCount - 1; i >= 0; i--) {
			if ((entity = Entity.entities[i]).state == 0) {
				entity.update();
			}
		}

		Footballer.updateBall();

		// Once the match is over, only the ball trail is recorded.
		if (GameState.isOver()) {
			GameState.ball.recordTrail();
			return;
		}

		GameState.updateMatch();

		// gameTypes 1 and 4 do not update the home team as a whole.
		if (gameType != 1 && gameType != 4) {
			GameState.homeTeam.update();
		}
		GameState.awayTeam.update();

		if (gameType == 4) {
			// gameType 4 ticks only the away goalkeeper.
			GameState.awayTeam.goalkeeper.tick();

		} else {

			// Players are ticked from index 10 down to 0.
			for (int i = 10; i >= 0; i--) {
				if (gameType != 6 || GameState.tutorialProgress < 50 || GameState.homeTeam.players[i].active) {
					GameState.homeTeam.players[i].tick();
				}

				// Away players tick except in gameTypes 1 and 2; in gameType 6 only index 0 and,
				// after progress 50, index 9 tick during open play. In gameTypes 1 and 2 only the
				// away keeper ticks.
				if (gameType != 2 && gameType != 1 && (gameType != 6 || i == 0 || GameState.gameScreen != GameState.OPEN_PLAY || (GameState.tutorialProgress >= 50 && i == 9))) {
					GameState.awayTeam.players[i].tick();

				} else if (i == 0) {
					GameState.awayTeam.goalkeeper.tick();
				}
			}
		}
		GameState.ball.recordTrail();
	}

	/**
	 * instantSnap is stored in snapRequested and takes effect on the next updateCamera.
	 */
	static void setFollowBall(boolean instantSnap) {
		// Mode 0 picks its target anew on every updateCamera.
		followMode = 0;
		snapRequested = instantSnap;
	}

	static void setFollowTarget(boolean instantSnap, Entity target, boolean isPanelFollow) {
		// isPanelFollow must be true only for Footballer targets, since updateCamera casts the
		// target to read its facing.
		followMode = 1;
		snapRequested = instantSnap;
		followTarget = target;
		followTargetIsPlayer = isPanelFollow;
	}

	static void panCamera(boolean instantSnap, int pixelX, int pixelY, int speed, int direction) {

		// direction 0 to 7 moves the target 53 px across and 20 px up or down, the same shifts
		// used for a player's role in updateCamera. Any other value, such as -1, leaves the point
		// unchanged.
		switch (direction) {

			// Same shifts as the facing offsets used in updateCamera.
			case 0:
				pixelX -= 53;
				pixelY -= 20;
				break;

			case 1:
				pixelY -= 20;
				break;

			case 2:
				pixelX += 53;
				pixelY -= 20;
				break;

			case 3:
				pixelX += 53;
				break;

			case 4:
				pixelX += 53;
				pixelY += 20;
				break;

			case 5:
				pixelY += 20;
				break;

			case 6:
				pixelX -= 53;
				pixelY += 20;
				break;

			case 7:
				pixelX -= 53;
				break;
		}

		// Set pan state
		followMode = 2;
		// The snap request is stored and applied by the next updateCamera.
		snapRequested = instantSnap;

		// Only recompute the pan when the target changes
		if (targetX != pixelX - 160 || targetY != pixelY - 120) {

			// Set target so that the point ends up in the centre of the screen
			targetX = pixelX - 160;
			targetY = pixelY - 120;

			// Clamp to the camera bounds
			targetX = clamp(targetX, 0, cameraMaxX);
			targetY = clamp(targetY, 0, cameraMaxY);

			// Calculate distance between current camera and target
			int distX = Math.abs(targetX - cameraX);
			int distY = Math.abs(targetY - cameraY);

			// Steps are 8.8 fixed point. The longer axis moves speed pixels per tick, never more
			// than its whole distance. The shorter axis is scaled to match so the path stays
			// straight. Example: dx 200, dy 50, speed 8 gives 2048 (8 px) and 2048 * 50 / 200 = 512
			// (2 px).
			if ((distX == 0) || (distY == 0)) {
				// If either distance is zero, both steps are simply clamped, giving a straight
				// horizontal or vertical pan.
				cameraStepX = clamp(speed, 0, distX) << 8;
				cameraStepY = clamp(speed, 0, distY) << 8;

			} else {
				if (distX > distY) {
					cameraStepX = clamp(speed, 0, distX) << 8;
					cameraStepY = cameraStepX * distY  /  distX;

				} else {
					cameraStepY = clamp(speed, 0, distY) << 8;
					cameraStepX = cameraStepY * distX  /  distY;
				}
			}

			// Steps are signed toward the target.
			if (targetX < cameraX) {
				cameraStepX = -cameraStepX;
			}

			if (targetY < cameraY) {
				cameraStepY = -cameraStepY;
			}

			// panTicks counts pan ticks from 1. panStartX and panStartY keep the start point,
			// so each position is worked out from the start and rounding does not add up.
			panTicks = 1;
			// The pan starts from the current camera position.
			panStartX = cameraX;
			panStartY = cameraY;
		}

	}

	static void updateCamera(boolean doInstantSnap) {

		// snapRequested forces a single instant snap and is cleared here. Later calls move the
		// camera smoothly again.
		if (snapRequested) {
			// Instant
			doInstantSnap = true;
			snapRequested = false;
		}

		// Mode 0 follows the owner once they have had more than two touches, or outside open play,
		// or else the holder, falling back to the ball.
		if (followMode == 0) {

			// Follow the ball's owner or holder, or else the default entity
			if ((Footballer.ballOwner != null && (Footballer.touches > 2 || GameState.gameScreen != GameState.OPEN_PLAY)) ||
					(Footballer.ballHolder != null)) {

				if (Footballer.ballOwner != null) {
					followTarget = Footballer.ballOwner;

				} else {
					followTarget = Footballer.ballHolder;
				}

				followTargetIsPlayer = true;

			} else {
				followTarget = GameState.ball;
				followTargetIsPlayer = false;
			}
		}

		if (followMode == 0 || followMode == 1) {

			// The target's screen position is read from screenX and screenY once
			// isoToScreen has run. cameraStepX and cameraStepY then act as per-tick step limits for
			// clampStep.
			project(followTarget.posX, followTarget.posY, 0);

			// The difference between the fresh projection and the entity's stored screen position
			// is kept as the per-tick limit that clampStep uses.
			cameraStepX = screenX - (followTarget.screenX);
			cameraStepY = screenY - followTarget.screenZ;
			// The target is offset so the followed point ends up at the screen centre.
			targetX = screenX - 160;
			targetY = screenY - 120;

			if (followTargetIsPlayer) {

				// Shift the view towards the player's facing
				switch (((Footballer) followTarget).direction) {
					case 0: targetX -= 53; targetY -= 20; break;
					case 1: targetY -= 20; break;
					case 2: targetX += 53; targetY -= 20; break;
					case 3: targetX += 53; break;
					case 4: targetX += 53; targetY += 20; break;
					case 5: targetY += 20; break;
					case 6: targetX -= 53; targetY += 20; break;
					case 7: targetX -= 53; break;
				}
			}
		}

		// An instant snap jumps to the target, clears the step memory and makes drawVisibleTiles
		// redraw everything.
		if (doInstantSnap) {
			cameraSnap = true;
			cameraX = targetX;
			cameraY = targetY;
			lastStepX  = 0;
			lastStepY = 0;

		} else if (followMode == 2) {

			// cameraArrived stays false except on the frame the camera rests on the target.
			cameraArrived = false;
			int newX, newY;
			// Positions are computed from the pan start each tick, so fixed-point rounding does
			// not build up.
			newX = panStartX + ((cameraStepX * panTicks) >> 8);
			newY = panStartY + ((cameraStepY * panTicks) >> 8);
			// If the target lies between the current and the next position, the camera lands on it
			// instead of passing it.
			if (crossesLine(targetX, targetY, cameraX, cameraY, newX, newY)) {
				cameraX = targetX;
				cameraY = targetY;
			} else if ((cameraX == targetX) && (cameraY == targetY)) {
				// Once the camera sits on the target, the pan ends and panTicks stops advancing.
				cameraArrived = true;
			} else {
				// apply the pan offset to the position being panned
				cameraX = newX;
				cameraY = newY;
				++panTicks;
			}

		} else {

			// Get camera distance
			int dx = targetX - cameraX;
			// dx and dy are the remaining distance to the target.
			int dy = targetY - cameraY;

			// Limit the step towards the target
			int stepDX = clampStep(dx, cameraStepX);
			// Each axis is limited to about its step size per tick.
			int stepDY = clampStep(dy, cameraStepY);

			// If we were supposed to move in a certain direction but we are told to move in the opposite direction, just don't move it at all
			if ((lastStepX   > 0 && stepDX < 0) || (lastStepX   < 0 && stepDX > 0)) {
				// don't consider new direction
				stepDX = 0;
			}

			if ((lastStepY > 0 && stepDY < 0) || (lastStepY < 0 && stepDY > 0)) {
				// don't consider new direction
				stepDY = 0;
			}

			// The chosen steps are applied and remembered for the reversal check on the next tick.
			cameraX += stepDX;
			cameraY += stepDY;
			lastStepX = stepDX;
			lastStepY = stepDY;
		}

		// The camera always stays inside the map bounds.
		cameraX = clamp(cameraX, 0, cameraMaxX);
		cameraY = clamp(cameraY, 0, cameraMaxY);

		// The cameraX band decides which values Entity.scenery gets for viewWidth and viewHeight.
		if (cameraX < 599) {
			Entity.scenery.screenX  = 48;
			Entity.scenery.screenZ = 640;

		} else if (cameraX < 1391) {
			Entity.scenery.screenX  = 1152;
			Entity.scenery.screenZ = 1008;

		} else if (cameraX < 2183) {
			Entity.scenery.screenX  = 1632;
			Entity.scenery.screenZ = 112;

		} else {
			Entity.scenery.screenX  = 2736;
			Entity.scenery.screenZ = 479;
		}
	}

	// delta: distance from current position to target
	private static int clampStep(int delta, int maxStep) {

		// cap the step in each direction
		if (Math.abs(delta) > Math.abs(maxStep)) {
			// Past the limit the step is the limit plus 2, or plus 1 within 16 pixels, toward the
			// target: delta 50 with limit 10 gives 12, and delta -12 with limit 5 gives -6.
			delta = ((delta < 0) ? -1 : 1) * (((Math.abs(delta) < 16) ? 1 : 2) + Math.abs(maxStep));
		}

		return delta;
	}

	private static void createBuffer() {
		// 336 by 256 is 21 by 16 tiles, one column and one row more than the 320 by 240 screen
		// needs at any offset.
		backgroundImage = Image.createImage(336, 256);
		bufferGraphics = backgroundImage.getGraphics();
	}

	private static void drawVisibleTiles(int cammX, int cammY) {

		/*
		* Redraw only the tile rows and columns that came into view,
		* then copy the wrapped buffer to the screen.
		*/

		// Convert camera position to tile coordinates
		int minX = cammX >> 4;
		// Tile indices come from pixels divided by 16; maxX and maxY include the partly visible
		// tile at the far edge.
		int minY = cammY >> 4;
		int maxX = (cammX + 320) >> 4;
		int maxY = (cammY + 240) >> 4;

		int x1, y1, x2, y2;

		if (cameraSnap) {
			// Entire screen must be fully redrawn
			cameraSnap = false;
			// A snap redraws every visible tile.
			drawLayers(minX, minY, maxX, maxY);
			tileMinX = minX; tileMinY = minY; tileMaxX = maxX; tileMaxY = maxY;

		} else {

			// Existing view is partially re-used, so only draw the tiles in the rows/cols that wrapped since the last redraw
			if (tileMinX != minX || tileMaxX != maxX) {

				// Only the newly exposed columns are drawn, on the side the view moved toward.
				if (tileMinX < minX || tileMaxX < maxX) {
					// Scrolling right
					// New tile is off the right edge of the screen
					// so draw the one column visible at the right edge
					x1 = tileMaxX + 1;
					x2 = maxX;

				} else {
					// Scrolling left
					// New tile is off the left edge of the screen
					// so draw the one column visible at the left edge
					x1 = minX;
					x2 = tileMinX - 1;
				}

				// New columns are drawn over the full visible height.
				drawLayers(x1, minY, x2, maxY);
				tileMinX = minX; tileMaxX = maxX;
			}

			if (tileMinY != minY || tileMaxY != maxY) {

				if (tileMinY < minY || tileMaxY < maxY) {
					// Scrolling down
					// New tile is off the bottom edge of the screen
					// so draw the one row visible at the bottom edge
					y1 = tileMaxY + 1;
					y2 = maxY;

				} else {
					// Scrolling up
					// New tile is off the top edge of the screen
					// so draw the one row visible at the top edge
					y1 = minY;
					y2 = tileMinY - 1;
				}

				// New rows are drawn over the full visible width.
				drawLayers(minX, y1, maxX, y2);
				tileMinY = minY; tileMaxY = maxY;
			}

		}

		// Draw background image
		// pixel layer starts at the camera's position
		int topClipX, topClipY, bottomClipX, bottomClipY;

		int srcWidth, srcHeight;
		int destX, destY;

		// The buffer wraps at 336 by 256, so the view's corners are taken modulo those sizes.
		topClipX = cammX % 336;
		topClipY = cammY % 256;

		bottomClipX = (cammX + 320) % 336;
		bottomClipY = (cammY + 240) % 256;

		// With no wrap the view is one block. With cameraX 400 the left edge is 64 and the right
		// 48, so the view wraps: 272 pixels come from x 64 and 48 from x 0.
		if (bottomClipX > topClipX) {
			if (bottomClipY > topClipY) {
				// CASE 1: Draw whole background on screen
				srcWidth = 320; srcHeight = 240;
				destX = 0; destY = 0;
				// drawClipped copies a buffer rectangle to the screen position given.
				drawClipped(topClipX, topClipY, srcWidth, srcHeight, destX, destY);

			} else {
				// Draw whole background screen, but from two sections because it wraps vertically
				// Top (part of it)
				srcWidth = 320;
				srcHeight = 240 - bottomClipY;
				destX = 0; destY = 0;
				drawClipped(topClipX, topClipY, srcWidth, srcHeight, destX, destY);

				// Draw the other part of the background
				srcWidth = 320;
				srcHeight = bottomClipY;
				destX = 0; destY = 240 - srcHeight;
				drawClipped(topClipX, 0, srcWidth, srcHeight, destX, destY);
			}

		} else if (bottomClipY > topClipY) {
			// Draw whole background screen, but from two sections because it wraps horizontally
			// Left (part of it)
			srcWidth = 320 - (bottomClipX);
			srcHeight = 240;
			destX = 0;
			destY = 0;
			drawClipped(topClipX, topClipY, srcWidth, srcHeight, destX, destY);

			// Draw the other part of the background
			srcWidth = bottomClipX;
			srcHeight = 240;
			destX = 320 - srcWidth;
			destY = 0;
			drawClipped(0, topClipY, srcWidth, srcHeight, destX, destY);

		} else {
			// Draw whole background screen, but from four sections because it wraps both horizontally and vertically
			// Top-left
			srcWidth = 320 - bottomClipX;
			srcHeight = 240 - bottomClipY;
			destX = 0; destY = 0;
			drawClipped(topClipX, topClipY, srcWidth, srcHeight, destX, destY);

			// Bottom-left
			srcWidth = 320 - bottomClipX;
			srcHeight = bottomClipY;
			destX = 0; destY = 240 - srcHeight;
			drawClipped(topClipX, 0, srcWidth, srcHeight, destX, destY);

			// Top-right
			srcWidth = bottomClipX;
			srcHeight = 240 - bottomClipY;
			destX = 320 - srcWidth; destY = 0;
			drawClipped(0, topClipY, srcWidth, srcHeight, destX, destY);

			// Finally, bottom-right
			srcWidth = bottomClipX;
			srcHeight = bottomClipY;
			destX = 320 - srcWidth;
			destY = 240 - srcHeight;
			drawClipped(0, 0, srcWidth, srcHeight, destX, destY);
		}

		// Restore 320x240 clip
		screenGraphics.setClip(0, 0, 320, 240);
	}

    private static void drawLayers(int x0, int z0, int x1, int z1) {
        // After a row of x1 - x0 + 1 tiles, skip moves the index to the next row's start: x0 10
        // and x1 30 draw 21 tiles and skip 159, 180 in all.
        int skip = 179 - x1 + x0;
        // Starting pixel column of x0 inside the wrapped buffer.
        int x = ((x0 << 4) % 336);

        // Layer C goes first with a 5-tile-wide tileset, so layers A and B, with 8-tile-wide
        // tilesets, are drawn over it.
        drawTileLayer(layerCTileset, layerCIndex, layerCFlags, 5, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
        drawTileLayer(layerATileset, layerAIndex, layerAFlags, 8, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
        drawTileLayer(layerBTileset, layerBIndex, layerBFlags, 8, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
    }

    // Draws 16x16 tiles into a buffer that wraps at 336x256.
    private static void drawTileLayer(Image image, short[] tileIndices, byte[] tileFlags, int tilesetWidth, int tx0, int tz0, int tx1, int tz1, int pxMin, int pzMin, int pxMax, int pzMax, int scaleX, int scaleZ, short tileWidthPx, int rowSkip, int x) {
        // The map is 180 tiles wide.
        int index = tz0 * 180 + tx0;
        int py = ((tz0 << 4) % 256);
        for (int tz = tz0; tz <= tz1; tz++) {
            int px = x;
            for (int tx = tx0; tx <= tx1; tx++) {
                short tile = tileIndices[index];
                // Four tiles share one flag byte, two bits each.
                byte flip = tileFlags[index >> 2];
                // Tile index 255 is empty and leaves the buffer unchanged.
                if (tile < 0xFF) {
                    int flipx = flip & flipXMask[index % 4];
                    int flipy = flip & flipYMask[index % 4];
                    int transform = Collision.transformFor(flipx != 0, flipy != 0);
                    // Tile 13 in an 8-wide tileset starts at (80, 16) in the image.
                    int imgX = (tile % tilesetWidth) << 4;
                    int imgY = (tile / tilesetWidth) << 4;
                    bufferGraphics.setClip(px, py, 16, 16);
                    if (transform == 0) {
                        // Untransformed tiles are drawn by clipping the whole image to the tile
                        // cell; flipped ones use drawRegion.
                        bufferGraphics.drawImage(image, px - imgX, py - imgY, 0);
                    } else {
                        bufferGraphics.drawRegion(image, imgX, imgY, 16, 16, transform, px, py, 0);
                    }
                }
                index++;
                px += 16;
                // Pixel positions wrap at the buffer edges, 336 wide and 256 tall.
                if (px >= 336)
                    px -= 336;
            }
            index += rowSkip;
            py += 16;
            if (py >= 256)
                py -= 256;
        }
    }

    private static void drawClipped(int srcX, int srcY, int width, int height, int destX, int destY) {
        screenGraphics.setClip(0, 0, 320, 240);
        // The clip is the screen intersected with the destination rectangle.
        screenGraphics.clipRect(destX, destY, width, height);
        // The whole buffer is drawn offset so that (srcX, srcY) lands at (destX, destY).
        screenGraphics.drawImage(backgroundImage, destX - srcX, destY - srcY, 0);
    }

    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 keeps the sign of nextInt, so each factor lies in -99..99; a factor
            // of -50 gives x -160.
            particleX[i] = (short) ((rng.nextInt() % 100) * 320 / 100);
            particleY[i] = (short) ((rng.nextInt() % 100) * 240 / 100);
            particleSize[i] = (byte) (6 + (rng.nextInt() % 100) * 6 / 100);
            particleSpeed[i] = (byte) (3 + (rng.nextInt() % 100) * 5 / 100);
            // Colours are drawn from the whole 24-bit range, both ends included.
            particleColor[i] = randomInRange(0, 0xFFFFFF);
        }
    }

    private static void renderSprites() {
        // Each render starts a replay packet, and finishPacket stores it at the end.
        writePacketHeader();
        Entity.sortedCount = 0;
        int ballScreenX = 0, ballScreenZ = 0;
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e;
            // Kind-3 entities are neither drawn nor sorted; kind-2 entities are drawn at once,
            // below every sorted sprite.
            if ((e = Entity.entities[i]).kind != 3) {
                e.project(cameraX, cameraY);
                // The ball is processed even when it is not visible.
                if (e.visible || e.role == Entity.ROLE_BALL) {
                    if (e.kind == 2) {
                        e.draw(screenGraphics, cameraX, cameraY);

                    } else {
                        // The role-2 entity is sorted at the spawn screen position, not its own.
                        // Its real position is saved in rx and rz and written to GameState.ball
                        // after the loop. If no role-2 entity is visible, the ball gets 0,0.
                        if (e.role == Entity.ROLE_BALL) {
                            ballScreenX = e.screenX;
                            ballScreenZ = e.screenZ;
                            e.screenX = Entity.ballScreenX;
                            e.screenZ = Entity.ballScreenZ;
                            if (Footballer.ballInHands) {
                                e.screenZ--;
                            }
                        }

                        Footballer f;
                        // In modes 1 and 2 this cast requires role-0 entities to be Footballer
                        // instances.
                        if ((gameType == 2 || gameType == 1) && (e.role == Entity.ROLE_PLAYER && (f = ((Footballer) e)).team.keeperOnly == 1 && f.inPlay == 0)) {
                            // left out of the draw list
                        } else {
                            // insert into the list sorted by screen depth
                            int ix;
                            // Entities are inserted before the first one with an equal or greater
                            // depth, keeping the list ordered by screenZ.
                            for (ix = 0; ix < Entity.sortedCount; ++ix) {
                                if (Entity.sortedEntities[ix].screenZ >= e.screenZ) {
                                    break;
                                }
                            }
                            for (int iy = Entity.sortedCount; iy > ix; --iy) {
                                Entity.sortedEntities[iy] = Entity.sortedEntities[iy - 1];
                            }
                            Entity.sortedEntities[ix] = e;
                            Entity.sortedCount++;
                        }
                    }
                }
            }
        }
        // The ball's real screen position is restored after sorting.
        GameState.ball.screenX = ballScreenX;
        GameState.ball.screenZ = ballScreenZ;
        // Beyond the goal lines, GameState.ball is reinserted relative to the goal entry. Between
        // the posts it is placed before that entry, and wide of them after it. Either way the
        // entry at ballIndex is overwritten by the shift.
        if (GameState.ball.posX > GameState.GOAL_X || GameState.ball.posX < -GameState.GOAL_X) {
            int goalIndex = -1;
            int ballIndex = -1;
            for (int i = 0; i < Entity.sortedCount; ++i) {
                Entity e = Entity.sortedEntities[i];
                if (e.role == Entity.ROLE_GOAL) {
                    goalIndex = i;
                } else if (e.role == Entity.ROLE_BALL) {
                    ballIndex = i;
                }
            }
            // The ball is moved only when both it and the goal are in the list.
            if (goalIndex != -1 && ballIndex != -1) {
                if (goalIndex < ballIndex) {
                    if (!Entity.isWideOfPosts()) {
                        for (int i = ballIndex; i > goalIndex; i--) {
                            Entity.sortedEntities[i] = Entity.sortedEntities[i - 1];
                        }
                        Entity.sortedEntities[goalIndex] = GameState.ball;
                    }
                } else {
                    if (Entity.isWideOfPosts()) {
                        for (int i = ballIndex; i < goalIndex; i++) {
                            Entity.sortedEntities[i] = Entity.sortedEntities[i + 1];
                        }
                        Entity.sortedEntities[goalIndex] = GameState.ball;
                    }
                }
            }
        }

        // The aim sprite sits on the goal line of the end the home team attacks, at the height
        // where the marker sits between aimMin and aimMax.
        if (aimBarShown) {
            int sign = GameState.homeTeam.flipped ? 1 : -1;
            int aimX = GameState.GOAL_X * sign;
            // Marker positions map linearly across the 67-pixel bar, with aimMarkerOrigin at
            // aimMin.
            int aimY =
                    Footballer.aimMin +
                            (Footballer.aimMax - Footballer.aimMin) *
                                    (aimMarkerX - aimMarkerOrigin) / 67;

            Entity.aimSprite.setFrame(GameState.homeTeam.flipped ? 23 : 24, true);
            project(aimX, aimY, 0);
            Entity.aimSprite.screenX = screenX;
            Entity.aimSprite.screenZ = screenY;
            Entity.aimSprite.draw(screenGraphics, cameraX, cameraY);

        }

        for (int i = 0; i < Entity.sortedCount; i++) {
            // The trail is drawn for a shot that is not a set piece once a path is recorded, or
            // during a cutscene.
            if (Entity.sortedEntities[i].role == Entity.ROLE_BALL && (Entity.pathRecorded && shotTaken && Footballer.lastToucher.team.setPiece == 0 || cutsceneActive)) {
                Entity.replaying = true;

                Entity p = Entity.sortedEntities[i];
                // The ball's state is saved so the trail can move it and then put it back.
                int wx = p.posX, wy = p.posY, wz = p.worldZ, runPos = p.runPos, ticksLeft = p.ticksLeft;
                // The trail stores trailStride ints per point, with x, y, z first. Frames count
                // down from trailLength to 1, or from trailLength + 4 to 5 during a cutscene. The
                // loop stops as soon as ballState is 7.
                for (int j = 0; j < Entity.trailLength && Entity.ballState != 7; j++) {
                    p.posX = Entity.trail[j * Entity.trailStride];
                    p.posY = Entity.trail[j * Entity.trailStride + 1];
                    p.worldZ = Entity.trail[j * Entity.trailStride + 2];

                    // Trail frames count down from trailLength, or from trailLength + 4 during a
                    // cutscene or when ballState is 9.
                    if (Entity.ballState != 9 && !cutsceneActive) {
                        p.setFrame(1 + Entity.trailLength - j - 1, true);
                    } else {
                        p.setFrame(5 + Entity.trailLength - j - 1, true);
                    }
                    p.project(cameraX, cameraY);
                    p.draw(screenGraphics, cameraX, cameraY);
                }
                // The saved position, frame and timers are restored before the ball itself is
                // drawn.
                p.posX = wx;
                p.posY = wy;
                p.worldZ = wz;

                p.setFrame(0, true);
                p.runPos = runPos;
                p.ticksLeft = ticksLeft;
                p.project(cameraX, cameraY);
                Entity.replaying = false;
            }
            Entity.sortedEntities[i].draw(screenGraphics, cameraX, cameraY);
        }
        // The leader animation plays on top of everything until it finishes.
        if (cutsceneActive) {
            Entity.leader.draw(screenGraphics, cameraX, cameraY);
            Entity.leader.update();
            if (Entity.leader.finished) {
                cutsceneActive = false;
            }
        }

        // Entity animations advance only inside a match frame.
        if (updatingEntities) {
            for (int i = 0; i < Entity.entityCount; i++) {
                Entity e;
                if ((e = Entity.entities[i]).role == Entity.ROLE_BALL) {
                    // Ball speed is the sum of the absolute velocities, capped at 1024.
                    int speed = Math.abs(e.velX) + Math.abs(e.velY) + Math.abs(e.velZ);
                    if (speed > 1024) {
                        speed = 1024;
                    }
                    // Faster balls animate more often: speed 320 gives rate 5, one update every
                    // sixth frame, while below speed 128 the rate is 8 or more and the ball does
                    // not animate.
                    int rate = 10 - (speed >> 6);
                    if (frameTick++ >= rate) {
                        if (rate < 8) {
                            frameTick = 0;
                            e.update();
                        }
                    }
                } else if (e.kind != 3) {
                    e.update();
                }
            }
        }
        // Stores this frame as a replay packet when recording is on.
        finishPacket();
    }

    private static boolean readFrameBlock(DataInputStream dis) {

        try {
            if (dis.available() > 0) {
                // The block id selects which of the twelve Anim slots to fill; 0xFF marks the end.
                int headerId = readTypedNumber(dis, 3);
                if (headerId == 0xFF) {
                    return false;
                }
                int frameSlotCount = readTypedNumber(dis, 4);

                // frameSlotCount entries of four shorts each.
                Anim.frameSlots[headerId] = readShortArray(dis, frameSlotCount << 2);
                int offsetCount = readTypedNumber(dis, 3);
                Anim.partOffsets[headerId] = new short[offsetCount + 1];
                int frameRefCount = 0;
                // Part offsets are running sums times 4, with index 0 left at 0: counts 2 and 3
                // give 0, 8 and 20.
                for (int i = 1; i <= offsetCount; i++) {
                    frameRefCount += readTypedNumber(dis, 3);
                    Anim.partOffsets[headerId][i] = (short) (frameRefCount * 4);
                }
                Anim.partData[headerId] = readShortArray(dis, frameRefCount * 4);
                System.gc();
                offsetCount = readTypedNumber(dis, 3);
                Anim.sequenceStarts[headerId] = new short[offsetCount + 1];
                frameRefCount = 0;
                // Sequence starts are running frame counts in the same way.
                for (int i = 1; i <= offsetCount; i++) {
                    frameRefCount += readTypedNumber(dis, 3);
                    Anim.sequenceStarts[headerId][i] = (short) (frameRefCount);
                }
                Anim.frameIndexes[headerId] = readByteArray(dis, frameRefCount);
                Anim.frameDurations[headerId] = readByteArray(dis, frameRefCount);
                // Two bytes of offset per frame.
                Anim.frameOffsets[headerId] = readByteArray(dis, frameRefCount << 1);

                return true;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        // An exhausted stream or a read error returns false, which ends the caller's loop.
        return false;

    }

    private static short[] readShortArray(DataInputStream dis, int count) {
        short[] array = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                // On an error the rest of the array stays zero.
                array[i] = dis.readShort();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return array;
    }

    private static byte[] readByteArray(DataInputStream dis, int count) {

        byte[] array = new byte[count];
        try {
            // A short read leaves the rest of the array zero.
            dis.readFully(array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    private static int readTypedNumber(DataInputStream dis, int type) {
        try {
            // Types 0 to 2 are signed sizes of 1, 2 and 4 bytes, 3 is an unsigned byte, and
            // anything else an unsigned short; on an error 0 is returned.
            if (type == 0) { // 1 byte signed
                return dis.readByte();
            } else if (type == 1) { // 2 byte signed
                return dis.readShort();
            } else if (type == 2) { // 4 byte signed
                return dis.readInt();
            } else if (type == 3) { // 1 byte unsigned
                return dis.readUnsignedByte();
            } else { // else 2 byte unsigned
                return dis.readUnsignedShort();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private static void drawSprite(Anim sprite, int x, int y, boolean skipPartClip) {
        // The sprite is placed, advanced one step, and drawn.
        sprite.setPosition(x, y);

        sprite.advance();
        sprite.drawFrame(screenGraphics, skipPartClip);
    }

    static void saveRecord() {
        System.out.println("存档");
        try {
            RecordStore rs = RecordStore.openRecordStore("message", true);
            // cupStatus is saved as the single byte of record 1.
            recordBuffer2[0] = cupStatus;

            if (rs.getNumRecords() == 0) {
                rs.addRecord(recordBuffer2, 0, recordBuffer2.length);
            } else {
                rs.setRecord(1, recordBuffer2, 0, recordBuffer2.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {

            System.out.println("e" + e.toString());
        }
        System.gc();
    }

    private static void loadRecord() {
        System.out.println("读档");
        try {
            RecordStore rs = RecordStore.openRecordStore("message", true);
            // A missing record leaves recordBuffer2 as it is, so cupStatus keeps its current
            // value.
            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, recordBuffer2, 0);
            }

            rs.closeRecordStore();
            cupStatus = recordBuffer2[0];

        } catch (Exception e) {

            e.printStackTrace();
        }
        System.gc();
    }

    private static final void drawScrollingText(Graphics g, String text, int c, int y0, int x0, int x1, int align) {
        // The width of one wide glyph plus one pixel is used both as the line height and to size
        // the lines.
        final short FONT_CHAR_WIDTH = (short) (g.getFont().stringWidth("琳") + 1);
        // characters per line
        short nLineChars = (short) ((x1 - x0) / (FONT_CHAR_WIDTH - 1));
        short nRow;
        byte nMod;
        int nCount;
        nCount = text.length();
        nRow = (short) (nCount / nLineChars);
        nMod = (byte) (nCount % nLineChars == 0 ? 0 : 1);
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(c);
        int x = (x0 + x1) >> 1;
        // The text moves up one pixel per frame and restarts below the screen after passing 240
        // pixels above it.
        panelY--;
        if (panelY < -240)
            panelY = 280;
        for (int i = 0; i < nRow; i++) {
            g.drawSubstring(text, 0 + i * nLineChars, nLineChars, x, panelY + y0 + i * FONT_CHAR_WIDTH, align);
        }
        // A shorter last line holds the leftover characters.
        if (nMod == 1) {
            g.drawSubstring(text, nRow * nLineChars, nCount - nRow * nLineChars, x, panelY + y0 + nRow * FONT_CHAR_WIDTH, align);
        }
        // The footer band is cleared after the text, so scrolling text never covers the soft-key
        // labels.
        g.setClip(0, 215, 320, 25);
        g.setColor(0);
        g.fillRect(0, 215, 320, 25);
        g.setColor(0xFFFFFFFF);

    }

    // Key handling for the SMS purchase screen.
    private static void updateSmsState() {
        // Step 0 waits for confirm (0x2000) or back (0x1000); steps 2 and 6 send, and step 3
        // waits.
        switch (pauseTicks) {
            case 0:
                if (isKeyPressed(8192)) {
                    pauseTicks = 2;
                    return;
                }
                if (isKeyPressed(4096)) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                    return;
                }
                break;
            case 2:
                // The message is sent once, and the step moves to 3.
                emptyText2 = "SMS_ORDER_CODE";
                emptyText3 = "sms://00000000";
                SmsSender.send(emptyText2, emptyText3);
                pauseTicks = 3;
                return;
            case 3:
                return;
            case 4:
                if (keyPressedMask != 0) {
                    // Once cupStatus reaches 4, the menu state taken from menuScreen is used
                    // instead of 124.
                    if (cupStatus >= 4) {
                        setGameState(2);
                        setMenuState(menuScreen);
                        return;
                    }
                    cupTrophyState = 1;
                    setGameState(2);
                    setGameState(124);
                    return;
                }
                break;
            case 5:
                // Any key on the failure page leads to the quit dialog.
                if (keyPressedMask != 0) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                }
                break;
            case 6:
                emptyText2 = "SMS_ORDER_CODE";
                emptyText3 = "sms://00000000";
                // Step 6 asks before each further message.
                if (isKeyPressed(8192)) {
                    SmsSender.send(emptyText2, emptyText3);
                    pauseTicks = 3;
                    return;
                }
                if (isKeyPressed(4096)) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                    return;
                }
                break;
            default:
                break;
        }

    }

    private static void drawSmsScreen() {
        // The background is released for this screen and loaded again at the end of the call.
        menuBackground = null;
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 240);

        screenGraphics.setFont(Font.getFont(0, 0, 8));
        String text = "您将选择使用由示例公司提供的短信互动业务，共需4元，发送短信4条，信息费1元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：0000000000.";
        screenGraphics.setColor(0xFFFFFFFF);
        switch (pauseTicks) {
            case 0:
                // The notice text scrolls up while the confirm and back labels stay at the bottom.
                drawScrollingText(screenGraphics, text, 0xffffff, 20, 0, 320, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("确定", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 2:
                screenGraphics.drawString("正在发送...", 160, 80, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                screenGraphics.drawString("正在发送...", 160, 80, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                screenGraphics.drawString("恭喜您，发送成功", 160, 80, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("按任意键返回", 160, 110, Graphics.HCENTER | Graphics.TOP);
                break;
            case 5:
                screenGraphics.drawString("发送失败", 160, 80, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("按任意键返回", 160, 110, Graphics.HCENTER | Graphics.TOP);
                break;
            case 6:
                // The count of messages sent is shown only after the first one.
                if (cupStatus > 0) {
                    screenGraphics.drawString("第" + cupStatus + "条已发送成功", 160, 80, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawString("是否发送第" + (cupStatus + 1) + "条短信", 160, 110, Graphics.HCENTER | Graphics.TOP);
                }
                screenGraphics.drawString("确定", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            default:
                break;
        }
        // The menu background is reloaded so the next menu screen can draw it.
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/mainmenu_bg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

}
