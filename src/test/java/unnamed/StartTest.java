package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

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
}
