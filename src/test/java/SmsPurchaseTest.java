import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsPurchaseTest {
    @Test
    public void failedPurchaseKeepsTheGameLockedAndQuitDialogLeadsBackOrOut() throws Exception {
        Emulator e = Emulator.start();
        e.bootToTitle();
        Thread.sleep(1100);
        e.key(Emulator.KEY_5);
        assertTrue(e.awaitState(14, 500));

        // Confirm on the purchase text sends; the billing stand-in answers "failed".
        e.key(Emulator.LEFT_SOFT);
        assertEquals(3, e.getInt("GameCanvas.pauseTicks"));
        assertTrue(e.await(500, () -> e.getInt("GameCanvas.pauseTicks") == 5));
        e.key(Emulator.UP);
        assertTrue(e.awaitMenu(124, 50));

        // "No" goes back to the purchase screen, which starts over.
        e.keys(Emulator.DOWN, Emulator.SELECT);
        assertTrue(e.awaitState(14, 50));
        assertEquals(0, e.getInt("GameCanvas.pauseTicks"));
        assertEquals(0, e.getInt("GameCanvas.cupStatus"));
        e.call("GameCanvas", "loadRecord");
        assertEquals("nothing was saved as paid", 0, e.getInt("GameCanvas.cupStatus"));

        // "Back" on the purchase text opens the quit dialog; "yes" ends the MIDlet.
        e.key(Emulator.RIGHT_SOFT);
        assertTrue(e.awaitMenu(124, 50));
        e.press(Emulator.SELECT);
        Thread.sleep(500);
        assertFalse(e.getBool("GameCanvas.running"));
        assertEquals(null, e.get("FOOTBALL2009.gameScreen"));
    }
}
