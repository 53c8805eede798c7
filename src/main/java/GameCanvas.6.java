import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {
	static int keysHeld;

	static int keysPressed;

	static final byte[] timeLimitMinutes = { 3, 5, 7, 10, 20 };

	static int matchDuration = 30000;

	static boolean soundEnabled = true;

	static boolean musicEnabled = true;

	static Image backgroundImage;

	static Image backgroundImage2;

	private static boolean initialized = true;

	public static int baseY = 145;

	public static boolean attackPressed;

	public static boolean paused;

	public static boolean fadeOut;

	public static int fadeStart;

	static short[] highScores;

	static int cupRound;

	private static long[] hashBuffer;

	private static long[] keyHoldTimes;

	static int matchType;

	static Random rng;

	static byte[] saveBuffer;
	static int gridSize;
	static int scrollOffset2;
	static int lastX;
	static int lastFrame;

	static int boardSize;

	private static boolean awayToggle;

	static byte currentTeam;

	static boolean firstRun;

	static byte[] hintBytes;

	static byte[][] cardStats;

	static byte[] cardOwners;
	static final byte[] offsets;

	static final short[] roundSizes;

	static byte[] cardOrder;

	static int archiveCount;

	static int firstCard;
	static int gridW;

	static byte lastAction2;

	static boolean cupWon;
	static int cellSize;

	static int difficultyMode;


	static int gameMode;

	static int leagueId;

	static int cupStage;
	static int mapOffset;
	static int cupSeason;

	static byte[] cupRecords;


	static int previousState;

	static int frameRate;

	public static int rateTotal;

	public static int gameState;

	private static Graphics screenGraphics;

	public static Sprite digitSprite;

	public static Sprite digitSprites;

	public static Sprite bxWidget;

	static Sprite backdrop;

	static Sprite rateSprite;

	static int[] fixtureOrder;

	static int bannerOffsetA;

	static int bannerOffsetB;

	static int bannerOffsetC;

	public static int subState;

	public static int frameDelay;

	public static int lastAction;

	private static boolean resultsShown;

	private static int lastMenuId;


	private static int cameraWidth;
	private static int cameraHeight;
	private static int timeIndex;

	private static int savedCount;


	private static int[] levelCounts;

	public static int listStart;

	public static int endDelay;

	private static boolean readyFlag;


	public static int bonusMode2;

	private static boolean needsRefresh;

	private static boolean hintShown;

	private static boolean bonusMode;


	public static boolean compactLayout;

	private static int cupTrophyState;


	private static boolean needsRedraw;


	private static int slotCount;
	private static byte fatigue;

	static Random random;


	static int[] offsetX;
	static int[] offsetY;


	static int[] slideOffsets;

	static int slideDir;

	static byte cupStatus;

	static int pauseTicks;


	// Handles key input for the menu screen selected by subState.
	private static void handleMenuInput() {
		switch (subState) {
		case 15:
			if (isKeyPressed(8448)) {
				awayToggle = 0 == cameraHeight;
				setMenuState(101);
			}
			break;
		case 101:
			lastMenuId = 101;
			if (isKeyPressed(16)) {
				// Adding 7 before % keeps the result non-negative when stepping back from item 0.
				cameraHeight = (cameraHeight + 1) % 7;
				slideDir = 1;
				for (int i = 0; i < slideOffsets.length; i++) {
					slideOffsets[i] = 0;
				}
			} else if (isKeyPressed(1)) {
				// Slide items start at -32 when moving backwards and at 0 when moving forwards.
				cameraHeight = (cameraHeight - 1 + 7) % 7;
				slideDir = -1;
				for (int i = 0; i < slideOffsets.length; i++) {
					slideOffsets[i] = -32;
				}
			} else if (isKeyPressed(8448)) {
				lastAction = cameraHeight;
				hintShown = false;
				if (cameraHeight == 1) {
					firstRun = false;
					gameMode = 0;
					// The limit is stored in milliseconds: 3 minutes gives 180000.
					matchDuration = 60000 * timeLimitMinutes[0];
					soundEnabled = true;
					musicEnabled = true;
					setMenuState(103);
				} else if (cameraHeight == 0) {
					firstRun = false;
					gameMode = 1;
					leagueId = 0;
					archiveCount = 0;
					storeRecord(false, "cup_sav");
					setMenuState(110);
				} else if (cameraHeight == 2) {
					firstRun = false;
					gameMode = 0;
					matchDuration = 60000 * timeLimitMinutes[0];
					soundEnabled = true;
					musicEnabled = true;
					bonusMode = true;
					// The two values are discarded. Removing these calls shifts every later draw
					// from random.
					random.nextInt();
					random.nextInt();
					setMenuState(103);
				} else if (cameraHeight == 3) {
					setMenuState(120);
				} else if (cameraHeight == 5) {
					setMenuState(119);
				} else if (cameraHeight == 4) {
					setMenuState(121);
				} else if (cameraHeight == 6) {
					cupTrophyState = 1;
					setMenuState(124);
				}
			}
			break;
		case 103:
			if (isKeyPressed(8448)) {
				needsRedraw = true;
				if (gameMode == 1) {
					byte slot = 0;
					resetPlayerFlags();

					levelCounts[slot] = bannerOffsetC;
					firstCard = levelCounts[slot];
					// Index of the group of four the card sits in, e.g. card 13 gives 3.
					difficultyMode = firstCard >> 2;

					setMenuState(113);
					return;
				} else {
					// The first confirm stores the home pick in slot 0 and moves on to the away
					// pick. The second confirm stores the away pick and leaves.
					if (savedCount == 0) {
						firstCard = levelCounts[0] = bannerOffsetC;
						savedCount++;

						bannerOffsetC = 0;
					} else {

						levelCounts[savedCount] = bannerOffsetC;
						setMenuState(113);
					}
				}
			} else if (isKeyPressed(4096)) {
				needsRedraw = true;
				// Back returns from the away pick to the home pick, and only leaves the screen
				// from the home pick.
				if (savedCount > 0) {
					savedCount--;
				} else {
					setMenuState(101);
				}
			}
			// 85 is 1 | 4 | 16 | 64, the four direction bits tested below. Moving is only allowed
			// while the home or away pick is still open.
			if (savedCount < 2 && isKeyPressed(85)) {
				needsRedraw = true;
				if (isKeyPressed(4)) {
					bannerOffsetC += 4;
				} else if (isKeyPressed(64)) {
					bannerOffsetC -= 4;
				} else if (isKeyPressed(1)) {
					bannerOffsetC--;
					// Left and right stay inside a row of four. From 4, stepping left gives 3, and
					// 3 % 4 == 3 moves it to 7. From 0 it gives -1, which is not 3 in Java, so it
					// is caught by the next test.
					if (bannerOffsetC % 4 == 3) {
						bannerOffsetC += 4;
					} else if (bannerOffsetC < 0) {
						bannerOffsetC = 3;
					}
				} else if (isKeyPressed(16)) {
					bannerOffsetC++;
					// Stepping right off the end of a row returns to the row's start, e.g. 7 → 8 →
					// 4.
					if (bannerOffsetC % 4 == 0) {
						bannerOffsetC -= 4;
					} else if (bannerOffsetC > slotCount) {
						bannerOffsetC = slotCount - 4;
					}
				}
				// Java's % keeps the sign of the dividend, so adding slotCount first wraps a step
				// past either end back into [0, slotCount). With 32 slots, -4 becomes 28 and 32
				// becomes 0.
				bannerOffsetC = (bannerOffsetC + slotCount) % slotCount;
				levelCounts[savedCount] = bannerOffsetC;
			}
			break;
		case 106:
			if (isKeyPressed(8448)) {
				if (gameMode == 0) {
					setMenuState(101);
					if (GameState.homeTeam.goals > GameState.awayTeam.goals && cupRecords[3 * levelCounts[0]] < 255) {
						cupRecords[3 * levelCounts[0]]++;
					} else if (GameState.homeTeam.goals == GameState.awayTeam.goals
							&& cupRecords[3 * levelCounts[0] + 1] < 255) {
						cupRecords[3 * levelCounts[0] + 1]++;
					} else if (cupRecords[3 * levelCounts[0] + 2] < 255) {
						cupRecords[3 * levelCounts[0] + 2]++;
					}
					if (firstRun) {
					}
				} else {
					if (GameState.homeTeam.goals > GameState.awayTeam.goals) {
						lastAction2 = 3;
					} else if (GameState.homeTeam.goals == GameState.awayTeam.goals) {
						lastAction2 = 2;
					} else {
						lastAction2 = 1;
					}
					// lastAction2 is 3, 2 or 1 for win, draw or loss, so 3 - lastAction2 picks
					// counter 0, 1 or 2 of the team's three. This is the same win/draw/loss layout
					// used for gameMode 0 above.
					if (cupRecords[3 * cardOrder[levelCounts[0]] + 3 - lastAction2] < 255) {
						cupRecords[3 * cardOrder[levelCounts[0]] + 3 - lastAction2]++;
					}
					if (gameMode == 1) {
						computeMoves();

						archiveCount++;

						// The cup record is rewritten only while rounds remain and the cup is not
						// yet won.
						if (archiveCount < 7 && !cupWon) {
							storeRecord(true, "cup_sav");
						}
					} else {
						tallyScores();

						storeRecord(true, "league_sav" + leagueId);
					}
				}
				if (gameMode == 1) {
					setMenuState(115);
				} else if (!firstRun) {
					setMenuState(101);
				}
				saveGame(true);
			} else if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			break;
		case 110:
			moveMenuCursor(2);
			if (isKeyPressed(4096)) {
				setMenuState(101);
			} else if (isKeyPressed(8448)) {
				if (cameraHeight == 0) {
					currentTeam = 0;
					for (int i = 0; i < hintBytes.length; i++) {
						hintBytes[i] = 0;
					}
				} else {
					saveGame(false);
				}
				if (gameMode == 1) {
					if (cameraHeight == 0) {
						cellSize = 32;
						resetSlots();

						lastMenuId = 110;
						setMenuState(103);
						matchDuration = 60000 * timeLimitMinutes[timeIndex];
					} else if (archiveCount > 0) {
						setMenuState(111);
						initSlot(0, cardOrder[firstCard] % 16, 0);
					}
				}
			}
			break;
		case 111:
			if (archiveCount == 0) {
				// The first three rounds pair each team with every other member of its group of
				// four. Round 0 pairs neighbours (4↔5).
				gridW = firstCard + (firstCard % 2 == 0 ? 1 : -1);
			} else if (archiveCount == 1) {
				// Round 1 pairs across the group's halves: 1 → 3, 6 → 4.
				if (firstCard % 4 / 2 == 0) {
					gridW = (byte) (firstCard + 2);
				} else {
					gridW = (byte) (firstCard - 2);
				}
			} else if (archiveCount == 2) {
				// Round 2 mirrors the position within the group: offsets 0,1,2,3 meet 3,2,1,0,
				// e.g. 5 → 6.
				gridW = (byte) (firstCard + 3 - 2 * (firstCard % 4));
			} else if (archiveCount < 7) {
				System.out.println("123123");
				if (cupWon) {
					setMenuState(112);
					return;
				}
				// Find the player's position in this round's bracket; the opponent is the neighbouring slot.
				int index;
				for (index = 0; index < roundSizes[7 - archiveCount]
						&& cardOwners[offsets[archiveCount - 3] + index] != firstCard; index++) {
				}
				// Even bracket slots face the slot after them, odd slots the slot before.
				gridW = cardOwners[offsets[archiveCount - 3] + index + (index % 2 == 0 ? 1 : -1)];
			} else if (archiveCount == 7) {
				if (lastAction2 == 1) {
					setMenuState(112);
					return;
				}
				setMenuState(113);
				saveGame(true);
				return;
			}
			levelCounts[1] = gridW;
			initSlot(1, cardOrder[levelCounts[1]] % 16, 0);
			// Both flags are true only after the first three rounds (archiveCount > 2).
			soundEnabled = (musicEnabled = archiveCount > 2);
			if (archiveCount <= 2) {
				setMenuState(114);
			} else {
				setMenuState(116);
				fillMoves();
			}
			break;
		case 112:
			if (isKeyPressed(8448)) {
				resetToMenu();
			}
			break;
		case 113:
			if (gameMode == 1) {
				if (archiveCount == 7) {
					// loadSavedGame runs on every pass. The flag only records that the first pass
					// happened, which also stops fixtureOrder from being cleared below.
					if (!needsRefresh) {
						needsRefresh = true;
						loadSavedGame();
					} else {
						loadSavedGame();
					}
					return;
				} else if (archiveCount == 3 + leagueId % 2) {
					setMenuState(111);
				} else if (archiveCount == 0) {
					setMenuState(111);
				}
			} else {
				setMenuState(117);
			}
			if (!needsRefresh) {
				fixtureOrder = null;
			}
			break;
		case 114:
			if (isKeyPressed(8448)) {
				if (gameMode == 1) {
					setMenuState(116);
					fillMoves();
				} else {
					setMenuState(116);
					if (resultsShown) {
						archiveCount = 0;
						storeRecord(true, "league_sav" + leagueId);
						setMenuState(101);
						resultsShown = false;
					} else {
						buildPairs();
					}
				}
			} else if (isKeyPressed(4096)) {
				setMenuState(101);
			}
			if (gameMode == 1) {
				if (isKeyPressed(4)) {
					needsRedraw = true;
					// cellSize cards in groups of four; 32 cards give 8 pages.
					cameraHeight = wrapIndex(++cameraHeight, cellSize >> 2);
				} else if (isKeyPressed(64)) {
					needsRedraw = true;
					cameraHeight = wrapIndex(--cameraHeight, cellSize >> 2);
				}
			} else {
				moveMenuCursor(cellSize - 3);
			}
			break;
		case 115: {
			// Pages to browse: up to 3 rounds gives 8, 4 gives 4, 5 gives 2, 6 or more gives 1.
			byte pageCount = archiveCount <= 3 ? (byte) 8
					: (byte) (archiveCount >= 6 ? 1 : 4 - (archiveCount - 4) * 2);

			if (isKeyPressed(8448)) {
				if (archiveCount == 3 + leagueId % 2 && gameMode == 1) {
					setMenuState(126);
				} else {
					setMenuState(gameMode == 1 ? 111 : 114);
				}
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(--cameraHeight, pageCount);
			}
		}
			break;
		case 116: {
			// This is the same sequence as state 115 shifted one round earlier: 3 gives 4, 4 gives
			// 2, 5 or more gives 1, below 3 gives 8. This screen is reached before archiveCount is
			// incremented for the round.
			byte pageCount = archiveCount >= 3 ? (byte) (archiveCount >= 5 ? 1 : 4 - (archiveCount - 3) * 2)
					: (byte) 8;

			if (isKeyPressed(4096)) {
				if (archiveCount <= 2) {
					setMenuState(114);
				} else {
					setMenuState(101);
				}
			} else if (isKeyPressed(8448)) {
				setMenuState(117);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(--cameraHeight, pageCount);
			}
		}
			break;
		case 117:
			if (isKeyPressed(64)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(--cameraHeight, 4);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, 4);
			} else if (isKeyPressed(8448)) {
				setMenuState(118);
			} else if (isKeyPressed(4096)) {
				if (savedCount > 0) {
					setMenuState(103);
				} else {
					setMenuState(116);
				}
			}
			break;
		case 118:
			if (isKeyPressed(64)) {
				needsRedraw = true;
				if (cameraHeight == 0) {
					bannerOffsetA = wrapIndex(--bannerOffsetA, 2);
				} else {
					bannerOffsetB = wrapIndex(--bannerOffsetB, 3);
				}
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				if (cameraHeight == 0) {
					bannerOffsetA = wrapIndex(++bannerOffsetA, 2);
				} else {
					bannerOffsetB = wrapIndex(++bannerOffsetB, 3);
				}
			} else if (isKeyPressed(1)) {
				// With two rows, a step in either direction toggles the row, so both keys
				// increment.
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, 2);
			} else if (isKeyPressed(16)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, 2);
			} else if (isKeyPressed(8448)) {
				if (fatigue > 0) {
					fatigue--;
				}
				resetColors();
				random.nextInt();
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
				if (cameraHeight == 0) {
					if (cupTrophyState == 0) {
						initGame();
						frameDelay = matchType == 2 ? 131 : 101;
						compactLayout = false;
					} else if (cupTrophyState != 2) {
						stopGame();
					} else {
						setMenuState(101);
					}
				} else if (cupStatus != 4) {
					pauseTicks = 0;
					setGameState(14);
				} else {
					setMenuState(compactLayout ? 3 : 101);
				}
			}
			moveMenuCursor(2);
			break;
		case 126: {
			byte pageCount;
			if (archiveCount <= 3) {
				pageCount = 8;
			} else if (archiveCount >= 6) {
				pageCount = 1;
			} else {
				pageCount = (byte) (4 - (archiveCount - 4) * 2);
			}
			if (isKeyPressed(8448)) {
				needsRedraw = true;
				setMenuState(cupWon ? 112 : 111);
			} else if (isKeyPressed(4)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(++cameraHeight, pageCount);
			} else if (isKeyPressed(64)) {
				needsRedraw = true;
				cameraHeight = wrapIndex(--cameraHeight, pageCount);
			}
			break;
		}
		case 128:
			setMenuState(114);
			break;

		case 131:
			if (isKeyPressed(8448)) {
				if (cameraHeight == 2) {
					matchType = 2;
				} else {
					matchType = 6;
					GameState.playerSide = cameraHeight;
				}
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
	 * Clears column 0 for the first cellSize cards and sets 20 for the eight listed indices.
	 * cardStats must hold at least cellSize rows.
	 */
	private static void resetPlayerFlags() {
		for (int i = 0; i < cellSize; i++) {
			cardStats[i][0] = 0;
			if (i == 3 || i == 4 || i == 8 || i == 12 || i == 20 || i == 24 || i == 27 || i == 28)
				cardStats[i][0] = 20;
		}
	}

	/**
	 * The scroll offset survives only transitions into or out of state 3. The cursor is zeroed
	 * before the per-state branches so that they can override it.
	 */
	public static void setMenuState(int state) {
		if (subState != 3 && state != 3)
			resetScrollOffset();

		needsRefresh = false;
		subState = state;
		needsRedraw = true;

		cameraHeight = 0;
		cameraWidth = 0;

		System.out.println("menuStatus   " + subState);

		if (state == 103) {
			savedCount = 0;
			levelCounts[0] = levelCounts[1] = bannerOffsetC;
			initSlot(savedCount, levelCounts[0] % 16, 0);
		} else if (state == 106) {
		} else if (state == 116 || state == 114 || state == 126) {
			System.out.println("s_humanTeamId  " + firstCard);

			if (gameMode != 1) {
				cameraHeight = cupStage;
			} else if (archiveCount < 3) {
				difficultyMode = firstCard >> 2;
				cameraHeight = difficultyMode;
			}
		} else if (state == 101) {
			// Returning to the main menu puts the cursor back on the last confirmed item.
			cameraHeight = lastAction;

			bonusMode = false;
			for (int i = 0; i < offsetY.length; i++) {
				// Menu items start beyond the 320x240 screen edge, further out the later they are:
				// item 2 starts at (-416, 304).
				offsetX[i] = (-320 - i * 48);
				offsetY[i] = (240 + i * 32);
			}
		} else if (state == 110) {
			cupWon = false;
		}

	}

	// Wraps a cursor position that moved one step past either end back into [0, size).
	private static int wrapIndex(int value, int size) {
		return (value + size) % size;
	}

	private static void moveMenuCursor(int count) {
		if (isKeyPressed(16)) {
			cameraHeight = wrapIndex(++cameraHeight, count);
			needsRedraw = true;
		} else if (isKeyPressed(1)) {
			cameraHeight = wrapIndex(--cameraHeight, count);
			needsRedraw = true;
		}
	}

	/**
	 * Nothing is drawn for gameState 0, so the meter starts at 17/33 of full width.
	 */
	private static void drawRateMeter() {
		if (gameState == 0)
			return;
		drawGradientBackground(20, 156, 20, 254, 254, 0);
		if (readyFlag)
			drawRateMeterA(16 + gameState, 33);
		else
			drawRateMeterB(16 + gameState, 33);

	}

	private static void drawRateMeterWithBg() {
		if (gameState == 0)
			return;
		drawGradientBackground(20, 156, 20, 254, 254, 0);
		drawRateMeterA(16 + gameState, 33);
	}

	private static void drawRateMeterA(int value1, int value2) {
		System.out.println("rate" + 100 * value1 / value2);

		rateSprite.drawFrame(screenGraphics, 160, 120, 4);
		// Multiplying before dividing keeps integer precision. gameState 1 gives 320 * 17 / 33 =
		// 164 pixels.
		rateSprite.setClipRect(0, 0, 320 * value1 / value2, 240);
		rateSprite.drawFrame(screenGraphics, 160, 120, 5);
		rateSprite.resetClip();
		prepareSprite(backdrop, 160, 120, false);
		prepareSprite(rateSprite, 160, 120, false);
	}

	private static void drawRateMeterB(int value1, int value2) {
		System.out.println("rate" + 100 * value1 / value2);

		rateSprite.drawFrame(screenGraphics, 160, 120, 4);
		rateSprite.setClipRect(0, 0, 320 * value1 / value2, 240);
		rateSprite.drawFrame(screenGraphics, 160, 120, 5);
		rateSprite.resetClip();
		prepareSprite(backdrop, 160, 120, false);
		prepareSprite(rateSprite, 160, 120, false);
	}

	/**
	 * The four one-pixel offsets are drawn in the outline colour first. The main colour must come
	 * last so that it sits on top.
	 */
	private static void drawOutlinedText(int color, int outlineColor,
			String text, int x, int y, int anchor) {
		screenGraphics.setFont(Font.getFont(0, 0, 8));
		screenGraphics.setColor(outlineColor);
		screenGraphics.drawString(text, x - 1, y, anchor);
		screenGraphics.drawString(text, x + 1, y, anchor);
		screenGraphics.drawString(text, x, y - 1, anchor);
		screenGraphics.drawString(text, x, y + 1, anchor);
		screenGraphics.setColor(color);
		screenGraphics.drawString(text, x, y, anchor);
	}

	private static void drawGradientBackground(int fromR, int fromG, int fromB,
			int toR, int toG, int toB) {
		// Integer division truncates toward zero, so the end colour is only approached. For
		// (20,156,20)→(254,254,0) the steps are -3, -1 and 0, ending row 63 at (209,219,20).
		int stepR = (fromR - toR) / 64;
		int stepG = (fromG - toG) / 64;
		int stepB = (fromB - toB) / 64;
		for (int row = 0; row < 64; row++) {
			screenGraphics.setColor(fromR - row * stepR, fromG - row * stepG,
					fromB - row * stepB);
			screenGraphics.setClip(0, 0, 320, 240);
			// 64 rows of 5 pixels cover 320 pixels; rows past 240 fall outside the clip.
			screenGraphics.fillRect(0, row * 5, 320, 5);
		}
	}

	private static void animateCrestIn(int index) {
		if (bonusMode2 >= 160)
			return;
		// Moves 12 per frame outside 66..110 and 3 inside it, then stops at 160.
		if (bonusMode2 <= 65 || bonusMode2 > 110)
			bonusMode2 += 12;
		else
			bonusMode2 += 3;
		bxWidget.drawFrame(screenGraphics, 160, 124, 0);
		digitSprites.drawFrame(screenGraphics, 160, 124, 40);
		drawColoredText(screenGraphics, Drawable.texts[index], 160, 126, 1, 1, 2);
	}

	private static void drawMatchInfo() {
		if (matchType == 2) {
		} else {
			digitSprites.drawFrame(screenGraphics, 0, 148, 0);

			// In gameMode 0 the frame is the team index itself; otherwise cardOrder is offset by
			// 32 frames.
			digitSprite.drawFrame(screenGraphics, 32, 180,
					gameMode == 0 ? levelCounts[0] : (32 + cardOrder[levelCounts[0]]));
			digitSprite.drawFrame(screenGraphics, 288, 180,
					gameMode == 0 ? levelCounts[1] : (32 + cardOrder[levelCounts[1]]));

			drawNumber(digitSprites, 140, 180, 14,
					GameState.homeTeam.goals, 14);
			drawNumber(digitSprites, 180, 180, 14,
					GameState.awayTeam.goals, 14);
			digitSprites.drawFrame(screenGraphics, 160, 180, 24);
		}
	}

	private static void drawCupResult() {
		// Screen 6 shows the panel after 40 ticks, other screens after 240.
		if (GameState.gameScreen == 6) {
			if (GameState.screenTimer <= 40)
				return;
		} else if (GameState.screenTimer <= 240)
			return;

		drawTopBar();
		if (endDelay == listStart) {
			digitSprites.drawFrame(screenGraphics, 10, 150, 26);
			drawWrappedText(screenGraphics, baseY, 50, 110, 2, 7);
			return;
		}
		drawRosterMenu(bonusMode2 < 17 ? 3 : 0);
		// When bonusMode2 reaches exactly 29, endDelay latches to listStart so later frames take
		// the short branch above.
		if (bonusMode2 == 29 && endDelay != listStart) {
			endDelay = listStart;
		}
	}
}
