import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLoadingAndIntroToThePurchaseScreen() throws Exception {
        Emulator.takeOutput();
        Emulator e = Emulator.start();
        e.bootToTitle();
        // The title ignores keys during its first second.
        Thread.sleep(1100);
        e.key(Emulator.KEY_5);
        assertTrue(e.awaitState(14, 500));
        assertEquals(0, e.getInt("GameCanvas.pauseTicks"));
        // What the boot loaded: the /bo strings and objects, the database and the sound bank.
        assertEquals(197, ((String[]) e.get("GameCanvas.texts")).length);
        assertEquals(30, e.getInt("Entity.entityCount"));
        assertTrue(e.get("GameCanvas.dataBlock") != null);
        String log = Emulator.takeOutput();
        assertTrue(log.contains("s_gameState16") && log.contains("s_gameState5") && log.contains("s_gameState13"));
        assertFalse(log, log.contains("Exception"));
        e.stop();
    }
}
