/*
 * Who moves a team's players: mode 0 the user's keys, 1 the CPU. For the user's team, update
 * reads the keys each frame: the arrows and the letter keypad run activePlayer in eight
 * directions (a quick second press of the same direction sprints), "5" passes or tackles, "0"
 * shoots, held for power, or slides, "#" plays a long ball or slides. Without the ball, control
 * moves to the team-mate nearest to it.
 */
final class Control {
    /**
     * Shared by both teams' Control objects. update overwrites it on every call and replaces it
     * with players[9] when it points at a player of the other team.
     */
    static Footballer activePlayer;
    int mode;
    /**
     * After an automatic switch to the player nearest the ball, this blocks the next automatic
     * switch for 8 calls so control does not flicker between two players.
     */
    private int switchDelay;
    /**
     * Sprint turns on when the held direction's own key is tapped again. It turns off as soon as
     * no direction is held.
     */
    private boolean sprint;

    static final int KEY_5 = 0x100, KEY_HASH = 0x200, KEY_0 = 0x400;

    void update(Team team) {
        Footballer player = activePlayer;
        Footballer owner = Footballer.ballOwner, holder = Footballer.ballHolder;
        int screen = GameState.gameScreen;
        if (player == null || player.team != team) {
            player = team.players[9];
        }
        // The order of these checks sets who is controlled: the owner first, then the holder, then
        // the pass target, and only then the nearest player.
        if (owner != null && owner.team == team) {
            player = owner;
        } else if (holder != null && holder.team == team) {
            player = holder;
        } else if (Footballer.passTarget != null && Footballer.passTarget.team == team) {
            // A pass to a team-mate: control goes to him.
            player = Footballer.passTarget;
        } else if (screen == GameState.OPEN_PLAY && player.actionTimer == 0 && switchDelay == 0) {
            Entity b = GameState.ball;
            // Only in open play, and only when the current player is not busy with an action and
            // the switch delay has run out.
            Footballer nearest = team.nearestTo(b.posX, b.posY, false);
            if (nearest != null && nearest != player) {
                player = nearest;
                switchDelay = 8;
            }
        }
        if (switchDelay > 0) {
            switchDelay--;
        }
        activePlayer = player;
        for (int i = 0; i < 11; i++) {
            team.players[i].steered = false;
        }
        int dir = heldDirection();
        if (dir < 0) {
            sprint = false;
        } else if (GameCanvas.isKeyTapped(1 << ((dir + 7) % 8))) {
            sprint = true;
        }
        boolean hasBall = player == owner || player == holder;
        if (screen == GameState.OPEN_PLAY) {
            // A player holding the ball in his hands cannot be steered.
            if (dir >= 0 && holder != player) {
                player.direction = dir;
                player.steered = true;
                player.sprinting = sprint;
            }
            if (hasBall) {
                aimShot(player);
            } else {
                // Without the ball, any kick the user was preparing is dropped.
                Footballer.endKick();
            }
            play(player, hasBall, true);
        } else if (screen == GameState.KICK_OFF && GameState.subScreen == GameState.READY && player == owner) {
            // At a ready kick-off, any action key rolls the ball to players[10].
            if (GameCanvas.isKeyPressed(KEY_5 | KEY_0 | KEY_HASH)) {
                player.pass(team.players[10], false);
            }
        } else if (screen >= GameState.THROW_IN && screen <= GameState.FOUL && GameState.subScreen == GameState.TAKING && hasBall) {
            int pressed = pressedDirection();
            if (pressed >= 0) {
                player.direction = pressed;
            }
            GameState.targetPlayer = player.mateInFront();
            if (screen == GameState.FOUL) {
                aimShot(player);
            }
            // Only a free kick with the shot bar showing can be shot at. At other restarts "0"
            // plays a long ball instead.
            play(player, true, screen == GameState.FOUL && Footballer.currentEvent.active);
        }
    }

    /** The keys: pass, long ball and shot with the ball; tackle and slides without. */
    private static void play(Footballer player, boolean hasBall, boolean mayShoot) {
        if (!hasBall) {
            Footballer owner = Footballer.ballOwner;
            // A stand-up tackle needs the ball owner within REACH + 1024 = 3072 units and no kick
            // cooldown. The tackle then sets a cooldown of 6 frames.
            if (GameCanvas.isKeyPressed(KEY_5) && owner != null && owner.team != player.team && player.kickCooldown == 0
                    && GameCanvas.approxDistance(owner.posX - player.posX, owner.posY - player.posY) < Footballer.REACH + 1024) {
                player.kickCooldown = 6;
                player.challenge(owner, false);
            } else if (GameCanvas.isKeyPressed(KEY_0 | KEY_HASH) && player.actionTimer == 0) {
                player.slide();
            }
            return;
        }
        // With the ball in his hands, the keeper throws with "5". With "0" or "#" he first becomes
        // the owner at his feet and then kicks it long.
        if (player == Footballer.ballHolder && player.isGoalkeeper) {
            if (GameCanvas.isKeyPressed(KEY_5)) {
                player.distribute();
            } else if (GameCanvas.isKeyPressed(KEY_0 | KEY_HASH)) {
                Footballer.ballHolder = null;
                Footballer.ballOwner = player;
                player.pass(player.nearestMate(false), true);
            }
            return;
        }
        if (GameCanvas.isKeyPressed(KEY_5)) {
            Footballer to = GameState.targetPlayer != null ? GameState.targetPlayer : player.nearestMate(false);
            player.pass(to, false);
        } else if (GameCanvas.isKeyPressed(KEY_HASH)) {
            Footballer to = player.mateInFront();
            player.pass(to != null ? to : player.nearestMate(false), true);
        } else if (mayShoot && GameCanvas.isKeyPressed(KEY_0)) {
            // Pressing "0" starts charging. On the frames that follow, the next branch adds power
            // while the key is down and shoots when it is released.
            Footballer.kickPhase = 3;
            Footballer.shotPower = 0;
        } else if (Footballer.kickPhase == 3) {
            if (GameCanvas.isKeyDown(KEY_0)) {
                // Power is capped at 12.
                if (Footballer.shotPower < 12) {
                    Footballer.shotPower++;
                }
            } else {
                GameCanvas.shotTaken = true;
                player.shoot(aimedY(), Footballer.shotPower);
            }
        } else if (!mayShoot && GameCanvas.isKeyPressed(KEY_0)) {
            Footballer to = player.mateInFront();
            player.pass(to != null ? to : player.nearestMate(false), true);
        }
    }

    /** Near the goal, the shot bar: the range the shot can be aimed over, wider from further out. */
    private static void aimShot(Footballer player) {
        int goal = player.attackGoal();
        int distance = Math.abs(goal - player.posX);
        GameState.targetPlayer = player.mateInFront();
        // Further than 64000 from the goal line, or too far across, there is no bar. A shot
        // already charging keeps its event active.
        if (distance > 64000 || Math.abs(player.posY) > GameState.AREA_Y + 20480) {
            if (Footballer.kickPhase != 3) {
                Footballer.currentEvent.active = false;
            }
            return;
        }
        // For example, at distance 40000 and posY 8000, half is POST_Y + 10000 + 2000, so the bar
        // spans POST_Y + 12000 on either side of the centre.
        int half = GameState.POST_Y + distance / 4 + Math.abs(player.posY) / 4;
        Footballer.aimMin = -half;
        Footballer.aimMax = half;
        Footballer.currentEvent.active = true;
        Footballer.currentEvent.eventType = Footballer.kickPhase == 3 ? 4 : 1;
        if (Footballer.kickPhase == 0) {
            Footballer.kickPhase = 1;
        }
    }

    /** Where the shot goes: the point of the range under the bar's marker. */
    static int aimedY() {
        // With no bar, the shot goes at the centre of the goal.
        if (!Footballer.currentEvent.active) {
            return 0;
        }
        // A marker offset of 0 gives aimMin and 67 gives aimMax. For example, with a range of
        // -8000..8000 and offset 33, the result is -8000 + 16000*33/67 = -120.
        return Footballer.aimMin + (Footballer.aimMax - Footballer.aimMin)
                * (GameCanvas.aimMarkerX - GameCanvas.aimMarkerOrigin) / 67;
    }

    /** The facing of the direction key held, -1 for none. */
    static int heldDirection() {
        // The lowest held bit wins. Bit i gives facing (i+1)%8, so bit 7 gives facing 0.
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isKeyDown(1 << i)) {
                return (i + 1) % 8;
            }
        }
        return -1;
    }

    /**
     * This works like heldDirection, but only for keys newly pressed on this frame.
     */
    static int pressedDirection() {
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isKeyPressed(1 << i)) {
                return (i + 1) % 8;
            }
        }
        return -1;
    }
}
