import javax.microedition.lcdui.Graphics;

/**
 * Trading with another player (page 894): six places for items of the bag and one for money;
 * the left soft key offers them, back ends the trade.
 */
public final class TradeScreen extends BaseScreen {
   /** Places 0 to 5 hold items, place 6 the money (ClientContext.slotAt). */
   TradeSlot[] slots = new TradeSlot[7];
   private String partner;
   private int selected = 0;
   /** Bag slots of the items offered in the bag chooser, by row. */
   private int[] choices;

   public TradeScreen(GameApp game, String partner) {
      super(game);
      this.partner = partner;
      for (int i = 0; i < this.slots.length; i++) {
         this.slots[i] = new TradeSlot();
      }
   }

   public final void paint(Graphics g) {
      UiPainter.drawTopBar("与" + this.partner + "交易", g);
      int x = GameUiHelper.listStartX + 20;
      int y = 40;
      for (int i = 0; i < this.slots.length; i++) {
         String text;
         if (i == 6) {
            text = "金钱：" + this.slots[6].value + "银";
         } else {
            text = "物品" + (i + 1) + "：" + (this.slots[i].item == null ? "（空）" : this.slots[i].item.getDisplayName());
         }
         UiPainter.drawText(text, x, y, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
         if (i == this.selected) {
            g.setColor(0xFFFF00);
            g.drawRect(x - 6, y - 2, 420, GameUiHelper.cellWidth + 2);
         }
         y += GameUiHelper.cellWidth + 6;
      }
      UiPainter.drawText("确定键放入或取出，左软键确认交易", x, y + 6, GameUiHelper.topLeft, -1, Colors.BORDER, g);
      UiPainter.drawBottomLabels("确认交易", "取消交易", g);
   }

   public final void onKey(int k) {
      if (this.menu != null) {
         byte row = this.menuChoice(k);
         if (row >= 0) {
            int bagSlot = this.choices[row];
            this.slots[this.selected].item = this.game.bag.entries[bagSlot];
            this.slots[this.selected].bagSlot = (byte) bagSlot;
         }
         return;
      }
      switch (k) {
         case -1:
         case 50:
            this.selected = (this.selected + this.slots.length - 1) % this.slots.length;
            break;
         case -2:
         case 56:
            this.selected = (this.selected + 1) % this.slots.length;
            break;
         case -5:
         case 53:
            if (this.selected == 6) {
               this.canvas.openForm("交易金钱", 22);
            } else if (this.slots[this.selected].item != null) {
               this.slots[this.selected].item = null;
               this.slots[this.selected].bagSlot = -1;
            } else {
               this.chooseItem();
            }
            break;
         case -6: {
            int n = 0;
            for (int i = 0; i < 6; i++) {
               if (this.slots[i].bagSlot >= 0) {
                  n++;
               }
            }
            byte[] bagSlots = new byte[n];
            n = 0;
            for (int i = 0; i < 6; i++) {
               if (this.slots[i].bagSlot >= 0) {
                  bagSlots[n++] = this.slots[i].bagSlot;
               }
            }
            this.game.sendTradeOffer(true, this.slots[6].value, bagSlots);
            break;
         }
         case -7:
            this.game.sendTradeOffer(false, 0, new byte[0]);
            break;
      }
   }

   /**
    * The bag's items not offered yet, to choose one for the selected place.
    */
   private void chooseItem() {
      ItemEntry[] items = this.game.bag.entries;
      int n = 0;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null && !this.offered(i)) {
            n++;
         }
      }
      if (n == 0) {
         this.showText("背包里没有可以交易的物品");
         return;
      }
      String[] labels = new String[n];
      this.choices = new int[n];
      n = 0;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null && !this.offered(i)) {
            labels[n] = items[i].getDisplayName();
            this.choices[n++] = i;
         }
      }
      this.setMenu(labels);
   }

   private boolean offered(int bagSlot) {
      for (int i = 0; i < 6; i++) {
         if (this.slots[i].bagSlot == bagSlot) {
            return true;
         }
      }
      return false;
   }

   /**
    * The trade's replies are GameApp's (MSG_TRADE, MSG_TRADE_OFFER); nothing else is for it.
    */
   public final void onResponse(int id) {
   }
}
