import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Friends and blacklist (page 17): the two lists, a player's actions (private message, card,
 * team, sworn brotherhood, trade, removal) and adding a name. '0' ticks friends to invite to
 * sworn brotherhood together.
 */
public final class FriendScreen extends BaseScreen {
   private static final String[] TABS = {"好友", "黑名单"};
   /** Actions of the menu; the labels of each. */
   private static final byte ACT_PRIVATE = 0;
   private static final byte ACT_CARD = 1;
   private static final byte ACT_TEAM = 2;
   private static final byte ACT_SWORN = 3;
   private static final byte ACT_TRADE = 4;
   private static final byte ACT_REMOVE = 5;
   private static final byte ACT_ADD = 6;
   private static final String[][] LABELS = {
      {"私聊", "查看信息", "组队邀请", "结义邀请", "交易", "删除好友", "添加好友"},
      {null, "查看信息", null, null, null, "移出黑名单", "添加黑名单"}
   };
   /** The list shown: 0 friends, 1 blacklist. */
   private byte list = 0;
   private int[] ids = new int[0];
   private String[] names = new String[0];
   private short[] levels = new short[0];
   private boolean[] online = new boolean[0];
   private boolean[] ticked = new boolean[0];
   private int selected = 0;
   /** The actions the menu shows, by row. */
   private byte[] actions;

   public FriendScreen(GameApp game) {
      super(game);
   }

   /**
    * Asks for list 0 (friends) or 1 (blacklist).
    */
   final void requestList(byte which) {
      this.list = which;
      this.game.requestFriends(which);
   }

   public final void paint(Graphics g) {
      UiPainter.drawTopBar(TABS[this.list] + "（左右键切换）", g);
      int x = GameUiHelper.listStartX + 20;
      int y = 40;
      if (this.names.length == 0) {
         UiPainter.drawText("列表中还没有玩家", GameUiHelper.centerX, 80, GameUiHelper.topCenter, -1, Colors.PANEL_TEXT, g);
      }
      for (int i = 0; i < this.names.length; i++) {
         int color = this.online[i] ? Colors.PANEL_TEXT : Colors.BORDER;
         String mark = this.ticked[i] ? "[√] " : "";
         UiPainter.drawText(mark + this.names[i], x, y, GameUiHelper.topLeft, -1, color, g);
         UiPainter.drawText(this.levels[i] + "级  " + (this.online[i] ? "在线" : "离线"), x + 260, y, GameUiHelper.topLeft, -1, color, g);
         if (i == this.selected) {
            g.setColor(0xFFFF00);
            g.drawRect(x - 6, y - 2, 420, GameUiHelper.cellWidth + 2);
         }
         y += GameUiHelper.cellWidth + 6;
      }
      UiPainter.drawBottomLabels("操作", "返回", g);
   }

   public final void onKey(int k) {
      if (this.menu != null) {
         byte row = this.menuChoice(k);
         if (row >= 0) {
            this.act(this.actions[row]);
         }
         return;
      }
      int n = this.names.length;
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
         case -3:
         case -4:
         case 52:
         case 54:
            this.requestList((byte) (1 - this.list));
            break;
         case 48:
            if (this.list == 0 && n > 0) {
               this.ticked[this.selected] = !this.ticked[this.selected];
            }
            break;
         case -5:
         case -6:
         case 53:
            this.openMenu();
            break;
         case -7:
            this.closePanels();
            this.game.friendScreen = null;
            this.sendCommand(ClientContext.SCREEN_CANCEL);
            break;
      }
   }

   private void openMenu() {
      String[] labels = LABELS[this.list];
      int count = 0;
      for (int i = 0; i < labels.length; i++) {
         if (labels[i] != null && (this.names.length > 0 || i == ACT_ADD)) {
            count++;
         }
      }
      String[] shown = new String[count];
      this.actions = new byte[count];
      count = 0;
      for (byte i = 0; i < labels.length; i++) {
         if (labels[i] != null && (this.names.length > 0 || i == ACT_ADD)) {
            shown[count] = labels[i];
            this.actions[count++] = i;
         }
      }
      this.setMenu(shown);
   }

   private void act(byte action) {
      if (action == ACT_ADD) {
         this.canvas.openInputForm(this.list == 0 ? 5 : 6, false, null, 0);
         return;
      }
      String name = this.names[this.selected];
      int id = this.ids[this.selected];
      switch (action) {
         case ACT_PRIVATE:
            this.canvas.setChoice(name);
            break;
         case ACT_CARD:
            this.game.viewPlayer(name, id);
            break;
         case ACT_TEAM:
            this.game.inviteToTeam(name);
            break;
         case ACT_SWORN: {
            // the ticked friends, or the chosen one; prompt 213 sends them
            Vector entries = this.canvas.getEntries();
            entries.removeAllElements();
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < this.names.length; i++) {
               if (this.ticked[i]) {
                  entries.addElement(this.names[i]);
               }
            }
            if (entries.size() == 0) {
               entries.addElement(name);
            }
            for (int i = 0; i < entries.size(); i++) {
               text.append(i == 0 ? "" : "、").append(entries.elementAt(i));
            }
            this.canvas.inputPending = true;
            this.game.messages.addButton("确定邀请" + text + "结为异姓兄弟吗？", 213);
            break;
         }
         case ACT_TRADE:
            this.game.trade(name, id);
            break;
         case ACT_REMOVE:
            if (this.list == 0) {
               this.game.addFriend(false, name);
            } else {
               this.game.addBlacklist(false, name);
            }
            break;
      }
   }

   /**
    * The list (MSG_FRIENDS), or the answer to adding or taking off a name (MSG_FRIEND_EDIT).
    */
   public final void onResponse(int id) {
      PacketBuffer in = this.buffer;
      if (id == GameApp.MSG_FRIENDS) {
         this.list = in.readByte();
         int n = in.readByte();
         this.ids = new int[n];
         this.names = new String[n];
         this.levels = new short[n];
         this.online = new boolean[n];
         this.ticked = new boolean[n];
         for (int i = 0; i < n; i++) {
            this.ids[i] = in.readInt();
            this.names[i] = in.readString();
            this.levels[i] = in.readShort();
            this.online[i] = in.readBoolean();
         }
         if (this.selected >= n) {
            this.selected = n > 0 ? n - 1 : 0;
         }
      } else if (id == GameApp.MSG_FRIEND_EDIT) {
         byte which = in.readByte();
         boolean ok = in.readBoolean();
         this.showText(in.readString());
         if (ok && which == this.list) {
            this.requestList(which);
         }
      }
   }
}
