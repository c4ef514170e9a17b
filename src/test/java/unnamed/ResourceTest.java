package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Constants.openResource and processEntry on res files that each test builds. */
public class ResourceTest {

    private static final int[] PALETTE = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF };
    /** 4 x 2 pixels of palette indices. */
    private static final byte[][] PIXELS = { { 0, 1, 2, 3 }, { 3, 2, 1, 0 } };

    @BeforeClass
    public static void device() throws Exception {
        // Image.createImage needs MicroEmulator's device.
        Emulator.start(240, 320);
    }

    private static int file = 90;

    /** Writes resN.dat of the given entries next to the test classes and opens it. */
    private static void open(int[] types, byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.length * 5);
        for (int i = 0; i < entries.length; ++i) {
            out.writeByte(types[i]);
            out.writeInt(entries[i].length);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        File dir = new File(ResourceTest.class.getResource("/").getPath());
        ++file;
        Files.write(new File(dir, "res" + file + ".dat").toPath(), bytes.toByteArray());
        Constants.openResource(file);
    }

    private static boolean processAll() {
        boolean done = false;
        for (int i = 0; i < Constants.entryCount; ++i) {
            done = Constants.processEntry();
        }
        return done;
    }

    /** A grid sprite entry; frameTable starts with the frame table flags byte. */
    private static byte[] sprite(int index, int width, int height, int cols, int imageFlags, int paletteLen,
            byte[] frameTable, byte[] image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(12 + frameTable.length);
        out.writeByte(0);
        out.writeByte(index);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(cols);
        out.writeByte(1);
        out.writeByte(imageFlags);
        out.writeByte(8);
        out.writeShort(paletteLen);
        out.write(frameTable);
        out.write(image);
        return bytes.toByteArray();
    }

    private static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray(), 4, 4 + data.length);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    private static byte[] plte() throws IOException {
        byte[] rgb = new byte[PALETTE.length * 3];
        for (int i = 0; i < PALETTE.length; ++i) {
            rgb[i * 3] = (byte) (PALETTE[i] >> 16);
            rgb[i * 3 + 1] = (byte) (PALETTE[i] >> 8);
            rgb[i * 3 + 2] = (byte) PALETTE[i];
        }
        return chunk("PLTE", rgb);
    }

    private static byte[] scanlines() {
        byte[] raw = new byte[PIXELS.length * 5];
        for (int y = 0; y < PIXELS.length; ++y) {
            System.arraycopy(PIXELS[y], 0, raw, y * 5 + 1, 4);
        }
        return raw;
    }

    private static byte[] deflated() {
        Deflater deflater = new Deflater();
        deflater.setInput(scanlines());
        deflater.finish();
        byte[] buffer = new byte[256];
        byte[] out = new byte[deflater.deflate(buffer)];
        System.arraycopy(buffer, 0, out, 0, out.length);
        return out;
    }

    /** A zlib stream of one stored block, the layout flipPngRows works on. */
    private static byte[] stored() {
        byte[] raw = scanlines();
        byte[] out = new byte[7 + raw.length + 4];
        out[0] = 0x78;
        out[1] = 0x01;
        out[2] = 1;
        out[3] = (byte) raw.length;
        out[5] = (byte) ~raw.length;
        out[6] = (byte) 0xFF;
        System.arraycopy(raw, 0, out, 7, raw.length);
        Constants.writeInt(out, 7 + raw.length, Constants.adler32(raw, 0, raw.length), 4);
        return out;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static void assertPixels(Image image) {
        assertEquals(4, image.getWidth());
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < 4; ++x) {
                assertEquals("pixel " + x + "," + y, PALETTE[PIXELS[y][x]], pixel(image, x, y));
            }
        }
    }

    @Test
    public void aCompletePngMakesAGridSpriteAndTheLastEntryEndsTheFile() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(Constants.pngSignature);
        byte[] ihdr = new byte[13];
        Constants.writeInt(ihdr, 0, 4, 4);
        Constants.writeInt(ihdr, 4, 2, 4);
        ihdr[8] = 8;
        ihdr[9] = 3;
        png.write(chunk("IHDR", ihdr));
        png.write(plte());
        png.write(chunk("IDAT", deflated()));
        png.write(chunk("IEND", new byte[0]));
        open(new int[] { 1, 1 }, sprite(10, 4, 2, 2, 4, 0, new byte[] { 0 }, png.toByteArray()),
                sprite(11, 4, 2, 1, 4, 0, new byte[] { 0 }, png.toByteArray()));
        assertFalse(Constants.processEntry());
        assertTrue(Constants.processEntry());
        Sprite sprite = GameCanvas.sprites[10];
        assertPixels(sprite.frames[0]);
        assertEquals(2, sprite.width);
        assertEquals(2, sprite.getFrameBound(0, 1));
        assertEquals(2, sprite.getFrameBound(6, 1));
        assertEquals(1, sprite.getMaxIndex());
        // The file is closed after its last entry, and a further call finds no entry.
        Field stream = Constants.class.getDeclaredField("resourceStream");
        stream.setAccessible(true);
        try {
            ((InputStream) stream.get(null)).read();
            fail("the stream is still open");
        } catch (IOException expected) {
        }
        assertFalse(Constants.processEntry());
    }

    @Test
    public void imagesAreRebuiltAroundStoredDataWithTheSharedOrTheirOwnPalette() throws Exception {
        Constants.bufferIndex = 0;
        byte[] trns = chunk("tRNS", new byte[] { -1, -1, -1, -1 });
        byte[] shared = plte();
        open(new int[] { 2, 2, 1, 1 }, concat(new byte[1], shared), concat(new byte[1], trns),
                sprite(12, 4, 2, 1, 32, 0, new byte[] { 0 }, deflated()),
                sprite(13, 4, 2, 1, 0, shared.length, new byte[] { 0 }, concat(shared, deflated())));
        assertTrue(processAll());
        assertEquals(2, Constants.bufferIndex);
        assertPixels(GameCanvas.sprites[12].frames[0]);
        assertPixels(GameCanvas.sprites[13].frames[0]);
    }

    @Test
    public void theMirroredCopyHasEveryRowReversedAndValidChecksums() throws Exception {
        byte[] own = plte();
        open(new int[] { 1 }, sprite(14, 4, 2, 2, 64, own.length, new byte[] { 0 }, concat(own, stored())));
        assertTrue(processAll());
        Sprite sprite = GameCanvas.sprites[14];
        assertPixels(sprite.frames[0]);
        Image mirrored = sprite.frames[1];
        assertNotNull(mirrored);
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < 4; ++x) {
                assertEquals(PALETTE[PIXELS[y][3 - x]], pixel(mirrored, x, y));
            }
        }
        // A mirrored sheet has one row of frames; frame 0 lies at the right of the mirrored image.
        assertEquals(2, sprite.getFrameBound(1, 0));
    }

    @Test
    public void frameTablesReferToTheSpriteBeingBuiltOrToAnEarlierOne() throws Exception {
        byte[] own = plte();
        byte[] image = concat(own, deflated());
        // Frame 0: offset (3, -2); frame 1: this sprite's own frame 0, at (5, 6), drawn instead.
        byte[] self = { 1, 2, 2, 0, 1, 3, -2, 1, (byte) (16 | 32 | 64 | 128), 20, 5, 6, 0 };
        // One frame that shows frame 1 of the sheet and draws sprite 20 first.
        byte[] cross = { 1, 1, 1, 1, 32, 20 };
        open(new int[] { 1, 1 }, sprite(20, 4, 2, 2, 0, own.length, self, image),
                sprite(21, 4, 2, 2, 0, own.length, cross, image));
        assertTrue(processAll());
        Sprite first = GameCanvas.sprites[20];
        Sprite second = GameCanvas.sprites[21];
        Sprite[] firstRefs = (Sprite[]) Emulator.field(first, "children");
        int[][] offsets = (int[][]) Emulator.field(first, "sequenceOffsets");
        assertEquals(null, firstRefs[0]);
        assertSame(first, firstRefs[1]);
        assertEquals("[3, -2, 0, 0, 0, 0]", java.util.Arrays.toString(offsets[0]));
        assertEquals("[0, 0, 1, 5, 6, 0]", java.util.Arrays.toString(offsets[1]));
        assertSame(first, ((Sprite[]) Emulator.field(second, "children"))[0]);
        assertEquals(-1, ((int[][]) Emulator.field(second, "sequenceOffsets"))[0][5]);
        assertEquals(2, second.getFrameBound(0, 0));
    }

    @Test
    public void theFirstFileMakesTheLoadingSpriteThePlayerAndTheTexts() throws Exception {
        Constants.openResource(0);
        assertTrue(processAll());
        assertEquals(3, GameCanvas.sprites[62].getMaxIndex());
        assertNotNull(GameCanvas.midi);
        assertSame(GameText.texts, GameCanvas.textBuffers);
    }

    @Test
    public void theShippedFontFindsEachOfItsCharactersAndEveryTextCharacter() throws Exception {
        BitmapFont font = new BitmapFont();
        font.load(getClass().getResourceAsStream("/font.dat"));
        assertTrue(font.loaded);
        for (int i = 0; i < font.charCount; ++i) {
            assertEquals(i, font.indexOfChar(font.charCodes[i]));
        }
        StringBuilder all = new StringBuilder("\u56fd\u6682\u505c\u8fd4\u56de\u786e\u5b9a\u9000\u51fa");
        for (StringBuffer text : GameText.texts) {
            if (text != null) {
                all.append(text.toString().replace("\n", ""));
            }
        }
        for (int i = 0; i < all.length(); ++i) {
            assertTrue("no glyph for " + all.charAt(i), font.indexOfChar(all.charAt(i)) >= 0);
        }
        assertEquals(-1, font.indexOfChar('\u0001'));
        int a = font.charWidths[font.indexOfChar('A')];
        // A space is 5 pixels and a character the font lacks counts as two spaces.
        assertEquals(a + 5 + 10, font.stringWidth("A \u0001"));
        assertTrue(font.getLineHeight() > 0);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
