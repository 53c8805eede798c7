/*
 * The static state of the match in progress: the two teams and the ball, the match screen with
 * its sub-step and timer, the referee's decisions that move play from one screen to the next,
 * and the state that the HUD and the tutorial show.
 *
 * Pitch units are 8.8 fixed point, about ten units to a metre: x runs along the pitch between
 * the goal lines at +-GOAL_X, y across it between the touchlines at +-TOUCH_Y.
 */
final class GameState {
    static final int GOAL_X = 135168;
    static final int TOUCH_Y = 84480;
    static final int POST_Y = 9728;
    static final int BAR_Z = 6144;
    /** The penalty area: from AREA_X to the goal line, and within +-AREA_Y. */
    static final int AREA_X = 92928;
    static final int AREA_Y = 47872;
    static final int SPOT_X = 101888;

    /** Match screens. */
    static final int OPEN_PLAY = 0, GOAL = 1, KICK_OFF = 2, THROW_IN = 3, GOAL_KICK = 4, CORNER = 5,
            OFFSIDE = 6, FOUL = 7, PENALTY = 8, PERIOD_END = 9, WALK_OUT = 101;
    /** Sub-steps of a restart: players take their places, then the taker plays the ball. */
    static final int PLACING = 0, READY = 3, TAKING = 4, STRUCK = 8, IN_FLIGHT = 9;

    static final Team homeTeam = new Team(0);
    static final Team awayTeam = new Team(1);
    static final Team[] teams = {homeTeam, awayTeam};
    static Entity ball;

    static int gameScreen;
    static int subScreen;
    /** Frames since the screen started; a restart moves it on to its scene once the players are placed. */
    static int screenTimer;
    /** Milliseconds since the screen started. */
    static int stateTimer;
    private static long screenStart;
    /** The screen before the current one. */
    static int previousScreen;
    /** The side that kicks off the current period. */
    static int kickOffSide;
    /** The side that takes the restart of the current screen (after a goal: the side that conceded). */
    static int activeSide;
    /** The side of the last player to touch the ball. */
    static int possessingTeam;
    /** Set while a restart taken by the user is being aimed: the shot bar shows outside open play. */
    static boolean paused;
    /** The user's penalty taker has aimed and may shoot. */
    static boolean shotReady;
    /** Every player has reached his place for the restart. */
    static boolean ready;
    /** Rounds of the penalty shoot-out in which both sides have kicked. */
    static int shootoutRounds;
    /** Where the user's goalkeeper will dive at a penalty: -1, 0 or 1. */
    static int penaltySide;
    static int penaltyCount;
    static boolean[] penaltyGoals = new boolean[10];
    /** The team-mate a pass of the user's player would go to. */
    static Footballer targetPlayer;
    /** Unit of the side's last scorer, -1 before the first goal. */
    static int lastScorer;
    /** Per unit of the attacking side: 1 if he stood offside when the last pass was played. */
    static byte[] offsideMarks;
    /** Per side the formation places (x, y in whole units, attacking +x), built per match. */
    static byte[][] formationGrid;
    /** The side the user plays in the tutorial. */
    static int playerSide;
    /** Tutorial step, from 0. */
    static int drillStep;
    /** The message shown by the tutorial overlay. */
    static int tutorialText;
    /** How far the tutorial has come; from 50 on it is the tackling drills, -1 before it starts. */
    static int tutorialProgress;
    static boolean overlayShown;
    static long overlayMinFrame;

    private static final int[] FORMATION = {
        -500, 0, -380, -190, -410, -65, -410, 65, -380, 190,
        -210, -210, -240, -75, -240, 75, -210, 210, -60, -70, -60, 70};

    /** Starts match screen state for side with the ball placed at (x, y). */
    static void showScreen(int state, int side, int x, int y) {
        previousScreen = gameScreen;
        gameScreen = state;
        subScreen = 0;
        screenTimer = 0;
        stateTimer = 0;
        screenStart = System.currentTimeMillis();
        activeSide = side;
        ready = false;
        paused = false;
        targetPlayer = null;
        Footballer.passTarget = null;
        Footballer.endKick();
        Entity.placeBall(x, y);
        GameCanvas.crestProgress = 0;
        if (state < WALK_OUT) {
            GameCanvas.setFollowBall(false);
        }
        // The side not on the ball holds back while the kick is taken.
        teams[1 - side].idleTicks = state == KICK_OFF || state >= THROW_IN && state <= FOUL ? 20 : 0;
        if (state == CORNER || state == OFFSIDE || state == FOUL) {
            // Corners and free kicks are counted for the side that takes them.
            GameCanvas.incrementTeamStat(side, state == CORNER ? 2 : 3);
        }
        if (state >= THROW_IN && state <= PENALTY) {
            GameCanvas.resultTextId = RESTART_TEXTS[state - THROW_IN];
            for (int s = 0; s < 2; s++) {
                teams[s].setPiece = 1;
            }
        }
        if (state == PENALTY) {
            PenaltyMode.prepare(side);
        }
    }

    private static final int[] RESTART_TEXTS = {124, 123, 120, 122, 127, 129};

    /** Clears what a match leaves behind before the next one starts. */
    static void clearBoard() {
        penaltyCount = 0;
        penaltySide = 0;
        lastScorer = -1;
        Entity.pathRecorded = false;
        Entity.markerHidden = true;
        PenaltyMode.preparedKicks = PenaltyMode.struckKicks = 0;
    }

    /** No team plays before the first screen of the match has begun. */
    static boolean isOver() {
        return gameScreen < 0;
    }

    /** The place of unit u of side s in its formation, for the side attacking +x. */
    static int formationX(int s, int u) {
        if (formationGrid == null) {
            formationGrid = new byte[2][22];
            for (int side = 0; side < 2; side++) {
                // A strong side plays higher up the pitch.
                int push = teams[side].strength > 70 ? 2 : 0;
                for (int i = 0; i < 11; i++) {
                    formationGrid[side][2 * i] = (byte) ((FORMATION[2 * i] >> 2) + (i == 0 ? 0 : push));
                    formationGrid[side][2 * i + 1] = (byte) (FORMATION[2 * i + 1] >> 2);
                }
            }
        }
        return formationGrid[s][2 * u] << 10;
    }

    static int formationY(int s, int u) {
        formationX(s, u);
        return (formationGrid[s][2 * u + 1] << 10) + (u == 0 ? 0 : teams[s].shiftY << 8);
    }

    /** The goal line that side s attacks: +GOAL_X or -GOAL_X. */
    static int attackX(int s) {
        return teams[s].flipped ? GOAL_X : -GOAL_X;
    }

    /** Whether (x, y) lies in the penalty area in front of the goal line at goalX. */
    static boolean inArea(int goalX, int x, int y) {
        return Math.abs(goalX - x) < GOAL_X - AREA_X && Math.abs(y) < AREA_Y;
    }

    static Team other(Team t) {
        return teams[1 - t.side];
    }

    /** The referee: moves the match from screen to screen. Runs once per frame. */
    static void updateMatch() {
        screenTimer++;
        stateTimer = (int) (System.currentTimeMillis() - screenStart);
        switch (gameScreen) {
        case OPEN_PLAY:
            watchPlay();
            break;
        case GOAL:
            if (screenTimer > 14) {
                subScreen = 1;
            }
            if (screenTimer > 110) {
                if (GameMain.backFromReplay) {
                    // Back from the replay viewer: the leader's sequence plays once over the
                    // pitch (its end ends the cutscene), and play goes on with the kick-off.
                    GameMain.backFromReplay = false;
                    Entity.leader.setFrame(Entity.leader.firstSequence, false);
                    showScreen(KICK_OFF, activeSide, 0, 3840);
                } else {
                    // The goal has run its course: the replay viewer shows it.
                    GameCanvas.setGameState(2);
                    GameCanvas.setMenuState(51);
                }
            }
            break;
        case KICK_OFF:
            if (subScreen == PLACING && (allPlaced() || screenTimer > 120)) {
                subScreen = READY;
                ready = true;
                Footballer kicker = teams[activeSide].players[9];
                kicker.takeBall();
                if (teams[activeSide].controller == 0) {
                    Control.activePlayer = kicker;
                }
            } else if (subScreen == READY && teams[activeSide].controller != 0 && screenTimer > 90) {
                Footballer.ballOwner.pass(teams[activeSide].players[10], false);
            }
            break;
        case WALK_OUT:
        case WALK_OUT + 1:
        case WALK_OUT + 2:
            walkOut();
            break;
        case WALK_OUT + 3:
            showScreen(KICK_OFF, kickOffSide, 0, 3840);
            break;
        case PENALTY:
            PenaltyMode.update();
            break;
        case PERIOD_END:
            break;
        default:
            restart();
            break;
        }
        if (gameScreen >= WALK_OUT && GameCanvas.isKeyPressed(0x1000)) {
            showScreen(KICK_OFF, kickOffSide, 0, 3840);
        }
    }

    private static boolean allPlaced() {
        for (int s = 0; s < 2; s++) {
            for (int u = 0; u < 11; u++) {
                if (!teams[s].players[u].arrived()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The walk-out: the teams come out of the tunnel, line up, then take their places. */
    private static void walkOut() {
        if (screenTimer == 1) {
            GameCanvas.setFollowTarget(false, homeTeam.players[5], false);
        }
        if (screenTimer > 70) {
            gameScreen++;
            screenTimer = 0;
        }
    }

    /** Open play: goals, balls out of play. */
    private static void watchPlay() {
        Entity b = ball;
        if (Footballer.ballHolder != null) {
            return;
        }
        if (Math.abs(b.posX) > GOAL_X) {
            int attacker = attackX(0) == (b.posX > 0 ? GOAL_X : -GOAL_X) ? 0 : 1;
            if (Math.abs(b.posY) < POST_Y && b.worldZ < BAR_Z) {
                scoreGoal(attacker);
            } else if (possessingTeam == attacker) {
                Team defending = teams[1 - attacker];
                showScreen(GOAL_KICK, defending.side, b.posX > 0 ? GOAL_X - 5120 : 5120 - GOAL_X, b.posY > 0 ? 4096 : -4096);
            } else {
                showScreen(CORNER, attacker, b.posX > 0 ? GOAL_X - 256 : 256 - GOAL_X, b.posY > 0 ? TOUCH_Y - 256 : 256 - TOUCH_Y);
            }
            return;
        }
        if (Math.abs(b.posY) > TOUCH_Y) {
            showScreen(THROW_IN, 1 - possessingTeam, b.posX, b.posY > 0 ? TOUCH_Y : -TOUCH_Y);
        }
    }

    static void scoreGoal(int side) {
        teams[side].score++;
        GameCanvas.recordGoal(side);
        lastScorer = Footballer.lastToucher == null ? -1 : Footballer.lastToucher.unitIndex;
        showScreen(GOAL, 1 - side, ball.posX, ball.posY);
    }

    /** A free kick, offside, throw-in, corner or goal kick: place the players, then take it. */
    private static void restart() {
        Team taking = teams[activeSide];
        Footballer taker = Footballer.ballOwner;
        if (subScreen == PLACING) {
            if (screenTimer == 1) {
                taker = taking.takerFor(gameScreen);
                taker.takeBall();
                if (taking.controller == 0) {
                    Control.activePlayer = taker;
                }
            }
            if (screenTimer > 25 && (allPlaced() || screenTimer > 70)) {
                // The players are in place: the timer moves on to the scene, which the HUD shows
                // after 240 frames of a restart, or 40 of an offside.
                subScreen = READY;
                ready = true;
                screenTimer = gameScreen == OFFSIDE ? 20 : 220;
            }
        } else if (subScreen == READY) {
            if (screenTimer > (gameScreen == OFFSIDE ? 70 : 270)) {
                subScreen = TAKING;
                paused = taking.controller == 0;
            }
        } else if (subScreen == TAKING && taker != null && taking.controller != 0 && screenTimer > (gameScreen == OFFSIDE ? 90 : 290)) {
            taker.playRestart();
        }
    }

    /**
     * The tutorial's drills in order: the text each starts with, and the progress
     * (tutorialProgress) it stands for. Texts 158, 170 and 164 only explain; 169 ends the tutorial.
     */
    private static final int[] DRILL_TEXTS = {158, 160, 161, 162, 163, 170, 164, 171, 165, 166, 169};
    private static final int[] DRILL_PROGRESS = {0, 10, 20, 30, 40, 40, 40, 45, 50, 60, 70};
    private static final int INTRO = 0, KICK = 1, RUN = 2, SPRINT = 3, PASS = 4, SHOOT = 7, TACKLE = 8, SLIDE = 9, DONE = 10;
    /** 0 while the drill's text is still to be shown, 1 while the drill runs. */
    private static int drillPhase;
    private static int drillFrames;
    private static int drillCount;
    private static boolean slid;

    private static void showText(int text) {
        tutorialText = text;
        overlayShown = true;
        overlayMinFrame = GameCanvas.frameTime + 13;
    }

    /**
     * The tutorial, run by GameCanvas.runMatchFrame while its overlay is down: each drill shows its
     * text, then waits for the user to do what it asks on the pitch ("好的" on success, "再试一次" on
     * a miss).
     */
    static void update() {
        if (tutorialProgress < 0) {
            // The tutorial begins; the user's side attacks the end the training menu chose.
            homeTeam.flipped = playerSide == 0;
            awayTeam.flipped = playerSide != 0;
            drillStep = INTRO;
            drillPhase = 0;
        }
        tutorialProgress = DRILL_PROGRESS[drillStep];
        Footballer user = Control.activePlayer;
        if (drillPhase == 0) {
            drillFrames = 0;
            drillCount = 0;
            slid = false;
            setUpDrill(user);
            showText(DRILL_TEXTS[drillStep]);
            drillPhase = 1;
            return;
        }
        drillFrames++;
        int result = drillResult(user);
        if (result != 0) {
            drillPhase = 0;
            if (result < 0) {
                showText(167);
            } else if (drillStep == DONE) {
                GameCanvas.gameType = 0;
                GameCanvas.setGameState(3);
            } else {
                if (drillStep != INTRO && drillStep != PASS + 1 && drillStep != PASS + 2) {
                    showText(168);
                }
                drillStep++;
            }
        }
    }

    /** Puts the players and the ball where the drill starts. */
    private static void setUpDrill(Footballer user) {
        int sign = homeTeam.flipped ? 1 : -1;
        if (drillStep == PASS && Footballer.ballOwner != user) {
            give(user, user.posX, user.posY);
        } else if (drillStep == SHOOT) {
            showScreen(OPEN_PLAY, 0, sign * (GOAL_X - 35840), 0);
            give(user, sign * (GOAL_X - 37120), 0);
        } else if (drillStep == TACKLE || drillStep == SLIDE) {
            // One attacker runs at the user's goal, the user's player alone stands in his way.
            for (int i = 1; i < 11; i++) {
                homeTeam.players[i].inPlay = homeTeam.players[i] == user ? 1 : 0;
                awayTeam.players[i].inPlay = i == 9 ? 1 : 0;
            }
            user.setActive(true);
            user.posX = -sign * 25600;
            user.posY = 0;
            Footballer attacker = awayTeam.players[9];
            showScreen(OPEN_PLAY, 1, -sign * 12800, 0);
            give(attacker, -sign * 11520, 0);
            attacker.direction = Footballer.facing(-sign, 0);
        }
        if (drillStep == PASS || drillStep >= TACKLE) {
            drillCount = GameCanvas.teamStats[0][drillStep == PASS ? 6 : 7];
        }
    }

    private static void give(Footballer p, int x, int y) {
        p.posX = x;
        p.posY = y;
        Footballer.ballOwner = p;
        Footballer.ballHolder = null;
        Footballer.touch(p);
        gameScreen = OPEN_PLAY;
    }

    /** 1 when the user has done what the drill asks, -1 when he has missed, 0 while it goes on. */
    private static int drillResult(Footballer user) {
        Footballer owner = Footballer.ballOwner;
        boolean awayHasIt = owner != null && owner.team == awayTeam || Footballer.ballHolder != null && Footballer.ballHolder.team == awayTeam;
        switch (drillStep) {
        case KICK:
            return gameScreen == OPEN_PLAY ? 1 : 0;
        case RUN:
            drillCount += user.steered ? 1 : 0;
            return drillCount > 20 ? 1 : 0;
        case SPRINT:
            drillCount += user.steered && user.sprinting ? 1 : 0;
            return drillCount > 8 ? 1 : 0;
        case PASS:
            return GameCanvas.teamStats[0][6] > drillCount && owner != null && owner.team == homeTeam ? 1 : awayHasIt ? -1 : 0;
        case SHOOT:
            return gameScreen == GOAL ? 1 : awayHasIt || gameScreen != OPEN_PLAY || drillFrames > 400 ? -1 : 0;
        case TACKLE:
        case SLIDE:
            slid |= user.action == Footballer.SLIDE;
            if (GameCanvas.teamStats[0][7] > drillCount) {
                return drillStep == TACKLE || slid ? 1 : -1;
            }
            return gameScreen != OPEN_PLAY || drillFrames > 250 ? -1 : 0;
        default:
            return 1;
        }
    }
}
