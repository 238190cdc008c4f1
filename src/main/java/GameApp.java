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
      // ---- quest ----
      this.quest = new QuestController(this);
      this.tasks = new Scene(this);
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
         // ---- quest ----
         if (this.scene != null) {
            this.quest.update();
         }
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
         // ---- quest ----
         case MSG_TUTORIAL:
            this.quest.load(this.inputBuffer);
            return;
         case MSG_TASK_ADD:
            this.tasks.addItem();
            return;
         case MSG_TASK_PROMPT:
            this.tasks.readPrompt();
            return;
         case MSG_TASK_REMOVE:
            this.tasks.removeNext();
            return;
         case MSG_TASK_REMOVE_KIND:
            this.tasks.removeByKey(this.inputBuffer.readInt());
            return;
         case MSG_TASK_SET_MODE:
         case MSG_TASK_QUERY:
         case MSG_TASK_SELECT:
         case MSG_LEAVE_TEAM:
         case MSG_TASK_SKIP:
         case MSG_TASK_START:
         case MSG_ROW_SPAN:
         case MSG_TASK_ABANDON:
         case MSG_LINE_SWITCH:
         case MSG_QUERY_NEARBY:
         case MSG_SKILL_REFRESH:
         case MSG_RESET_SKILLS:
         case MSG_DECLARE_WAR:
         case MSG_ENTER_BASE:
            this.messages.addInfo(this.inputBuffer.readString());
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
      // ---- quest: the role's tutorial progress; the task notifications follow as pushes
      this.connection.send(MSG_TUTORIAL, new byte[0]);
   }

   /**
    * Opens page id: the feature screens it shows, and the request that fills them.
    */
   public final void openPage(short id) {
      // ---- quest: a page the tutorial has a branch for starts it
      this.quest.onKey(id);
      switch (id) {
         // ---- quest ----
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
            // city war requests; the reply shows its view (160-162)
            if (this.auction == null) {
               this.auction = new CityWarScreen(this);
            }
            this.page = this.auction;
            this.auction.sendRequest(id);
            return;
         case 160:
         case 161:
         case 162:
         case 163:
            // city war views: schedule, city list, battlefield settings
            if (this.auction == null) {
               this.auction = new CityWarScreen(this);
            }
            this.page = this.auction;
            this.auction.view = id;
            this.auction.showList(id);
            this.clientContext.setScreen(ClientContext.SCREEN_PAGE, true);
            return;
         case 174:
            // the top-eight list: asked for first, shown when its reply (597) re-opens it
            if (this.bidSheet == null) {
               this.bidSheet = new BidListScreen(this);
            }
            this.page = this.bidSheet;
            if (this.bidListAsked) {
               this.bidListAsked = false;
               this.bidSheet.open();
               this.clientContext.setScreen(ClientContext.SCREEN_PAGE, true);
            } else {
               this.bidListAsked = true;
               this.setWaiting(WAIT_REQUEST);
               this.connection.send(597, new byte[0]);
            }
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
      // ---- quest ----
      this.quest.paint(g);
   }

   /**
    * One key (or a touch turned into a key) for the topmost thing that takes it.
    */
   public final void handleKey(int key) {
      if (this.roleScreen != null) {
         this.roleScreen.handleKey(key);
         return;
      }
      // ---- quest: during a tutorial step any key acts as the key the step asks for
      key = this.quest.getSpeedModifier(key);
      if (key != -1000) {
         this.clientContext.handleScreenKey(key);
      }
      this.quest.onDialogDone();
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

   // ---- quest ----
   /** The tutorial progress: request empty; reply QuestController.load's record. */
   public static final int MSG_TUTORIAL = 800;
   /** Server pushes to the task wheel: an entry (Scene.addItem), a prompt (readPrompt), an entry
    * that goes (removeNext: int id), the first entry of an action type that goes (removeByKey:
    * int type). */
   public static final int MSG_TASK_ADD = 801;
   public static final int MSG_TASK_PROMPT = 802;
   public static final int MSG_TASK_REMOVE = 803;
   public static final int MSG_TASK_REMOVE_KIND = 818;
   /** Requests of the task actions (Scene.executeAction) and of the city list's menu; each reply
    * is a String the server has to say ("" for nothing). */
   public static final int MSG_TASK_SET_MODE = 804;
   public static final int MSG_TASK_QUERY = 805;
   public static final int MSG_TASK_SELECT = 806;
   public static final int MSG_LEAVE_TEAM = 807;
   public static final int MSG_TASK_SKIP = 808;
   public static final int MSG_TASK_START = 809;
   public static final int MSG_ROW_SPAN = 810;
   public static final int MSG_TASK_ABANDON = 811;
   public static final int MSG_LINE_SWITCH = 812;
   public static final int MSG_QUERY_NEARBY = 813;
   public static final int MSG_SKILL_REFRESH = 814;
   public static final int MSG_RESET_SKILLS = 815;
   public static final int MSG_DECLARE_WAR = 816;
   public static final int MSG_ENTER_BASE = 817;
   /** The tutorial guide. */
   public QuestController quest;
   /** The task notification wheel. */
   public Scene tasks;
   /** The city war screen and the top-eight list, once opened. */
   public CityWarScreen auction;
   public BidListScreen bidSheet;
   private boolean bidListAsked = false;
   /** The id a task action carries; city war's 561 sends it back. */
   public int sessionId;
   /** Server dialog answers still awaited; the tutorial holds the keys meanwhile. */
   public int pendingCount;
   /** The tutorial's first branch is off. */
   public boolean questsDisabled = false;
   /** The row span a task action (15) asks for. */
   public int rowSpan;

   private boolean sendTaskRequest(int msg, int value, boolean withValue) {
      this.outputBuffer.reset();
      if (withValue) {
         this.outputBuffer.writeInt(value);
      }
      return this.connection.send(msg, this.outputBuffer.toByteArray());
   }

   /** Task action 1: int id, byte mode. */
   public final boolean sendSetMode(int id, byte mode) {
      this.outputBuffer.reset();
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeByte(mode);
      return this.connection.send(MSG_TASK_SET_MODE, this.outputBuffer.toByteArray());
   }

   /** Task action 2: the task's details. */
   public final boolean sendTaskQuery(int taskId) {
      return this.sendTaskRequest(MSG_TASK_QUERY, taskId, true);
   }

   /** Task action 3: the task the hero is to go to. */
   public final boolean requestSelect(int taskId) {
      return this.sendTaskRequest(MSG_TASK_SELECT, taskId, true);
   }

   /** Task action 6. */
   public final boolean sendLeaveTeam() {
      return this.sendTaskRequest(MSG_LEAVE_TEAM, 0, false);
   }

   /** Task action 9. */
   public final boolean sendSkip(int taskId) {
      return this.sendTaskRequest(MSG_TASK_SKIP, taskId, true);
   }

   /** Task action 11. */
   public final boolean sendStartRequest() {
      return this.sendTaskRequest(MSG_TASK_START, 0, false);
   }

   /** Task action 15: int span, byte index. */
   public final boolean sendRowSpanIndex(int span, byte index) {
      this.outputBuffer.reset();
      this.outputBuffer.writeInt(span);
      this.outputBuffer.writeByte(index);
      return this.connection.send(MSG_ROW_SPAN, this.outputBuffer.toByteArray());
   }

   /** Task action 17. */
   public final boolean sendTaskAbandon(int taskId) {
      return this.sendTaskRequest(MSG_TASK_ABANDON, taskId, true);
   }

   /** Task action 19. */
   public final boolean requestLineSwitch() {
      return this.sendTaskRequest(MSG_LINE_SWITCH, 0, false);
   }

   /** Task action 20. */
   public final boolean sendQueryNearby() {
      return this.sendTaskRequest(MSG_QUERY_NEARBY, 0, false);
   }

   /** Task action 22. */
   public final boolean requestSkillRefresh() {
      return this.sendTaskRequest(MSG_SKILL_REFRESH, 0, false);
   }

   /** Task action 25. */
   public final boolean requestResetSkills() {
      return this.sendTaskRequest(MSG_RESET_SKILLS, 0, false);
   }

   /** City list menu, declare war: byte, byte, int city id. */
   public final boolean sendCommand(byte kind, byte option, int cityId) {
      this.outputBuffer.reset();
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeByte(option);
      this.outputBuffer.writeInt(cityId);
      return this.connection.send(MSG_DECLARE_WAR, this.outputBuffer.toByteArray());
   }

   /** City list menu, enter the guild base: int city id. */
   public final boolean sendPick(int cityId) {
      return this.sendTaskRequest(MSG_ENTER_BASE, cityId, true);
   }
}
