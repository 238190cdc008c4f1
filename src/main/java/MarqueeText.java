/*
 * Draws one line of text clipped to a box: text wider than the box scrolls sideways, text that
 * fits is drawn centred or left-aligned. The three fields keep the scroll position and pause
 * between calls, and reset puts them back to the start.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Marquee scrolling text renderer.
 * When text exceeds the available clip width, it scrolls horizontally.
 */
public final class MarqueeText
{
    private int offset = 0;
    private int pauseCounter = 0;
    private boolean atStart = true;

    public final void reset()
    {
        this.pauseCounter = 0;
        this.offset = 0;
        this.atStart = true;
    }

    public final void drawScrolling(Graphics g, String text, int color, int colorB, int posX, int posY, int width, byte length, boolean flag)
    {
        int strWidth = StringUtil.width(text);
        g.setClip(posX, posY, width, GameUiHelper.cellWidth);

        if (strWidth > width)
        {
            // The scroll window is rounded down to whole characters and centred, e.g. width 100
            // with charWidth 6 gives 96 and drawX posX+2.
            int drawWidth = (width / GameUiHelper.charWidth) * GameUiHelper.charWidth;
            int drawX = posX + ((width - drawWidth) >> 1);
            g.setClip(drawX, posY, drawWidth, GameUiHelper.cellWidth);

            if (this.atStart)
            {
                // The old value is compared: a negative offset counts up, reaching 0 starts a
                // pause with the text flush left, and going past strWidth restarts it at -width so
                // it enters from the right.
                if (this.offset++ < 0)
                {
                    this.atStart = this.offset != 0;
                }
                else if (this.offset > strWidth) this.offset = -width;
            }
            else
            {
                // The pause lasts length+2 calls, e.g. 5 calls for length 3.
                if (this.pauseCounter++ > length)
                {
                    this.atStart = true;
                    this.pauseCounter = 0;
                }
            }

            UiPainter.drawText(text, drawX - this.offset, posY, 20, color, colorB, g);
        }
        else if (flag)
        {
            UiPainter.drawText(text, posX + (width >> 1), posY, Graphics.HCENTER | Graphics.TOP, color, colorB, g);
        }
        else
        {
            UiPainter.drawText(text, posX, posY, 20, color, colorB, g);
        }

        UiPainter.endClipRegion(g);
    }
}
