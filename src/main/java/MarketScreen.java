import javax.microedition.lcdui.Graphics;

/**
 * The market (page 896): the goods a search found; buying one at its buyout, bidding on it,
 * selling one's own goods to its best bid, and a new search (GameInputForm mode 9).
 */
public final class MarketScreen extends BaseScreen {
   /** The bid being made (GameInputForm mode 28), in silver. */
   long bidAmount;
   private int[] ids = new int[0];
   private String[] names = new String[0];
   private short[] levels = new short[0];
   private int[] bids = new int[0];
   private int[] buyouts = new int[0];
   private String[] sellers = new String[0];
   private boolean[] own = new boolean[0];
   private int selected = 0;

   public MarketScreen(GameApp game) {
      super(game);
   }

   /**
    * The id of the goods chosen, -1 when the list is empty.
    */
   final int selectedId() {
      return this.ids.length == 0 ? -1 : this.ids[this.selected];
   }

   public final void paint(Graphics g) {
      UiPainter.drawTopBar("拍卖行", g);
      int x = GameUiHelper.listStartX + 10;
      int y = 36;
      int[] columns = {0, 150, 200, 280, 360};
      String[] heads = {"物品", "等级", "当前价", "一口价", "卖家"};
      for (int c = 0; c < heads.length; c++) {
         UiPainter.drawText(heads[c], x + columns[c], y, GameUiHelper.topLeft, -1, Colors.HEADER_TEXT, g);
      }
      y += GameUiHelper.cellWidth + 6;
      if (this.ids.length == 0) {
         UiPainter.drawText("没有找到物品", GameUiHelper.centerX, y + 20, GameUiHelper.topCenter, -1, Colors.PANEL_TEXT, g);
      }
      for (int i = 0; i < this.ids.length; i++) {
         int color = this.own[i] ? Colors.HIGHLIGHT_TEXT : Colors.PANEL_TEXT;
         String[] cells = {this.names[i], String.valueOf(this.levels[i]), String.valueOf(this.bids[i]),
               this.buyouts[i] == 0 ? "-" : String.valueOf(this.buyouts[i]), this.sellers[i]};
         for (int c = 0; c < cells.length; c++) {
            UiPainter.drawText(cells[c], x + columns[c], y, GameUiHelper.topLeft, -1, color, g);
         }
         if (i == this.selected) {
            g.setColor(0xFFFF00);
            g.drawRect(x - 4, y - 2, 440, GameUiHelper.cellWidth + 2);
         }
         y += GameUiHelper.cellWidth + 6;
      }
      UiPainter.drawBottomLabels("操作", "返回", g);
   }

   public final void onKey(int k) {
      if (this.menu != null) {
         byte row = this.menuChoice(k);
         if (row >= 0) {
            this.act(row);
         }
         return;
      }
      int n = this.ids.length;
      switch (k) {
         case -1:
         case 50:
            if (n > 0) {
               this.selected = (this.selected + n - 1) % n;
            }
            break;
         case -2:
         case 56:
            if (n > 0) {
               this.selected = (this.selected + 1) % n;
            }
            break;
         case -5:
         case -6:
         case 53:
            if (n == 0) {
               this.setMenu(new String[]{"搜索", "刷新"});
            } else {
               this.setMenu(new String[]{"搜索", "刷新", this.own[this.selected] ? "出售给最高出价者" : "一口价购买", "出价"});
            }
            break;
         case -7:
            this.closePanels();
            this.sendCommand(ClientContext.SCREEN_CANCEL);
            break;
      }
      this.canvas.tabIndex = this.selected;
   }

   private void act(int row) {
      switch (row) {
         case 0:
            this.canvas.openForm("拍卖搜索", 9);
            break;
         case 1:
            this.game.apply();
            break;
         case 2: {
            // MessageScreen answers 230 (buy out) and 233 (sell) with GameApp.itemIds[tabIndex]
            ButtonItem box;
            if (this.own[this.selected]) {
               box = this.game.messages.createButton("确定以" + this.bids[this.selected] + "银出售" + this.names[this.selected] + "吗？", 233);
            } else if (this.buyouts[this.selected] == 0) {
               this.showText("该物品没有一口价");
               return;
            } else {
               box = this.game.messages.createButton("确定以" + this.buyouts[this.selected] + "银购买" + this.names[this.selected] + "吗？", 230);
            }
            box.param1 = 1;
            // group 0: the box shows on this page at once (showButton waits for the world view)
            this.game.messages.hideButton(box);
            break;
         }
         case 3: {
            if (this.own[this.selected]) {
               this.showText("不能对自己的物品出价");
               return;
            }
            int bid = this.bids[this.selected];
            this.canvas.amountParts[0] = String.valueOf(bid / 100);
            this.canvas.amountParts[1] = String.valueOf(bid % 100);
            this.canvas.amountParts[2] = "";
            this.canvas.openForm("出价", 28);
            break;
         }
      }
   }

   /**
    * The goods found (MSG_MARKET), shown as the page; or an order's answer (MSG_MARKET_OP),
    * after which the list is asked for again.
    */
   public final void onResponse(int id) {
      PacketBuffer in = this.buffer;
      if (id == GameApp.MSG_MARKET) {
         int n = in.readByte();
         this.ids = new int[n];
         this.names = new String[n];
         this.levels = new short[n];
         this.bids = new int[n];
         this.buyouts = new int[n];
         this.sellers = new String[n];
         this.own = new boolean[n];
         for (int i = 0; i < n; i++) {
            this.ids[i] = in.readInt();
            this.names[i] = in.readString();
            this.levels[i] = in.readShort();
            this.bids[i] = in.readInt();
            this.buyouts[i] = in.readInt();
            this.sellers[i] = in.readString();
            this.own[i] = in.readBoolean();
         }
         this.game.itemIds = this.ids;
         if (this.selected >= n) {
            this.selected = n > 0 ? n - 1 : 0;
         }
         this.canvas.tabIndex = this.selected;
         if (this.game.page != this) {
            this.game.showPage(this);
         }
      } else if (id == GameApp.MSG_MARKET_OP) {
         boolean ok = in.readBoolean();
         this.showText(in.readString());
         if (ok) {
            this.game.apply();
         }
      }
   }
}
