/*
 * A player on the pitch. tick moves him once per frame: to his place for a restart, after the
 * ball, or to his place in the formation, and with the ball the CPU passes, dribbles and shoots.
 * The user's player is steered by Control. The statics hold the state of the ball (updateBall):
 * who has it at his feet or in his hands, who touched it last, and the kick the user prepares.
 */
final class Footballer extends Entity {
    static Footballer ballOwner;
    static Footballer ballHolder;
    /** The last player to touch the ball. */
    static Footballer lastToucher;
    /** Touches of the ball by its owner since he got it. */
    static int touches;
    /** Power of the user's shot, 0 to 12, while "0" is held. */
    static int shotPower;
    /** The range the user's shot can be aimed over, in y on the goal line. */
    static int aimMin;
    static int aimMax;
    /** The user's kick: 0 none, 1 aiming, 3 charging. */
    static int kickPhase;
    /** The ball is held in a player's hands and is drawn behind him. */
    static boolean ballInHands;
    static KickEvent currentEvent = new KickEvent();
    /** The player a pass in flight is meant for. */
    static Footballer passTarget;
    /** Per side the player who last had the ball at his feet. */
    static final Footballer[] ballCarriers = new Footballer[2];
    /** Per side: a slide tackle of that side is under way. */
    static final boolean[] sliding = new boolean[2];

    /** Unit vectors (x256) of the eight facings: up-left, up, up-right, right and so on. */
    static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
    static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};

    static final int REACH = 2048;
    static final int GRAVITY = 150;

    /** Animation sequences: action * 8 + direction. */
    static final int STAND = 0, RUN = 1, KICK = 2, SLIDE = 3, DIVE = 4;

    final Team team;
    final int unitIndex;
    final boolean isGoalkeeper;
    Control control;
    /** Facing 0 to 7, clockwise from up-left as the keypad is laid out. */
    int direction;
    /** 0 leaves the player out of a training match. */
    int inPlay = 1;
    int momentum;
    long ticks;
    boolean active;
    int targetX;
    int targetY;
    /** Frames before he may touch the ball again after kicking it. */
    int kickCooldown;
    /** The action under way (SLIDE or DIVE) and the frames it lasts. */
    int action;
    int actionTimer;
    /** Ratings 0 to 3 from the team database: pace, shooting, passing, tackling. */
    int pace;
    int shooting;
    int passing;
    int tackling;
    /** Set by Control: the user wants to run in direction, faster when sprinting. */
    boolean steered;
    boolean sprinting;
    /** Frames the keeper has held the ball. */
    int holdTicks;

    Footballer(Team team, int unitIndex) {
        this.team = team;
        this.unitIndex = unitIndex;
        isGoalkeeper = unitIndex == 0;
        control = team.control;
        drawMode = isGoalkeeper ? 3 : team.side;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** Readies the player for a match: ratings from the team database, no action, in play. */
    void reset() {
        velX = velY = velZ = 0;
        action = actionTimer = kickCooldown = 0;
        momentum = 0;
        int cell = team.side * 320 + unitIndex * 10;
        pace = GameCanvas.playerData[cell];
        shooting = GameCanvas.playerData[cell + 1];
        passing = GameCanvas.playerData[cell + 2];
        tackling = GameCanvas.playerData[cell + 3];
        if (team.side == 0) {
            GameCanvas.unitNames[unitIndex] = GameCanvas.playerNames[0][unitIndex];
        }
        team.keeperOnly = GameCanvas.gameType == 2 && team.side == 1 ? 1 : 0;
        inPlay = team.keeperOnly == 1 && !isGoalkeeper ? 0 : 1;
        if (inPlay == 0) {
            // Out of a training match: stood aside, off the pitch.
            posX = GameState.formationX(team.side, unitIndex) >> 1;
            posY = GameState.TOUCH_Y + 20480;
        }
    }

    boolean arrived() {
        return inPlay == 0 || GameCanvas.approxDistance(targetX - posX, targetY - posY) < 1024;
    }

    /** One frame of the player: choose where to go, then go there. */
    void tick() {
        ticks++;
        if (kickCooldown > 0) {
            kickCooldown--;
        }
        if (actionTimer > 0) {
            continueAction();
            return;
        }
        int speed = runSpeed();
        int screen = GameState.gameScreen;
        if (screen >= GameState.WALK_OUT) {
            walkOutPlace(screen);
            speed = 700;
        } else if (screen == GameState.PENALTY) {
            PenaltyMode.place(this);
            if (isGoalkeeper && team != PenaltyMode.taker.team && ballOwner == null && GameState.subScreen == GameState.IN_FLIGHT) {
                trySave();
            }
        } else if (screen == GameState.GOAL || screen == GameState.PERIOD_END) {
            targetX = posX;
            targetY = posY;
        } else if (screen != GameState.OPEN_PLAY) {
            restartPlace();
            speed += 400;
            if (ballOwner == this) {
                targetX = posX;
                targetY = posY;
            }
        } else if (steered) {
            speed = sprinting ? speed + 400 : speed;
            targetX = posX + DIR_X[direction] * 16;
            targetY = posY + DIR_Y[direction] * 16;
        } else if (passTarget == this && ballOwner == null) {
            // A pass is on its way to him: he goes to meet it.
            chase();
        } else if (Control.activePlayer == this && team.controller == 0) {
            targetX = posX;
            targetY = posY;
        } else if (isGoalkeeper) {
            keepGoal();
        } else if (ballOwner == this) {
            playWithBall();
            if (ballOwner != this) {
                return;
            }
        } else if (team.chaser == this && (ballOwner == null || ballOwner.team != team)) {
            chase();
        } else {
            formationPlace();
        }
        moveTo(targetX, targetY, speed);
        if (ballOwner != this && ballHolder != this && team.controller != 0 && screen == GameState.OPEN_PLAY) {
            tryTackle();
        }
    }

    private int runSpeed() {
        int base = 820 + pace * 60;
        if (team.controller != 0) {
            base += GameCanvas.byDifficulty(-100, 0, 80);
        }
        return ballOwner == this ? base - 100 : base;
    }

    /** Runs at most speed towards (x, y), turning to face where he runs. */
    void moveTo(int x, int y, int speed) {
        int dx = x - posX, dy = y - posY;
        int d = GameCanvas.approxDistance(dx, dy);
        if (d <= speed) {
            posX = x;
            posY = y;
            velX = velY = 0;
            setAnimation(STAND);
            return;
        }
        velX = (int) ((long) dx * speed / d);
        velY = (int) ((long) dy * speed / d);
        posX += velX;
        posY += velY;
        direction = facing(velX, velY);
        setAnimation(RUN);
    }

    void setAnimation(int act) {
        int seq = act * 8 + direction;
        if (animationId != seq) {
            setFrame(seq, true);
        }
    }

    /** The facing nearest to the direction (dx, dy). */
    static int facing(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            long dot = (long) dx * DIR_X[i] + (long) dy * DIR_Y[i];
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    private void continueAction() {
        actionTimer--;
        posX += velX;
        posY += velY;
        velX = velX * 7 / 8;
        velY = velY * 7 / 8;
        if (action == SLIDE && ballOwner != null && ballOwner.team != team
                && GameCanvas.approxDistance(ballOwner.posX - posX, ballOwner.posY - posY) < REACH + 1024) {
            challenge(ballOwner, true);
        }
        if (actionTimer == 0) {
            if (action == SLIDE) {
                sliding[team.side] = false;
            }
            action = 0;
        }
    }

    /** The walk-out: out of the tunnel in a line, then to the places for the kick-off. */
    private void walkOutPlace(int screen) {
        int n = team.side * 11 + unitIndex;
        if (screen == GameState.WALK_OUT) {
            targetX = (n - 11) * 2048;
            targetY = -GameState.TOUCH_Y + 5120;
        } else if (screen == GameState.WALK_OUT + 1) {
            targetX = posX;
            targetY = posY;
        } else {
            kickOffPlace();
        }
    }

    private void kickOffPlace() {
        int sign = team.flipped ? 1 : -1;
        targetX = sign * GameState.formationX(team.side, unitIndex);
        targetY = GameState.formationY(team.side, unitIndex);
        if (unitIndex >= 9) {
            if (GameState.activeSide == team.side) {
                // The kicker stands behind the ball, his partner beside it.
                targetX = -sign * 1280;
                targetY = 3840 + (unitIndex == 10 ? 5120 : 0);
            } else {
                targetX = -sign * 25600;
                targetY = unitIndex == 9 ? -10240 : 10240;
            }
        }
    }

    /** Places for a restart: the taker at the ball, the others in formation around it. */
    private void restartPlace() {
        if (GameState.gameScreen == GameState.KICK_OFF) {
            kickOffPlace();
            return;
        }
        formationPlace();
        Entity b = GameState.ball;
        if (isGoalkeeper) {
            int own = ownGoal();
            targetX = own - (own > 0 ? 3072 : -3072);
            targetY = 0;
            return;
        }
        if (team.side != GameState.activeSide) {
            // Opponents keep their distance from the ball.
            int dx = targetX - b.posX, dy = targetY - b.posY;
            int d = GameCanvas.approxDistance(dx, dy);
            if (d < 20480) {
                if (d == 0) {
                    dx = 256;
                    d = 256;
                }
                targetX = b.posX + (int) ((long) dx * 20480 / d);
                targetY = b.posY + (int) ((long) dy * 20480 / d);
            }
        }
        targetX = GameCanvas.clamp(targetX, -GameState.GOAL_X + 1024, GameState.GOAL_X - 1024);
        targetY = GameCanvas.clamp(targetY, -GameState.TOUCH_Y + 1024, GameState.TOUCH_Y - 1024);
    }

    /** His place in the formation, moved up and across with the ball. */
    void formationPlace() {
        Entity b = GameState.ball;
        int sign = team.flipped ? 1 : -1;
        int fx = GameState.formationX(team.side, unitIndex) + (team.shiftX << 10);
        targetX = sign * fx / 2 + b.posX * 3 / 4;
        targetY = GameState.formationY(team.side, unitIndex) * 3 / 4 + b.posY / 4;
        boolean attacking = ballOwner != null && ballOwner.team == team;
        if (attacking) {
            targetX += sign * (unitIndex >= 5 ? 25600 : 10240);
        }
        targetX = GameCanvas.clamp(targetX, -GameState.GOAL_X + 2560, GameState.GOAL_X - 2560);
        targetY = GameCanvas.clamp(targetY, -GameState.TOUCH_Y + 2560, GameState.TOUCH_Y - 2560);
    }

    private void chase() {
        Entity b = GameState.ball;
        int lead = GameCanvas.approxDistance(b.posX - posX, b.posY - posY) < 5120 ? 0 : 4;
        targetX = b.posX + b.velX * lead;
        targetY = b.posY + b.velY * lead;
    }

    /** The keeper keeps to his line, comes out for a loose ball in his area, and saves. */
    private void keepGoal() {
        Entity b = GameState.ball;
        int own = ownGoal();
        int sign = own > 0 ? 1 : -1;
        if (ballHolder == this || ballOwner == this) {
            // In his hands or at his feet: he plays it out to a team-mate.
            targetX = posX;
            targetY = posY;
            if (++holdTicks > (team.controller != 0 ? 30 : 90)) {
                distribute();
            }
            return;
        }
        targetX = own - sign * 3072;
        targetY = GameCanvas.clamp(b.posY * 3 / 10, -GameState.POST_Y + 1024, GameState.POST_Y - 1024);
        boolean inArea = GameState.inArea(own, b.posX, b.posY);
        Footballer carrier = ballOwner;
        if (inArea && carrier != null && carrier.team != team && GameCanvas.approxDistance(carrier.posX - posX, carrier.posY - posY) < 10240) {
            // A forward running at goal: the keeper comes out to take the ball from his feet.
            targetX = carrier.posX;
            targetY = carrier.posY;
            if (GameCanvas.approxDistance(carrier.posX - posX, carrier.posY - posY) < REACH + 512 && kickCooldown == 0) {
                kickCooldown = 12;
                if (GameCanvas.randomInRange(1, 100) <= (team.controller != 0 ? GameCanvas.byDifficulty(30, 45, 60) : 45)) {
                    carrier.kickCooldown = 10;
                    catchBall();
                }
            }
            return;
        }
        if (inArea && ballOwner == null && team.chaser != null
                && GameCanvas.approxDistance(b.posX - posX, b.posY - posY)
                < GameCanvas.approxDistance(b.posX - team.chaser.posX, b.posY - team.chaser.posY) + 2560) {
            targetX = b.posX;
            targetY = b.posY;
        }
        if (ballOwner == null && b.velX * sign > 0) {
            trySave();
        }
    }

    /** A shot coming at his goal: dive across to where it will cross the line. */
    void trySave() {
        Entity b = GameState.ball;
        int own = ownGoal();
        int frames = (own - b.posX) / b.velX;
        if (frames < 0 || frames > 12) {
            return;
        }
        int crossY = b.posY + b.velY * frames;
        if (Math.abs(crossY) > GameState.POST_Y + 2048 || b.worldZ + b.velZ * frames > GameState.BAR_Z + 1024) {
            return;
        }
        int reach = 3072 + 1024 * (GameState.gameScreen == GameState.PENALTY ? 0 : 1);
        int chance = team.controller != 0 ? GameCanvas.byDifficulty(35, 50, 65) : GameCanvas.byDifficulty(65, 50, 35);
        if (GameState.gameScreen == GameState.PENALTY) {
            // The dive was chosen before the kick: only the right side saves.
            int side = crossY > 1024 ? 1 : crossY < -1024 ? -1 : 0;
            chance = side == PenaltyMode.keeperSide(team) ? chance : 0;
            reach = 12800;
        }
        if (Math.abs(crossY - posY) > reach || GameCanvas.randomInRange(1, 100) > chance) {
            return;
        }
        // Saved: caught when it is not too hard, otherwise pushed away.
        posY = crossY;
        action = DIVE;
        actionTimer = 6;
        velX = velY = 0;
        setAnimation(DIVE);
        int ballSpeed = Math.abs(b.velX) + Math.abs(b.velY);
        if (ballSpeed < 5000 + GameCanvas.byDifficulty(-1000, 0, 1000)) {
            catchBall();
        } else {
            b.posX = own - (own > 0 ? 2560 : -2560);
            b.posY = crossY;
            b.velX = -b.velX / 4;
            b.velY = crossY > 0 ? 900 : -900;
            b.velZ = 300;
            touch(this);
            kickCooldown = 8;
        }
        savedShot(this);
    }

    static void savedShot(Footballer keeper) {
        if (GameState.gameScreen == GameState.PENALTY) {
            if (GameCanvas.matchPeriod == 99) {
                PenaltyMode.kickOver(false);
            } else {
                resumePlay();
            }
        }
    }

    private void catchBall() {
        ballOwner = null;
        ballHolder = this;
        ballInHands = true;
        if (team.controller == 0) {
            Control.activePlayer = this;
        }
        touch(this);
        holdTicks = 0;
    }

    /** The keeper throws the ball out to the nearest team-mate. */
    void distribute() {
        Footballer to = nearestMate(true);
        holdTicks = 0;
        ballHolder = null;
        ballInHands = false;
        ballOwner = this;
        pass(to, false);
    }

    /** The CPU with the ball: shoot in range, pass when pressed, otherwise run at goal. */
    private void playWithBall() {
        int goal = GameState.attackX(team.side);
        int toGoal = Math.abs(goal - posX);
        if (toGoal < 51200 && Math.abs(posY) < GameState.AREA_Y + 10240 && touches > 1) {
            int error = GameCanvas.byDifficulty(4096, 2560, 1536) - shooting * 512;
            shoot(GameCanvas.randomInRange(-GameState.POST_Y + 1536, GameState.POST_Y - 1536)
                    + GameCanvas.randomInRange(-error, error), 6 + shooting);
            return;
        }
        Footballer opponent = GameState.other(team).nearestTo(posX, posY, true);
        boolean pressed = opponent != null && GameCanvas.approxDistance(opponent.posX - posX, opponent.posY - posY) < 5120;
        if (pressed && GameCanvas.randomInRange(1, 100) <= 20 + passing * 5) {
            Footballer to = nearestMate(false);
            if (to != null) {
                pass(to, GameCanvas.approxDistance(to.posX - posX, to.posY - posY) > 40960);
                return;
            }
        }
        targetX = goal;
        targetY = posY * 7 / 8;
    }

    /** The team-mate to play the ball to: a free one ahead of him if there is one, else the nearest. */
    Footballer nearestMate(boolean any) {
        int sign = attackGoal() > 0 ? 1 : -1;
        Team other = GameState.other(team);
        Footballer best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 1; i < 11; i++) {
            Footballer p = team.players[i];
            if (p == this || p.inPlay == 0) {
                continue;
            }
            int d = GameCanvas.approxDistance(p.posX - posX, p.posY - posY);
            int ahead = (p.posX - posX) * sign;
            Footballer opponent = other.nearestTo(p.posX, p.posY, false);
            boolean marked = opponent != null && GameCanvas.approxDistance(opponent.posX - p.posX, opponent.posY - p.posY) < 3840;
            int score = any ? d : d / 2 - ahead + (marked ? 25600 : 0);
            if (d > 6144 && d < 76800 && score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /** The team-mate in front of him within 60 degrees of his facing, the nearest first. */
    Footballer mateInFront() {
        Footballer best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 11; i++) {
            Footballer p = team.players[i];
            if (p == this || p.inPlay == 0) {
                continue;
            }
            int dx = p.posX - posX, dy = p.posY - posY;
            int d = GameCanvas.approxDistance(dx, dy);
            long dot = ((long) dx * DIR_X[direction] + (long) dy * DIR_Y[direction]) >> 8;
            if (d > 2048 && dot * 2 > d && d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Puts the ball at his feet (or in the keeper's or thrower's hands) for a restart. */
    void takeBall() {
        Entity b = GameState.ball;
        direction = facing(GameState.attackX(team.side) - b.posX, -b.posY / 2);
        posX = b.posX - DIR_X[direction] * 5;
        posY = b.posY - DIR_Y[direction] * 5;
        targetX = posX;
        targetY = posY;
        velX = velY = 0;
        ballOwner = this;
        ballHolder = GameState.gameScreen == GameState.THROW_IN ? this : null;
        ballInHands = ballHolder != null;
        touch(this);
    }

    /** The CPU takes its restart: a cross from a corner, a shot near goal, otherwise a pass. */
    void playRestart() {
        int screen = GameState.gameScreen;
        int goal = GameState.attackX(team.side);
        if (screen == GameState.CORNER) {
            pass(team.players[9], true);
        } else if (screen == GameState.FOUL && Math.abs(goal - posX) < 64000) {
            shoot(GameCanvas.randomInRange(-GameState.POST_Y, GameState.POST_Y), 8);
        } else if (screen == GameState.GOAL_KICK) {
            pass(nearestMate(false), true);
        } else {
            pass(nearestMate(false), false);
        }
    }

    /** Plays the ball to a team-mate, along the ground or lofted, leading his run. */
    void pass(Footballer to, boolean lofted) {
        Entity b = GameState.ball;
        if (to == null) {
            kickTowards(posX + DIR_X[direction] * 80, posY + DIR_Y[direction] * 80, 2800, 0);
            return;
        }
        int tx = to.posX + to.velX * 10, ty = to.posY + to.velY * 10;
        int d = GameCanvas.approxDistance(tx - b.posX, ty - b.posY);
        // In the tutorial the other side's outfield players stand still: no offside there.
        GameState.offsideMarks = GameCanvas.gameType == 6 ? null : offsideSnapshot(to.team);
        passTarget = to;
        GameState.targetPlayer = null;
        GameCanvas.incrementTeamStat(team.side, 6);
        team.passStreak++;
        if (lofted) {
            // Flies about d/speed frames: the upward speed brings it down there.
            int speed = GameCanvas.clamp(d / 22, 1800, 4200);
            int frames = d / speed;
            kickTowards(tx, ty, speed, GRAVITY * frames / 2);
            Entity.markerMode = 1;
            Entity.markerHidden = false;
            Entity.markerX = tx;
            Entity.markerY = ty;
        } else {
            kickTowards(tx, ty, GameCanvas.clamp(d / 12 + 900, 1800, 3800), 0);
        }
    }

    /** Shoots at (goal line, aimY); power 0 to 12 adds speed and lift. */
    void shoot(int aimY, int power) {
        int goal = attackGoal();
        GameCanvas.incrementTeamStat(team.side, 0);
        if (Math.abs(aimY) < GameState.POST_Y) {
            GameCanvas.incrementTeamStat(team.side, 1);
        }
        Entity.pathRecorded = true;
        Entity.ballState = power >= 10 ? 9 : 0;
        kickTowards(goal, aimY, 4000 + power * 200, power * 40);
        if (GameState.gameScreen == GameState.PENALTY) {
            PenaltyMode.struck();
        }
    }

    /** The ball leaves his foot towards (x, y) at speed, rising at lift. */
    void kickTowards(int x, int y, int speed, int lift) {
        Entity b = GameState.ball;
        int dx = x - b.posX, dy = y - b.posY;
        int d = GameCanvas.approxDistance(dx, dy);
        if (d == 0) {
            d = 1;
        }
        b.velX = (int) ((long) dx * speed / d);
        b.velY = (int) ((long) dy * speed / d);
        b.velZ = lift;
        b.worldZ = lift > 0 ? 256 : 0;
        direction = facing(dx, dy);
        setAnimation(KICK);
        ballOwner = null;
        ballHolder = null;
        ballInHands = false;
        touch(this);
        kickCooldown = 6;
        endKick();
        GameState.possessingTeam = team.side;
        if (GameState.gameScreen != GameState.OPEN_PLAY && GameState.gameScreen != GameState.PENALTY) {
            resumePlay();
        }
    }

    static void endKick() {
        kickPhase = 0;
        shotPower = 0;
        currentEvent.active = false;
        GameState.paused = false;
    }

    /** The restart has been taken: play goes on. */
    static void resumePlay() {
        GameState.gameScreen = GameState.OPEN_PLAY;
        GameState.subScreen = 0;
        GameState.ready = true;
        GameCanvas.crestProgress = 0;
    }

    /** Marks who of the side that did not pass stood offside when the pass was played. */
    private byte[] offsideSnapshot(Team passingTeam) {
        Team defending = GameState.other(passingTeam);
        int sign = GameState.attackX(passingTeam.side) > 0 ? 1 : -1;
        byte[] offside = new byte[11];
        for (int i = 1; i < 11; i++) {
            Footballer p = passingTeam.players[i];
            if (p != this && p.posX * sign > 0 && p.posX * sign > GameState.ball.posX * sign
                    && p.posX * sign > defending.offsideX * sign) {
                offside[i] = 1;
            }
        }
        return offside;
    }

    /**
     * The user's or the CPU's tackle on the player with the ball; a slide reaches further. A
     * tackle from behind often fouls; one from the front fouls when it misses the ball. The
     * user fouls more often the harder the game, the CPU less often.
     */
    void challenge(Footballer victim, boolean slide) {
        // From behind: he comes from the side the victim runs away from.
        long dot = (long) (posX - victim.posX) * DIR_X[victim.direction] + (long) (posY - victim.posY) * DIR_Y[victim.direction];
        boolean fromBehind = dot < 0;
        boolean won = GameCanvas.randomInRange(1, 100) <= 35 + tackling * 10 - victim.pace * 5 + (slide ? 10 : 0);
        int foulChance = fromBehind ? 40 : won ? 0 : (slide ? 30 : 15);
        foulChance = foulChance * (team.controller == 0 ? GameCanvas.byDifficulty(2, 3, 4) : GameCanvas.byDifficulty(4, 3, 2)) / 3;
        if (GameCanvas.randomInRange(1, 100) <= foulChance) {
            foulOn(victim);
        } else if (won) {
            GameCanvas.incrementTeamStat(team.side, 7);
            Entity b = GameState.ball;
            ballOwner = null;
            b.velX = DIR_X[direction] * 6;
            b.velY = DIR_Y[direction] * 6;
            victim.kickCooldown = 10;
            touch(this);
            GameState.possessingTeam = team.side;
        }
        if (slide) {
            actionTimer = 0;
            action = 0;
            sliding[team.side] = false;
        }
    }

    /** A foul on victim: a free kick where it happened, a penalty in the fouler's own area. */
    void foulOn(Footballer victim) {
        GameCanvas.incrementTeamStat(team.side, 4);
        int own = -GameState.attackX(team.side);
        boolean inArea = GameState.inArea(own, victim.posX, victim.posY);
        if (inArea) {
            GameState.showScreen(GameState.PENALTY, victim.team.side, own > 0 ? GameState.SPOT_X : -GameState.SPOT_X, 0);
        } else {
            GameState.showScreen(GameState.FOUL, victim.team.side, victim.posX, victim.posY);
        }
    }

    /** CPU defenders close to the ball carrier try to win it. */
    private void tryTackle() {
        Footballer carrier = ballOwner;
        if (carrier == null || carrier.team == team || kickCooldown > 0 || team.chaser != this || team.idleTicks > 0) {
            return;
        }
        int d = GameCanvas.approxDistance(carrier.posX - posX, carrier.posY - posY);
        if (d < REACH + 1024 && GameCanvas.randomInRange(1, 100) <= GameCanvas.byDifficulty(4, 7, 10)) {
            kickCooldown = 15;
            challenge(carrier, false);
        }
    }

    /** Starts a slide in his facing. */
    void slide() {
        if (sliding[team.side]) {
            return;
        }
        action = SLIDE;
        actionTimer = 8;
        velX = DIR_X[direction] * 7;
        velY = DIR_Y[direction] * 7;
        sliding[team.side] = true;
        setAnimation(SLIDE);
    }

    static void touch(Footballer p) {
        if (lastToucher != p) {
            touches = 0;
        }
        lastToucher = p;
        touches++;
        GameState.possessingTeam = p.team.side;
    }

    /**
     * Moves the ball: at a player's feet, in his hands, or free with speed, height, bounce and
     * friction; a free ball near a player's feet becomes his.
     */
    static void updateBall() {
        Entity b = GameState.ball;
        if (b == null) {
            return;
        }
        if (ballHolder != null) {
            b.posX = ballHolder.posX + DIR_X[ballHolder.direction] * 2;
            b.posY = ballHolder.posY + DIR_Y[ballHolder.direction] * 2;
            b.worldZ = 3072;
            b.velX = b.velY = b.velZ = 0;
            return;
        }
        if (ballOwner != null) {
            // Each eighth frame of a dribble is another touch of the ball.
            if ((ballOwner.ticks & 7) == 0) {
                touches++;
            }
            b.posX = ballOwner.posX + DIR_X[ballOwner.direction] * 5;
            b.posY = ballOwner.posY + DIR_Y[ballOwner.direction] * 5;
            b.worldZ = 0;
            b.velX = ballOwner.velX;
            b.velY = ballOwner.velY;
            b.velZ = 0;
            return;
        }
        b.posX += b.velX;
        b.posY += b.velY;
        b.worldZ += b.velZ;
        if (b.worldZ > 0) {
            b.velZ -= GRAVITY;
        } else {
            b.worldZ = 0;
            if (b.velZ < -GRAVITY * 2) {
                b.velZ = -b.velZ * 2 / 5;
                if (markerMode == 1) {
                    markerHidden = true;
                }
            } else {
                b.velZ = 0;
            }
            b.velX = b.velX * 15 / 16;
            b.velY = b.velY * 15 / 16;
        }
        if (Math.abs(b.velX) + Math.abs(b.velY) < 64) {
            b.velX = b.velY = 0;
        }
        if (GameState.gameScreen == GameState.OPEN_PLAY || GameState.gameScreen == GameState.PENALTY) {
            collect();
        }
    }

    /** The nearest player within reach of a low free ball takes it. */
    private static void collect() {
        Entity b = GameState.ball;
        Footballer best = null;
        int bestDistance = REACH;
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                Footballer p = GameState.teams[s].players[i];
                int high = p.isGoalkeeper && p.inOwnArea() ? 6144 : 2560;
                if (p.inPlay == 0 || p.kickCooldown > 0 || p.action == SLIDE || b.worldZ > high) {
                    continue;
                }
                int d = GameCanvas.approxDistance(b.posX - p.posX, b.posY - p.posY);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = p;
                }
            }
        }
        if (best == null) {
            return;
        }
        if (GameState.gameScreen == GameState.PENALTY) {
            // A shoot-out kick ends at the keeper; after a penalty in a match play goes on.
            if (GameCanvas.matchPeriod == 99) {
                best.kickCooldown = 20;
                b.velX = b.velY = 0;
                PenaltyMode.kickOver(false);
                return;
            }
            resumePlay();
        }
        Footballer passer = lastToucher;
        boolean fromPass = passTarget != null && passer != null && passer.team == best.team && passer != best;
        if (GameState.offsideMarks != null && fromPass && GameState.offsideMarks[best.unitIndex] == 1) {
            GameState.offsideMarks = null;
            GameCanvas.incrementTeamStat(best.team.side, 5);
            GameState.showScreen(GameState.OFFSIDE, 1 - best.team.side, best.posX, best.posY);
            return;
        }
        GameState.offsideMarks = null;
        passTarget = null;
        markerHidden = true;
        if (!fromPass) {
            best.team.passStreak = 0;
        }
        if (best.isGoalkeeper && best.inOwnArea() && (passer == null || passer.team != best.team)) {
            best.catchBall();
            return;
        }
        ballOwner = best;
        ballCarriers[best.team.side] = best;
        touch(best);
        best.holdTicks = 0;
        best.shield();
    }

    /** He has just won the ball: opponents around him need a moment before they can tackle. */
    void shield() {
        Team other = GameState.other(team);
        for (int i = 0; i < 11; i++) {
            Footballer p = other.players[i];
            if (GameCanvas.approxDistance(p.posX - posX, p.posY - posY) < 5120 && p.kickCooldown < 8) {
                p.kickCooldown = 8;
            }
        }
    }

    /** The goal he attacks; at a penalty both sides play to the goal of the spot. */
    int attackGoal() {
        return GameState.gameScreen == GameState.PENALTY ? PenaltyMode.goalX : GameState.attackX(team.side);
    }

    int ownGoal() {
        return GameState.gameScreen == GameState.PENALTY ? PenaltyMode.goalX : -GameState.attackX(team.side);
    }

    boolean inOwnArea() {
        return GameState.inArea(ownGoal(), posX, posY);
    }
}
