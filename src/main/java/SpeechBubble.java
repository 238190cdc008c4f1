import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A speech bubble over a character (PlayerCharacter.panel): its lines in a bubble box (UiImages tile
 * 45) with an arrow (bubble_arrow1) pointing down at the speaker. Open while it has text.
 */
public final class SpeechBubble {
   /** Widest line, in pixels. */
   private static final int TEXT_WIDTH = 140;
   private String[] lines;

   /**
    * Shows text (an empty text closes the bubble).
    */
   public final void open(String text) {
      this.lines = StringUtil.isEmpty(text) ? null : StringUtil.wrap(text, TEXT_WIDTH);
   }

   public final void close() {
      this.lines = null;
   }

   public final boolean isOpen() {
      return this.lines != null;
   }

   /**
    * Draws the bubble with its arrow's tip at screen point (x, y).
    */
   public final void paint(Graphics g, int x, int y) {
      if (this.lines == null) {
         return;
      }
      int lineHeight = GameUiHelper.smallFont.getHeight();
      int w = 0;
      for (int i = 0; i < this.lines.length; i++) {
         int lw = StringUtil.width(this.lines[i]);
         if (lw > w) {
            w = lw;
         }
      }
      w += 10;
      int h = this.lines.length * lineHeight + 6;
      Image arrow = GameUiHelper.bubbleArrow1Image;
      int arrowHeight = arrow == null ? 0 : arrow.getHeight();
      int left = x - w / 2;
      int top = y - arrowHeight - h;
      UiImages.getInstance().drawTile((byte) 45, left, top, w, h);
      if (arrow != null) {
         // Anchor 33 is BOTTOM|HCENTER: the tip touches (x, y).
         g.drawImage(arrow, x, y, 33);
      }
      for (int i = 0; i < this.lines.length; i++) {
         UiPainter.drawText(this.lines[i], left + 5, top + 3 + i * lineHeight, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
      }
   }
}
