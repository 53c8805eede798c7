/*
 * One side of the match: its eleven players (unit 0 keeps goal, 1 to 4 defend, 5 to 8 hold the
 * midfield, 9 and 10 attack), the score, the goal it attacks and who controls it. update runs
 * once per frame before the players move: it picks the player who goes for the ball and, for the
 * user's side, hands the keys to Control.
 */
final class Team {
    final Footballer[] players = new Footballer[11];
    Footballer goalkeeper;
    final int side;
    int score;
    /** True while the team attacks the goal at +x. */
    boolean flipped;
    /** 0 the user, 1 the CPU. */
    int controller;
    final Control control = new Control();
    /** Shift of the formation along and across the pitch, in steps of four units. */
    int shiftX;
    int shiftY;
    /** The team's offside line: x of its second-last defender, measured towards its own goal. */
    int offsideX;
    /** Passes in a row without losing the ball. */
    int passStreak;
    /** The strength read from the team database. */
    int strength;
    /** Frames the team waits before it acts again, after a restart has been called. */
    int idleTicks;
    /** 1 leaves the players that are not in play out of a training match. */
    int keeperOnly;
    /** 1 while the team's kick is a set piece, 0 in open play. */
    int setPiece;
    /** The player who goes for the ball. */
    Footballer chaser;

    Team(int side) {
        this.side = side;
    }

    /** Sets the team's strength and with it its players' pace and skill. */
    void applyStat(int stat) {
        strength = stat;
        GameState.formationGrid = null;
    }

    void update() {
        control.mode = controller;
        if (idleTicks > 0) {
            idleTicks--;
        }
        if (GameState.gameScreen == GameState.OPEN_PLAY) {
            setPiece = 0;
        }
        offsideX = offsideLine();
        chaser = nearestTo(GameState.ball.posX, GameState.ball.posY, false);
        if (controller == 0) {
            control.update(this);
        }
    }

    /** The player nearest to (x, y); the goalkeeper only if keepers is set. */
    Footballer nearestTo(int x, int y, boolean keepers) {
        Footballer best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = keepers ? 0 : 1; i < 11; i++) {
            Footballer p = players[i];
            if (p.inPlay == 0) {
                continue;
            }
            int d = GameCanvas.approxDistance(p.posX - x, p.posY - y);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Who takes a restart: the keeper a goal kick, a winger a corner, otherwise the nearest. */
    Footballer takerFor(int screen) {
        if (screen == GameState.GOAL_KICK) {
            return goalkeeper;
        }
        if (screen == GameState.CORNER) {
            return players[8];
        }
        if (screen == GameState.KICK_OFF || screen == GameState.PENALTY) {
            return players[9];
        }
        return nearestTo(GameState.ball.posX, GameState.ball.posY, false);
    }

    /** The x of the second player nearest the team's own goal line, keeper included. */
    private int offsideLine() {
        int own = -GameState.attackX(side);
        int first = Integer.MAX_VALUE, second = Integer.MAX_VALUE;
        for (int i = 0; i < 11; i++) {
            int d = Math.abs(own - players[i].posX);
            if (d < first) {
                second = first;
                first = d;
            } else if (d < second) {
                second = d;
            }
        }
        return own > 0 ? own - second : own + second;
    }
}
