import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {
    static int tickCount;
    static Image bufferImage;
    public static int baseOffset = 145;
    public static boolean statusFlag;
    public static int displayHeight;
    static int progressStart;
    static int progressEnd;
    static int progressCurrent;
    static short[] shortTable;
    static boolean autoAdvance;
    static Random random;
    static byte[] byteTable;
    static int viewMode;
    static String[][] nameTable;
    static byte[] recordData;
    private static boolean playOnce;
    private static int resumeCode;
    static byte[] teamIds;
    static int roundIndex;
    static byte[] fixtures;
    static int competitionType;
    static int leagueIndex;
    static int itemCount;
    static boolean redrawAgain;
    public static boolean startPending;
    private static Graphics screen;
    public static String[] texts;
    public static Sprite menuSprite;
    public static Sprite badgeSprite;
    public static Sprite hudSprite;
    public static Sprite cursorSprite;
    public static Image backgroundImage;
    static Sprite overlaySprite;
    static Sprite softKeySprite;
    static Sprite panelSprite;
    static Sprite kitPanelSprite;
    static SpriteSheet homeKitSheet;
    static SpriteSheet awayKitSheet;
    static Sprite homeKitSprite;
    static Sprite awayKitSprite;
    static int[] cachedTable;
    static int teamIndex;
    static int modeIndex;
    static int optionIndex;
    public static int subState;
    public static int lastState;
    public static int nextState;
    private static int frameCount;
    private static int cameraHeight;
    private static int[] kitTeams;
    public static byte[] rosterOrder;
    public static int rosterFirst;
    public static int rosterLast;
    public static int scrollOffset;
    public static int scrollLimit;
    private static int labelBaseY;
    public static int rippleX;
    public static int rippleTimer;
    public static int rippleOffset;
    public static int rippleColor;
    public static int rippleSize;
    private static boolean scrollActive;
    public static boolean compactLayout;
    private static int modeSelection;
    public static int cursorX;
    public static int cursorY;
    private static boolean needsRedraw;
    static int homeKit;
    static int awayKit;
    static int[] offsetX;
    static int[] offsetY;
    static int[] slideOffsets;
    static int slideDir;
    static int reelTimer;
    static int progressMax;
    static int progressPos;
    protected static int viewX;
    protected static int viewY;
    static boolean loadRequested;

    private static void drawRosterMenu(int mode) {
        screen.setClip(0, 0, 320, 240);
        drawTriangleOutline();
        screen.setClip(0, 0, 320, 240);
        screen.setColor(16777215);
        screen.drawRect(110, 143, 100, 37);
        screen.drawArc(134, 34, 52, 52, 180, 180);
        int arrowY = 0;
        screen.setColor(13421772);

        // One row is drawn per roster entry from rosterFirst to rosterLast. Each record in
        // recordData is 10 bytes long, and byte 7 picks the label from texts[82 + value].
        for (int row = 0; row < rosterLast - rosterFirst; ++row) {
            screen.setColor(mode == 3 ? 13421772 : 10066329);
            screen.setClip(50, 128, 270, 65);
            screen.fillRect(68, 131 + 19 * row, 155, 18);

            screen.setColor(mode == 3 ? 39168 : 16737792);
            arrowY = 148 + 19 * row;
            // In mode 3 the triangle's apex sits above its base, so the arrow points up. In any
            // other mode the arrow points down.
            screen.fillTriangle(210, arrowY - (mode == 3 ? 0 : 5), 219, arrowY - (mode == 3 ? 0 : 5), 214, arrowY - (mode == 3 ? 5 : 0));
            drawColoredText(screen, "" + texts[82 + recordData[rosterOrder[row + mode + 3 - rosterLast] * 10 + 7]] + "    " + nameTable[0][rosterOrder[row + mode + 3 - rosterLast]], 74, 135 + 19 * row, 1, 0, mode == 3 ? 2 : 0);
        }
    }

    private static void drawPanel(int x, int y, int width, int rows, int boxX, int boxWidth, boolean drawBoxes, boolean striped) {

        screen.setClip(0, 0, 320, 240);
        screen.setColor(16777215);
        labelBaseY = y + 2;
        screen.setColor(5592405);
        screen.fillRect(x + 1, y + 1, width - 1, 27 * rows - 1);
        if (striped) {
            // Odd rows are filled darker to give alternating stripes.
            for (int i = 1; i < rows; i += 2) {
                screen.setColor(3355443);
                screen.fillRect(x + 1, y + 1 + 27 * i, width - 1, 27);
            }

        }
        screen.setColor(16777215);
        screen.drawRect(x, y, width, 27 * rows);
        screen.setColor(0);
        // These two black lines sit one pixel outside the border as a drop shadow on the bottom
        // and right edges.
        screen.drawLine(x + 1, y + 27 * rows + 1, x + width, y + 27 * rows + 1);
        screen.drawLine(x + width + 1, y + 1, x + width + 1, y + 27 * rows + 1);

        screen.setColor(16777215);
        screen.setColor(15425025);
        screen.setColor(16752128);
        if (!drawBoxes) {
            return;
        }
        // Every row is 27 px tall, the same row height that drawItemList steps by.
        for (int i = 0; i < rows; i++) {
            // State 120 shows at most three boxes, and only one when the panel has two rows
            if (subState == 120 && (i > 2 || ((rows == 2) && i > 0))) continue;
            screen.setColor(16777215);
            screen.fillRect(x + boxX, y + 2 + 27 * i + 1 - 1, boxWidth, 19);
            screen.setColor(0);
            screen.drawLine(x + boxX, y + 2 + 27 * i + 1 - 1, x + boxX, y + 2 + 27 * i + 20 - 3 + 1);
            screen.drawLine(x + boxX, y + 2 + 27 * i + 1 - 1, x + boxX + boxWidth, y + 2 + 27 * i + 1 - 1);
        }

    }

    private static void drawItemList(Graphics g, int x, int y, int count, int selectedIndex) {
        for (int i = 0; i < count; i++) {
            g.setClip(x, y, 200, 27);
            // The cursor is painted only beside the selected row. The clip is reset to that row's
            // 200 x 27 box before each paint.
            if (selectedIndex == i) {
                cursorSprite.paint(g, x + 6, y - 7, 1);
            }
            y += 27;
        }
    }

    private static void drawTriangleOutline() {
        screen.setColor(16777215);
        screen.drawLine(72, 58, 166, 58);
        screen.drawLine(166, 58, 216, 194);
        screen.drawLine(216, 194, 24, 194);
        screen.drawLine(24, 194, 72, 58);
    }

    private static void drawRipples(int dir) {
        screen.setColor(16777215);
        screen.setClip(0, 0, 320, 240);
        screen.fillRect(0, 40, 320, 240);
        screen.setColor(6433918);
        screen.fillRect(120, 66, 200, 4);
        screen.fillRect(60, 279, 260, 4);
        int c = 0;

        // Each frame adds 1 to both the green and blue channels until the colour reaches the
        // 0xADFFFF cap. Starting from the reset value 0xADAAAA, the cap is reached after 85
        // frames.
        rippleColor = (rippleColor < 11403263) ? rippleColor += 0x0101 : 11403263;

        for (int i = 0; i < 2; ++i) {
            // The first ripple is skipped once rippleX has passed the right edge. The second
            // ripple is always drawn 420 px further left.
            if (i == 0 && rippleX > 320) continue;
            drawRipple(rippleX - i * 420 + rippleOffset * 5, 70 + rippleOffset * 5, rippleColor, rippleSize);
        }

        // rippleTimer cycles through 1 to 80 and never returns to 0 after the first wrap.
        rippleTimer = rippleTimer == 80 ? 1 : ++rippleTimer;
        // Once a ripple grows past 70 px, it restarts at size 5 with the reset colour and a new
        // offset from randomInRange(10, 30). The offset moves both x and y by five times its
        // value.
        if (rippleSize > 70) {
            rippleSize = 5; rippleColor = 11381418; rippleOffset = randomInRange(10, 30);
        }
        rippleSize++;
    }

    private static void drawBannerIdle() { drawRipples(-1); }

    private static void drawRipple(int x, int y, int color, int size) {
        screen.setColor(color);
        // Draws one ring per 5 px of size, capped at three rings. Each inner ring is 5 px smaller
        // and inset by i * 5 / 2 in integer maths. For example, size 12 gives rings of 12 and 7
        // px, the second inset by 2.
        int c = Math.min(size / 5, 3);

        for (int i = 0; i < c; ++i) {
            screen.drawArc(x + i * 5 / 2, y + i * 5 / 2, size - i * 5, size - i * 5, 0, 360);
        }
    }

    private static void runScrollIntro() {
        fillScreen(16777215);
        drawTextBlock(screen, 88, scrollOffset - 70, 120, 2, 25);
        // The text scrolls 5 px per frame, slowing to 1 px per frame while the offset is from 165
        // up to 224. Past 450 the intro ends and returns to state 101.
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
        setMenuState(101);
        roundIndex = 0;
        resetScrollOffset();
        scrollActive = false;
    }

    private static void loadSavedGame() {
        cachedTable = null;
        roundIndex = 0;
        // The cup uses one fixed record name, and each league uses its own name with leagueIndex
        // appended.
        storeRecord(true, competitionType == 1 ? "cup_sav" : "league_sav" + leagueIndex);
        resetScrollOffset();
        scrollActive = false;
        setMenuState(101);
    }

    public static void resetScrollOffset() {
        scrollOffset = 0;
    }

    // Runs the per-frame work of the current menu state
    private static void updateState() {
        switch (subState) {
            case 3:
                handleMainMenu();
                break;
            case 50:
                updateLoadScreen();
                break;
            case 51:
                loadRequested = true;
                // The counter is reset to the start before switching to state 50, so the loading
                // bar begins empty.
                progressCurrent = progressStart;
                setMenuState(50);
                break;
            case 101:
                // The start action runs only when frameCount is 1. With playOnce set, it also
                // clears startPending so that it does not repeat.
                if (frameCount == 1 && startPending) {
                    go(11);
                    if (playOnce) {
                        startPending = false;
                    }
                }
                drawReelSpin();
                handleMenuInput();
                break;

            case 103:
                drawProphetMenu();
                handleMenuInput();
                break;

            case 106:
                drawStats();
                break;

            case 110:
                drawHelpMenu();
                handleMenuInput();
                break;

            case 111:
                handleMenuInput();
                break;

            case 112:
                runScrollIntro();
                break;

            case 113:
                handleMenuInput();
                break;

            case 114:
                drawIntroScreen();
                handleMenuInput();
                break;

            case 115:
                drawLineupSelect();
                handleMenuInput();
                break;

            case 116:
                drawLineupReview();
                handleMenuInput();
                break;

            case 117:
                drawUniformSelect(kitTeams[0], kitTeams[1]);
                handleMenuInput();
                break;

            case 118:
                drawTeamSelect();
                handleMenuInput();
                break;

            case 119:
                drawAbout();
                break;

            case 120:
                drawMainMenu();
                break;

            case 121:
                drawControls();
                break;

            case 124:
                drawModeMenu();
                break;

            case 126:
                drawListMenu();
                break;

            case 128:
                // State 128 draws nothing and forwards straight to 114.
                setMenuState(114);
                break;

            case 131:
                drawOptions();
                break;

            default:
                break;
        }
        // frameCount is incremented after each state's work, so the frame tests above see the
        // value from before this frame.
        frameCount++;
    }

    private static void drawLineupSelect() {
        // The static layout is painted only when a redraw is requested, but the soft keys are
        // repainted every frame.
        if (needsRedraw) {
            screen.drawImage(backgroundImage, 0, 0, 0);
            needsRedraw = false;
            screen.setClip(0, 0, 320, 240);
            drawFrame(13426141, 81, 92, 157, 2);
            drawFrame(13426141, 81, 143, 157, 2);
            menuSprite.paint(screen, 160, 120, 137);
            if (roundIndex < 6) {
                menuSprite.paint(screen, 160, 120, 138);
            }
            menuSprite.paint(screen, 113, 68, 68 + cameraHeight);
            // Each fixture entry holds 8 bytes selected by cameraHeight. Bytes 0-1 are the first
            // pair of teams, 2-3 their numbers, 4-5 the second pair and 6-7 that pair's numbers.
            // The second pair exists only while roundIndex is below 6.
            menuSprite.paint(screen, 122, 131, teamIds[fixtures[cameraHeight * 8]] + 22);
            menuSprite.paint(screen, 198, 131, teamIds[fixtures[cameraHeight * 8 + 1]] + 22);
            badgeSprite.paint(screen, 122, 111, teamIds[fixtures[cameraHeight * 8]] + 32);
            badgeSprite.paint(screen, 198, 111, teamIds[fixtures[cameraHeight * 8 + 1]] + 32);
            drawNumber(menuSprite, 142, 111, 14, teamIds[fixtures[cameraHeight * 8 + 2]], 77);
            drawNumber(menuSprite, 178, 111, 14, teamIds[fixtures[cameraHeight * 8 + 3]], 77);
            if (roundIndex < 6) {
                menuSprite.paint(screen, 122, 181, teamIds[fixtures[cameraHeight * 8 + 4]] + 22);
                menuSprite.paint(screen, 198, 181, teamIds[fixtures[cameraHeight * 8 + 5]] + 22);
                badgeSprite.paint(screen, 122, 161, teamIds[fixtures[cameraHeight * 8 + 4]] + 32);
                badgeSprite.paint(screen, 198, 161, teamIds[fixtures[cameraHeight * 8 + 5]] + 32);
                drawNumber(menuSprite, 142, 161, 14, teamIds[fixtures[cameraHeight * 8 + 6]], 77);
                drawNumber(menuSprite, 178, 161, 14, teamIds[fixtures[cameraHeight * 8 + 7]], 77);
            }

            if (roundIndex < 5) {
                prepareSprite(panelSprite, 160, 120, false);
            }
        }
        drawSoftKeys(0, -1);
    }

    private static void drawTeamSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            screen.drawImage(backgroundImage, 0, 0, 0);
            screen.setClip(0, 0, 320, 240);
            drawFrame(13426141, 81, 90, 157, 31);
            menuSprite.paint(screen, 160, 120, 130);
            menuSprite.paint(screen, 113, 64, 68 + teamIndex);
            menuSprite.paint(screen, 160, 120, 131 + modeIndex);
            menuSprite.paint(screen, 160, 120, 139 + teamIndex);
        }
        // The selection panel moves down 33 px for each step of cameraHeight.
        prepareSprite(panelSprite, 160, 116 + cameraHeight * 33, false);
        drawSoftKeys(0, 1);
    }

    private static void drawUniformSelect(int homeTeam, int awayTeam) {
        if (needsRedraw) {
            needsRedraw = false;
            screen.drawImage(backgroundImage, 0, 0, 0);
            menuSprite.paint(screen, 160, 120, 54);
            menuSprite.paint(screen, 120, 92, 22 + homeTeam);
            menuSprite.paint(screen, 200, 92, 22 + awayTeam);
            screen.setClip(0, 0, 320, 240);
            drawFrame(13426141, 81, 110, 156, 20);
            drawFrame(13426141, 159, 46, 2, 140);
            if (cameraHeight % 2 == 0) {
                // Each team has two kits, at frames team * 2 and team * 2 + 1. Home takes its
                // first kit on even cameraHeight. Away takes its first kit except at 0 and 3. So
                // the four options are first/second, second/first, first/first and second/second.
                homeKit = (homeTeam << 1);
                homeKitSheet.reset();
                homeKitSheet.load("/CLTH");
                homeKitSheet.select(homeKit, 4);
                menuSprite.paint(screen, 120, 120, 55);
            } else {
                homeKit = (homeTeam << 1) + 1;
                homeKitSheet.reset();
                homeKitSheet.load("/CLTH");
                homeKitSheet.select(homeKit, 4);
                menuSprite.paint(screen, 120, 120, 56);
            }
            if (cameraHeight != 0 && cameraHeight != 3) {
                awayKit = (awayTeam << 1);
                awayKitSheet.reset();
                awayKitSheet.load("/CLTH");
                awayKitSheet.select(awayKit, 4);
                menuSprite.paint(screen, 200, 120, 55);
            } else {
                awayKit = (awayTeam << 1) + 1;
                awayKitSheet.reset();
                awayKitSheet.load("/CLTH");
                awayKitSheet.select(awayKit, 4);
                menuSprite.paint(screen, 200, 120, 56);
            }
            badgeSprite.paint(screen, 120, 69, 32 + homeTeam);
            badgeSprite.paint(screen, 200, 69, 32 + awayTeam);
            homeKitSprite.paint(screen, 120, 161, 0);
            awayKitSprite.paint(screen, 200, 161, 0);
        }
        prepareSprite(kitPanelSprite, 160, 120, false);
        drawSoftKeys(0, 1);
    }

    private static void drawLineupReview() {
        if (needsRedraw) {
            needsRedraw = false;
        }
        // This screen repaints fully every frame, whatever needsRedraw says.
        screen.drawImage(backgroundImage, 0, 0, 0);
        screen.setClip(0, 0, 320, 240);
        drawFrame(13426141, 81, 95, 157, 2);
        drawFrame(13426141, 81, 143, 157, 2);
        menuSprite.paint(screen, 160, 120, 57);
        menuSprite.paint(screen, 113, 68, 68 + cameraHeight);
        menuSprite.paint(screen, 122, 131, teamIds[fixtures[cameraHeight * 8]] + 22);
        menuSprite.paint(screen, 198, 131, teamIds[fixtures[cameraHeight * 8 + 1]] + 22);
        badgeSprite.paint(screen, 122, 111, teamIds[fixtures[cameraHeight * 8]] + 32);
        badgeSprite.paint(screen, 198, 111, teamIds[fixtures[cameraHeight * 8 + 1]] + 32);
        if (roundIndex < 6) {
            menuSprite.paint(screen, 122, 181, teamIds[fixtures[cameraHeight * 8 + 4]] + 22);
            menuSprite.paint(screen, 198, 181, teamIds[fixtures[cameraHeight * 8 + 5]] + 22);
            badgeSprite.paint(screen, 122, 161, teamIds[fixtures[cameraHeight * 8 + 4]] + 32);
            badgeSprite.paint(screen, 198, 161, teamIds[fixtures[cameraHeight * 8 + 5]] + 32);
        }

        if (roundIndex < 5) {
            prepareSprite(panelSprite, 160, 120, false);
        }
        drawSoftKeys(0, 1);
    }

    private static void drawIntroScreen() {
        if (needsRedraw) {
            screen.drawImage(backgroundImage, 0, 0, 0);
            needsRedraw = false;

            if (roundIndex < 3) {
                drawRanking();
            }
        }

        prepareSprite(panelSprite, 160, 120, false);
        drawSoftKeys(0, 1);
    }

    // Draws the scrolling reel of menu entries; the offset arrays animate the slide between entries
    private static void drawReelSpin() {
        screen.drawImage(backgroundImage, 0, 0, 0);
        // reelTimer cycles through 0 to 165.
        if (reelTimer >= 165) {
            reelTimer = 0;
        } else {
            reelTimer = reelTimer + 1;
        }

        for (int row = 0; row < 6; ++row) {
            menuSprite.paint(screen, 160 + offsetX[row], 120 + row * 33, 0, 3);
        }

        for (int row = 0; row < 7; ++row) {
            if (offsetY[row] > 0) {
                offsetY[row] -= 32;
            } else if (offsetX[row] < 0) {
                offsetX[row] += 48;
            }

            if (slideDir > 0) {
                // Slide offsets move 8 px per frame and are clamped to 0 or -32, so a slide takes
                // four frames. A row counts as settled only at one of those two values.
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
            // cameraHeight 0 gives (3 + 4) % 7 = 0. When sliding the other way, the mapping shifts
            // by one so that row 2 shows it. Adding 7 keeps the sum non-negative before the
            // modulo.
            int entry = (row + 7 - 3 + cameraHeight) % 7;
            if (slideDir < 0) {
                entry = (row + 7 - 2 + cameraHeight) % 7;
            }
            menuSprite.setClip(0, 43, 320, 145);
            int centre = slideDir < 0 ? 3 : 2;
            // While row 3 is mid-slide, every row's x offset eases back by 4 px a frame. Once
            // settled, the centre entry is nudged right by 4 px a frame up to 16.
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

            // The highlight for the selected entry is drawn only once the vertical drop has
            // finished and this row's slide has settled.
            if (cameraHeight == row && offsetY[6] <= 0 && (slideOffsets[row] == 0 || slideOffsets[row] == -32)) {
                menuSprite.paint(screen, 160 + (offsetX[centre] >= 0 ? offsetX[centre] : 0), 171, 9);
                menuSprite.paint(screen, 160 + (offsetX[centre] >= 0 ? offsetX[centre] : 0), 171, 10 + row);
            }

            if (entry != cameraHeight || slideOffsets[row] != 0 && slideOffsets[row] != -32) {
                if (slideOffsets[row] != 0 && slideOffsets[row] != -32) {
                    menuSprite.paint(screen, 160 + (offsetX[row] >= 0 ? offsetX[row] : 0), 120 + offsetY[row] + row * 33 + slideOffsets[row], 8, 6);
                    menuSprite.paint(screen, 160 + (offsetX[row] >= 0 ? offsetX[row] : 0), 120 + offsetY[row] + row * 33 + slideOffsets[row], 1 + entry);
                } else {
                    menuSprite.paint(screen, 160, 120 + offsetY[row] + row * 33 + slideOffsets[row], 8, 6);
                    menuSprite.paint(screen, 160, 120 + offsetY[row] + row * 33 + slideOffsets[row], 1 + entry);
                }
            }

            menuSprite.flush();
        }

        overlaySprite.paint(screen, 160, 120, 0);
        drawSoftKeys(0, -1);
    }

    private static void drawSoftKeys(int selectKey, int backKey) {
        if (selectKey >= 0) {
            softKeySprite.paint(screen, 20, 231, selectKey);
        }

        if (backKey >= 0) {
            softKeySprite.paint(screen, 300, 231, backKey);
        }
    }

    private static void handleMainMenu() {
        if (needsRedraw) {
            drawVisibleTiles(viewX, viewY);
            renderSprites();
            drawBackdrop(screen);
            hudSprite.paint(screen, 160, 120, 31);
            hudSprite.paint(screen, 160, 120, 32);
            hudSprite.paint(screen, 160, 120 + cameraHeight * 34, 33);
            hudSprite.paint(screen, 160, 120, 34 + cameraHeight);
            // redrawAgain forces one more full repaint on the next frame before needsRedraw is
            // cleared.
            if (redrawAgain) {
                redrawAgain = false;
            } else {
                needsRedraw = false;
            }
        }
        drawSoftKeys(0, 1);
        moveMenuCursor(4);
        final int selection = cameraHeight;
        if (isKeyPressed(8448)) {
            if (selection == 0) {
                go(resumeCode);
                setGameState(4);
                compactLayout = false;
                return;
            }

            if (selection == 1) {
                setGameState(2);
                setMenuState(120);
                return;
            }

            if (selection == 2) {
                modeSelection = 0;
                setMenuState(124);
                return;
            }

            if (selection == 3) {
                modeSelection = 1;
                setMenuState(124);
                return;
            }

        } else if (isKeyPressed(4096)) {
            go(resumeCode);
            setGameState(4);
            compactLayout = false;
        }
    }

    private static void updateLoadScreen() {
        updateMenuSelection();
        if (isKeyPressed(256)) {
            autoAdvance = !autoAdvance;
        }

        // The loading screen stays up until key 8192 is pressed, or until the counter reaches the
        // end while key 256 is pressed. Either exit turns autoAdvance back on, overriding the
        // toggle made above on the same key.
        if (!isKeyPressed(8192) && (progressCurrent != progressEnd || !isKeyPressed(256))) {
            hudSprite.paint(screen, 0, 0, 53);
            hudSprite.paint(screen, 106, 210, 46, 4);
            hudSprite.paint(screen, 106, 210, 47);
            if (progressCurrent == progressEnd) {
                hudSprite.paint(screen, 106, 210, 52);
            } else if (autoAdvance) {
                // While autoAdvance is on or off, the matching indicator blinks, showing for 5
                // frames out of every 10.
                if (frameCount % 10 < 5) {
                    hudSprite.paint(screen, 106, 210, 48);
                }
            } else if (frameCount % 10 < 5) {
                hudSprite.paint(screen, 106, 210, 49);
            }

            // Key 64 is tested before key 4, so when both are held, frame 50 is drawn and frame 51
            // is not. Either key turns autoAdvance off.
            if (!isKeyPressed(64) && !isKeyDown(64)) {
                if (isKeyPressed(4) || isKeyDown(4)) {
                    autoAdvance = false;
                    hudSprite.paint(screen, 106, 210, 51);
                }
            } else {
                autoAdvance = false;
                hudSprite.paint(screen, 106, 210, 50);
            }

            // The counter wraps around, so unwrap the end and the position past the start
            progressPos = progressCurrent;
            // The position counter wraps at 2580, so an end below the start means the run crossed
            // the wrap. Both the end and any position before the start are lifted by 2580. For
            // example, start 2500, end 20 and current 10 give max 2600, pos 2590 and a span of
            // 100, so the bar is 68 * 90 / 100 = 61 px wide.
            if (progressEnd < progressStart) {
                progressMax = progressEnd + 2580;
                if (progressPos < progressStart) {
                    progressPos += 2580;
                }
            } else {
                progressMax = progressEnd;
            }

            int unused = 0;
            int span;
            // A zero span happens when start equals end; clamping it to 1 prevents a division by
            // zero in the bar width.
            if ((span = progressMax - progressStart) == 0) {
                span = 1;
            }
            int barWidth = 68 * (progressPos - progressStart) / span;
            screen.setClip(0, 0, 320, 240);
            screen.setColor(15954688);
            screen.fillRect(118, 214, barWidth, 2);
            screen.setColor(15414784);
            screen.fillRect(118, 216, barWidth, 2);
            drawTextBlock(compactLayout ? screen : screen, 81, 5, 220, 0, 25);
        } else {
            autoAdvance = true;
            loadRequested = true;
            GameMain.running = true;
            setGameState(4);
        }
    }
}
