/*
 * Starts the game under the emulator and checks the state once splash and loading reach the menu:
 * window 1 active, sprites 80 and 90 and the text font loaded, splashIndex at 2 and the game
 * running. The second test starts without going to the menu and sets entry 9 of metricsTable row 0
 * to 1 before calling toMenu. It then expects the first window's line height to be sprite 86's
 * height plus 10. After each test the app is destroyed, so the next test starts fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void quit() throws Exception {
        Emulator.host().destroyApp(true);
    }

    @Test
    public void startsThroughSplashAndLoadingIntoTheFirstWindow() throws Exception {
        Emulator.startToMenu();
        Object panel = Emulator.panel();
        assertEquals(1, Emulator.field(panel, "windowId"));
        assertEquals(true, Emulator.field(panel, "active"));
        Object[] sprites = (Object[]) Emulator.get("sprites");
        assertNotNull(sprites[80]);
        assertNotNull(sprites[90]);
        Object font = Emulator.get("Constants", "textFont");
        assertEquals(true, Emulator.field(font, "loaded"));
        assertEquals(2, Emulator.get("splashIndex"));
        assertTrue((Boolean) Emulator.get("running"));
    }

    @Test
    public void theFirstWindowOpensWithTheGlyphFontsLineHeight() throws Exception {
        Emulator.start(240, 320);
        ((int[][]) Emulator.get("metricsTable"))[0][9] = 1;
        Emulator.toMenu();
        Object[] sprites = (Object[]) Emulator.get("sprites");
        assertEquals((Integer) Emulator.field(sprites[86], "height") + 10, Emulator.field(Emulator.panel(), "lineHeight"));
    }
}
