import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The replay of a goal: the viewer that follows it steps through the recorded play, then the kick-off. */
public class ReplayTest {
    private static final int GOAL_X = 135168;
    private Emulator e;

    private int ring(String index) throws Exception {
        return e.getInt("GameCanvas.progress" + index);
    }

    @Test
    public void afterAGoalTheViewerStepsThroughTheRecordedPlayAndReturnsToTheKickOff() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
        e.key(Emulator.KEY_5);
        // The user runs at the goal and shoots until a goal falls.
        for (int i = 0; i < 500 && e.getInt("GameState.gameScreen") != 1; i++) {
            if (e.userHasBall() && e.getInt("GameState.gameScreen") == 0) {
                int goal = e.getBool("GameState.homeTeam.flipped") ? GOAL_X : -GOAL_X;
                e.hold(e.keyTowards(goal, 0), 8);
                if (e.userHasBall() && e.getInt("GameState.gameScreen") == 0
                        && Math.abs(goal - e.getInt("Control.activePlayer.posX")) < 40960) {
                    e.hold(Emulator.KEY_0, 6);
                }
            } else if (e.getInt("GameState.gameScreen") == 0) {
                e.hold(e.keyTowards(e.getInt("GameState.ball.posX"), e.getInt("GameState.ball.posY")), 3);
            } else {
                e.key(Emulator.KEY_5);
            }
        }
        assertEquals("a goal", 1, e.getInt("GameState.gameScreen"));
        int kickingOff = e.getInt("GameState.activeSide");
        assertTrue("the viewer opens when the goal has run its course", e.awaitMenu(50, 200));
        assertNotEquals("play was recorded", ring("Start"), ring("End"));

        // Holding right steps forward through the recorded frames, holding left steps back.
        e.hold(Emulator.RIGHT, 10);
        int forward = ring("Current");
        assertNotEquals(ring("Start"), forward);
        assertTrue(e.getInt("GameCanvas.loadProgress") > 0);
        e.hold(Emulator.LEFT, 3);
        assertNotEquals("stepped back", forward, ring("Current"));

        // "5" plays the rest on its own; "5" at the end returns to the match and its kick-off.
        e.key(Emulator.KEY_5);
        assertTrue(e.await(300, () -> ring("Current") == ring("End")));
        e.key(Emulator.KEY_5);
        assertTrue(e.awaitState(4, 10));
        assertTrue(e.await(10, () -> e.getInt("GameState.gameScreen") == 2));
        assertEquals("the side that conceded kicks off", kickingOff, e.getInt("GameState.activeSide"));
        e.stop();
    }
}
