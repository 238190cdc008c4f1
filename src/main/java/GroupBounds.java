public final class GroupBounds {
    MapElement template = null;
    MapElement[] items = null;
    public short tag = 0;
    public byte kind;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public GroupBounds(byte kind, MapElement template, MapElement[] items, short tag) {
        this.kind = kind;
        this.template = template;
        this.items = items;
        this.tag = tag;
    }

    /**
     * Bounds start at the opposite extremes, so an empty items array leaves min at MAX_VALUE and
     * max at MIN_VALUE.
     */
    public final void computeBounds() {
        this.minY = Integer.MAX_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.maxX = Integer.MIN_VALUE;

        // A byte counter limits this loop to 127 items; a longer array would wrap the index
        // negative.
        for(byte i = 0; i < this.items.length; ++i) {
            MapElement item = this.items[i];
            this.minX = this.minX < item.x ? this.minX : item.x;
            this.minY = this.minY < item.y ? this.minY : item.y;
            // The max edges are exclusive: x plus width, so an item at x=10 with width 5 gives
            // maxX 15.
            this.maxX = this.maxX > item.x + item.width ? this.maxX : item.x + item.width;
            this.maxY = this.maxY > item.y + item.height ? this.maxY : item.y + item.height;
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
