package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared state and small helpers used by the game:
 * input bits, resource loading, text drawing, PNG rebuilding, CRC32/Adler-32 and random numbers.
 */
public class Constants {
    /**
     * The single generator behind randomInt.
     */
    public static Random rng = new Random();
    /**
     * Built by the first crc32 call and reused after that.
     */
    private static int[] crcTable;

    // PNG signature and chunk pieces used to rebuild images from the .dat files.
    public static final byte[] pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    /**
     * A complete 12-byte chunk that ends every rebuilt image. flipPngRows counts back from the end
     * by its length.
     */
    public static final byte[] pngIend = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    public static final byte[] pngIhdr = new byte[] { 73, 72, 68, 82 };
    public static final byte[] pngPlte = new byte[] { 80, 76, 84, 69 };
    public static final byte[] pngIdat = new byte[] { 73, 68, 65, 84 };
    public static final byte[] pngTrns = new byte[] { 116, 82, 78, 83 };
    /**
     * The four IHDR bytes written after the bit depth.
     */
    public static final byte[] pngIhdrEnd = new byte[] { 3, 0, 0, 0 };

    // --- Binary resource loading state (res<n>.dat) ---
    private static int[][] entryTable;
    /**
     * Used only to build the file name. openResource sets it.
     */
    private static int resourceIndex;
    /** Number of top-level entries in the currently opened resource file. */
    public static int entryCount;
    /** Index of the next entry to be decoded. */
    public static int entryIndex;
    /**
     * The next free slot of GameCanvas.paletteChunks for type 2 entries.
     */
    public static int bufferIndex = 0;
    public static int loadCount = 0;
    private static DataInputStream resourceStream;
    /**
     * Counts entries across every file. openResource does not reset it.
     */
    public static int processedCount;

    // --- Fonts / text rendering settings ---
    /** When true, text is drawn with {@link #textFont}; otherwise with the glyphs of the given sprite. */
    public static boolean useSpriteFont = true;
    /**
     * Used for line heights and sprite token placement.
     */
    public static Font font = Font.getFont(64, 0, 8);

    // --- Sprite frame metadata (gets reused for each sprite) ---
    private static int[][] frameTable;
    /**
     * Filled by readFrameTable for the sprite being built, then handed to setData.
     */
    private static Sprite[] frameRefs;
    /**
     * Set by readFrameTable and passed to setData right after.
     */
    private static int frameSlots;

    // --- Input state bits ---
    public static int keysDown;
    /**
     * Keys that were down on the last two ticks. A bit here that is missing from keysDown is
     * cleared from keyState.
     */
    public static int keysPrev;
    /**
     * A bit set by a key seen on one tick only is not cleared by updateKeys. Only keys seen on two
     * ticks in a row are removed when released, unless key repeat clears them.
     */
    public static int keyState;
    /**
     * Copy of keyState taken at the end of every updateKeys call.
     */
    public static int keyStateSnapshot;
    public static int lastKeyState;

    // Key repeat handling
    public static boolean keyRepeatEnabled;
    /**
     * Single key currently being held for repeat purposes.
     * If the player presses a different key, {@link #updateKeys()} clears the last key
     * so the new key starts its own repeat timing.
     */
    public static int pendingKey;
    /**
     * Reset to 0 when the held key changes. After that it keeps counting up every tick while
     * repeat is enabled.
     */
    public static int repeatCounter;
    public static int heldKey;
    public static int stableKeys;
    /** Bits of the key released last; the canvas compares them with pendingKey. */
    public static int releasedKeys;
    /** Cleared together with keyState when the state changes. */
    public static int keyPressed;
    /** Set back to 0 whenever the canvas is shown again. */
    public static int cursorX;
    /** Turned off when the game loses focus in state 4. */
    public static boolean inputEnabled = true;
    /** A queued command; cancelling the exit prompt drops it. */
    public static Object pendingCommand;

    // --- Device key codes (negative, MIDP style) ---
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -2;
    public static int upKeyCode = -3;
    public static int downKeyCode = -4;
    public static int fireKeyCode = -5;

    public static int clearKeyCode = -6;
    public static int starKeyCode = -7;
    public static int altClearKeyCode = -6;
    public static int altStarKeyCode = -7;

    /** Font for text, loaded together with the first text entry. */
    public static BitmapFont textFont;

    public static Image loadedImage;

    /** Top-left corner of the 240 x 320 game area that the MIDlet hands to GameDisplay. */
    public static int areaLeft;
    public static int areaTop;

    /**
     * The parent argument is not kept. All state here is static.
     */
    public Constants(GameRunner parent) {
    }

    /**
     * Converts the raw key events collected since the last tick into
     * the {@link #keyState} bitmask and copies it to {@link #keyStateSnapshot}.
     */
    public static void updateKeys() {
        // A bit in keysPrev but not in keysDown is cleared. A bit in keysDown is kept. For
        // example, 4 held for two ticks stays set; on the next tick with keysDown 0 it is removed.
        stableKeys = keysDown & keysPrev;
        keyState |= keysDown;
        // The clear comes after the OR, so a key that is both new and old is removed here. The
        // stableKeys OR below puts it back.
        keyState &= ~keysPrev;
        keyState |= stableKeys;
        // A key not reported again before the next call counts as released then.
        keysDown = 0;

        // Only keys seen on two ticks in a row can clear a bit later.
        keysPrev = stableKeys;

        // Optional repetition for held keys
        if (keyRepeatEnabled) {
            // A pendingKey of 0 while a key is held also counts as a change, which clears that
            // key's bit.
            if (heldKey != pendingKey) {
                // If the user pressed a different key, reset repetition for that key.
                keyState &= ~heldKey;
                repeatCounter = 0;
                heldKey = pendingKey;
            }
            if (repeatCounter == 1) {
                // After the initial press tick, drop the bit so the key "re-triggers" later.
                keyState &= ~heldKey;
            }
            // Counter sequence after a key change: tick 0 keeps the bit, ticks 1 and 2 have it
            // cleared, tick 3 sets it again. After that the counter only grows, so there is a
            // single repeat. Bits 0x10000, 32 and 128 are never re-added.
            if (repeatCounter++ == 3) {
                // Re-add the bit after some time (as if the user pressed again).
                if (heldKey != 0x10000 && heldKey != 32 && heldKey != 128) {
                    keyState |= heldKey;
                }
            }
        } else {
            // Clearing heldKey makes the next enabled tick see a change and reset the counter.
            heldKey = 0;
        }

        // Taken after the repeat step, so it includes any bit that repeat cleared or added.
        keyStateSnapshot = keyState;
    }

    /**
     * Maps MIDP key codes to internal gameplay bit flags.
     *
     * Each bit corresponds to a logical game action.
     * Bits are combined into a single int ({@link #keyState})
     * and used throughout gameplay logic.
     */
    public int keyCodeToBit(int keyCode) {
        // Device codes are checked before the keypad switch, so a device code equal to '0'..'9'
        // (48..57) wins. Clear and alt clear are both -6 by default.
        if (keyCode == leftSoftKey) return 1;
        if (keyCode == rightSoftKey) return 2;
        if (keyCode == upKeyCode) return 4;
        if (keyCode == downKeyCode) return 8;
        // Fire uses 0x10000, one of the bits that key repeat never re-adds.
        if (keyCode == fireKeyCode) return 65536;

        if (keyCode == clearKeyCode || keyCode == altClearKeyCode) return 131072;
        if (keyCode == starKeyCode || keyCode == altStarKeyCode) return 262144;
        // Keypad keys (0-9) map to bits 16,32,64,128,256,512,1024,2048,4096,8192
        switch (keyCode) {
        case '0':
            return 16;
        case '1':
            return 32;
        case '2':
            return 64;
        case '3':
            return 128;
        case '4':
            return 256;
        case '5':
            return 512;
        case '6':
            return 1024;
        case '7':
            return 2048;
        case '8':
            return 4096;
        case '9':
            return 8192;
        default:
            // Unknown codes give 0, which adds no bit.
            return 0;
        }
    }

    /* ------------------------------------------------------------
     * Resource loading
     * ------------------------------------------------------------ */

    /**
     * Opens "/res<n>.dat" and reads the resource table header.
     */
    public static void openResource(int index) {
        resourceIndex = index;
        entryIndex = 0;
        loadCount = 0;
        // Index 3 opens "/res3.dat".
        String path = new StringBuffer().append("/res").append(resourceIndex).append(".dat").toString();

        try {
            System.gc();
            // The resource is looked up through this class, unnamed.Constants.
            InputStream stream = Class.forName("unnamed.Constants").getResourceAsStream(path);
            System.gc();
            // A missing file leaves entryCount, entryTable and resourceStream as they were from
            // the previous file, while entryIndex is already 0.
            if (stream == null) {
                throw new IOException();
            }
            resourceStream = new DataInputStream(stream);

            // Resource table: [int totalByteSize] [entries...]
            // Each entry occupies 5 bytes: [byte type][int size]
            entryCount = resourceStream.readInt() / 5;
            entryTable = new int[entryCount][2];
            for (int i = 0; i < entryCount; i++) {
                // readByte is signed, so a type byte of 128 or more becomes negative and falls to
                // the default case.
                entryTable[i][0] = resourceStream.readByte();
                entryTable[i][1] = resourceStream.readInt();
            }
        } catch (Exception ex) {
            // Loading errors are ignored.
        }
    }

    /**
     * Processes the next resource entry from the currently opened dat file.
     *
     * Supported entry types:
     * - 1: sprite (a single grid sprite or a bundle of frame sets sharing one image)
     * - 2: palette chunks
     * - 3: midi
     * - 4: text
     *
     * Returns true when the current resource file has been fully consumed,
     * false otherwise or on error.
     */
    public static boolean processEntry() {
        try {
            switch (entryTable[entryIndex][0]) {
            // ----------------
            case 1: { // SPRITE
                frameTable = null;
                // [1] is set only by flag 2 or by the flip of a rebuilt image. With flag 64 and a
                // complete (flag 4) image it stays null.
                Image[] images = new Image[2]; // [0]=normal, [1]=mirrored

                int entryLength = entryTable[entryIndex][1];

                // The entry starts with the header length as a short.
                int headerLen = resourceStream.readShort();
                // The 2 is the header-length short itself. An entry of 500 with header 40 leaves
                // 458 bytes.
                int imgLen = entryLength - (headerLen + 2);
                int spriteKind = resourceStream.readUnsignedByte();
                int sprIndex = resourceStream.readUnsignedByte();

                int sprWidth = resourceStream.readShort();
                int sprHeight = resourceStream.readShort();

                frameRefs = null;
                int nSequences = 0; // set when a sprite of this entry has a master id
                int runTimeID = 255; // master id shared by those sprites
                int[] seqIDTable = null;
                int imageFlags;
                int bitDepth;
                int paletteLen;
                boolean isPlteARGB;

                if (spriteKind == 0) {
                    // --- Single sprite (one image containing a frame grid) ---
                    int numCols = resourceStream.readUnsignedByte();
                    int numRows = resourceStream.readUnsignedByte();
                    imageFlags = resourceStream.readUnsignedByte();
                    bitDepth = resourceStream.readUnsignedByte();
                    paletteLen = resourceStream.readShort();
                    int frameTableFlags = resourceStream.readUnsignedByte();
                    isPlteARGB = false;
                    // Flag 64 asks for a computed mirror image, and flag 2 reuses the image as its
                    // own mirror. Either one makes the sprite mirrored.
                    if ((imageFlags & 64/*0x40*/) == 64 || (imageFlags & 2) == 2) {
                        isPlteARGB = true;
                    }

                    // Mirrored sprites use only the first row of the grid.
                    int numFrames = isPlteARGB ? numCols : numCols * numRows;
                    // For example, sprWidth 96 and numCols 4 give 24 pixels per frame.
                    int frameWidth = sprWidth / numCols;
                    int frameHeight = sprHeight / numRows;

                    // Columns: [0] x, [1] x in the mirrored image, [2] y, [3] to [5] zero for a
                    // grid, [6] width, [7] height.
                    int[][] sequenceTable = new int[numFrames][8];
                    for (int i = 0; i < numFrames; i++) {
                        // linear frame bounds as expected by Sprite.setData()
                        sequenceTable[i][0] = i % numCols * frameWidth; // posX
                        // This is x in the mirrored image, which reverses frame order. With
                        // numCols 4 and width 24, frame 0 is at 72 and frame 3 at 0. It is only
                        // right for the first row, which is why mirrored sprites use numCols
                        // frames.
                        sequenceTable[i][1] = (numCols - 1 - i) * frameWidth; // posX in the mirrored image
                        sequenceTable[i][2] = i / numCols * frameHeight; // posY
                        sequenceTable[i][3] = 0;
                        sequenceTable[i][4] = 0;
                        sequenceTable[i][5] = 0;
                        sequenceTable[i][6] = frameWidth;
                        sequenceTable[i][7] = frameHeight;
                    }

                    // Create the Sprite object early so the frame table can refer to it.
                    GameCanvas.sprites[sprIndex] = new Sprite(images, frameWidth, frameHeight);

                    // Reads from the stream, so it must come after the sprite exists and before
                    // the master id byte that follows the frame table.
                    byte[] remappedTable = readFrameTable(frameTableFlags, numFrames, GameCanvas.sprites, sprIndex,
                            GameCanvas.sprites[sprIndex]);

                    // Bit 2 (0x4) indicates: this sprite uses a shared master id (runTimeID).
                    if ((frameTableFlags & 4) == 4) {
                        nSequences = 1;
                        runTimeID = resourceStream.readUnsignedByte();
                        // A single sprite has one slot, holding its own index.
                        seqIDTable = new int[1];
                        seqIDTable[0] = sprIndex;
                    }

                    // The static frameSlots, frameRefs and frameTable were just set by
                    // readFrameTable and must be used before the next call overwrites them.
                    GameCanvas.sprites[sprIndex].setData(remappedTable, frameSlots, sequenceTable, frameRefs,
                            frameTable);
                } else { // bundle: several frame sets sharing one image
                    // Bundles have no grid. Frame positions come from each set's slot list.
                    imageFlags = resourceStream.readUnsignedByte();
                    bitDepth = resourceStream.readUnsignedByte();
                    paletteLen = resourceStream.readShort();
                    isPlteARGB = false;
                    if ((imageFlags & 64) == 64 || (imageFlags & 2) == 2) {
                        isPlteARGB = true;
                    }

                    int nFrameBundles = resourceStream.readUnsignedByte();
                    // One slot per frame set, indexed by bundle number, not by setIndex.
                    seqIDTable = new int[nFrameBundles];
                    for (int i = 0; i < seqIDTable.length; i++) {
                        // -1 marks a frame set without a master id.
                        seqIDTable[i] = -1;
                    }

                    for (int bundle = 0; bundle < nFrameBundles; bundle++) {
                        int setIndex = resourceStream.readUnsignedByte();
                        int setWidth = resourceStream.readShort();
                        int setHeight = resourceStream.readShort();

                        // numDataSlots is also the frame count passed to readFrameTable.
                        int numDataSlots = resourceStream.readUnsignedByte();
                        int[][] sequenceTable = new int[numDataSlots][8];
                        for (int i = 0; i < numDataSlots; i++) {
                            sequenceTable[i][0] = resourceStream.readShort(); // posX
                            sequenceTable[i][2] = resourceStream.readShort(); // posY
                            sequenceTable[i][3] = resourceStream.readUnsignedByte();
                            for (int j = 5; j < 8; j++) {
                                // [3] is the space left of the frame within setWidth. Column [4]
                                // is not in the stream and is computed below.
                                sequenceTable[i][j] = resourceStream.readUnsignedByte(); // [6] is the frame width
                            }

                            // posX in the mirrored image and the space right of the frame.
                            sequenceTable[i][1] = sprWidth - (sequenceTable[i][0] + sequenceTable[i][6])
                                    - sequenceTable[i][3]
                                    - (setWidth - (sequenceTable[i][6] + sequenceTable[i][3]));
                            // [1] above reduces to sprWidth - posX - setWidth; for example 200 -
                            // 30 - 40 = 130. Here [4] is the space right of the frame; for example
                            // 40 - (30 + 4) = 6.
                            sequenceTable[i][4] = setWidth - (sequenceTable[i][6] + sequenceTable[i][3]);
                        }

                        // The sprite enters GameCanvas.sprites only after setData, so references
                        // to setIndex inside readFrameTable resolve to setSprite.
                        Sprite setSprite = new Sprite(images, setWidth, setHeight);
                        // In a bundle the frame table flags follow each set's slot list.
                        int frameTableFlags = resourceStream.readUnsignedByte();
                        byte[] remappedTable = readFrameTable(frameTableFlags, numDataSlots, GameCanvas.sprites,
                                setIndex, setSprite);

                        if ((frameTableFlags & 4) == 4) {
                            // Remember the sprite so it can share the cached image data below.
                            nSequences = 1;
                            runTimeID = resourceStream.readUnsignedByte();
                            seqIDTable[bundle] = setIndex;
                        }
                        setSprite.setData(remappedTable, frameSlots, sequenceTable, frameRefs, frameTable);
                        GameCanvas.sprites[setIndex] = setSprite;
                    }
                }

                byte[] sprImage;
                // Flag 4 means the entry already holds a complete image, read as is below.
                // Otherwise a PNG is rebuilt around the stored data. Without shared palettes and
                // with imgLen 458, the size is 8 + 4 + 4 + 13 + 4 + 12 + 458 + 12 = 515. In the
                // own-palette case imgLen already includes the palette bytes, so the buffer still
                // fits.
                if ((imageFlags & 4) != 4) { // only the image data is stored: rebuild a full PNG around it
                    sprImage = new byte[pngSignature.length + 4 + pngIhdr.length + 13 + 4
                            + ((imageFlags & 32) == 32 ? GameCanvas.paletteChunks[0].length + GameCanvas.paletteChunks[1].length : 0)
                            + 12 // IDAT length, type and CRC
                            + imgLen + pngIend.length];

                    int ptr = 0;
                    // Every writer returns the next offset, so ptr always points at the first
                    // unwritten byte.
                    ptr = copyBytes(pngSignature, sprImage, 0, ptr, pngSignature.length);
                    // 13 data bytes: width 4, height 4, bit depth 1, plus the 4 bytes of pngIhdrEnd.
                    ptr = writeInt(sprImage, ptr, 13L, 4);
                    ptr = copyBytes(pngIhdr, sprImage, 0, ptr, pngIhdr.length);
                    // IHDR takes the size of the whole image, not of one frame or set.
                    ptr = writeInt(sprImage, ptr, sprWidth, 4);
                    ptr = writeInt(sprImage, ptr, sprHeight, 4);
                    ptr = writeInt(sprImage, ptr, bitDepth, 1);
                    ptr = copyBytes(pngIhdrEnd, sprImage, 0, ptr, pngIhdrEnd.length);
                    // Covers the 4 type bytes plus the 13 data bytes, starting just after the
                    // length field at offset 12.
                    ptr = writeInt(sprImage, ptr, crc32(sprImage, pngSignature.length + 4, pngIhdr.length + 13), 4);

                    // Shared palette chunks from type 2 entries, or the sprite's own palette.
                    if ((imageFlags & 32) == 32) {
                        // Both slots must have been filled by earlier type 2 entries. A null slot
                        // throws, and processEntry returns false.
                        ptr = copyBytes(GameCanvas.paletteChunks[0], sprImage, 0, ptr, GameCanvas.paletteChunks[0].length);
                        ptr = copyBytes(GameCanvas.paletteChunks[1], sprImage, 0, ptr, GameCanvas.paletteChunks[1].length);
                    } else {
                        // The sprite's own palette bytes are copied as they are; no chunk length,
                        // type or CRC is written around them here. ptr advances by the bytes
                        // actually read.
                        ptr += resourceStream.read(sprImage, ptr, paletteLen);
                    }

                    // Remembers where the IDAT length field goes. The data is read 8 bytes further
                    // on, leaving room for the length and the type, and the length is filled in
                    // afterwards because it is the count actually read.
                    int idatStart = ptr;
                    // In the own-palette case imgLen also counts the palette bytes already read,
                    // so paletteLen is taken off here.
                    int readBytes = resourceStream.read(sprImage, idatStart + 4 + 4,
                            (imageFlags & 32) == 32 ? imgLen : imgLen - paletteLen);
                    // writeInt returns idatStart + 4, so the type lands right after the length and
                    // the data follows it.
                    ptr = writeInt(sprImage, idatStart, readBytes, 4);
                    // The type is 4 bytes, so adding readBytes puts ptr on the CRC slot of IDAT.
                    ptr = copyBytes(pngIdat, sprImage, 0, ptr, pngIdat.length) + readBytes;
                    // The chunk CRC covers the type and the data, not the length field.
                    ptr = writeInt(sprImage, ptr, crc32(sprImage, idatStart + 4, readBytes + 4), 4);
                    // flipPngRows finds the Adler-32, the IDAT CRC and IEND by counting back from
                    // the array end, so IEND has to finish exactly on the last byte.
                    // InputStream.read may return fewer bytes than asked.
                    System.arraycopy(pngIend, 0, sprImage, ptr, pngIend.length);

                    // If mirroring is needed but the image is not already used as its own mirror,
                    // precompute a mirrored copy and store it as the second image ([1]).
                    if (isPlteARGB && (imageFlags & 2) != 2) {
                        // The flip treats each row as one filter byte plus one byte per pixel,
                        // starting 7 bytes into IDAT. It is only valid for data stored that way.
                        byte[] flippedSprImage = flipPngRows(sprImage, idatStart, sprWidth, sprHeight);
                        // Only images[1] gets the flipped bytes. images[0] below is built from the
                        // unflipped array.
                        images[1] = Image.createImage(flippedSprImage, 0, flippedSprImage.length);
                    }
                } else {
                    // Flag 4 images are used as they are stored. No CRC is written and no mirror
                    // is computed for them.
                    sprImage = new byte[imgLen];
                    resourceStream.read(sprImage, 0, imgLen);
                }

                // The sprites built above hold this same array, so filling its slots here is what
                // gives them their images.
                images[0] = Image.createImage(sprImage, 0, sprImage.length);
                if ((imageFlags & 2) == 2) { // the same image serves as the mirrored one
                    images[1] = images[0];
                }

                // Let the GC reclaim temporary buffers from this entry.
                frameTable = null;
                // Index into seqIDTable of the sprite that called cacheImages; -1 until one is
                // found.
                int firstIndex = -1;

                // The first sprite with a master id caches the image data, the others share it.
                if (nSequences != 0) {
                    // Every sprite of the entry uses runTimeID, which is the last master id read.
                    // Only the first sprite with an id calls cacheImages; the others copy its
                    // frameWidth and argbBuffers.
                    for (int bundle = 0; bundle < seqIDTable.length; bundle++) {
                        if (firstIndex == -1 && seqIDTable[bundle] != -1) {
                            GameCanvas.sprites[seqIDTable[bundle]].cacheImages(runTimeID);
                            firstIndex = bundle;
                        } else if (firstIndex != -1 && seqIDTable[bundle] != -1) {
                            GameCanvas.sprites[seqIDTable[bundle]].frameWidth = GameCanvas.sprites[seqIDTable[firstIndex]].frameWidth;
                            GameCanvas.sprites[seqIDTable[bundle]].argbBuffers = GameCanvas.sprites[seqIDTable[firstIndex]].argbBuffers;
                            GameCanvas.sprites[seqIDTable[bundle]].initialized = true;
                        }
                    }
                }
                break; }
            // ----------------
            case 2: { // PALETTE CHUNKS (used when rebuilding PNG images)
                resourceStream.readUnsignedByte(); // skipped
                // Minus 1 for the skipped byte.
                byte[] tmpBuffer = new byte[entryTable[entryIndex][1] - 1];
                resourceStream.read(tmpBuffer);
                // Slots 0 and 1 are the ones flag 32 sprites copy. bufferIndex is not reset when a
                // new file is opened.
                GameCanvas.paletteChunks[bufferIndex] = tmpBuffer;
                // Each type 2 entry takes the next slot. A slot past the end of paletteChunks
                // throws, and processEntry returns false.
                bufferIndex++;
                break; }
            // ----------------
            case 3: { // MIDI
                if (GameCanvas.midi == null) {
                    // Created once, with the entry count of the file being read.
                    GameCanvas.midi = new MidiPlayer(entryCount);
                }
                // The data is read and discarded.
                byte[] midiData = new byte[entryTable[entryIndex][1]];
                resourceStream.read(midiData);
                break; }
            // ----------------
            case 4: { // TEXT
                // Minus 3 for the skipped byte and the count short.
                byte[] tmpBuffer = new byte[entryTable[entryIndex][1] - 3];

                resourceStream.readUnsignedByte(); // skipped
                GameCanvas.textBuffers = new StringBuffer[resourceStream.readUnsignedShort() + 1];
                resourceStream.read(tmpBuffer);

                GameCanvas.textBuffers[0] = new StringBuffer();
                GameCanvas.textBuffers = GameText.texts;

                // The font is loaded only once, across all resource files.
                if (textFont == null) {
                    textFont = new BitmapFont();
                    try {
                        // The path is absolute, so font.dat is looked up at the root of the
                        // resources, whatever class is used.
                        InputStream stream = new java.lang.String().getClass().getResourceAsStream("/font.dat");
                        textFont.load(stream);
                        stream.close();
                        textFont.setNewlineChar('\n');
                    } catch (Exception e) {
                        // On failure textFont stays non-null, so loading the font is not tried
                        // again.
                        e.printStackTrace();
                    }
                }
                break; }
            default:
                break;
            }

            // Counts every entry, including unknown types.
            processedCount++;
            System.gc();
            // The stream is closed after the last entry. A further call indexes past the table and
            // returns false.
            if (++entryIndex == entryCount) {
                resourceStream.close();
                return true;
            }
        } catch (Exception ex) {
            // On error entryIndex is not advanced and the stream is left open.
            return false;
        }
        return false;
    }

    /**
     * Returns a copy of the rebuilt PNG with every scanline mirrored,
     * with the Adler-32 and the IDAT CRC written again.
     */
    public static byte[] flipPngRows(byte[] sprImage, int offset, int width, int height) {
        // Scanlines start 7 bytes into the IDAT data.
        int dataStart = offset + 4 + pngIdat.length + 7;
        // Works on a copy, so sprImage stays unflipped for images[0].
        byte[] tmpBuffer = new byte[sprImage.length];
        System.arraycopy(sprImage, 0, tmpBuffer, 0, sprImage.length);
        int counter = offset + 4 + pngIdat.length + 7;
        for (int row = 0; row < height; row++) {
            // The filter byte at counter stays in place; only the pixel bytes are reversed. With
            // width 4 and a row at 100, bytes 101..104 are written back as 104..101.
            int counter2 = counter + 1; // Skip the filter byte of the scanline
            // ptr starts on the last pixel byte of the row and moves left while counter2 moves
            // right.
            int ptr = counter + width;
            while (counter2 <= counter + width) {
                // Reads come from sprImage, which is never changed, so no swap or temporary is
                // needed.
                tmpBuffer[ptr] = sprImage[counter2];
                counter2++;
                ptr--;
            }
            // Each row is width + 1 bytes.
            counter += width + 1;
        }

        // The span runs from the first row to just before the Adler-32 (4), the IDAT CRC (4) and
        // IEND (12).
        int dataLen = tmpBuffer.length - (dataStart + pngIend.length + 4 + 4);
        // The inner call writes the Adler-32 and returns the CRC position. The CRC must come
        // second because it covers the new Adler bytes.
        writeInt(tmpBuffer,
                writeInt(tmpBuffer, tmpBuffer.length - pngIend.length - 4 - 4, adler32(tmpBuffer, dataStart, dataLen), 4),
                crc32(tmpBuffer, offset + 4, tmpBuffer.length - offset - 4 - pngIend.length - 4), 4);
        return tmpBuffer;
    }

    /**
     * Reads the frame table of a sprite entry.
     *
     * Returns the frame indices and sets {@link #frameTable} (per-frame values),
     * {@link #frameRefs} (referenced sprites) and {@link #frameSlots}.
     *
     * A reference to spriteID resolves to spr, the sprite currently being built.
     */
    public static byte[] readFrameTable(int frameTableFlags, int numFrames, Sprite[] spriteContainer, int spriteID,
            Sprite spr) throws IOException {
        byte[] tmpBuffer;
        if ((frameTableFlags & 1) == 1) { // the entry stores its own frame list
            // The stored count replaces the numFrames argument.
            numFrames = resourceStream.readUnsignedByte();
            // Here frameSlots comes from the stream. Without a stored list it equals numFrames.
            frameSlots = resourceStream.readUnsignedByte();
            tmpBuffer = new byte[numFrames];
            // Columns: [0] and [1] the offset, [2] flag 16, [3] and [4] the second offset pair,
            // [5] the third value or -1.
            frameTable = new int[numFrames][6];
            frameRefs = new Sprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                // When the high bit is set, no more bytes follow, the frameTable row stays zero
                // and frameRefs stays null. The index keeps the low 7 bits, so byte 200 gives
                // frame 72.
                byte masterID = (byte) resourceStream.readUnsignedByte();
                if ((masterID & 128) == 0) {
                    int flags = resourceStream.readUnsignedByte();
                    if ((flags & 16) == 16) {
                        frameTable[i][2] = 1;
                    } else {
                        frameTable[i][2] = 0;
                    }

                    if ((flags & 1) == 1) // has offset ?
                    {
                        // Offsets are signed, -128..127.
                        frameTable[i][0] = resourceStream.readByte();
                        frameTable[i][1] = resourceStream.readByte();
                    } else {
                        frameTable[i][0] = 0;
                        frameTable[i][1] = 0;
                    }

                    if ((flags & 32) == 32) { // refers to another sprite
                        int ri = resourceStream.readUnsignedByte();
                        if ((flags & 64) == 64) {
                            frameTable[i][3] = resourceStream.readByte();
                            frameTable[i][4] = resourceStream.readByte();
                        } else {
                            frameTable[i][3] = 0;
                            frameTable[i][4] = 0;
                        }
                        if ((flags & 128) == 128) {
                            frameTable[i][5] = resourceStream.readByte();
                        } else {
                            // -1 marks a reference without the third value.
                            frameTable[i][5] = -1;
                        }
                        // Only the low 7 bits select the sprite. The sprite being built may not be
                        // in the container yet.
                        if ((ri & 0x7f) == spriteID) {
                            frameRefs[i] = spr; // self-reference
                        } else {
                            // If that slot of the container has not been filled yet, frameRefs[i]
                            // is null.
                            frameRefs[i] = spriteContainer[ri & 0x7f];
                        }
                    }
                }
                // Frame index without the high bit.
                tmpBuffer[i] = (byte) (masterID & ~128);
            }
        } else { // one frame per slot, in order
            tmpBuffer = new byte[numFrames];
            // Rows here have only two columns, unlike the six of the stored list.
            frameTable = new int[numFrames][2];
            frameRefs = new Sprite[numFrames];
            frameSlots = numFrames;
            for (int i = 0; i < tmpBuffer.length; i++) {
                // The cast wraps values above 127, so frame 200 is stored as -56.
                tmpBuffer[i] = (byte) i;
                frameTable[i][0] = 0;
                frameTable[i][1] = 0;
            }
        }
        return tmpBuffer;
    }

    /**
     * Fills the w × h area starting at 0, 0 with color.
     */
    public static void fillClipArea(int w, int h, int color, Graphics graphics)
    {
        graphics.setColor(color);
        // Leaves the clip set to w × h for later drawing.
        graphics.setClip(0, 0, w, h);
        graphics.fillRect(0, 0, w, h);
    }

    /* ------------------------------------------------------------
     * Text rendering helpers
     * ------------------------------------------------------------ */

    /**
     * Measures the width of the text on the current line starting at {@code offset}.
     * If offset == -1, line breaks don't stop the measuring.
     */
    public static int measureLineWidth(Sprite glyphs, StringBuffer text, int offset) {
        int width = 0;
        int maxWidth = 0;

        // Kept because offset is overwritten when it is -1.
        int givenOffset = offset;
        // With -1 the measuring starts at 0 and does not stop at line breaks.
        if (offset == -1) {
            offset = 0;
        }

        for (int i = offset; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '\n': {
                if (givenOffset != -1) // disregard second line
                {
                    return maxWidth;
                }
                break; }
            case '#': {
                // Inline sprite token: "#P", a 3-digit sprite id, a 2-digit mode and a 2-digit frame;
                // the token takes 12 characters.
                if (text.charAt(i + 1) == 'P') {
                    // '#' must be followed by a character; the token occupies 12 characters with
                    // the loop's increment.
                    int sprID = parseDecimal(text, i + 2, 3);

                    // sprID runs 000..999. An id past the end of GameCanvas.sprites throws.
                    Sprite spr = GameCanvas.sprites[sprID];
                    if (spr != null) {
                        width += spr.width;
                    }
                }
                // Any '#' skips 12 characters, with or without 'P'. drawText skips the same
                // amount, so measured and drawn positions stay in step.
                i += 11;
                break; }
            default: {
                if (!useSpriteFont && glyphs != null) {
                    // Uses the same bound 6 minus one pixel as drawText, so measured and drawn
                    // widths agree.
                    width += glyphs.getFrameBound(6, ch - 32) - 1;
                } else {
                    width += textFont.stringWidth(String.valueOf(ch));
                }

                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
            }
        }
        return maxWidth;
    }

    /** Returns the total height (in pixels) of a multi-line string, one font line per text line. */
    public static int measureTextHeight(Sprite glyphs, StringBuffer text) {
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Counts the first line plus one per '\n'. "a\nb" gives two lines, and an empty text
            // gives 0.
            if (ch == '\n' || i == 0) {
                height += font.getHeight();
            }
        }
        return height;
    }

    /**
     * Draws text using the active font settings.
     * Supports inline sprite tokens: "#P", a 3-digit sprite id, a 2-digit mode and a 2-digit frame,
     * 12 characters in total.
     */
    public static void drawText(Graphics g, Sprite glyphs, int x, int y, StringBuffer text, int clip,
            int color, int alignment) {
        // When glyphs are drawn, color and clip are not set here.
        if (useSpriteFont || glyphs == null) {
            if (color == -1) {
                // 16777215 is 0xFFFFFF, white. Color -1 selects it.
                g.setColor(16777215);
            } else {
                g.setColor(color);
            }
            Sprite.applyClip(g, clip);
        }
        int startX = x;

        if ((alignment & 1) != 0) { // horizontal center, measured on the first line
            // Centers on half of the first line's width; later lines are recentered at each '\n'.
            x -= measureLineWidth(glyphs, text, 0) >> 1;
        } else if ((alignment & 4) != 0) { // right align
            // Right alignment is set once from the first line. Later lines restart at startX and
            // are only shifted again when centering.
            x -= measureLineWidth(glyphs, text, 0);
        }

        if ((alignment & 2) != 0) { // vertical align
            // Subtracts half the total height so the middle of the block sits on y.
            y -= measureTextHeight(glyphs, text) >> 1;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '\n':
                y += textFont.getLineHeight();
                x = startX;
                if ((alignment & 1) != 0) {
                    x -= measureLineWidth(glyphs, text, i + 1) >> 1;
                }
                break;
            case '#': { // inline sprite token
                if (text.charAt(i + 1) == 'P') {
                    // Token layout: id at i+2..i+4, mode at i+5..i+6, frame at i+7..i+8.
                    // "#P0070803" plus three more characters means sprite 7, mode 8, frame 3. The
                    // last three characters are skipped.
                    int sprID = parseDecimal(text, i + 2, 3);
                    int dynamicMode = parseDecimal(text, i + 5, 2);
                    int dynamicOffset = parseDecimal(text, i + 7, 2);

                    Sprite spr = GameCanvas.sprites[sprID];
                    if (spr != null) {
                        // Mode bit 8: advance the frame on every draw and write it back into the token.
                        if ((dynamicMode & 8) == 8) {
                            // The advanced frame is the one drawn on this call.
                            dynamicOffset = spr.advance(dynamicOffset, Sprite.FORWARD);
                            // Writes into the caller's buffer, so the frame persists between
                            // draws. Only the last two digits are kept.
                            writeDecimal(text, dynamicOffset, i + 7, 2);
                        }

                        // Shift binds looser than minus, so this is half of the height difference,
                        // halved again. Sprite height 24 and font height 16 give (8 >> 1) / 2 = 2,
                        // so the sprite is drawn 2 pixels higher.
                        spr.drawFrameAt(g, x, y - ((spr.height - font.getHeight() >> 1)) / 2, dynamicOffset, 0,
                                clip);
                        // Sets the text clip again after the sprite is drawn.
                        Sprite.applyClip(g, clip);

                        x += spr.width;
                    }
                }
                i += 11;
                break; }
            default: {
                if (!useSpriteFont && glyphs != null) {
                    char glyph = (char) (ch - 32);
                    // Glyph frames start at the space character: ' ' is frame 0 and 'A' is frame
                    // 33. Each glyph advances one pixel less than its bound.
                    glyphs.drawFrame(g, x - glyphs.getFrameBound(3, glyph), y, glyph, clip);
                    x += glyphs.getFrameBound(6, glyph) - 1;
                } else {
                    if (color == -1) {
                        textFont.setColor(16777215);
                    } else {
                        textFont.setColor(color);
                    }
                    // Anchor 20 is TOP | LEFT.
                    textFont.drawAligned(g, String.valueOf(ch), x + 2, y + 2, 20);
                    // The pen advances by the character width, while the character itself is drawn
                    // 2 pixels right and down.
                    x += textFont.stringWidth(String.valueOf(ch));
                }
                break; }
            }
        }
    }

    /* ------------------------------------------------------------
     * Binary helpers
     * ------------------------------------------------------------ */

    /** Reads "power" big-endian bytes from the buffer and returns them as an int. */
    public static int readInt(byte[] buffer, int offset, int power) {
        int result = 0;
        for (int i = power - 1; i >= 0; i--) {
            // Each byte is sign-extended, then masked to its own 8 bits. Bytes 1, 2 with power 2
            // give 258.
            result |= buffer[offset++] << i * 8 & 255 << i * 8;
        }
        return result;
    }

    /** Writes "power" big-endian bytes into the buffer starting at offset. Returns new offset. */
    public static int writeInt(byte[] buffer, int offset, long value, int power) {
        for (int i = power - 1; i >= 0; i--) {
            // Writes the low `power` bytes, high first; 13 with power 4 gives 0, 0, 0, 13. The
            // returned offset lets calls chain.
            buffer[offset++] = (byte) (value >>> i * 8 & 255L);
        }
        return offset;
    }

    /** Writes a fixed-width decimal number into the buffer. */
    public static void writeDecimal(StringBuffer buffer, int value, int offset, int len) {
        int power = 1;
        for (int i = 0; i < len; i++) {
            // Pads with leading zeros and drops higher digits: 7 with len 3 gives "007", and 123
            // with len 2 gives "23".
            buffer.setCharAt(offset + len - i - 1, (char) (value / power % 10 + 48));
            power *= 10;
        }
    }

    /** Parses fixed-width decimal digits from a StringBuffer (no allocation, no Integer.parseInt). */
    public static int parseDecimal(StringBuffer buffer, int offset, int len) {
        int result = 0;
        int power = 1;

        // i walks from the last digit back to offset while d counts digits. "042" gives 2 + 4 * 10
        // = 42.
        for (int i = offset + (len - 1), d = 0; d < len; i--, d++) {
            // Reads right to left. Non-digit characters give wrong values without any error.
            result += (buffer.charAt(i) - 48) * power;
            power *= 10;
        }
        return result;
    }

    /**
     * Places count copies of item id at (x, y). initGame calls it once for each menuCounts entry,
     * and this game has none.
     */
    public static void placeItem(int id, int count, int x, int y) {
    }

    /* ------------------------------------------------------------
     * Random
     * ------------------------------------------------------------ */

    public static int randomInt(int range) {
        // The result is in 0..|range|-1; range 0 throws ArithmeticException.
        int value = rng.nextInt() % range;
        if (value < 0) {
            return value * -1;
        }
        return value;
    }

    /* ------------------------------------------------------------
     * CRC32 / ADLER32
     * ------------------------------------------------------------ */

    /**
     * CRC32 (Reflected, table-driven).
     * Used for the chunk CRCs of rebuilt PNG images.
     */
    public static int crc32(byte[] data, int offset, int len) {
        // The table is built on the first call and reused.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < crcTable.length; i++) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) != 0) {
                        // 0xedb88320 is the reflected CRC-32 polynomial used by PNG and zlib.
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }

        // Starting at all ones and inverting at the end gives the standard CRC-32 that PNG chunks
        // use.
        int crc = 0xffffffff;
        for (int n = offset; n < offset + len; n++) {
            // Sign-extension of data[n] is cancelled by the & 0xff after the xor.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    /** Adler-32 checksum as used by zlib streams. */
    public static int adler32(byte[] data, int offset, int len) {
        // Adler-32 starts with s1 = 1 and s2 = 0.
        long adler = 1L;
        long s1 = adler & 65535;
        long s2 = adler >> 16 & 65535;

        while (len > 0) {
            // Summing at most 5552 bytes before reducing modulo 65521 follows zlib. Empty input
            // returns 1.
            int k = len < 5552 ? len : 5552;
            len -= k;
            while (k-- > 0) {
                s1 += data[offset++] & 255;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // s2 goes in the high 16 bits and s1 in the low 16 bits.
        return (int) (s2 << 16 | s1);
    }

    /* ------------------------------------------------------------
     * Misc
     * ------------------------------------------------------------ */

    /** Copies length bytes from src to dst and returns the dst offset after them. */
    public static int copyBytes(byte[] src, byte[] dst, int srcOff, int dstOff, int length) {
        System.arraycopy(src, srcOff, dst, dstOff, length);
        return dstOff + length;
    }
}
