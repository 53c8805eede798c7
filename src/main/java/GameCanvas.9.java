import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

	static int levelIndex;
	static int selectedIndex;
	static int projectedDepth;

	static boolean soundEnabled = true;
	static boolean musicEnabled = true;
	static Image backgroundImage;
	static Graphics bufferGraphics;
	static Image fontImage;

	static SpriteSheet assetReader;
	private static boolean currentPlayer;
	public static boolean paused;
	static byte[][] dataTable;
	public static int fadeStep;
	static short[] highScores;
	static int tickCount;
	static int frameCounter;
	static boolean dirty;
	static short[] shortTable;
	static boolean blinkToggle;
	private static long[] hashBuffer;
	private static long[] keyHoldTimes;
	static int gameType;
	static int gameVariant;
	static byte[] saveBuffer;
	static int gridSize;
	static int scrollOffset2;
	static int lastX;
	static int lastY;
	static short[][] animFrames;
	static byte[] cellData;
	private static final short[] fontRedirects;
	private static boolean postPause;
	static byte[][] boardData;
	static boolean firstRun;
	static int colCount;
	static byte[][] boardGrid;
	static int cupStage;
	static byte warnBox;
	public static boolean initialized2;
	/** Demo screens are drawn into this buffer. */
	private static Graphics screenGraphics;
	static Sprite[] scfWidgets;
	static Sprite[] bounceSprites;
	static int bannerOffsetB;
	public static int frameDelay;
	private static int boundsWidth;
	private static int boundsHeight;
	private static int[] levelCounts;
	public static byte[] pieceHistory;
	public static byte[] moveHistory;
	public static int listStart;
	public static int endDelay;
	public static int bonusMode2;
	public static int itemCount;
	private static boolean bonusMode;
	static Random random;
	static int periodIndex;
	static int gameMode2;
	static int effectTimer;
	static int effectFrame;
	static int effectCount;
	static int[] flyingX;
	static int[] flyingY;
	static int[] flyingSpeed;
	static int flyingDrift;
	static int savedSideAX;
	static int savedSideAY;
	static int cameraWidth;
	static int cameraHeight;
	protected static int cameraX;
	protected static int cameraY;
	// Last camera step, used to stop the camera from reversing direction
	static int pageIndex;
	static int introTicks;
	// Follow state: 0 = follow the ball, 1 = follow a given target, 2 = pan to a point
	static int followMode;
	static boolean followLocked;
	static Entity followTarget;
	/** True when the target is a player whose facing shifts the view. */
	static boolean followTargetIsPanel;
	// Panning state
	static int targetX;
	static int pathLength;
	static int pathStride;
	static int pathTile;
	static int pathFlags;
	static int pathExtra;
	static int slideStartY;
	static boolean cameraArrived;
	static boolean cameraSnap;
	// Last drawn view
	static int tileMinX;
	static int tileMinY;
	static int tileMaxX;
	static int tileMaxY;

	/** Draws the fixed scenery sprites that fall inside the current camera view. */
	private static void placeStaticSprites() {
		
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
		
		// Falling sprites are only added on screens 101 to 104.
		if (GameState.gameScreen >= 101 && GameState.gameScreen <= 104) {
			updateBouncingSprites();
		}
	}
	
	private static void placeRowSprites() {
		
		// Each row steps 48 px across and 16 px vertically. The first group gets 3 sprites, the
		// next four groups get 5, and the last group gets all 7.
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
		
		// Flying sprites are drawn only when bannerOffsetB is above 1.
		if (bannerOffsetB > 1) {
			
			for (int i = 0; i < flyingX.length; i++) {
				
				// reset position and speed once the sprite has fallen below the screen
				if (flyingY[i] > 240) {
					
					flyingX[i] = randomInRange(0, 240);
					flyingSpeed[i] = randomInRange(20, 25);
					// A negative y makes the respawned sprite enter from above the screen.
					flyingY[i] = -randomInRange(5, 120);
					// flyingDrift is shared by all sprites, so a respawn changes the drift of
					// every sprite.
					flyingDrift = 2;
				}
				
				// Frames 56 to 59 are used in turn by sprite index.
				scfWidgets[0].draw(screenGraphics, flyingX[i], flyingY[i], 56 + (i % 4), 3);
				
				flyingY[i] += flyingSpeed[i];
				flyingX[i] += flyingDrift;
			}
		}
	}
	
	private static void resetFlyingSprites() {
		for (int i = 0; i < flyingX.length; i++) {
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
				// Drift is 0 when randomInRange(0, 10) returns more than 7, otherwise 1 or 2. Like
				// flyingDrift elsewhere, this is shared by all sprites.
				flyingDrift = randomInRange(0, 10) > 7 ? 0 : randomInRange(1, 2);
			}
			
			// Sprites cycle through six images, so bounceSprites needs six entries once there are
			// six or more flying sprites.
			Sprite sprite = bounceSprites[i % 6];
			prepareSprite(sprite, flyingX[i], flyingY[i], false);
			
			flyingY[i] += flyingSpeed[i];
			flyingX[i] += flyingDrift;
		}
	}
	
	private static void drawSpriteIfVisible(int x, int y, Sprite sprite) {
		// Coordinates are world pixels. A sprite is drawn only when its anchor is strictly right
		// of and below the camera corner and no more than 320x240 away from it.
		if (x - cameraX <= 320 && x > cameraX && y > cameraY && y - cameraY <= 240) {
			prepareSprite(sprite, x - cameraX, y - cameraY, false);
		}
	}
	
	/**
	 * Resets both teams, the board and the camera to their starting state.
	 */
	private static void resetGame() {
		
		GameState.homeTeam.controller = 0;
		GameState.awayTeam.controller = 1;
		// In gameType 3 both teams get controller 1. gameType 2 puts back the home side saved in
		// savedSideAX/AY.
		if (gameType == 3) {
			GameState.homeTeam.controller = 1;
		} else if (gameType == 2) {
			GameState.homeTeam.sideX = savedSideAX;
			GameState.homeTeam.sideY = savedSideAY;
		}
		GameState.currentPlayer = 0;
		GameState.homeTeam.active = true;
		GameState.awayTeam.active = false;
		for (int i = 0; i < gridSize; i++) {
			animFrames[0][i] = 0;
			animFrames[1][i] = 0;
		}
		GameState.homeTeam.score = 0;
		GameState.awayTeam.score = 0;
		GameState.bitTable = null;
		GameState.boardGrid = null;
		Match.bonusState = null;
		Match.ballCarriers[0] = null;
		Match.ballCarriers[1] = null;
		Match.flags[0] = false;
		Match.flags[0] = false;
		GameState.scrollOffset2 = -1;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 11; j++) {
				GameState.teams[i].players[j].reset();
			}
		}
		for (int i = 0; i < 2; i++) {
			GameState.teams[i].lastX = 0;
			GameState.teams[i].colCount = 0;
		}
		GameState.ready = false;
		GameState.moveCount = -1;
		if (gameType == 4) {
			Entity.setFlags(83968, 0);
			updateCamera(true);
			GameState.gameScreen = 0;

		} else {
			if (gameType != 2 && gameType != 1 && gameType != 6) {
				GameState.clearBoard();
				GameState.gameScreen = -1;
				// itemCount takes the -1 just stored in gameScreen.
				GameState.itemCount = GameState.gameScreen;
				if (!bonusMode) {
					panCamera(true, 2436, 231, 0, -1);
					GameState.showScreen(101, GameState.currentPlayer, 0, 0);
					updateCamera(true);
					Entity.setFlags(0, 0);
				}
				// All 22 players are moved to fixed positions with role 4 before the period
				// starts.
				for (int i = 0; i < 11; i++) {
					Match lg;
					(lg = GameState.homeTeam.players[i]).posX = -256;
					lg.posY = -102656;
					lg.role = 4;
					lg.setActive(true);
					(lg = GameState.awayTeam.players[i]).posX = 4096;
					lg.posY = -102656;
					lg.role = 4;
					lg.setActive(true);
				}
			} else {
				GameState.showScreen(2, GameState.currentPlayer, 0, 3840);
			}
			// gameMode2 is kept only on a first run with levelCounts[1] equal to 7.
			if (!firstRun || levelCounts[1] != 7) {
				gameMode2 = 0;
			}
			startPeriod();
		}
		// The bonus setup runs after startPeriod, so its phase, side and screen replace the ones
		// startPeriod set.
		if (bonusMode) {
			gameMode2 = 99;
			GameState.phase = 0;
			GameState.currentPlayer = 0;
			GameState.homeTeam.active = true;
			GameState.awayTeam.active = false;
			Entity.setFlags(103936, 256);
			updateCamera(true);
			GameState.showScreen(8, GameState.currentPlayer, 101888, 1024);
		}
		tickCount = 0;
		frameCounter = 0;
		dirty = false;
		if (gameType == 0 || gameType == 3) {
			playSound(5);
		}
	}
	
	static void initGame() {

		// This discards one random value so the generator moves on before the game starts.
		random.nextInt();
		setGameState(5);
		
		drawVisibleTiles(cameraX, cameraY);
		
		placeRowSprites();

		renderSprites();
		
		initialized2 = true;

		// pieceHistory starts as the identity order 0..31. The first six moveHistory entries are
		// set to -1. Both arrays must be at least that long.
		for (int i = 0; i < 32; i++) {
			randomizeFlag(0, i);
			pieceHistory[i] = (byte) i;
			if (i < 6) { moveHistory[i] = -1; }
		}
		listStart = 3;
		endDelay = 3;
	}
	
	/**
	 * Decides from the period state and the score whether the match is over.
	 */
	static boolean needsRestart() {
		
		boolean z1 = false;
		
		// Mode 2 ends the match when soundEnabled is false or the scores differ. Mode 4 does the
		// same with musicEnabled. Mode 99 always ends it, and every other mode never does.
		if (gameMode2 == 2) {
			z1 = !soundEnabled || GameState.homeTeam.score != GameState.awayTeam.score;

		} else if (gameMode2 == 4) {
			z1 = !musicEnabled || GameState.homeTeam.score != GameState.awayTeam.score;

		} else if (gameMode2 == 99) {
			z1 = true;
		}
		
		return z1;
	}
	
	/**
	 * Starts a new match, the bonus round or the next period.
	 */
	static void updateState2() {
		
		if (needsRestart()) {
			initGame();
			frameDelay = 106;
			// cupStage stops at 255.
			if (cupStage < 255) { cupStage++; }

		} else {
			// A period-4 tie with musicEnabled set leads to the bonus round (mode 99) instead of
			// another period.
			if (gameMode2 == 4) {
				gameMode2 = 99;
				GameState.phase = 0;
				
				GameState.currentPlayer = 0;
				GameState.homeTeam.active = true;
				GameState.awayTeam.active = false;
				GameState.showScreen(8, GameState.currentPlayer, 101888, 1024);
			
			} else {
				// switch sides
				GameState.currentPlayer = 1 - GameState.currentPlayer;
				GameState.homeTeam.active = !GameState.homeTeam.active;
				GameState.awayTeam.active = !GameState.awayTeam.active;
				GameState.showScreen(2, GameState.currentPlayer, 0, 3840);
				startPeriod();
			}
		}
	}
	
	private static void renderFrame() {
		
		Entity entity;

		//update objects
		for (int i = Entity.entityCount - 1; i >= 0; i--) {
			// Only entities with state 0 are updated. The list is walked from the highest index
			// down.
			if ((entity = Entity.entities[i]).state == 0) {
				entity.update();
			}
		}

		Match.updateBall();
		
		// Once the match is over, team and player updates are skipped, but sms is still flushed.
		if (GameState.isOver()) {
			Entity.sms.flush();
			return;
		}
		
		GameState.updateMatch();
		
		if (gameType != 1 && gameType != 4) {
			GameState.homeTeam.update();
		}
		GameState.awayTeam.update();
		
		if (gameType == 4) {
			GameState.awayTeam.goalkeeper.tick();
		
		} else {
			
			for (int i = 10; i >= 0; i--) {
				if (gameType != 6 || GameState.moveCount < 50 || GameState.homeTeam.players[i].active) {
					GameState.homeTeam.players[i].tick();
				}

				// When away outfield players are not ticked, the away goalkeeper is ticked
				// instead, once per frame at i == 0.
				if (gameType != 2 && gameType != 1 && (gameType != 6 || i == 0 || GameState.gameScreen != 0 || (GameState.moveCount >= 50 && i == 9))) {
					GameState.awayTeam.players[i].tick();
					
				} else if (i == 0) {
					GameState.awayTeam.goalkeeper.tick();
				}
			}
		}
		Entity.sms.flush();
	}

	/**
	 * instantSnap is stored in followLocked and takes effect on the next updateCamera.
	 */
	static void setFollowMode(boolean instantSnap) {
		followMode = 0;
		followLocked = instantSnap;
	}
	
	static void setFollowTarget(boolean instantSnap, Entity target, boolean isPanelFollow) {
		followMode = 1;
		followLocked = instantSnap;
		followTarget = target;
		followTargetIsPanel = isPanelFollow;
	}
	
	static void panCamera(boolean setPos, int pixelX, int pixelY, int dist, int screenPos) {
		
		// screenPos 0 to 7 moves the target 53 px across and 20 px up or down, the same shifts
		// used for a player's role in updateCamera. Any other value, such as -1, leaves the point
		// unchanged.
		switch (screenPos) {
			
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
		followLocked = setPos;

		// Only recompute the pan when the target changes
		if (targetX != pixelX - 160 || pathLength != pixelY - 120) {
			
			// Set target so that the point ends up in the centre of the screen
			targetX = pixelX - 160;
			pathLength = pixelY - 120;
			
			// Clamp to the camera bounds
			targetX = clamp(targetX, 0, cameraWidth);
			pathLength = clamp(pathLength, 0, cameraHeight);
			
			// Calculate distance between current camera and target
			int dXCamAbs01 = Math.abs(targetX - cameraX);
			int dYCamAbs01 = Math.abs(pathLength - cameraY);

			// Steps are 8.8 fixed point. The longer axis moves dist pixels per tick, never more
			// than its whole distance. The shorter axis is scaled to match so the path stays
			// straight. Example: dx 200, dy 50, dist 8 gives 2048 (8 px) and 2048 * 50 / 200 = 512
			// (2 px).
			if ((dXCamAbs01 == 0) || (dYCamAbs01 == 0)) {
				pathStride = clamp(dist, 0, dXCamAbs01) << 8;
				pathTile = clamp(dist, 0, dYCamAbs01) << 8;
				
			} else {
				if (dXCamAbs01 > dYCamAbs01) {
					pathStride = clamp(dist, 0, dXCamAbs01) << 8;
					pathTile = pathStride * dYCamAbs01  /  dXCamAbs01;
					
				} else {
					pathTile = clamp(dist, 0, dYCamAbs01) << 8;
					pathStride = pathTile * dXCamAbs01  /  dYCamAbs01;
				}
			}

			if (targetX < cameraX) {
				pathStride = -pathStride;
			}
			
			if (pathLength < cameraY) {
				pathTile = -pathTile;
			}
			
			// pathFlags counts pan ticks from 1. pathExtra and slideStartY keep the start point,
			// so each position is worked out from the start and rounding does not add up.
			pathFlags = 1;
			pathExtra = cameraX;
			slideStartY = cameraY;
		}
		
	}
	
	static void updateCamera(boolean doInstantSnap) {
		
		// followLocked forces a single instant snap and is cleared here. Later calls move the
		// camera smoothly again.
		if (followLocked) {
			// Instant
			doInstantSnap = true;
			followLocked = false;
		}
		
		if (followMode == 0) {

			// Follow the ball's owner or holder, or else the default entity
			if ((Match.ballOwner != null && (Match.touches > 2 || GameState.gameScreen != 0)) ||
					(Match.ballHolder != null)) {
				
				if (Match.ballOwner != null) {
					followTarget = Match.ballOwner;
					
				} else {
					followTarget = Match.ballHolder;
				}
				
				followTargetIsPanel = true;
				
			} else {
				followTarget = Entity.sms;
				followTargetIsPanel = false;
			}
		}

		if (followMode == 0 || followMode == 1) {
			
			// The target's screen position is read from levelIndex and selectedIndex once
			// isoToScreen has run. pathStride and pathTile then act as per-tick step limits for
			// clampStep.
			isoToScreen(followTarget.posX, followTarget.posY, 0);
			
			pathStride = levelIndex - (followTarget.viewWidth);
			pathTile = selectedIndex - followTarget.viewHeight;
			targetX = levelIndex - 160;
			pathLength = selectedIndex - 120;
			
			if (followTargetIsPanel) {

				// Shift the view towards the player's facing
				switch (((Match) followTarget).role) {
					case 0: targetX -= 53; pathLength -= 20; break;
					case 1: pathLength -= 20; break;
					case 2: targetX += 53; pathLength -= 20; break;
					case 3: targetX += 53; break;
					case 4: targetX += 53; pathLength += 20; break;
					case 5: pathLength += 20; break;
					case 6: targetX -= 53; pathLength += 20; break;
					case 7: targetX -= 53; break;
				}
			}
		}
		
		if (doInstantSnap) {
			cameraSnap = true;
			cameraX = targetX;
			cameraY = pathLength;
			// Clearing the last step means a snap leaves no direction to hold on the next tick.
			pageIndex  = 0;
			introTicks = 0;

		} else if (followMode == 2) {
			
			cameraArrived = false;
			int newX, newY;
			newX = pathExtra + ((pathStride * pathFlags) >> 8);
			newY = slideStartY + ((pathTile * pathFlags) >> 8);
			// When crossesLine reports that the next step would pass the target, the camera lands
			// exactly on the target instead.
			if (crossesLine(targetX, pathLength, cameraX, cameraY, newX, newY)) {
				cameraX = targetX;
				cameraY = pathLength;
			} else if ((cameraX == targetX) && (cameraY == pathLength)) {
				cameraArrived = true;
			} else {
				// apply the pan offset to the position being panned
				cameraX = newX;
				cameraY = newY;
				++pathFlags;
			}
			
		} else {
			
			// Get camera distance
			int dx = targetX - cameraX;
			int dy = pathLength - cameraY;

			// Limit the step towards the target
			int stepDX = clampStep(dx, pathStride);
			int stepDY = clampStep(dy, pathTile);

			// If we were supposed to move in a certain direction but we are told to move in the opposite direction, just don't move it at all
			if ((pageIndex   > 0 && stepDX < 0) || (pageIndex   < 0 && stepDX > 0)) {
				// don't consider new direction
				stepDX = 0;
			}

			if ((introTicks > 0 && stepDY < 0) || (introTicks < 0 && stepDY > 0)) {
				// don't consider new direction
				stepDY = 0;
			}

			cameraX += stepDX;
			cameraY += stepDY;
			pageIndex = stepDX;
			introTicks = stepDY;
		}

		// Every mode ends inside 0..cameraWidth and 0..cameraHeight, including snaps and pans.
		cameraX = clamp(cameraX, 0, cameraWidth);
		cameraY = clamp(cameraY, 0, cameraHeight);

		// The cameraX band decides which values Entity.canvas gets for viewWidth and viewHeight.
		if (cameraX < 599) {
			Entity.canvas.viewWidth  = 48;
			Entity.canvas.viewHeight = 640;
			
		} else if (cameraX < 1391) {
			Entity.canvas.viewWidth  = 1152;
			Entity.canvas.viewHeight = 1008;

		} else if (cameraX < 2183) {
			Entity.canvas.viewWidth  = 1632;
			Entity.canvas.viewHeight = 112;

		} else {
			Entity.canvas.viewWidth  = 2736;
			Entity.canvas.viewHeight = 479;
		}
	}
	
	// delta: distance from current position to target
	private static int clampStep(int delta, int maxStep) {
		
		// cap the step in each direction
		if (Math.abs(delta) > Math.abs(maxStep)) {
			delta = ((delta < 0) ? -1 : 1) * (((Math.abs(delta) < 16) ? 1 : 2) + Math.abs(maxStep));
		}

		return delta;
	}

	private static void createBuffer() {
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
		int minY = cammY >> 4;
		int maxX = (cammX + 320) >> 4;
		int maxY = (cammY + 240) >> 4;

		int x1, y1, x2, y2;
		
		// The buffer is the 320x240 screen plus one 16-pixel tile on each axis, so a view that
		// starts partway into a tile still fits. drawVisibleTiles treats it as wrapping in both
		// directions.
		if (cameraSnap) {
			// Entire screen must be fully redrawn
			cameraSnap = false;
			drawLayers(minX, minY, maxX, maxY);
			tileMinX = minX; tileMinY = minY; tileMaxX = maxX; tileMaxY = maxY;
			
		} else {
			
			// Existing view is partially re-used, so only draw the tiles in the rows/cols that wrapped since the last redraw
			if (tileMinX != minX || tileMaxX != maxX) {
				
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

				drawLayers(minX, y1, maxX, y2);
				tileMinY = minY; tileMaxY = maxY;
			}

		}
		
		// Draw background image
		// pixel layer starts at the camera's position
		int topClipX, topClipY, bottomClipX, bottomClipY;
		
		int srcWidth, srcHeight;
		int xMod, yMod;
		
		// These are the view's edges inside the 336x256 buffer. The view wraps on an axis when its
		// right or bottom edge is less than its left or top edge. Example: cammX = 100 gives
		// topClipX 100 and bottomClipX 420 % 336 = 84, so 84 < 100 and it wraps. The copy is then
		// 236 pixels from buffer x 100 placed at screen x 0, plus 84 pixels from buffer x 0 placed
		// at screen x 236.
		topClipX = cammX % 336;
		topClipY = cammY % 256;

		bottomClipX = (cammX + 320) % 336;
		bottomClipY = (cammY + 240) % 256;

		if (bottomClipX > topClipX) {
			if (bottomClipY > topClipY) {
				// CASE 1: Draw whole background on screen
				srcWidth = 320; srcHeight = 240;
				xMod = 0; yMod = 0;
				drawClipped(topClipX, topClipY, srcWidth, srcHeight, xMod, yMod);
				
			} else {
				// Draw whole background screen, but from two sections because it wraps vertically
				// Top (part of it)
				srcWidth = 320;
				srcHeight = 240 - bottomClipY;
				xMod = 0; yMod = 0;
				drawClipped(topClipX, topClipY, srcWidth, srcHeight, xMod, yMod);
				
				// Draw the other part of the background
				srcWidth = 320;
				srcHeight = bottomClipY;
				xMod = 0; yMod = 240 - srcHeight;
				drawClipped(topClipX, 0, srcWidth, srcHeight, xMod, yMod);
			}
			
		} else if (bottomClipY > topClipY) {
			// Draw whole background screen, but from two sections because it wraps horizontally
			// Left (part of it)
			srcWidth = 320 - (bottomClipX);
			srcHeight = 240;
			xMod = 0;
			yMod = 0;
			drawClipped(topClipX, topClipY, srcWidth, srcHeight, xMod, yMod);
						
			// Draw the other part of the background
			srcWidth = bottomClipX;
			srcHeight = 240;
			xMod = 320 - srcWidth;
			yMod = 0;
			drawClipped(0, topClipY, srcWidth, srcHeight, xMod, yMod);

		} else {
			// Draw whole background screen, but from four sections because it wraps both horizontally and vertically
			// Top-left
			srcWidth = 320 - bottomClipX;
			srcHeight = 240 - bottomClipY;
			xMod = 0; yMod = 0;
			drawClipped(topClipX, topClipY, srcWidth, srcHeight, xMod, yMod);

			// Bottom-left
			srcWidth = 320 - bottomClipX;
			srcHeight = bottomClipY;
			xMod = 0; yMod = 240 - srcHeight;
			drawClipped(topClipX, 0, srcWidth, srcHeight, xMod, yMod);
			
			// Top-right
			srcWidth = bottomClipX;
			srcHeight = 240 - bottomClipY;
			xMod = 320 - srcWidth; yMod = 0;
			drawClipped(0, topClipY, srcWidth, srcHeight, xMod, yMod);

			// Finally, bottom-right
			srcWidth = bottomClipX;
			srcHeight = bottomClipY;
			xMod = 320 - srcWidth;
			yMod = 240 - srcHeight;
			drawClipped(0, 0, srcWidth, srcHeight, xMod, yMod);
		}

		// Restore 320x240 clip
		screenGraphics.setClip(0, 0, 320, 240);
	}
}
