import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.data.Catalog;

/**
 * The chat: the lines heard, on the chat panel (screen 21) where a line's sender can be written
 * to, befriended, invited or traded with; and the chat box, the last lines over the world view
 * (GameApp.msgTexts). A line is a TextBlock: paletteIndex its channel (Catalog.labels), prefix
 * its sender's name, state the sender's id.
 */
public final class ChatPanel {
   /** Lines kept on the panel. */
   private static final int HISTORY = 50;
   /** What can be done with the sender of the chosen line. */
   private static final String[] ACTIONS = {"私聊", "查看信息", "加为好友", "加入黑名单", "组队邀请", "交易"};
   private GameApp game;
   private Vector lines = new Vector();
   /** The chosen line, -1 for none. */
   private int selected = -1;
   /** The channel a new line goes to (Catalog.channelNames). */
   private byte channel = 0;
   private MenuList menu;

   ChatPanel(GameApp game) {
      this.game = game;
   }

   /**
    * A line heard: onto the panel and into the chat box, unless its channel is shut off in the
    * settings.
    */
   public final void addLine(TextBlock line) {
      byte filter = GameUiHelper.findTypeIndex(line.paletteIndex);
      if (filter != -1 && !GameUiHelper.isToggleOn((byte) 1, filter)) {
         return;
      }
      boolean atEnd = this.selected == this.lines.size() - 1;
      this.lines.addElement(line);
      if (this.lines.size() > HISTORY) {
         this.lines.removeElementAt(0);
         this.selected--;
      }
      if (atEnd) {
         this.select(this.lines.size() - 1);
      }
      // the chat box keeps left of the quick slots
      TextBlock box = line.copy();
      box.layoutText(StringUtil.normalize(line.fullText), GameUiHelper.centerX - 110, GameUiHelper.smallFont);
      Vector shown = this.game.msgTexts;
      shown.addElement(box);
      int max = maxRows();
      while (shown.size() > 1 && rows(shown) > max) {
         shown.removeElementAt(0);
      }
   }

   /**
    * Drops every line heard (prompt 563).
    */
   public final void flush() {
      this.lines.removeAllElements();
      this.game.msgTexts.removeAllElements();
      this.selected = -1;
      this.game.clientContext.textBlock = null;
      this.game.clientContext.choiceText = null;
   }

   /** The chat box's rows, from the settings (GameView.optionValue). */
   private static int maxRows() {
      return Integer.parseInt(GameUiHelper.optionTable[1][6][1]);
   }

   private static int rows(Vector blocks) {
      int n = 0;
      for (int i = 0; i < blocks.size(); i++) {
         n += ((TextBlock) blocks.elementAt(i)).lineCount;
      }
      return n;
   }

   private void select(int index) {
      if (this.lines.size() == 0) {
         return;
      }
      if (index < 0) {
         index = 0;
      } else if (index >= this.lines.size()) {
         index = this.lines.size() - 1;
      }
      this.selected = index;
      TextBlock line = (TextBlock) this.lines.elementAt(index);
      this.game.clientContext.textBlock = line;
      this.game.clientContext.choiceText = line.prefix;
   }

   /**
    * The chat box over the world view: the last lines, bottom up from above the soft keys.
    */
   public final void paintBox(Graphics g) {
      Vector shown = this.game.msgTexts;
      int fh = GameUiHelper.smallFont.getHeight();
      int max = maxRows();
      int skip = rows(shown) - max;
      int y = GameUiHelper.screenHeight - 55 - (skip > 0 ? max : rows(shown)) * fh;
      for (int i = 0; i < shown.size(); i++) {
         TextBlock block = (TextBlock) shown.elementAt(i);
         int first = 0;
         if (skip > 0) {
            first = skip < block.lineCount ? skip : block.lineCount;
            skip -= first;
         }
         if (first < block.lineCount) {
            block.paint(5, y, g, first, block.lineCount);
            y += (block.lineCount - first) * fh;
         }
      }
   }

   /**
    * The chat panel: the lines heard (the chosen one framed), the channel a new line goes to.
    */
   public final void paint(Graphics g) {
      UiPainter.drawTopBar("聊天  发言频道：" + Catalog.channelNames[this.channel] + "（左右键切换）", g);
      int fh = GameUiHelper.smallFont.getHeight();
      int top = 34;
      int space = (GameUiHelper.screenHeight - 40 - top) / fh;
      if (this.lines.size() == 0) {
         UiPainter.drawText("还没有聊天信息，按左软键发言", GameUiHelper.centerX, 80, GameUiHelper.topCenter, -1, Colors.PANEL_TEXT, g);
      } else {
         // the chosen line is the last one shown, or the lines start at the first
         int first = this.selected < 0 ? 0 : this.selected;
         int used = this.line(first).lineCount;
         while (first > 0 && used + this.line(first - 1).lineCount <= space) {
            first--;
            used += this.line(first).lineCount;
         }
         int y = top;
         for (int i = first; i < this.lines.size(); i++) {
            TextBlock block = this.line(i);
            if ((y - top) / fh + block.lineCount > space) {
               break;
            }
            block.paint(5, y, g, 0, block.lineCount);
            if (i == this.selected) {
               g.setColor(0xFFFF00);
               g.drawRect(2, y - 1, GameUiHelper.screenWidth - 5, block.lineCount * fh + 1);
            }
            y += block.lineCount * fh;
         }
      }
      UiPainter.drawBottomLabels("发言", "返回", g);
      if (this.menu != null) {
         this.menu.paint(g);
      }
   }

   private TextBlock line(int index) {
      return (TextBlock) this.lines.elementAt(index);
   }

   /**
    * Up and down choose a line, left and right the channel; the left soft key writes a line,
    * fire offers what can be done with the chosen line's sender; back goes to the world view.
    */
   public final void onKey(int k) {
      ClientContext cc = this.game.clientContext;
      if (this.menu != null) {
         this.menu.handleKey(k);
         byte row = this.menu.takePendingCommand();
         if (row == -2 || row >= 0) {
            this.menu.release();
            this.menu = null;
         }
         if (row >= 0) {
            this.act(row);
         }
         return;
      }
      switch (k) {
         case -1:
         case 50:
            this.select(this.selected - 1);
            break;
         case -2:
         case 56:
            this.select(this.selected + 1);
            break;
         case -3:
         case 52:
            this.channel = (byte) ((this.channel + Catalog.channelNames.length - 1) % Catalog.channelNames.length);
            break;
         case -4:
         case 54:
            this.channel = (byte) ((this.channel + 1) % Catalog.channelNames.length);
            break;
         case -6: {
            // the private channel is written to the chosen line's sender
            String target = "";
            if (this.channel == 1 && this.fromOther()) {
               target = cc.choiceText;
            }
            cc.openInputForm(1, false, target, this.channel);
            break;
         }
         case -5:
         case 53:
            if (this.fromOther()) {
               this.menu = new MenuList(ACTIONS, cc.choiceText);
            }
            break;
         case -7:
            cc.setScreen(ClientContext.SCREEN_WORLD, false);
            break;
      }
   }

   /** The chosen line is another player's. */
   private boolean fromOther() {
      ClientContext cc = this.game.clientContext;
      return cc.textBlock != null && !StringUtil.isEmpty(cc.choiceText) && cc.textBlock.state != this.game.player.id;
   }

   private void act(int action) {
      ClientContext cc = this.game.clientContext;
      String name = cc.choiceText;
      int id = cc.textBlock.state;
      switch (action) {
         case 0:
            cc.setChoice(name);
            break;
         case 1:
            this.game.viewPlayer(name, id);
            break;
         case 2:
            this.game.addFriend(true, name);
            break;
         case 3:
            this.game.addBlacklist(true, name);
            break;
         case 4:
            this.game.inviteToTeam(name);
            break;
         case 5:
            this.game.trade(name, id);
            break;
      }
   }

   // ---- cross ----
   /**
    * Makes channel (Catalog.channelNames, 1 private) the one a new line goes to; other values
    * change nothing.
    */
   final void setChannel(int channel) {
      if (channel >= 0 && channel < Catalog.channelNames.length) {
         this.channel = (byte) channel;
      }
   }
}
