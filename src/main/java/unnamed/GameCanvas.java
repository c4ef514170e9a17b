package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: its window data and the actions that its windows' choices, soft keys and option
 * cycles send to handleKey.
 */
public class GameCanvas extends GameRunner {

    public static GameDisplay runner;
    public static SpriteManager spriteManager;
    /** Off-screen buffer at the screen size; drawNumber draws on its Graphics. */
    public static Image buffer;
    public static Graphics bufferGraphics;
    /** Palette chunks of the type 2 resource entries. */
    public static byte[][] paletteChunks = new byte[2][];

    /** Window rows, by window number; see DialogBox.show for the 16 fields. */
    public static int[][] windowTable = new int[20][];
    static {
        // Only rows 1, 2, 12 and 19 are filled; every other row stays null.
        windowTable[1] = new int[] { 0, -1, -1, -1, 150, 0, 1, 2, 4, 1, -1, 0, 0, 0, 0, 0 };
        windowTable[2] = new int[] { 1, -1, -1, -1, 280, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0, 0 };
        windowTable[12] = new int[] { 2, -1, -1, -1, 250, 0, 1, 2, 1, -1, 3, 0, 0, 0, 0, 0 };
        windowTable[19] = new int[] { 3, -1, -1, -1, 150, 0, 4, 0, 4, 0, 4, 0, 0, 0, 0, 0 };
    }
    /**
     * Cursor inset, cursor offset, side margin, border width and height, padding across and down,
     * scroll bar offset, soft-key arrow margin, font mode.
     */
    public static int[][] metricsTable = { { 4, -18, 8, 8, 8, 6, 4, 12, 10, 0 } };
    /** Back, text, highlight and border colour of each sprite group. */
    public static int[][] colorTable = { { 0x000040, 0xFFFFFF, 0x0000FF, 0xFFFFFF } };
    /** Soft-key options: arrow frame, action and argument. */
    public static int[][] optionTable = { { 0, 99, 0 }, { 0, 1, 2 }, { 1, 5, 0 }, { 1, 9, 0 }, { 1, 4, 0 } };
    /** Option 0: a saved game can go on. */
    public static int[] optionEnabled = { 0 };
    /**
     * Option cycles: the position, then one value for each position. Row 1 is the music (texts 4
     * and 5); the position of every row is kept in the record store.
     */
    public static int[][] cycleTable = { { 0 }, { 0, 4, 5 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
    public static int topLimit;
    public static boolean fixedLayout;
    public static boolean canSkip;

    /** Runs in the MIDlet's constructor, before startApp. */
    public void start() {
        keyMap = new Constants(this);
        spriteManager = new SpriteManager();
        running = true;
    }

    /** Runs in the first startApp, once the canvas knows its size. */
    public static void loadResources() {
        screenWidth = canvas.width;
        screenHeight = canvas.height;
        topY = bottomY = screenHeight / 2;
        // Six clip rectangles; slot 0 is set to the whole screen.
        Sprite.initClipRects(6);
        Sprite.setClipRect(0, 0, 0, screenWidth, screenHeight);
        // Centred: on a 240-pixel-wide screen, (240 - 198) / 2 = 21.
        baseX = (screenWidth - 198) / 2;
        baseY = (screenHeight - 198) / 2;
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The column moves x and the row moves y; row 2, column 3 on 240 by 320 is at (21
                // + 66, 61 + 44) = (87, 105).
                anchorOffsets[row][col][0] = baseX + col * 22;
                anchorOffsets[row][col][1] = baseY + row * 22;
            }
        }
        spriteManager.loadConfig();
        // Set last, so no paint is drawn while the layout and config are still being set.
        ready = true;
    }

    /**
     * 1 shows window arg, 3 opens the play screen, 4 leaves it for the main menu, 5 asks before
     * exit, 6 shows more games and 8 sets the music from cycle row arg (position 0 is on). A cycle
     * callback gets its step in the high 16 bits of arg; false undoes the step.
     */
    public boolean handleKey(int action, int arg) {
        switch (action) {
            case 1:
                menuPanel.show(arg);
                break;
            case 3:
                changeState(5);
                if (midi != null) {
                    // Track 1 plays on the play screen; leaving it and turning music on go back to
                    // track 0.
                    midi.play(1, -1);
                }
                break;
            case 4:
                changeState(2);
                menuPanel.show(2);
                if (midi != null) {
                    midi.play(0, -1);
                }
                break;
            case 5:
                showExitPrompt = true;
                break;
            case 6:
                showMoreGames = true;
                break;
            case 8:
                // Without a player the music cannot be turned on or off.
                if (midi == null) {
                    // Returning false undoes the cycle step, so the shown setting keeps its old
                    // text.
                    return false;
                }
                // arg & 0xFFFF drops the step carried in the high 16 bits, leaving the cycle row
                // number.
                MidiPlayer.enabled = cycleTable[arg & 0xFFFF][0] == 0;
                if (MidiPlayer.enabled) {
                    midi.play(0, -1);
                } else {
                    midi.stop();
                }
                break;
        }
        // Actions not listed, such as 9 or 99 from optionTable, do nothing and still return true.
        return true;
    }
}
