package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mellato.JewelTowers;

/**
 * State shared by the game (GameRunner, GameCanvas) and its sprite effects (SpriteManager). All of
 * it is static, so both objects and every class that reads GameCanvas.field see the same values.
 */
public class GameBase {

    // --- The MIDlet, its canvas and the game loop ---
    public static JewelTowers midlet;
    public static GameCanvas2 canvas;
    /** The loop in GameRunner.run goes on while running is set. */
    public static boolean running;
    /** Set between two updates; a paint is drawn only then. */
    public static boolean ready;
    public static boolean suspended;
    public static boolean shown;
    public static boolean active;
    public static boolean focused;
    public static boolean hidden;
    public static boolean ignoreKeys;
    public static boolean repaintQueued;
    /** 0 destroys the MIDlet when the loop ends; any other value opens PromoScreen with it. */
    public static int exitCode;
    public static Graphics screenGraphics;
    /** Maps device key codes to the key bits. */
    public static Constants keyMap;
    /** Nothing in this game opens a Menu; its two callers check for null. */
    public static Menu activeMenu;

    // --- States, splash and loading ---
    public static int state;
    public static boolean clearPending;
    /** The splash step shown; changeState(0) moves it on before loading the step's image. */
    public static int splashIndex = -1;
    /**
     * Image paths in step order; splashColors needs an entry at the same index for each step.
     */
    public static String[] splashSteps = { "/s0.png" };
    /** Background colour behind each splash step. */
    public static int[] splashColors = { 0xFFFFFF };
    public static Image splash;
    public static long splashTime;
    public static int loadStage;
    public static boolean inputReady;
    public static boolean introFinished;

    // --- Screen and layout ---
    public static int screenWidth;
    public static int screenHeight;
    /** Lower edge of the upper row and upper edge of the lower row of the layout. */
    public static int bottomY;
    /**
     * loadResources sets both to half the screen height, 160 on a 320-pixel screen, so the two
     * rows meet with no gap.
     */
    public static int topY;
    /** Screen positions set by initGame; window fields of -n read layout[n - 2]. */
    public static int[] layout = new int[24];
    public static boolean showHint;
    public static int hintY;
    public static int[] bgPair = new int[2];
    public static int leftBg;
    public static int rightBg;

    // --- Resources ---
    /** Sprites by the number their resource entry gives. */
    public static Sprite[] sprites = new Sprite[128];
    /** Every text of the game, GameText.texts once the first text entry is read. */
    public static StringBuffer[] textBuffers;
    /**
     * May stay null; handleKey checks it before every play or stop, and action 8 then refuses the
     * change.
     */
    public static MidiPlayer midi;
    public static boolean midiDisabled;

    // --- Menu windows ---
    public static DialogBox menuPanel;
    /** Sprite groups of the windows: corner, top, side, cursor, arrow, fill and background. */
    public static Sprite[][] menuFrames;
    /** Glyph sprites of the windows and of drawNumber. */
    public static Sprite[] optionSprites;
    public static Hashtable menuCache = new Hashtable();
    public static int[] menuIds = {};
    public static int[] menuCounts = {};

    // --- Board and score, kept in the record store ---
    /** Top-left corner of the 198-pixel board. */
    public static int baseX;
    /**
     * loadResources centres the board: on 240 by 320, baseX is 21 and baseY 61. A screen narrower
     * than 198 pixels makes baseX negative.
     */
    public static int baseY;
    /** Top-left corner of each 22-pixel cell of the board, as [row][column][x, y]. */
    public static int[][][] anchorOffsets = new int[9][9][2];
    /** Key and value pairs, one table for each tableIndex. */
    public static int[][] valueTables = { { 1, 1000, 2, 2500, 3, 5000 } };
    /**
     * Row of valueTables in use; only row 0 exists.
     */
    public static int tableIndex;
    public static int lookupKey;
    public static int lives;
    public static int score;
    public static boolean enabledFlag;
    public static int[] configValues = new int[3];
    public static int[] configFlags = new int[3];
    public static int[] configLevels = new int[3];
    public static int levelBonus;
    public static boolean configReady;
}
