/*
 * Lists inbox rows for the owning ClientContext and turns soft-key and select commands into
 * actions on the selected row. It also paints the rows with check boxes. Rows live in items and
 * are read back as ItemRow. handleCommand and paint both work from selected, and paint publishes
 * the list's bounds to Input for touch hit tests.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MessageListPanel {
   private final ClientContext owner;
   Vector items;
   public byte selected;
   byte[] menuCodes;
   private int itemX;
   private int firstRowY;
   private String[] columnTitles;
   private int[] columnX;

   MessageListPanel(ClientContext owner) {
      this.owner = owner;
      this.items = new Vector();
      this.selected = 0;
      this.menuCodes = new byte[5];
      this.itemX = GameUiHelper.listStartX + 25;
      this.firstRowY = 28 + GameUiHelper.cellWidth + 4;
      this.columnTitles = new String[]{"选中", "摘要", "收信时间"};
      this.columnX = new int[]{GameUiHelper.listStartX + 6, GameUiHelper.listStartX + 46, GameUiHelper.listStartX + 460 - (GameUiHelper.cellWidth << 2)};
   }

   public final void handleCommand(int command) {
      String[] labels = new String[]{"查看", "收藏", "标记", "删除", "取消收藏", "取消标记", "删除选中", "全部标记", "全部取消标记"};
      this.owner.menuLabels = new String[5];
      // selected is passed through owner.clampIndex, with the last row index as the bound, before
      // the row is fetched.
      this.selected = this.owner.clampIndex(this.selected, (byte) (this.items.size() - 1));
      // An empty inbox has no row; only back (-7) is given then.
      ItemRow row = this.items.size() == 0 ? null : this.getItem(this.selected);
      switch (command) {
         case -7:
            // Back first closes an open mail; only when no mail is open does it leave for screen
            // 99.
            if (this.owner.mailOpen) {
               this.owner.mailOpen = false;
               this.owner.closeMail();
            } else {
               this.owner.setScreen((short) 99, true);
            }
            break;
         case -6:
            // Each of the five menu entries picks one label of a pair. showArrow chooses favourite
            // or unfavourite, enabled chooses mark or unmark, and a non-empty selection chooses
            // delete selected over delete. The codes index labels.
            this.menuCodes[0] = 0;
            this.menuCodes[1] = row.showArrow ? (byte) 4 : (byte) 1;
            this.menuCodes[2] = row.enabled ? (byte) 5 : (byte) 2;
            this.menuCodes[3] = this.owner.selectedList.size() > 0 ? (byte) 6 : (byte) 3;
            this.menuCodes[4] = this.owner.isAllMarked() ? (byte) 8 : (byte) 7;

            for(int k = 0; k < this.menuCodes.length; ++k) {
               this.owner.menuLabels[k] = labels[this.menuCodes[k]];
            }

            this.owner.currentMenu = new MenuList(this.owner.menuLabels);
            // The new MenuList becomes owner.currentMenu, and pendingScreen is set to 2.
            this.owner.pendingScreen = 2;
            break;
         case -5:
            // Select opens the row: it becomes the current item, the game is asked to read the
            // mail at its index, and the row is highlighted.
            this.owner.currentItem = row;
            this.owner.currentItemIndex = row.index;
            this.owner.game.readMail(row.index);
            this.owner.currentTitle = row.title;
            row.highlighted = true;
         default:
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(7590856);

      for(int i = 0; i < 3; ++i) {
         // Column titles sit one cellWidth above the first row.
         graphics.drawString(this.columnTitles[i], this.columnX[i], this.firstRowY - GameUiHelper.cellWidth, 0);
      }

      for(int i = 0; i < this.items.size(); ++i) {
         this.getItem(i).paint(graphics, this.itemX, this.firstRowY + i * GameUiHelper.cellWidth, this.selected == i);
         int x = this.itemX;
         int y = this.firstRowY + i * GameUiHelper.cellWidth;
         int row = i;
         int rowY = y;
         int rowX = x;
         //draw selected frame.
         graphics.setColor(Colors.PANEL_TEXT);
         graphics.setColor(16711680);
         // Draws a 10 by 10 box left of each row, filled with a 7 by 7 square when that row's
         // check flag is set.
         graphics.drawRect(rowX - 14, rowY + 4, 10, 10);
         // Check flags are laid out as one row of flagColumns entries per flag row (page), so the
         // index is flagRow * columns + i.
         if (this.owner.checkedFlags[this.owner.flagRow * ClientContext.flagColumns + row]) {
            graphics.fillRect(rowX - 12, rowY + 6, 7, 7);
         }
      }

      // The bounds are refreshed on every paint, and the height is rowHeight times the number of
      // rows.
      Input.listY = (short)this.firstRowY;
      Input.listX = (short)this.itemX;
      Input.listW = (short)(460 - GameUiHelper.listStartX + 5);
      Input.listH = (short)(this.items.size() * this.owner.rowHeight);
   }

   public final ItemRow getItem(int i) {
      return (ItemRow)this.items.elementAt(i);
   }
}
