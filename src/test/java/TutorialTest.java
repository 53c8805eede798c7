/*
 * Drives the game in an emulator from the main menu through team picking into a first match, which
 * runs with gameType 6 as the tutorial, and checks that the tutorial can be walked to its end or
 * skipped into the real match. toTutorial sets the shared emulator that read and untilDone poll,
 * so each test calls it first. read waits for one numbered overlay text and dismisses it.
 * untilDone repeats a drill until text 168 appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial that a first match starts with: walked to its end, and skipped. */
public class TutorialTest {
    /**
     * Set only by toTutorial; read and untilDone use it without a null check.
     */
    private Emulator e;

    private void toTutorial() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
        e.chooseMenuItem(1);
        assertTrue(e.awaitMenu(103, 50));
        e.pickTeamsAndStart(0, 1);
        assertEquals("a first match starts as the tutorial", 6, e.getInt("GameCanvas.gameType"));
        assertTrue(e.await(300, () -> e.getBool("GameState.overlayShown")));
        assertEquals(158, e.getInt("GameState.tutorialText"));
    }

    /** Waits for the overlay with text, reads it, and closes it with "5" (the next text may follow at once). */
    private void read(int text) throws Exception {
        assertTrue("text " + text, e.await(300, () -> e.getBool("GameState.overlayShown") && e.getInt("GameState.tutorialText") == text));
        // A changed overlayMinFrame counts as closed, since the next text can be shown at once and
        // the overlay then never turns off.
        Object shownAt = e.get("GameState.overlayMinFrame");
        e.frames(15);
        e.key(Emulator.SELECT);
        assertTrue(e.await(20, () -> !e.getBool("GameState.overlayShown") || !e.get("GameState.overlayMinFrame").equals(shownAt)));
    }

    /** Repeats an attempt until the drill's success text shows, reading "再试一次" between tries. */
    private void untilDone(Emulator.Condition attempt) throws Exception {
        // After 30 failed attempts the loop ends and the AssertionError below fails the test.
        for (int tries = 0; tries < 30; tries++) {
            attempt.holds();
            assertTrue(e.await(600, () -> e.getBool("GameState.overlayShown")));
            int text = e.getInt("GameState.tutorialText");
            if (text == 168) {
                read(168);
                return;
            }
            // On failure the drill shows 167 and then a further text, whose number is read back
            // from the game rather than fixed.
            read(167);
            read(e.getInt("GameState.tutorialText"));
        }
        throw new AssertionError("the drill was never done");
    }

    @Test
    public void theTutorialWalksThroughEveryDrillToItsEndAndThenTheMatch() throws Exception {
        toTutorial();
        read(158);
        read(160);
        e.key(Emulator.KEY_5);
        read(168);
        read(161);
        e.hold('h', 30);
        read(168);
        read(162);
        // A quick second press of the same direction sprints.
        e.hold('h', 1);
        e.hold('h', 20);
        read(168);
        read(163);
        e.key(Emulator.KEY_5);
        read(168);
        read(170);
        read(164);
        read(171);
        untilDone(() -> {
            // The target goal's x is 135168 or -135168, depending on whether the home team is
            // flipped; y is 0.
            int goal = e.getBool("GameState.homeTeam.flipped") ? 135168 : -135168;
            e.hold(e.keyTowards(goal, 0), 4);
            e.hold(Emulator.KEY_0, 5);
            return true;
        });
        read(165);
        untilDone(() -> {
            // Presses 5 up to 200 times, stopping once an overlay shows.
            for (int i = 0; i < 200 && !e.getBool("GameState.overlayShown"); i++) {
                e.key(Emulator.KEY_5);
            }
            return true;
        });
        read(166);
        untilDone(() -> {
            for (int i = 0; i < 200 && !e.getBool("GameState.overlayShown"); i++) {
                int dx = e.getInt("GameState.ball.posX") - e.getInt("Control.activePlayer.posX");
                int dy = e.getInt("GameState.ball.posY") - e.getInt("Control.activePlayer.posY");
                // Acts only near the ball: dx 5000 and dy -3000 give 8000, under 9000, so it steps
                // towards the ball and presses 0; otherwise it waits one frame.
                if (Math.abs(dx) + Math.abs(dy) < 9000) {
                    e.hold(e.keyTowards(e.getInt("GameState.ball.posX"), e.getInt("GameState.ball.posY")), 1);
                    e.key(Emulator.KEY_0);
                } else {
                    e.frames(1);
                }
            }
            return true;
        });
        read(169);
        // The match counts as real when gameType is 0, currentState is 4 and gameScreen is 101.
        assertTrue("the real match follows", e.await(100, () -> e.getInt("GameCanvas.gameType") == 0
                && e.getInt("GameCanvas.currentState") == 4 && e.getInt("GameState.gameScreen") == 101));
        e.stop();
    }

    @Test
    public void theLeftSoftKeySkipsTheTutorialIntoTheMatch() throws Exception {
        toTutorial();
        e.key(Emulator.LEFT_SOFT);
        assertTrue(e.await(100, () -> e.getInt("GameCanvas.currentState") == 4 && e.getInt("GameState.gameScreen") == 101));
        assertEquals(0, e.getInt("GameCanvas.gameType"));
        assertEquals("the clock runs in the real match", 1, e.getInt("GameCanvas.matchPeriod"));
        e.stop();
    }
}
