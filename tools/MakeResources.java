/*
 * Regenerates the game's placeholder resources in one run of main, writing everything under OUT.
 * Images are drawn with small fill helpers into ARGB images or 16-entry indexed images, encoded to
 * PNG bytes, and packed with frame tables and step charts into offset-indexed archives by archive.
 * Frame tables in dn.mup use the same positions and sizes the image sheets are drawn with, so
 * changing a sheet's layout means changing its table too. Step charts come from a Random with a
 * fixed seed, so repeated runs write the same bytes. Glyph sheets are rendered for every character
 * in the two text files, so those files must exist before the run.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Makes the binary resources of src/main/resources again: the image archive img.smh (blank
 * placeholder art: plain filled shapes of the sizes and frame counts the code draws), the data
 * files dn.mup and fc.bga, the glyph images of xfont.txt (rendered from Debian's fonts-dejavu-core)
 * and the blank tunes. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Output prefix; the trailing slash lets file names be appended directly.
     */
    static final String OUT = "src/main/resources/";
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Five level colours, shared by the menu portraits and the first five frames of chunk 37.
     */
    static final Color[] LEVEL = {new Color(0xC040C0), new Color(0xE08020), new Color(0xE04040), new Color(0x40A0E0), new Color(0x60E060)};

    public static void main(String[] args) throws Exception {
        // Slots that are never assigned stay null, and archive stores them as zero-length entries.
        byte[][] chunks = new byte[39][];
        chunks[0] = png(rect(120, 40, 0x3060C0, 0, 0, 120, 40));
        chunks[1] = png(rect(80, 8, 0xE0C040, 0, 0, 80, 8));
        chunks[2] = png(rect(58, 36, 0xE0C040, 0, 0, 58, 36));
        chunks[3] = png(rect(60, 14, 0x404080, 0, 0, 60, 14));
        // Only the bottom band from y 160 to 199 is filled; the rest of the 176x199 image stays
        // transparent.
        chunks[4] = png(rect(176, 199, 0x202040, 0, 160, 176, 39));
        BufferedImage panel = image(20, 14);
        fill(panel, 0xE0C040, 0, 0, 10, 14);
        fill(panel, 0xE0C040, 10, 0, 10, 14);
        chunks[5] = png(panel);
        // Menu sheet: the five level portraits (40x40), then two figures (40x64); dn.mup section 9.
        BufferedImage menu = image(280, 64);
        for (int i = 0; i < 5; i++) {
            fill(menu, LEVEL[i].getRGB(), 40 * i + 2, 2, 36, 36);
        }
        oval(menu, 0xC0C0C0, 200, 0, 40, 64);
        oval(menu, 0xA0A0A0, 240, 0, 40, 64);
        chunks[6] = png(menu);
        // The dancers 0..7: six 40x64 frames on a palette (0 clear, 1 body, 2 head) that Actor
        // recolours for the variants. Frames: idle, hop, then the moves left, up, right, down.
        int[] bodies = {0xC040C0, 0xE08020, 0xE04040, 0x40A0E0, 0x60E060, 0x60C0C0, 0xE0E0E0, 0xC0A060};
        for (int id = 0; id < 8; id++) {
            IndexColorModel cm = palette(0, 0, bodies[id], 0xF0D0A0);
            BufferedImage sheet = new BufferedImage(240, 64, BufferedImage.TYPE_BYTE_INDEXED, cm);
            // Per-frame (dx, dy) offsets for idle, hop, left, up, right, down.
            int[][] pose = {{0, 0}, {0, -4}, {-6, 0}, {0, -8}, {6, 0}, {0, 6}};
            for (int f = 0; f < 6; f++) {
                int x = 40 * f + 12 + pose[f][0];
                // Downward shifts shorten the body so it still ends at the sheet's bottom: for
                // down, dy 6 gives y 26 and height 38, ending at 64; a hop (dy -4) keeps height 44
                // and ends at 60, lifted.
                fillIndex(sheet, 1, x, 20 + pose[f][1], 16, 44 - Math.max(0, pose[f][1]));
                fillIndex(sheet, 2, x + 2, 8 + pose[f][1], 12, 12);
            }
            chunks[7 + id] = png(sheet);
        }
        // Board sheet (dn.mup section 10): floor tile, speaker, lamp post, spot.
        BufferedImage board = image(90, 60);
        fill(board, 0x604020, 0, 0, 44, 16);
        fill(board, 0x202020, 44, 0, 24, 40);
        fill(board, 0x808080, 68, 0, 6, 60);
        fill(board, 0xFFFFA0, 74, 0, 16, 8);
        chunks[20] = png(board);
        // Flying cell: four 8x8 frames; palette entries 2 and 3 are rewritten from cellRanges.
        BufferedImage cell = new BufferedImage(32, 8, BufferedImage.TYPE_BYTE_INDEXED, palette(0, 0, 0x000000, 0xFFFFFF, 0xFFFFFF));
        for (int f = 0; f < 4; f++) {
            // The square grows by one pixel per frame and shifts to stay near the cell centre:
            // frame 0 is 2x2 at (3,3), frame 3 is 5x5 at (26,2).
            fillIndex(cell, 2, 8 * f + 3 - f / 2, 3 - f / 2, 2 + f, 2 + f);
        }
        chunks[21] = png(cell);
        chunks[22] = png(rect(8, 8, 0xFFF080, 0, 0, 8, 8));
        chunks[27] = png(rect(176, 160, 0x8020A0, 0, 0, 176, 160));
        chunks[28] = png(rect(176, 199, 0x101010, 0, 190, 176, 9));
        chunks[29] = png(rect(16, 16, 0x101050, 0, 0, 16, 16));
        chunks[31] = png(rect(80, 14, 0xE0C040, 0, 0, 80, 14));
        // Icons: four 10x10 frames, palette entry 1 rewritten from blockRanges.
        BufferedImage icons = new BufferedImage(40, 10, BufferedImage.TYPE_BYTE_INDEXED, palette(0, 0, 0xFFFFFF));
        for (int f = 0; f < 4; f++) {
            fillIndex(icons, 1, 10 * f + 1, 1, 8, 8);
        }
        chunks[32] = png(icons);
        BufferedImage cursor = image(48, 12);
        for (int f = 0; f < 4; f++) {
            // Each frame shrinks by 2 pixels and moves one pixel right and down: frame 3 is 6x6 at
            // (39,3).
            fill(cursor, 0xFFE040, 12 * f + f, f, 12 - 2 * f, 12 - 2 * f);
        }
        chunks[33] = png(cursor);
        chunks[34] = png(rect(9, 9, 0xFFFF60, 2, 2, 5, 5));
        // Grid cell: opaque palette; entry 0 (the fill) is rewritten for the three cell states.
        BufferedImage grid = new BufferedImage(14, 11, BufferedImage.TYPE_BYTE_INDEXED, palette(-1, 0x40C040, 0xFFFFFF));
        fillIndex(grid, 1, 0, 0, 14, 1);
        chunks[35] = png(grid);
        chunks[36] = png(rect(10, 8, 0xFF4040, 0, 0, 10, 8));
        BufferedImage frames = image(96, 8);
        for (int f = 0; f < 6; f++) {
            // Six 14x8 swatches on a 16-pixel stride; the sixth is grey.
            fill(frames, f < 5 ? LEVEL[f].getRGB() : 0x606060, 16 * f + 1, 0, 14, 8);
        }
        chunks[37] = png(frames);
        BufferedImage arrows = image(80, 20);
        Graphics2D g = arrows.createGraphics();
        g.setColor(new Color(0x40E0FF));
        // Four 20x20 triangles, one per cell, pointing left, up, right and down, the same order as
        // the chart bits.
        g.fillPolygon(new int[] {1, 19, 19}, new int[] {10, 1, 19}, 3);
        g.fillPolygon(new int[] {30, 21, 39}, new int[] {1, 19, 19}, 3);
        g.fillPolygon(new int[] {59, 41, 41}, new int[] {10, 1, 19}, 3);
        g.fillPolygon(new int[] {70, 61, 79}, new int[] {19, 1, 1}, 3);
        chunks[38] = png(arrows);
        Files.write(new File(OUT + "img.smh").toPath(), archive(chunks));

        // Sections 0 to 7 are dancer frame tables, 8 is a fixed byte list, 9 and 10 are the menu
        // and board tables, 11 to 25 the fifteen step charts and 26 a fixed chart.
        byte[][] sections = new byte[27][];
        for (int id = 0; id < 8; id++) {
            // Six 40x64 frames on a 40-pixel stride, matching the dancer sheets drawn above.
            sections[id] = frameTable(6, 40, 0, 40, 64);
        }
        sections[8] = new byte[] {0, 0, 0, 0, 0, 4, 8, 12, 16, 16, 20, 20, 24, 24, 24, 32, 32, 32, 32, 32, 32, 32, 32};
        ByteArrayOutputStream t9 = new ByteArrayOutputStream();
        t9.write(7);
        for (int i = 0; i < 7; i++) {
            // The first five entries are the 40x40 portraits, the last two the 40x64 figures.
            frame(t9, i, 40 * i, 0, 40, i < 5 ? 40 : 64);
        }
        sections[9] = t9.toByteArray();
        ByteArrayOutputStream t10 = new ByteArrayOutputStream();
        t10.write(4);
        frame(t10, 0, 0, 0, 44, 16);
        frame(t10, 1, 44, 0, 24, 40);
        frame(t10, 2, 68, 0, 6, 60);
        frame(t10, 3, 74, 0, 16, 8);
        sections[10] = t10.toByteArray();
        // Step charts, level * 3 + difficulty: 32 beats, a nibble each (bit 0 left .. bit 3 down).
        java.util.Random random = new java.util.Random(7);
        for (int c = 0; c < 15; c++) {
            int d = c % 3;
            byte[] beats = new byte[32];
            // Beats 0 and 1 are left empty in every chart.
            for (int b = 2; b < 32; b++) {
                // Difficulty 0 rests on odd beats and difficulty 1 on every fourth beat, so only
                // difficulty 2 fills all beats from 2 on.
                if (d == 0 && b % 2 == 1 || d == 1 && b % 4 == 3) {
                    continue;
                }
                beats[b] = (byte) (1 << random.nextInt(4));
                if (d == 2 && b % 4 == 0) {
                    // On difficulty 2 every fourth beat gets a second arrow: with the first on bit
                    // t, the second is bit (t + 1 + r) % 4 for r in 0..2, never t itself; for beat
                    // 4 (t 2) and r 2 it adds bit 1, giving 6.
                    beats[b] |= 1 << (random.nextInt(3) + Integer.numberOfTrailingZeros(beats[b]) + 1) % 4;
                }
            }
            sections[11 + c] = nibbles(beats);
        }
        sections[26] = nibbles(new byte[] {1, 0, 1, 0, 2, 0, 2, 0, 4, 0, 4, 0, 8, 0, 8, 0, 1, 2, 4, 8, 5, 0, 10, 0, 1, 2, 4, 8, 4, 2, 1, 8});
        Files.write(new File(OUT + "dn.mup").toPath(), archive(sections));

        // fc.bga: an unused byte, then per level type: count, then (frame, x, y) for each tile.
        ByteArrayOutputStream bga = new ByteArrayOutputStream();
        bga.write(0);
        for (int type = 0; type < 5; type++) {
            // Seven entries, or nine for odd types, which add two frame-2 tiles.
            bga.write(7 + (type & 1) * 2);
            for (int x = 0; x < 176; x += 44) {
                // Four floor tiles at x 0, 44, 88 and 132, each at y 183; values above 127 are
                // written as their low byte.
                bga.write(new byte[] {0, (byte) x, (byte) 183});
            }
            // Frame 1 at x 2 and 150, then frame 3 at x 80 whose y rises by 10 per level type.
            bga.write(new byte[] {1, 2, (byte) 143, 1, (byte) 150, (byte) 143, 3, 80, (byte) (100 + 10 * type)});
            if ((type & 1) == 1) {
                bga.write(new byte[] {2, 26, 22, 2, (byte) 144, 22});
            }
        }
        Files.write(new File(OUT + "fc.bga").toPath(), bga.toByteArray());

        // Glyphs: every character of the text files, rendered once, one equal cell each.
        TreeSet<Character> set = new TreeSet<>();
        // Printable ASCII from space to tilde is included even when the text files lack it; the
        // TreeSet sorts characters by value and drops duplicates.
        for (char c = ' '; c < 127; c++) {
            set.add(c);
        }
        for (String f : new String[] {"text__en.txt", "text__de.txt"}) {
            for (char c : new String(Files.readAllBytes(new File(OUT + f).toPath()), StandardCharsets.UTF_8).toCharArray()) {
                set.add(c);
            }
        }
        // These three characters get no glyph cell.
        set.remove('|');
        set.remove('\u00b6');
        set.remove('\n');
        StringBuilder chars = new StringBuilder();
        for (char c : set) {
            chars.append(c);
        }
        StringBuilder xfont = new StringBuilder();
        // Every font sheet covers the same sorted character string, so a character's cell index is
        // the same in all five.
        xfont.append(glyphs("font", "DejaVuSansMono.ttf", 10, 0xFFFFFF, false, chars));
        xfont.append(glyphs("dancebreakmix", "DejaVuSansMono-Bold.ttf", 13, 0xFFE040, false, chars));
        xfont.append(glyphs("points_font", "DejaVuSansMono-Bold.ttf", 10, 0xFFA030, false, chars));
        xfont.append(glyphs("combofont", "DejaVuSansMono-Bold.ttf", 9, 0x60F0FF, true, chars));
        xfont.append(glyphs("numberfont", "DejaVuSansMono-Bold.ttf", 11, 0xFFFFFF, false, chars));
        Files.write(new File(OUT + "xfont.txt").toPath(), xfont.toString().getBytes(StandardCharsets.UTF_8));

        ImageIO.write(rect(12, 12, 0x40C040, 2, 2, 8, 8), "png", new File(OUT + "kermit_head.png"));
        // Blank tunes: a MIDI file whose one track holds two seconds of silence.
        byte[] silent = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        for (String key : new String[] {"t", "p", "f", "k", "g", "a"}) {
            Files.write(new File(OUT + key + ".mid").toPath(), silent);
        }
    }

    /**
     * Renders chars into one row of equal cells, writes the sheet as font_<name>.png and returns
     * that font's lines for xfont.txt.
     */
    static String glyphs(String name, String ttf, int size, int color, boolean outline, CharSequence chars) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + ttf)).deriveFont((float) size);
        FontMetrics fm = image(1, 1).createGraphics().getFontMetrics(font);
        int pad = outline ? 1 : 0;
        // Cells are as wide as 'M' in this monospaced font, plus one pixel on each side for the
        // outline.
        int w = fm.charWidth('M') + 2 * pad;
        int h = fm.getAscent() + fm.getDescent() + 2 * pad;
        // Opaque black where no glyph is: BitmapFont keys black out. The combo font keeps its
        // black outline, so it is drawn on a clear image (its colorKey is -1).
        BufferedImage img = image(w * chars.length(), h);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (!outline) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, img.getWidth(), h);
        }
        g.setFont(font);
        for (int i = 0; i < chars.length(); i++) {
            String c = String.valueOf(chars.charAt(i));
            if (outline) {
                g.setColor(Color.BLACK);
                // Nine black copies at offsets 0..2 in x and y form a one-pixel border around the
                // coloured copy drawn at offset 1.
                for (int d = 0; d < 9; d++) {
                    g.drawString(c, i * w + d % 3, fm.getAscent() + d / 3);
                }
            }
            g.setColor(new Color(color));
            g.drawString(c, i * w + pad, fm.getAscent() + pad);
        }
        ImageIO.write(img, "png", new File(OUT + "font_" + name + ".png"));
        // Header, image path with the baseline from the cell top, then the characters in cell
        // order.
        return "[" + name + "]\n/font_" + name + ".png," + (fm.getAscent() + pad) + "\n" + chars + "\n";
    }

    /**
     * Writes the part count as a short, then count + 1 big-endian three-byte offsets from the
     * start of the file, then the parts back to back; part i spans from offset i to offset i + 1.
     */
    static byte[] archive(byte[][] parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(parts.length);
        // The data begins after the header: for 39 chunks that is 2 + 3 * 40 = 122.
        int offset = 2 + 3 * (parts.length + 1);
        for (int i = 0; i <= parts.length; i++) {
            // writeShort of offset >> 8 puts the upper two of the three bytes, and writeByte adds
            // the low byte.
            data.writeShort(offset >> 8);
            data.writeByte(offset);
            // A null part adds no length, so its start and end offsets are equal; the final offset
            // equals the total file size.
            offset += i < parts.length && parts[i] != null ? parts[i].length : 0;
        }
        for (byte[] p : parts) {
            if (p != null) {
                data.write(p);
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes a count byte and then count frames laid out left to right, dx pixels apart, all at
     * the same y and size.
     */
    static byte[] frameTable(int count, int dx, int y, int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(count);
        for (int i = 0; i < count; i++) {
            frame(out, i, dx * i, y, w, h);
        }
        return out.toByteArray();
    }

    /**
     * Seven bytes per frame: slot, x and y as big-endian 16-bit values, then width and height as
     * single bytes, so sizes above 255 do not fit.
     */
    static void frame(ByteArrayOutputStream out, int slot, int x, int y, int w, int h) {
        out.write(slot);
        out.write(x >> 8);
        out.write(x);
        out.write(y >> 8);
        out.write(y);
        out.write(w);
        out.write(h);
    }

    /**
     * Packs two beats per byte, even beats in the high nibble: beats {1, 2} become 0x12; an odd
     * count leaves the last low nibble zero.
     */
    static byte[] nibbles(byte[] beats) {
        byte[] out = new byte[(beats.length + 1) / 2];
        for (int i = 0; i < beats.length; i++) {
            out[i / 2] |= (i % 2 == 0 ? beats[i] << 4 : beats[i]);
        }
        return out;
    }

    /** A 16-entry palette: the given colours first, entry clear (or -1 for none) transparent. */
    static IndexColorModel palette(int clear, int... colors) {
        // Entries past the given colours stay black.
        byte[] r = new byte[16], gr = new byte[16], b = new byte[16];
        for (int i = 0; i < colors.length; i++) {
            r[i] = (byte) (colors[i] >> 16);
            gr[i] = (byte) (colors[i] >> 8);
            b[i] = (byte) colors[i];
        }
        // An 8-bit model with 16 entries; only index clear, when given, is transparent.
        return clear < 0 ? new IndexColorModel(8, 16, r, gr, b) : new IndexColorModel(8, 16, r, gr, b, clear);
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * A w by h transparent image with one filled rectangle.
     */
    static BufferedImage rect(int w, int h, int color, int x, int y, int rw, int rh) {
        BufferedImage img = image(w, h);
        fill(img, color, x, y, rw, rh);
        return img;
    }

    static void fill(BufferedImage img, int color, int x, int y, int w, int h) {
        Graphics2D g = img.createGraphics();
        // new Color(int) ignores the alpha byte, so the fill is opaque.
        g.setColor(new Color(color));
        g.fillRect(x, y, w, h);
    }

    static void oval(BufferedImage img, int color, int x, int y, int w, int h) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillOval(x, y, w, h);
    }

    /**
     * Writes the palette index straight into the raster, so indexed images get exact entries; a
     * new indexed image starts at index 0 everywhere.
     */
    static void fillIndex(BufferedImage img, int index, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                img.getRaster().setSample(i, j, 0, index);
            }
        }
    }

    /**
     * Encodes to PNG in memory so the bytes can be packed into an archive.
     */
    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
