/*
 * Who moves a team's players: mode 0 the user's keys, 1 the CPU. For the user's team, update
 * reads the keys each frame: the arrows and the letter keypad run activePlayer in eight
 * directions (a quick second press of the same direction sprints), "5" passes or tackles, "0"
 * shoots, held for power, or slides, "#" plays a long ball or slides. Without the ball, control
 * moves to the team-mate nearest to it.
 */
final class Control {
    static Footballer activePlayer;
    int mode;
    private int switchDelay;
    private boolean sprint;

    static final int KEY_5 = 0x100, KEY_HASH = 0x200, KEY_0 = 0x400;

    void update(Team team) {
        Footballer a = activePlayer;
        Footballer owner = Footballer.ballOwner, holder = Footballer.ballHolder;
        int screen = GameState.gameScreen;
        if (a == null || a.team != team) {
            a = team.players[9];
        }
        if (owner != null && owner.team == team) {
            a = owner;
        } else if (holder != null && holder.team == team) {
            a = holder;
        } else if (Footballer.bonusState != null && Footballer.bonusState.team == team) {
            // A pass to a team-mate: control goes to him.
            a = Footballer.bonusState;
        } else if (screen == GameState.OPEN_PLAY && a.actionTimer == 0 && switchDelay == 0) {
            Entity b = GameState.ball;
            Footballer nearest = team.nearestTo(b.posX, b.posY, false);
            if (nearest != null && nearest != a) {
                a = nearest;
                switchDelay = 8;
            }
        }
        if (switchDelay > 0) {
            switchDelay--;
        }
        activePlayer = a;
        for (int i = 0; i < 11; i++) {
            team.players[i].steered = false;
        }
        int dir = heldDirection();
        if (dir < 0) {
            sprint = false;
        } else if (GameCanvas.isKeyTapped(1 << ((dir + 7) % 8))) {
            sprint = true;
        }
        boolean hasBall = a == owner || a == holder;
        if (screen == GameState.OPEN_PLAY) {
            if (dir >= 0 && holder != a) {
                a.direction = dir;
                a.steered = true;
                a.sprinting = sprint;
            }
            if (hasBall) {
                aimShot(a);
            } else {
                Footballer.endKick();
            }
            play(a, hasBall, true);
        } else if (screen == GameState.KICK_OFF && GameState.subScreen == GameState.READY && a == owner) {
            if (GameCanvas.isKeyPressed(KEY_5 | KEY_0 | KEY_HASH)) {
                a.pass(team.players[10], false);
            }
        } else if (screen >= GameState.THROW_IN && screen <= GameState.FOUL && GameState.subScreen == GameState.TAKING && hasBall) {
            int pressed = pressedDirection();
            if (pressed >= 0) {
                a.direction = pressed;
            }
            GameState.targetPlayer = a.mateInFront();
            if (screen == GameState.FOUL) {
                aimShot(a);
            }
            play(a, true, screen == GameState.FOUL && Footballer.currentEvent.active);
        }
    }

    /** The keys: pass, long ball and shot with the ball; tackle and slides without. */
    private static void play(Footballer a, boolean hasBall, boolean mayShoot) {
        if (!hasBall) {
            Footballer owner = Footballer.ballOwner;
            if (GameCanvas.isKeyPressed(KEY_5) && owner != null && owner.team != a.team && a.kickCooldown == 0
                    && GameCanvas.approxDistance(owner.posX - a.posX, owner.posY - a.posY) < Footballer.REACH + 1024) {
                a.kickCooldown = 6;
                a.challenge(owner, false);
            } else if (GameCanvas.isKeyPressed(KEY_0 | KEY_HASH) && a.actionTimer == 0) {
                a.slide();
            }
            return;
        }
        if (a == Footballer.ballHolder && a.isGoalkeeper) {
            if (GameCanvas.isKeyPressed(KEY_5)) {
                a.distribute();
            } else if (GameCanvas.isKeyPressed(KEY_0 | KEY_HASH)) {
                Footballer.ballHolder = null;
                Footballer.ballOwner = a;
                a.pass(a.nearestMate(false), true);
            }
            return;
        }
        if (GameCanvas.isKeyPressed(KEY_5)) {
            Footballer to = GameState.targetPlayer != null ? GameState.targetPlayer : a.nearestMate(false);
            a.pass(to, false);
        } else if (GameCanvas.isKeyPressed(KEY_HASH)) {
            Footballer to = a.mateInFront();
            a.pass(to != null ? to : a.nearestMate(false), true);
        } else if (mayShoot && GameCanvas.isKeyPressed(KEY_0)) {
            Footballer.phase = 3;
            Footballer.progress = 0;
        } else if (Footballer.phase == 3) {
            if (GameCanvas.isKeyDown(KEY_0)) {
                if (Footballer.progress < 12) {
                    Footballer.progress++;
                }
            } else {
                GameCanvas.shotTaken = true;
                a.shoot(aimedY(), Footballer.progress);
            }
        } else if (!mayShoot && GameCanvas.isKeyPressed(KEY_0)) {
            Footballer to = a.mateInFront();
            a.pass(to != null ? to : a.nearestMate(false), true);
        }
    }

    /** Near the goal, the shot bar: the range the shot can be aimed over, wider from further out. */
    private static void aimShot(Footballer a) {
        int goal = a.attackGoal();
        int distance = Math.abs(goal - a.posX);
        GameState.targetPlayer = a.mateInFront();
        if (distance > 64000 || Math.abs(a.posY) > GameState.AREA_Y + 20480) {
            if (Footballer.phase != 3) {
                Footballer.currentEvent.active = false;
            }
            return;
        }
        int half = GameState.POST_Y + distance / 4 + Math.abs(a.posY) / 4;
        Footballer.scoreHome = -half;
        Footballer.scoreAway = half;
        Footballer.currentEvent.active = true;
        Footballer.currentEvent.eventType = Footballer.phase == 3 ? 4 : 1;
        if (Footballer.phase == 0) {
            Footballer.phase = 1;
        }
    }

    /** Where the shot goes: the point of the range under the bar's marker. */
    static int aimedY() {
        if (!Footballer.currentEvent.active) {
            return 0;
        }
        return Footballer.scoreHome + (Footballer.scoreAway - Footballer.scoreHome)
                * (GameCanvas.aimMarkerX - GameCanvas.aimMarkerOrigin) / 67;
    }

    /** The facing of the direction key held, -1 for none. */
    static int heldDirection() {
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isKeyDown(1 << i)) {
                return (i + 1) % 8;
            }
        }
        return -1;
    }

    static int pressedDirection() {
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isKeyPressed(1 << i)) {
                return (i + 1) % 8;
            }
        }
        return -1;
    }
}
