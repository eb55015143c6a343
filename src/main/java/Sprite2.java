import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite whose frames stand side by side in one image. update steps the frame
 * through minFrame..maxFrame and one step of a move started by moveTo.
 */
public final class Sprite2 {
    public Image image;
    public int frame;
    public int width;
    public int height;
    public int x;
    public int y;
    public int minFrame;
    public int maxFrame;
    /** Cleared when a move ends: a flying cell is then taken off the screen. */
    public boolean alive = true;
    private int targetX;
    private int targetY;
    private int steps;

    public Sprite2(final Image image, final int frames) {
        this.image = image;
        this.width = image.getWidth() / frames;
        this.height = image.getHeight();
        this.maxFrame = frames - 1;
    }

    public Sprite2(final Image image) {
        this(image, 1);
    }

    public final void reset() {
        this.frame = this.minFrame;
        this.alive = true;
    }

    public final void update() {
        this.frame++;
        if (this.frame > this.maxFrame || this.frame < this.minFrame) {
            this.frame = this.minFrame;
        }
        if (this.steps > 0) {
            // Each step covers 1/steps of the distance left, so the last one lands on the target.
            this.x += (this.targetX - this.x) / this.steps;
            this.y += (this.targetY - this.y) / this.steps;
            if (--this.steps == 0) {
                this.alive = false;
            }
        }
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final void moveTo(final int x, final int y, final int steps) {
        this.targetX = x;
        this.targetY = y;
        this.steps = steps;
    }

    public final void draw(final Graphics g, final int anchor) {
        draw(g, this.x, this.y, anchor);
    }

    public final void draw(final Graphics g, final int x, final int y, final int anchor) {
        SpriteFrame.drawRegion(g, this.image, this.frame * this.width, 0, this.width, this.height, x, y, anchor);
    }
}
