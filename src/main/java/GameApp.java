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
   public PlayerCharacter player;
   public PlayerCharacter avatarView;
   /** The world of the current map (no map and no player until a role enters). */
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
      this.gasScreen = new GasScreen(this);
      this.player = (PlayerCharacter) ResourceCache.obtainObject((byte) 3);
      this.avatarView = this.player;
      this.openListScreens();
      this.scene = new MapScene();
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
      // The role screen's notes (a role deleted, the server's refusal) show over it too.
      this.messages.update();
      if (this.roleScreen == null) {
         // ---- quest ----
         if (this.scene != null) {
            this.quest.update();
         }
         this.updateWorld();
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
         // ---- growth ----
         case 364:
         case 365:
         case 366:
         case 367:
         case 406:
         case 407:
         case 408:
         case MSG_GROWTH:
         case MSG_TRAINING_LIST:
         case MSG_GAS_BAG:
            this.growthReply(id);
            return;
         case 636:
         case 637:
         case 638:
         case 639:
            // The menu opens the refine view before its reply (636) shows the page, so the gas
            // replies reach the gas screen even when it is not the page yet.
            this.inReply = true;
            this.gasScreen.onResponse(id);
            this.gasScreen.onResponseError(id);
            this.inReply = false;
            return;
         // ---- pets ----
         case MSG_PET_ROSTER:
         case MSG_PET_ACTIVE:
         case MSG_PET_SKILLS:
         case MSG_PET_REBIRTH:
         case MSG_PET_RENAME:
         case MSG_PET_RELEASE:
         case 395:
         case 398:
         case 413:
         case 414:
         case 415:
         case 416:
         case 447:
         case 448:
         case 449:
         case 483:
            this.petReply(id);
            break;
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
         case MSG_GOLD:
            this.player.gold = this.inputBuffer.readLong();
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
         case MSG_BAG:
            this.bag.read(this, this.inputBuffer);
            this.loadIcons(this.bag.getIconIds((byte) 0), true);
            return;
         case MSG_ITEM_INFO:
            this.itemInfoArrived();
            return;
         case MSG_AWARD_CODE:
            this.setWaiting(WAIT_DONE);
            this.inputBuffer.readBoolean();
            this.messages.addInfo(this.inputBuffer.readString());
            return;
         case 610:
         case 611:
            // An award offer or its countdown reaches the award dialog even when it isn't the page.
            if (this.awardScreen == null) {
               this.awardScreen = new AwardDialog(this);
            }
            this.inReply = true;
            try {
               this.awardScreen.onResponse(id);
               this.awardScreen.onResponseError(id);
            } finally {
               this.inReply = false;
            }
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
         case MSG_APPEAR:
            this.characterAppears();
            return;
         case MSG_LEAVE:
            this.characterLeaves();
            return;
         case MSG_MOVED:
            this.characterMoves();
            return;
         case MSG_CHANGE_MAP:
            this.mapChanged();
            return;
         case MSG_TALK:
         case MSG_EVENT:
            this.npcTalks();
            return;
      }
      // ---- hud ----
      if (this.hudMessage(id)) {
         return;
      }
      // ---- social ----
      if (this.socialMessage(id)) {
         return;
      }
      // ---- cross ----
      if (id == MSG_ROLL_ITEM) {
         this.rollItemArrived();
         return;
      }
      // The current page's request: its data first, then what it shows.
      if (this.page != null) {
         this.inReply = true;
         try {
            this.page.onResponse(id);
            if (this.page != null) {
               this.page.onResponseError(id);
            }
         } finally {
            // a reply that fails to read must not leave later pages opened as its view
            this.inReply = false;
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
      // the role screen's stage and menu go with it (else the world view never counts as idle)
      this.clientContext.currentStage = null;
      this.clientContext.currentMenu = null;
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
    * The reply to MSG_ENTER_WORLD: the role's data and look, then its map and place, then the
    * world view. The characters on the map follow as MSG_APPEAR pushes.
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
      this.player.readLook(in);
      this.player.speed = PLAYER_SPEED;
      short mapId = in.readShort();
      short x = in.readShort();
      short y = in.readShort();
      if (!this.enterMap(mapId, x, y, in.readByte())) {
         this.messages.addInfo("地图" + mapId + "读取失败");
      }
      this.clientContext.setScreen(ClientContext.SCREEN_WORLD, false);
      // ---- quest: the role's tutorial progress; the task notifications follow as pushes
      this.connection.send(MSG_TUTORIAL, new byte[0]);
      // ---- hud: the main menu's groups; the status, the quick slots and a notice follow
      this.connection.send(MSG_MENU_TREE, new byte[0]);
   }

   // ---- world ----
   /** World messages (700-749; bodies in PacketBuffer encoding, APPEARANCE as Actor.readLook):
    * 700 push, a character is on the map: b kind (2 NPC, 3 player, 8 pet), i id, str name,
    *     h level, h x, h y (map pixels of its feet), b direction, APPEARANCE; an NPC adds b n,
    *     n x b status (MapCharacter.setStatus), str greeting (said when the player comes near,
    *     "" none); a pet adds i owner id (the player it follows).
    * 701 push, a character left the map: b kind, i id.
    * 702 request, the role walks to a cell: h x, h y (the cell's centre), b direction; no reply.
    * 703 push, another player walks: i id, h x, h y.
    * 704 request, the role steps on an exit: b zone (MapRegion.zone); reply b st; 1: h map id,
    *     h x, h y, b direction; else str message. The new map's characters follow as 700.
    * 705 request, talk to an NPC: i NPC id; reply b st; 1: the talk (Npc.readFrom); else str.
    * 706 request, run an NPC function: i NPC id, i event id, b kind; reply as 705. */
   public static final int MSG_APPEAR = 700;
   public static final int MSG_LEAVE = 701;
   public static final int MSG_MOVE = 702;
   public static final int MSG_MOVED = 703;
   public static final int MSG_CHANGE_MAP = 704;
   public static final int MSG_TALK = 705;
   public static final int MSG_EVENT = 706;
   /** Pixels the role walks per frame. */
   private static final int PLAYER_SPEED = 6;
   /** The selected character (scene.targetId and targetState name it), or null. */
   public Entity target;
   /** The talk of the NPC last talked to; its entries are the functions it offers. */
   public Npc npcTable = new Npc();
   /** The selection last taken from the scene: its mode (-2 takes scene.targetId afresh) and id. */
   public int lastSelected = -1;
   public int lastTargetId = -1;
   /** The cell centre last sent with MSG_MOVE. */
   private int walkedX = -1;
   private int walkedY = -1;
   /** The cell last looked at for an exit. */
   private int checkedCell = -1;

   /**
    * Loads map mapId and stands the role on it at (x, y); false when the map does not load (the
    * last map stays then).
    */
   private boolean enterMap(short mapId, int x, int y, byte direction) {
      if (!this.scene.loadMap(mapId)) {
         return false;
      }
      this.scene.player = this.player;
      this.player.clearPending();
      this.player.placeAt(x, y, false);
      this.player.moveStep((byte) 0, direction);
      this.scene.addEntity(this.player);
      this.select(null);
      this.walkedX = x;
      this.walkedY = y;
      this.checkedCell = this.cellOf(x, y);
      return true;
   }

   private int cellOf(int x, int y) {
      return (y / this.scene.tileHeight) * this.scene.columns + x / this.scene.tileWidth;
   }

   /**
    * One world frame: the selection made elsewhere, walking on while a direction key is held, the
    * scene, then the role's walk to the server and the exit it stands on.
    */
   private void updateWorld() {
      MapScene world = this.scene;
      if (world.player == null) {
         return;
      }
      // QuestController and the characters change scene.targetId directly.
      if (world.targetId != this.lastTargetId || this.lastSelected == -2) {
         this.target = world.targetId == -1 ? null : world.findEntity(world.targetId, world.targetState);
         this.lastTargetId = world.targetId;
         this.lastSelected = world.targetState;
      }
      byte dir = this.clientContext.heldDirection();
      if (dir >= 0 && this.player.step == 0 && this.clientContext.screenId == ClientContext.SCREEN_WORLD
            && !this.clientContext.isBusy()) {
         this.walk(dir);
      }
      world.tick();
      if (this.target != null && !this.target.paused) {
         // The selected character left the scene.
         this.select(null);
      }
      PlayerCharacter p = this.player;
      if (p.step != 0 && (p.destX != this.walkedX || p.destY != this.walkedY)) {
         this.walkedX = p.destX;
         this.walkedY = p.destY;
         this.outputBuffer.rewind();
         this.outputBuffer.writeShort((short) p.destX);
         this.outputBuffer.writeShort((short) p.destY);
         this.outputBuffer.writeByte(Actor.directionTo(p.destX - p.velocityY, p.destY - p.health));
         this.connection.send(MSG_MOVE, this.outputBuffer.toByteArray());
      }
      if (p.step == 0 && this.waitState != WAIT_REQUEST) {
         int cell = this.cellOf(p.velocityY, p.health);
         if (cell != this.checkedCell) {
            this.checkedCell = cell;
            MapRegion exit = world.exitAt(p.velocityY / world.tileWidth, p.health / world.tileHeight);
            if (exit != null) {
               this.outputBuffer.rewind();
               this.outputBuffer.writeByte(exit.zone);
               this.connection.send(MSG_CHANGE_MAP, this.outputBuffer.toByteArray());
               this.setWaiting(WAIT_REQUEST);
            }
         }
      }
   }

   /**
    * The role takes one step (a cell) in direction dir (0 down, 1 left, 2 up, 3 right); a blocked
    * cell only turns it. Nothing while it is walking.
    */
   public final void walk(byte dir) {
      MapScene world = this.scene;
      PlayerCharacter p = this.player;
      if (world.player == null || p.step != 0) {
         return;
      }
      int col = p.velocityY / world.tileWidth + (dir == 1 ? -1 : dir == 3 ? 1 : 0);
      int row = p.health / world.tileHeight + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
      int x = col * world.tileWidth + (world.tileWidth >> 1);
      int y = row * world.tileHeight + (world.tileHeight >> 1);
      p.setFacing(dir);
      if (world.isBlocked(x, y)) {
         return;
      }
      p.destX = x;
      p.destY = y;
      p.entries.removeAllElements();
      p.step = 1;
   }

   /**
    * Selects a character (null: none); a selected NPC turns to the role.
    */
   public final void select(Actor a) {
      this.target = a;
      this.scene.targetId = a == null ? -1 : a.id;
      this.scene.targetState = a == null ? -1 : a.mode;
      this.lastTargetId = this.scene.targetId;
      this.lastSelected = this.scene.targetState;
      if (a instanceof MapCharacter) {
         a.refreshTarget();
      }
   }

   /**
    * Fire on the world: talks to the selected NPC, else selects the next character nearby.
    */
   public final void act() {
      if (this.scene.player == null) {
         return;
      }
      if (this.target instanceof MapCharacter && this.target.paused) {
         this.outputBuffer.rewind();
         this.outputBuffer.writeInt(((Actor) this.target).id);
         this.connection.send(MSG_TALK, this.outputBuffer.toByteArray());
         this.setWaiting(WAIT_REQUEST);
      } else {
         this.select(this.scene.nextCharacter(this.target));
      }
   }

   /**
    * Asks the server to run function eventId of the selected NPC (scene.targetId); kind tells
    * how it was chosen (0 picked in the NPC dialog). The reply opens the NPC dialog.
    */
   public final void runEvent(int eventId, byte kind) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(this.scene.targetId);
      this.outputBuffer.writeInt(eventId);
      this.outputBuffer.writeByte(kind);
      this.connection.send(MSG_EVENT, this.outputBuffer.toByteArray());
      this.setWaiting(WAIT_REQUEST);
   }

   /**
    * The mode (entity kind) of a character kind sent by the server: 2 NPC, 8 pet, else 3 player.
    */
   private static byte kindOf(byte kind) {
      return kind == 2 || kind == 8 ? kind : (byte) 3;
   }

   private void characterAppears() {
      PacketBuffer in = this.inputBuffer;
      byte kind = kindOf(in.readByte());
      int id = in.readInt();
      if (this.scene.player == null) {
         return;
      }
      Actor a = (Actor) this.scene.findEntity(id, kind);
      if (a == this.player) {
         return;
      }
      boolean arrived = a == null;
      if (arrived) {
         // pool 15 holds the pets (ItemListPage)
         a = (Actor) ResourceCache.obtainObject(kind == 8 ? (byte) 15 : kind);
      }
      a.id = id;
      a.name = in.readString();
      a.level = in.readShort();
      short x = in.readShort();
      short y = in.readShort();
      byte dir = in.readByte();
      a.readLook(in);
      if (kind == 2) {
         MapCharacter npc = (MapCharacter) a;
         int count = in.readByte();
         byte[] status = null;
         if (count > 0) {
            status = new byte[count];
            for (int i = 0; i < count; i++) {
               status[i] = in.readByte();
            }
         }
         npc.setStatus(status);
         npc.pendingMessage = in.readString();
         npc.alertMode = (byte) (StringUtil.isEmpty(npc.pendingMessage) ? 0 : 1);
      } else if (kind == 8) {
         int ownerId = in.readInt();
         a.owner = ownerId == this.player.id ? this.player : this.scene.findEntity(ownerId, (byte) 3);
      }
      a.placeAt(x, y, false);
      a.moveStep((byte) 0, dir);
      if (arrived) {
         this.scene.addEntity(a);
      }
   }

   private void characterLeaves() {
      byte kind = kindOf(this.inputBuffer.readByte());
      int id = this.inputBuffer.readInt();
      Entity e = this.scene.findEntity(id, kind);
      if (e == null || e == this.player) {
         return;
      }
      if (e == this.target) {
         this.select(null);
      }
      this.scene.removeEntity(e);
   }

   private void characterMoves() {
      int id = this.inputBuffer.readInt();
      short x = this.inputBuffer.readShort();
      short y = this.inputBuffer.readShort();
      Entity e = this.scene.findEntity(id, (byte) 3);
      if (e == null || e == this.player) {
         return;
      }
      Actor a = (Actor) e;
      int far = (this.scene.tileWidth + this.scene.tileHeight) * 2;
      int dx = x - a.velocityY;
      int dy = y - a.health;
      if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) > far) {
         // Too far to walk in step with the others: it is put there.
         a.placeAt(x, y, false);
         return;
      }
      a.destX = x;
      a.destY = y;
      a.entries.removeAllElements();
      a.step = 1;
   }

   private void mapChanged() {
      this.setWaiting(WAIT_DONE);
      PacketBuffer in = this.inputBuffer;
      if (in.readByte() != 1) {
         this.messages.addInfo(in.readString());
         return;
      }
      short mapId = in.readShort();
      short x = in.readShort();
      short y = in.readShort();
      if (!this.enterMap(mapId, x, y, in.readByte())) {
         this.messages.addInfo("地图" + mapId + "读取失败");
      }
   }

   private void npcTalks() {
      this.setWaiting(WAIT_DONE);
      PacketBuffer in = this.inputBuffer;
      if (in.readByte() != 1) {
         this.messages.addInfo(in.readString());
         return;
      }
      this.npcTable.readFrom(in);
      this.clientContext.setScreen(ClientContext.SCREEN_NPC, true);
   }

   /**
    * Opens page id: the feature screens it shows, and the request that fills them.
    */
   public final void openPage(short id) {
      // ---- quest: a page the tutorial has a branch for starts it
      this.quest.onKey(id);
      // ---- social ----
      if (this.openSocialPage(id)) {
         return;
      }
      switch (id) {
         // ---- growth ----
         case 175:
         case ClientContext.SCREEN_ACUPOINT:
         case ClientContext.SCREEN_TRAINING:
            this.openGrowthPage(id);
            break;
         // the meridians' page id (MenuController type 30, Scene action 10, the tutorial's branch)
         case 126:
            this.openGrowthPage(ClientContext.SCREEN_ACUPOINT);
            break;
         // ---- pets ----
         case PAGE_PETS:
         case PAGE_PET_DEPOT:
         case PAGE_PET_INLAY:
            this.openPets(id);
            return;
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
         case PAGE_BAG:
            if (this.bagScreen == null) {
               this.bagScreen = new BagScreen(this);
            }
            this.requestBag();
            this.showPage(this.bagScreen);
            this.bagScreen.open();
            return;
         case 140:
         case 136:
            if (this.craftScreen == null) {
               this.craftScreen = new CraftScreen(this);
            }
            if (this.inReply && this.page == this.craftScreen) {
               this.craftScreen.openScreen(id);
               this.showPage(this.craftScreen);
            } else {
               this.page = this.craftScreen;
               if (id == 140) {
                  this.craftScreen.requestMenu();
               } else {
                  this.craftScreen.resetPage((byte) 0);
                  this.craftScreen.sendSlot((short) 0);
               }
            }
            return;
         case 170:
            if (this.composeScreen == null) {
               this.composeScreen = new ComposeScreen(this);
            }
            if (this.inReply && this.page == this.composeScreen) {
               this.showPage(this.composeScreen);
               this.composeScreen.open();
            } else {
               this.page = this.composeScreen;
               this.requestBag();
               this.composeScreen.handleStep((short) 2);
            }
            return;
         case 171:
            if (this.gemScreen == null) {
               this.gemScreen = new GemInlayScreen(this);
            }
            if (!(this.inReply && this.page == this.gemScreen)) {
               this.requestBag();
            }
            this.showPage(this.gemScreen);
            this.gemScreen.open();
            return;
         case 172:
            if (this.goalScreen == null) {
               this.goalScreen = new GoalScreen(this);
            }
            if (this.inReply && this.page == this.goalScreen) {
               this.showPage(this.goalScreen);
               this.goalScreen.open();
            } else {
               this.page = this.goalScreen;
               this.goalScreen.selectItem((byte) 0);
            }
            return;
         case 173:
            if (this.awardScreen == null) {
               this.awardScreen = new AwardDialog(this);
            }
            if (this.inReply) {
               this.showPage(this.awardScreen);
               this.awardScreen.open();
            } else {
               this.awardScreen.requestAward();
            }
            return;
         case PAGE_TREASURE:
            if (this.treasureScreen == null) {
               this.treasureScreen = new TreasureBox(this);
            }
            this.showPage(this.treasureScreen);
            this.treasureScreen.open();
            this.setWaiting(WAIT_REQUEST);
            this.connection.send(635, new byte[0]);
            return;
         case PAGE_HANG_START:
            if (this.hangScreen == null) {
               this.hangScreen = new AutoHangScreen(this);
            }
            this.page = this.hangScreen;
            this.hangScreen.onKeyCode(id);
            return;
         case 179:
            if (this.hangScreen == null) {
               this.hangScreen = new AutoHangScreen(this);
            }
            // Shown already (the hang screen asks for it while it runs): nothing to open again.
            if (this.page == this.hangScreen && this.clientContext.screenId == ClientContext.SCREEN_PAGE) {
               return;
            }
            this.showPage(this.hangScreen);
            if (!this.inReply) {
               this.hangScreen.open();
            }
            return;
         // ---- hud ----
         // The main menu (MenuController) and the task wheel (Scene) open these pages:
         //   3 the bag (items; MenuController type 26, Scene action 4), 136/140 CraftScreen
         //   (items), 175 GasScreen (growth); 21 the team (MenuController type 11: only in a
         //   party) and 99 (a screen: type 15) belong to the talk side (social).
         //   0 (type 4), 4-7 (types 27, 28, 29, 25 and Scene action 4: the tabs next to the
         //   bag), 15 (types 31, 37; Scene action 7), 16 (type 6), 30 (type 35),
         //   32 (type 32), 36 (type 36; Scene action 8), 42 (type 10), 45 (type 85), 46 (type
         //   84), 53 (type 77), 149 (type 78), 168 (Scene action 23): no screen of the code shows
         //   these; each opens as a blank page that back closes.
         //   17 (type 5, the friends) and 21 (the team) are social's pages (openSocialPage).
         // The HUD's own pages (780-783) follow.
         case 0:
         case 4:
         case 5:
         case 6:
         case 7:
         case 15:
         case 16:
         case 30:
         case 32:
         case 36:
         case 42:
         case 45:
         case 46:
         case 53:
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
         this.messages.paint(g);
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

   // ---- growth ----
   /**
    * Growth ids the code doesn't show (850-859):
    * 850 the role's growth state (pushed on entering the world and before the reply to 367):
    *     long cultivation, long cultivation cap, long power, byte n, n acupoints (ItemInfo.readFrom),
    *     then the 15 ring slots, each boolean present and a gas record (readGas);
    * 851 the training list: request empty; reply byte n and n entries (TrainingScreen.loadItems);
    * 852 gases that entered or left slots of the gas store (push): byte n, n times byte slot,
    *     boolean present, a gas record when present.
    * Page (and ClientContext screen) ids: 175 GasScreen, 856 the acupoint chart, 857 training.
    */
   public static final int MSG_GROWTH = 850;
   public static final int MSG_TRAINING_LIST = 851;
   public static final int MSG_GAS_BAG = 852;
   /** The open acupoint chart, or null. */
   public AcupointPanel pendingPanel;
   /** The open training list, or null. */
   public TrainingScreen trainingScreen;
   /** The gas screen (page 175); the menu sets its view before opening it. */
   public GasScreen gasScreen;
   /** The gas store (the gas sea; GasScreen's itemData): the role's gases by slot, from 852. */
   public Inventory gasBag = new Inventory();
   /** Owner id of the gas ring shown; 0 for the role's own. */
   public int selectedPlayer;
   /** What the last acupoint detail was asked for: point id, name and offset. */
   public int targetId;
   public String targetText;
   public int targetOffset;

   /**
    * Keeps an acupoint the role opened.
    */
   public final void addItem(ItemInfo info) {
      this.player.items.put(info.idText, info);
   }

   private void openGrowthPage(short id) {
      if (id == 175) {
         this.page = this.gasScreen;
         this.clientContext.setScreen(ClientContext.SCREEN_PAGE, true);
      } else if (id == ClientContext.SCREEN_ACUPOINT) {
         this.pendingPanel = new AcupointPanel(this.clientContext);
         this.clientContext.setScreen(id, true);
         // 367 brings the meridian tabs and the first chart
         this.pendingPanel.requestClose();
      } else {
         this.trainingScreen = new TrainingScreen(this.clientContext, this);
         this.clientContext.setScreen(id, true);
         this.setWaiting(WAIT_REQUEST);
         this.outputBuffer.rewind();
         this.connection.send(MSG_TRAINING_LIST, this.outputBuffer.toByteArray());
      }
   }

   private void growthReply(int id) {
      PacketBuffer in = this.inputBuffer;
      switch (id) {
         case MSG_GROWTH:
            this.player.currentExp = in.readLong();
            this.player.maxExp = in.readLong();
            this.player.power = in.readLong();
            this.player.items.clear();
            for (int n = in.readByte(), i = 0; i < n; i++) {
               ItemInfo info = new ItemInfo();
               info.readFrom(in);
               this.addItem(info);
            }
            for (int i = 0; i < this.player.gridSlots.length; i++) {
               this.player.gridSlots[i] = in.readBoolean() ? readGas(in) : null;
            }
            return;
         case MSG_GAS_BAG:
            for (int n = in.readByte(), i = 0; i < n; i++) {
               byte slot = in.readByte();
               if (in.readBoolean()) {
                  this.gasBag.addItem(readGas(in), slot);
               } else {
                  this.gasBag.markChanged((byte) 5, slot);
               }
            }
            return;
         case MSG_TRAINING_LIST:
            this.setWaiting(WAIT_NONE);
            if (this.trainingScreen != null) {
               this.trainingScreen.loadItems(in, in.readByte(), (byte) 0);
            }
            return;
      }
      if (id >= 406) {
         if (this.trainingScreen == null) {
            this.setWaiting(WAIT_NONE);
         } else if (id == 406) {
            this.trainingScreen.showDetails(in);
         } else if (id == 407) {
            this.trainingScreen.activate(in);
         } else {
            this.trainingScreen.deactivate(in);
         }
      } else if (this.pendingPanel == null) {
         this.setWaiting(WAIT_NONE);
      } else if (id == 364) {
         this.pendingPanel.applyResult();
      } else if (id == 365) {
         this.pendingPanel.requestRefresh();
      } else if (id == 366) {
         this.pendingPanel.showDetail();
      } else {
         this.pendingPanel.load();
      }
   }

   /**
    * A gas (a bag item of tier 5): String name, byte quality, short icon, byte category
    * (ImageLoader.categoryOf), byte level, int exp, int exp of the next level, int gas value.
    */
   private static Position readGas(PacketBuffer in) {
      Position gas = new Position();
      gas.name = in.readString();
      gas.slot = in.readByte();
      gas.power = in.readShort();
      gas.category = in.readByte();
      gas.level = in.readByte();
      gas.x = in.readInt();
      gas.y = in.readInt();
      gas.z = in.readInt();
      gas.amount = 1;
      return gas;
   }
   // ---- pets ----
   /**
    * Pet requests the code doesn't show an id for: 840 the roster (empty; reply i activePetId,
    * i money, b unlocked slots, then per slot the roster entry PetScreen.readPetRoster reads),
    * 841 make a pet the active one or rest it (i petId; reply b ok, ?ok i activePetId, str msg),
    * 842 a pet's battle skills (i petId; reply PetScreen.readSkillSlots), 843 rebirth (i petId;
    * reply b ok, ?ok {i growth, i bonus, b quality, b rebirth level}, str msg), 844 rename
    * (i petId, str name; reply b ok, ?ok {i petId, str name}, str msg). Release answers the
    * confirm box 397 with the same id (i petId; reply b ok, str msg), as the other confirm codes
    * are their requests' ids.
    */
   public static final int MSG_PET_ROSTER = 840;
   public static final int MSG_PET_ACTIVE = 841;
   public static final int MSG_PET_SKILLS = 842;
   public static final int MSG_PET_REBIRTH = 843;
   public static final int MSG_PET_RENAME = 844;
   public static final int MSG_PET_RELEASE = 397;
   /** Pages: the pet roster (127, the tutorial's pet branch), the pet depot, the skill inlay of
    * the active pet. */
   public static final short PAGE_PETS = 127;
   public static final short PAGE_PET_DEPOT = 181;
   public static final short PAGE_PET_INLAY = 182;
   /** The open pet screen, or null. */
   public PetScreen petScreen;
   /** The pet a rename or release is for. */
   public int targetPetId;
   /** The rows of the pet skill panel: skill ids (-1 none) and icon ids. */
   public int[] skillPanelIds;
   public short[] skillPanelIcons;
   /** The skill whose details were asked for last, and the details' first page. */
   public int detailSkillId;
   public String detailSkillName;
   public byte detailPage;

   /** The skill inlay opens when the roster is in. */
   private boolean petInlayNext;

   /**
    * A new pet screen for page id; the roster and the depot show once their replies are in.
    */
   private void openPets(short id) {
      this.petScreen = new PetScreen(this.clientContext, this);
      if (id == PAGE_PET_DEPOT) {
         this.petScreen.sendPetRequest();
      } else {
         // The inlay needs the roster (it works on the roster's pet); it opens once that is in.
         this.petInlayNext = id == PAGE_PET_INLAY;
         // Feeding and the inlay pick from the bag: it is asked for first (its reply comes
         // before the roster's).
         this.requestBag();
         this.setWaiting(WAIT_REQUEST);
         this.outputBuffer.reset();
         this.connection.send(MSG_PET_ROSTER, this.outputBuffer.toByteArray());
      }
   }

   private void petRequest(int id, int petId) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.reset();
      this.outputBuffer.writeInt(petId);
      this.connection.send(id, this.outputBuffer.toByteArray());
   }

   /** Makes the pet the active one, or rests it when it is. */
   public final void toggleActivePet(int petId) {
      this.petRequest(MSG_PET_ACTIVE, petId);
   }

   /** Asks for the pet's battle skills (the battle settings screen). */
   public final void requestSkillSetup(int petId) {
      this.petRequest(MSG_PET_SKILLS, petId);
   }

   public final void requestRebirth(int petId) {
      this.petRequest(MSG_PET_REBIRTH, petId);
   }

   /** The confirm of box 397. */
   public final void releasePet() {
      this.petRequest(MSG_PET_RELEASE, this.targetPetId);
   }

   /** The name typed in the pet rename form. */
   public final void renamePet(String name) {
      this.setWaiting(WAIT_REQUEST);
      this.outputBuffer.reset();
      this.outputBuffer.writeInt(this.targetPetId);
      this.outputBuffer.writeString(name);
      this.connection.send(MSG_PET_RENAME, this.outputBuffer.toByteArray());
   }

   /**
    * The pet skill panel: one row per skill of skillPanelIds, with its icon.
    */
   public final Stage createSkillPanel() {
      Stage panel = new Stage();
      panel.load("/data/ui/commList2.bin");
      MenuTable table = (MenuTable) panel.getElement((byte) 0);
      int n = this.skillPanelIds == null ? 0 : this.skillPanelIds.length;
      Image[][] icons = new Image[n][table.getColumnCount()];
      String[][] texts = new String[n][table.getColumnCount()];
      for (int i = 0; i < n; i++) {
         icons[i][0] = (Image) imageCache.get(String.valueOf(this.skillPanelIcons[i]));
         texts[i][0] = "";
      }
      table.setRowsFromText(icons, texts, null, null);
      table.setSelectedRow((byte) 0);
      table.updateSelection();
      panel.layout();
      return panel;
   }

   /**
    * The replies to the pet screens' requests.
    */
   private void petReply(int id) {
      PetScreen pets = this.petScreen;
      PacketBuffer in = this.inputBuffer;
      if (pets == null) {
         this.setWaiting(WAIT_DONE);
         return;
      }
      switch (id) {
         case MSG_PET_ROSTER:
            this.setWaiting(WAIT_DONE);
            this.player.activePetId = in.readInt();
            this.player.money = in.readInt();
            if (pets.petIds != null) {
               pets.dispose();
            }
            pets.initArrays();
            pets.petCount = in.readByte();
            pets.readPetRoster(in, pets.petCount);
            this.clientContext.setScreen(ClientContext.SCREEN_PETS, true);
            if (this.petInlayNext) {
               this.petInlayNext = false;
               pets.openItemPicker();
            }
            return;
         case MSG_PET_ACTIVE:
            this.setWaiting(WAIT_DONE);
            if (in.readByte() == 1) {
               this.player.activePetId = in.readInt();
               pets.refreshInfo();
            }
            this.messages.addInfo(in.readString());
            return;
         case MSG_PET_SKILLS:
            pets.readSkillSlots(in);
            return;
         case MSG_PET_REBIRTH:
            this.setWaiting(WAIT_DONE);
            if (in.readByte() == 1) {
               pets.readPetStats(in);
            }
            this.messages.addInfo(in.readString());
            return;
         case MSG_PET_RENAME:
            this.setWaiting(WAIT_DONE);
            if (in.readByte() == 1) {
               int petId = in.readInt();
               String name = in.readString();
               for (int i = 0; pets.petIds != null && i < pets.petIds.length; i++) {
                  if (pets.petIds[i] == petId) {
                     pets.petNames[i] = name;
                  }
               }
            }
            this.messages.addInfo(in.readString());
            return;
         case MSG_PET_RELEASE:
            this.setWaiting(WAIT_DONE);
            boolean released = in.readByte() == 1;
            this.messages.addInfo(in.readString());
            if (released) {
               // The roster again, without the pet.
               this.setWaiting(WAIT_REQUEST);
               this.outputBuffer.reset();
               this.connection.send(MSG_PET_ROSTER, this.outputBuffer.toByteArray());
            }
            return;
         case 395:
            pets.readPetProfile(in);
            return;
         case 398:
            pets.readPetHint();
            return;
         case 413:
            pets.readSkillSubmit(in);
            return;
         case 414:
            pets.readOpResult(in);
            return;
         case 415:
            pets.readPetStatus(in);
            return;
         case 416:
            pets.readTrainResult(in);
            return;
         case 447:
            pets.readSlotsInfo(in);
            pets.openDepot();
            this.clientContext.depotMode = 0;
            this.clientContext.setScreen(ClientContext.SCREEN_PET_DEPOT, true);
            return;
         case 448:
            pets.readSkillInfo(in);
            return;
         case 449:
            pets.readExpandResult(in);
            return;
         case 483:
            pets.readPetDetail(in);
            return;
      }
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
   /** Push: the role's gold (long), after the tutorial record and after a top-eight bet. */
   public static final int MSG_GOLD = 819;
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

   // ---- items ----
   /** The bag: request empty; reply (and push after the server changes the bag) a bag record. */
   public static final int MSG_BAG = 820;
   /** Item details: request byte source, byte kind, int index; reply see itemInfoArrived. */
   public static final int MSG_ITEM_INFO = 821;
   /** A bag item used, equipped, sold or dropped: request byte action, byte slot; reply bool, String. */
   public static final int MSG_ITEM_ACTION = 822;
   /** An award code typed in the form: request String; reply bool ok, String message. */
   public static final int MSG_AWARD_CODE = 823;
   /** Page ids of the item screens that the code doesn't name. */
   public static final short PAGE_BAG = 3;
   public static final short PAGE_HANG_START = 131;
   public static final short PAGE_TREASURE = 176;
   /** The screen shown while an auto-hang request is out: the hang page itself. */
   public static final short cmdPrepare = ClientContext.SCREEN_PAGE;
   /** Shown before some auto-hang messages; empty shows nothing. */
   public static String errorText = "";
   public Inventory bag = new Inventory();
   public BagScreen bagScreen;
   public CraftScreen craftScreen;
   public ComposeScreen composeScreen;
   public GemInlayScreen gemScreen;
   public GoalScreen goalScreen;
   public AwardDialog awardScreen;
   public TreasureBox treasureScreen;
   public AutoHangScreen hangScreen;
   /** Auto-hang runs. */
   public boolean hanging;
   /** An award countdown runs (AwardDialog.paintCountdown). */
   public boolean awaitingAward;
   /** The item whose details were asked for last, as the screen that asked copied it. */
   public String selectedItemName;
   public int selectedItemId;
   public short selectedLevel;
   public boolean selectedHidden;
   public byte selectedSlot;
   public short selectedItemCount;
   /** A page's reply is being dispatched: a page it opens is that reply's view. */
   private boolean inReply;

   /**
    * Makes screen the page and shows it.
    */
   final void showPage(BaseScreen screen) {
      this.page = screen;
      this.clientContext.setScreen(ClientContext.SCREEN_PAGE, true);
   }

   /**
    * Asks for the bag; the reply refills bag.
    */
   public final void requestBag() {
      this.connection.send(MSG_BAG, new byte[0]);
   }

   /**
    * Reads one item record (ITEM, layout at the top of the stand-in's GameServer):
    * byte tier, short icon, String name, byte category, byte quality, short count, short level,
    * byte bonus, [tier 5: int x, int y, int z], [extended: byte flags].
    */
   public final ItemEntry readItem(boolean extended) {
      PacketBuffer in = this.inputBuffer;
      byte tier = in.readByte();
      ItemEntry item;
      switch (tier) {
         case 0:
            item = new ItemData();
            break;
         case 1:
            item = new DefaultState();
            break;
         case 2:
            item = new FixedSprite();
            break;
         case 3:
            item = new ListItem();
            break;
         case 5:
            item = new Position();
            break;
         default:
            item = new ItemEntry();
            item.tier = tier;
            break;
      }
      item.power = in.readShort();
      item.name = in.readString();
      item.category = in.readByte();
      item.slot = in.readByte();
      item.cost = in.readShort();
      item.level = in.readShort();
      item.bonus = in.readByte();
      if (tier == 5) {
         Position gas = (Position) item;
         gas.x = in.readInt();
         gas.y = in.readInt();
         gas.z = in.readInt();
      }
      if (extended) {
         byte flags = in.readByte();
         item.hidden = (flags & 1) != 0;
         item.locked = (flags & 2) != 0;
         item.equipped = (flags & 4) != 0;
         item.enabled = (flags & 8) == 0;
         item.favorite = (flags & 16) != 0;
      }
      return item;
   }

   /**
    * Asks for an item's details; the reply shows them in the detail panel. source 0: index is a
    * bag slot (kind is the list it was picked from); source 4: index is the item's id, kind its
    * tier.
    */
   public final void requestItemInfo(byte source, byte kind, int index) {
      if (source == 0 && index >= 0 && index < Inventory.SIZE && this.bag.entries[index] != null) {
         this.selectItem(this.bag.entries[index]);
      }
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(source);
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeInt(index);
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_ITEM_INFO, this.outputBuffer.toByteArray());
   }

   /**
    * The details of an item that isn't in the bag (a recipe's material, a reward).
    */
   public final void showItemDetail(ItemEntry item) {
      if (item == null) {
         return;
      }
      this.selectItem(item);
      this.requestItemInfo((byte) 4, item.tier, item.power);
   }

   private void selectItem(ItemEntry item) {
      this.selectedItemName = item.getDisplayName();
      this.selectedItemId = item.power;
      this.selectedLevel = item.level;
      this.selectedHidden = item.hidden;
      this.selectedSlot = item.slot;
      this.selectedItemCount = item.cost;
   }

   /**
    * Reply MSG_ITEM_INFO: bool ok; ok: byte n, n times (String line, byte colour index); else
    * String message. The selected item heads the lines.
    */
   private void itemInfoArrived() {
      // ---- growth: a gas's details, asked from the gas screen, which keeps what heads them
      if (this.page == this.gasScreen && this.clientContext.screenId == ClientContext.SCREEN_PAGE) {
         this.gasScreen.refreshResult();
         return;
      }
      this.setWaiting(WAIT_DONE);
      PacketBuffer in = this.inputBuffer;
      if (!in.readBoolean()) {
         this.messages.addInfo(in.readString());
         return;
      }
      this.detailLines.removeAllElements();
      this.detailColors.removeAllElements();
      this.addDetailLine(this.selectedItemName, game.data.GameConstants.colorPalette[this.selectedSlot]);
      if (this.selectedLevel > 0) {
         this.addDetailLine("需要等级:" + this.selectedLevel, Colors.WHITE);
      }
      if (this.selectedItemCount > 1) {
         this.addDetailLine("数量:" + this.selectedItemCount, Colors.WHITE);
      }
      byte n = in.readByte();
      for (int i = 0; i < n; i++) {
         String line = in.readString();
         this.addDetailLine(line, game.data.GameConstants.colorPalette[in.readByte()]);
      }
      this.detailIcon = (short) this.selectedItemId;
      this.loadIcon((byte) 0, this.detailIcon);
      this.clientContext.setScreen(ClientContext.SCREEN_DETAIL, true);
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
   /** 2 while the function menu came up over the main menu, where its back returns. */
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
            // its back goes to the main menu only when it came up over it (Animator)
            this.lastAction = (byte) (this.clientContext.screenId == ClientContext.SCREEN_MENU ? 2 : 0);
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

   // ---- social ----
   /** Chat: byte channel (GameInputForm's: Catalog.channelNames; 1 private), String text, String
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
   /** The market search form (GameInputForm mode 9): name, lowest level, highest level, quality,
    * category, sub-category, item, detail ("-1" levels: any); the chosen indexes (category,
    * sub-category, item, detail, quality); usable only. */
   public String[] fieldValues = new String[]{"", "-1", "-1", "", "", "", "", ""};
   public byte[] optionValues = new byte[5];
   public boolean isPublic;
   /** The sale form (GameInputForm mode 15; MessageScreen's options): start gold, start silver, 0,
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
      // the role screen shows the chosen role's look on the player again (leaving it let go of
      // avatarView)
      this.avatarView = this.player;
      this.messages.clearAll();
      this.menus = null;
      this.quickSlots = new ResourceSlots(this);
      // ---- quest: the task wheel's entries were the role's (the next role's are pushed anew)
      this.tasks.reset();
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
    * Uses (0), equips or takes off (1), sells (2) or drops (3) the item in a bag slot.
    */
   public final void sendItemAction(byte action, byte slot) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(action);
      this.outputBuffer.writeByte(slot);
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_ITEM_ACTION, this.outputBuffer.toByteArray());
   }

   /**
    * Sends an award code typed in the input form (mode 30) for the server to check.
    */
   public final void sendAwardCode(String code) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeString(code);
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_AWARD_CODE, this.outputBuffer.toByteArray());
   }

   /**
    * The role's status in the detail panel: name, level, HP, MP and experience.
    */
   private void showStatusPage() {
      PlayerCharacter role = this.player;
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
               ClientContext.formationFromMenu = false;
               ClientContext.formationToWorld = true;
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
    * Searches the market with the search form's values (GameInputForm mode 9); the reply shows the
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
    * Bids bid (in silver) on the goods the market page has selected (GameInputForm mode 28).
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
    * Registers the guest account (GameInputForm mode 16): account, password, role name, referrer.
    */
   public final void register(String account, String password, String roleName, String referrer, String extra) {
      this.sendAccount((byte) 0, account, password);
      this.outputBuffer.writeString(roleName);
      this.outputBuffer.writeString(referrer);
      this.outputBuffer.writeString(extra);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Sets the advanced password (GameInputForm mode 17).
    */
   public final void setPassword(String password, String old) {
      this.sendAccount((byte) 1, password, old);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Binds a weibo account (GameInputForm mode 33).
    */
   public final void bindWeibo(String user, String password) {
      this.sendAccount((byte) 2, user, password);
      this.connection.send(MSG_ACCOUNT, this.outputBuffer.toByteArray());
   }

   /**
    * Sends a typed answer (GameInputForm mode 32).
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

   // ---- cross ----
   /** Counters the tutorial checks: its branch 8 runs only while counts[0] is 0. Nothing fills
    * them yet. */
   public int[] counts = new int[1];
   /** The state of the task page 40 shows, for the tutorial: 2 a task to take, 0 a task to hand
    * in. Nothing sets it yet. */
   public byte loginState = 0;
   /** A battle's view, null for none: no screen of the code shows a battle, so nothing sets it
    * yet (Scene's task action 27 hands it event 18). */
   public BaseScreen battle;

   /**
    * The first bag item of category kind, or null.
    */
   public final ItemEntry findItem(int kind) {
      ItemEntry[] items = this.bag.entries;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null && items[i].category == kind) {
            return items[i];
         }
      }
      return null;
   }

   /**
    * The role p is the one the world follows again and stands where it is (after a walk the
    * tutorial sent it on).
    */
   public final void applyPlayer(PlayerCharacter p) {
      if (this.scene.player == null) {
         return;
      }
      this.scene.player = p;
      if (p.step == 0) {
         p.moveStep((byte) 0, p.direction);
      }
   }

   /**
    * Uses the bag item whose id (ItemEntry.power) is itemId; nothing when the bag has none.
    */
   public final void useItem(int itemId) {
      ItemEntry[] items = this.bag.entries;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null && items[i].power == itemId) {
            this.sendItemAction((byte) 0, (byte) i);
            return;
         }
      }
   }

   /*
    * The answers to the server's prompts (ButtonItem codes, MessageScreen.handleKey) whose screens
    * the first commit doesn't have. Each goes out on the prompt's own code as its message id, as
    * the guild's (98, 102...), the family's (372, 374...), the pet release (397) and the settings
    * (560) answers do; the server answers with a notice (751). The fields below are a prompt's
    * context, which the push that queues the prompt sets (no push of this build sets them).
    */
   /** Push: an item a team roll is for (ITEM, readItem(false)); roll prompt 72 follows. */
   public static final int MSG_ROLL_ITEM = 930;
   /** Items whose roll prompt (72) has not shown yet, oldest first (DisplayQueue takes them). */
   public Vector pendingItems = new Vector();
   /** The item the roll prompt shown (72) is for. */
   public ItemEntry currentItem;
   /** Prompt 200: 0 shows OK and back, 1 OK only, other values nothing. */
   public byte stageState;
   /** Prompts 38 and 81: the player and the entry they are about. */
   public int pendingTarget;
   public int pendingIndex;
   /** Prompt 40: the slot ids of the list, by ClientContext.cursor. */
   public int[] slotIds = new int[0];
   /** Prompt 48: the list's records (InfoRecord), by ClientContext.cursor. */
   public Vector infoList = new Vector();
   /** Prompt 192: the page its OK opens. */
   public int pendingPageId;
   /** Prompt 265: whose list its OK asks for. */
   public int listTargetId;
   /** Prompt 446: the recruitment it accepts. */
   public int recruitId;
   /** Prompt 452: the player it is about. */
   public int friendNo;
   /** Prompt 490: the id of the empty request its OK sends. */
   public int packet;
   /** Prompt 491: the code of the guild it asks the role to join (not the role's own). */
   public String guildCode = "";
   /** Prompt 634: the shop it buys from. */
   public int shopId;

   /**
    * Push MSG_ROLL_ITEM: the item waits for its roll prompt; its icon is loaded meanwhile.
    */
   private void rollItemArrived() {
      ItemEntry item = this.readItem(false);
      this.loadIcon((byte) 0, item.power);
      this.pendingItems.addElement(item);
   }

   /** Sends the answer written in outputBuffer on the prompt's code. */
   private void sendAnswer(int code) {
      this.connection.send(code, this.outputBuffer.toByteArray());
   }

   private void startAnswer(boolean accept) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeBoolean(accept);
   }

   /**
    * Prompt 13: int id, byte kind, int value and the choice (the prompt's param3, 2 for back).
    */
   public final void openTarget(int id, byte kind, int value, byte answer) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeInt(value);
      this.outputBuffer.writeByte(answer);
      this.sendAnswer(13);
   }

   /**
    * Prompt 38 (OK): int player, int entry, byte answer.
    */
   public final void startTrade(int target, int index, byte answer) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(target);
      this.outputBuffer.writeInt(index);
      this.outputBuffer.writeByte(answer);
      this.sendAnswer(38);
   }

   /**
    * Prompt 40 (OK): int slot id, byte answer.
    */
   public final void selectSlot(int slotId, byte answer) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(slotId);
      this.outputBuffer.writeByte(answer);
      this.sendAnswer(40);
   }

   /**
    * Prompt 48 (OK on a record of type 0): bool accept, String the record's title.
    */
   public final void sendReply(boolean accept, String title) {
      this.startAnswer(accept);
      this.outputBuffer.writeString(title == null ? "" : title);
      this.sendAnswer(48);
   }

   /**
    * Prompt 52 (OK): byte answer.
    */
   public final void sendCode(byte answer) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(answer);
      this.sendAnswer(52);
   }

   /**
    * Roll prompt 72: int roll id, bool pass (false: need).
    */
   public final void useItem(int rollId, boolean pass) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(rollId);
      this.outputBuffer.writeBoolean(pass);
      this.sendAnswer(72);
   }

   /**
    * Prompt 81 (OK): int entry, byte answer.
    */
   public final void openTradeList(int index, byte answer) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(index);
      this.outputBuffer.writeByte(answer);
      this.sendAnswer(81);
   }

   /**
    * Prompt 86 (OK): empty.
    */
   public final void clearAll() {
      this.outputBuffer.rewind();
      this.sendAnswer(86);
   }

   /**
    * Prompt 114: bool flag, int id, bool accept.
    */
   public final void sendPrivate(boolean flag, int id, boolean accept) {
      this.startAnswer(flag);
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeBoolean(accept);
      this.sendAnswer(114);
   }

   /**
    * Request 181: int id (prompt 181's OK sends -1; the main menu's command 90 the target's id).
    */
   public final void setRank(int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.sendAnswer(181);
   }

   /**
    * Prompt 194: byte answer (1 OK, 0 refused), int id.
    */
   public final void respond(byte answer, int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(answer);
      this.outputBuffer.writeInt(id);
      this.sendAnswer(194);
   }

   /**
    * Prompt 200 (OK in stage 0): int id of the thing whose detail was asked last.
    */
   public final void showDetail(int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.sendAnswer(200);
   }

   /**
    * Prompt 201: bool accept, int id.
    */
   public final void sendDelete(boolean accept, int id) {
      this.startAnswer(accept);
      this.outputBuffer.writeInt(id);
      this.sendAnswer(201);
   }

   /**
    * Prompt 265 (OK): int id, bool flag.
    */
   public final void requestList(int id, boolean flag) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.outputBuffer.writeBoolean(flag);
      this.sendAnswer(265);
   }

   /**
    * Prompt 318 (OK): int id (the prompt's param1).
    */
   public final void sendSkill(int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.sendAnswer(318);
   }

   /**
    * Prompt 333 (OK): bool accept.
    */
   public final void sendHeal(boolean accept) {
      this.startAnswer(accept);
      this.sendAnswer(333);
   }

   /**
    * Prompt 368 (OK): bool accept.
    */
   public final void sendCancel(boolean accept) {
      this.startAnswer(accept);
      this.sendAnswer(368);
   }

   /**
    * Prompt 446 (OK): int recruitment id.
    */
   public final void sendRecruit(int id) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeInt(id);
      this.sendAnswer(446);
   }

   /**
    * Prompt 452: bool flag, bool accept, int player.
    */
   public final void sendPlayerOp(boolean flag, boolean accept, int id) {
      this.startAnswer(flag);
      this.outputBuffer.writeBoolean(accept);
      this.outputBuffer.writeInt(id);
      this.sendAnswer(452);
   }

   /**
    * Prompt 491 (agree): bool accept, String the guild's code.
    */
   public final void sendJoin(boolean accept, String code) {
      this.startAnswer(accept);
      this.outputBuffer.writeString(code == null ? "" : code);
      this.sendAnswer(491);
   }

   /**
    * Prompt 499 (OK): empty.
    */
   public final void sendGuildCheck() {
      this.outputBuffer.rewind();
      this.sendAnswer(499);
   }

   /**
    * Prompt 584: byte 1 bound, 0 not bound.
    */
   public final void setNotice(byte bound) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeByte(bound);
      this.sendAnswer(584);
   }

   /**
    * Prompt 634 (OK): bool true, int shop, int id.
    */
   public final void sendBuy(int shop, int id) {
      this.startAnswer(true);
      this.outputBuffer.writeInt(shop);
      this.outputBuffer.writeInt(id);
      this.sendAnswer(634);
   }

   /**
    * Prompt 634 (back): bool false, byte kind, byte index, int id.
    */
   public final void sendTrade(byte kind, byte index, int id) {
      this.startAnswer(false);
      this.outputBuffer.writeByte(kind);
      this.outputBuffer.writeByte(index);
      this.outputBuffer.writeInt(id);
      this.sendAnswer(634);
   }

   /**
    * Request (no reply): a main menu entry the client has no screen for (MenuController): short
    * type id, int target id (-1 none), byte target kind (Entity.mode: 2 NPC, 3 player, 8 pet; -1
    * none), String target name ("" none). The server carries it out and says what it did with a
    * notice (MSG_NOTICE), which ends the wait.
    */
   public static final int MSG_MENU_COMMAND = 910;

   /**
    * Asks the server to carry out main menu entry typeId on the target (the selected character,
    * or on the chat panel the chosen line's sender).
    */
   public final void sendMenuCommand(short typeId, int targetId, byte targetKind, String name) {
      this.outputBuffer.rewind();
      this.outputBuffer.writeShort(typeId);
      this.outputBuffer.writeInt(targetId);
      this.outputBuffer.writeByte(targetKind);
      this.outputBuffer.writeString(name == null ? "" : name);
      this.setWaiting(WAIT_REQUEST);
      this.connection.send(MSG_MENU_COMMAND, this.outputBuffer.toByteArray());
   }
}
