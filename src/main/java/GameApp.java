import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game controller: the connection, the shared packet buffers, the message queue, the game's
 * data, and the dispatch of every reply to the screen that asked for it. ClientContext runs the
 * frame loop and hands it keys and the Graphics.
 */
public final class GameApp {
   /** Counts the game frames; blink timers take it modulo a small number. */
   public static int frameCounter = 0;
   /** Icons by their id (as a String). */
   public static Hashtable imageCache = new Hashtable();
   /** Wait states: only WAIT_REQUEST blocks the keys and shows the loading box. */
   public static final byte WAIT_NONE = 0;
   public static final byte WAIT_REQUEST = 1;
   public static final byte WAIT_DONE = 2;
   /** Posted by the connection itself when the server is lost. */
   public static final int MSG_DISCONNECTED = -1;
   /** Entering the world with a role: request int role id; the reply is the role's world data. */
   public static final int MSG_ENTER_WORLD = 17;
   /** A resource pack the client doesn't bundle: request (byte type, short id), reply the same
    * and the pack's bytes (none when the server has no such pack). */
   public static final int MSG_RESOURCE = 900;
   public ClientContext clientContext;
   public ConnectionConfig connection;
   /** The body of the reply being dispatched. */
   public PacketBuffer inputBuffer = new PacketBuffer();
   /** The body of the next request. */
   public PacketBuffer outputBuffer = new PacketBuffer();
   public byte waitState = WAIT_NONE;
   /** A server dialog is up. */
   public boolean dialogShown = false;
   /** Toasts and confirm boxes. */
   public DisplayQueue messages;
   /** The role list and creation, until a role enters the world. */
   public RoleSelectScreen roleScreen;
   /** The local player; its look is set on the role screen through avatarView. */
   public PoolType3 player;
   public PoolType3 avatarView;
   /** The world of the current map. */
   public MapScene scene;
   /** The feature screen shown as the current page, or null. */
   public BaseScreen page;
   /** Lines (String) and colours (Integer) of the shared detail panel (screen 11). */
   public Vector detailLines = new Vector();
   public Vector detailColors = new Vector();
   public byte detailLastIndex = -1;
   /** Icon shown at the top of the detail panel, -1 for none. */
   public short detailIcon = -1;
   private Vector received = new Vector();
   private Hashtable downloads = new Hashtable();

   public GameApp(ClientContext clientContext) {
      this.clientContext = clientContext;
      this.connection = new ConnectionConfig(this);
      ResourceCache.loader = this;
      this.messages = new DisplayQueue(this);
      this.player = (PoolType3) ResourceCache.obtainObject((byte) 3);
      this.avatarView = this.player;
      this.roleScreen = new RoleSelectScreen(this);
      this.connection.open();
   }

   public final void setWaiting(byte state) {
      this.waitState = state;
   }

   /**
    * Sends a body built in its own buffer.
    */
   public final boolean sendPacket(int id, byte[] body) {
      return this.connection.send(id, body);
   }

   /**
    * Called by the connection's reader for each reply; the frame loop dispatches it.
    */
   public final void post(int id, byte[] body) {
      synchronized (this.received) {
         this.received.addElement(new Object[]{new Integer(id), body});
      }
   }

   /**
    * Runs once per frame on the canvas thread: the replies that arrived, then the game's logic.
    */
   public final void update() {
      while (true) {
         Object[] msg;
         synchronized (this.received) {
            if (this.received.size() == 0) {
               break;
            }
            msg = (Object[]) this.received.elementAt(0);
            this.received.removeElementAt(0);
         }
         byte[] body = (byte[]) msg[1];
         this.inputBuffer.setData(body, body.length);
         this.dispatch(((Integer) msg[0]).intValue());
      }
      if (this.roleScreen == null) {
         this.messages.update();
      }
   }

   private void dispatch(int id) {
      switch (id) {
         case MSG_RESOURCE:
            this.resourceArrived();
            return;
         case MSG_DISCONNECTED:
            this.changeState((short) -11);
            return;
         case 16:
         case 18:
         case 20:
         case 22:
         case 303:
            if (this.roleScreen != null) {
               this.roleScreen.onNetworkResult(id);
            }
            return;
         case MSG_ENTER_WORLD:
            this.enterWorld();
            return;
      }
      // ---- social ----
      if (this.socialMessage(id)) {
         return;
      }
      // The current page's request: its data first, then what it shows.
      if (this.page != null) {
         this.page.onResponse(id);
         if (this.page != null) {
            this.page.onResponseError(id);
         }
      }
   }

   /**
    * 17 enters the world with the chosen role; -11 goes back to the login menu.
    */
   public final void changeState(short state) {
      if (state == 17) {
         this.outputBuffer.rewind();
         this.outputBuffer.writeInt(Integer.parseInt(GameUiHelper.defaultTexts[0]));
         this.connection.send(MSG_ENTER_WORLD, this.outputBuffer.toByteArray());
         this.setWaiting(WAIT_REQUEST);
      } else if (state == -11) {
         this.connection.close();
         this.clientContext.stop();
         ChatManager.getInstance().showPanel();
      }
   }

   /**
    * Renames a role that must change its name (reply 303): int role id, String new name.
    */
   public final void createRole(String name, int roleId) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(roleId);
      this.outputBuffer.writeString(name);
      this.connection.send(303, this.outputBuffer.toByteArray());
   }

   /**
    * Drops the role screen before entering the world.
    */
   public final void reset() {
      this.roleScreen = null;
   }

   /**
    * The role was made just now: the world opens with the new role's first steps.
    */
   public final void onRoleCreated() {
      this.newRole = true;
   }

   /** The role entering the world was created in this session. */
   public boolean newRole = false;

   /**
    * The reply to MSG_ENTER_WORLD: the role's data, then the world view.
    */
   private void enterWorld() {
      this.setWaiting(WAIT_DONE);
      PacketBuffer in = this.inputBuffer;
      if (in.readByte() != 1) {
         this.messages.addInfo(in.readString());
         this.changeState((short) -11);
         return;
      }
      this.player.id = in.readInt();
      this.player.name = in.readString();
      this.player.level = in.readShort();
      this.clientContext.setScreen(ClientContext.SCREEN_WORLD, false);
   }

   /**
    * Opens page id: the feature screens it shows, and the request that fills them.
    */
   public final void openPage(short id) {
      // ---- social ----
      if (this.openSocialPage(id)) {
         return;
      }
      switch (id) {
      }
   }

   /**
    * Adds a line of the given colour to the detail panel.
    */
   public final void addDetailLine(String text, int color) {
      this.detailLines.addElement(text);
      this.detailColors.addElement(new Integer(color));
      this.detailLastIndex = (byte) (this.detailLines.size() - 1);
   }

   /**
    * Puts every icon of ids into imageCache, from the bundled icon packs.
    */
   public final void loadIcons(short[] ids, boolean keep) {
      for (int i = 0; ids != null && i < ids.length; i++) {
         this.loadIcon((byte) 0, ids[i]);
      }
   }

   /**
    * Puts the icon id into imageCache; type is the kind of thing it shows.
    */
   public final void loadIcon(byte type, short id) {
      if (id < 0 || imageCache.containsKey(String.valueOf(id))) {
         return;
      }
      Image icon = ImageLoader.loadIcon(id);
      if (icon != null) {
         imageCache.put(String.valueOf(id), icon);
      }
   }

   /**
    * Asks the server for a pack that isn't bundled; the reply loads it.
    */
   public final void queueLoad(PackedRecord record) {
      byte type = record.getTypeBits();
      String key = type + "/" + record.serialStr;
      if (this.downloads.containsKey(key)) {
         return;
      }
      this.downloads.put(key, record);
      // 1: asked for; 3 once the bytes are in (ResourceCache.requestLoad)
      record.state = 1;
      PacketBuffer request = new PacketBuffer();
      request.writeByte(type);
      request.writeShort(Short.parseShort(record.serialStr));
      this.connection.send(MSG_RESOURCE, request.toByteArray());
   }

   private void resourceArrived() {
      byte type = this.inputBuffer.readByte();
      String id = String.valueOf(this.inputBuffer.readShort());
      PackedRecord record = (PackedRecord) this.downloads.remove(type + "/" + id);
      int len = this.inputBuffer.length - 3;
      if (record == null || len <= 0) {
         return;
      }
      record.descData = this.inputBuffer.readBytes((short) len);
      record.state = 3;
      ResourceCache.enqueueLoad(record);
      LoadableResource res = ResourceCache.findResource(type, id);
      if (res != null) {
         res.loadFromBytes(record.descData);
      }
   }

   /**
    * Paints the frame: the role screen, or the world and what is open over it.
    */
   public final void paint(Graphics g) {
      if (this.roleScreen != null) {
         this.roleScreen.paint(g);
         return;
      }
      this.clientContext.paintScreen(g);
      this.messages.paint(g);
   }

   /**
    * One key (or a touch turned into a key) for the topmost thing that takes it.
    */
   public final void handleKey(int key) {
      if (this.roleScreen != null) {
         this.roleScreen.handleKey(key);
         return;
      }
      this.clientContext.handleScreenKey(key);
   }

   /**
    * A touch on the current screen, as the key it stands for (-1000 for none).
    */
   public final int pollPointer() {
      if (this.roleScreen != null) {
         return this.roleScreen.pollInput();
      }
      return this.clientContext.pollScreenPointer();
   }

   // ---- social ----
   /** Chat: byte channel (InputForm2's: Catalog.channelNames; 1 private), String text, String
    * target ("" for none), int mode; the server relays the line (MSG_CHAT_LINE) to who hears it. */
   public static final int MSG_CHAT = 880;
   /** Push: a chat line (byte palette (Catalog.labels), int sender id, String sender, String text). */
   public static final int MSG_CHAT_LINE = 881;
   /** Mail: String to, String title, String body; reply byte ok, String message. */
   public static final int MSG_MAIL_SEND = 882;
   /** The inbox (request empty); reply byte n, n x {int id, String title, String from, String
    * time, boolean read, boolean kept}. */
   public static final int MSG_MAIL_LIST = 883;
   /** A mail (int id); reply boolean ok; ok: int id, String from, String title, String time,
    * String body; else String message. */
   public static final int MSG_MAIL_READ = 884;
   /** Mails kept, let go or deleted (byte op: 1 keep, 2 let go, 3 delete; byte n, n x int id);
    * reply the inbox as MSG_MAIL_LIST. */
   public static final int MSG_MAIL_OP = 885;
   /** A list (byte 0 friends, 1 blacklist); reply byte list, byte n, n x {int id, String name,
    * short level, boolean online}. */
   public static final int MSG_FRIENDS = 886;
   /** Adds or takes off a name (byte list, boolean add, String name); reply byte list, boolean
    * ok, String message. */
   public static final int MSG_FRIEND_EDIT = 887;
   /** Team invitation (String name); reply String message, byte n, n x String (the team). */
   public static final int MSG_TEAM_INVITE = 888;
   /** The answer to an invitation (byte kind: 0 team, 1 sworn; boolean accept; int id); reply as
    * MSG_TEAM_INVITE. */
   public static final int MSG_INVITE_ANSWER = 889;
   /** Sworn brotherhood invitation (byte n, n x String name); reply String message. */
   public static final int MSG_SWORN_INVITE = 890;
   /** Push: invited to sworn brotherhood (int invitation id, String text); prompt 430 answers. */
   public static final int MSG_SWORN_INVITED = 891;
   /** A player's card (int id, String name); reply boolean ok; ok: String title, byte n, n x
    * String; else String message. */
   public static final int MSG_PLAYER_INFO = 892;
   /** The ranking (byte board); reply String title, byte n, n x {String name, short level, String
    * note}. */
   public static final int MSG_RANK = 893;
   /** Trade with a player (int id, String name); reply boolean ok, String message (ok: the trade
    * opens with that player). */
   public static final int MSG_TRADE = 894;
   /** The trade's offer (boolean confirm, int money, byte n, n x byte bag slot; confirm false
    * cancels); reply boolean closed, String message. */
   public static final int MSG_TRADE_OFFER = 895;
   /** Market search (String name, int min level, int max level, 5 x byte choices (category,
    * sub-category, item, detail, quality), boolean usable only); reply byte n, n x {int id,
    * String name, short level, int bid, int buyout, String seller, boolean own}. */
   public static final int MSG_MARKET = 896;
   /** Market order (byte op: 0 bid {int id, int amount}, 1 buy out {int id}, 2 put up {short
    * level, String name, byte cost, int start, int buyout, int seconds}, 3 sell to the best bid
    * {int id}); reply boolean ok, String message. */
   public static final int MSG_MARKET_OP = 897;
   /** Account forms in the game (byte kind: 0 register 5 x String, 1 advanced password 2 x
    * String, 2 bind weibo 2 x String, 3 answer byte, byte, String); reply String message. */
   public static final int MSG_ACCOUNT = 898;
   /** Recharge queries (byte mode: 0 the channels, 1 the balance, 2 a channel's data + String
    * channel); reply byte mode, then 0: byte n, n x {String channel, String label}; 1, 2: what
    * RechargeScreen.setModeWithLabel reads. Payments use 289, 290, 299, 603, 623, 629. */
   public static final int MSG_RECHARGE = 899;
   /** Pages: 17 friends and blacklist (menu type 5), 21 the team (menu type 11), the ranking,
    * the trade, the market, recharge. */
   public static final short PAGE_FRIENDS = 17;
   public static final short PAGE_TEAM = 21;
   public static final short PAGE_RANK = 893;
   public static final short PAGE_TRADE = 894;
   public static final short PAGE_MARKET = 896;
   public static final short PAGE_RECHARGE = 899;
   /** The chat history (screen 21) and the chat box over the world view. */
   public ChatPanel chatPanel = new ChatPanel(this);
   /** The lines the chat box shows (TextBlock), oldest first. */
   public Vector msgTexts = new Vector();
   /** Text the chat form starts with when no draft is kept. */
   public String defaultChatText = "";
   /** The names in the role's team (its own included); empty out of a team. */
   public Vector party = new Vector();
   /** The sworn brotherhood invitation that prompt 430 answers. */
   public int inviteId;
   /** The friends page while it is open. */
   public FriendScreen friendScreen;
   /** The trade being made, null when none. */
   public TradeScreen tradeScreen;
   /** The market page; bidPanel.bidAmount is the bid being made. */
   public MarketScreen bidPanel;
   /** Ids of the goods the market lists (MessageScreen 230/233 with ClientContext.tabIndex). */
   public int[] itemIds = new int[0];
   /** The market search form (InputForm2 mode 9): name, lowest level, highest level, quality,
    * category, sub-category, item, detail ("-1" levels: any); the chosen indexes (category,
    * sub-category, item, detail, quality); usable only. */
   public String[] fieldValues = new String[]{"", "-1", "-1", "", "", "", "", ""};
   public byte[] optionValues = new byte[5];
   public boolean isPublic;
   /** The sale form (InputForm2 mode 15; MessageScreen's options): start gold, start silver, 0,
    * buyout gold, buyout silver, 0, time, count. */
   public String[] params = new String[]{"0", "0", "0", "0", "0", "0", "", ""};
   /** The recharge screen while it is open. */
   public RechargeScreen recharge;
   /** The client's distribution channel; this build has none of RechargeScreen's listed ones. */
   public int channelId = 0;
   /** The last ranking board asked for. */
   private byte rankBoard = 0;
   /** Who the trade asked for last is with; the title of the recharge option chosen last. */
   private String tradeName = "";
   private String rechargeTitle = "";

   /**
    * The social replies and pushes; false when id is none of them.
    */
   private boolean socialMessage(int id) {
      PacketBuffer in = this.inputBuffer;
      switch (id) {
         case MSG_CHAT_LINE: {
            TextBlock line = new TextBlock();
            line.paletteIndex = in.readByte();
            line.state = in.readInt();
            line.prefix = in.readString();
            line.setText(in.readString());
            this.chatPanel.addLine(line);
            return true;
         }
         case MSG_MAIL_SEND:
            this.setWaiting(WAIT_DONE);
            in.readByte();
            this.messages.addInfo(in.readString());
            return true;
         case MSG_MAIL_LIST:
         case MSG_MAIL_OP:
            this.setWaiting(WAIT_DONE);
            this.clientContext.setMails(in);
            return true;
         case MSG_MAIL_READ:
            this.setWaiting(WAIT_DONE);
            if (in.readBoolean()) {
               int mailId = in.readInt();
               String from = in.readString();
               String title = in.readString();
               String time = in.readString();
               this.clientContext.showMail(mailId, from, title, time, in.readString());
            } else {
               this.messages.addInfo(in.readString());
            }
            return true;
         case MSG_FRIENDS:
         case MSG_FRIEND_EDIT:
            this.setWaiting(WAIT_DONE);
            if (this.friendScreen != null) {
               this.friendScreen.onResponse(id);
            } else if (id == MSG_FRIEND_EDIT) {
               in.readByte();
               in.readBoolean();
               this.messages.addInfo(in.readString());
            }
            return true;
         case MSG_TEAM_INVITE:
         case MSG_INVITE_ANSWER: {
            this.setWaiting(WAIT_DONE);
            this.messages.addInfo(in.readString());
            byte n = in.readByte();
            this.party.removeAllElements();
            for (int i = 0; i < n; i++) {
               this.party.addElement(in.readString());
            }
            return true;
         }
         case MSG_SWORN_INVITE:
         case MSG_ACCOUNT:
            this.setWaiting(WAIT_DONE);
            this.messages.addInfo(in.readString());
            return true;
         case MSG_SWORN_INVITED:
            this.inviteId = in.readInt();
            this.messages.addButton(in.readString(), 430);
            return true;
         case MSG_PLAYER_INFO:
            this.setWaiting(WAIT_DONE);
            if (in.readBoolean()) {
               String title = in.readString();
               String[] lines = new String[in.readByte()];
               for (int i = 0; i < lines.length; i++) {
                  lines[i] = in.readString();
               }
               this.clientContext.showForm(title, lines);
            } else {
               this.messages.addInfo(in.readString());
            }
            return true;
         case MSG_RANK:
            this.setWaiting(WAIT_DONE);
            this.showRanking(in);
            return true;
         case MSG_TRADE:
         case MSG_TRADE_OFFER:
            this.setWaiting(WAIT_DONE);
            this.tradeReply(id, in);
            return true;
         case MSG_MARKET:
         case MSG_MARKET_OP:
            this.setWaiting(WAIT_DONE);
            if (this.bidPanel == null) {
               this.bidPanel = new MarketScreen(this);
            }
            this.bidPanel.onResponse(id);
            return true;
         case MSG_RECHARGE:
            this.setWaiting(WAIT_DONE);
            this.rechargeReply(in);
            return true;
         case 289:
         case 290:
         case 299:
         case 603:
         case 623:
         case 629:
            if (this.recharge != null) {
               this.recharge.onResponse(id);
            }
            return true;
      }
      return false;
   }

   /**
    * The social pages: friends, the team, the ranking, the trade, the market, recharge.
    */
   private boolean openSocialPage(short id) {
      switch (id) {
         case PAGE_FRIENDS:
            this.friendScreen = new FriendScreen(this);
            this.showPage(this.friendScreen);
            this.friendScreen.requestList((byte) 0);
            return true;
         case PAGE_TEAM:
            this.detailLines.removeAllElements();
            this.detailColors.removeAllElements();
            this.detailIcon = -1;
            this.addDetailLine("队伍成员", Colors.HEADER_TEXT);
            for (int i = 0; i < this.party.size(); i++) {
               this.addDetailLine((i + 1) + ". " + this.party.elementAt(i), Colors.PANEL_TEXT);
            }
            this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
            return true;
         case PAGE_RANK:
            this.openRanking();
            return true;
         case PAGE_TRADE:
            this.openTrade();
            return true;
         case PAGE_MARKET:
            this.apply();
            return true;
         case PAGE_RECHARGE:
            this.recharge = new RechargeScreen(this);
            this.requestRecharge((byte) 0, "", "");
            return true;
      }
      return false;
   }

   /**
    * Shows screen as the current page.
    */
   final void showPage(BaseScreen screen) {
      this.page = screen;
      this.clientContext.setScreen(ClientContext.SCREEN_PAGE, true);
   }

   /**
    * Sends a chat line on channel (to target on the private channel 1); an empty line is not
    * sent. The typed emote names (/em01...) go as their codes (=00...).
    */
   public final void sendChat(byte channel, String text, String target, int mode) {
      if (StringUtil.isEmpty(text)) {
         return;
      }
      SendHistory.getInstance().record(text);
      for (int i = 0; i < GameUiHelper.emotePaths.length; i++) {
         int at;
         while ((at = text.indexOf(GameUiHelper.emotePaths[i])) != -1) {
            text = text.substring(0, at) + GameUiHelper.emoteCodes[i] + text.substring(at + GameUiHelper.emotePaths[i].length());
         }
      }
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(channel);
      this.outputBuffer.writeString(text);
      this.outputBuffer.writeString(target == null ? "" : target);
      this.outputBuffer.writeInt(mode);
      this.connection.send(MSG_CHAT, this.outputBuffer.toByteArray());
   }

   /**
    * Rows at the bottom of the world view that the chat box keeps for itself; the notice banner
    * goes over the chat lines (DisplayQueue). None are kept.
    */
   public final int getSlotCount() {
      return 0;
   }

   private void sendName(int id, byte list, boolean add, String name) {
      this.outputBuffer.rewind();
      if (id == MSG_FRIEND_EDIT) {
         this.outputBuffer.writeByte(list);
         this.outputBuffer.writeBoolean(add);
      }
      this.outputBuffer.writeString(name);
      this.connection.send(id, this.outputBuffer.toByteArray());
   }

   /**
    * Adds name to the friends (add) or takes it off.
    */
   public final void addFriend(boolean add, String name) {
      this.sendName(MSG_FRIEND_EDIT, (byte) 0, add, name);
   }

   /**
    * Adds name to the blacklist (add) or takes it off.
    */
   public final void addBlacklist(boolean add, String name) {
      this.sendName(MSG_FRIEND_EDIT, (byte) 1, add, name);
   }

   /**
    * Asks for list 0 (friends) or 1 (blacklist).
    */
   public final void requestFriends(byte list) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(list);
      this.connection.send(MSG_FRIENDS, this.outputBuffer.toByteArray());
   }

   /**
    * Invites name into the role's team.
    */
   public final void inviteToTeam(String name) {
      this.sendName(MSG_TEAM_INVITE, (byte) 0, true, name);
   }

   /**
    * Answers invitation id of kind 0 (team, prompt 58) or 1 (sworn brotherhood, prompt 430).
    */
   public final void answerInvite(byte kind, boolean accept, int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeBoolean(accept);
      this.outputBuffer.writeInt(id);
      this.connection.send(MSG_INVITE_ANSWER, this.outputBuffer.toByteArray());
   }

   /**
    * Invites the players named (String) to swear brotherhood (prompt 213's answer).
    */
   public final void sendNames(Vector names) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte((byte) names.size());
      for (int i = 0; i < names.size(); i++) {
         this.outputBuffer.writeString((String) names.elementAt(i));
      }
      this.connection.send(MSG_SWORN_INVITE, this.outputBuffer.toByteArray());
   }

   /**
    * Asks for the card of player id (named name); the reply shows it (ClientContext.paintForm).
    */
   public final void viewPlayer(String name, int id) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeString(name == null ? "" : name);
      this.connection.send(MSG_PLAYER_INFO, this.outputBuffer.toByteArray());
   }

   /**
    * Sends a mail.
    */
   public final void sendMail(String to, String title, String body) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeString(to);
      this.outputBuffer.writeString(title);
      this.outputBuffer.writeString(body);
      this.connection.send(MSG_MAIL_SEND, this.outputBuffer.toByteArray());
   }

   /**
    * Opens the mailbox (the inbox or writing a mail).
    */
   public final void openMail() {
      this.clientContext.setScreen(ClientContext.SCREEN_MAILBOX, true);
   }

   /**
    * Asks for the inbox; the reply shows the mail list.
    */
   public final void requestMails() {
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_MAIL_LIST, new byte[0]);
   }

   /**
    * Asks for mail id; the reply opens it.
    */
   public final void readMail(int id) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.connection.send(MSG_MAIL_READ, this.outputBuffer.toByteArray());
   }

   /**
    * Keeps (op 1), lets go (2) or deletes (3) the mails of rows (ItemRow, index = mail id).
    */
   public final void sendMailOp(byte op, Vector rows) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(op);
      this.outputBuffer.writeByte((byte) rows.size());
      for (int i = 0; i < rows.size(); i++) {
         this.outputBuffer.writeInt(((ItemRow) rows.elementAt(i)).index);
      }
      this.connection.send(MSG_MAIL_OP, this.outputBuffer.toByteArray());
   }

   /**
    * Asks for the ranking board; the reply shows it in the detail panel.
    */
   public final void openRanking() {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(this.rankBoard);
      this.connection.send(MSG_RANK, this.outputBuffer.toByteArray());
   }

   /**
    * Asks for the ranking shown again (prompt 428).
    */
   public final void refreshRank() {
      this.openRanking();
   }

   private void showRanking(PacketBuffer in) {
      String title = in.readString();
      byte n = in.readByte();
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      this.detailIcon = -1;
      this.addDetailLine(title, Colors.HEADER_TEXT);
      for (int i = 0; i < n; i++) {
         String name = in.readString();
         short level = in.readShort();
         String note = in.readString();
         this.addDetailLine("第" + (i + 1) + "名  " + name + "  " + level + "级  " + note, i < 3 ? Colors.HIGHLIGHT_TEXT : Colors.PANEL_TEXT);
      }
      this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
   }

   /**
    * Asks player id (named name) to trade; the menu gives the selected player.
    */
   public final void trade(String name, int id) {
      if (name == null) {
         this.messages.addInfo("请先选择交易对象");
         return;
      }
      this.tradeName = name;
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeString(name);
      this.connection.send(MSG_TRADE, this.outputBuffer.toByteArray());
   }

   /**
    * Shows the trade being made.
    */
   public final void openTrade() {
      if (this.tradeScreen == null) {
         this.messages.addInfo("请先选择交易对象");
         return;
      }
      this.showPage(this.tradeScreen);
   }

   /**
    * Sends the trade's offer (confirm) or ends the trade.
    */
   public final void sendTradeOffer(boolean confirm, int money, byte[] bagSlots) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeBoolean(confirm);
      this.outputBuffer.writeInt(money);
      this.outputBuffer.writeByte((byte) bagSlots.length);
      for (int i = 0; i < bagSlots.length; i++) {
         this.outputBuffer.writeByte(bagSlots[i]);
      }
      this.connection.send(MSG_TRADE_OFFER, this.outputBuffer.toByteArray());
   }

   private void tradeReply(int id, PacketBuffer in) {
      boolean flag = in.readBoolean();
      String text = in.readString();
      this.messages.addInfo(text);
      if (id == MSG_TRADE) {
         if (flag) {
            this.tradeScreen = new TradeScreen(this, this.tradeName);
            this.showPage(this.tradeScreen);
         }
      } else if (flag && this.tradeScreen != null) {
         // the trade is over
         if (this.page == this.tradeScreen) {
            this.clientContext.setScreen(ClientContext.SCREEN_CANCEL, false);
         }
         this.tradeScreen = null;
      }
   }

   /**
    * Searches the market with the search form's values (InputForm2 mode 9); the reply shows the
    * market page.
    */
   public final void apply() {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeString(this.fieldValues[0]);
      this.outputBuffer.writeInt(toInt(this.fieldValues[1]));
      this.outputBuffer.writeInt(toInt(this.fieldValues[2]));
      for (int i = 0; i < this.optionValues.length; i++) {
         this.outputBuffer.writeByte(this.optionValues[i]);
      }
      this.outputBuffer.writeBoolean(this.isPublic);
      this.connection.send(MSG_MARKET, this.outputBuffer.toByteArray());
   }

   /** A level of the search form; "" or anything not a number is -1 (any). */
   private static int toInt(String text) {
      try {
         return Integer.parseInt(text);
      } catch (Exception e) {
         return -1;
      }
   }

   private void marketOp(byte op, int goodsId, int amount) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(op);
      this.outputBuffer.writeInt(goodsId);
      if (op == 0) {
         this.outputBuffer.writeInt(amount);
      }
      this.connection.send(MSG_MARKET_OP, this.outputBuffer.toByteArray());
   }

   /**
    * Bids bid (in silver) on the goods the market page has selected (InputForm2 mode 28).
    */
   public final void updateBid(byte kind, byte flag, long bid, boolean buyout, byte extra) {
      if (this.bidPanel == null) {
         return;
      }
      this.marketOp(buyout ? (byte) 1 : (byte) 0, this.bidPanel.selectedId(), (int) bid);
   }

   /**
    * Buys goods id at its buyout price (prompt 230).
    */
   public final void selectItem(int id) {
      this.marketOp((byte) 1, id, 0);
   }

   /**
    * Sells the role's goods id to its best bid (prompt 233).
    */
   public final void sellItem(int id) {
      this.marketOp((byte) 3, id, 0);
   }

   /**
    * Puts an item up for sale (prompt 232): start price and buyout in silver, for seconds.
    */
   public final void sendItemBuy(short level, String name, byte cost, int start, int buyout, int seconds) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte((byte) 2);
      this.outputBuffer.writeShort(level);
      this.outputBuffer.writeString(name);
      this.outputBuffer.writeByte(cost);
      this.outputBuffer.writeInt(start);
      this.outputBuffer.writeInt(buyout);
      this.outputBuffer.writeInt(seconds);
      this.connection.send(MSG_MARKET_OP, this.outputBuffer.toByteArray());
   }

   private void sendAccount(byte kind, String a, String b) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeString(a);
      this.outputBuffer.writeString(b);
   }

   /**
    * Registers the guest account (InputForm2 mode 16): account, password, role name, referrer.
    */
   public final void register(String account, String password, String roleName, String referrer, String extra) {
      this.sendAccount((byte) 0, account, password);
      this.outputBuffer.writeString(roleName);
      this.outputBuffer.writeString(referrer);
      this.outputBuffer.writeString(extra);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Sets the advanced password (InputForm2 mode 17).
    */
   public final void setPassword(String password, String old) {
      this.sendAccount((byte) 1, password, old);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Binds a weibo account (InputForm2 mode 33).
    */
   public final void bindWeibo(String user, String password) {
      this.sendAccount((byte) 2, user, password);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Sends a typed answer (InputForm2 mode 32).
    */
   public final void submitAnswer(byte kind, byte index, String answer) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte((byte) 3);
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeByte(index);
      this.outputBuffer.writeString(answer);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Recharge: mode 0 asks for the channels, 1 for the balance, 2 for channel's data; title heads
    * the screen the reply opens.
    */
   public final void requestRecharge(byte mode, String channel, String title) {
      this.rechargeTitle = title;
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(mode);
      if (mode == 2) {
         this.outputBuffer.writeString(channel);
      }
      this.connection.send(MSG_RECHARGE, this.outputBuffer.toByteArray());
   }

   private void rechargeReply(PacketBuffer in) {
      byte mode = in.readByte();
      if (mode == 0) {
         byte n = in.readByte();
         String[] channels = new String[n];
         String[] labels = new String[n];
         for (int i = 0; i < n; i++) {
            channels[i] = in.readString();
            labels[i] = in.readString();
         }
         this.clientContext.openRechargeMenu(channels, labels);
         return;
      }
      if (this.recharge == null) {
         return;
      }
      this.recharge.stage = null;
      this.recharge.setModeWithLabel(mode, this.rechargeTitle);
      this.recharge.setMode(mode);
      // a refused channel or a bank link builds no screen
      if (this.recharge.stage != null) {
         this.clientContext.setScreen(ClientContext.SCREEN_RECHARGE, true);
      }
   }
}
