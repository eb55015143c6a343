/**
 * One menu or text page of the front end. GameCanvas draws and drives it by type: 0 a list, 1
 * paged text, 2 the level carousel, 3 a score table. layout picks the screen GameScreen2 builds
 * behind it. title is the right soft-key label (back) and footer the left one (accept).
 */
public final class Menu {
    public String[] items;
    public String[] labels;
    public int[] xs;
    public int[] ys;
    /** Per row: -1 no checkbox, 0 an empty box, 1 a filled one. */
    public int[] checked;
    public int type;
    public int layout;
    /** The cursor row, kept so goBack can restore it. */
    public int selection;
    public String title;
    public String footer;
    public String header;
    /** Time at which GameCanvas.paint acts on the menu by itself, or 0 and below for never. */
    public long timeoutAt;
    public Menu nextMenu;

    public Menu() {
    }

    /**
     * A list of the texts itemIds, on layout 0. xs is filled in by openMenu.
     */
    public Menu(final int headerId, final short[] itemIds, final int titleId, final int footerId, final byte type) {
        this.header = MuppetCanvas.texts[headerId];
        this.items = new String[itemIds.length];
        this.xs = new int[itemIds.length];
        this.ys = new int[itemIds.length];
        this.checked = new int[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            this.items[i] = MuppetCanvas.texts[itemIds[i]];
            this.checked[i] = -1;
        }
        this.title = MuppetCanvas.texts[titleId];
        this.footer = MuppetCanvas.texts[footerId];
        this.type = type;
    }

    /**
     * A paged text at (x, y). openMenu replaces items[0] by the page on screen, so labels keeps
     * the whole text.
     */
    public Menu(final int headerId, final int textId, final int layout, final int titleId, final int footerId, final int x, final int y) {
        this.header = MuppetCanvas.texts[headerId];
        this.items = new String[] {MuppetCanvas.texts[textId]};
        this.labels = new String[] {MuppetCanvas.texts[textId]};
        this.xs = new int[] {x};
        this.ys = new int[] {y};
        this.layout = layout;
        this.title = MuppetCanvas.texts[titleId];
        this.footer = MuppetCanvas.texts[footerId];
        this.type = 1;
    }

    /**
     * A score table: text is the column of level names, drawn on the plain screen 3.
     */
    public Menu(final String text, final int titleId, final int footerId) {
        this.items = new String[] {text};
        this.layout = 3;
        this.title = MuppetCanvas.texts[titleId];
        this.footer = MuppetCanvas.texts[footerId];
    }
}
