import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Drawable, Runnable
{
    static int levelIndex;
    static int selectedIndex;
    static int tickCount;
    static int frameCount2 = 0;
    static final byte[] timeLimitMinutes = {3, 5, 7, 10, 20};
    static int matchDuration = 30000;
    static boolean soundEnabled = true;
    static boolean musicEnabled2 = true;
    static Image backgroundImage;
    static Image backgroundImage2;
    static Sprite dialogBox;
    static SpriteSheet assetReader;
    private static boolean initialized = true;
    public static int baseY = 145;
    public static boolean attackPressed;
    private static boolean currentPlayer;
    private static boolean gameOver;
    static byte[][] boardData;
    public static boolean fadeOut;
    public static int fadeStart;
    static short[] highScores;
    static short[] shortTable;
    static boolean blinkToggle;
    static boolean needsRedraw2;
    private static long[] hashBuffer;
    private static long[] keyHoldTimes;
    private static int idleFrames;
    static Random rng;
    static int counter;
    static int mapRows;
    static byte[] saveBuffer;
    static int lastX;
    static int colCount;
    static int lastZ;
    static int moveCount;
    static int lastFrame;
    static int boardSize;
    static int lastScore;
    static int bestScore;
    static short[][] animFrames;
    private static boolean awayToggle;
    private static int currentSound;
    static boolean assetsLoaded;
    static byte currentTeam;
    static byte[] hintBytes;
    static byte[][] cardStats;
    static byte[] cardOwners;
    static byte[] cardOrder;
    static int archiveCount;
    static int firstCard;
    static byte[] moveLog;
    static int gridH;
    static byte lastAction2;
    static boolean cupWon;
    static int cellSize;
    static int difficultyMode;
    static int gameMode;
    static RecordStore recordStore;
    static byte[] recordBuffer;
    static byte[][] boardGrid;
    static int cupSeason;
    static int cupStage;
    static byte[] saveBuffer2;
    static byte[] cupRecords;
    static byte[] unlockFlags;
    static byte[] photoFlags;
    static byte sideMode;
    static byte bestMoves;
    static boolean suspended;
    static boolean hiddenFlag;
    static int previousState;
    private static boolean running;
    public static long frameTicks;
    static int frameRate;
    public static int currentState;
    public static int gameState;
    public static boolean initialized2;
    private static Graphics screenGraphics;
    static boolean rendering;
    private static long stateStartTime;
    public static SpriteSheet buttonUp;
    public static Sprite currentSprite;
    public static Sprite ballSprite;
    public static Sprite digitSprite;
    public static Image menuBackground;
    static SpriteSheet levelSheet;
    static Sprite backdrop;
    static Sprite rateSprite;
    public static int subState;
    public static int frameDelay;
    static Image skipImage;
    static Image overlayImage;
    public static int lastAction;
    private static int lastMenuId;
    private static boolean hintActive;
    private static int cameraHeight;
    private static int timeIndex;
    private static int difficultyIndex;
    private static int[] levelCounts;
    private static boolean readyFlag;
    private static int[] selectedCards;
    public static boolean compactLayout;
    private static boolean needsRedraw;
    static int[] offsetX;
    static int[] offsetY;
    static int animTick;
    static int savedSideAY;
    static int pageIndex;
    static int introTicks;
    static int followMode;
    static byte cupStatus;
    static int pauseTicks;

    /**
     * Clears all seven stat columns of every slot; an owner of -1 marks the slot as unassigned,
     * and archiveCount restarts at 0.
     */
    private static void resetSlots()
    {
        archiveCount = 0;
        for (int i = 0; i < cardStats.length; i++)
        {
            for (int j = 0; j < 7; j++) cardStats[i][j] = 0;
            cardOwners[i] = -1;
        }
    }

    /**
     * Draws a standings table: slots are ranked by the points in column 1, with ties broken by the
     * short at offset 5. In gameMode 1 only the four slots of group cameraHeight are ranked; e.g.
     * cameraHeight 2 covers slots 8 to 11.
     */
    private static void drawRanking()
    {
        int actions = gameMode == 1 ? 4 : cellSize;
        byte[] order = new byte[actions];
        for (byte k = 0; k < actions; k++) order[k] = k;

        byte[] values = new byte[actions];
        short[] scores = new short[actions];

        if (gameMode == 1)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                values[slot] = cardStats[(cameraHeight * 4 + slot)][1];
                scores[slot] = readShort(cardStats[(cameraHeight * 4 + slot)], 5);
            }
        }
        else
        {
            for (int slot = 0; slot < actions; slot++)
            {
                values[slot] = cardStats[slot][1];
                scores[slot] = readShort(cardStats[slot], 5);
            }
        }

        // Sort descending by column 1, ties broken by the short stored at offset 5
        for (int slot = 0; slot < actions; slot++)
        {
            for (int other = slot + 1; other < actions; other++)
            {
                // The three arrays are swapped together so order[] keeps pointing at the slot
                // whose value and score moved; order[] is what the drawing loop reads.
                if (values[slot] < values[other] || (values[slot] == values[other] && scores[slot] < scores[other]))
                {
                    short tmpValue = values[slot];
                    values[slot] = values[other];
                    values[other] = (byte)tmpValue;
                    short tmpOrder = order[slot];
                    order[slot] = order[other];
                    order[other] = (byte)tmpOrder;
                    short tmpScore = scores[slot];
                    scores[slot] = scores[other];
                    scores[other] = tmpScore;
                }
            }
        }

        ballSprite.draw(screenGraphics, 160, 120, 60);
        ballSprite.draw(screenGraphics, 113, 68, 68 + cameraHeight);
        screenGraphics.setClip(0, 0, 320, 240);
        drawSoftKeys(0, -1);

        // Table rows are drawn only in gameMode 1; each row is 20 px below the previous one.
        for (int slot = 0; slot < 4; slot++)
        {
            if (gameMode == 1)
            {
                digitSprite.draw(screenGraphics, 90, 123 + slot * 20, 0 + cameraHeight * 4 + order[slot]);
                ballSprite.draw(screenGraphics, 117, 122 + slot * 20, 87 + slot + 1);

                for (int col = 1; col < 5; col++)
                {
                    drawNumber(ballSprite, 150 + (col - 1) * 19, 122 + slot * 20, 10, cardStats[(cameraHeight * 4 + order[slot])][col], 87);
                }

                short value;
                // A negative score would make drawNumber draw nothing, so it is clamped to 0 so
                // that a digit still appears.
                if ((value = readShort(cardStats[(cameraHeight * 4 + order[slot])], 5)) < 0)
                {
                    value = 0;
                }

                drawNumber(ballSprite, 226, 122 + slot * 20, 10, value, 87);
            }
        }

        if (gameMode != 1)
        {
            drawArrowPair(160, 103, 43, 0);
        }

        screenGraphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws value centred on x, one sprite frame per digit (frame = digit + base). For example,
     * 123 with spacing 10 puts the digits at x-10, x and x+10. Negative values draw nothing.
     */
    private static void drawNumber(Sprite sprite, int x, int y, int spacing, int value, int base)
    {
        String text = new StringBuffer().append("").append(value).toString();
        if (value < 0) return;

        for (int i = 0; i < text.length(); i++)
        {
            sprite.draw(screenGraphics, x + spacing / 2 * (text.length() - 1) - spacing * (text.length() - 1 - i), y, Character.digit(text.charAt(i), 10) + base);
        }
    }

    /**
     * Save layout: 0 archiveCount, 1 firstCard, 2 cellSize, 3..226 cardStats (32 x 7), 227..258
     * cardOwners, 259..322 moveLog, 323 timeIndex, 324 tickCount, 325..356 cardOrder, 357 cupWon,
     * 358 lastAction2, 364 hint flag. Each value is cast to a byte, so it must fit in -128..127.
     * Index 364 needs at least the 365 bytes that storeRecord allocates.
     */
    private static void packState()
    {
        recordBuffer[0] = (byte)archiveCount;
        recordBuffer[1] = (byte)firstCard;
        recordBuffer[2] = (byte)cellSize;

        if (hintActive)
        {
            recordBuffer[364] = 1;
        }
        else
        {
            recordBuffer[364] = 0;
        }

        for (int i = 0; i < 32; i++)
        {
            System.arraycopy(cardStats[i], 0, recordBuffer, 3 + i * 7, 7);
        }

        System.arraycopy(cardOwners, 0, recordBuffer, 227, 32);
        System.arraycopy(moveLog, 0, recordBuffer, 259, 64);
        recordBuffer[323] = (byte)timeIndex;
        recordBuffer[324] = (byte)tickCount;

        for (int i = 0; i < 32; i++)
        {
            recordBuffer[325 + i] = cardOrder[i];
        }

        if (cupWon)
        {
            recordBuffer[357] = 1;
        }
        else
        {
            recordBuffer[357] = 0;
        }

        recordBuffer[358] = lastAction2;
    }

    /**
     * Reads the layout written by packState, so both methods must keep the same offsets. Bytes
     * come back sign-extended.
     */
    private static void unpackState()
    {
        archiveCount = recordBuffer[0];
        levelCounts[0] = firstCard = recordBuffer[1];
        cellSize = recordBuffer[2];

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
            System.arraycopy(recordBuffer, 3 + i * 7, cardStats[i], 0, 7);
        }

        System.arraycopy(recordBuffer, 227, cardOwners, 0, 32);
        System.arraycopy(recordBuffer, 259, moveLog, 0, 64);
        // The duration comes from the timeIndex already in memory; e.g. index 1 gives 5 * 60 *
        // 1000 = 300000 ms.
        matchDuration = timeLimitMinutes[timeIndex] * 60 * 1000;
        tickCount = recordBuffer[324];

        for (int i = 0; i < 32; i++)
        {
            cardOrder[i] = recordBuffer[325 + i];
        }

        cupWon = recordBuffer[357] == 1;
        lastAction2 = recordBuffer[358];
    }

    /**
     * Keeps one record, id 1, in the named store. replace=true overwrites it, so that record must
     * already exist. Otherwise an existing record is loaded, or the current state is written as
     * the first record. recordBuffer exists only during this call.
     */
    private static void storeRecord(boolean replace, String name)
    {
        try
        {
            if (gameMode == 1)
            {
                recordBuffer = new byte[365];
            }
            else
            {
                recordBuffer = new byte[1394];
            }

            recordStore = RecordStore.openRecordStore(name, true);

            if (replace)
            {
                packState();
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
            // The buffer is dropped so it is not kept in memory between saves; packState and
            // unpackState must only run inside this method.
            recordBuffer = null;
        }
        catch (Exception error)
        {
            Exception copy = error;
            error.printStackTrace();
        }
    }

    /**
     * Records every fixture of round archiveCount as a (row, col) pair at a stride of 4 in
     * moveLog. It also finds the opponent of slot levelCounts[0] and stores it in levelCounts[1],
     * whichever side that slot is on.
     */
    private static void buildPairs()
    {
        for (int i = 0; i < cellSize * 2; i++)
        {
            moveLog[i] = -1;
        }

        int pairCount = 0;

        for (byte row = 0; row < cellSize; row++)
        {
            for (byte col = 0; col < cellSize; col++)
            {
                if (boardGrid[row][col] == archiveCount)
                {
                    moveLog[4 * pairCount] = row;
                    moveLog[4 * pairCount + 1] = col;

                    if (moveLog[pairCount * 4] == levelCounts[0])
                    {
                        levelCounts[1] = moveLog[pairCount * 4 + 1];
                    }
                    else if (moveLog[pairCount * 4 + 1] == levelCounts[0])
                    {
                        levelCounts[1] = moveLog[pairCount * 4];
                    }

                    pairCount++;
                }
            }
        }

        // The opponent's entry in cardOrder, taken modulo 16, selects what initSlot loads into
        // slot 1.
        initSlot(1, cardOrder[levelCounts[1]] % 16, 0);
    }

    /**
     * Applies the result of every fixture in round archiveCount. For outcome 1..3, one counter in
     * columns 2..4 is bumped, mirrored between the two sides; e.g. outcome 3 bumps column 2 for i
     * and column 4 for j. Column 1 gets 3 points for a win and 1 each for a draw.
     */
    private static void tallyScores()
    {
        gridH = 0;

        for (int i = 0; i < cellSize; i++)
        {
            for (int j = 0; j < cellSize; j++)
            {
                if (boardGrid[i][j] == archiveCount)
                {
                    byte outcome = evaluateMove(i, j);
                    cardStats[i][5 - outcome]++;
                    cardStats[j][1 + outcome]++;

                    if (outcome == 3)
                    {
                        cardStats[i][1] += 3;
                    }
                    else if (outcome == 2)
                    {
                        cardStats[i][1]++;
                        cardStats[j][1]++;
                    }
                    else
                    {
                        cardStats[j][1] += 3;
                    }
                }
            }
        }
    }

    /**
     * Packs long-term progress into saveBuffer2. unpackProgress reads the same offsets, so both
     * must change together.
     */
    private static void packProgress()
    {
        // When lastMenuId is 120, bytes 0..231 keep whatever saveBuffer2 already holds, so the
        // stored cup data is written back unchanged.
        if (lastMenuId != 120)
        {
            for (int i = 0; i < 216; i++)
            {
                saveBuffer2[i] = cupRecords[i];
            }

            saveBuffer2[216] = (byte)cupSeason;
            System.arraycopy(unlockFlags, 0, saveBuffer2, 217, 14);
            saveBuffer2[231] = (byte)cupStage;
        }

        saveBuffer2[232] = (byte)(currentPlayer ? 1 : 0);
        saveBuffer2[233] = (byte)frameCount2;
        saveBuffer2[234] = (byte)difficultyIndex;
        System.arraycopy(hintBytes, 0, saveBuffer2, 230, hintBytes.length);
        saveBuffer2[230 + hintBytes.length + 1] = currentTeam;
        System.arraycopy(photoFlags, 0, saveBuffer2, 243, 18);
        saveBuffer2[262] = sideMode;
        saveBuffer2[261] = bestMoves;
    }

    private static void unpackProgress()
    {
        for (int i = 0; i < 216; i++)
        {
            cupRecords[i] = saveBuffer2[i];
        }

        cupSeason = saveBuffer2[216];
        System.arraycopy(saveBuffer2, 217, unlockFlags, 0, 14);
        cupStage = saveBuffer2[231];
        currentPlayer = saveBuffer2[232] == 1;
        frameCount2 = saveBuffer2[233];
        difficultyIndex = saveBuffer2[234];
        System.arraycopy(saveBuffer2, 230, hintBytes, 0, hintBytes.length);
        currentTeam = saveBuffer2[230 + hintBytes.length + 1];
        System.arraycopy(saveBuffer2, 243, photoFlags, 0, 18);
        sideMode = saveBuffer2[262];
        bestMoves = saveBuffer2[261];
    }

    /**
     * Uses a single record, id 1, in store "gc2007". If a load finds no record, the current
     * in-memory progress is written as the first record, so later saves can use setRecord.
     */
    private static void saveGame(boolean save)
    {
        try
        {
            if (save)
            {
                recordStore = RecordStore.openRecordStore("gc2007", true);
                packProgress();

                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
                }
                else
                {
                    recordStore.setRecord(1, saveBuffer2, 0, saveBuffer2.length);
                }
            }
            else
            {
                recordStore = RecordStore.openRecordStore("gc2007", true);

                if (recordStore.getNumRecords() > 0)
                {
                    recordStore.getRecord(1, saveBuffer2, 0);
                    unpackProgress();
                }
                else
                {
                    packProgress();
                    recordStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
                }
            }

            recordStore.closeRecordStore();
        }
        catch (Exception error)
        {
            Exception copy = error;
            error.printStackTrace();
        }
    }

    /**
     * Runs when the canvas is hidden. Frame updates stop while suspended, and the sound is
     * stopped.
     */
    protected final void hideNotify()
    {
        suspended = true;
        hiddenFlag = true;
        idleFrames = 0;

        // Leaves previousState alone while already on pause screen 17, so resuming returns to the
        // screen before the pause rather than to 17.
        if (currentState != 17)
        {
            previousState = currentState;
        }

        // A running match (state 4) is moved to menu state 2, sub 3. previousState is set to -1 so
        // that showNotify does not insert the pause screen.
        if (currentState == 4)
        {
            setGameState(2);
            setMenuState(3);
            compactLayout = true;
            previousState = -1;
        }
        else if (currentState == 2 && subState == 50)
        {
            blinkToggle = false;
            setMenuState(50);
            previousState = -1;
        }

        try
        {
            stopSound();
        }
        catch (Exception error)
        {
            Exception copy = error;
            error.printStackTrace();
        }
    }

    /**
     * In states 2 and 8 the pause screen 17 is shown first unless hideNotify set previousState to
     * -1. cameraHeight acts as the menu cursor here.
     */
    protected final void showNotify()
    {
        suspended = false;
        needsRedraw = true;

        if (currentState == 2 && subState == 124 && cameraHeight == 0)
        {
            cameraHeight = 1;
        }

        if ((currentState == 2 && subState == 3) || currentState == 9)
        {
            cameraHeight = 0;
        }

        if (currentState == 2 || currentState == 8)
        {
            if (previousState != -1)
            {
                setGameState(17);
            }
        }

        needsRedraw2 = true;
    }

    /**
     * Paces frames by yielding until 1000 / frameRate ms have passed since the frame began; e.g.
     * frameRate 20 gives 50 ms. frameRate must not be 0. After stopGame clears running, the MIDlet
     * is destroyed.
     */
    public final void run()
    {
        while (running)
        {
            // While suspended no repaint happens and frameTicks does not advance.
            if (suspended)
            {
                Thread.yield();
            }
            else
            {
                long currentTimeMillis = System.currentTimeMillis();
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
                frameTicks += 1L;

                while (System.currentTimeMillis() - currentTimeMillis < 1000 / frameRate)
                {
                    Thread.yield();
                }
            }
        }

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
            Exception copy = error;
            error.printStackTrace();
        }

        running = false;
    }

    /**
     * gameState counts frames since the last state change, so it is reset here and renderFrame
     * increments it once per frame.
     */
    public static void setGameState(int state)
    {
        currentState = state;
        System.out.println(new StringBuffer().append("s_gameState").append(currentState).toString());
        gameState = 0;

        if (state == 2)
        {
            // Stacks the offsets off-screen with a stagger: entry 0 starts at (-320, 240) and
            // entry 1 at (-368, 272).
            for (int i = 0; i < offsetY.length; i++)
            {
                offsetX[i] = -320 - i * 48;
                offsetY[i] = 240 + i * 32;
            }
        }

        if (state == 6)
        {
            // Pick three distinct random values in [0, 17), skipping 13
            int card;
            int slot = 0;

            // The loop always ends because 16 allowed values remain and only 3 are needed.
            // selectedCards must hold at least 3 entries.
            while (slot < 3)
            {
                while (true)
                {
                    if ((card = randomInRange(0, 17)) == 13)
                    {
                        continue;
                    }

                    int j;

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
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 320, 240);
    }

    protected final void paint(Graphics graphics)
    {
        renderFrame(graphics);
    }

    /**
     * The rendering flag stops a nested paint call from running a second frame while one is in
     * progress.
     */
    private void renderFrame(Graphics g)
    {
        if (rendering) return;

        rendering = true;
        screenGraphics = g;
        updateKeyEdges();

        switch (currentState)
        {
            case 1:
                drawGradientBackground(20, 156, 20, 254, 254, 0);

                // The first frame of state 1 (gameState 0) only loads saved progress; the stage
                // work starts on the next frame.
                if (gameState != 0)
                {
                    drawRateMeterB(gameState, 27);
                    runStage();
                }
                else
                {
                    try
                    {
                        saveGame(false);
                        System.gc();
                    }
                    catch (Exception error)
                    {
                        Exception copy = error;
                        error.printStackTrace();
                    }
                }

                break;
            case 2:
                updateState();
                break;
            case 3:
                resetGame();
                setGameState(4);
                overlayImage = null;
                break;
            case 4:
                runFrame();
                break;
            case 5:
                loadMenuResources();
                drawRateMeter();
                break;
            case 6:
                loadStageResources();
                drawRateMeterWithBg();
                break;
            case 7:
            case 10:
            default:
                break;
            case 8:
                // A black screen is held for one second after stateStartTime before the title
                // appears.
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

                    // Blinks the prompt: visible for 10 frames, hidden for 10.
                    if (gameState % 20 < 10)
                    {
                        drawColoredText(g, "按5键开始游戏", 160, 220, 1, 1, 2);
                    }

                    // The sprites and images are released and collected before the next screen
                    // loads its own resources. The sleeps give the collection time to finish.
                    if (isKeyPressed(256))
                    {
                        if (null != currentSprite)
                        {
                            Sprite.releaseAll();
                            currentSprite = null;
                        }

                        if (null != buttonUp)
                        {
                            buttonUp.release();
                            buttonUp = null;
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
                            Exception copy = error;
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
                            setMenuState(frameDelay);
                        }

                        if (menuBackground == null)
                        {
                            try
                            {
                                menuBackground = Image.createImage("/mainmenu_bg.png");
                            }
                            catch (Exception error)
                            {
                                Exception copy = error;
                                error.printStackTrace();
                            }
                        }

                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch (Exception error)
                        {
                            Exception copy = error;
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
                // cameraHeight 0 and 1.
                drawColoredText(g, "<        >", 160, 80 + (cameraHeight == 0 ? 20 : 38), 1, 1, 0);
                drawColoredText(g, "选择", 5, 215, 1, 0, 0);

                if (isKeyPressed(17))
                {
                    cameraHeight = 1 - cameraHeight;
                }

                if (isKeyPressed(8448))
                {
                    // Choosing the first option (cameraHeight 0) sets awayToggle to true.
                    awayToggle = cameraHeight == 0;
                    setGameState(13);
                    playSound(11);
                    initialized2 = false;
                    readyFlag = true;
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
                drawPanel(currentSprite, 160, 120, false);
                g.setColor(-1);
                drawColoredText(g, "跳过", 5, 215, 1, 0, 0);

                // The intro ends when its animation finishes or the skip key is pressed. It then
                // moves to state 8 with a fresh timer so that the one-second black lead-in runs.
                if (currentSprite.finished || isKeyPressed(8192))
                {
                    setGameState(8);
                    currentSprite = null;
                    buttonUp = null;
                    stateStartTime = System.currentTimeMillis();
                }

                break;
            case 14:
                updateSmsState();
                drawSmsScreen();
                break;
            case 15:
                fillScreen(16777215);
                drawPanel(dialogBox, 160, 120, false);

                if (dialogBox.finished)
                {
                    assetReader.release();
                    assetReader = null;
                    dialogBox = null;
                    setGameState(1);
                }

                break;
            case 16:
                fillScreen(16777215);

                try
                {
                    // Twelve animation slots are allocated, then readFrameBlock fills blocks until
                    // it returns false. A read failure is printed and loading continues.
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    Sprite.animFrameX = new short[12][];
                    Sprite.animFrameY = new short[12][];
                    Sprite.animFrameWidth = new short[12][];
                    Sprite.animFrameHeight = new short[12][];
                    Sprite.animFrameIds = new byte[12][];
                    Sprite.animFrameFlags = new byte[12][];
                    Sprite.animFrameDelays = new byte[12][];

                    while (readFrameBlock(stream));

                    stream.close();
                }
                catch (IOException error)
                {
                    IOException copy = error;
                    error.printStackTrace();
                }

                levelSheet = new SpriteSheet();
                levelSheet.load("/LOAD");
                levelSheet.loadImages(0, 0);
                backdrop = new Sprite(-1, 11, 0, levelSheet, true);
                rateSprite = new Sprite(-1, 11, 1, levelSheet, true);

                // Sounds are loaded only once per run, even if state 16 is entered again.
                if (!assetsLoaded)
                {
                    loadSounds(3072);
                    assetsLoaded = true;
                }

                loadRecord();
                setGameState(1);
                byte k;

                // cardOrder starts as the identity mapping, so slot k maps to k.
                for (k = 0; k < cardOrder.length; k++)
                {
                    cardOrder[k] = k;
                }

                break;
            case 17:
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                drawOutlinedText(16777215, 255, "按左软键返回游戏", 160, 80, 17);
                drawOutlinedText(16777215, 255, "返回", 0, 237, 36);

                if (isKeyPressed(8192))
                {
                    setGameState(previousState);

                    // Leaving the pause screen replays currentSound except when returning to
                    // states 16 or 1, or when subState is 1 or negative.
                    if ((subState <= 1 && subState != 0) || currentState == 16 || currentState == 1)
                    {
                        break;
                    }

                    playSound(currentSound);
                }

                break;
        }

        // A setGameState call during this frame reset the counter to 0, so the new state starts at
        // 1.
        gameState++;

        // While compactLayout is set, every one of the 11 players on each team gains one tick per
        // rendered frame.
        if (compactLayout)
        {
            int i = 0;

            while (i < 11)
            {
                Match.homeTeam.players[i].ticks += 1L;
                Match.awayTeam.players[i].ticks += 1L;
                i++;
            }
        }

        rendering = false;
    }
}
