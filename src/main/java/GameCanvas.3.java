import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

static int selectedIndex;

static boolean soundEnabled = true;
static Image backgroundImage;
static Image backgroundImage2;
static Image cursorImage;
static Image fontImage;
static SpriteSheet assetReader;
public static int baseY = 145;

public static boolean paused;

static byte[][] boardData;

static short[] shortTable;

private static long[] hashBuffer;

static int gameMode;

static int counter;

static int mapRows;

static byte[] saveBuffer;

static int frameCount;

static int gameTimer;

static String[] labels;

static byte[] dataBlock;

static String[][] itemNames;

static byte[][] tileFlags;

/**
 * Ten bytes per cell and 32 cells per slot, so cell c of slot s starts at s * 320 + c * 10.
 */
static byte[] cellData;

static byte[] lineKinds;

private static final short[] bitTable;

private static boolean awayToggle;

private static Player musicPlayer;

private static int currentSound;

static byte[][] dataTable;

static int photoIndex;

/**
 * Per card: [0] strength, [1] points, [2..4] wins, draws and losses, [5..6] goal difference as a
 * big-endian short.
 */
static byte[][] cardStats;

static byte[] cardOwners;

static final byte[] offsets;

static int archiveCount;

static int firstCard;

/**
 * Four bytes per match, so 64 bytes hold 16 matches. -1 marks an unused entry.
 */
static byte[] moveLog;

static int gridH;

static byte lastAction2;

static boolean cupWon;

static int cellSize;

static int leagueId;

static byte[] photoFlags;

public static int gameState;

public static String[] labels2;

public static int subState;

public static int frameDelay;

private static int[] levelCounts;

private static boolean hintShown;

public static int leftSide;

public static int menuY;

private static boolean needsRedraw;

static Random random;

private static void initSlot(int slot, int a2, int a3) {
	int a1 = 32 + a2 * 16; // 16-byte record of team a2 in the data block

	// Skips to byte 13 of the record, which is one stat byte followed by the 2-byte page number.
	// Example: team 0 reads its stat at 45 and its page at 46-47.
	a1 += 2;
	a1 += 1;
	labels[slot] = Drawable.teamNames[a2]; //名字
	a1 += 3;
	a1 += 1;
	a1 += 1;
	a1 += 1;
	a1 += 1;
	a1 += 1;
	a1 += 1;

	if (slot == 0) {
		leftSide = dataBlock[a1++];
		GameState.homeTeam.applyStat(leftSide);
	} else {
		menuY = dataBlock[a1++];
		GameState.awayTeam.applyStat(menuY);
	}

	// Team 55, and team 47 as the away side in mode 6, get lineKinds -1 or -2 by a3. Their cells
	// are owned by the slot number instead of the team id.
	if (a2 == 55 || (gameMode == 6 && a2 == 47 && slot == 1)) {
		if (a3 == 0)
			lineKinds[slot] = -1;
		else {
			lineKinds[slot] = -2;
		}
	} else {
		lineKinds[slot] = (byte) a2;
	}

	loadPageData(slot, readShort(dataBlock, a1));

	tileFlags[slot][0] = (byte) (3 - (bitTable[a2] >> 6 & 0x03));
	tileFlags[slot][1] = (byte) (3 - (bitTable[a2] >> 4 & 0x03));
	tileFlags[slot][2] = (byte) (3 - (bitTable[a2] >> 2 & 0x03));
	tileFlags[slot][3] = (byte) (3 - (bitTable[a2] & 0x03));

	// Must run after loadPageData, which writes its own byte to index 9 of each cell. This loop
	// overwrites that byte with the owner.
	for (int j = 0; j < 32; ++j) {
		int i = slot * 320 + j * 10 + 9;
		if (a2 == 55 || (gameMode == 6 && a2 == 47 && slot == 1)) {
			cellData[i] = (byte) slot;
		} else {
			cellData[i] = (byte) a2;
		}
	}

}

private static void loadPageData(int a3, int a1) {

	for (int a4 = 0; a4 < 32; ++a4) {
		int idx_base = a3 * 320 + a4 * 10;
		// Entries start 6 bytes apart from offset 544, and a1 counts from 1, so page 1 begins at
		// 544.
		int pos = 544 + 6 * (a1 + a4 - 1);
		short a = readShort(dataBlock, pos);
		pos += 2;
		byte c = dataBlock[pos];
		pos++;
		itemNames[a3][a4] = readString(a, c);
		cellData[idx_base + 7] = (byte) (dataBlock[pos] & 0x03);
		cellData[idx_base + 9] = dataBlock[pos];
		pos++;
		short b = dataBlock[pos];
		// Each 2-bit field is inverted, so raw 0 becomes 3 and raw 3 becomes 0. The lowest pair
		// goes to index 0, while tileFlags in initSlot take the highest pair first.
		cellData[idx_base + 0] = (byte) (3 - (b >> 0x00 & 0x03));
		cellData[idx_base + 1] = (byte) (3 - (b >> 0x02 & 0x03));
		cellData[idx_base + 2] = (byte) (3 - (b >> 0x04 & 0x03));
		cellData[idx_base + 3] = (byte) (3 - (b >> 0x06 & 0x03));

		if (subState == 103 || subState == 110 || hintShown) {
			randomizeFlag(a3, a4);
		}
		pos++;
		cellData[idx_base + 5] = dataBlock[pos];
		pos++;
		cellData[idx_base + 6] = dataBlock[pos];
		cellData[idx_base + 8] = (byte) a4;
	}

}

private static void randomizeFlag(int a3, int a4) {
	int i = a3 * 320 + a4 * 10;
	int roll;
	// If randomInRange(1, 100) covers both ends evenly, the odds are 50% for 1, 20% for 0 and 30%
	// for 2.
	if ((roll = randomInRange(1, 100)) <= 50)
		cellData[i + 4] = 1;
	else if (roll <= 70)
		cellData[i + 4] = 0;
	else
		cellData[i + 4] = 2;
}

private static int readResource(String resPath, byte[] outBuf) {
	InputStream in = null;
	int length = -1;
	try {
		in = resPath.getClass().getResourceAsStream(resPath);
		// Returns the count that one read delivered, which can be fewer bytes than the buffer
		// holds. Any failure, including a missing resource, gives -1.
		length = in.read(outBuf);
		in.close();
	} catch (Exception e) {
		e.printStackTrace();
		length = -1;
	}
	return length;
}

private static String readString(int a1, int a2) {
	char[] buf = new char[a2];
	for (int i = 0; i < a2; i++) {
		// Each byte becomes one char from 0 to 255. Strings are stored from offset 5152 of the
		// data block.
		buf[i] = (char) (0xff & dataBlock[a1 + 5152 + i]);
	}
	String str = new String(buf);
	return str;
}

// "/so" holds a clip count, an offset table and the clips; bit j of a1 keeps clip j
private static void loadSounds(int a1) {

	try {
		if (!(musicPlayer == null)) {
			stopSound();
		}
		dataTable = (byte[][]) (null);
		DataInputStream inputstream = new DataInputStream("/so".getClass()
				.getResourceAsStream("/so"));
		byte[] abyte0 = new byte[4];
		inputstream.read(abyte0);
		int i = readIntLittle(abyte0, 0);
		byte[] abyte = new byte[i * 4];
		inputstream.readFully(abyte, 0, i * 4);
		// The header count is the number of offsets, so it describes one clip fewer.
		dataTable = new byte[i - 1][];
		i--;
		for (int j = 0; j < i; j++) {
			int k = readIntLittle(abyte, (j + 1) * 4)
					- readIntLittle(abyte, j * 4);
			byte[] abyte1 = new byte[k];
			// Clips whose bit is clear are still read so the stream stays at the next clip. Only
			// clips 0 to 31 can be selected by the int mask.
			inputstream.read(abyte1, 0, k);
			if ((a1 & 1 << j) != 0) {
				dataTable[j] = abyte1;
			}
		}
		inputstream.close();
	} catch (Exception exception) {
		System.out.println("异常");
	}
}

public static void playSound(int i) {
	// Sounds 1, 2 and 10 are never played, and nothing plays while awayToggle is false.
	if (i == 1 || i == 2 || i == 10) {
		return;
	}
	if (awayToggle == false) {
		return;
	}
	if (dataTable[i] == null) {
		return;
	}
	if (i == 10 && currentSound == 11 && musicPlayer != null &&
			musicPlayer.getState() == Player.STARTED) {
		return;
	}
	try {
		// Only one player exists at a time. The previous one is closed before the next is created.
		stopSound();
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(dataTable[i]);
		String s = (i < 5) ? "audio/x-wav" : "audio/midi";
		musicPlayer = Manager.createPlayer(bytearrayinputstream, s);
		bytearrayinputstream.close();
		currentSound = i;
		System.out.println(new StringBuffer().append("soundID").append(i).toString());
		musicPlayer.realize();
		if (i == 11) {
			musicPlayer.setLoopCount(100);
		} else if (i == 5) {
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

private static void drawWrappedText(Graphics g, int a6, int a1, int a2, int a5,
		int a3) {

	int i = Drawable.messages[a6].length();
	if (i <= a3) {
		drawColoredText(g, Drawable.messages[a6], a1, a2, 1, 0, a5);
	} else {
		// Counts chunks of a3 characters. Example: 25 characters with a3 = 10 give 3 lines, 0-10,
		// 10-20 and 20-25. Exactly 20 characters also give 3 lines, the last one empty. a3 must be
		// above 0 or the loop never ends.
		int j = 0;
		int k = 0;
		do {
			k += a3;
			j++;
		} while (k <= i);
		String as[] = new String[j];
		for (int l = 0; l < j; l++) {
			int i1 = l * a3;
			int j1 = (l * a3) + a3;
			as[l] = Drawable.messages[a6].substring(i1,
					(j1 > i ? i : j1));
			drawColoredText(g, as[l], a1, a2 + (l * 16), 1, 0, a5);
		}
	}
	g.setClip(0, 0, 320, 240);

}

private static void drawStateScreen() {
	System.gc();
	try {
		switch (gameState) {
		case 0:
			break;

		case 1:
			unloadMenuResources();
			break;
		case 2:
			break;

		default:
			if (gameState > 7 && gameState > 13) {
				setGameState(11);
			}
			break;
		}
	} catch (Throwable throwable) {
		System.out.println("异常");
	}
	if (gameState == 0)
		return;

	drawGradientBackground(20, 156, 20, 254, 0xfe, 0);
	drawRateMeterA(gameState + 1, 8);
	if (gameState == 2)
		drawRateMeterA(gameState + 1, 8);
}

private static void drawPhotoScreen(Graphics graphics) {
	byte step;

	step = 1;

	if (isKeyPressed(0x2144)) {
		if (isKeyPressed(64))
			step = (byte) 17;
		// With 18 photos, a step of 17 is the same as going back one.
		photoIndex += step;
		photoIndex %= 18;
		needsRedraw = true;

	} else if (isKeyPressed(4096)) {
		frameDelay = 101;
		random.nextInt();
		setGameState(5);
		return;
	}

	if (photoFlags[photoIndex] == 0) {
		fillScreen(0xffffff);
		drawColoredText(graphics,
				new StringBuffer().append("Photo ").append(photoIndex + 1)
						.toString(),
				160, 120, 1, 1, 2);
		drawColoredText(graphics, labels2[102], 160, 140, 1, 1, 2);
		needsRedraw = false;
	} else if (needsRedraw) {

		needsRedraw = false;
	}

}

/**
 * Plays a2 against a1, logs [a2, a1, a2 goals, a1 goals] in moveLog, and adds the goal difference
 * to the big-endian short at bytes 5-6 of each card. Returns 3, 2 or 1 for a win, draw or loss of
 * a2. When firstCard plays, the real match score is used instead of a simulation.
 */
private static byte evaluateMove(int a2, int a1) {

	int i;
	if (a2 == firstCard) {
		moveLog[gridH * 4] = (byte) a2;
		moveLog[gridH * 4 + 1] = (byte) a1;
		moveLog[gridH * 4 + 2] = (byte) GameState.homeTeam.score;
		moveLog[gridH * 4 + 3] = (byte) GameState.awayTeam.score;
		gridH++;
		short val = (short) readShort(cardStats[a2], 5);
		val = (short) (val + (GameState.homeTeam.score - GameState.awayTeam.score));
		cardStats[a2][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a2][6] = (byte) (val & 0xff);
		val = (short) readShort(cardStats[a1], 5);
		val = (short) (val + (GameState.awayTeam.score - GameState.homeTeam.score));
		cardStats[a1][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a1][6] = (byte) (val & 0xff);
		return lastAction2;
	} else if (a1 == firstCard) {
		moveLog[gridH * 4 + 1] = (byte) a1;
		moveLog[gridH * 4] = (byte) a2;
		moveLog[gridH * 4 + 3] = (byte) GameState.homeTeam.score;
		moveLog[gridH * 4 + 2] = (byte) GameState.awayTeam.score;
		gridH++;

		int val = readShort(cardStats[a2], 5);
		val = val + (GameState.awayTeam.score - GameState.homeTeam.score);
		cardStats[a2][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a2][6] = (byte) (val & 0xff);
		val = readShort(cardStats[a1], 5);
		val = val + (GameState.homeTeam.score - GameState.awayTeam.score);
		cardStats[a1][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a1][6] = (byte) (val & 0xff);
		// firstCard is the second side here, so the result is mirrored: 3 becomes 1, 1 becomes 3,
		// and 2 stays.
		return (byte) (4 - lastAction2);
	}

	int ai[] = new int[2];
	ai[0] = cardStats[a2][0];
	/*现在的能力*/
	ai[1] = cardStats[a1][0];
	int k = (ai[0] + ai[1]) / 2;

	/*开局初步取好领先者id*/
	byte byte0;
	if (ai[0] >= ai[1])
		byte0 = 0;
	else
		byte0 = 1;

	/*差比能力差*/
	int i1 = (ai[byte0] - k) / 10;
	if (i1 == 0)
		i1 = 1;
	i1 += randomInRange(0, 2);
	if (i1 < 0)
		i1 = 0;

	// i is the weaker side's goals. In knockout rounds (archiveCount above 2) a level score gives
	// the stronger side one more goal, so simulated ties are never drawn. Example: strengths 80
	// and 60 give k = 70 and a base margin of 1 before the random 0..2 is added.
	i = randomInRange(0, 2);
	if (archiveCount > 2 && i == i1)
		i1++;
	if (byte0 == 0) {
		int val = readShort(cardStats[a2], 5);
		val = val + (i1 - i);
		cardStats[a2][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a2][6] = (byte) (val & 0xff);
		val = readShort(cardStats[a1], 5);
		val = val + (i - i1);
		cardStats[a1][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a1][6] = (byte) (val & 0xff);
		moveLog[gridH * 4] = (byte) a2;
		moveLog[gridH * 4 + 1] = (byte) a1;
		moveLog[gridH * 4 + 2] = (byte) i1;
		moveLog[gridH * 4 + 3] = (byte) i;
		gridH++;
		if (i1 > i)
			return 3;
		if (i1 == i)
			return 2;
		else
			return 1;
	} else {
		int val = readShort(cardStats[a1], 5);
		val = val + (i1 - i);
		cardStats[a1][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a1][6] = (byte) (val & 0xff);
		val = readShort(cardStats[a2], 5);
		val = val + (i - i1);
		cardStats[a2][5] = (byte) ((val & 0xff00) >> 8);
		cardStats[a2][6] = (byte) (val & 0xff);
		moveLog[gridH * 4] = (byte) a2;
		moveLog[gridH * 4 + 1] = (byte) a1;
		moveLog[gridH * 4 + 2] = (byte) i;
		moveLog[gridH * 4 + 3] = (byte) i1;
		gridH++;
		if (i1 > i)
			return 1;
		if (i1 == i)
			return 2;
		else
			return 3;
	}
}

private static void computeMoves() {

	gridH = 0;

	for (int i = 0; i < 64; ++i)
		moveLog[i] = -1;

	if (archiveCount < 3) {

		// Each group of four plays a round robin over three matchdays: day 0 pairs (0,1),(2,3),
		// day 1 (0,2),(1,3), day 2 (0,3),(1,2).
		for (int k = 0; k < (cellSize / 4); ++k) {

			byte byte0 = evaluateMove(k * 4, k * 4 + archiveCount + 1);
			// byte0 is 3, 2 or 1 from the first card's side, so index 5 - byte0 hits wins [2],
			// draws [3] or losses [4], and 1 + byte0 gives the opponent the opposite column. A
			// result outside 1..3 would overwrite points or goal difference.
			cardStats[k * 4][5 - byte0]++;
			cardStats[k * 4 + archiveCount + 1][1 + byte0]++;
			if (byte0 == 3) {
				cardStats[k * 4][1] += 3;
			} else if (byte0 == 2) {
				cardStats[k * 4][1]++;
				cardStats[k * 4 + archiveCount + 1][1]++;
			} else {
				cardStats[k * 4 + archiveCount + 1][1] += 3;
			}
			byte0 = evaluateMove(k * 4 + (4 - archiveCount) / 2, k * 4 + 3 -
					archiveCount / 2);
			cardStats[k * 4 + (4 - archiveCount) / 2][5 - byte0]++;
			cardStats[k * 4 + 3 - archiveCount / 2][1 + byte0]++;

			if (byte0 == 3) {
				cardStats[k * 4 + (4 - archiveCount) / 2][1] += 3;
			} else if (byte0 == 2) {
				cardStats[k * 4 + (4 - archiveCount) / 2][1]++;
				cardStats[k * 4 + 3 - archiveCount / 2][1]++;
			} else {
				cardStats[k * 4 + 3 - archiveCount / 2][1] += 3;
			}
		}

		if (archiveCount == 2) {

			for (int k = 0; k < (cellSize / 4); ++k) {
				byte[] abyte1 = new byte[4];
				short[] as = new short[4];
				for (int i1 = 0; i1 < 4; ++i1) {
					abyte1[i1] = cardStats[k * 4 + i1][1];
					as[i1] = (short) readShort(cardStats[k * 4 + i1], 5);
				}
				byte[] abyte = new byte[] {
						0, 1, 2, 3};
				// sort the group by points, then by goal difference
				for (int j1 = 0; j1 < 4; ++j1)
					for (int l1 = j1 + 1; l1 < 4; ++l1) {
						if (abyte1[j1] >= abyte1[l1] &&
								(abyte1[j1] != abyte1[l1] || as[j1] >= as[l1]))
							continue;
						short short0 = abyte1[j1];
						abyte1[j1] = abyte1[l1];
						abyte1[l1] = (byte) (short0);
						short0 = abyte[j1];
						abyte[j1] = abyte[l1];
						abyte[l1] = (byte) (short0);
						short short1 = as[j1];
						as[j1] = as[l1];
						as[l1] = short1;
					}

				// On a full tie with the second-placed card, firstCard is moved up to second. Only
				// the order in abyte changes, not the points. cupWon ends false only when
				// firstCard finishes in the top two.
				if (k * 4 <= firstCard && firstCard <= (k * 4 + 3)) {
					byte byte2;
					byte byte3;
					if (abyte[3] + k * 4 == firstCard) {
						byte2 = abyte1[3];
						byte3 = abyte1[1];
						if (byte2 == byte3 && as[3] == as[1]) {
							byte byte1 = abyte[3];
							abyte[3] = abyte[1];
							abyte[1] = byte1;
						}
					} else if (abyte[2] + k * 4 == firstCard) {
						byte2 = abyte1[2];
						byte3 = abyte1[1];
						if (byte2 == byte3 && as[2] == as[1]) {
							byte byte0 = abyte[2];
							abyte[2] = abyte[1];
							abyte[1] = byte0;
						}
					}
					if (abyte[0] + k * 4 == firstCard ||
							abyte[1] + k * 4 == firstCard) {
						cupWon = false;
					} else {
						cupWon = true;
					}
				}

				cardOwners[(leagueId % 2) * 16 + k * 2] = (byte) (abyte[0] +
						k *
								4);
				cardOwners[(leagueId % 2) * 16 + k * 2 + 1] =
						(byte) (abyte[1] + k * 4);
			}

			// Swaps the runners-up of neighbouring groups, so each pair in cardOwners becomes one
			// group's winner against the other group's runner-up.
			for (int i = 0; i < (cellSize / 8); ++i) {
				byte byte0 = cardOwners[(leagueId % 2) * 16 + i * 4 + 1];
				cardOwners[(leagueId % 2) * 16 + i * 4 + 1] = cardOwners[(
						leagueId % 2) * 16 + i * 4 + (cellSize / 16) + 1];
				cardOwners[(leagueId % 2) * 16 + i * 4 + (cellSize / 16) + 1] =
						byte0;
			}
		}
	} else if (archiveCount < 7) {

		cupWon = true;
		// Rounds 3 to 6 play 8, 4, 2 and 1 matches, and the winners go to the next level at
		// offsets[archiveCount - 2]. Any result other than 3 sends the second card through. cupWon
		// ends false only if levelCounts[0] advances.
		for (int i = 0; i < power(2, 6 - archiveCount); i++) {
			if (evaluateMove(cardOwners[offsets[archiveCount - 3] + i * 2],
					cardOwners[offsets[archiveCount - 3] + i * 2 +
							1]) == 3) {
				cardOwners[offsets[archiveCount - 2] + i] =
						cardOwners[offsets[archiveCount - 3] + i * 2];
				if (cardOwners[offsets[archiveCount - 3] + i * 2] ==
						levelCounts[0])
					cupWon = false;
			} else {
				cardOwners[offsets[archiveCount - 2] + i] =
						cardOwners[offsets[archiveCount - 3] + i * 2 + 1];
				if (cardOwners[offsets[archiveCount - 3] + i * 2 + 1] ==
						levelCounts[0])
					cupWon = false;
			}
		}
	}
}

// Lists this round's pairings without playing them and finds the opponent of levelCounts[0]
private static void fillMoves() {

	gridH = 0;
	for (int i = 0; i < 64; i++) {
		moveLog[i] = -1;
	}
	if (
			archiveCount < 3) {
		for (int i = 0; i < (cellSize >> 2); i++) {
			moveLog[(gridH << 2) + 0] = (byte) (i << 2);
			moveLog[(gridH << 2) + 1] =
					(byte) ((i << 2) + archiveCount + 1);
			gridH++;
			moveLog[(gridH << 2) + 0] =
					(byte) ((i << 2) + ((4 - archiveCount) / 2));
			moveLog[(gridH << 2) + 1] =
					(byte) ((i << 2) + 3 - (archiveCount / 2));
			gridH++;
		}

		// Scans the cellSize / 2 matches just listed. The first one that holds levelCounts[0]
		// gives its opponent.
		for (int i = 0; i < (cellSize >> 1); i++) {
			if (moveLog[i << 2] == levelCounts[0]) {
				levelCounts[1] = moveLog[(i << 2) + 1];
				return;
			} else if (moveLog[(i << 2) + 1] == levelCounts[0]) {
				levelCounts[1] = moveLog[(i << 2) + 0];
				return;
			}
		}
	} else if (
			archiveCount < 7) {
		for (int i = 0; i < power(2, 6 - archiveCount); i++) {
			moveLog[(gridH << 2) + 0] =
					cardOwners[offsets[archiveCount - 3] + i * 2];
			moveLog[(gridH << 2) + 1] =
					cardOwners[offsets[archiveCount - 3] + i * 2 + 1];
			if (moveLog[(gridH << 2) + 0] == levelCounts[0]) {
				levelCounts[1] = moveLog[(gridH << 2) + 1];
			} else if (moveLog[(gridH << 2) + 1] == levelCounts[0]) {
				levelCounts[1] = moveLog[(gridH << 2) + 0];
			}
			gridH++;
		}
	}
}

// a1 raised to the power a2
private static int power(int a1, int a2) {
	// Returns 1 when a2 is 0 or negative.
	int i = 1;
	for (int k = 0; k < a2; k++)
		i *= a1;
	return i;
}

}
