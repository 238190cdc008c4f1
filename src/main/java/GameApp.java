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
      this.player = (PoolType3) ResourceCache.obtainObject((byte) 3);
      this.avatarView = this.player;
      this.scene = new MapScene();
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
      PoolType3 p = this.player;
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
      PoolType3 p = this.player;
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
}
