/*
 * One side of the match: its eleven players (unit 0 keeps goal), the score, the direction it
 * attacks in and who controls it.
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
    int sideX;
    int sideY;
    int lastX;
    int colCount;
    int savedSide;
    int idleTicks;
    /** 1 leaves players that are not in play out of a training match. */
    int role;
    int lockState;

    Team(int side) {
        this.side = side;
    }

    void applyStat(int stat) {
        savedSide = stat;
    }

    void update() {
    }
}
