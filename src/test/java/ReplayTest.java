import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The replay of a goal: the viewer that follows it steps through the recorded play, then the kick-off. */
public class ReplayTest {
    private static final int GOAL_X = 135168;
    private Emulator e;

    private int ring(String index) throws Exception {
        return e.getInt("GameCanvas.replay" + index);
    }

    @Test
    public void afterAGoalTheViewerStepsThroughTheRecordedPlayAndReturnsToTheKickOff() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
        e.key(Emulator.KEY_5);
        // Open play is recorded; then the ball rolls over the line between the posts.
        e.frames(60);
        int sign = e.getBool("GameState.homeTeam.flipped") ? 1 : -1;
        e.set("Footballer.ballOwner", null);
        e.set("Footballer.ballHolder", null);
        e.set("GameState.ball.posX", sign * (GOAL_X - 512));
        e.set("GameState.ball.posY", 0);
        e.set("GameState.ball.velX", sign * 2048);
        e.set("GameState.gameScreen", 0);
        assertTrue("a goal", e.await(20, () -> e.getInt("GameState.gameScreen") == 1));
        int kickingOff = e.getInt("GameState.activeSide");
        assertTrue("the viewer opens when the goal has run its course", e.awaitMenu(50, 200));
        assertNotEquals("play was recorded", ring("Start"), ring("End"));

        // Holding right steps forward through the recorded frames, holding left steps back.
        e.hold(Emulator.RIGHT, 10);
        int forward = ring("Cursor");
        assertNotEquals(ring("Start"), forward);
        assertTrue(e.getInt("GameCanvas.playedPackets") > 0);
        e.hold(Emulator.LEFT, 3);
        assertNotEquals("stepped back", forward, ring("Cursor"));

        // "5" plays the rest on its own; "5" at the end returns to the match and its kick-off.
        e.key(Emulator.KEY_5);
        assertTrue(e.await(300, () -> ring("Cursor") == ring("End")));
        e.key(Emulator.KEY_5);
        assertTrue(e.awaitState(4, 10));
        assertTrue(e.await(10, () -> e.getInt("GameState.gameScreen") == 2));
        assertEquals("the side that conceded kicks off", kickingOff, e.getInt("GameState.activeSide"));
        e.stop();
    }
}
