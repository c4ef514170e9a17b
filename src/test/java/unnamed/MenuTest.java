/*
 * Runs the whole game in the emulator and drives it only through key presses and host calls. It
 * reads the state of the window on screen by reflection. Every test starts from the main menu,
 * window 2, and the game is destroyed after the test unless the test has already ended it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu windows and the actions they send to GameCanvas.handleKey, in the running game. */
public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        startToMenu();
        // FIRE leaves the first window for the main menu.
        press(FIRE);
        assertEquals(2, field(panel(), "windowId"));
    }

    @After
    public void quit() throws Exception {
        // Destroys only the game this test started, and only while the MIDlet still holds its
        // game; the exit tests have already ended it.
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == midlet && field(midlet, "game") != null) {
            host().destroyApp(true);
        }
    }

    private int selected() throws Exception {
        return (Integer) field(panel(), "selectedLine");
    }

    private int cycle(int row) throws Exception {
        // Position 0 of a cycle row is its current step, read from the running game's own copy of
        // the table.
        return ((int[][]) get("cycleTable"))[row][0];
    }

    @Test
    public void choiceCursorWrapsBothWaysAndFireRunsTheLine() throws Exception {
        // The saved-game line is hidden, so the list runs from "start" (0) to "exit" (4).
        assertEquals(0, selected());
        // UP from the first line wraps to the last, and DOWN from there wraps back to the first.
        press(UP);
        assertEquals(4, selected());
        press(DOWN);
        assertEquals(0, selected());
        press(DOWN);
        press(DOWN);
        // Two steps down and FIRE run the line whose action shows window 12.
        press(FIRE);
        assertEquals(12, field(panel(), "windowId"));
    }

    @Test
    public void musicCycleStepsBothWaysAndIsUndoneWhenItsCallbackRefuses() throws Exception {
        press(DOWN);
        assertTrue((Boolean) get("MidiPlayer", "enabled"));
        // RIGHT steps to position 1, and handleKey action 8 turns the music off; LEFT steps back
        // and turns it on again.
        press(RIGHT);
        assertEquals(1, cycle(1));
        assertFalse((Boolean) get("MidiPlayer", "enabled"));
        press(LEFT);
        assertEquals(0, cycle(1));
        assertTrue((Boolean) get("MidiPlayer", "enabled"));
        // LEFT from position 0 wraps to position 1, the last of this two-value row.
        press(LEFT);
        assertEquals(1, cycle(1));
        set("GameCanvas", "midi", null);
        // With midi null, action 8 returns false, so the step is undone and the position stays at
        // 1.
        press(RIGHT);
        assertEquals(1, cycle(1));
    }

    @Test
    public void helpTextScrollsPageByPageAndStopsOnItsLastPage() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Object help = panel();
        // bottomScrollLine is the last line the page can scroll to.
        int last = (Integer) field(help, "bottomScrollLine");
        assertTrue(last > 0);
        press(DOWN);
        assertEquals(1, field(help, "pageLine"));
        // The two extra presses show that the page stops on its last line instead of wrapping.
        for (int i = 0; i < last + 2; ++i) {
            press(DOWN);
        }
        assertEquals(last, field(help, "pageLine"));
        press(UP);
        assertEquals(last - 1, field(help, "pageLine"));
        // The right soft key of the help window runs its header's action: back to the main menu.
        press(RIGHT_SOFT);
        assertEquals(2, field(panel(), "windowId"));
    }

    @Test
    public void playScreenIsEnteredFromTheMenuAndLeftBackToIt() throws Exception {
        // FIRE on the first line sends action 3: state 5, play window 19 and track 1.
        press(FIRE);
        assertEquals(5, get("state"));
        assertEquals(19, field(panel(), "windowId"));
        assertEquals(1, get("MidiPlayer", "currentTrack"));
        // The right soft key sends action 4: back to state 2, window 2 and track 0.
        press(RIGHT_SOFT);
        assertEquals(2, get("state"));
        assertEquals(2, field(panel(), "windowId"));
        assertEquals(0, get("MidiPlayer", "currentTrack"));
    }

    @Test
    public void hidingPausesAndTheRightSoftKeyResumesWithTheStatesTrack() throws Exception {
        press(FIRE);
        // The host's pauseApp pauses the game, as a phone does when it hides it.
        host().pauseApp();
        assertTrue((Boolean) field(get("GameCanvas2", "game"), "paused"));
        set("MidiPlayer", "currentTrack", -1);
        // currentTrack is now -1, so the resume below must choose the track again. FIRE while
        // paused changes nothing.
        press(FIRE);
        assertEquals(19, field(panel(), "windowId"));
        assertTrue((Boolean) field(get("GameCanvas2", "game"), "paused"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) field(get("GameCanvas2", "game"), "paused"));
        // Resuming plays track 1, the track of state 5.
        assertEquals(1, get("MidiPlayer", "currentTrack"));
        assertEquals(5, get("state"));
    }

    @Test
    public void exitPromptCancelsWithTheRightSoftKeyAndConfirmsWithTheLeft() throws Exception {
        // UP from the first line wraps to the exit line, whose action 5 sets showExitPrompt.
        press(UP);
        press(FIRE);
        Object game = get("GameCanvas2", "game");
        assertTrue((Boolean) field(game, "showExitPrompt"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) field(game, "showExitPrompt"));
        assertTrue((Boolean) get("running"));
        press(FIRE);
        assertTrue((Boolean) field(game, "showExitPrompt"));
        // Without a player the prompt still ends the game.
        set("GameCanvas", "midi", null);
        // LEFT_SOFT confirms: the loop stops with exitCode 2, and the current MIDlet is then no
        // longer this one.
        press(LEFT_SOFT);
        assertFalse((Boolean) get("running"));
        assertEquals(2, get("exitCode"));
        assertTrue(waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 3000));
    }

    @Test
    public void moreGamesQuitsThroughDestroyAppWithTheRightSoftKeyWithoutAPlayerToo() throws Exception {
        set("GameCanvas", "midi", null);
        // Two UPs reach the more-games line. Its right soft key stops the loop with exitCode 0,
        // which destroys the MIDlet, so its game field becomes null.
        press(UP);
        press(UP);
        press(FIRE);
        Object game = get("GameCanvas2", "game");
        assertTrue((Boolean) field(game, "showMoreGames"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get("running"));
        assertEquals(0, get("exitCode"));
        assertTrue(waitFor(() -> field(midlet, "game") == null, 3000));
    }
}
