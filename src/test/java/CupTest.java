/*
 * Plays World Cups through Emulator and checks the standings cards, the knock-out bracket and the
 * saved cup against the scores the test forces. Each match goes through the helpers in order:
 * newCup once per cup, then toMatch and decide for every match. Standings are read as one byte
 * card per team: points at index 1, then three counts that sum to the matches played, then a
 * signed goal difference in bytes 5 and 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The World Cup: groups, tables, the knock-out bracket and the end; continuing a saved cup. */
public class CupTest {
    private Emulator e;

    private byte[][] cards() throws Exception {
        return (byte[][]) e.get("GameCanvas.standings");
    }

    /**
     * Joins the two bytes big-endian and casts to short so the sign survives: 0xFF and 0xFE give
     * -2.
     */
    private static int goalDifference(byte[] card) {
        return (short) ((card[5] & 0xFF) << 8 | card[6] & 0xFF);
    }

    /** From 111 through the table or fixtures, kits and pitch into the match. */
    private void toMatch() throws Exception {
        // Either the group table (114) or the fixtures (116) comes up first. The table is stepped
        // past with one select.
        assertTrue(e.await(50, () -> e.getInt("GameCanvas.subState") == 114 || e.getInt("GameCanvas.subState") == 116));
        if (e.getInt("GameCanvas.subState") == 114) {
            assertEquals("the table opens on the user's group", e.getInt("GameCanvas.userTeam") / 4, e.getInt("GameCanvas.menuSelection"));
            e.key(Emulator.SELECT);
        }
        assertTrue(e.awaitMenu(116, 50));
        // Three selects pass the fixtures, kits and pitch screens. The match state 4 may take up
        // to 1500 frames to arrive.
        e.keys(Emulator.SELECT, Emulator.SELECT, Emulator.SELECT);
        assertTrue(e.awaitState(4, 1500));
        e.skipTutorial();
    }

    /** A new cup from the main menu, with the user's team picked. */
    private void newCup(int team) throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.chooseMenuItem(0);
        assertTrue(e.awaitMenu(110, 50));
        e.key(Emulator.SELECT);
        assertTrue(e.awaitMenu(103, 50));
        e.pickTeam(team);
    }

    /** The test decides the match: home goals to away goals, then the clock is run out. */
    private void decide(int home, int away) throws Exception {
        e.awaitKickOff();
        while (e.getInt("GameCanvas.currentState") == 4) {
            // When side 0 waits at the kick-off (screen 2, sub-screen 3), KEY_5 takes it.
            if (e.getInt("GameState.gameScreen") == 2 && e.getInt("GameState.subScreen") == 3 && e.getInt("GameState.activeSide") == 0) {
                e.key(Emulator.KEY_5);
            }
            // The scores are set again on every pass, so any goal scored meanwhile is undone. The
            // ball's x is set to 0 before the clock jumps 10,000,000 ms.
            e.set("GameState.homeTeam.score", home);
            e.set("GameState.awayTeam.score", away);
            e.set("GameState.ball.posX", 0);
            e.fastForward(10000000);
            e.frames(5);
        }
        // Once the match state ends, menu 106 must appear within 1500 frames, and one select
        // leaves it.
        assertTrue(e.awaitMenu(106, 1500));
        e.key(Emulator.SELECT);
    }

    @Test
    public void aCupFromTheGroupsThroughTheKnockOutRoundsToTheEnd() throws Exception {
        newCup(24);
        int user = e.getInt("GameCanvas.userTeam");
        assertEquals(24, user);
        for (int round = 0; round < 3; round++) {
            toMatch();
            assertEquals(round, e.getInt("GameCanvas.roundIndex"));
            // The group wins are 2-0, 3-0 and 4-0.
            decide(2 + round, 0);
            assertTrue(e.awaitMenu(115, 50));
            byte[] card = cards()[user];
            assertEquals("points", 3 * (round + 1), card[1]);
            assertEquals("wins", round + 1, card[2]);
            // The expected value is the sum of 2 + r over the rounds so far: after round 2 it is
            // 2·3 + 3 = 9, which is 2 + 3 + 4.
            assertEquals("goal difference", 2 * (round + 1) + round * (round + 1) / 2, goalDifference(card));
            // Every other group played its round too: each card has played round + 1 matches.
            for (int c = 0; c < 32; c++) {
                assertEquals(round + 1, cards()[c][2] + cards()[c][3] + cards()[c][4]);
            }
            e.key(Emulator.SELECT);
        }
        // Group stage over: the bracket, with the user's team through as its group's winner.
        assertTrue(e.awaitMenu(126, 50));
        byte[] owners = (byte[]) e.get("GameCanvas.bracket");
        // Group user/4 puts its winner at bracket slot group*2. For team 24 that is group 6, slot
        // 12.
        assertEquals(user, owners[user / 4 * 2]);
        e.key(Emulator.SELECT);
        for (int round = 3; round < 7; round++) {
            assertTrue(e.awaitMenu(116, 50));
            int opponent = e.getInt("GameCanvas.teamIds.1");
            assertTrue("extra time and penalties from the last 16", e.getBool("GameCanvas.extraTimeOnDraw") && e.getBool("GameCanvas.penaltiesOnDraw"));
            toMatch();
            decide(1, 0);
            assertTrue(e.awaitMenu(115, 50));
            owners = (byte[]) e.get("GameCanvas.bracket");
            byte[] offsets = (byte[]) e.get("GameCanvas.roundOffsets");
            boolean through = false;
            // Round r leaves 1 << (6 - r) winners, stored from offsets[r - 2]: eight after round 3
            // and one after the final in round 6.
            for (int i = 0; i < 1 << (6 - round); i++) {
                through |= owners[offsets[round - 2] + i] == user;
                assertTrue(owners[offsets[round - 2] + i] != opponent);
            }
            assertTrue("through to the next round", through);
            e.key(Emulator.SELECT);
        }
        // Final won: the cup ends and the menu returns; the record is written back.
        assertTrue(e.awaitMenu(101, 100));
        assertEquals(0, e.getInt("GameCanvas.roundIndex"));
        // Three group wins and four knock-out wins. The records hold three bytes per team, wins
        // first.
        assertEquals("seven wins recorded", 7, ((byte[]) e.get("GameCanvas.teamRecords"))[3 * user]);
        e.stop();
    }

    @Test
    public void groupsRankByPointsThenGoalDifferenceAndPairWinnersWithTheNextGroupsRunnersUp() throws Exception {
        newCup(0);
        toMatch();
        decide(1, 0);
        // The other matches of rounds 1 and 2 are simulated: the test plays them as the menu does.
        e.set("GameState.homeTeam.score", 1);
        for (int round = 1; round < 3; round++) {
            e.set("GameCanvas.roundIndex", round);
            e.call("GameCanvas", "playCupRound");
        }
        byte[][] cards = cards();
        byte[] owners = (byte[]) e.get("GameCanvas.bracket");
        for (int g = 0; g < 8; g++) {
            Integer[] order = {4 * g, 4 * g + 1, 4 * g + 2, 4 * g + 3};
            java.util.Arrays.sort(order, (a, b) -> cards[a][1] != cards[b][1] ? cards[b][1] - cards[a][1]
                    : goalDifference(cards[b]) - goalDifference(cards[a]));
            // In the test's layout each pair of groups fills a block of four slots. For g = 0 the
            // winner is at slot 0 and the runner-up at 3; for g = 1 the winner is at 2 and the
            // runner-up at 1.
            byte winner = owners[(g / 2) * 4 + (g % 2) * 2];
            byte runnerUp = owners[(g / 2) * 4 + (1 - g % 2) * 2 + 1];
            int second = order[1], third = order[2];
            // When second and third tie on points and goal difference the test cannot tell which
            // goes through, so the runner-up is then not checked.
            boolean fullTie = cards[second][1] == cards[third][1] && goalDifference(cards[second]) == goalDifference(cards[third]);
            // A winner other than the sorted first must tie it on both points and goal difference.
            assertTrue("group " + g, winner == order[0] || cards[winner][1] == cards[order[0]][1]
                    && goalDifference(cards[winner]) == goalDifference(cards[order[0]]));
            assertEquals("group " + g + " winner's points", cards[order[0]][1], cards[winner][1]);
            if (!fullTie) {
                // A tie at the top may swap the first two, putting the sorted first in the
                // runner-up's slot.
                assertTrue("group " + g + " runner-up", runnerUp == second || runnerUp == order[0] && winner == second);
            }
        }
        e.stop();
    }

    @Test
    public void aSavedCupContinuesAfterARestartAndWithoutASaveNothingStarts() throws Exception {
        // File record stores persist under the home directory, so they are removed before and
        // after the test to start without a save.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        deleteAll(stores);
        e = Emulator.start("file");
        e.toMainMenu();
        e.chooseMenuItem(0);
        assertTrue(e.awaitMenu(110, 50));
        // No save yet: "continue" starts nothing.
        e.keys(Emulator.DOWN, Emulator.SELECT);
        assertEquals(110, e.getInt("GameCanvas.subState"));
        e.keys(Emulator.UP, Emulator.SELECT);
        assertTrue(e.awaitMenu(103, 50));
        e.pickTeam(13);
        toMatch();
        decide(3, 1);
        assertTrue(e.awaitMenu(115, 50));
        byte[] points = new byte[32];
        for (int c = 0; c < 32; c++) {
            points[c] = cards()[c][1];
        }
        e.stop();

        e = Emulator.start("file");
        e.toMainMenu();
        e.chooseMenuItem(0);
        assertTrue(e.awaitMenu(110, 50));
        e.keys(Emulator.DOWN, Emulator.SELECT);
        toMatch();
        assertEquals(1, e.getInt("GameCanvas.roundIndex"));
        assertEquals(13, e.getInt("GameCanvas.userTeam"));
        // Team 13 is in group 3 (teams 12 to 15), and its second-round opponent is 15.
        assertEquals("the second opponent of the group", 15, e.getInt("GameCanvas.teamIds.1"));
        for (int c = 0; c < 32; c++) {
            assertEquals(points[c], cards()[c][1]);
        }
        e.stop();
        deleteAll(stores);
    }

    private static void deleteAll(File f) {
        // listFiles gives null for a plain file or a missing path, so only directories recurse.
        // Each directory is emptied before it is deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
