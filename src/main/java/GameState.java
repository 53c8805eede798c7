/*
 * The static state of the match in progress: the two teams and the ball, the match screen with
 * its sub-step and timer, and the state that the HUD and the tutorial show.
 */
final class GameState {
    /** Goal lines at x = +-GOAL_X, touchlines at y = +-TOUCH_Y, posts at y = +-POST_Y (8.8 units). */
    static final int GOAL_X = 135168;
    static final int TOUCH_Y = 84480;
    static final int POST_Y = 9728;

    static final Team homeTeam = new Team(0);
    static final Team awayTeam = new Team(1);
    static final Team[] teams = {homeTeam, awayTeam};
    static Entity ball;

    /** 0 open play, 1 goal, 2 kick-off, 3 to 8 restarts, 9 end of a period, 101 to 104 walk-out. */
    static int gameScreen;
    static int subScreen;
    static int screenTimer;
    static int stateTimer;
    static int itemCount;
    static int currentPlayer;
    static int activeSide;
    static int possessingTeam;
    static boolean paused;
    static boolean shotReady;
    static boolean ready;
    static int phase;
    static int penaltySide;
    static int penaltyCount;
    static boolean[] penaltyGoals = new boolean[10];
    static Footballer targetPlayer;
    static int scrollOffset2;
    static byte[] bitTable;
    static byte[][] boardGrid;
    static int playerSide;
    static int baseY;
    static int clockValue;
    static int moveCount;
    static boolean overlayShown;
    static long overlayMinFrame;

    /** Starts match screen state for side with the ball placed at (x, y). */
    static void showScreen(int state, int side, int x, int y) {
        gameScreen = state;
        subScreen = 0;
        screenTimer = 0;
        activeSide = side;
        Entity.setFlags(x, y);
    }

    static void clearBoard() {
    }

    static boolean isOver() {
        return false;
    }

    static void updateMatch() {
        screenTimer++;
    }

    static void update() {
    }
}
