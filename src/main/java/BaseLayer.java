import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A tile grid seen through a camera. The inherited ClipRect is the screen rectangle the layer is
 * drawn in (set by setViewport). Map coordinates are pixels from the map's top-left corner; a map
 * point (x, y) is drawn at (x - scrollX, y - scrollY).
 */
public abstract class BaseLayer extends ClipRect
{
    public int tileWidth = 16;

    public int tileHeight = 16;

    /** Size of the map in tiles. */
    public int columns;

    public int rows;

    /** Size of the map in pixels. */
    public int mapWidth;

    public int mapHeight;

    /** Size of the view in pixels. */
    public int viewWidth;

    public int viewHeight;

    /** Map pixel shown at the view's top-left corner. */
    public int scrollX;

    public int scrollY;

    /**
     * The visible part of the map in map pixels. viewLeft equals scrollX and viewTop equals
     * scrollY; the right and bottom edges are inclusive.
     */
    public int viewLeft;

    public int viewTop;

    public int viewRight;

    public int viewBottom;

    /** The visible tiles, half-open: firstColumn <= column < lastColumn. */
    public int firstColumn;

    public int lastColumn;

    public int firstRow;

    public int lastRow;

    /** The tile images. */
    public SpriteSheet tileSheet;

    /**
     * Three bytes per placed tile: column (bit 0x80 = horizontal flip), row (bit 0x80 = vertical
     * flip), frame in the low nibble and sheet row in the high nibble.
     */
    public byte[] tileData;

    public void setTileSize(int width, int height)
    {
        this.tileWidth = width;
        this.tileHeight = height;
        setScroll(this.scrollX, this.scrollY);
    }

    /**
     * Places the view on the screen at (x, y) with the given size.
     */
    public void setViewport(int x, int y, int width, int height)
    {
        this.left = x;
        this.top = y;
        this.right = x + width;
        this.bottom = y + height;
        this.viewWidth = width;
        this.viewHeight = height;
        setScroll(this.scrollX, this.scrollY);
    }

    /**
     * Moves the camera so that map pixel (x, y) is at the view's top-left corner. The camera stays
     * inside the map; a map smaller than the view stays at 0.
     */
    public void setScroll(int x, int y)
    {
        if (x > this.mapWidth - this.viewWidth)
        {
            x = this.mapWidth - this.viewWidth;
        }
        if (x < 0)
        {
            x = 0;
        }
        if (y > this.mapHeight - this.viewHeight)
        {
            y = this.mapHeight - this.viewHeight;
        }
        if (y < 0)
        {
            y = 0;
        }
        this.scrollX = x;
        this.scrollY = y;
        this.viewLeft = x;
        this.viewTop = y;
        this.viewRight = x + this.viewWidth - 1;
        this.viewBottom = y + this.viewHeight - 1;
        // Partly visible tiles on the right and bottom edges are included.
        this.firstColumn = x / this.tileWidth;
        this.firstRow = y / this.tileHeight;
        this.lastColumn = (x + this.viewWidth + this.tileWidth - 1) / this.tileWidth;
        this.lastRow = (y + this.viewHeight + this.tileHeight - 1) / this.tileHeight;
    }

    /**
     * Reads the layer's data; false when the stream is not a valid layer.
     */
    public abstract boolean load(InputStream stream);

    public abstract void paint(Graphics g);

    /**
     * Hands the tile sheet back to ResourceCache and drops the tile data.
     */
    public void release()
    {
        if (this.tileSheet != null)
        {
            ResourceCache.releaseResource(this.tileSheet);
        }
        this.tileSheet = null;
        this.tileData = null;
    }
}
