/**
 * Holds a group of widgets with a kind, tag and template, and computes the rectangle that encloses
 * every widget in the group. computeBounds scans the items and caches the box; the four getters
 * only return the cached values, so they read 0 until computeBounds has run.
 */
public final class GroupBounds {
    Widget template = null;
    Widget[] items = null;
    public short tag = 0;
    public byte kind;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public GroupBounds(byte kind, Widget template, Widget[] items, short tag) {
        this.kind = kind;
        this.template = template;
        this.items = items;
        this.tag = tag;
    }

    public final void computeBounds() {
        // Opposite extremes let the first item set all four bounds; an empty group leaves the
        // minimum at Integer.MAX_VALUE and the maximum at Integer.MIN_VALUE.
        this.minY = Integer.MAX_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.maxX = Integer.MIN_VALUE;

        for(byte i = 0; i < this.items.length; ++i) {
            Widget item = this.items[i];
            this.minX = this.minX < item.posX ? this.minX : item.posX;
            this.minY = this.minY < item.posY ? this.minY : item.posY;
            this.maxX = this.maxX > item.posX + item.width ? this.maxX : item.posX + item.width;
            this.maxY = this.maxY > item.posY + item.height ? this.maxY : item.posY + item.height;
        }

    }

    public final int getMinX() {
        return this.minX;
    }

    public final int getMinY() {
        return this.minY;
    }

    public final int getMaxX() {
        return this.maxX;
    }

    public final int getMaxY() {
        return this.maxY;
    }
}
