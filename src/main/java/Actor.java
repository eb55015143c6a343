import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dancing figure. id 0..4 are the five levels' dancers, 5 the second figure of level 4 and 6, 7
 * the two figures of the main menu and of every level. Its frames are image chunk 7 + id of
 * img.smh, cut by frame table (section) id of dn.mup: 0 and 1 the idle dance, 2..5 the moves
 * left, up, right and down. variant is the palette 0..3 picked in the carousel, 255 a locked level.
 */
public final class Actor {
    /** Frames of each animation: 0..3 the moves, 4 standing still after a miss, 5 the idle dance. */
    private static final int[][] ANIMS = {{2, 2, 2}, {3, 3, 3}, {4, 4, 4}, {5, 5, 5}, {0, 0, 0}, {0, 1}};
    /** Palette entries 1 and 2 of the sheet for the variants 1..3; variant 0 keeps the sheet's own. */
    private static final int[][] VARIANTS = {{0x3070E0, 0xF0D0A0}, {0x30B040, 0xF0D0A0}, {0xE0B020, 0x805030}};
    private static final int[] DARK = {0x181818, 0x282828};
    /** Where each id stands relative to its x, y: the menu figures stand left and right. */
    private static final int[] HOME_X = {0, 0, 0, 0, 0, 20, 36, 140};
    private static final int[] HOME_Y = {0, 0, 0, 0, 0, 0, 112, 112};
    private static final int FRAME_HEIGHT = 64;
    public int id;
    public int variant;
    public int x;
    public int y;
    /** Updates each frame of the animation is held; 0 and 1 step on every update. */
    public int frameHold;
    public Actor secondActor;
    /** A selected figure stands in a spotlight. */
    public boolean selected;
    /** Sideways step of a left or right move, eased back to 0 by update. */
    public int stepOffset;
    /** Position in the current animation. */
    public int animFrame;
    /** The animation a one-shot animation returns to. */
    public int returnAnim = 5;
    /** How high the figure hops on the second idle frame. */
    public int hopHeight;
    private final SpriteFrame[] frames;
    private int anim = 5;
    private boolean loop = true;
    private int ticks;

    public Actor(final int id, final int variant, final int x, final int y) throws Exception {
        this.id = id;
        this.variant = variant;
        this.x = x;
        this.y = y;
        final byte[] sheet = GameScreen2.readChunk(7 + id, false);
        final Image image;
        if (variant == 0) {
            image = MuppetCanvas.loadPatchedImage(sheet);
        } else {
            image = MuppetCanvas.loadPaletteImage(sheet, variant == 255 ? Actor.DARK : Actor.VARIANTS[variant - 1], 1, 2);
        }
        this.frames = GameScreen2.readSprites(image, id, false);
    }

    public final void play(final int anim, final boolean loop) {
        this.anim = anim;
        this.loop = loop;
        this.animFrame = 0;
        this.ticks = 0;
        if (anim == 0 || anim == 2) {
            this.stepOffset = anim == 0 ? -6 : 6;
        }
        if (this.secondActor != null) {
            this.secondActor.play(anim, loop);
        }
    }

    public final void update() {
        if (++this.ticks >= this.frameHold) {
            this.ticks = 0;
            if (++this.animFrame >= Actor.ANIMS[this.anim].length) {
                this.animFrame = 0;
                if (!this.loop) {
                    this.anim = this.returnAnim;
                    this.loop = true;
                }
            }
        }
        if (this.stepOffset != 0) {
            this.stepOffset += this.stepOffset > 0 ? -1 : 1;
        }
        if (this.secondActor != null) {
            this.secondActor.update();
        }
    }

    public final void paint(final Graphics g) {
        final int frame = Actor.ANIMS[this.anim][this.animFrame];
        final int dx = this.x + Actor.HOME_X[this.id] + this.stepOffset;
        final int dy = this.y + Actor.HOME_Y[this.id];
        if (this.selected) {
            g.setColor(0xFFF0A0);
            g.fillArc(dx - 24, dy + FRAME_HEIGHT - 6, 48, 10, 0, 360);
        }
        this.frames[frame].draw(g, dx, frame == 1 ? dy - this.hopHeight : dy, Graphics.TOP | Graphics.HCENTER);
        if (this.secondActor != null) {
            this.secondActor.paint(g);
        }
    }
}
