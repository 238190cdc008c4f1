import javax.microedition.lcdui.Graphics;

/**
 * The bag page (page 3): the role's items in a grid. Select opens the item's menu (use or equip,
 * sell, drop, details); '0' shows the details; back closes the page.
 */
public final class BagScreen extends BaseScreen {
   /** Menu rows by action: 0 use, 1 equip, 2 sell, 3 drop, 4 details; equip shows 5 for an item worn. */
   private static final String[] actionNames = {"使用", "装备", "出售", "丢弃", "详情", "卸下"};
   /** The action of each row of the open item menu. */
   private byte[] menuActions;
   private byte menuSlot;

   public BagScreen(GameApp game) {
      super(game);
   }

   /**
    * Shows the bag grid; it shows GameApp.bag, which the 820 reply refills in place.
    */
   public final void open() {
      this.showPopup("/data/ui/FullSinglePack.bin");
      ItemGrid grid = this.getGrid();
      grid.setRenderer(this.canvas);
      grid.setItems(this.game.bag.entries);
      grid.setFocus(true);
   }

   private ItemGrid getGrid() {
      return (ItemGrid) this.popup.getElement((byte) 0);
   }

   public final void paint(Graphics g) {
      UiPainter.drawTopBar("背包", g);
      UiPainter.drawBottomBar((byte) 0, (byte) 1, g);
      this.popup.paint(g);
   }

   public final void onKey(int key) {
      if (this.menu != null) {
         this.menu.handleKey(key);
         byte row = this.menu.takePendingCommand();
         if (row == -1) {
            return;
         }
         this.menu.release();
         this.menu = null;
         this.canvas.currentMenu = null;
         if (row >= 0) {
            this.act(this.menuActions[row]);
         }
         return;
      }
      ItemGrid grid = this.getGrid();
      switch (key) {
         case -7:
            this.resetAndSend(ClientContext.SCREEN_CANCEL);
            return;
         case -5:
         case -6:
            this.menuSlot = grid.getSelectedIndex();
            ItemEntry item = grid.getSelectedItem();
            if (item == null) {
               return;
            }
            // Equipment (tier 0) is worn or taken off; other items are used.
            this.menuActions = new byte[]{item.tier == 0 ? (byte) (item.equipped ? 5 : 1) : 0, 2, 3, 4};
            String[] rows = new String[this.menuActions.length];
            for (int i = 0; i < rows.length; i++) {
               rows[i] = actionNames[this.menuActions[i]];
            }
            this.setMenu(rows);
            return;
         case 48:
            if (grid.getSelectedItem() != null) {
               this.game.requestItemInfo((byte) 0, (byte) 0, grid.getSelectedIndex());
            }
            return;
      }
      this.popup.handleKey(key);
   }

   private void act(byte action) {
      switch (action) {
         case 4:
            this.game.requestItemInfo((byte) 0, (byte) 0, this.menuSlot);
            return;
         case 5:
            this.game.sendItemAction((byte) 1, this.menuSlot);
            return;
         default:
            this.game.sendItemAction(action, this.menuSlot);
      }
   }

   public final int handlePointer() {
      if (this.menu != null) {
         return this.menu.pointerPressed();
      }
      return this.popup == null ? -1000 : this.popup.updateFocus();
   }

   /**
    * Reply 822: bool done, String message; the bag itself comes with the 820 push.
    */
   public final void onResponse(int id) {
      if (id == GameApp.MSG_ITEM_ACTION) {
         this.handleEvent(GameApp.WAIT_DONE);
         this.buffer.readBoolean();
         this.showText(this.buffer.readString());
      }
   }
}
