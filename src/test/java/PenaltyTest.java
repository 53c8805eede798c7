/*
 * Plays penalty shoot-outs through the emulator and checks how they end, and tries PenaltyMode's
 * decided rule on its own. playShootOut waits at each kick for subScreen 3, acts for whichever
 * side the taker belongs to, and counts kicks by watching penaltyCount grow. checkShootOutEnd then
 * compares that count with the per-kick goal marks and the scores. Each test starts and stops its
 * own emulator, so nothing carries from one to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extra time and the penalty shoot-out, after a drawn friendly and as a mode of its own. */
public class PenaltyTest {
    private Emulator e;

    /** Plays shoot-out kicks until it is decided: the user aims up and shoots, or dives down. */
    private int playShootOut() throws Exception {
        int kicks = 0;
        // Each pass first waits for subScreen 3 or the end of screen 8, and breaks if the
        // shoot-out ended during that wait.
        while (e.getInt("GameState.gameScreen") == 8) {
            assertTrue(e.await(300, () -> e.getInt("GameState.gameScreen") != 8 || e.getInt("GameState.subScreen") == 3));
            if (e.getInt("GameState.gameScreen") != 8) {
                break;
            }
            int count = e.getInt("GameState.penaltyCount");
            // Side 0 is the user's taker: 't' aims up and KEY_0 shoots; otherwise the user keeps
            // goal and 'b' must set the dive to side 1.
            if (e.getInt("PenaltyMode.taker.team.side") == 0) {
                assertTrue("the shot prompt", e.getBool("GameState.shotReady"));
                e.hold('t', 2);
                e.hold(Emulator.KEY_0, 4);
            } else {
                e.hold('b', 2);
                assertEquals("the keeper's dive", 1, e.getInt("GameState.penaltySide"));
            }
            // A kick counts only once penaltyCount has passed its value from before the kick, or
            // the shoot-out has ended, so one pass never counts a kick twice.
            assertTrue(e.await(300, () -> e.getInt("GameState.penaltyCount") > count || e.getInt("GameState.gameScreen") != 8));
            kicks++;
        }
        return kicks;
    }

    /** The shoot-out's markers and the scores agree, its winner leads, and 106 follows. */
    private void checkShootOutEnd(int homeBefore, int awayBefore, int kicks) throws Exception {
        assertEquals(kicks, e.getInt("GameState.penaltyCount"));
        assertTrue("five each at least", kicks >= 10 || e.getInt("GameState.homeTeam.score") != e.getInt("GameState.awayTeam.score"));
        boolean[] marks = (boolean[]) e.get("GameState.penaltyGoals");
        int home = 0, away = 0;
        // penaltyGoals keeps only the last 10 kicks, at index i % 10, with even kicks the home
        // side's; for 12 kicks i runs from 2 to 11, reading slots 2 to 9, then 0 and 1.
        for (int i = Math.max(0, kicks - 10); i < kicks; i++) {
            if (marks[i % 10]) {
                if (i % 2 == 0) {
                    home++;
                } else {
                    away++;
                }
            }
        }
        // Beyond 10 kicks the earliest marks are overwritten, so the marks add up to the score
        // change only when there were 10 or fewer.
        if (kicks <= 10) {
            assertEquals(homeBefore + home, e.getInt("GameState.homeTeam.score"));
            assertEquals(awayBefore + away, e.getInt("GameState.awayTeam.score"));
        }
        assertFalse("a winner", e.getInt("GameState.homeTeam.score") == e.getInt("GameState.awayTeam.score"));
        assertTrue(e.awaitMenu(106, 800));
    }

    @Test
    public void aDrawnFriendlyPlaysExtraTimeThenAShootOutWhoseWinnerIsRecorded() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.startFriendly(0, 1);
        // Two halves of 45 and two extra-time periods of 15; each pass forces a level score, so
        // the fourth leads to the shoot-out, matchPeriod 99.
        int[] lengths = {45, 45, 15, 15};
        for (int period = 1; period <= 4; period++) {
            assertTrue(e.await(300, () -> e.getInt("GameState.subScreen") == 3));
            // The user kicks off only when side 0 is active; the other side kicks off without
            // input.
            if (e.getInt("GameState.activeSide") == 0) {
                e.key(Emulator.KEY_5);
            }
            assertTrue(e.await(300, () -> e.getInt("GameState.gameScreen") == 0));
            assertEquals(period, e.getInt("GameCanvas.matchPeriod"));
            assertEquals(lengths[period - 1], e.getInt("GameCanvas.periodLength"));
            // Level: the period ends as soon as the clock runs out with the ball in midfield.
            e.set("GameState.homeTeam.score", 0);
            e.set("GameState.awayTeam.score", 0);
            e.set("GameState.ball.posX", 0);
            e.fastForward(10000000);
            assertTrue(e.await(400, () -> e.getInt("GameState.gameScreen") == 2 || e.getInt("GameState.gameScreen") == 8));
        }
        assertEquals(99, e.getInt("GameCanvas.matchPeriod"));
        int kicks = playShootOut();
        checkShootOutEnd(0, 0, kicks);
        boolean won = e.getInt("GameState.homeTeam.score") > e.getInt("GameState.awayTeam.score");
        e.key(Emulator.SELECT);
        assertTrue(e.awaitMenu(101, 100));
        // Column 0 counts a win for team 0 and column 2 a loss, as in FriendlyTest.
        assertEquals(1, ((byte[]) e.get("GameCanvas.teamRecords"))[won ? 0 : 2]);
        e.stop();
    }

    @Test
    public void theShootOutModeGoesStraightToTheKicksAndBackToTheMenu() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.chooseMenuItem(2);
        assertTrue(e.awaitMenu(103, 50));
        e.pickTeamsAndStart(24, 28);
        assertTrue(e.getBool("GameCanvas.shootoutMode"));
        assertEquals(99, e.getInt("GameCanvas.matchPeriod"));
        assertEquals("no tutorial before a shoot-out", 0, e.getInt("GameCanvas.gameType"));
        assertEquals(8, e.getInt("GameState.gameScreen"));
        int kicks = playShootOut();
        checkShootOutEnd(0, 0, kicks);
        e.key(Emulator.SELECT);
        assertTrue(e.awaitMenu(101, 100));
        e.stop();
    }

    @Test
    public void afterFiveKicksEachTheShootOutGoesOnUntilOneSideLeadsAfterEqualKicks() throws Exception {
        e = Emulator.start();
        // Each case writes kicks and goals directly and asks decided: {3, 3, 3, 0} is decided
        // because away, with two kicks left, reaches at most 2; {3, 2, 3, 0} is not, because away
        // still has three and could level at 3; after five each, {6, 6, 5, 4} is decided while {7,
        // 6, 6, 5} waits for away's kick.
        int[][] cases = {
            // home kicks, away kicks, home goals, away goals, decided
            {3, 3, 3, 0, 1}, {3, 2, 3, 0, 0}, {4, 3, 4, 0, 1}, {5, 5, 4, 4, 0}, {5, 4, 4, 3, 0},
            {5, 5, 4, 3, 1}, {6, 5, 5, 4, 0}, {6, 6, 5, 4, 1}, {6, 6, 5, 5, 0}, {7, 6, 6, 5, 0}};
        for (int[] c : cases) {
            int[] kicks = (int[]) e.get("PenaltyMode.kicks");
            int[] goals = (int[]) e.get("PenaltyMode.goals");
            kicks[0] = c[0];
            kicks[1] = c[1];
            goals[0] = c[2];
            goals[1] = c[3];
            assertEquals(java.util.Arrays.toString(c), c[4] == 1, e.call("PenaltyMode", "decided"));
        }
        e.stop();
    }
}
