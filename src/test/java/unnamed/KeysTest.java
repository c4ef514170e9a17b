/*
 * Drives Constants.updateKeys without a device. It writes the static key fields the way the
 * canvas's key handlers do, then reads keyState after each tick. Each test starts with every field
 * cleared. The last test checks the key-code table of a Constants built with a null canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Constants.updateKeys turns the canvas's latched presses and releases into keyState. */
public class KeysTest {

    @Before
    public void noKeys() {
        // The fields are static, so each test must clear what the test before it left.
        Constants.keyState = Constants.keysDown = Constants.keysPrev = 0;
        Constants.pendingKey = Constants.heldKey = Constants.repeatCounter = 0;
        Constants.keyRepeatEnabled = false;
    }

    /** What the canvas does on keyPressed and keyReleased. */
    private static void press(int bit) {
        // Mirrors keyPressed: the bit is latched in keysDown and becomes the pending key.
        Constants.pendingKey = bit;
        Constants.keysDown |= bit;
    }

    private static void release(int bit) {
        // Mirrors keyReleased: the bit goes to keysPrev and the repeat count restarts, so a press
        // and a release before one tick still show the key for that tick.
        Constants.keysPrev |= bit;
        Constants.pendingKey = 0;
        Constants.repeatCounter = 0;
    }

    @Test
    public void aPressAndReleaseInOneTickIsSeenOnceAndAHeldKeyUntilItsRelease() {
        press(4);
        release(4);
        Constants.updateKeys();
        assertEquals(4, Constants.keyState);
        Constants.updateKeys();
        assertEquals(0, Constants.keyState);

        press(8);
        Constants.updateKeys();
        // Two ticks with no release, and the held key is still in keyState.
        Constants.updateKeys();
        assertEquals(8, Constants.keyState);
        release(8);
        Constants.updateKeys();
        assertEquals(0, Constants.keyState);
    }

    @Test
    public void aHeldKeyRepeatsOnceAfterAChangeOfKeyButFireDoesNot() {
        Constants.keyRepeatEnabled = true;
        press(4);
        int[] seen = new int[5];
        for (int tick = 0; tick < seen.length; ++tick) {
            Constants.updateKeys();
            seen[tick] = Constants.keyState & 4;
        }
        // With repeat on, a held key shows on the first tick, drops out for two ticks, then shows
        // on every tick.
        assertEquals("[4, 0, 0, 4, 4]", java.util.Arrays.toString(seen));

        press(8);
        Constants.updateKeys();
        assertEquals(8, Constants.keyState);

        noKeys();
        Constants.keyRepeatEnabled = true;
        // 65536 is the FIRE bit, as the table below maps -5. After five ticks it is not in
        // keyState, so fire does not repeat.
        press(65536);
        for (int tick = 0; tick < 5; ++tick) {
            Constants.updateKeys();
        }
        assertEquals(0, Constants.keyState);
    }

    @Test
    public void deviceKeyCodesMapToTheirBits() {
        Constants keys = new Constants(null);
        // Arrows and soft keys come as negative codes, digits as their characters. A digit n maps
        // to 16 << n, so '5' gives 512 and '9' gives 8192. The codes 42 and -8 map to no bit.
        int[] codes = { -1, -2, -3, -4, -5, -6, -7, '0', '5', '9', 42, -8 };
        int[] bits = { 1, 2, 4, 8, 65536, 131072, 262144, 16, 512, 8192, 0, 0 };
        for (int i = 0; i < codes.length; ++i) {
            assertEquals("key code " + codes[i], bits[i], keys.keyCodeToBit(codes[i]));
        }
    }
}
