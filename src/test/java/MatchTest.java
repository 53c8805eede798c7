/*
 * Runs one friendly in a single emulator for the whole class and checks match rules against it:
 * goals and near misses, passing, switching control, and half-time. The tests never restart the
 * match, so each inherits the score, positions and period left by whichever ran before, and JUnit
 * 4 does not promise source order. Each test therefore reads the current score, side or period
 * first and asserts against that rather than against fixed values. looseBallAt stages a situation
 * by writing the ball and possession fields directly, then the game's own frames decide what
 * follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on, tried in one running friendly. */
public class MatchTest {
    private static final int GOAL_X = 135168, POST_Y = 9728;
    private static Emulator e;

    @BeforeClass
    public static void toKickOff() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        e.stop();
    }

    /** Places the ball free at (x, y) in open play and lets the game take it from there. */
    private static void looseBallAt(int x, int y, int velX) throws Exception {
        // Owner and holder are both cleared so that no player has the ball when the position and
        // velocity below take effect; gameScreen 0 is written last to put the staged ball back
        // into open play.
        e.set("Footballer.ballOwner", null);
        e.set("Footballer.ballHolder", null);
        e.set("GameState.ball.posX", x);
        e.set("GameState.ball.posY", y);
        e.set("GameState.ball.worldZ", 0);
        e.set("GameState.ball.velX", velX);
        e.set("GameState.ball.velY", 0);
        e.set("GameState.gameScreen", 0);
    }

    @Test
    public void theBallOverTheLineBetweenThePostsIsAGoalAndTheOtherSideKicksOff() throws Exception {
        e.frames(2);
        int home = e.getInt("GameState.homeTeam.score"), away = e.getInt("GameState.awayTeam.score");
        // When flipped the home side attacks the positive end, otherwise the negative one, so sign
        // turns the fixed GOAL_X into the goal line being attacked.
        int sign = e.getBool("GameState.homeTeam.flipped") ? 1 : -1;
        // With sign 1 the ball starts at x = 134656, 512 short of the line, and y = 8704, inside
        // POST_Y = 9728, with velX 2048 pointing at the line, so it crosses between the posts.
        looseBallAt(sign * (GOAL_X - 512), POST_Y - 1024, sign * 2048);
        assertTrue(e.await(20, () -> e.getInt("GameState.gameScreen") == 1));
        assertEquals("the home side scores at the end it attacks", home + 1, e.getInt("GameState.homeTeam.score"));
        assertEquals(away, e.getInt("GameState.awayTeam.score"));
        assertEquals("the side that conceded kicks off", 1, e.getInt("GameState.activeSide"));
        // The replay follows; its left soft key returns to the kick-off.
        assertTrue(e.awaitMenu(50, 200));
        e.key(Emulator.LEFT_SOFT);
        assertTrue(e.await(20, () -> e.getInt("GameState.gameScreen") == 2));
        assertEquals(1, e.getInt("GameState.activeSide"));

        // Wide of the post the same ball is not a goal.
        int score = e.getInt("GameState.homeTeam.score");
        // A home player is made the last to touch the ball, with home possession, so the ball over
        // the line is the attackers' and gives the defenders a goal kick rather than a corner.
        e.set("Footballer.lastToucher", e.get("GameState.homeTeam.players.9"));
        e.set("GameState.possessingTeam", 0);
        // y = 11776 lies 2048 outside the post at 9728, so the same roll leaves the field wide.
        looseBallAt(sign * (GOAL_X - 512), POST_Y + 2048, sign * 2048);
        assertTrue(e.await(20, () -> e.getInt("GameState.gameScreen") != 0));
        assertEquals("a goal kick, not a goal", 4, e.getInt("GameState.gameScreen"));
        assertEquals(score, e.getInt("GameState.homeTeam.score"));
    }

    @Test
    public void fivePassesToTheTeamMateInFrontWhoThenHasTheBall() throws Exception {
        Object passer = e.get("GameState.homeTeam.players.6");
        Object mate = e.get("GameState.homeTeam.players.7");
        // Near the touchline in the home half, away from the others.
        int x = e.getBool("GameState.homeTeam.flipped") ? -40960 : 40960;
        e.set("GameState.homeTeam.players.6.posX", x);
        e.set("GameState.homeTeam.players.6.posY", -64000);
        e.set("GameState.homeTeam.players.7.posX", x);
        e.set("GameState.homeTeam.players.7.posY", -43520);
        // The ball lies 1280 in front of the passer at y = -64000 so he reaches it first; the mate
        // stands 20480 further along y.
        looseBallAt(x, -62720, 0);
        assertTrue(e.await(20, () -> e.get("Footballer.ballOwner") == passer));
        assertSame(passer, e.get("Control.activePlayer"));
        int passes = ((short[][]) e.get("GameCanvas.teamStats"))[0][6];
        // Facing down-right (+y), towards the team-mate.
        e.hold('n', 1);
        e.key(Emulator.KEY_5);
        assertTrue(e.await(60, () -> e.get("Footballer.ballOwner") == mate));
        assertEquals(passes + 1, ((short[][]) e.get("GameCanvas.teamStats"))[0][6]);
        assertSame("control follows the ball", mate, e.get("Control.activePlayer"));
    }

    @Test
    public void withoutTheBallControlMovesToTheTeamMateNearestToIt() throws Exception {
        Object far = e.get("GameState.homeTeam.players.2");
        e.set("GameState.homeTeam.players.2.posX", -40960);
        e.set("GameState.homeTeam.players.2.posY", 40960);
        // The ball is 4096 from player 2, who was moved far from everyone else, so once it is
        // loose he should be the nearest and take control.
        looseBallAt(-40960 + 4096, 40960, 0);
        assertTrue(e.await(30, () -> e.get("Control.activePlayer") == far));
        // The CPU side on the ball does not take the user's control.
        assertNotSame(null, e.get("Control.activePlayer"));
        assertEquals(0, e.getInt("Control.activePlayer.team.side"));
    }

    @Test
    public void atHalfTimeTheEndsAndTheKickOffSwitch() throws Exception {
        boolean flipped = e.getBool("GameState.homeTeam.flipped");
        int kickOff = e.getInt("GameState.kickOffSide");
        looseBallAt(0, 0, 0);
        // Setting period 1 and fast-forwarding by ten million runs the half out at once; the
        // checks then wait for screen 9 and afterwards screen 2 before reading the swapped ends.
        e.set("GameCanvas.matchPeriod", 1);
        e.fastForward(10000000);
        assertTrue(e.await(50, () -> e.getInt("GameState.gameScreen") == 9));
        assertTrue(e.await(200, () -> e.getInt("GameState.gameScreen") == 2));
        assertEquals(2, e.getInt("GameCanvas.matchPeriod"));
        assertEquals(!flipped, e.getBool("GameState.homeTeam.flipped"));
        assertEquals(flipped, e.getBool("GameState.awayTeam.flipped"));
        // kickOffSide is 0 or 1, so 1 - kickOff is the other side.
        assertEquals(1 - kickOff, e.getInt("GameState.kickOffSide"));
        assertFalse(e.getInt("GameCanvas.minutes") < 45);
    }
}
