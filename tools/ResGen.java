/*
 * Generates the game's data files into src/main/resources: two MIDI phrases, eight res files of
 * sprite entries, five flat-colour screen images and a bitmap font. Each res file starts with an
 * int giving the byte length of its entry table, 5 bytes per entry. The table holds one type byte
 * and one length int per entry, and the entry bodies follow in the same order. Type 1 is a sprite;
 * res0 adds type 3, the menu music, and type 4, the text count. The font is built by scanning the
 * Java sources for unicode escapes, rendering each character with the named system font and
 * storing its pixels as runs.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources into src/main/resources: res0.dat to res7.dat, font.dat, the
 * screens' images and the two music tracks. The art is blank placeholders in flat colours; the
 * font's glyphs are rendered from WenQuanYi Micro Hei (Debian package fonts-wqy-microhei).
 * Run from the project root: java tools/ResGen.java
 */
public class ResGen {

    /**
     * Relative to the working directory, so output lands in the right place only when run from the
     * project root.
     */
    static final Path OUT = Paths.get("src/main/resources");

    /** Sprite number, frame width and height, columns, rows and colour. */
    static final int[][] SPRITES = {
        { 62, 16, 16, 4, 1, 0xFFCC00 },
        { 64, 40, 40, 4, 1, 0x806040 }, { 65, 16, 16, 1, 1, 0x00C0FF }, { 66, 32, 32, 1, 1, 0xFF4080 },
        { 67, 32, 16, 1, 1, 0x606060 }, { 68, 32, 16, 1, 1, 0x707070 }, { 69, 32, 16, 1, 1, 0x808080 },
        { 71, 8, 8, 4, 1, 0xC08000 }, { 72, 80, 8, 3, 2, 0xA06000 }, { 73, 8, 110, 3, 2, 0xA06000 },
        { 74, 24, 3, 3, 1, 0xFFFF00 },
        { 80, 8, 8, 4, 1, 0xE0B000 }, { 81, 80, 8, 3, 2, 0xB08000 }, { 82, 8, 110, 3, 2, 0xB08000 },
        { 83, 24, 3, 3, 1, 0xFFFF00 }, { 84, 16, 10, 2, 1, 0x00C000 },
        { 86, 8, 12, 1, 1, 0xFFFFFF }, { 87, 8, 12, 1, 1, 0xFFFFFF }, { 60, 8, 12, 1, 1, 0xFFFFFF },
        { 88, 32, 32, 1, 1, 0x102060 }, { 89, 100, 20, 1, 1, 0x404040 }, { 90, 32, 32, 1, 1, 0x000020 },
    };

    /** The sprite numbers of each resource file; res0 also holds the music and the text entries. */
    static final int[][] FILES = { { 62 }, { 64, 65, 66 }, { 67, 68, 69 }, { 71, 72, 73, 74 }, { 80, 81, 82 },
        { 83, 84 }, { 86, 87, 60 }, { 88, 89, 90 } };

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        // The menu phrase is kept in a variable because it is written both as 0.mid and inside
        // res0 as its type 3 entry. 1.mid is written only as a file.
        byte[] menuMusic = midi(new int[] { 60, 64, 67, 72, 67, 64 });
        Files.write(OUT.resolve("0.mid"), menuMusic);
        Files.write(OUT.resolve("1.mid"), midi(new int[] { 57, 60, 64, 69, 64, 60, 62, 65 }));
        for (int n = 0; n < FILES.length; ++n) {
            List<Integer> types = new ArrayList<>();
            List<byte[]> entries = new ArrayList<>();
            for (int index : FILES[n]) {
                types.add(1);
                entries.add(spriteEntry(index));
            }
            if (n == 0) {
                types.add(3);
                entries.add(menuMusic);
                // The texts themselves are GameText.texts; the entry gives their count.
                types.add(4);
                entries.add(new byte[] { 0, 0, 71 });
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Counts the table bytes that follow: 1 type byte plus 4 length bytes per entry. For
            // res0, with 1 sprite, the music and the texts, that is 3 * 5 = 15.
            out.writeInt(entries.size() * 5);
            for (int i = 0; i < entries.size(); ++i) {
                out.writeByte(types.get(i));
                out.writeInt(entries.get(i).length);
            }
            // Bodies follow in table order, so each entry starts at the sum of the lengths listed
            // before it.
            for (byte[] entry : entries) {
                out.write(entry);
            }
            Files.write(OUT.resolve("res" + n + ".dat"), bytes.toByteArray());
        }
        image("s0.png", 120, 60, 0x3060C0);
        image("t.png", 200, 120, 0x804000);
        image("wr.png", 160, 100, 0x404040);
        image("wo.png", 200, 100, 0x404040);
        image("Hbg.png", 220, 160, 0x203040);
        font();
    }

    /** A grid sprite (kind 0) holding a complete PNG (image flag 4), with no frame table. */
    static byte[] spriteEntry(int index) throws IOException {
        // Linear search of SPRITES. An index not listed falls through to the exception below.
        for (int[] s : SPRITES) {
            if (s[0] != index) {
                continue;
            }
            // The sheet is columns frames wide and rows frames high. Sprite 72, with 80 by 8
            // frames in 3 columns and 2 rows, makes a 240 by 16 image.
            int width = s[1] * s[3];
            int height = s[2] * s[4];
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (int f = 0; f < s[3] * s[4]; ++f) {
                // Each frame a little darker than the one before, so an animation can be seen.
                Color c = new Color(s[5]);
                // Darkens each channel f times by 3/4 with integer division. For frame 1, 0xFFCC00
                // (255, 204, 0) becomes (191, 153, 0).
                for (int k = 0; k < f; ++k) {
                    c = new Color(c.getRed() * 3 / 4, c.getGreen() * 3 / 4, c.getBlue() * 3 / 4);
                }
                g.setColor(c);
                // Frames fill left to right, then top to bottom: frame f sits at column f %
                // columns and row f / columns.
                g.fillRect(f % s[3] * s[1], f / s[3] * s[2], s[1], s[2]);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The short 13 is the number of header bytes after it, before the PNG: kind, index,
            // width and height as shorts, columns, rows, image flag, 8, a zero short and a zero
            // byte. 1+1+2+2+1+1+1+1+2+1 = 13.
            out.writeShort(13);
            out.writeByte(0);
            out.writeByte(index);
            out.writeShort(width);
            out.writeShort(height);
            out.writeByte(s[3]);
            out.writeByte(s[4]);
            out.writeByte(4);
            out.writeByte(8);
            out.writeShort(0);
            out.writeByte(0);
            out.write(png.toByteArray());
            return bytes.toByteArray();
        }
        throw new IllegalArgumentException("no sprite " + index);
    }

    /**
     * Writes a single-colour PNG straight to a file in OUT. Sprite images, by contrast, go inside
     * res entries.
     */
    static void image(String name, int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(img, "png", OUT.resolve(name).toFile());
    }

    /** One looping phrase of quarter notes on channel 0, as a type 0 MIDI file. */
    static byte[] midi(int[] notes) throws Exception {
        // 4 ticks per quarter note. Note i sounds from tick i * 4 to i * 4 + 3, leaving one silent
        // tick; the third note plays from tick 8 to 11.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        for (int i = 0; i < notes.length; ++i) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // MIDI file type 0 is the single-track format, which fits the one track created here.
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    /**
     * BitmapFont format 1: every printable ASCII character and every character the sources write as
     * a \\u escape, sorted, each glyph stored as horizontal runs of set pixels.
     */
    static void font() throws IOException {
        TreeSet<Character> chars = new TreeSet<>();
        // Characters 33 to 126. The space, 32, is left out, and the scan below also skips it and
        // everything lower.
        for (char c = 33; c < 127; ++c) {
            chars.add(c);
        }
        // Matches a backslash, a u and four hex digits in the raw file text. The bytes are read
        // directly, so the escapes are still unprocessed there.
        Pattern escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = escape.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) {
                    char c = (char) Integer.parseInt(m.group(1), 16);
                    // 0xFFFF is a Unicode noncharacter and anything up to 32 is blank or control,
                    // so both are dropped. The TreeSet keeps each character once, in code order.
                    if (c > 32 && c != 0xFFFF) {
                        chars.add(c);
                    }
                }
            }
        }
        Font awtFont = new Font("WenQuanYi Micro Hei", Font.PLAIN, 12);
        // Java falls back to a default family when the named font is not installed, so checking
        // getFamily stops a build from silently using other glyphs.
        if (!awtFont.getFamily().startsWith("WenQuanYi")) {
            throw new IllegalStateException("install fonts-wqy-microhei");
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont);
        int ascent = fm.getAscent();
        int lineHeight = fm.getHeight();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: format byte 1, the character count, the sorted characters as 16-bit chars,
        // ascent, line height and the int colour 0xFFFFFF. Then come one width byte per character,
        // a true flag, and each glyph's runs in the same order.
        out.writeByte(1);
        out.writeShort(chars.size());
        for (char c : chars) {
            out.writeChar(c);
        }
        out.writeShort(ascent);
        out.writeShort(lineHeight);
        out.writeInt(0xFFFFFF);
        for (char c : chars) {
            // Widths are raised to at least 1 so no glyph image has zero width. The loop below
            // computes the same value, keeping widths and bitmaps in step.
            out.writeByte(Math.max(1, fm.charWidth(c)));
        }
        out.writeBoolean(true);
        for (char c : chars) {
            int width = Math.max(1, fm.charWidth(c));
            BufferedImage img = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setFont(awtFont);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, ascent);
            g.dispose();
            List<int[]> runs = new ArrayList<>();
            for (int y = 0; y < lineHeight; ++y) {
                for (int x = 0; x < width; ++x) {
                    // Text is drawn white on black, so a set pixel is grey and one channel is
                    // enough. Antialiased pixels below 128 are treated as unset.
                    if ((img.getRGB(x, y) & 0xFF) < 128) {
                        continue;
                    }
                    // A run extends to the first unset pixel or the row's end and leaves x there.
                    // The outer loop's ++x then skips that unset pixel, so runs never cross rows.
                    int start = x;
                    while (x < width && (img.getRGB(x, y) & 0xFF) >= 128) {
                        ++x;
                    }
                    // The start is stored as an offset into the glyph, y * width + start. In an
                    // 8-wide glyph, a run starting at x 2 of row 3 is 26.
                    runs.add(new int[] { y * width + start, x - start });
                }
            }
            out.writeShort(runs.size());
            for (int[] run : runs) {
                out.writeShort(run[0]);
                out.writeByte(run[1]);
            }
        }
        Files.write(OUT.resolve("font.dat"), bytes.toByteArray());
    }
}
