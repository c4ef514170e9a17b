/*
 * Checks that a 176 by 220 screen puts the canvas in screen mode 1 with its notice image. The game
 * stays in state 0 with the loop running until the right soft key ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class NarrowScreenTest {

    @Test
    public void narrowScreenShowsItsNoticeUntilTheRightSoftKeyEndsTheGame() throws Exception {
        start(176, 220);
        Object canvas = get("canvas");
        assertTrue(waitFor(() -> field(canvas, "screenMode").equals(1), 5000));
        assertNotNull(get("GameCanvas2", "narrowImage"));
        // The pause gives the loop time to run, to show that the state stays 0.
        Thread.sleep(300);
        assertEquals(0, get("state"));
        assertTrue((Boolean) get("running"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get("running"));
        assertTrue(waitFor(() -> field(midlet, "game") == null, 3000));
    }
}
