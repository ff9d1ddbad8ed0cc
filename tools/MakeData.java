/*
 * Generates each data file in OUT through a small writer that fills a DataOutputStream-backed
 * Buffer and hands its bytes to write. Most files are fixed tables. sprites and palettes assemble
 * PNG pieces by hand, using chunk for the length, type and CRC, while the flat images go through
 * ImageIO. All eight level maps share one layout that the tests depend on: spikes at columns 4 and
 * 5, the start at tile 8, and every entity at fixed tiles. Every multi-byte number is big-endian,
 * as DataOutputStream writes it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: palettes, sprites, the sine table, the
 * texts, the levels and placeholder art and music (flat colours, empty tunes).
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    /**
     * Sprites below PREBUILT are whole PNGs; the 22 from PREBUILT to SPRITES - 1 are stored as
     * loose PNG pieces.
     */
    static final int PREBUILT = 152, SPRITES = 174;
    /**
     * These are the tile ids written into the maps; tileKinds gives GROUND profile row 1 and
     * HAZARD row 16.
     */
    static final int AIR = 0, GROUND = 16, HAZARD = 17;
    /**
     * Map width in tiles for each level; level pads each row to 256 or 512 tiles.
     */
    static final int[] MAP_COLS = {170, 200, 190, 358, 325, 380, 190, 345};
    /**
     * Length of each of the four tile-kind tables, all above 17, so GROUND and HAZARD fit.
     */
    static final int[] KINDS = {74, 85, 74, 96};

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        palettes();
        sprites();
        sine();
        strings();
        messages();
        for (int level = 0; level < 8; level++) level(level);
        introMap();
        for (int set = 0; set < 4; set++) tileKinds(set);
        for (int set = 0; set < 5; set++) {
            // Five tile sets, each with two 128 by 128 sheets whose colours step with the set
            // number.
            png("t" + set + "0", 128, 128, 0x6090d0 + set * 0x101000);
            png("t" + set + "1", 128, 128, 0x806030 + set * 0x001010);
        }
        png("0", 13 * 13, 14 * 7, 0xffffff);  // large glyphs, second colour
        png("6", 13 * 13, 14 * 7, 0x202020);  // large glyphs
        png("1", 13 * 8, 16 * 7, 0x202020);   // small glyphs
        png("5", 13 * 8, 16 * 7, 0xffffff);   // small glyphs, second colour
        png("2", 240, 320, 0x4080c0);         // menu background
        png("3", 240, 16, 0xe08020);          // panel strip
        png("4", 240, 24, 0xc06010);          // panel
        png("l", 89, 99, 0xff8000);           // loading logo
        png("iglogo", 120, 60, 0xffffff);     // publisher logo
        png("beatthis.png", 1, 1, 0x000000);
        for (int tune = 0; tune < 5; tune++) {
            // Each tune is the smallest MIDI file: an MThd of length 6 with format 0, one track
            // and 96 ticks per quarter note, then a 4-byte track holding only the end-of-track
            // event after a delta of 96.
            write(tune + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xff, 0x2f, 0});
        }
    }

    static int rgb(int i, int palette) {
        // Each channel is a linear function of i wrapped to 0 to 255, and palette 1 halves each
        // channel. For i = 1 palette 0 gives 137, 147, 171 and palette 1 gives 68, 73, 85.
        int r = (i * 97 + 40) & 0xff, g = (i * 57 + 90) & 0xff, b = (i * 31 + 140) & 0xff;
        return palette == 0 ? r << 16 | g << 8 | b : (r >> 1) << 16 | (g >> 1) << 8 | (b >> 1);
    }

    /** Two PLTE chunks of 256 colours each; index 0 is the one the fixed tRNS chunk hides. */
    static void palettes() throws IOException {
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        for (int p = 0; p < 2; p++) {
            // 256 colours at three bytes each (red, green, blue) make 768 bytes.
            byte[] data = new byte[768];
            for (int i = 0; i < 256; i++) {
                int c = rgb(i, p);
                data[i * 3] = (byte) (c >> 16);
                data[i * 3 + 1] = (byte) (c >> 8);
                data[i * 3 + 2] = (byte) c;
            }
            // The two PLTE chunks sit back to back in pal, each with its own length, type and CRC,
            // and there is no PNG signature.
            pal.write(chunk("PLTE", data));
        }
        write("pal", pal.toByteArray());
    }

    /** Sprites 0..151 as PNG files in /sprPng with sizes in /pngAtt; 152..173 as parts in /spr. */
    static void sprites() throws IOException {
        ByteArrayOutputStream att = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(att);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(records);
        int[] offsets = new int[PREBUILT];
        // pngAtt is the count, then four bytes per sprite: width, height and an anchor at the
        // centre, except sprite 0, which is 64 by 20 with its anchor at 0, 0.
        a.writeShort(PREBUILT);
        for (int i = 0; i < PREBUILT; i++) {
            int w = i == 0 ? 64 : 16, h = i == 0 ? 20 : 16;
            a.write(new byte[] {(byte) w, (byte) h, (byte) (i == 0 ? 0 : w / 2), (byte) (i == 0 ? 0 : h / 2)});
            byte[] png = pngBytes(w, h, rgb(i, 0));
            // Each offset is where the sprite's 4-byte length starts inside records.
            offsets[i] = records.size();
            r.writeInt(png.length);
            r.write(png);
        }
        write("pngAtt", att.toByteArray());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(all);
        // The offset table comes first, so after sprite i's int come the PREBUILT - i - 1
        // remaining ints, then records. For sprite 0 that is 151 times 4 plus 0 = 604; for the
        // last sprite it is just its offset.
        for (int i = 0; i < PREBUILT; i++) {
            // distance from the end of this int to the record
            s.writeInt((PREBUILT - i - 1) * 4 + offsets[i]);
        }
        s.write(records.toByteArray());
        write("sprPng", all.toByteArray());

        ByteArrayOutputStream spr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(spr);
        for (int i = PREBUILT; i < SPRITES; i++) {
            // Sprites 152 to 162 are 24 by 32 with anchor y 5; 163 to 173 are 16 by 16 and
            // centred.
            boolean player = i < 163;
            int w = player ? 24 : 16, h = player ? 32 : 16;
            // 1 + i % 255 runs from 1 to 255 and is never 0, the index the palette comment says
            // tRNS hides; sprite 152 is filled with index 153.
            int index = 1 + i % 255;
            d.writeByte(w);
            d.writeByte(h);
            d.writeByte(w / 2);
            d.writeByte(player ? 5 : h / 2);
            Buffer ihdr = data();
            ihdr.writeInt(w);
            ihdr.writeInt(h);
            // IHDR is width, height, then bit depth 8, colour type 3 (indexed) and zero for
            // compression, filter and interlace.
            ihdr.write(new byte[] {8, 3, 0, 0, 0});
            d.write(chunk("IHDR", bytes(ihdr)));
            // Every row begins with a filter byte of 0, so a row takes w + 1 bytes: 25 times 32 =
            // 800 for a 24 by 32 sprite.
            int stored = (w + 1) * h;
            byte[] rows = new byte[stored];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) rows[y * (w + 1) + 1 + x] = (byte) index;
            Adler32 adler = new Adler32();
            adler.update(rows);
            Buffer idat = data();
            // This is the zlib header 78 01, then one final stored deflate block: byte 1, LEN low
            // byte first and its complement NLEN. stored is at most 800, so it fits in the 16
            // bits.
            idat.write(new byte[] {0x78, 0x01, 0x01, (byte) stored, (byte) (stored >> 8),
                    (byte) ~stored, (byte) (~stored >> 8)});
            idat.write(rows);
            // zlib ends with the Adler-32 of the uncompressed rows, filter bytes included.
            idat.writeInt((int) adler.getValue());
            byte[] chunk = chunk("IDAT", bytes(idat));
            // Only the chunk's first 15 bytes are written: 4 for the length, 4 for the type and 7
            // for the zlib and block header. Then come the w times h pixel bytes without the row
            // filter bytes, then the final 8 bytes (Adler-32 and CRC, both computed over rows with
            // filter bytes), then 8 zero bytes.
            d.write(chunk, 0, 15);
            for (int p = 0; p < w * h; p++) d.writeByte(index);
            d.write(chunk, chunk.length - 8, 8);
            d.write(new byte[8]);
        }
        write("spr", spr.toByteArray());
    }

    static void sine() throws IOException {
        Buffer d = data();
        // There are 256 entries covering a quarter turn: entry i is the angle i times 2π / 1024,
        // scaled by 65536. Entry 128 is round(65536 sin π/4) = 46341, and the largest, 65535 at i
        // = 255, still fits in 16 unsigned bits.
        for (int i = 0; i < 256; i++) d.writeShort((int) Math.round(65536 * Math.sin(i * 2 * Math.PI / 1024)));
        write("sin", bytes(d));
    }

    /**
     * UI strings are grouped and looked up by group, then entry; group 0 is the main menu in the
     * order MenuTest cycles it, and the empty strings still take up their slots.
     */
    static final String[][] STR = {
        {"PLAY", "HELP", "HIGH SCORES", "OPTIONS", "ABOUT", "EXIT"},
        {"CONTINUE", "MUSIC", "HELP"},
        {"NEW GAME", "SELECT LEVEL"},
        {"THE HOUSE", "THE GARDEN", "THE STREET", "THE PARK", "THE MARKET", "THE HARBOUR",
            "THE NIGHT", "THE ROOF"},
        {"MUSIC", "RESET SCORES"},
        {"ARROWS: WALK", "UP: JUMP", "DOWN: LOOK DOWN", "SELECT: ATTACK", "0: LOOK AROUND",
            "RIGHT SOFT KEY: PAUSE", "COLLECT THE COINS", "AND THE GOAL ITEMS,", "THEN REACH",
            "THE EXIT SIGN.", "JUMP ON ENEMIES", "OR HIT THEM.", "AVOID THE SPIKES.", "GOOD LUCK!"},
        {"OUCH!", "TRY AGAIN?", "GAME OVER", "ONE MORE TIME?", "NOT THIS TIME", "RETRY?",
            "LEFT KEY: RETRY", "RIGHT KEY: QUIT"},
        {"RESET HIGH SCORES", "ARE YOU SURE?", "YES", "NO", "", "ON", "OFF", "SELECT",
            "PRESS SELECT", "BACK", "NEXT", "LOADING", "", "SAVE", "DELETE", "HIGH SCORES",
            "NAME", "SCORE", "ENTER YOUR NAME", "SKIP", "ENEMIES", "SCORE", "SOUND ON?",
            "BONUS", "SELECT: CLOSE", "CHECKPOINT"},
        {"COLLECT ALL", "THE GOAL ITEMS", "TO OPEN", "THE EXIT"},
    };

    static void strings() throws IOException {
        Buffer d = data();
        // str holds a group-count byte, then for each group an entry-count byte and each string as
        // writeUTF, a 2-byte length followed by modified UTF-8.
        d.writeByte(STR.length);
        for (String[] group : STR) {
            d.writeByte(group.length);
            for (String s : group) d.writeUTF(s);
        }
        write("str", bytes(d));
    }

    /**
     * Text 0 is the intro, 1 to 7 the level-done texts for levels 0 to 6, 8 the ending, 9 the main
     * help and 10 the about page.
     */
    static final String[][] TEXTS = {
        {"A LAZY MORNING.", "THE FRIDGE IS EMPTY", "AND THE FOOD", "HAS GONE MISSING.", "TIME TO FIND IT!"},
        {"THE HOUSE IS DONE.", "ON TO THE GARDEN!"},
        {"THE GARDEN IS DONE.", "ON TO THE STREET!"},
        {"THE STREET IS DONE.", "ON TO THE PARK!"},
        {"THE PARK IS DONE.", "ON TO THE MARKET!"},
        {"THE MARKET IS DONE.", "ON TO THE HARBOUR!"},
        {"THE HARBOUR IS DONE.", "NIGHT FALLS."},
        {"THE NIGHT IS OVER.", "UP TO THE ROOF!"},
        {"THE FOOD IS FOUND!", "A LONG NAP", "CAN BEGIN.", "THE END"},
        {"WALK WITH THE", "LEFT AND RIGHT KEYS.", "JUMP WITH UP.", "ATTACK WITH SELECT.",
            "LOOK DOWN WITH DOWN.", "0 LOOKS AROUND.", "COLLECT THE COINS", "AND THE GOAL ITEMS,",
            "THEN REACH", "THE EXIT SIGN.", "THE CHECKPOINT", "SAVES YOUR PLACE.",
            "THE RIGHT SOFT KEY", "PAUSES THE GAME."},
        {"A PLATFORM GAME", "FOR PHONES.", "", "THE ART AND MUSIC", "ARE PLACEHOLDERS.", "",
            "EIGHT LEVELS,", "CHECKPOINTS", "AND HIGH SCORES.", "", "THANKS", "FOR PLAYING!",
            "", "VERSION 1.0"},
    };

    static void messages() throws IOException {
        Buffer strings = data();
        Buffer table = data();
        for (int i = 0; i < TEXTS.length; i++) {
            // Each table entry is 3 bytes: a line count and a short giving the distance from the
            // entry's end to its first string. With 11 texts the table takes 33 bytes, so entry 0
            // stores 33 - 3 + 0 = 30.
            table.writeByte(TEXTS[i].length);
            // from the end of this entry to its strings
            table.writeShort(TEXTS.length * 3 + strings.size() - (i + 1) * 3);
            for (String s : TEXTS[i]) strings.writeUTF(s);
        }
        Buffer d = data();
        // The leading zero short comes before the table and is outside the distances the entries
        // store.
        d.writeShort(0);
        d.write(bytes(table));
        d.write(bytes(strings));
        write("messages", bytes(d));
    }

    /**
     * 128 rows, ground from row 50 down, walls at both ends, spikes left of the start; to the
     * right three coins, the checkpoint, a goal item, an enemy, an enemy above the ground to jump
     * on, a platform above the ground, the second goal item and the exit sign. Entities: type,
     * tile x, tile y, then the bytes of that type.
     */
    static void level(int level) throws IOException {
        // widthLog is log2 of the padded row length. 170 columns gives 8 (256 tiles), and 358
        // gives 9 (512).
        int cols = MAP_COLS[level], widthLog = cols > 256 ? 9 : 8, width = 1 << widthLog;
        Buffer d = data();
        d.writeByte(widthLog);
        // 7 is log2 of the 128 rows.
        d.writeByte(7);
        for (int row = 0; row < 128; row++)
            for (int col = 0; col < width; col++) {
                // col >= cols - 2 also covers the padding past the real width, so the last two
                // real columns and all the padding are solid.
                boolean wall = col < 2 || col >= cols - 2;
                // Row 50 and below is ground, and row 49 at columns 4 and 5 holds the spikes, just
                // left of the start tile 8.
                d.writeShort(wall || row >= 50 ? GROUND : row == 49 && (col == 4 || col == 5) ? HAZARD : AIR);
            }
        d.writeShort(8);   // start x
        d.writeShort(46);  // start y
        d.writeShort(2);   // goal items
        // The tests read enemyStates in this order: entities 0 to 2 are the coins with kind bytes
        // 0 to 2, 4 and 8 are the kind-3 goal items, 5 and 6 are the type-21 enemies, 7 the type-6
        // platform and 9 the exit, so reordering the list breaks their indices.
        int[][] entities = {
            {17, 12, 48, 0}, {17, 14, 48, 1}, {17, 16, 48, 2}, {30, 18, 48}, {17, 22, 48, 3},
            {21, 34, 48, 0}, {21, 42, 45, 0}, {6, 50, 44, 0, 0, 4, 0}, {17, 80, 48, 3}, {0, 90, 48},
        };
        // Each entity is a type byte, then x and y as shorts, then its trailing bytes; their
        // number is not stored and depends on the type.
        d.writeShort(entities.length);
        for (int[] e : entities) {
            d.writeByte(e[0]);
            d.writeShort(e[1]);
            d.writeShort(e[2]);
            for (int k = 3; k < e.length; k++) d.writeByte(e[k]);
        }
        write("m" + level, bytes(d));
    }

    static void introMap() throws IOException {
        Buffer d = data();
        // The intro map is 64 by 64 tiles (log2 6 for both) with ground from row 40.
        d.writeByte(6);
        d.writeByte(6);
        for (int row = 0; row < 64; row++)
            for (int col = 0; col < 64; col++) d.writeShort(row >= 40 ? GROUND : AIR);
        write("c", bytes(d));
    }

    /** Each tile id's row of tileProfiles: 0 empty, 1 solid, 16 the spikes (profile 51). */
    static void tileKinds(int set) throws IOException {
        // Every other tile id stays 0, which is empty.
        byte[] kinds = new byte[KINDS[set]];
        kinds[GROUND] = 1;
        kinds[HAZARD] = 16;
        write("alt" + set, kinds);
    }

    static byte[] pngBytes(int w, int h, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so these flat images are fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void png(String name, int w, int h, int colour) throws IOException {
        write(name, pngBytes(w, h, colour));
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        Buffer d = data();
        // A PNG chunk is its data length, the four-letter type, the data, then a CRC-32 over the
        // type and data but not the length.
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return bytes(d);
    }

    /**
     * A DataOutputStream over its own ByteArrayOutputStream; bytes() reads the inherited protected
     * out field to collect what was written.
     */
    static class Buffer extends DataOutputStream {
        Buffer() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Buffer data() {
        return new Buffer();
    }

    static byte[] bytes(Buffer d) {
        return d.bytes();
    }

    static void write(String name, byte[] data) throws IOException {
        // Each file replaces any earlier one of the same name, and try-with-resources closes the
        // stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
