package unnamed;

import javax.microedition.lcdui.Image;

/** The off-screen buffer's size, the sine and cosine tables, and the kept rows and best score. */
public class ScreenBuffer {

    public static boolean initialized;
    public static int bufferWidth;
    public static int bufferHeight;
    /** sin and cos of index / 100 radians, times 100, for indices 0 to 628. */
    public static byte[] sinTable = new byte[629];
    public static byte[] cosTable = new byte[629];
    /** Column 2 of each row is the position of cycle row 6 + row. */
    public static int[][] rowData = new int[10][3];
    public static int bestScore;

    static {
        for (int i = 0; i < sinTable.length; ++i) {
            // The byte cast truncates toward zero; values stay within -100 to 100. Index 157 is
            // near pi / 2, so sinTable[157] is 99, not 100.
            sinTable[i] = (byte) (Math.sin(i / 100.0) * 100);
            cosTable[i] = (byte) (Math.cos(i / 100.0) * 100);
        }
    }

    /** Makes the off-screen buffer again at bufferWidth by bufferHeight. */
    public static void reset() {
        // The old image and what was drawn on it are dropped; bufferGraphics must come from the
        // new image.
        GameCanvas.buffer = Image.createImage(bufferWidth, bufferHeight);
        GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
    }
}
