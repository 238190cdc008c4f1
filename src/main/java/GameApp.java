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
            this.awardScreen.onResponse(id);
            this.awardScreen.onResponseError(id);
            this.inReply = false;
            return;
      }
      // The current page's request: its data first, then what it shows.
      if (this.page != null) {
         this.inReply = true;
         this.page.onResponse(id);
         if (this.page != null) {
            this.page.onResponseError(id);
         }
         this.inReply = false;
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
            if (this.craftScreen2 == null) {
               this.craftScreen2 = new CraftScreen2(this);
            }
            if (this.inReply && this.page == this.craftScreen2) {
               this.showPage(this.craftScreen2);
               this.craftScreen2.open();
            } else {
               this.page = this.craftScreen2;
               this.requestBag();
               this.craftScreen2.handleStep((short) 2);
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
   public CraftScreen2 craftScreen2;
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
   private void showPage(BaseScreen screen) {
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
}
