/*
 * Scrolls a one-line text label from right to left inside a horizontal band, repeating until the
 * inherited timer count runs out. The constructor picks the band's position and color, paint clips
 * to the band and draws the text at the current scroll offset, and tick advances the offset and
 * reports when the repeats are used up.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends QueuedMessage {
    private int scrollX = 0;
    private byte scrollSpeed = 8;
    private byte padding = 0;
    private int startX = 0;
    public static final byte lineHeight = (byte)(GameUiHelper.cellWidth + 2);

    public ScrollingLabel(byte position, String text, byte mode, byte style) {
        super(position, text, (byte)0, (byte)0, (short)1, Colors.WHITE);
        this.x = 0;
        this.width = GameUiHelper.screenWidth;
        this.height = lineHeight;
        switch(position) {
            case 2:
                this.y = 0;
                break;
            case 3:
                this.y = GameUiHelper.screenHeight - 60 + 5;
                this.width = GameApp.bannerWidth;
                // The band is centered and then moved 5 pixels left: screen width 240 and banner
                // width 200 give x = 15.
                this.x = (GameUiHelper.screenWidth - this.width) / 2 - 5;
                break;
            case 4:
                this.y = GameUiHelper.screenHeight / 6;
        }

        switch(style) {
            case 0:
                this.scrollSpeed = 8;
                this.padding = 0;
                this.color = Colors.WHITE;
                break;
            case 1:
                this.scrollSpeed = 8;
                this.padding = 0;
                this.color = 15870042;
                break;
            default:
                this.scrollSpeed = 8;
                this.padding = 0;
                this.color = Colors.WHITE;
        }

        // Text starts at the band's right edge, x plus width, so it scrolls in from outside the
        // visible band.
        this.scrollX = this.x + super.width;
    }

    public final void paint(Graphics g) {
        g.setClip(this.x, this.y, super.width, this.height);
        // Kind 2 in a band narrower than the screen draws a solid box that moves with the text; a
        // full-width band gets the tiled background instead.
        if(this.kind == 2) {
            if(super.width < GameUiHelper.screenWidth) {
                g.setColor(2309948);
                g.fillRect(this.x + this.scrollX, this.y + 1, GameUiHelper.smallFont.stringWidth(super.label), this.height - 3);
            } else {
                UiPainter.drawTiledBackground(0, this.y, super.width, this.height, g);
            }

            UiPainter.drawOutlinedText(g, super.label, this.x + this.scrollX, this.y + 1, 20, this.startX, this.color, 0);
        } else {
            UiPainter.drawTiledBackground(this.x, this.y, super.width, this.height, g);
            UiPainter.drawOutlinedText(g, super.label, this.x + this.scrollX, this.y + 1, 20, this.startX, this.color, 0);
        }

        // Restoring the full-screen clip keeps later drawing from being cut to this band.
        g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
    }

    public final boolean tick() {
        boolean finished = false;
        int textWidth = GameUiHelper.smallFont.stringWidth(super.label);
        this.scrollX = this.scrollX - this.scrollSpeed;
        // once the text has left the screen, start over until the repeat count runs out
        if(this.scrollX <= -textWidth) {
            --super.timer;
            if(super.timer < 1) {
                finished = true;
            } else {
                this.scrollX = GameUiHelper.screenWidth;
            }
        }

        return finished;
    }
}
