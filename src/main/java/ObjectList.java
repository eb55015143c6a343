/**
 * A growable list of objects with a public size, for the flying cells and their spawn slots.
 */
public final class ObjectList {
    public int size;
    private Object[] items = new Object[16];

    public final void add(final Object o) {
        if (this.size == this.items.length) {
            final Object[] grown = new Object[this.size << 1];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = o;
    }

    public final Object get(final int i) {
        return this.items[i];
    }

    /**
     * Later entries move down one place, so a caller walking the list keeps its index.
     */
    public final void removeAt(final int i) {
        System.arraycopy(this.items, i + 1, this.items, i, this.size - i - 1);
        this.items[--this.size] = null;
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }
}
