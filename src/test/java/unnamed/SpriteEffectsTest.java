/*
 * Exercises SpriteManager directly, without the menu. It covers sprite motion, ending by frame
 * count or loop flag, removal of text sprites that leave the clip, the text buffer pool, score
 * capping, number drawing and table lookup. The class setup loads resource files 0 and 1, fixes a
 * 240 by 320 screen, sets clip rectangle 0 to the whole screen and installs the font. Before each
 * test the sprite table and buffers are cleared, so slot numbers and counts start from zero. Tests
 * read a sprite's state straight from SpriteManager.sprites: columns 4 and 5 hold its position,
 * and column 0 drops to 0 when the sprite ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteManager's effects, pool and score, on the shipped sprites. */
public class SpriteEffectsTest {

    @BeforeClass
    public static void sprites() throws Exception {
        Emulator.start(240, 320);
        for (int file = 0; file <= 1; ++file) {
            Constants.openResource(file);
            // The empty loop only drives processEntry until it reports true for the open file.
            while (!Constants.processEntry()) {
            }
        }
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        // Six clip rectangles are made; only rectangle 0 is set here.
        Sprite.initClipRects(6);
        Sprite.setClipRect(0, 0, 0, 240, 320);
        BitmapFont font = new BitmapFont();
        font.load(SpriteEffectsTest.class.getResourceAsStream("/font.dat"));
        Constants.textFont = font;
    }

    @Before
    public void clear() {
        SpriteManager.clearSprites();
        SpriteManager.clearBuffers();
    }

    private static int[] slot(int slot) {
        return SpriteManager.sprites[slot];
    }

    @Test
    public void everyMotionTypeMovesItsSpriteAwayFromWhereItStarted() {
        for (int type = 1; type <= 6; ++type) {
            // Clearing for each type gives every type the same starting slot, with no earlier
            // sprite in the table.
            clear();
            int slot = SpriteManager.addSprite(type, 0, 120, 300, 2, 50, 0, 65, 0, 0);
            int x = slot(slot)[4];
            int y = slot(slot)[5];
            for (int frame = 0; frame < 3; ++frame) {
                SpriteManager.updateSprites();
            }
            assertTrue("type " + type, slot(slot)[4] != x || slot(slot)[5] != y);
        }
    }

    @Test
    public void aTextSpriteLeavingItsClipIsRemovedAndFreesItsBuffer() {
        int buffer = SpriteManager.allocateBuffer(new StringBuffer("+50"));
        // 23 is the first slot of the buffer pool, as the pool test shows.
        assertEquals(23, buffer);
        // Placed at y 10 with -40 as its sixth argument, the text leaves the clip after one
        // update. Its removal also empties textBuffers[23] and lowers spriteCount.
        int slot = SpriteManager.addSprite(1, 1 | 2, 120, 10, 0, -40, 0, buffer, 0, 0);
        assertEquals(1, SpriteManager.spriteCount);
        SpriteManager.updateSprites();
        assertEquals(0, slot(slot)[0]);
        assertNull(GameCanvas.textBuffers[23]);
        assertEquals(0, SpriteManager.spriteCount);
    }

    @Test
    public void aTextSpriteWithoutItsBufferIsRefused() {
        // Index 24 was never allocated and -1 names no buffer, so both calls return -1 and nothing
        // is added.
        assertEquals(-1, SpriteManager.addSprite(1, 1, 120, 160, 0, 0, 0, 24, 0, 0));
        assertEquals(-1, SpriteManager.addSprite(1, 1, 120, 160, 0, 0, 0, -1, 0, 0));
        assertEquals(0, SpriteManager.spriteCount);
    }

    @Test
    public void aPackedTextIndexNamesTheFontAndTheBuffer() {
        int buffer = SpriteManager.allocateBuffer(new StringBuffer("+50"));
        // 87 << 16 | buffer puts font sprite 87 above bit 16 and the buffer below it. Column 9
        // keeps only the buffer.
        int slot = SpriteManager.addSprite(1, 1, 120, 160, 0, 0, 0, 87 << 16 | buffer, 0, 0);
        assertEquals(buffer, slot(slot)[9]);
    }

    @Test
    public void aRowCutByTheClipsLeftOrTopEdgeIsDrawnWhereItStood() {
        int[] row = new int[40];
        for (int i = 0; i < 40; ++i) {
            row[i] = 0xFF000000 | i;
        }
        Image image = Image.createImage(20, 2);
        Sprite.setClipRect(5, 10, 1, 10, 1);
        // Drawn at x 4, y 0 from rows 20 pixels wide. The pixel at (12, 1) must come from source
        // row 1, column 12 - 4 = 8, which holds 20 + 8. A draw that moved the cut rows to the
        // clip's corner would give another value.
        Sprite.drawRGBClipped(image.getGraphics(), row, 0, 20, 4, 0, 20, 2, 5);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 12, 1, 1, 1);
        assertEquals(20 + 8, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void frameCountAndEndOfLoopFlagsEndASprite() {
        // Flag 16 ends a sprite at the end of its loop, and flag 32 after the count in the ninth
        // argument, here 2. The counted sprite survives two updates and is gone after the third;
        // the looped one lasts one update longer.
        int looped = SpriteManager.addSprite(1, 16, 120, 160, 0, 0, 0, 64, 0, 0);
        int counted = SpriteManager.addSprite(1, 32, 120, 160, 0, 0, 0, 64, 2, 0);
        SpriteManager.updateSprites();
        SpriteManager.updateSprites();
        assertTrue(slot(counted)[0] != 0);
        SpriteManager.updateSprites();
        assertEquals(0, slot(counted)[0]);
        assertTrue(slot(looped)[0] != 0);
        SpriteManager.updateSprites();
        assertEquals(0, slot(looped)[0]);
    }

    @Test
    public void thePoolHandsOutSlots23To29ThenNone() {
        // Seven slots, 23 to 29. Once all are taken, the eighth request and findFreeBufferSlot
        // both give -1.
        for (int i = 23; i <= 29; ++i) {
            assertEquals(i, SpriteManager.allocateBuffer(new StringBuffer()));
        }
        assertEquals(-1, SpriteManager.allocateBuffer(new StringBuffer()));
        assertEquals(-1, SpriteManager.findFreeBufferSlot());
    }

    @Test
    public void theScoreStopsAtSevenDigits() {
        // Sums are clamped at 9999999: adding 100 to 9999995 gives 9999999, not 10000095.
        GameBase.score = 9999990;
        SpriteManager.addScore(5);
        assertEquals(9999995, GameBase.score);
        SpriteManager.addScore(100);
        assertEquals(9999999, GameBase.score);
    }

    @Test
    public void drawNumberWritesItsDigitsIntoTheBufferOfTheirCount() {
        GameCanvas.bufferGraphics = Image.createImage(240, 320).getGraphics();
        GameBase.optionSprites = new Sprite[] { GameCanvas.sprites[65] };
        // The fifth argument caps the digits at 3, so 1305 shows as 305. Each result goes to the
        // text for its digit count: 69 for one digit, 70 for two and 71 for three.
        SpriteManager.drawNumber(120, 160, 7, 0, 3);
        SpriteManager.drawNumber(120, 160, 42, 0, 3);
        SpriteManager.drawNumber(120, 160, 1305, 0, 3);
        assertEquals("7", GameText.texts[69].toString());
        assertEquals("42", GameText.texts[70].toString());
        assertEquals("305", GameText.texts[71].toString());
    }

    @Test
    public void lookupValueFindsTheKeyOfTheSelectedTable() {
        // Each row of valueTables holds key, value pairs. With tableIndex 1, key 5 finds 50, while
        // key 1, present only in table 0, gives -1.
        GameBase.valueTables = new int[][] { { 1, 10 }, { 4, 40, 5, 50 } };
        GameBase.tableIndex = 1;
        GameBase.lookupKey = 5;
        assertEquals(50, new SpriteManager().lookupValue());
        GameBase.lookupKey = 1;
        assertEquals(-1, new SpriteManager().lookupValue());
    }
}
