import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import game.data.GameConstants;

/**
 * The in-game canvas: it shows the game's screens, takes the keys and draws the shared pieces
 * (item cells, item names, tips).
 */
public final class ClientContext extends GameCanvas {
   public GameApp game;
   /** Per-slot value of a multiple-selection item grid; -1 marks a slot that can't be chosen. */
   public byte[] itemCounts2;
   /** The key waiting for the frame loop; -1000 means none. */
   private volatile int key = -1000;

   public ClientContext() {
      super(false);
      this.setFullScreenMode(true);
      SoftKeyBar.getInstance().setListener(this);
   }

   public final void keyPressed(int keyCode) {
      this.key = keyCode;
   }

   public final void keyReleased(int keyCode) {
      if (keyCode == -1000) {
         this.key = -1000;
      }
   }

   /**
    * Draws an item's icon in a cell; gray dims it, showCount adds its amount.
    */
   public final void drawItemCell(int x, int y, Graphics g, ItemEntry item, boolean gray, boolean showCount) {
      UiPainter.queueOp4(x, y);
      Image icon = (Image) GameApp.imageCache.get(String.valueOf(item.power));
      if (icon != null) {
         g.drawImage(icon, x + 14, y + 14, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (gray) {
         UiPainter.fillSolidRGB(0x80000000, x, y, 28, 28, g);
      }
      if (showCount && item.amount > 1) {
         UiPainter.drawNumberRight(x + 26, y + 20, item.amount, g);
      }
   }

   /**
    * The name of the item at the cell's lower right.
    */
   public final void drawItemInfo(ItemEntry item, int x, int y, Graphics g) {
      drawText(item.getDisplayName(), x, y, g, GameConstants.colorPalette[item.slot]);
   }

   /**
    * Like drawItemInfo, with the slot number in front.
    */
   public final void drawIndexedItemInfo(ItemEntry item, byte index, int x, int y, Graphics g) {
      drawText((index + 1) + "." + item.getDisplayName(), x, y, g, GameConstants.colorPalette[item.slot]);
   }

   /**
    * A one-line tip in a box at (x, y), kept inside the screen.
    */
   public static void drawText(String text, int x, int y, Graphics g, int color) {
      if (text == null) {
         return;
      }
      int w = GameUiHelper.smallFont.stringWidth(text) + 8;
      int h = GameUiHelper.cellWidth + 4;
      if (x + w > GameUiHelper.screenWidth) {
         x = GameUiHelper.screenWidth - w;
      }
      if (y + h > GameUiHelper.screenHeight) {
         y = GameUiHelper.screenHeight - h;
      }
      g.setColor(0x1C1404);
      g.fillRect(x, y, w, h);
      g.setColor(Colors.BORDER);
      g.drawRect(x, y, w - 1, h - 1);
      UiPainter.drawText(text, x + 4, y + 2, GameUiHelper.itemHeight, -1, color, g);
   }
}
