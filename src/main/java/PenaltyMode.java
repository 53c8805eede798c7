/*
 * Penalties: the kick from the spot in a match and the penalty shoot-out (period 99). prepare
 * sets a kick up, update runs it: the taker aims, the keeper picks a side, the kick is struck.
 * The user's taker aims with the arrows and shoots with "0" (held for power); when the CPU
 * shoots, the user's goalkeeper dives the way the arrows point. In the shoot-out each side takes
 * five kicks, then one each until one side leads after equal kicks.
 */
final class PenaltyMode {
    static int preparedKicks;
    static int struckKicks;
    static Footballer taker;
    /** The goal line the kick is taken at. */
    static int goalX;
    private static int cpuKeeperSide;
    /** Where the user's taker aims across the goal: -1, 0 or 1. */
    private static int aim;
    private static final int[] kicks = new int[2];
    private static final int[] goals = new int[2];

    /** A new kick for side: its taker at the spot, the other side's keeper on the line. */
    static void prepare(int side) {
        Entity b = GameState.ball;
        goalX = b.posX > 0 ? GameState.GOAL_X : -GameState.GOAL_X;
        if (GameCanvas.matchPeriod == 99 && GameState.penaltyCount == 0) {
            kicks[0] = kicks[1] = goals[0] = goals[1] = 0;
        }
        taker = GameState.teams[side].players[GameCanvas.matchPeriod == 99 ? 10 - kicks[side] % 10 : 9];
        preparedKicks++;
        GameState.penaltySide = 0;
        GameState.shotReady = false;
        cpuKeeperSide = GameCanvas.randomInRange(-1, 1);
        aim = 0;
        taker.takeBall();
        taker.direction = Footballer.facing(goalX - b.posX, 0);
        taker.posX = b.posX - Footballer.DIR_X[taker.direction] * 5;
        taker.posY = b.posY;
    }

    /** Where each player stands for the kick. */
    static void place(Footballer p) {
        Entity b = GameState.ball;
        int sign = goalX > 0 ? 1 : -1;
        if (p == taker) {
            p.targetX = p.posX;
            p.targetY = p.posY;
        } else if (p.isGoalkeeper && p.team != taker.team) {
            p.targetX = goalX - sign * 512;
            p.targetY = GameState.subScreen >= GameState.STRUCK ? p.posY : 0;
        } else if (p.isGoalkeeper) {
            p.targetX = -goalX + sign * 3072;
            p.targetY = 0;
        } else {
            // Outside the area, in a line across the pitch behind the spot.
            p.targetX = b.posX - sign * (9216 + (p.team.side * 11 + p.unitIndex) % 3 * 2048);
            p.targetY = ((p.team.side * 11 + p.unitIndex) - 11) * 3072;
        }
    }

    static void update() {
        Team kicking = taker.team;
        boolean user = kicking.controller == 0;
        int sub = GameState.subScreen;
        if (sub == GameState.PLACING && GameState.screenTimer > 30) {
            GameState.subScreen = 2;
        } else if (sub == 2 && GameState.screenTimer > 40) {
            GameState.subScreen = GameState.READY;
            GameState.shotReady = user;
            if (user) {
                GameState.paused = true;
                Footballer.aimMin = -GameState.POST_Y - 2048;
                Footballer.aimMax = GameState.POST_Y + 2048;
                Footballer.currentEvent.active = true;
                Footballer.currentEvent.eventType = 1;
                Footballer.kickPhase = 1;
            }
        } else if (sub == GameState.READY) {
            int key = Control.heldDirection();
            int across = key < 0 ? 0 : Footballer.DIR_Y[key] < 0 ? -1 : Footballer.DIR_Y[key] > 0 ? 1 : 0;
            if (user) {
                if (across != 0) {
                    aim = across;
                }
                if (GameCanvas.isKeyPressed(Control.KEY_0)) {
                    GameState.subScreen = GameState.STRUCK;
                    Footballer.kickPhase = 3;
                    Footballer.shotPower = 0;
                    Footballer.currentEvent.eventType = 4;
                }
            } else {
                if (across != 0) {
                    // The keeper dives the way the key points across the goal.
                    GameState.penaltySide = across;
                }
                if (GameState.screenTimer > 90) {
                    int cpuAim = GameCanvas.randomInRange(-1, 1) * (GameState.POST_Y - 2560);
                    taker.shoot(cpuAim + GameCanvas.randomInRange(-1024, 1024), 7);
                }
            }
        } else if (sub == GameState.STRUCK && user) {
            if (GameCanvas.isKeyDown(Control.KEY_0)) {
                if (Footballer.shotPower < 12) {
                    Footballer.shotPower++;
                }
            } else {
                // A hard kick is less sure of its aim.
                int error = Footballer.shotPower > 10 ? GameCanvas.randomInRange(-3072, 3072) : 0;
                GameCanvas.shotTaken = true;
                taker.shoot(aim * (GameState.POST_Y - 2560) + error, Footballer.shotPower);
            }
        } else if (sub == GameState.IN_FLIGHT) {
            Entity b = GameState.ball;
            boolean over = Math.abs(b.posX) > GameState.GOAL_X || b.velX == 0 && b.velY == 0;
            if (over && GameCanvas.matchPeriod != 99) {
                // A penalty in a match: the referee watches the ball as in open play.
                Footballer.resumePlay();
            } else if (over) {
                kickOver(Math.abs(b.posX) > GameState.GOAL_X && Math.abs(b.posY) < GameState.POST_Y && b.worldZ < GameState.BAR_Z);
            }
        }
    }

    /** The kick has been struck: in a match play goes on; in the shoot-out it is watched. */
    static void struck() {
        struckKicks = preparedKicks;
        GameState.paused = false;
        GameState.subScreen = GameState.IN_FLIGHT;
    }

    /** The side the keeper of team t dives to: the user's choice or the CPU's guess. */
    static int keeperSide(Team t) {
        return t.controller == 0 ? GameState.penaltySide : cpuKeeperSide;
    }

    /** A shoot-out kick is over: count it, then the next kick or the end. */
    static void kickOver(boolean goal) {
        if (GameCanvas.matchPeriod != 99 || GameState.subScreen != GameState.IN_FLIGHT) {
            return;
        }
        int side = taker.team.side;
        GameState.penaltyGoals[GameState.penaltyCount % 10] = goal;
        GameState.penaltyCount++;
        kicks[side]++;
        Entity b = GameState.ball;
        if (goal) {
            goals[side]++;
            taker.team.score++;
            GameCanvas.recordGoal(side);
        }
        if (kicks[0] == kicks[1]) {
            GameState.shootoutRounds++;
        }
        if (decided()) {
            GameState.showScreen(GameState.PERIOD_END, side, b.posX, b.posY);
        } else {
            GameState.showScreen(GameState.PENALTY, 1 - side, goalX > 0 ? GameState.SPOT_X : -GameState.SPOT_X, 1024);
        }
    }

    /** Five kicks each, unless one side cannot be caught; after that, one each until one leads. */
    static boolean decided() {
        if (kicks[0] <= 5 && kicks[1] <= 5) {
            return goals[0] + (5 - kicks[0]) < goals[1] || goals[1] + (5 - kicks[1]) < goals[0]
                    || kicks[0] == 5 && kicks[1] == 5 && goals[0] != goals[1];
        }
        return kicks[0] == kicks[1] && goals[0] != goals[1];
    }
}
