/*
 * Runs the game under the emulator with file-backed record stores and checks how it keeps its
 * settings in the store "JT". The checks cover the record count after a first run, values that
 * survive a restart, a store of the wrong size being rebuilt, and a saved game enabling a menu
 * line. Each test starts with startToMenu and ends with quit. quit destroys the app and waits for
 * the midlet's game field to turn null, so a run's writes are done before the store is opened
 * again. The second and third tests first run the game once so the store exists before they
 * rewrite it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The settings kept in the record store "JT", on disk as in MicroEmulator's window. */
public class SettingsTest {

    /**
     * Opens with create set to false, so it throws if the game has not made the store yet. The
     * store is closed again before the count is returned.
     */
    private static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("JT", false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    /**
     * Row 1, column 0 of the game's cycleTable. The tests read it as the music setting: 0 on a
     * fresh store and 1 after the menu presses.
     */
    private static int music() throws Exception {
        return ((int[][]) get("cycleTable"))[1][0];
    }

    private static void quit() throws Exception {
        host().destroyApp(true);
        // Waits at most 3000 ms. Asserting the result makes a hung shutdown fail this test instead
        // of disturbing the next start.
        assertTrue(waitFor(() -> field(midlet, "game") == null, 3000));
    }

    /**
     * Recursive, so each directory is emptied before its own delete. listFiles gives null for a
     * plain file, which ends the recursion. The root directory itself is kept.
     */
    private static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            deleteStores(files[i]);
            files[i].delete();
        }
    }

    @Test
    public void aFirstRunCreatesTheRecordsAndTheNextStartReadsBackWhatItSaved() throws Exception {
        // Wipes the emulator's home folder so this run begins with no store, and the game has to
        // create all 31 records itself.
        deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
        startToMenu("--rms", "file");
        assertEquals(31, records());
        assertEquals(0, music());
        // From the menu, FIRE, DOWN and RIGHT turn the setting read by music() from 0 to 1.
        press(FIRE);
        press(DOWN);
        press(RIGHT);
        assertEquals(1, music());
        set("GameCanvas", "score", 1234);
        quit();

        startToMenu("--rms", "file");
        assertEquals(1, music());
        // After the restart, the saved setting 1 leaves MidiPlayer disabled.
        assertFalse((Boolean) get("MidiPlayer", "enabled"));
        assertEquals(1234, get("score"));
        quit();
    }

    @Test
    public void aStoreWithAnotherRecordCountIsReplaced() throws Exception {
        startToMenu("--rms", "file");
        quit();
        // Replaces the game's 31-record store with one of 5 records, each the four bytes 0, 0, 0,
        // 1.
        RecordStore.deleteRecordStore("JT");
        RecordStore store = RecordStore.openRecordStore("JT", true);
        for (int i = 0; i < 5; ++i) {
            store.addRecord(new byte[] { 0, 0, 0, 1 }, 0, 4);
        }
        store.closeRecordStore();

        startToMenu("--rms", "file");
        // The count differs from 31, so the game writes fresh defaults: music and lookupKey are
        // back to 0.
        assertEquals(31, records());
        assertEquals(0, music());
        assertEquals(0, get("lookupKey"));
        quit();
    }

    @Test
    public void aSavedGameThatCanGoOnShowsItsHiddenMenuLine() throws Exception {
        startToMenu("--rms", "file");
        quit();
        RecordStore store = RecordStore.openRecordStore("JT", false);
        // Records 1, 2 and 4: lookupKey 3, three lives, the saved-game flag.
        store.setRecord(1, new byte[] { 0, 0, 0, 3 }, 0, 4);
        store.setRecord(2, new byte[] { 0, 0, 0, 3 }, 0, 4);
        store.setRecord(4, new byte[] { 0, 0, 0, 1 }, 0, 4);
        store.closeRecordStore();

        startToMenu("--rms", "file");
        // With those records, entry 0 of optionEnabled becomes 1 on the restart.
        assertEquals(1, ((int[]) get("optionEnabled"))[0]);
        press(FIRE);
        // The first FIRE lands on choice 5, the line the saved game revealed. The second FIRE
        // takes the game to state 5.
        assertEquals(5, field(panel(), "lastChoice"));
        press(FIRE);
        assertEquals(5, get("state"));
        quit();
    }
}
