import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Restarts: throw-in, goal kick, corner, offside, foul and free kick, penalty. */
public class RestartTest {
    private static final int GOAL_X = 135168, TOUCH_Y = 84480, POST_Y = 9728, AREA_X = 92928;
    private static Emulator e;
    private static int sign;

    @BeforeClass
    public static void toKickOff() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
        e.key(Emulator.KEY_5);
        sign = e.getBool("GameState.homeTeam.flipped") ? 1 : -1;
    }

    @AfterClass
    public static void stop() throws Exception {
        e.stop();
    }

    private static short stat(int side, int row) throws Exception {
        return ((short[][]) e.get("GameCanvas.teamStats"))[side][row];
    }

    /** The ball leaves (x, y) at speed (vx, vy), last touched by player. */
    private static void kickFrom(Object player, int x, int y, int vx, int vy) throws Exception {
        e.set("Footballer.ballOwner", null);
        e.set("Footballer.ballHolder", null);
        e.set("GameState.offsideMarks", null);
        e.set("Footballer.passTarget", null);
        e.set("GameState.ball.posX", x);
        e.set("GameState.ball.posY", y);
        e.set("GameState.ball.worldZ", 0);
        e.set("GameState.ball.velX", vx);
        e.set("GameState.ball.velY", vy);
        e.call("Footballer", "touch", player);
        e.set("GameState.gameScreen", 0);
    }

    private static void awaitScreen(int screen) throws Exception {
        assertTrue("screen " + screen, e.await(30, () -> e.getInt("GameState.gameScreen") == screen));
    }

    /** The user takes the restart with "5" once it may be taken; play goes on. */
    private static void userTakes() throws Exception {
        assertTrue(e.await(600, () -> e.getInt("GameState.subScreen") == 4));
        e.key(Emulator.KEY_5);
        assertTrue(e.await(20, () -> e.getInt("GameState.gameScreen") == 0));
    }

    private static void cpuTakes() throws Exception {
        assertTrue(e.await(800, () -> e.getInt("GameState.gameScreen") == 0));
    }

    @Test
    public void eachRestartIsCalledForTheRightSideAndCounted() throws Exception {
        Object home = e.get("GameState.homeTeam.players.7");
        Object away = e.get("GameState.awayTeam.players.7");

        // Over the touchline off an away player: a throw-in for the home side where it left.
        kickFrom(away, 2560, TOUCH_Y - 512, 0, 2048);
        awaitScreen(3);
        assertEquals(0, e.getInt("GameState.activeSide"));
        assertEquals(TOUCH_Y, e.getInt("GameState.ball.posY"));
        assertEquals(2560, e.getInt("GameState.ball.posX"));
        assertTrue(e.await(600, () -> e.getInt("GameState.subScreen") == 3));
        assertEquals("the throw-in's commentary", 124, e.getInt("GameCanvas.resultTextId"));
        userTakes();

        // Over the goal line the home side attacks: off a home player a goal kick for the away
        // side, off an away player a corner for the home side.
        kickFrom(home, sign * (GOAL_X - 512), POST_Y + 5120, sign * 2048, 0);
        awaitScreen(4);
        assertEquals(1, e.getInt("GameState.activeSide"));
        e.frames(2);
        assertEquals("the away keeper takes it", e.get("GameState.awayTeam.goalkeeper"), e.get("Footballer.ballOwner"));
        cpuTakes();
        int corners = stat(0, 2);
        kickFrom(away, sign * (GOAL_X - 512), -POST_Y - 5120, sign * 2048, 0);
        awaitScreen(5);
        assertEquals(0, e.getInt("GameState.activeSide"));
        assertEquals("from the nearer corner", -(TOUCH_Y - 256), e.getInt("GameState.ball.posY"));
        assertEquals(corners + 1, stat(0, 2));
        userTakes();

        // A foul by the away side outside its area: a free kick where it happened.
        int fouls = stat(1, 4), freeKicks = stat(0, 3);
        e.set("GameState.homeTeam.players.7.posX", 0);
        e.set("GameState.homeTeam.players.7.posY", 0);
        e.callOn(away, "foulOn", home);
        awaitScreen(7);
        assertEquals(0, e.getInt("GameState.activeSide"));
        assertEquals(fouls + 1, stat(1, 4));
        assertEquals(freeKicks + 1, stat(0, 3));
        userTakes();
    }

    @Test
    public void aPassToATeamMateBeyondTheLastDefenderIsOffside() throws Exception {
        Object passer = e.get("GameState.homeTeam.players.6");
        Object receiver = e.get("GameState.homeTeam.players.9");
        // Every away outfield player deep in his own half's middle, the keeper on his line.
        for (int i = 1; i < 11; i++) {
            e.set("GameState.awayTeam.players." + i + ".posX", sign * 12800);
            e.set("GameState.awayTeam.players." + i + ".posY", -TOUCH_Y + 2560 * i);
        }
        int offsides = stat(0, 5);
        for (int onside = 1; onside >= 0; onside--) {
            // Onside: level with the ball; offside: beyond every defender but the keeper.
            int receiverX = onside == 1 ? 0 : sign * 40960;
            e.set("GameState.homeTeam.players.6.posX", -sign * 2560);
            e.set("GameState.homeTeam.players.6.posY", 0);
            e.set("GameState.homeTeam.players.9.posX", receiverX);
            e.set("GameState.homeTeam.players.9.posY", 25600);
            e.set("GameState.gameScreen", 0);
            e.frames(2);
            kickFrom(passer, -sign * 1280, 0, 0, 0);
            e.set("Footballer.ballOwner", passer);
            e.callOn(passer, "pass", receiver, false);
            boolean settled = e.await(80, () -> e.getInt("GameState.gameScreen") != 0 || e.get("Footballer.ballOwner") != null);
            assertTrue("the pass is received or called offside", settled);
            if (onside == 1) {
                assertEquals(0, e.getInt("GameState.gameScreen"));
                assertEquals(offsides, stat(0, 5));
            } else {
                assertEquals(6, e.getInt("GameState.gameScreen"));
                assertEquals("the other side's free kick", 1, e.getInt("GameState.activeSide"));
                assertEquals(offsides + 1, stat(0, 5));
                cpuTakes();
            }
        }
    }

    @Test
    public void aFoulInsideTheAreaIsAPenaltyFromTheSpot() throws Exception {
        Object victim = e.get("GameState.homeTeam.players.9");
        Object fouler = e.get("GameState.awayTeam.players.2");
        e.set("GameState.homeTeam.players.9.posX", sign * (AREA_X + 5120));
        e.set("GameState.homeTeam.players.9.posY", 5120);
        e.set("GameState.gameScreen", 0);
        e.callOn(fouler, "foulOn", victim);
        awaitScreen(8);
        assertEquals(0, e.getInt("GameState.activeSide"));
        assertEquals(sign * 101888, e.getInt("GameState.ball.posX"));
        assertEquals(e.get("GameState.homeTeam.players.9"), e.get("PenaltyMode.taker"));
        // The user's taker shoots with "0".
        assertTrue(e.await(200, () -> e.getInt("GameState.subScreen") == 3));
        e.hold(Emulator.KEY_0, 4);
        assertTrue(e.await(100, () -> e.getInt("GameState.gameScreen") != 8));
    }
}
