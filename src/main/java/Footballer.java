/*
 * A player on the pitch, and in its statics the state of the ball's possession and of the kick
 * being prepared.
 */
final class Footballer extends Entity {
    static Footballer ballOwner;
    static Footballer ballHolder;
    /** The last player to touch the ball. */
    static Footballer owner;
    static int touches;
    static int progress;
    static int scoreHome;
    static int scoreAway;
    static int phase;
    static boolean redrawPending;
    static KickEvent currentEvent;
    static Footballer bonusState;
    static final Footballer[] ballCarriers = new Footballer[2];
    static final boolean[] flags = new boolean[2];

    final Team team;
    final int unitIndex;
    final boolean isGoalkeeper;
    Control control;
    /** Facing 0 to 7, clockwise from up-left as the keypad is laid out. */
    int direction;
    int inPlay;
    int momentum;
    long ticks;
    boolean active;

    Footballer(Team team, int unitIndex) {
        this.team = team;
        this.unitIndex = unitIndex;
        isGoalkeeper = unitIndex == 0;
        control = team.control;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    void reset() {
        velX = velY = velZ = 0;
    }

    void tick() {
    }

    static void updateBall() {
    }
}
