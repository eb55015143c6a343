import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A monospaced font drawn from one image that holds its glyphs side by side in equal cells. It
 * is built from the two lines of an xfont.txt section: "imagePath,baseline" and the characters
 * the image holds, in order. In a text '|' starts a new line and 182 a new page.
 */
public final class BitmapFont {
    /** Glyphs starting at or right of this x are not drawn. */
    public static int screenWidth;
    /** Lines wider than this are wrapped when drawn; 0 draws them as they are. */
    public static int wrapWidth;
    public int lineHeight;
    /** Rows from the top of a line to the baseline of its letters. */
    public int baseline;
    /**
     * Pixels of this colour in the glyph image are made transparent before the first draw. -1
     * keeps the image as it is, for a font whose image has its own transparency.
     */
    public int colorKey;
    private Image image;
    private final String chars;
    private final int glyphWidth;
    private boolean keyed;

    public BitmapFont(final String imageLine, final String chars) throws Exception {
        final int comma = imageLine.indexOf(',');
        this.image = Image.createImage(imageLine.substring(0, comma));
        this.baseline = Integer.parseInt(imageLine.substring(comma + 1).trim());
        this.chars = chars;
        this.glyphWidth = this.image.getWidth() / chars.length();
        this.lineHeight = this.image.getHeight();
    }

    /**
     * Draws s with its block of lines placed by the Graphics anchor bits: 1 HCENTER, 8 RIGHT, else
     * left; 2 VCENTER, 32 BOTTOM, else top. Each line is placed on its own.
     */
    public final void drawText(final Graphics g, final String s, final int x, int y, final int anchor) {
        if (!this.keyed) {
            this.keyed = true;
            if (this.colorKey != -1) {
                final int w = this.image.getWidth();
                final int h = this.image.getHeight();
                final int[] rgb = new int[w * h];
                this.image.getRGB(rgb, 0, w, 0, 0, w, h);
                for (int i = 0; i < rgb.length; i++) {
                    if ((rgb[i] & 0xFFFFFF) == this.colorKey) {
                        rgb[i] = 0;
                    }
                }
                this.image = Image.createRGBImage(rgb, w, h, true);
            }
        }
        final char[] text = BitmapFont.wrapWidth > 0 && width(s) > BitmapFont.wrapWidth ? wrap(s, BitmapFont.wrapWidth) : s.toCharArray();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= measureHeight(text) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= measureHeight(text);
        }
        int start = 0;
        while (start <= text.length) {
            int end = start;
            while (end < text.length && text[end] != '|' && text[end] != 182) {
                end++;
            }
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= (end - start) * this.glyphWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= (end - start) * this.glyphWidth;
            }
            for (int i = start; i < end && cx < BitmapFont.screenWidth; i++) {
                final int glyph = this.chars.indexOf(text[i]);
                if (glyph >= 0 && cx + this.glyphWidth > 0) {
                    g.drawRegion(this.image, glyph * this.glyphWidth, 0, this.glyphWidth, this.lineHeight, 0, cx, y, Graphics.TOP | Graphics.LEFT);
                }
                cx += this.glyphWidth;
            }
            y += this.lineHeight;
            start = end + 1;
        }
    }

    /**
     * The width of the widest line of s.
     */
    public final int width(final String s) {
        int widest = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|') {
                count = 0;
            } else {
                count++;
            }
            widest = Math.max(widest, count);
        }
        return widest * this.glyphWidth;
    }

    public final int measureHeight(final char[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '|' || text[i] == 182) {
                lines++;
            }
        }
        return lines * this.lineHeight;
    }

    /**
     * Breaks text into lines of at most width pixels by turning the space before a word that does
     * not fit into '|'. Breaks already there ('|' and 182) stay; a word longer than a line is cut.
     */
    public final char[] wrap(final String text, final int width) {
        final int max = Math.max(1, width / this.glyphWidth);
        final StringBuffer out = new StringBuffer();
        int lineLength = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '|' || c == 182) {
                out.append(c);
                lineLength = 0;
            } else if (c == ' ') {
                int end = i + 1;
                while (end < text.length() && " |\u00b6".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                if (lineLength > 0 && lineLength + 1 + (end - i - 1) > max) {
                    out.append('|');
                    lineLength = 0;
                } else {
                    out.append(c);
                    lineLength++;
                }
            } else {
                if (lineLength >= max) {
                    out.append('|');
                    lineLength = 0;
                }
                out.append(c);
                lineLength++;
            }
        }
        return out.toString().toCharArray();
    }
}
