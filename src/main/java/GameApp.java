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
      this.openListScreens();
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
         // guild and family replies and pushes
         case 96: case 97: case 99: case 102: case 103: case 105: case 107: case 226: case 252:
         case 254: case 276: case 537: case 540: case 541: case 542: case 543:
         case MSG_GUILD_SUMMARY: case MSG_GUILD_NOTICE:
         case 370: case 371: case 373: case 374: case 375: case 377: case 378: case 380: case 381:
         case 382: case 384: case 385: case 386: case 387: case 388: case 389:
         case 432: case 433: case 434: case 435:
         case MSG_FAMILY_NOTICE: case MSG_SKILL_DETAIL: case MSG_FAMILY_SUMMARY: case MSG_SKILL_CHART:
            this.dispatchList(id);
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
      switch (id) {
         case PAGE_GUILD:
         case PAGE_FAMILY:
         case PAGE_GUILD_BUILD:
         case PAGE_FAMILY_BUILD:
         case PAGE_FAMILY_SKILLS:
         case PAGE_FAMILY_FORMATIONS:
            this.openListPage(id);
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

   // ---- guild ----
   /** Pages of the guild and family screens; 75 and 112 are the code's own. */
   public static final short PAGE_GUILD = 75;
   public static final short PAGE_FAMILY = 112;
   public static final short PAGE_GUILD_BUILD = 860;
   public static final short PAGE_FAMILY_BUILD = 861;
   public static final short PAGE_FAMILY_SKILLS = 862;
   public static final short PAGE_FAMILY_FORMATIONS = 863;
   /** Push: the role's guild (GuildScreen.readGuildSummary). */
   public static final int MSG_GUILD_SUMMARY = 864;
   /** Push: guild news; page 2 is an invitation, answered with 98 (GuildScreen.handleGuildMemberChange). */
   public static final int MSG_GUILD_NOTICE = 865;
   /** Push: family news; result 2 is an invitation, answered with 372 (FamilyScreen.onMemberAdded). */
   public static final int MSG_FAMILY_NOTICE = 866;
   /** A family skill's detail: request short id, short level; reply byte n, n x (String line, int colour). */
   public static final int MSG_SKILL_DETAIL = 867;
   /** Push: the role's family: int id, String name, byte post, int contribution. */
   public static final int MSG_FAMILY_SUMMARY = 868;
   /** The family skill chart: empty request; the reply names the bundled chart (String name of
    * /data/chart/<name>.bin). */
   public static final int MSG_SKILL_CHART = 1101;
   /** The guild and family screens (made with GameApp, once the player is). */
   public GuildScreen guild;
   public FamilyScreen family;
   /** The chosen line of the detail panel, -1 for none. */
   public byte selectedLine = -1;

   private void openListScreens() {
      if (this.guild == null) {
         this.guild = new GuildScreen(this);
         this.family = new FamilyScreen(this);
      }
   }

   /**
    * The guild and family pages: their own member list (the create form for a role that has none),
    * the guild's and the family's building, the family skills and the formations.
    */
   private void openListPage(short id) {
      this.openListScreens();
      switch (id) {
         case PAGE_GUILD:
            if (this.player.guildId <= 0) {
               this.guild.chatText = "";
               this.guild.guildSignCode = "";
               this.guild.setCreateSelection(0);
               this.clientContext.setScreen(ClientContext.SCREEN_GUILD_CREATE, true);
               return;
            }
            this.guild.itemCount = this.player.guildId;
            this.guild.sendDisband();
            return;
         case PAGE_FAMILY:
            if (this.family.items != null && this.family.items.size() > 0) {
               // back to the member list from one of its views
               this.family.buildMemberTable();
               this.clientContext.setScreen(ClientContext.SCREEN_FAMILY, true);
               return;
            }
            if (this.player.familyId <= 0) {
               this.family.chatText = "";
               this.clientContext.setScreen(ClientContext.SCREEN_FAMILY_CREATE, true);
               return;
            }
            this.family.sendFormationSlot(this.player.familyId);
            return;
         case PAGE_GUILD_BUILD:
            if (this.player.guildId <= 0) {
               this.messages.addInfo("你没有帮派");
               return;
            }
            this.guild.itemCount = this.player.guildId;
            this.guild.sendLeaveGuild();
            return;
         case PAGE_FAMILY_BUILD:
         case PAGE_FAMILY_SKILLS:
         case PAGE_FAMILY_FORMATIONS:
            if (this.player.familyId <= 0) {
               this.messages.addInfo("你没有家族");
               return;
            }
            this.family.itemCount = this.player.familyId;
            if (id == PAGE_FAMILY_BUILD) {
               this.family.sendRefresh();
            } else if (id == PAGE_FAMILY_SKILLS) {
               this.clientContext.lastCommand = ClientContext.SCREEN_CANCEL;
               this.send((short) MSG_SKILL_CHART);
               this.family.sendQuit();
            } else {
               // back from the formations goes to the world view
               ClientContext.stateClosed = false;
               ClientContext.stateFailed = true;
               this.family.sendOpenFormation();
            }
            return;
      }
   }

   /**
    * A guild or family reply or push: the screen reads it; where it brings a view's data, the
    * view is shown (the screen sets WAIT_DONE for that).
    */
   private void dispatchList(int id) {
      this.openListScreens();
      GuildScreen g = this.guild;
      FamilyScreen f = this.family;
      ClientContext c = this.clientContext;
      switch (id) {
         case 96: g.handleCreate(); break;
         case 97: g.readInviteResult(); break;
         case 99: g.readRequestList(); break;
         case 102: g.readDeleteResult(); break;
         case 103: g.readDisbandResult(); break;
         case 105: g.handleLeave(); break;
         case 107:
            g.rows = null;
            g.readGuildInfo();
            if (g.rows != null) {
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_GUILD_BUILD, true);
            }
            break;
         case 226: g.readUpgradeResult(); break;
         case 252:
            g.readGuildDetail();
            if (this.waitState == WAIT_DONE) {
               c.infoVisible = false;
               c.setScreen(g.pendingAction == 0 ? ClientContext.SCREEN_GUILD : ClientContext.SCREEN_GUILD_INFO, true);
            }
            break;
         case 254: g.handleDonate(); break;
         case 276: g.readJoinResult(); break;
         case 537:
            g.readMemberList();
            if (this.waitState == WAIT_DONE) {
               g.showMemberList();
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_GUILD, true);
            }
            break;
         case 540: g.readMerchantList(); break;
         case 541: g.readRaceResult(); break;
         case 542: g.readRaceError(); break;
         case 543: g.readRaceInfo(); break;
         case MSG_GUILD_SUMMARY: g.readGuildSummary(); break;
         case MSG_GUILD_NOTICE: g.handleGuildMemberChange(); break;
         case 370: f.onCreateResult(); break;
         case 371: f.onInviteResult(); break;
         case 373:
            f.onMemberList();
            if (this.waitState == WAIT_DONE) {
               f.buildMemberTable();
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_FAMILY, true);
            }
            break;
         case 374: f.onDeleteResult(); break;
         case 375: f.onDisbandResult(); break;
         case 377: f.onQuitResult(); break;
         case 378: f.onSetRoleResult(); break;
         case 380: f.onLeaveMessageResult(); break;
         case 381: f.onDetailResult(); break;
         case 382: f.onJoinResult(); break;
         case 384:
            f.onContributeResult();
            if (this.waitState == WAIT_DONE) {
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_FAMILY_SKILLS, true);
            }
            break;
         case 385:
            f.onFamilyInfo();
            if (this.waitState == WAIT_DONE) {
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_FAMILY_BUILD, true);
            }
            break;
         case 386: f.onSkillList(); break;
         case 387: f.onUpgradeResult(); break;
         case 388: f.onResearchResult(); break;
         case 389: f.onLearnResult(); break;
         case 432:
            f.onFormulaList();
            if (this.waitState == WAIT_DONE) {
               if (c.screenId != ClientContext.SCREEN_FAMILY_FORMATION) {
                  // the formation table gets a stage of its own
                  c.currentStage = null;
               }
               f.onCommand();
               c.infoVisible = false;
               c.setScreen(ClientContext.SCREEN_FAMILY_FORMATION, true);
            }
            break;
         case 433: f.onFormulaEquipped(); f.onCommand(); break;
         case 434: f.onFormulaRemoved(); f.onCommand(); break;
         case 435: f.onFormationResult(); break;
         case MSG_FAMILY_NOTICE: f.onMemberAdded(); break;
         case MSG_FAMILY_SUMMARY:
            this.player.familyId = this.inputBuffer.readInt();
            this.player.familyName = this.inputBuffer.readString();
            this.player.familyJob = this.inputBuffer.readByte();
            this.player.contribution = this.inputBuffer.readInt();
            break;
         case MSG_SKILL_DETAIL: this.readSkillDetail(); break;
         case MSG_SKILL_CHART: {
            SkillTree tree = new SkillTree();
            InputStream chart = SkillTree.class.getResourceAsStream("/data/chart/" + this.inputBuffer.readString() + ".bin");
            if (chart != null && tree.load(chart)) {
               f.selectFormulaFromBoard(tree);
            }
            break;
         }
      }
   }

   /**
    * Sends an empty request: the family skill chart (1101) is asked for this way.
    */
   public final void send(short id) {
      this.connection.send(id, new byte[0]);
   }

   /**
    * Asks for the detail of family skill id at the given level; the reply fills the detail panel
    * under the icon detailIcon (set by the caller).
    */
   public final void setItem(short id, short level) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.rewind();
      this.outputBuffer.writeShort(id);
      this.outputBuffer.writeShort(level);
      this.connection.send(MSG_SKILL_DETAIL, this.outputBuffer.toByteArray());
   }

   private void readSkillDetail() {
      this.setWaiting(WAIT_DONE);
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      byte n = this.inputBuffer.readByte();
      for (int i = 0; i < n; i++) {
         String line = this.inputBuffer.readString();
         this.addDetailLine(line, this.inputBuffer.readInt());
      }
      this.loadIcon((byte) 5, this.detailIcon);
      ClientContext.infoScroll = 0;
      this.clientContext.infoVisible = true;
   }

   /**
    * The role's values that learning a family skill changes: int contribution.
    */
   public final void applyUpdate(PacketBuffer in) {
      this.player.contribution = in.readInt();
   }
}
