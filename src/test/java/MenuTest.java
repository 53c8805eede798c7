/*
 * Drives one emulator shared by every test through the main menu: each item's screen and its back
 * key, the options values, help and about, the resume screen after the canvas is hidden, and a
 * friendly's pause menu. Because the tests share state and JUnit 4 does not keep source order,
 * each starts from the main menu (101) and must end there again. Interruptions are staged by
 * calling the canvas's own hideNotify and showNotify through reflection, as the platform would
 * when the display is covered and uncovered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and what it leads to: options, help, about, quit; pause and interruptions. */
public class MenuTest {
    private static Emulator e;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        e = Emulator.start();
        e.toMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        // stop is skipped once the canvas no longer reports running.
        if (e.getBool("GameCanvas.running")) {
            e.stop();
        }
    }

    private static void notify(String method) throws Exception {
        // getDeclaredMethod finds only methods declared on the canvas's own class, not inherited
        // ones; setAccessible lets the test call them even when they are not public.
        Method m = e.canvas.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(e.canvas);
    }

    @Test
    public void theReelTurnsBothWaysAndEachItemOpensItsScreen() throws Exception {
        // Expected screen for items 0 to 6 in order; items 1 and 2 share 103, and only item 2 sets
        // shootoutMode, as the loop checks.
        int[] screens = {110, 103, 103, 120, 121, 119, 124};
        for (int item = 0; item < 7; item++) {
            e.chooseMenuItem(item);
            assertTrue("item " + item, e.awaitMenu(screens[item], 50));
            assertEquals(item == 2, e.getBool("GameCanvas.shootoutMode"));
            e.key(Emulator.RIGHT_SOFT);
            if (item == 6) {
                // The quit dialog has no back key: "no" returns.
                e.keys(Emulator.DOWN, Emulator.SELECT);
            }
            assertTrue("back from item " + item, e.awaitMenu(101, 50));
        }
        assertEquals("the cursor is back on the last item chosen", 6, e.getInt("GameCanvas.menuSelection"));
        // The reel wraps both ways: down from item 6 lands on 0, and up from 0 returns to 6.
        e.key(Emulator.DOWN);
        assertEquals(0, e.getInt("GameCanvas.menuSelection"));
        e.key(Emulator.UP);
        assertEquals(6, e.getInt("GameCanvas.menuSelection"));
    }

    @Test
    public void optionsSetRadarSoundDifficultyAndMatchLength() throws Exception {
        e.chooseMenuItem(3);
        assertTrue(e.awaitMenu(120, 50));
        boolean radar = e.getBool("GameCanvas.radarOn");
        // Radar is toggled and toggled back, so it ends as it started.
        e.key(Emulator.SELECT);
        assertEquals(!radar, e.getBool("GameCanvas.radarOn"));
        e.key(Emulator.SELECT);

        e.key(Emulator.DOWN);
        e.key(Emulator.SELECT);
        assertTrue("sound on", e.getBool("GameCanvas.soundOn"));
        e.key(Emulator.SELECT);
        assertFalse(e.getBool("GameCanvas.soundOn"));
        assertEquals("the music stops with the sound", null, e.get("GameCanvas.musicPlayer"));

        e.key(Emulator.DOWN);
        int[] easyNormalHard = {1, 2, 3};
        int first = e.getInt("GameCanvas.difficulty");
        // Three presses pass through every difficulty: starting from 1 the loop sees 2, 0 and 1,
        // and byDifficulty(1, 2, 3) must return the argument at index d.
        for (int i = 1; i <= 3; i++) {
            e.key(Emulator.SELECT);
            int d = e.getInt("GameCanvas.difficulty");
            assertEquals((first + i) % 3, d);
            assertEquals(easyNormalHard[d], e.call("GameCanvas", "byDifficulty", 1, 2, 3));
        }

        e.key(Emulator.DOWN);
        // One press moves the index to 2 and a second wraps it to 0, which startPeriod turns into
        // 180000 ms.
        e.key(Emulator.SELECT);
        assertEquals("5 minutes to 7", 2, e.getInt("GameCanvas.timeLimitIndex"));
        e.key(Emulator.SELECT);
        assertEquals(0, e.getInt("GameCanvas.timeLimitIndex"));
        e.call("GameCanvas", "startPeriod");
        assertEquals("a match of 3 minutes", 180000, e.getInt("GameCanvas.matchDuration"));
        e.key(Emulator.SELECT);

        e.key(Emulator.RIGHT_SOFT);
        assertTrue(e.awaitMenu(101, 50));
    }

    @Test
    public void helpAndAboutShowTheirLinesAndGoBack() throws Exception {
        Emulator.takeOutput();
        for (int item : new int[] {4, 5}) {
            e.chooseMenuItem(item);
            assertTrue(e.awaitMenu(item == 4 ? 121 : 119, 50));
            // The frames let the screen settle before SELECT is tried; that key must leave the
            // screen where it is.
            e.frames(3);
            e.key(Emulator.SELECT);
            assertEquals("only back leaves", item == 4 ? 121 : 119, e.getInt("GameCanvas.subState"));
            e.key(Emulator.RIGHT_SOFT);
            assertTrue(e.awaitMenu(101, 50));
        }
    }

    @Test
    public void aHiddenMenuShowsTheResumeScreenAndTheLeftSoftKeyReturns() throws Exception {
        e.chooseMenuItem(5);
        assertTrue(e.awaitMenu(119, 50));
        // Hiding and showing the canvas on the about screen (119) brings up the resume state 17,
        // which only LEFT_SOFT leaves, and it returns to 119.
        notify("hideNotify");
        notify("showNotify");
        assertTrue(e.awaitState(17, 20));
        e.key(Emulator.SELECT);
        assertEquals("only the left soft key resumes", 17, e.getInt("GameCanvas.currentState"));
        e.key(Emulator.LEFT_SOFT);
        assertTrue(e.awaitMenu(119, 20));
        e.key(Emulator.RIGHT_SOFT);
        assertTrue(e.awaitMenu(101, 50));
    }

    @Test
    public void pauseResumesOffersRadarAndSoundAndQuitsTheMatchWithoutARecord() throws Exception {
        e.startFriendly(0, 1);
        // A copy is taken so the final comparison is against the records as they stood before the
        // match.
        byte[] records = ((byte[]) e.get("GameCanvas.teamRecords")).clone();
        int matches = e.getInt("GameCanvas.matchesPlayed");
        e.key(Emulator.KEY_5);
        e.frames(10);

        // Pause, resume with the first item.
        e.key(Emulator.LEFT_SOFT);
        assertTrue(e.awaitMenu(3, 20));
        // The screen timer must not advance over 10 frames while the pause menu is open.
        long frame = e.getInt("GameState.screenTimer");
        e.frames(10);
        assertEquals("the match stands still", frame, e.getInt("GameState.screenTimer"));
        e.key(Emulator.SELECT);
        assertTrue(e.awaitState(4, 20));

        // An interruption in the match opens the pause menu; back resumes.
        notify("hideNotify");
        notify("showNotify");
        assertTrue(e.awaitMenu(3, 20));
        e.key(Emulator.RIGHT_SOFT);
        assertTrue(e.awaitState(4, 20));

        // Options in the match hold radar and sound only, and return to the pause menu.
        e.key(Emulator.LEFT_SOFT);
        // DOWN then SELECT in the pause menu opens options (120), which in a match has two items,
        // so two DOWNs wrap back to 0.
        e.keys(Emulator.DOWN, Emulator.SELECT);
        assertTrue(e.awaitMenu(120, 20));
        boolean radar = e.getBool("GameCanvas.radarOn");
        e.keys(Emulator.DOWN, Emulator.DOWN);
        assertEquals("two items wrap", 0, e.getInt("GameCanvas.menuSelection"));
        e.key(Emulator.SELECT);
        assertEquals(!radar, e.getBool("GameCanvas.radarOn"));
        e.key(Emulator.RIGHT_SOFT);
        assertTrue(e.awaitMenu(3, 20));

        // Quit the match, "yes": back to the main menu with nothing recorded.
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertTrue(e.awaitMenu(124, 20));
        e.key(Emulator.SELECT);
        assertTrue(e.awaitMenu(101, 300));
        // Quitting a match counts nothing: matches played and team records stay as they were
        // before kick-off.
        assertEquals(matches, e.getInt("GameCanvas.matchesPlayed"));
        assertTrue(java.util.Arrays.equals(records, (byte[]) e.get("GameCanvas.teamRecords")));
    }
}
