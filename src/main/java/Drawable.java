import javax.microedition.lcdui.Graphics;

/**
 * Draws the parts of a Sprite frame with the owner's own part sheets (Sprite.paintFrame and its
 * variants call it for every part).
 */
public interface Drawable
{
    public SpriteSheet[] getParts();

    /**
     * flags bit 2 flips horizontally, bit 1 vertically (ImageLoader.flipFlags).
     */
    public void drawPart(Graphics g, SpriteSheet sheet, int partId, int frameId, int x, int y, int offsetX, int offsetY, byte flags);
}
