import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The friendly-match job: from the main menu through a whole match to the statistics. */
public class FriendlyTest {
    private static final int GOAL_X = 135168;
    private Emulator e;

    private boolean inReplay() throws Exception {
        int sub = e.getInt("GameCanvas.subState");
        return e.getInt("GameCanvas.currentState") == 2 && (sub == 50 || sub == 51);
    }

    @Test
    public void aFriendlyRunsFromKickOffToTheStatisticsAndIsRecorded() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
        assertEquals("team 0's strength from the database", 60, e.getInt("GameCanvas.homeStrength"));
        assertEquals("team 1's strength from the database", 55, e.getInt("GameCanvas.awayStrength"));
        e.key(Emulator.KEY_5);
        int shotsTaken = 0;
        while (e.getInt("GameCanvas.currentState") == 4 || inReplay()) {
            if (inReplay()) {
                // The replay of a goal: the left soft key returns to the match.
                e.key(Emulator.LEFT_SOFT);
            } else if (e.userHasBall() && e.getInt("GameState.gameScreen") == 0) {
                // Run at the goal the home side attacks, then shoot with power.
                int goal = e.getBool("GameState.homeTeam.flipped") ? GOAL_X : -GOAL_X;
                e.hold(e.keyTowards(goal, 0), 12);
                if (e.userHasBall() && e.getInt("GameState.gameScreen") == 0) {
                    Object shooter = e.get("Footballer.ballOwner");
                    e.hold(Emulator.KEY_0, 6);
                    // A shot leaves him the last to have touched the ball; a tackle does not.
                    if (!e.userHasBall() && e.get("Footballer.lastToucher") == shooter) {
                        shotsTaken++;
                    }
                }
            } else if (e.getInt("GameState.gameScreen") == 0) {
                e.hold(e.keyTowards(e.getInt("GameState.ball.posX"), e.getInt("GameState.ball.posY")), 3);
            } else if (e.getInt("GameState.gameScreen") == 8) {
                // Penalties, and the shoot-out of a drawn match, are shot with "0".
                e.hold(Emulator.KEY_0, 6);
            } else {
                // Kick-offs and restarts of the user's side are played with "5".
                e.key(Emulator.KEY_5);
            }
            e.fastForward(3000);
        }
        assertTrue(e.awaitMenu(106, 1500));
        int home = e.getInt("GameState.homeTeam.score"), away = e.getInt("GameState.awayTeam.score");
        short[][] stats = (short[][]) e.get("GameCanvas.teamStats");
        byte[] events = (byte[]) e.get("GameCanvas.eventBuffer");
        int homeGoals = 0;
        for (int i = 0; i < home + away; i++) {
            homeGoals += events[i * 5] == 0 ? 1 : 0;
        }
        assertEquals("each goal on the statistics screen was recorded", home, homeGoals);
        assertTrue("shots " + stats[0][0] + " against " + shotsTaken, stats[0][0] >= shotsTaken && shotsTaken > 0);
        assertTrue("shots on target are among the shots", stats[0][1] <= stats[0][0] && stats[1][1] <= stats[1][0]);
        assertTrue("the kick-off pass counts", stats[0][6] >= 1);

        e.key(Emulator.SELECT);
        assertTrue(e.awaitMenu(101, 100));
        byte[] records = (byte[]) e.get("GameCanvas.teamRecords");
        int column = home > away ? 0 : home == away ? 1 : 2;
        assertEquals("the result of team 0 is counted", 1, records[column]);
        // The progress saved after the match is what the next start loads.
        int played = e.getInt("GameCanvas.matchesPlayed");
        e.set("GameCanvas.matchesPlayed", 0);
        e.call("GameCanvas", "saveGame", false);
        assertEquals("the matches played come back", played, e.getInt("GameCanvas.matchesPlayed"));
        assertTrue(played > 0);
        e.stop();
    }

}
