import java.io.InputStream;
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
      // ---- hud ----
      if (this.hudMessage(id)) {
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
      // ---- hud: the main menu's groups; the status, the quick slots and a notice follow
      this.connection.send(MSG_MENU_TREE, new byte[0]);
   }

   /**
    * Opens page id: the feature screens it shows, and the request that fills them.
    */
   public final void openPage(short id) {
      switch (id) {
         // ---- hud ----
         // The main menu (MenuController) and the task wheel (Scene) open these pages:
         //   3 the bag (items; MenuController type 26, Scene action 4), 136/140 CraftScreen
         //   (items), 175 GasScreen (growth); 21 the team (MenuController type 11: only in a
         //   party) and 99 (a screen: type 15) belong to the talk side (social).
         //   0 (type 4), 4-7 (types 27, 28, 29, 25 and Scene action 4: the tabs next to the
         //   bag), 15 (types 31, 37; Scene action 7), 16 (type 6), 17 (type 5), 21, 30 (type 35),
         //   32 (type 32), 36 (type 36; Scene action 8), 42 (type 10), 45 (type 85), 46 (type
         //   84), 53 (type 77), 126 (type 30; Scene action 10), 149 (type 78), 168 (Scene action
         //   23): no screen of the code shows these; each opens as a blank page that back closes.
         // The HUD's own pages (780-783) follow.
         case 0:
         case 4:
         case 5:
         case 6:
         case 7:
         case 15:
         case 16:
         case 17:
         case 21:
         case 30:
         case 32:
         case 36:
         case 42:
         case 45:
         case 46:
         case 53:
         case 126:
         case 149:
         case 168:
            this.showBlankPage();
            return;
         case PAGE_STATUS:
            this.showStatusPage();
            return;
         case PAGE_SETTINGS:
            this.clientContext.openSettings();
            return;
         case PAGE_HELP:
            this.showHelpPage();
            return;
         case PAGE_QUICK_SETUP:
            // The server answers with the choice of slot and then of item (ChoiceMenu pushes).
            this.setWaiting(WAIT_REQUEST);
            this.connection.send(MSG_QUICK_SETUP, new byte[0]);
            return;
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

   // ---- hud ----
   /**
    * Push: the role's status (short level, int hp, maxHp, mp, maxMp, exp, nextExp, byte
    * battleState).
    */
   public static final int MSG_STATUS = 750;
   /**
    * Push: a notice (byte kind: 0 tip, 1 warning, 2 scrolling at the top, 3 scrolling banner;
    * String text).
    */
   public static final int MSG_NOTICE = 751;
   /**
    * Push: a message box (int code, byte subCode, int param1, int param2, byte param3, String
    * text).
    */
   public static final int MSG_PROMPT = 752;
   /**
    * Push: a numbered choice list (String title, short answer id, byte key flags, byte n, n x
    * {String, byte id}).
    */
   public static final int MSG_CHOICE_MENU = 753;
   /** Push: a table menu (CommandMenu.load, then byte n, n x byte sent back with each answer). */
   public static final int MSG_TABLE_MENU = 754;
   /**
    * Push: a text dialog (String title, String text, int colour, byte mode, short answer id, byte
    * flags, byte n, n x byte).
    */
   public static final int MSG_TEXT_DIALOG = 755;
   /**
    * Push: a function menu (Animator; byte commandType, byte n, n x option, see readFunctionMenu).
    */
   public static final int MSG_FUNCTION_MENU = 756;
   /**
    * Request (empty, right after entering) and reply: the main menu's groups (byte n, n x TreeNode,
    * each root's children being the entries).
    */
   public static final int MSG_MENU_TREE = 757;
   /** Request: a function menu answer (byte commandType, boolean confirm, int code, byte flag). */
   public static final int MSG_MENU_ANSWER = 758;
   /** Request (empty) and reply (byte ok): leave the world for the role list. */
   public static final int MSG_LEAVE_WORLD = 760;
   /** Push: the quick slots (6 x {short count (0 empty), [byte tier, short icon, String name]}). */
   public static final int MSG_QUICK_SLOTS = 761;
   /** Request: use a quick slot (byte slot); answered with the slots, the status and a notice. */
   public static final int MSG_QUICK_USE = 762;
   /**
    * Request (empty): change a quick slot; answered with choice lists (their answers go to 763,
    * 764).
    */
   public static final int MSG_QUICK_SETUP = 763;
   /** Request: the answer to a settings prompt (code 560): two bytes. */
   public static final int MSG_SETTING = 560;
   /** The HUD's pages: the role's status, the settings, the help topics, changing a quick slot. */
   public static final short PAGE_STATUS = 780;
   public static final short PAGE_SETTINGS = 781;
   public static final short PAGE_HELP = 782;
   public static final short PAGE_QUICK_SETUP = 783;
   /** Width of the notice banner over the world view (DisplayQueue slot 3, ScrollingLabel). */
   public static int bannerWidth = 440;
   /** The main menu: its groups come with MSG_MENU_TREE after entering the world. */
   public MenuController menus;
   /** The six quick slots. */
   public ResourceSlots quickSlots = new ResourceSlots(this);
   /** The server dialog up while dialogShown; at most one of them is set. */
   public CommandMenu commandMenu;
   public ChoiceMenu choiceMenu;
   public ChoiceScreen choiceScreen;
   public Animator animator;
   /** A function menu's last back: 2 once a back has closed it. */
   public byte lastAction;
   /** The function menu's last menu command (Animator commandType 2). */
   public byte menuCommand;
   /** The screen the main menu's "back to main" leaves for next. */
   public int nextScreen;
   /** The rewards of the blessing box (code 631): rows of {name, icon id, colour index, count}. */
   public String[][] rewardTable;
   public boolean rewardFlag;

   /**
    * The HUD's messages: the status, notices, prompts, server dialogs, the main menu, the quick
    * slots and leaving the world; false when id is none of them.
    */
   private boolean hudMessage(int id) {
      PacketBuffer in = this.inputBuffer;
      switch (id) {
         case MSG_STATUS:
            this.player.level = in.readShort();
            this.player.hp = in.readInt();
            this.player.maxHp = in.readInt();
            this.player.mp = in.readInt();
            this.player.maxMp = in.readInt();
            this.player.exp = in.readInt();
            this.player.nextExp = in.readInt();
            this.player.battleState = in.readByte();
            return true;
         case MSG_NOTICE: {
            this.answered();
            byte kind = in.readByte();
            String text = in.readString();
            if (kind == 2) {
               this.messages.addAlert(text);
            } else if (kind == 3) {
               this.messages.addTimedInfo(text, (byte) 0);
            } else if (kind == 1) {
               this.messages.addWarning(text);
            } else {
               this.messages.addInfo(text);
            }
            return true;
         }
         case MSG_PROMPT: {
            this.answered();
            int code = in.readInt();
            byte subCode = in.readByte();
            int param1 = in.readInt();
            int param2 = in.readInt();
            byte param3 = in.readByte();
            ButtonItem box = this.messages.createButton(in.readString(), code);
            box.subCode = subCode;
            box.param1 = param1;
            box.param2 = param2;
            box.param3 = param3;
            this.messages.showButton(box);
            return true;
         }
         case MSG_CHOICE_MENU: {
            this.answered();
            String title = in.readString();
            short answerId = in.readShort();
            byte flags = in.readByte();
            byte n = in.readByte();
            String[] items = new String[n];
            byte[] ids = new byte[n];
            for (byte i = 0; i < n; i++) {
               items[i] = in.readString();
               ids[i] = in.readByte();
            }
            ChoiceMenu menu = new ChoiceMenu(title, this, items);
            menu.slotIndex = answerId;
            menu.keyFlags = flags;
            menu.itemIds = ids;
            this.showDialog(null, menu, null, null);
            return true;
         }
         case MSG_TABLE_MENU: {
            this.answered();
            CommandMenu menu = new CommandMenu(this);
            menu.load(in);
            menu.extraData = in.readBytes(in.readByte());
            this.showDialog(menu, null, null, null);
            return true;
         }
         case MSG_TEXT_DIALOG: {
            this.answered();
            String title = in.readString();
            String text = in.readString();
            int color = in.readInt();
            ChoiceScreen box = new ChoiceScreen(title, text, color, this, in.readByte());
            box.pendingId = in.readShort();
            box.buttonFlags = in.readByte();
            box.payload = in.readBytes(in.readByte());
            this.showDialog(null, null, box, null);
            return true;
         }
         case MSG_FUNCTION_MENU:
            this.answered();
            this.showDialog(null, null, null, this.readFunctionMenu(in));
            return true;
         case MSG_MENU_TREE: {
            if (this.menus == null) {
               this.menus = new MenuController(this);
            }
            byte n = in.readByte();
            TreeNode[] cells = new TreeNode[n];
            for (byte i = 0; i < n; i++) {
               cells[i] = new TreeNode(i);
               cells[i].readFrom(in);
            }
            this.menus.setCells(cells);
            this.menus.resetIndex((byte) 0);
            return true;
         }
         case MSG_QUICK_SLOTS:
            this.answered();
            for (byte i = 0; i < this.quickSlots.entries.length; i++) {
               ItemEntry entry = null;
               short count = in.readShort();
               if (count > 0) {
                  entry = new ItemEntry();
                  entry.amount = count;
                  entry.tier = in.readByte();
                  entry.power = in.readShort();
                  entry.name = in.readString();
                  this.quickSlots.loadEntry(entry, i);
               }
               this.quickSlots.entries[i] = entry;
            }
            return true;
         case MSG_LEAVE_WORLD:
            this.setWaiting(WAIT_DONE);
            if (in.readByte() == 1) {
               this.backToRoles();
            }
            return true;
      }
      return false;
   }

   /**
    * These pushes also answer what a server dialog or a HUD request sent: the wait ends, and one
    * awaited dialog answer (pendingCount) is in.
    */
   private void answered() {
      this.setWaiting(WAIT_DONE);
      if (this.pendingCount > 0) {
         this.pendingCount--;
      }
   }

   /**
    * The function menu of MSG_FUNCTION_MENU: byte commandType, byte n, then per option String
    * name, byte flag (-1: no sub-options), byte code, byte step flags, byte m, m x {String name,
    * int value, byte flags}.
    */
   private Animator readFunctionMenu(PacketBuffer in) {
      Animator menu = new Animator();
      menu.commandType = in.readByte();
      byte n = in.readByte();
      menu.names = new String[n];
      menu.flags = new byte[n];
      menu.codes = new byte[n];
      menu.stepFlags = new byte[n];
      menu.nameTable = new String[n][];
      menu.values = new int[n][];
      menu.flagTable = new byte[n][];
      for (byte i = 0; i < n; i++) {
         menu.names[i] = in.readString();
         menu.flags[i] = in.readByte();
         menu.codes[i] = in.readByte();
         menu.stepFlags[i] = in.readByte();
         byte m = in.readByte();
         menu.nameTable[i] = new String[m];
         menu.values[i] = new int[m];
         menu.flagTable[i] = new byte[m];
         for (byte j = 0; j < m; j++) {
            menu.nameTable[i][j] = in.readString();
            menu.values[i][j] = in.readInt();
            menu.flagTable[i][j] = in.readByte();
         }
      }
      menu.attach(this.clientContext);
      menu.reset();
      return menu;
   }

   /**
    * Puts up one server dialog (the others are dropped); it takes the keys while dialogShown.
    */
   private void showDialog(CommandMenu table, ChoiceMenu list, ChoiceScreen text, Animator functions) {
      this.commandMenu = table;
      this.choiceMenu = list;
      this.choiceScreen = text;
      this.animator = functions;
      this.dialogShown = true;
   }

   private void dropDialog() {
      this.showDialog(null, null, null, null);
      this.dialogShown = false;
   }

   /**
    * A key for the server dialog that is up; the dialog goes once one of its answers clears
    * dialogShown (or the function menu let go of its list). False when no dialog is up.
    */
   final boolean dialogKey(int key) {
      if (!this.dialogShown) {
         return false;
      }
      if (this.commandMenu != null) {
         this.commandMenu.handleKey(key);
      } else if (this.choiceMenu != null) {
         this.choiceMenu.handleKey(key);
      } else if (this.choiceScreen != null) {
         this.choiceScreen.handleKey(key);
      } else if (this.animator != null) {
         this.animator.update(key);
         if (this.animator.player == null) {
            this.dialogShown = false;
         }
      } else {
         this.dialogShown = false;
      }
      if (!this.dialogShown) {
         this.dropDialog();
      }
      return true;
   }

   /**
    * Paints the server dialog that is up.
    */
   final void paintDialog(Graphics g) {
      if (!this.dialogShown) {
         return;
      }
      if (this.commandMenu != null) {
         this.commandMenu.paint(g);
      } else if (this.choiceMenu != null) {
         this.choiceMenu.paint(g);
      } else if (this.choiceScreen != null) {
         this.choiceScreen.paint(g);
      } else if (this.animator != null) {
         this.animator.paint(g);
      }
   }

   /**
    * Opens main menu group (0 the functions, 1 the system) over the world view; index -1 starts
    * on its first entry, the only value callers give.
    */
   public final void openMenu(byte group, byte index) {
      if (this.menus == null || group < 0 || group >= this.menus.countItems()) {
         return;
      }
      this.menus.selectGroup(group, true);
      if (this.menus.getItems() == null) {
         return;
      }
      this.menus.buildMenu();
      this.clientContext.setScreen(ClientContext.SCREEN_MENU, true);
   }

   /**
    * Opens the main menu on its first group.
    */
   public final void openMenuScreen() {
      this.openMenu((byte) 0, (byte) -1);
   }

   /**
    * Closes the main menu: back to the world view.
    */
   public final void closeMenu() {
      if (this.clientContext.screenId == ClientContext.SCREEN_MENU) {
         this.clientContext.setScreen(ClientContext.SCREEN_WORLD, false);
      }
   }

   /**
    * Closes every page, panel and server dialog: back to the world view.
    */
   public final void closeAll() {
      this.dropDialog();
      this.clientContext.currentMenu = null;
      this.clientContext.currentStage = null;
      this.clientContext.setScreen(ClientContext.SCREEN_CANCEL, false);
   }

   /**
    * The main menu's "back to main": everything closes.
    */
   public final void returnToMain() {
      this.closeAll();
   }

   /**
    * A menu entry linked to a page: the page opens.
    */
   public final void openLink(short typeId, short linkId) {
      this.clientContext.requestPage(linkId);
   }

   public final void showStatus() {
      this.clientContext.requestPage(PAGE_STATUS);
   }

   public final void openSettings() {
      this.clientContext.requestPage(PAGE_SETTINGS);
   }

   public final void showHelp() {
      this.clientContext.requestPage(PAGE_HELP);
   }

   /**
    * The answer to the help prompt (code 429): yes opens the help.
    */
   public final void showHelp(boolean open) {
      if (open) {
         this.showHelp();
      }
   }

   /**
    * The answer to a settings prompt (code 560).
    */
   public final void sendSetting(byte group, byte value) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(group);
      this.outputBuffer.writeByte(value);
      this.connection.send(MSG_SETTING, this.outputBuffer.toByteArray());
   }

   /**
    * The music setting (code 581).
    */
   public final void setSoundOn(boolean on) {
      GameUiHelper.setToggle((byte) 0, (byte) 0, on);
   }

   /**
    * A function menu choice (Animator commandType 0) goes to the server.
    */
   public final void applyChoice(int code, byte flag) {
      this.sendMenuAnswer((byte) 0, true, code, flag);
   }

   /**
    * A function menu option (Animator commandType 1) goes to the server.
    */
   public final void applyOption(int code, byte flag) {
      this.sendMenuAnswer((byte) 1, true, code, flag);
   }

   /**
    * A function menu command (Animator commandType 3), like CommandMenu's answer: withDetail 1
    * waits for the reply.
    */
   public final void applyCommand(boolean confirm, int code, byte withDetail) {
      if (withDetail == 1) {
         this.setWaiting(WAIT_REQUEST);
      }
      this.sendMenuAnswer((byte) 3, confirm, code, withDetail);
   }

   private void sendMenuAnswer(byte type, boolean confirm, int code, byte flag) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(type);
      this.outputBuffer.writeBoolean(confirm);
      this.outputBuffer.writeInt(code);
      this.outputBuffer.writeByte(flag);
      this.connection.send(MSG_MENU_ANSWER, this.outputBuffer.toByteArray());
   }

   /**
    * Uses quick slot slot (0-5) when something is in it.
    */
   public final void useQuickSlot(byte slot) {
      if (slot < 0 || slot >= this.quickSlots.entries.length || this.quickSlots.entries[slot] == null) {
         return;
      }
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(slot);
      this.connection.send(MSG_QUICK_USE, this.outputBuffer.toByteArray());
   }

   /**
    * After the confirm of "back to role selection": the world is left (MSG_LEAVE_WORLD).
    */
   public final void leaveWorld() {
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_LEAVE_WORLD, new byte[0]);
   }

   /**
    * The server let the role go: the role list shows again.
    */
   private void backToRoles() {
      this.closeAll();
      this.clientContext.dialogMode = 0;
      this.clientContext.loader = null;
      this.messages.clearAll();
      this.menus = null;
      this.quickSlots = new ResourceSlots(this);
      this.roleScreen = new RoleSelectScreen(this);
      this.roleScreen.sendConfirm(false);
      this.roleScreen.setMode((byte) 9, (byte) 6);
   }

   /**
    * A page no screen shows yet: its title in the detail panel; back closes it.
    */
   private void showBlankPage() {
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      this.detailIcon = -1;
      this.addDetailLine("该功能暂未开放", Colors.PANEL_TEXT);
      this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
   }

   /**
    * The role's status in the detail panel: name, level, HP, MP and experience.
    */
   private void showStatusPage() {
      PoolType3 role = this.player;
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      this.detailIcon = -1;
      this.addDetailLine("名字: " + role.name, Colors.PANEL_TEXT);
      this.addDetailLine("等级: " + role.level, Colors.PANEL_TEXT);
      this.addDetailLine("生命: " + role.hp + "/" + role.maxHp, Colors.PANEL_TEXT);
      this.addDetailLine("法力: " + role.mp + "/" + role.maxMp, Colors.PANEL_TEXT);
      this.addDetailLine("经验: " + role.exp + "/" + role.nextExp, Colors.PANEL_TEXT);
      this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
   }

   /**
    * The help topics of /help.bin in the detail panel, one line each as they wrap.
    */
   private void showHelpPage() {
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      this.detailIcon = -1;
      try {
         InputStream in = this.getClass().getResourceAsStream("/help.bin");
         byte[] data = new byte[in.available()];
         ImageLoader.readFully(in, data, data.length);
         in.close();
         String[] topics = StringUtil.split(new String(data, "UTF-8"), "[$newline$][$newline$]");
         for (int i = 0; i < topics.length; i++) {
            String[] lines = StringUtil.wrapMarked(topics[i], "[$blank$]", "[$newline$]", 440);
            for (int j = 0; j < lines.length; j++) {
               this.addDetailLine(lines[j], Colors.PANEL_TEXT);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
   }
}
