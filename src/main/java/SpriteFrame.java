import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One region {x, y, w, h} of a sprite sheet, as a dn.mup frame table lists it.
 */
public final class SpriteFrame {
    private final Image image;
    private final int[] region;

    public SpriteFrame(final Image image, final int[] region) {
        this.image = image;
        this.region = region;
    }

    public final void draw(final Graphics g, final int x, final int y, final int anchor) {
        SpriteFrame.drawRegion(g, this.image, this.region[0], this.region[1], this.region[2], this.region[3], x, y, anchor);
    }

    /**
     * Places the region by the anchor bits the callers use (1 HCENTER, 8 RIGHT, 2 VCENTER, 32
     * BOTTOM; a missing bit means left or top), since drawRegion itself refuses half anchors.
     */
    public static final void drawRegion(final Graphics g, final Image image, final int sx, final int sy, final int w, final int h, int x, int y, final int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
