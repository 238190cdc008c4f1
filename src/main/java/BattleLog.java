import javax.microedition.lcdui.Graphics;

import game.data.Catalog;

/**
 * A one-line tip of fixed width beside the task wheel: the description of the entry whose timer
 * is shown. Text wider than the tip scrolls.
 */
public final class BattleLog {
    private short width;
    private String text;
    private short x;
    private short y;
    /** Colour of the text, as an index into Catalog.colors. */
    private byte style;
    private MarqueeText marquee = new MarqueeText();

    public BattleLog(short width) {
        this.width = width;
    }

    /**
     * Shows text at (x, y) from the next paint on; the scrolling starts again.
     */
    public final void show(String text, short x, short y, byte style) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.style = style;
        this.marquee.reset();
    }

    public final void paint(Graphics g) {
        if (this.text == null) {
            return;
        }
        int h = GameUiHelper.cellWidth + 4;
        g.setColor(0x1C1404);
        g.fillRect(this.x, this.y, this.width, h);
        g.setColor(Colors.BORDER);
        g.drawRect(this.x, this.y, this.width - 1, h - 1);
        int color = this.style >= 0 && this.style < Catalog.colors.length ? Catalog.colors[this.style] : Colors.WHITE;
        this.marquee.drawScrolling(g, this.text, -1, color, this.x + 4, this.y + 2, this.width - 8, (byte) 20, false);
    }

    /**
     * Hides the tip.
     */
    public final void clear() {
        this.text = null;
    }

    /**
     * Drops the text; the tip can be shown again.
     */
    public final void release() {
        this.text = null;
        this.marquee.reset();
    }
}
