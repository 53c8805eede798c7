import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {

  static int displayMode;
  static int messageDisplayRemainingTime;
  static int levelIndex;
  static final byte[] timeLimitMinutes = {3, 5, 7, 10, 20};
  static int matchDuration = 30000;
  static boolean firstStart = true;
  static boolean returnToMenu = true;
  static Image backgroundImage2, cursorImage;
  static SpriteSheet spriteSheet;
  public static int panelWidth = 145;
  public static boolean attackPressed;
  public static boolean paused;
  private static boolean gameOver;
  public static int jinjie;
  static short[] shortTable;
  static int matchState;
  static int counter;
  static byte[] dataBytes;
  static int menuLevel;
  static short[][] sprites;
  private static boolean soundOn;
  static byte[][] dataTable;
  static boolean fixedDuration;
  static int archiveCount;
  static int levelMode;
  static int cupSeason;
  static boolean redrawTwice;
  public static long frameCount;
  public static int stage;
  public static int gameState;
  private static Graphics graphics;
  public static boolean drawHud;
  public static String[] labels2;
  public static Sprite ballSprite;
  public static Sprite digitSprite;
  public static Sprite menuSprite;
  public static Image menuBackground;
  static Sprite listSprite;
  static Sprite teamGridSprite;
  static int panelOffset;
  static int teamIndex;
  public static int frameDelay;
  private static int menuSelection;
  private static int timeLimitIndex;
  private static int players;
  private static int[] selectedTeams;
  public static int cursorIndex;
  private static int screenCenterX;
  public static int cursorX;
  public static int cursorY;
  private static boolean matchLocked;
  public static boolean inGameMenu;
  private static int newSel;
  public static int lastKey;
  public static int keyHoldTime;
  private static boolean redraw;
  static int hudLeft;
  static int hudTop;
  static int hudWidth;
  static int hudHeight;
  static int hudStyle;
  static int hudColor;
  static int flashTimer;
  protected static int cameraX;
  protected static int cameraY;

  private static void drawLineup() {
    if(redraw) {
      graphics.drawImage(menuBackground, 0, 0, 0);
      redraw = false;
      ballSprite.draw(graphics, 160, 120, 17);
      graphics.setClip(0, 0, 320, 240);
      drawFrame(13426141, 83, 103, 153, 17);
      if(levelMode != 1) {
        if(players == 0) {
          ballSprite.draw(graphics, 175, 67, teamIndex + 22);
          ballSprite.draw(graphics, 160, 120, 18);
          digitSprite.draw(graphics, 125, 67, 32 + teamIndex);
        } else {
          ballSprite.draw(graphics, 175, 67, selectedTeams[0] + 22);
          digitSprite.draw(graphics, 125, 67, 32 + selectedTeams[0]);
          ballSprite.draw(graphics, 175, 89, teamIndex + 22);
          digitSprite.draw(graphics, 125, 89, 32 + teamIndex);
        }
      } else {
        ballSprite.draw(graphics, 175, 80, teamIndex + 22);
        digitSprite.draw(graphics, 125, 80, 32 + teamIndex);
      }
      digitSprite.draw(graphics, 160, 120, 64);
    }
    // The grid holds 4 teams per column, so teamIndex 5 sits in column 1, row 1, at (31, 137).
    prepareSprite(teamGridSprite, 12 + teamIndex / 4 * 19, 123 + teamIndex % 4 * 14, 
      false);
    drawSoftKeyLabels(0, 1);
  }

  // Outline of a rectangle with its corner pixels left open
  private static void drawFrame(int color, int x1, int y1, int x2, 
      int y2) {
    graphics.setColor(color);
    // x2 and y2 are width and height: drawFrame(..., 83, 103, 153, 17) spans x 83 to 236 and y 103
    // to 120.
    graphics.drawLine(x1 + 1, y1, x1 + x2 - 1, y1);
    graphics.drawLine(x1, y1 + 1, x1, y1 + y2 - 1);
    graphics.drawLine(x1 + x2, y1 + 1, x1 + x2, y1 + y2 - 1);
    graphics.drawLine(x1 + 1, y1 + y2, x1 + x2 - 1, y1 + y2);
  }

  private static void drawStats() {
    int i;
    if(redraw) {
      redraw = false;
    }
    graphics.drawImage(menuBackground, 0, 0, 0);
    ballSprite.draw(graphics, 160, 120, 58);
    ballSprite.draw(graphics, 160, 120, 59);
    ballSprite.draw(graphics, 117, 84, selectedTeams[0] + 22);
    ballSprite.draw(graphics, 203, 84, selectedTeams[1] + 22);
    digitSprite.draw(graphics, 117, 66, 32 + selectedTeams[0]);
    digitSprite.draw(graphics, 203, 66, 32 + selectedTeams[1]);
    ballSprite.draw(graphics, 160, 66, 76);
    drawNumber(ballSprite, 142, 66, 14, Match.homeTeam.goals, 77);
    drawNumber(ballSprite, 178, 66, 14, Match.awayTeam.goals, 77);
    graphics.setClip(0, 0, 320, 240);
    drawFrame(13426141, 81, 98, 155, 2);
    for(i = 0; i < 8; ++i) {
      // Rows 4 and 5 highlight the lower value (frame 107) and the other rows highlight the higher
      // one. Ties use 97 on both sides.
      if(i > 3 && i < 6) {
        drawNumber(ballSprite, 117, i * 11 + 105, 6, 
          sprites[0][i], 
          sprites[0][i] < sprites[1][i] ? 107 : 97);
        drawNumber(ballSprite, 203, i * 11 + 105, 6, 
          sprites[1][i], 
          sprites[1][i] < sprites[0][i] ? 107 : 97);
      } else {
        drawNumber(ballSprite, 117, i * 11 + 105, 6, 
          sprites[0][i], 
          sprites[0][i] > sprites[1][i] ? 107 : 97);
        drawNumber(ballSprite, 203, i * 11 + 105, 6, 
          sprites[1][i], 
          sprites[1][i] > sprites[0][i] ? 107 : 97);
      }
      // Rows 6 and 7 also get marker 141 on the larger side and 142 otherwise.
      if(i > 5 && i < 8) {
        ballSprite.draw(graphics, 117, i * 11 + 105, 
          sprites[0][i] > sprites[1][i] ? 141 : 142);
        ballSprite.draw(graphics, 203, i * 11 + 105, 
          sprites[1][i] > sprites[0][i] ? 141 : 142);
      }
    }
    drawSoftKeyLabels(0, -1);
    handleMenuInput();
  }

  private static void drawSaveMenu() {
    if(redraw) {
      redraw = false;
      graphics.drawImage(menuBackground, 0, 0, 0);
      graphics.setClip(0, 0, 320, 240);
      drawFrame(13426141, 95, 80, 130, 37);
      drawFrame(13426141, 95, 121, 130, 37);
      ballSprite.draw(graphics, 160, 120, 61);
      if(menuSelection == 0) {
        // Selection 0 warns of overwriting. Otherwise the no-save note shows, unless levelMode is
        // 1 and saves exist.
        drawColoredText(graphics, "注意:旧存档将被覆盖", 160, 180, 1, 
          1, 2);
      } else if(levelMode != 1 || archiveCount == 0) {
        drawColoredText(graphics, "注意:目前没有存档", 160, 180, 1, 1, 
          2);
      } 
      for(int i = 0; i < 2; ++i) {
        if(menuSelection == i) {
          ballSprite.draw(graphics, 160, 120, 62 + i);
        }
      } 
    } 
    drawSoftKeyLabels(0, 1);
  }

  private static void drawAbout() {
    if(redraw) {
      graphics.drawImage(menuBackground, 0, 0, 0);
      menuSprite.draw(graphics, 5, 60, 3);
      redraw = false;
    }
    if(!inGameMenu) {
      graphics.setClip(0, 0, 320, 240);
    }
    graphics.setColor(0);
    drawOutlinedText(0, 16777215, "游戏名称：", 160, 80, 65);
    drawOutlinedText(0, 16777215, "冠军足球－称霸世界", 160, 100, 65);
    drawOutlinedText(0, 16777215, "客服电话：", 160, 120, 65);
    drawOutlinedText(0, 16777215, "010-00000000", 160, 140, 65);
    drawSoftKeyLabels(-1, 1);
    handleMenuInput();
  }

  private static void drawControls() {
    if(redraw) {
      graphics.drawImage(menuBackground, 0, 0, 0);
      menuSprite.draw(graphics, 5, 60, 5);
      redraw = false;
    }
    if(!inGameMenu) {
      graphics.setClip(0, 0, 320, 240);
    }
    menuSprite.draw(graphics, 5, 60, 5);
    graphics.setClip(0, 0, 320, 240);
    drawOutlinedText(0, 16777215, "方向键: 奔跑", 160, 90, 65);
    drawOutlinedText(0, 16777215, " 5 键: 传球/抢断", 160, 115, 65);
    drawOutlinedText(0, 16777215, " 0 键: 射门/铲球", 160, 140, 65);
    drawOutlinedText(0, 16777215, " # 键: 长传球/铲球", 160, 165, 65);
    // The same strings are drawn again in black over the outlined ones.
    graphics.setColor(0);
    graphics.drawString("方向键: 奔跑", 160, 90, 65);
    graphics.drawString(" 5 键: 传球/抢断", 160, 115, 65);
    graphics.drawString(" 0 键: 射门/铲球", 160, 140, 65);
    graphics.drawString(" # 键: 长传球/铲球", 160, 165, 65);
    drawSoftKeyLabels(-1, 1);
    handleMenuInput();
  }

  private static void drawMainMenu() {
    // The menu has 4 items outside a match and 2 inside. It drops to 1 when the match is locked or
    // gameMode2 is 99, and then item 0 toggles sound instead of the radar flag.
    int itemCount = inGameMenu ? 2 : 4;
    boolean limitedMenu = false;
    if (inGameMenu && (matchLocked || gameMode2 == 99)) {
      itemCount = 1;
      limitedMenu = true;
    }
    if(redraw) {
      if(inGameMenu) {
        drawVisibleTiles(cameraX, cameraY);
        renderSprites();
        graphics.setClip(0, 0, 100, 240);
        drawScoreboard(graphics);
      } else {
        graphics.drawImage(menuBackground, 0, 0, 0);
      }
      menuSprite.draw(graphics, 5, 60, 6);
      menuSprite.draw(graphics, 5, 60, 2);
      drawItemList(graphics, 0, 85, itemCount, menuSelection);
      if(itemCount == 4) {
        menuSprite.draw(graphics, 5, 60, 7);
      } else if(itemCount == 3) {
        menuSprite.draw(graphics, 5, 60, 7);
      } else if(itemCount == 2) {
        menuSprite.draw(graphics, 5, 60, 8);
      } else {
        menuSprite.draw(graphics, 5, 60, 9);
      } 
      // redrawTwice keeps redraw set for one more frame, so the full background is painted twice.
      if(redrawTwice) {
        redrawTwice = false;
      } else {
        redraw = false;
      }
    } 
    if(limitedMenu) {
      menuSprite.draw(graphics, 160, 71, soundOn ? 15 : 16);
    } else if(itemCount == 3) {
      menuSprite.draw(graphics, 160, 71, gameOver ? 15 : 16);
    } else {
      menuSprite.draw(graphics, 160, 71, gameOver ? 15 : 16);
      menuSprite.draw(graphics, 160, 97, soundOn ? 15 : 16);
    } 
    if(!inGameMenu) {
      if(itemCount == 3) {
        menuSprite.draw(graphics, 145, 97, 11 + levelIndex);
        menuSprite.draw(graphics, 135, 123, 17 + timeLimitIndex);
      } else {
        menuSprite.draw(graphics, 145, 123, 11 + levelIndex);
        menuSprite.draw(graphics, 135, 149, 17 + timeLimitIndex);
      } 
    }
    drawSoftKeyLabels(2, 1);
    handleMenuInput();
    moveMenuCursor(itemCount);
    if(isKeyPressed(4096)) {
      if(inGameMenu) {
        setMenuState(3);
      } else {
        setMenuState(101);
      } 
    }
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
            try {
              if(itemCount == 4) {
                playSound(11);
              }
            } catch(Exception exception1) {
              exception1.printStackTrace();
            } 
          } 
        } else {
          gameOver = !gameOver;
        }
        redraw = true;
      } 
    } else if(menuSelection == 1) {
      if(isKeyPressed(8448)) {
        redraw = true;
        soundOn = !soundOn;
        if(!soundOn) {
          try {
            stopSound();
          } catch(Exception exception2) {
            exception2.printStackTrace();
          } 
        } else {
          try {
            // Menu music restarts only outside a match, where itemCount is 4.
            if(itemCount == 4) {
              playSound(11);
            }
          } catch(Exception exception3) {
            exception3.printStackTrace();
          } 
        } 
      } 
    } else if(menuSelection == 2) {
      if(isKeyPressed(8448)) {
        redraw = true;
        levelIndex = wrap(++levelIndex, 3);
      } 
    } else if(menuSelection == 3 && isKeyPressed(8448)) {
      redraw = true;
      timeLimitIndex = wrap(++timeLimitIndex, 3);
    } 
    if(!inGameMenu) {
      menuSprite.draw(graphics, 5, 60, 2);
      drawSoftKeyLabels(-1, 1);
    } 
  }

  private static void drawOptions() {
    int i;
    if(redraw) {
      graphics.drawImage(menuBackground, 0, 0, 0);
      redraw = false;
    } 
    if(!inGameMenu) {
      drawRanking();
    }
    drawPanel(40, 125, 160, 3, 30, 100, false, true);
    for(i = 0; i < 3; ++i) {
      drawColoredText(graphics, labels2[31 + i], 160, screenCenterX + i * 27
        + 20, 1, 1, i == menuSelection ? 2 : 3);
    } 
    handleMenuInput();
    moveMenuCursor(3);
  }

  private static void drawModeMenu() {
    if(redraw) {
      if(inGameMenu) {
        drawVisibleTiles(cameraX, cameraY);
        renderSprites();
        graphics.setClip(0, 0, 100, 240);
        drawScoreboard(graphics);
      } else {
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(menuBackground, 0, 0, 0);
      }
      if(newSel != 2) {
        menuSprite.draw(graphics, 5, 60, 6);
        menuSprite.draw(graphics, 5, 60, 4);
        menuSprite.draw(graphics, 5, 60, 10);
        drawItemList(graphics, 0, 85, 2, menuSelection);
      }
      if(redrawTwice) {
        redrawTwice = false;
      } else {
        redraw = false;
      } 
    }
    if(!inGameMenu && newSel != 2) {
      menuSprite.draw(graphics, 5, 60, 6);
      menuSprite.draw(graphics, 5, 60, 4);
      menuSprite.draw(graphics, 5, 60, 10);
      drawItemList(graphics, 0, 85, 2, menuSelection);
    } 
    if(!inGameMenu && newSel == 1) {
      menuSprite.draw(graphics, 5, 60, 4);
    } 
    drawSoftKeyLabels(0, -1);
    handleMenuInput();
  }

  private static void drawListMenu() {
    if(redraw) {
      graphics.drawImage(menuBackground, 0, 0, 0);
      redraw = false;
      drawListItems();
    }
    prepareSprite(listSprite, 160, 120, false);
    handleMenuInput();
  }

  private static void startPeriod() {
    if(!fixedDuration) {
      // Index 2 gives 7 minutes, which is 420000 ms. With fixedDuration set, the previous value
      // stays (30000 ms by default).
      matchDuration = timeLimitMinutes[timeLimitIndex] * 60 * 1000;
    }
    // This is incremented before the offsets below so that they key off the new period.
    gameMode2++;
    elapsedMs = 0L;
    // These starting offsets match step 4 of updateClock: period 2 shows 45 minutes and up, period
    // 4 shows 15 and up.
    animTick = gameMode2 == 2 ? 45 : gameMode2 == 4 ? 15 : 0;
    menuIndex = 0;
    timerPaused = false;
    // Periods 1 and 2 end after 45 match minutes, later ones after 15.
    columnOffset = gameMode2 > 2 ? 15 : 45;
  }
  
  static int gameMode2;
  static long elapsedMs;
  static long lastTickMs;
  static int animTick;
  static int menuIndex;
  
  static int lastSeconds;
  static int columnOffset;
  
  static boolean timerPaused;

  private static void updateClock() {
    // 1. The clock does not run in these states
    if(gameState == 1 || Match.phase != 0) {
      // Refreshing lastTickMs here keeps time spent in these states out of elapsedMs.
      lastTickMs = System.currentTimeMillis();
      return;
    }
    // These returns leave lastTickMs as it was, so time spent in them is added to elapsedMs on the
    // next running call.
    if(matchState == 2 || matchState == 6) {
      return;
    }
    if(gameMode2 == 99) {
      return;
    }
    // 2. Timer Progression: matchDuration of real time covers 5400 match seconds
    if (!timerPaused) {
      long currentTime = System.currentTimeMillis();
      
      elapsedMs += (currentTime - lastTickMs);
      lastTickMs = currentTime;
      // Match seconds are split into minutes (animTick) and seconds (menuIndex). With a 3-minute
      // limit, matchDuration is 180000; elapsedMs 90000 gives 2700 s, so animTick 45 and menuIndex
      // 0. The product is a long, so it does not overflow int.
      menuIndex = (int) ((5400L * elapsedMs) / matchDuration);
      animTick = menuIndex / 60;
      menuIndex %= 60;
    }
    // 3. Period Check: end the period, or hold the clock until the ball position allows it
    if (animTick >= columnOffset) {
      boolean checkFailed = false;
      // With the ball inside ±67584, event 9 fires and the clock runs on. Beyond that range the
      // clock is held (timerPaused), and this block runs again on each call.
      if(Actor.ball.posX > 67584 || Actor.ball.posX < -67584) {
        if (Actor.ball.posX > 67584) {
          if (Match.phase != 0 && Match.phase == 3 && !Match.teams[Match.activeTeam].facingLeft) {
            checkFailed = true;
          }
        } else if (Actor.ball.posX < -67584) {
          if (Match.phase != 0 && Match.phase == 3 && Match.teams[Match.activeTeam].facingLeft) {
            checkFailed = true;
          }
        } 
      } else {
        checkFailed = true;
      }
          
      if (checkFailed) {
          Match.triggerEvent(9, Match.possessingTeam, Actor.ball.posX, Actor.ball.posY);
          timerPaused = false;
      } else {
          timerPaused = true;
      }

      animTick = columnOffset;
      menuIndex = 0;
    }
    // 4. Period Transition Time Extension
    if (gameMode2 == 2) {
      animTick += 45;
    } else if (gameMode2 == 4) {
      animTick += 15;
    }
    // 5. Update UI Tracker
    if(menuIndex > lastSeconds + 14 || (menuIndex == 0) || (menuIndex + 14 < lastSeconds)) {
      lastSeconds = menuIndex;
    }
  }

  private static void zhenping() {
    frameCount++;
    // Phase 9, and phase 1 at step 0, ignore this key.
    if(isKeyPressed(8192) && Match.phase != 9 && (Match.phase != 1 || Match.phaseStep != 0)) {
      if(matchState == 6) {
        Match.overlayShown = false;
        // Once matchState is 6, the game goes back to state 3 only with returnToMenu set, no lock
        // and no archives. Otherwise the match restarts with the overlay shown.
        if(returnToMenu && !matchLocked && archiveCount == 0) {
          matchState = 0;
          setGameState(3);
        } else {
          initGame();
          frameDelay = 131;
          Match.overlayShown = true;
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
    // At matchState 6, Match.update is driven from here, and only while the overlay is down.
    if(!Match.overlayShown && matchState == 6 && (Match.phase == 0 || Match.phase == 2 && Match.phaseStep == 3 || Match.phase == 1)) {
      Match.update();
    }
    if(matchState == 6 && !Match.overlayShown && isKeyPressed(4096)) {
      Match.overlayShown = true;
    } else if(Match.overlayShown && stage != 5) {
      // The overlay cannot be closed by key until frameCount passes overlayMinFrame.
      if(frameCount > Match.overlayMinFrame && isKeyPressed(4352)) {
        Match.overlayShown = false;
      } 
      drawVisibleTiles(cameraX, cameraY);
      renderSprites();
      drawSoftKeys();
      return;
    } 
    updateClock();
    renderFrame();
    updateCamera(false);
    drawVisibleTiles(cameraX, cameraY);
    placeRowSprites();
    // drawHud is true only while the sprite passes below run.
    drawHud = true;
    renderSprites();
    placeStaticSprites();
    updateFlyingSprites();
    drawHud = false;
    drawOverlay();
    // The radar depends on the flag toggled by main menu item 0 and is never drawn when gameMode2
    // is 99.
    if(gameOver && gameMode2 != 99) {
      if(Match.phase == 0 && matchState != 5 || 
        Match.phase <= 7 && Match.phase > 0 && Match.phaseStep == 4 || 
        Match.phase == 8 && Match.phaseStep == 7) {
        if(matchState != 2 && matchState != 6) {
          drawRadar();
        }
      }
    }
    if (Match.phase == 0 || Match.phase == 1 || Match.phase == 2 || Match.phaseStep > 3 || Match.stateTimer >= 10010) {
      Actor.activeIndicator.draw(graphics, cameraX, cameraY, Control.activePlayer);
      if(paused && Match.phase != 8) {
        Actor.targetIndicator.draw(graphics, cameraX, cameraY, Match.targetPlayer);
      } 
    }
    drawProgressBar();
  }
}
