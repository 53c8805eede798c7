/*
 * Ends the game in two ways and checks that the canvas stops running: through the main menu's quit
 * item after answering the sound prompt with on, and through a match's pause menu. After the final
 * SELECT both tests sleep in real time rather than stepping frames, then read the running flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game: from the main menu, and from a match's pause menu; the sound prompt. */
public class QuitTest {
    @Test
    public void soundOnAtThePromptThenQuitFromTheMainMenu() throws Exception {
        Emulator e = Emulator.start();
        assertTrue(e.awaitState(9, 3000));
        // UP then SELECT at the sound prompt (state 9) chooses on; the second test keeps the
        // default, off.
        e.keys(Emulator.UP, Emulator.SELECT);
        assertTrue(e.getBool("GameCanvas.soundOn"));
        assertTrue(e.awaitState(8, 3000));
        e.set("GameCanvas.cupStatus", 4);
        Thread.sleep(1100);
        e.key(Emulator.KEY_5);
        assertTrue(e.awaitMenu(101, 300));
        assertEquals("the menu music", 11, e.getInt("GameCanvas.currentSound"));
        e.chooseMenuItem(6);
        assertTrue(e.awaitMenu(124, 50));
        e.press(Emulator.SELECT);
        Thread.sleep(500);
        assertFalse(e.getBool("GameCanvas.running"));
        assertEquals(null, e.get("FOOTBALL2009.gameScreen"));
    }

    @Test
    public void quitGameFromThePauseMenuEndsTheMidlet() throws Exception {
        Emulator e = Emulator.start();
        e.toMainMenu();
        assertFalse("the sound prompt's default is off", e.getBool("GameCanvas.soundOn"));
        e.startFriendly(0, 1);
        e.key(Emulator.LEFT_SOFT);
        assertTrue(e.awaitMenu(3, 20));
        e.keys(Emulator.UP, Emulator.SELECT);
        assertTrue(e.awaitMenu(124, 20));
        e.press(Emulator.SELECT);
        Thread.sleep(500);
        assertFalse(e.getBool("GameCanvas.running"));
    }
}
