import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import game.data.GameConstants;

/**
 * The in-game canvas: it runs the frame loop, takes the keys and touches, keeps the screen state
 * (which view is shown, the open menu and stage) and draws the shared pieces (detail panel, item
 * cells, tips, the loading box).
 */
public final class ClientContext extends GameCanvas implements Runnable {
   /** The world view. */
   public static final short SCREEN_WORLD = 10;
   /** The detail panel: GameApp's detail lines over the screen that opened it. */
   public static final short SCREEN_DETAIL = 19;
   /** A feature page: GameApp.page. */
   public static final short SCREEN_PAGE = 1;
   /** Closes the page: back to the world view. */
   public static final short SCREEN_CANCEL = 18;
   public GameApp game;
   private Graphics graphics;
   /** The key waiting for the frame loop; -1000 means none. */
   private volatile int key = -1000;
   private volatile boolean running = true;
   public short screenId = SCREEN_WORLD;
   public short previousScreen = SCREEN_WORLD;
   /** The popup menu that takes the keys, or null. */
   public MenuList currentMenu;
   /** The popup stage that takes the keys, or null. */
   public Stage currentStage;
   /** The screen a page's confirm goes to. */
   public short confirmId = SCREEN_WORLD;
   /** First line of the detail panel shown. */
   public static int infoScroll = 0;
   /** The detail panel has lines to show. */
   public boolean infoVisible = false;
   /** Non-zero when deleting a role needs the security password first. */
   public byte securityMode = 0;
   /** The role screen's art is loaded. */
   public static boolean screenLoaded = false;
   /** Per-slot value of a multiple-selection item grid; -1 marks a slot that can't be chosen. */
   public byte[] itemCounts2;
   private Alert alert;
   /** A native form is being opened. */
   public boolean inputOpen = false;
   // ---- pets ----
   /** The pet screen (GameApp.petScreen): roster, details, battle skills, inlay; and the pet depot. */
   public static final short SCREEN_PETS = 180;
   public static final short SCREEN_PET_DEPOT = 181;
   /** The pet skill panel: a second stage over the pet screen, or null. */
   public Stage skillPanel;
   /** The pet depot: 0 browsing, 1 asking to confirm the expansion. */
   public byte depotMode = 0;

   public ClientContext() {
      super(false);
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      SoftKeyBar.getInstance().setListener(this);
      this.game = new GameApp(this);
      new Thread(this).start();
   }

   public final void keyPressed(int keyCode) {
      this.key = keyCode;
      this.heldKey = keyCode;
   }

   /**
    * -1000 (from a screen) drops a key that is still held.
    */
   public final void keyReleased(int keyCode) {
      if (keyCode == -1000) {
         this.key = -1000;
      }
      if (keyCode == -1000 || keyCode == this.heldKey) {
         this.heldKey = -1000;
      }
   }

   protected final void pointerPressed(int x, int y) {
      // ---- hud: the touch key pad over the world view
      if (this.screenId == SCREEN_WORLD && SoftKeyBar.getInstance().pointerPressed(x, y)) {
         return;
      }
      Input.pressX = x;
      Input.pressY = y;
      Input.dragging = false;
   }

   protected final void pointerReleased(int x, int y) {
      // ---- hud
      if (SoftKeyBar.getInstance().handleCancel()) {
         return;
      }
      Input.pointerX = x;
      Input.pointerY = y;
      Input.reset();
      Input.dragging = true;
   }

   /**
    * The frame loop, about 100 ms a frame: replies and logic, one key, then the paint.
    */
   public final void run() {
      while (this.running) {
         long start = ImageLoader.now();
         GameApp.frameCounter++;
         try {
            this.game.update();
            int k = this.key;
            if (k == -1000 && Input.hasTouch()) {
               k = this.game.pollPointer();
            }
            if (k != -1000) {
               this.key = -1000;
               this.game.handleKey(k);
            }
            Input.resetAll();
            if (this.isShown()) {
               // The boxes and frames UiPainter draws through UiImages go to this canvas.
               UiImages.getInstance().setGraphics(this.graphics);
               this.graphics.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
               this.graphics.setFont(GameUiHelper.smallFont);
               this.game.paint(this.graphics);
               this.flushGraphics();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         long elapsed = ImageLoader.now() - start;
         try {
            if (elapsed < 100) {
               synchronized (this) {
                  this.wait(100 - elapsed);
               }
            } else {
               Thread.yield();
            }
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Ends the frame loop.
    */
   public final void stop() {
      this.running = false;
   }

   /**
    * Shows screen id; remember keeps the current one for goBack.
    */
   public final void setScreen(short id, boolean remember) {
      if (id == SCREEN_CANCEL) {
         this.game.page = null;
         // the page's popup stage and menu close with it
         this.currentStage = null;
         this.currentMenu = null;
         id = SCREEN_WORLD;
      }
      // a guild or family screen's own stage and menu go with it
      if (this.isListScreen(this.screenId) && !this.isListScreen(id)) {
         this.currentStage = null;
         this.currentMenu = null;
      }
      if (remember && id != this.screenId) {
         this.previousScreen = this.screenId;
      }
      this.screenId = id;
      if (id == SCREEN_DETAIL) {
         infoScroll = 0;
         this.infoVisible = true;
      }
   }

   /**
    * Back to the screen shown before the current one.
    */
   public final void goBack() {
      this.setScreen(this.previousScreen, false);
   }

   /**
    * Shows page id (a feature screen), asking the server for its content where it needs some.
    */
   public final void requestPage(short id) {
      this.game.openPage(id);
   }

   /**
    * True while a request waits for its reply: keys are dropped meanwhile.
    */
   public final boolean isBusy() {
      return this.game.waitState == GameApp.WAIT_REQUEST;
   }

   /**
    * Draws the loading box while a request waits; true when it did, so the caller skips its own
    * paint.
    */
   public final boolean paintOverlay(Graphics g) {
      if (!this.isBusy()) {
         return false;
      }
      UiPainter.drawMessage3(g, "读取中...", null, null);
      return true;
   }

   /**
    * Paints the current screen.
    */
   final void paintScreen(Graphics g) {
      // the task prompt (quest) is drawn over the world view
      switch (this.screenId == SCREEN_TASK ? SCREEN_WORLD : this.screenId) {
         case SCREEN_WORLD:
            this.paintWorld(g);
            break;
         case SCREEN_NPC:
            this.paintWorld(g);
            this.paintNpcDialog(g);
            break;
         case SCREEN_PAGE:
            // ---- items: the award dialog is a box over the world view
            if (this.game.page != null && this.game.page == this.game.awardScreen) {
               this.paintWorld(g);
            }
            if (this.game.page != null) {
               this.game.page.paint(g);
            }
            break;
         case SCREEN_DETAIL:
            this.paintDetail(g);
            break;
         // ---- growth ----
         case SCREEN_ACUPOINT:
            if (this.game.pendingPanel != null) {
               this.game.pendingPanel.paint(g);
            }
            break;
         case SCREEN_TRAINING:
            if (this.game.trainingScreen != null) {
               this.game.trainingScreen.paint(g);
            }
            break;
         // ---- pets ---- (the pet screens paint their own menu and stage)
         case SCREEN_PETS:
            this.game.petScreen.renderState(g);
            this.paintOverlay(g);
            return;
         case SCREEN_PET_DEPOT:
            this.game.petScreen.renderDepot(g);
            if (this.infoVisible) {
               this.game.petScreen.render(g);
            }
            this.paintOverlay(g);
            return;
         case SCREEN_GUILD:
         case SCREEN_GUILD_CREATE:
         case SCREEN_GUILD_INFO:
         case SCREEN_GUILD_BUILD:
         case SCREEN_FAMILY:
         case SCREEN_FAMILY_CREATE:
         case SCREEN_FAMILY_BUILD:
         case SCREEN_FAMILY_SKILLS:
         case SCREEN_FAMILY_FORMATION:
            // these screens paint their own stage and menus
            this.paintListScreen(g);
            this.paintOverlay(g);
            return;
      }
      // ---- quest: the task wheel (only over the world view)
      this.game.tasks.paintWheel(g);
      // ---- social
      this.paintSocial(g);
      // A page paints its own popup stage (only where its state shows it); the detail panel
      // covers it.
      if (this.currentStage != null && this.screenId != SCREEN_PAGE && this.screenId != SCREEN_DETAIL) {
         this.currentStage.paint(g);
      }
      if (this.currentMenu != null) {
         this.currentMenu.paint(g);
      }
      // ---- quest ----
      if (this.screenId == SCREEN_TASK) {
         this.game.tasks.paintStar(g);
      }
      this.paintAward(g);
      // ---- hud
      this.paintHud(g);
      this.paintOverlay(g);
   }

   /**
    * Hands a key to the current screen.
    */
   final void handleScreenKey(int k) {
      if (this.isBusy()) {
         return;
      }
      // ---- quest: the star key on the world view lists the task notifications
      if (k == 42 && this.isIdle()) {
         this.setScreen(SCREEN_TASK, true);
         this.game.tasks.openChoice();
         return;
      }
      // ---- hud
      if (this.hudKey(k)) {
         return;
      }
      // ---- social
      if (this.socialKey(k)) {
         return;
      }
      switch (this.screenId) {
         case SCREEN_WORLD:
            this.worldKey(k);
            break;
         case SCREEN_NPC:
            this.npcDialogKey(k);
            break;
         case SCREEN_PAGE:
            if (this.game.page != null) {
               this.game.page.onKey(k);
            }
            break;
         // ---- quest ----
         case SCREEN_TASK:
            this.game.tasks.onKey(k);
            break;
         case SCREEN_DETAIL:
            this.detailKey(k);
            break;
         // ---- growth ----
         case SCREEN_ACUPOINT:
            if (this.game.pendingPanel != null) {
               this.game.pendingPanel.handleKey(k);
            }
            break;
         case SCREEN_TRAINING:
            if (this.game.trainingScreen != null) {
               this.game.trainingScreen.onKey(k);
            }
            break;
         // ---- pets ----
         case SCREEN_PETS:
            this.game.petScreen.onKey(k);
            break;
         case SCREEN_PET_DEPOT:
            this.game.petScreen.onDepotKey(k);
            break;
         case SCREEN_GUILD:
         case SCREEN_GUILD_CREATE:
         case SCREEN_GUILD_INFO:
         case SCREEN_GUILD_BUILD:
         case SCREEN_FAMILY:
         case SCREEN_FAMILY_CREATE:
         case SCREEN_FAMILY_BUILD:
         case SCREEN_FAMILY_SKILLS:
         case SCREEN_FAMILY_FORMATION:
            this.listScreenKey(k);
            break;
      }
   }

   /**
    * A touch on the current screen, as a key code.
    */
   final int pollScreenPointer() {
      // ---- hud
      int hud = this.hudPointer();
      if (hud != -1000) {
         return hud;
      }
      // ---- social
      int social = this.socialPointer();
      if (social != -1000) {
         return social;
      }
      if (this.screenId == SCREEN_PAGE && this.game.page != null) {
         return this.game.page.handlePointer();
      }
      // ---- growth ----
      if (this.screenId == SCREEN_ACUPOINT && this.game.pendingPanel != null) {
         // the panel's popup menu takes the touch while it is open
         return this.currentMenu != null ? this.currentMenu.pointerPressed() : this.game.pendingPanel.pollAction();
      }
      if (this.screenId == SCREEN_TRAINING && this.game.trainingScreen != null) {
         return this.game.trainingScreen.pollTouch();
      }
      if (this.screenId == SCREEN_PETS) {
         return this.game.petScreen.pollInput();
      }
      if (this.isListScreen(this.screenId)) {
         return this.listScreenPointer();
      }
      if (this.screenId == SCREEN_WORLD) {
         return this.worldPointer();
      }
      if (this.screenId == SCREEN_NPC) {
         return this.npcDialogPointer();
      }
      return -1000;
   }

   /**
    * The detail panel: GameApp's lines, scrolled with up and down; back closes it.
    */
   final void paintDetail(Graphics g) {
      int x = GameUiHelper.listStartX;
      UiPainter.drawTopBar("详细信息", g);
      UiPainter.queueFillBoxStatic(x, 30, 460, GameUiHelper.screenHeight - 66);
      int y = 36;
      if (this.game.detailIcon >= 0) {
         Image icon = (Image) GameApp.imageCache.get(String.valueOf(this.game.detailIcon));
         if (icon != null) {
            g.drawImage(icon, x + 10, y, Graphics.TOP | Graphics.LEFT);
            y += icon.getHeight() + 4;
         }
      }
      int rows = (GameUiHelper.screenHeight - 36 - y) / GameUiHelper.cellWidth;
      for (int i = infoScroll; i < this.game.detailLines.size() && i < infoScroll + rows; i++) {
         UiPainter.drawText((String) this.game.detailLines.elementAt(i), x + 10, y, GameUiHelper.topLeft, -1,
               ((Integer) this.game.detailColors.elementAt(i)).intValue(), g);
         y += GameUiHelper.cellWidth;
      }
      UiPainter.drawBottomBar((byte) -1, (byte) 1, g);
   }

   /**
    * Over another screen (the pet screens), back only closes the panel.
    */
   final void detailKey(int k) {
      if (k == -1 && infoScroll > 0) {
         infoScroll--;
      } else if (k == -2 && infoScroll < this.game.detailLines.size() - 1) {
         infoScroll++;
      } else if (k == -7) {
         this.infoVisible = false;
         if (this.screenId == SCREEN_DETAIL) {
            this.goBack();
         }
      }
   }

   /**
    * Opens the native text form of the given mode (GameInputForm); target and channel are what the
    * mode works on.
    */
   public final void openInputForm(int mode, boolean reopenOnBack, String target, int channel) {
      this.inputOpen = true;
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(new GameInputForm(mode, reopenOnBack, target, this, channel));
   }

   /**
    * Brings the canvas back after a native form.
    */
   public final void returnToScreen() {
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this);
   }

   /**
    * A native alert that goes back after ms milliseconds to what was shown (the canvas, or the
    * input form whose field it complains about).
    */
   public final void showAlert(String text, int ms) {
      if (this.alert == null) {
         this.alert = new Alert("");
      }
      this.alert.setString(text);
      this.alert.setTimeout(ms);
      Display display = Display.getDisplay(GameMIDlet.getInstance());
      Displayable shown = display.getCurrent();
      display.setCurrent(this.alert, shown == null || shown == this.alert ? this : shown);
   }

   /**
    * Draws an item's icon in a cell; gray dims it, showCount adds its amount.
    */
   public final void drawItemCell(int x, int y, Graphics g, ItemEntry item, boolean gray, boolean showCount) {
      UiPainter.queueOp4(x, y);
      Image icon = (Image) GameApp.imageCache.get(String.valueOf(item.power));
      if (icon != null) {
         g.drawImage(icon, x + 14, y + 14, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (gray) {
         UiPainter.fillSolidRGB(0x80000000, x, y, 28, 28, g);
      }
      if (showCount && item.cost > 1) {
         UiPainter.drawNumberRight(x + 26, y + 20, item.cost, g);
      }
   }

   /**
    * The name of the item at the cell's lower right.
    */
   public final void drawItemInfo(ItemEntry item, int x, int y, Graphics g) {
      drawText(item.getDisplayName(), x, y, g, GameConstants.colorPalette[item.slot]);
   }

   /**
    * Like drawItemInfo, with the slot number in front.
    */
   public final void drawIndexedItemInfo(ItemEntry item, byte index, int x, int y, Graphics g) {
      drawText((index + 1) + "." + item.getDisplayName(), x, y, g, GameConstants.colorPalette[item.slot]);
   }

   /**
    * A one-line tip in a box at (x, y), kept inside the screen.
    */
   public static void drawText(String text, int x, int y, Graphics g, int color) {
      if (text == null) {
         return;
      }
      int w = GameUiHelper.smallFont.stringWidth(text) + 8;
      int h = GameUiHelper.cellWidth + 4;
      if (x + w > GameUiHelper.screenWidth) {
         x = GameUiHelper.screenWidth - w;
      }
      if (y + h > GameUiHelper.screenHeight) {
         y = GameUiHelper.screenHeight - h;
      }
      g.setColor(0x1C1404);
      g.fillRect(x, y, w, h);
      g.setColor(Colors.BORDER);
      g.drawRect(x, y, w - 1, h - 1);
      UiPainter.drawText(text, x + 4, y + 2, GameUiHelper.topLeft, -1, color, g);
   }

   // ---- growth ----
   /** The acupoint chart (GameApp.pendingPanel); also its page id. */
   public static final short SCREEN_ACUPOINT = 856;
   /** The training list (GameApp.trainingScreen); also its page id. */
   public static final short SCREEN_TRAINING = 857;
   /** Colour of the item line of the gas detail (the item's quality colour). */
   public int statusColor;
   /** Set when the gas ring shown over screen 21 is left; whoever showed it there goes back. */
   public byte returnMode;
   // ---- pets ----
   /**
    * The item grid with element id id of the current stage.
    */
   public final ItemGrid getStageItem(int id) {
      return (ItemGrid) this.currentStage.getElement((byte) id);
   }

   // ---- quest ----
   /** The task prompt or the task choice menu (Scene) over the world view. */
   public static final short SCREEN_TASK = 12;
   /** Chooses the task wheel's icon frame (1); nothing in the code sets it. */
   public static boolean multiplayer = false;

   /**
    * The world view shows with nothing open over it.
    */
   public final boolean isIdle() {
      return this.screenId == SCREEN_WORLD && this.currentMenu == null && this.currentStage == null && !this.isBusy();
   }

   // ---- items ----
   /**
    * An item icon by its id (as a String, from GameApp.imageCache) in a cell framed in color;
    * box draws the cell's background first.
    */
   public final void drawItemText(String iconId, int x, int y, Graphics g, int color, boolean box) {
      if (box) {
         UiPainter.queueOp4(x, y);
      }
      Image icon = (Image) GameApp.imageCache.get(iconId);
      if (icon != null) {
         g.drawImage(icon, x + 14, y + 14, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setColor(color);
      g.drawRect(x, y, 27, 27);
   }

   /**
    * The award countdown over the world view while one runs.
    */
   private void paintAward(Graphics g) {
      if (this.game.awaitingAward && this.game.awardScreen != null && this.screenId == SCREEN_WORLD) {
         // left of the touch pad at the right edge
         this.game.awardScreen.paintCountdown(g, GameUiHelper.screenWidth - 130, 60);
      }
   }

   // ---- hud ----
   /** The main menu (GameApp.menus) over the world view; the feature screens go back to it. */
   public static final short SCREEN_MENU = 11;
   /**
    * 0 none; 1 asks to go back to role selection, 2 asks to leave the game (both painted and
    * answered here); 3 MenuController's item dialog of a chat line.
    */
   public byte dialogMode = 0;
   /** Does the leaving once dialogMode 1 or 2 is confirmed. */
   public Loader loader;
   /** The key for the message box (MessageScreen.handleKey), -1000 for none. */
   private int boxKey = -1000;
   /** Code 194's text (built once per box), and its 0-key view of the player. */
   public ListModel listModel;
   public boolean dialogOpen = false;
   /** What the function menu (Animator) chose last: its name, and the option's name and value. */
   public String actionText;
   public String actionLabel;
   public int actionValue;
   /** The quick slot shown selected, -1 for none. */
   private byte quickSlot = -1;
   /** The settings list while it is open, and the option (group, item) of each of its rows. */
   private MenuList settings;
   private byte[][] settingRows;
   private boolean padLoaded = false;

   /** The message box's key, -1000 for none. */
   public final int getSelectedIndex() {
      return this.boxKey;
   }

   public final void setAction(int key) {
      this.boxKey = key;
   }

   /** The message box may act on its key: the canvas is shown (no native form covers it). */
   public final boolean isOpen() {
      return this.isShown();
   }

   public final void closeDialog() {
      this.dialogOpen = false;
   }

   /** The world view (or the main menu over it) is shown. */
   public final boolean isOnline() {
      return this.screenId == SCREEN_WORLD || this.screenId == SCREEN_MENU;
   }

   /** A queued message box may pop: the world view shows with nothing over it. */
   public final boolean isAvailable() {
      return this.screenId == SCREEN_WORLD && !this.game.dialogShown && this.dialogMode == 0
            && this.settings == null;
   }

   /** Shows quick slot index selected (-1 none). */
   public final void select(byte index) {
      this.quickSlot = index;
   }

   /**
    * The HUD takes the key first while the message box, a server dialog, a confirm box, the
    * settings or the main menu is up; on the world view the soft keys open the menus and 1 3 7 9
    * use the quick slots.
    */
   private boolean hudKey(int k) {
      if (this.game.messages.hasButton()) {
         this.boxKey = k;
         return true;
      }
      if (this.game.dialogKey(k)) {
         return true;
      }
      if (this.dialogMode == 1 || this.dialogMode == 2) {
         this.confirmKey(k);
         return true;
      }
      if (this.settings != null) {
         this.settingsKey(k);
         return true;
      }
      if (this.screenId == SCREEN_MENU) {
         if (this.game.menus != null) {
            this.game.menus.handleKey(k);
         } else {
            this.setScreen(SCREEN_WORLD, false);
         }
         return true;
      }
      if (this.screenId == SCREEN_WORLD) {
         switch (k) {
            case -6:
               this.game.openMenu((byte) 0, (byte) -1);
               return true;
            case -7:
               this.game.openMenu((byte) 1, (byte) -1);
               return true;
            case 49:
               this.useQuickSlot((byte) 0);
               return true;
            case 51:
               this.useQuickSlot((byte) 1);
               return true;
            case 55:
               this.useQuickSlot((byte) 2);
               return true;
            case 57:
               this.useQuickSlot((byte) 3);
               return true;
         }
      }
      return false;
   }

   // ---- social ----
   /** The chat panel (GameApp.chatPanel; MenuController's screen 21). */
   public static final short SCREEN_CHAT = 21;
   /** The mailbox: the inbox, a new mail, a message to the GM (MenuController's screen 99; the
    * mail list goes back to it). */
   public static final short SCREEN_MAILBOX = 99;
   /** Recharge's choices: the channels, the query and exchange (RechargeScreen goes back to it). */
   public static final short SCREEN_RECHARGE_MENU = 3;
   /** The mail list (the inbox). */
   public static final short SCREEN_MAIL = 883;
   /** The recharge screen (GameApp.recharge). */
   public static final short SCREEN_RECHARGE = 899;
   /** The chat form's draft while an emote or an item is chosen: text, receiver, form mode,
    * channel. */
   public static String lastText = "";
   public static String sendTarget = "";
   public static int lastMode = 1;
   public static byte lastChannel = 0;
   /** The mode private messages are sent with. */
   public int channelMode = 0;
   /** The chat line chosen on the chat panel, and its sender's name. */
   public TextBlock textBlock;
   public String choiceText;
   /** The mail being written (GameInputForm mode 8). */
   public String mailTitle = "";
   public String mailTo = "";
   public String mailBody = "";
   /** A number typed in the number form (mode 43) waits to be used, and its value; what the form
    * was for (179: the auto-hang count), and -10 in pendingKey keeps the text as a draft only. */
   public boolean inputPending = false;
   public int inputValue = 0;
   public short pendingCommand = -1;
   public int pendingKey = -1000;
   /** The names prompt 213 sends (sworn brotherhood). */
   private Vector entries = new Vector();
   /** The money put into the trade (mode 22). */
   public int pendingAmount = 0;
   /** The bid on the goods chosen: gold, silver, copper (mode 28). */
   public String[] amountParts = new String[]{"", "", ""};
   /** The row chosen on the market page (MessageScreen 230/233 take GameApp.itemIds[tabIndex]). */
   public int tabIndex = 0;
   /** A chooser over the screen for the chat form: 1 the emotes (a grid), 2 the bag's items. */
   private byte pickKind = 0;
   private int pickIndex = 0;
   private MenuList picker;
   private int[] pickSlots;
   /** The chosen item goes into the chat draft (the form's show command). */
   private boolean showingItem = false;
   /** A player's card over the screen (GameApp.viewPlayer): paintForm and dispatchKey. */
   public boolean formOpen = false;
   private String formTitle;
   private String[] formLines;
   private int formScroll = 0;
   /** The mailbox's and recharge's choices; recharge's channels and their labels. */
   private MenuList mailboxMenu;
   private MenuList rechargeMenu;
   private String[] rechargeChannels;
   private String[] rechargeLabels;
   /** The inbox: the list, every mail (ItemRow: index the mail id, title, progressText the time
    * received, highlighted read, showArrow kept, enabled marked). */
   MessageListPanel mailList;
   Vector mails = new Vector();
   /** The marked mails; the marks by mail position (flagRow * flagColumns + row). */
   Vector selectedList = new Vector();
   boolean[] checkedFlags = new boolean[0];
   /** The page of the inbox shown; the mails a page holds; a row's height. */
   int flagRow = 0;
   static int flagColumns = 8;
   int rowHeight = GameUiHelper.cellWidth;
   /** The mail list menu's labels. */
   String[] menuLabels;
   /** The mail opened last: its row, its id, its title. */
   ItemRow currentItem;
   int currentItemIndex;
   String currentTitle;
   /** 2 while the mail list's menu (currentMenu) is up. */
   byte pendingScreen = 0;
   /** The mail read over the list. */
   boolean mailOpen = false;
   private String[] mailLines;
   private int mailScroll = 0;

   /**
    * Clears the chat draft once a line was sent.
    */
   public static void resetLastInput() {
      lastText = "";
      sendTarget = "";
      lastMode = 1;
      lastChannel = 0;
   }

   /**
    * A private message to name (MenuController: the chat line's sender).
    */
   public final void setChoice(String name) {
      this.choiceText = name;
      this.openInputForm(2, false, name, 1);
   }

   /**
    * Sends the mail written in the mail form.
    */
   public final void commitMail() {
      this.game.sendMail(this.mailTo, this.mailTitle, this.mailBody);
      this.mailTitle = "";
      this.mailTo = "";
      this.mailBody = "";
   }

   /**
    * A number typed in the number form.
    */
   public final void handleInput(String text) {
      try {
         this.inputValue = Integer.parseInt(text);
         this.inputPending = true;
      } catch (NumberFormatException e) {
         this.inputPending = false;
      }
   }

   /**
    * The names prompt 213 sends.
    */
   public final Vector getEntries() {
      return this.entries;
   }

   /**
    * The trade's slot index (0-5 items, 6 the money).
    */
   public final TradeSlot slotAt(int index) {
      return this.game.tradeScreen.slots[index];
   }

   /**
    * The bid typed is the bid already made: nothing is sent.
    */
   public final void cancelBid() {
      this.game.messages.addInfo("出价没有变化");
   }

   /**
    * Closes the choosers and the player card over the screen.
    */
   public final void closeAll() {
      this.pickKind = 0;
      this.picker = null;
      this.formOpen = false;
   }

   /**
    * Opens the native form of mode that has a title (GameInputForm: 9 market search, 15 sale, 22 the
    * trade's money, 28 a bid).
    */
   public final void openForm(String title, int mode) {
      this.inputOpen = true;
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(new GameInputForm(title, this, mode));
   }

   /**
    * The emotes to choose from for the chat draft; the form opens again after.
    */
   public final void openEmotes() {
      this.pickKind = 1;
      this.pickIndex = 0;
   }

   /**
    * The item chosen next goes into the chat draft.
    */
   public final void openDisplay() {
      this.showingItem = true;
   }

   /**
    * The bag's items to choose from.
    */
   public final void openItems() {
      ItemEntry[] items = this.game.bag.entries;
      int n = 0;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null) {
            n++;
         }
      }
      if (n == 0) {
         this.game.messages.addInfo("背包里没有物品");
         this.reopenChatForm();
         return;
      }
      String[] names = new String[n];
      this.pickSlots = new int[n];
      n = 0;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null) {
            names[n] = items[i].getDisplayName();
            this.pickSlots[n++] = i;
         }
      }
      this.picker = new MenuList(names, "选择物品");
      this.pickKind = 2;
   }

   private void reopenChatForm() {
      this.showingItem = false;
      this.openInputForm(lastMode, false, sendTarget, lastChannel);
   }

   private void pickKey(int k) {
      if (this.pickKind == 1) {
         if (k == -3 || k == 52) {
            this.pickIndex = (this.pickIndex + 24) % 25;
         } else if (k == -4 || k == 54) {
            this.pickIndex = (this.pickIndex + 1) % 25;
         } else if (k == -1 || k == 50) {
            this.pickIndex = (this.pickIndex + 20) % 25;
         } else if (k == -2 || k == 56) {
            this.pickIndex = (this.pickIndex + 5) % 25;
         } else if (k == -5 || k == -6 || k == 53) {
            lastText = lastText + GameUiHelper.emoteCodes[this.pickIndex];
            this.pickKind = 0;
            this.reopenChatForm();
         } else if (k == -7) {
            this.pickKind = 0;
            this.reopenChatForm();
         }
         return;
      }
      this.picker.handleKey(k);
      byte row = this.picker.takePendingCommand();
      if (row == -2) {
         this.picker = null;
         this.pickKind = 0;
         this.reopenChatForm();
      } else if (row >= 0) {
         int slot = this.pickSlots[row] + 1;
         if (this.showingItem) {
            // "/bag" + bag number (1, the one bag) + the item's place, as the chat form explains
            lastText = lastText + "/bag1" + (slot < 10 ? "0" : "") + slot;
         }
         this.picker = null;
         this.pickKind = 0;
         this.reopenChatForm();
      }
   }

   private void paintPicker(Graphics g) {
      if (this.pickKind == 2) {
         this.picker.paint(g);
         return;
      }
      int w = 5 * 30 + 20;
      int h = 5 * 26 + 40;
      int x = (GameUiHelper.screenWidth - w) / 2;
      int y = (GameUiHelper.screenHeight - h) / 2;
      g.setColor(0x1C1404);
      g.fillRect(x, y, w, h);
      g.setColor(Colors.BORDER);
      g.drawRect(x, y, w - 1, h - 1);
      UiPainter.drawText("选择表情", x + w / 2, y + 4, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
      for (int i = 0; i < 25; i++) {
         int cx = x + 10 + (i % 5) * 30;
         int cy = y + 30 + (i / 5) * 26;
         if (GameUiHelper.faceImages[0] != null) {
            UiPainter.drawImageClipped(GameUiHelper.faceImages[0], cx + 6, cy + 5, i * 18, 0, 18, 16, g);
         }
         if (i == this.pickIndex) {
            g.setColor(0xFFFF00);
            g.drawRect(cx, cy, 29, 25);
         }
      }
   }

   // ---- world ----
   /** The NPC dialog (GameApp.npcTable) over the world view. */
   public static final short SCREEN_NPC = 24;
   /** The key held down, for walking on; -1000 for none. */
   private volatile int heldKey = -1000;
   /** Where the NPC dialog drew its functions: top and row height (for touches). */
   private int npcOptionsY;
   private int npcOptionHeight;

   /**
    * The direction (0 down, 1 left, 2 up, 3 right) of a direction key (arrows, 2 4 6 8), -1
    * for other keys.
    */
   static byte directionOf(int k) {
      switch (k) {
         case -2:
         case 56:
            return 0;
         case -3:
         case 52:
            return 1;
         case -1:
         case 50:
            return 2;
         case -4:
         case 54:
            return 3;
      }
      return -1;
   }

   /**
    * The direction of the key held down (see directionOf), -1 when none is.
    */
   final byte heldDirection() {
      return directionOf(this.heldKey);
   }

   /**
    * The map around the role (black before the first map is loaded).
    */
   private void paintWorld(Graphics g) {
      MapScene world = this.game.scene;
      if (world.player == null) {
         g.setColor(0);
         g.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
         return;
      }
      world.paint(g);
   }

   /**
    * Direction keys walk the role a cell; fire talks to the selected NPC or selects the nearest
    * character, # selects the next one.
    */
   private void worldKey(int k) {
      byte dir = directionOf(k);
      if (dir >= 0) {
         this.game.walk(dir);
      } else if (k == -5 || k == 53) {
         this.game.act();
      } else if (k == 35 && this.game.scene.player != null) {
         this.game.select(this.game.scene.nextCharacter(this.game.target));
      }
   }

   /**
    * Shows a player's card (title and lines) over the screen.
    */
   final void showForm(String title, String[] lines) {
      this.formTitle = title;
      this.formLines = lines;
      this.formScroll = 0;
      this.formOpen = true;
   }

   /**
    * Paints the player card.
    */
   public final void paintForm(Graphics g) {
      if (this.formLines == null) {
         return;
      }
      this.paintTextBox(g, this.formTitle, this.formLines, this.formScroll);
   }

   /**
    * A key for the player card: up and down scroll, the soft keys and fire close it.
    */
   public final void dispatchKey(int k) {
      if (k == -1 && this.formScroll > 0) {
         this.formScroll--;
      } else if (k == -2 && this.formLines != null && this.formScroll < this.formLines.length - 1) {
         this.formScroll++;
      } else if (k == -5 || k == -6 || k == -7) {
         this.formOpen = false;
      }
   }

   /**
    * A box in the middle of the screen: a title, then lines from first on.
    */
   private void paintTextBox(Graphics g, String title, String[] lines, int first) {
      int x = GameUiHelper.listStartX + 20;
      int w = 420;
      int rows = 8;
      int h = (rows + 2) * GameUiHelper.cellWidth + 16;
      int y = (GameUiHelper.screenHeight - h) / 2;
      g.setColor(0x1C1404);
      g.fillRect(x, y, w, h);
      g.setColor(Colors.BORDER);
      g.drawRect(x, y, w - 1, h - 1);
      UiPainter.drawText(title, x + w / 2, y + 4, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
      int ly = y + 8 + GameUiHelper.cellWidth;
      for (int i = first; i < lines.length && i < first + rows; i++) {
         UiPainter.drawText(lines[i], x + 8, ly, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
         ly += GameUiHelper.cellWidth;
      }
      UiPainter.drawText("返回", x + w - 8 - GameUiHelper.smallFont.stringWidth("返回"), y + h - GameUiHelper.cellWidth - 2,
            GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
   }

   /**
    * The inbox from a mail list reply: byte n, n x {int id, String title, String from, String
    * time, boolean read, boolean kept}.
    */
   final void setMails(PacketBuffer in) {
      this.mails.removeAllElements();
      this.selectedList.removeAllElements();
      byte n = in.readByte();
      for (int i = 0; i < n; i++) {
         ItemRow row = new ItemRow();
         row.index = in.readInt();
         row.title = in.readString();
         String from = in.readString();
         row.progressText = in.readString();
         row.highlighted = in.readBoolean();
         row.showArrow = in.readBoolean();
         row.enabled = false;
         // unread mails in the alert colour
         row.colorState = row.highlighted ? -1 : 5;
         if (!StringUtil.isEmpty(from)) {
            row.title = from + ":" + row.title;
         }
         this.mails.addElement(row);
      }
      this.checkedFlags = new boolean[this.mails.size()];
      if (this.mailList == null) {
         this.mailList = new MessageListPanel(this);
      }
      if (this.flagRow * flagColumns >= this.mails.size()) {
         this.flagRow = 0;
      }
      this.fillMailPage();
      if (this.screenId != SCREEN_MAIL) {
         this.setScreen(SCREEN_MAIL, true);
      }
   }

   private void fillMailPage() {
      this.mailList.items.removeAllElements();
      int first = this.flagRow * flagColumns;
      for (int i = first; i < this.mails.size() && i < first + flagColumns; i++) {
         this.mailList.items.addElement(this.mails.elementAt(i));
      }
      this.mailList.selected = this.clampIndex(this.mailList.selected, (byte) (this.mailList.items.size() - 1));
   }

   /**
    * v kept within 0..max (0 when max is below 0).
    */
   final byte clampIndex(byte v, byte max) {
      if (v > max) {
         v = max;
      }
      return v < 0 ? 0 : v;
   }

   /**
    * True when every mail is marked.
    */
   final boolean isAllMarked() {
      return this.mails.size() > 0 && this.selectedList.size() == this.mails.size();
   }

   private void markMail(ItemRow row, boolean marked) {
      int pos = this.mails.indexOf(row);
      if (pos < 0 || row.enabled == marked) {
         return;
      }
      row.enabled = marked;
      this.checkedFlags[pos] = marked;
      if (marked) {
         this.selectedList.addElement(row);
      } else {
         this.selectedList.removeElement(row);
      }
   }

   /**
    * Opens a mail over the list.
    */
   final void showMail(int id, String from, String title, String time, String body) {
      String[] text = StringUtil.wrap(body, 400);
      this.mailLines = new String[3 + text.length];
      this.mailLines[0] = "发件人：" + from;
      this.mailLines[1] = "标题：" + title;
      this.mailLines[2] = "时间：" + time;
      System.arraycopy(text, 0, this.mailLines, 3, text.length);
      this.mailScroll = 0;
      this.mailOpen = true;
      if (this.currentItem != null && this.currentItem.index == id) {
         this.currentItem.colorState = -1;
      }
   }

   /**
    * Closes the mail read.
    */
   final void closeMail() {
      this.mailLines = null;
   }

   private void paintMail(Graphics g) {
      int pages = (this.mails.size() + flagColumns - 1) / flagColumns;
      UiPainter.drawTopBar("收件箱 " + (pages == 0 ? 0 : this.flagRow + 1) + "/" + pages, g);
      if (this.mails.size() == 0) {
         UiPainter.drawText("没有邮件", GameUiHelper.centerX, 80, GameUiHelper.topCenter, -1, Colors.PANEL_TEXT, g);
      } else {
         this.mailList.paint(g);
      }
      UiPainter.drawBottomLabels("操作", "返回", g);
      if (this.mailOpen && this.mailLines != null) {
         this.paintTextBox(g, this.currentTitle == null ? "" : this.currentTitle, this.mailLines, this.mailScroll);
      }
   }

   private void mailKey(int k) {
      MessageListPanel list = this.mailList;
      if (this.mailOpen) {
         if (k == -1 && this.mailScroll > 0) {
            this.mailScroll--;
         } else if (k == -2 && this.mailLines != null && this.mailScroll < this.mailLines.length - 1) {
            this.mailScroll++;
         } else if (k == -5 || k == -6 || k == -7) {
            list.handleCommand(-7);
         }
         return;
      }
      if (this.pendingScreen == 2 && this.currentMenu != null) {
         this.currentMenu.handleKey(k);
         byte row = this.currentMenu.takePendingCommand();
         if (row == -2 || row >= 0) {
            this.currentMenu.release();
            this.currentMenu = null;
            this.pendingScreen = 0;
         }
         if (row >= 0) {
            this.mailAction(list.menuCodes[row]);
         }
         return;
      }
      int size = list.items.size();
      if (size == 0) {
         if (k == -7) {
            list.handleCommand(-7);
         }
         return;
      }
      int pages = (this.mails.size() + flagColumns - 1) / flagColumns;
      if (k == -1 || k == 50) {
         list.selected = (byte) (list.selected > 0 ? list.selected - 1 : size - 1);
      } else if (k == -2 || k == 56) {
         list.selected = (byte) (list.selected < size - 1 ? list.selected + 1 : 0);
      } else if ((k == -3 || k == 52) && this.flagRow > 0) {
         this.flagRow--;
         this.fillMailPage();
      } else if ((k == -4 || k == 54) && this.flagRow < pages - 1) {
         this.flagRow++;
         this.fillMailPage();
      } else if (k == -5 || k == -6 || k == -7 || k == 53) {
         list.handleCommand(k == 53 ? -5 : k);
      }
   }

   /**
    * A choice of the mail list's menu (MessageListPanel's codes).
    */
   private void mailAction(byte code) {
      ItemRow row = this.mailList.getItem(this.mailList.selected);
      Vector one = new Vector();
      one.addElement(row);
      switch (code) {
         case 0:
            this.mailList.handleCommand(-5);
            break;
         case 1:
            this.game.sendMailOp((byte) 1, one);
            break;
         case 4:
            this.game.sendMailOp((byte) 2, one);
            break;
         case 2:
         case 5:
            this.markMail(row, code == 2);
            break;
         case 3:
            this.game.sendMailOp((byte) 3, one);
            break;
         case 6:
            this.game.sendMailOp((byte) 3, this.selectedList);
            break;
         case 7:
         case 8:
            for (int i = 0; i < this.mails.size(); i++) {
               this.markMail((ItemRow) this.mails.elementAt(i), code == 7);
            }
            break;
      }
   }

   /**
    * Recharge's choices: the channels the server offers, then the query and exchange.
    */
   final void openRechargeMenu(String[] channels, String[] labels) {
      this.rechargeChannels = channels;
      this.rechargeLabels = new String[labels.length + 1];
      System.arraycopy(labels, 0, this.rechargeLabels, 0, labels.length);
      this.rechargeLabels[labels.length] = "查询&兑换元宝";
      this.rechargeMenu = new MenuList(this.rechargeLabels, "充值");
      this.setScreen(SCREEN_RECHARGE_MENU, true);
   }

   private void rechargeMenuKey(int k) {
      this.rechargeMenu.handleKey(k);
      byte row = this.rechargeMenu.takePendingCommand();
      if (row == -2) {
         this.rechargeMenu = null;
         this.game.recharge = null;
         this.setScreen(SCREEN_CANCEL, false);
      } else if (row >= 0 && row < this.rechargeChannels.length) {
         this.game.requestRecharge((byte) 2, this.rechargeChannels[row], this.rechargeLabels[row]);
      } else if (row >= 0) {
         this.game.requestRecharge((byte) 1, "", this.rechargeLabels[row]);
      }
   }

   /**
    * The mailbox's choices: the inbox, a new mail, a message to the GM.
    */
   private MenuList mailboxMenu() {
      if (this.mailboxMenu == null) {
         this.mailboxMenu = new MenuList(new String[]{"收件箱", "写邮件", "联系GM"}, "邮箱");
      }
      return this.mailboxMenu;
   }

   private void mailboxKey(int k) {
      MenuList menu = this.mailboxMenu();
      menu.handleKey(k);
      byte row = menu.takePendingCommand();
      if (row == -2) {
         this.setScreen(SCREEN_CANCEL, false);
      } else if (row == 0) {
         this.game.requestMails();
      } else if (row == 1) {
         this.openInputForm(8, false, null, 0);
      } else if (row == 2) {
         this.openInputForm(11, false, "GM", 0);
      }
   }

   /**
    * The social screens, the player card and the choosers: paints them; on the world view, the
    * chat box.
    */
   private void paintSocial(Graphics g) {
      switch (this.screenId) {
         case SCREEN_WORLD:
            this.game.chatPanel.paintBox(g);
            break;
         case SCREEN_CHAT:
            this.game.chatPanel.paint(g);
            break;
         case SCREEN_MAILBOX:
            UiPainter.drawTopBar("邮箱", g);
            this.mailboxMenu().paint(g);
            break;
         case SCREEN_MAIL:
            if (this.mailList != null) {
               this.paintMail(g);
            }
            break;
         case SCREEN_RECHARGE_MENU:
            UiPainter.drawTopBar("充值", g);
            if (this.rechargeMenu != null) {
               this.rechargeMenu.paint(g);
            }
            break;
         case SCREEN_RECHARGE:
            if (this.game.recharge != null) {
               this.game.recharge.paint(g);
            }
            break;
      }
      if (this.formOpen) {
         this.paintForm(g);
      }
      if (this.pickKind != 0) {
         this.paintPicker(g);
      }
   }

   /**
    * Keys for the choosers, the player card and the social screens; on the world view 0 opens
    * the chat panel. False when the key is not theirs.
    */
   private boolean socialKey(int k) {
      if (this.pickKind != 0) {
         this.pickKey(k);
         return true;
      }
      if (this.formOpen) {
         this.dispatchKey(k);
         return true;
      }
      switch (this.screenId) {
         case SCREEN_WORLD:
            if (k == 48) {
               this.setScreen(SCREEN_CHAT, true);
               return true;
            }
            return false;
         case SCREEN_CHAT:
            this.game.chatPanel.onKey(k);
            return true;
         case SCREEN_MAILBOX:
            this.mailboxKey(k);
            return true;
         case SCREEN_MAIL:
            if (this.mailList != null) {
               this.mailKey(k);
            } else if (k == -7) {
               this.setScreen(SCREEN_MAILBOX, false);
            }
            return true;
         case SCREEN_RECHARGE_MENU:
            if (this.rechargeMenu == null) {
               this.setScreen(SCREEN_CANCEL, false);
            } else {
               this.rechargeMenuKey(k);
            }
            return true;
         case SCREEN_RECHARGE:
            if (this.game.recharge != null) {
               this.game.recharge.onKey(k);
            }
            return true;
      }
      return false;
   }

   private void useQuickSlot(byte slot) {
      this.quickSlot = slot;
      this.game.useQuickSlot(slot);
   }

   /**
    * Yes on "back to role selection" or "leave the game" does it; back just closes the box.
    */
   private void confirmKey(int k) {
      if (k == -6 || k == -5) {
         byte mode = this.dialogMode;
         Loader leaving = this.loader;
         this.dialogMode = 0;
         this.loader = null;
         leaving.leave(this.game, mode);
      } else if (k == -7) {
         this.dialogMode = 0;
         this.loader = null;
      }
   }

   // ---- guild ----
   /** The guild screens (GuildScreen): member list and its views, create form, another guild's
    * info, the guild's building. */
   public static final short SCREEN_GUILD = 870;
   public static final short SCREEN_GUILD_CREATE = 871;
   public static final short SCREEN_GUILD_INFO = 872;
   public static final short SCREEN_GUILD_BUILD = 873;
   /** The family screens (FamilyScreen): member list and its views, create form, building and
    * skill research, skill learning, formations. */
   public static final short SCREEN_FAMILY = 874;
   public static final short SCREEN_FAMILY_CREATE = 875;
   public static final short SCREEN_FAMILY_BUILD = 876;
   public static final short SCREEN_FAMILY_SKILLS = 877;
   public static final short SCREEN_FAMILY_FORMATION = 878;
   /** True for a guild or family screen. */
   private boolean isListScreen(short id) {
      return id >= SCREEN_GUILD && id <= SCREEN_FAMILY_FORMATION;
   }

   /** Where the family formation view was opened from: the member menu, or prompt code 64. */
   public static boolean formationFromMenu = false;
   public static boolean formationToWorld = false;
   /** Where the family skill view goes back to: 18 closes it. */
   public short lastCommand = SCREEN_CANCEL;
   /** The wait state a closed line list (GuildScreen.handleListKey) leaves. */
   public byte backCode = GameApp.WAIT_NONE;
   /** A timed request of a list screen, cancelled when the screen clears its state. */
   public TimerTask pendingRequest;
   /** Frame at which the chosen chart node changed; its tip shows after a pause. */
   private int tipFrame;

   /**
    * The table element id of the current stage.
    */
   public final MenuTable getTable(int id) {
      return (MenuTable) this.currentStage.getElement((byte) id);
   }

   /**
    * A two-column table of label/value rows at (x, y), width wide, showing visibleRows rows around
    * selectedRow (highlighted, -1 for none); values start at valueX. icons holds an icon id per
    * row (-1 none) or is null.
    */
   public final void drawTable(Graphics g, short x, short y, int width, byte selectedRow, byte visibleRows,
         boolean framed, String[][] rows, Object[] extra, int valueX, short[] icons) {
      if (rows == null) {
         return;
      }
      int rowH = GameUiHelper.cellWidth + 4;
      if (framed) {
         UiPainter.queueFillRectMode(x, y, width, visibleRows * rowH + 4, 0x1C1404);
      }
      int first = selectedRow >= visibleRows ? selectedRow - visibleRows + 1 : 0;
      for (int i = first; i < rows.length && i < first + visibleRows; i++) {
         int rowY = y + 2 + (i - first) * rowH;
         if (i == selectedRow) {
            g.setColor(0x3A4F6E);
            g.fillRect(x + 2, rowY, width - 18, rowH - 2);
         }
         int labelX = x + 6;
         if (icons != null && i < icons.length && icons[i] >= 0) {
            Image icon = (Image) GameApp.imageCache.get(String.valueOf(icons[i]));
            if (icon != null) {
               g.drawImage(icon, labelX, rowY, Graphics.TOP | Graphics.LEFT);
            }
            labelX += 20;
         }
         UiPainter.drawText(rows[i][0], labelX, rowY + 1, GameUiHelper.topLeft, -1, 0xDA9F43, g);
         UiPainter.drawText(rows[i][1], x + valueX, rowY + 1, GameUiHelper.topLeft, -1, 0x73D3C8, g);
      }
      UiPainter.drawScrollBar(rows.length, visibleRows, first, x + width - 14, y, visibleRows * rowH, g);
   }

   /**
    * Coloured text lines (String, Integer colour) in the box (x, y, w, h), from line first; line
    * selected (-1 none) is highlighted; framed fills the box first.
    */
   public final void drawList(short x, short y, short w, short h, Vector lines, Graphics g, Vector colors, int first,
         int selected, boolean framed) {
      if (framed) {
         UiPainter.queueFillRectMode(x, y, w, h, 0x1C1404);
      }
      int rows = h / GameUiHelper.cellWidth;
      for (int i = first; i < lines.size() && i < first + rows; i++) {
         int lineY = y + (i - first) * GameUiHelper.cellWidth;
         if (i == selected) {
            g.setColor(0x3A4F6E);
            g.fillRect(x, lineY, w - 14, GameUiHelper.cellWidth);
         }
         UiPainter.drawText((String) lines.elementAt(i), x + 6, lineY, GameUiHelper.topLeft, -1,
               ((Integer) colors.elementAt(i)).intValue(), g);
      }
      UiPainter.drawScrollBar(lines.size(), rows, first, x + w - 14, y, h, g);
   }

   /**
    * A key for the detail panel shown inside a screen: up and down scroll, back hides it.
    */
   public final void handleDetailKey(int k) {
      if (k == -1 && infoScroll > 0) {
         infoScroll--;
      } else if (k == -2 && infoScroll < this.game.detailLines.size() - 1) {
         infoScroll++;
      } else if (k == -7) {
         infoScroll = 0;
         this.infoVisible = false;
      }
   }

   /**
    * A touch on the soft key labels or a quick slot of the world view.
    */
   private int hudPointer() {
      boolean over = this.game.dialogShown || this.dialogMode != 0 || this.settings != null;
      if (this.screenId == SCREEN_MENU && this.game.menus != null && !over) {
         return this.game.menus.getSelectedIndex();
      }
      if (this.screenId != SCREEN_WORLD || over) {
         return -1000;
      }
      if (Input.hitTestLeft()) {
         return -6;
      }
      if (Input.hitTestRight()) {
         return -7;
      }
      for (byte i = 0; i < this.game.quickSlots.entries.length; i++) {
         if (Input.containsArea(this.quickSlotX(i), this.quickSlotY(), 28, 28)) {
            this.useQuickSlot(i);
            break;
         }
      }
      return -1000;
   }

   /**
    * A touch on a character selects it (on the selected one it is fire); elsewhere on the map the
    * role walks there.
    */
   private int worldPointer() {
      MapScene world = this.game.scene;
      if (world.player == null) {
         return -1000;
      }
      Actor hit = world.characterAt(Input.pointerX, Input.pointerY);
      if (hit != null) {
         if (hit == this.game.target) {
            return -5;
         }
         this.game.select(hit);
         return -1000;
      }
      this.game.player.triggerAt(Input.pointerX + world.scrollX, Input.pointerY + world.scrollY, (byte) 0);
      return -1000;
   }

   /**
    * The options of GameUiHelper.optionTable as a list; choosing one switches it (or steps its
    * value), back closes the list.
    */
   final void openSettings() {
      int count = 0;
      for (int g = 0; g < GameUiHelper.optionTable.length; g++) {
         count += GameUiHelper.optionTable[g].length;
      }
      this.settingRows = new byte[count][];
      String[] labels = new String[count];
      int row = 0;
      for (byte g = 0; g < GameUiHelper.optionTable.length; g++) {
         for (byte i = 0; i < GameUiHelper.optionTable[g].length; i++) {
            this.settingRows[row] = new byte[]{g, i};
            labels[row] = GameUiHelper.optionTable[g][i][0] + ": " + GameUiHelper.optionTable[g][i][1];
            row++;
         }
      }
      byte selected = this.settings == null ? 0 : this.settings.selected;
      this.settings = new MenuList(labels, "设置");
      this.settings.selected = selected;
   }

   private void settingsKey(int k) {
      this.settings.handleKey(k);
      byte row = this.settings.takePendingCommand();
      if (row == -2) {
         this.settings.release();
         this.settings = null;
      } else if (row >= 0) {
         byte group = this.settingRows[row][0];
         byte item = this.settingRows[row][1];
         byte value;
         if (group == 1 && item == 6) {
            // the number of chat lines shown: 1 to 5
            value = (byte) (GameView.optionValue % 5 + 1);
         } else if (group == 2 && item == 7) {
            // the picture quality: high, middle, low
            value = (byte) ((GameView.qualityLevel + 1) % 3);
         } else {
            value = (byte) (GameUiHelper.isToggleOn(group, item) ? 0 : 1);
         }
         GameUiHelper.setOptionValue(group, item, value);
         this.openSettings();
      }
   }

   /**
    * The HUD over the world view: the status panel, the quick slots and the soft keys; then the
    * main menu, the settings, the server dialog and the confirm boxes over the screen.
    */
   private void paintHud(Graphics g) {
      if (this.screenId == SCREEN_MENU && this.game.scene != null && this.game.scene.player != null) {
         this.game.scene.paint(g);
      }
      if (this.screenId == SCREEN_WORLD || this.screenId == SCREEN_MENU) {
         this.paintStatus(g);
         this.paintQuickSlots(g);
         this.paintPad(g);
         UiPainter.drawBottomLabels("菜单", "系统", g);
      }
      if (this.screenId == SCREEN_MENU && this.game.menus != null) {
         this.game.menus.draw(g);
      }
      if (this.settings != null) {
         this.settings.paint(g);
      }
      this.game.paintDialog(g);
      if (this.dialogMode == 1) {
         UiPainter.drawMessage3(g, "确定返回角色选择吗？", "确定", "返回");
      } else if (this.dialogMode == 2) {
         UiPainter.drawMessage3(g, "确定退出游戏吗？", "确定", "返回");
      }
   }

   /**
    * The status panel at the top left: portrait, name and level, then HP, MP and experience bars
    * with their values.
    */
   private void paintStatus(Graphics g) {
      PlayerCharacter role = this.game.player;
      int x = 4;
      // below the strip the scrolling notices use
      int y = ScrollingLabel.lineHeight + 2;
      if (GameUiHelper.headBigImage != null) {
         g.drawImage(GameUiHelper.headBigImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
      int tx = x + 54;
      int fh = GameUiHelper.cellWidth;
      UiPainter.drawOutlinedText(g, role.name + "  Lv." + role.level, tx, y, Graphics.TOP | Graphics.LEFT, 0, Colors.WHITE, 1);
      this.paintBar(g, GameUiHelper.hpImage, "HP", role.hp, role.maxHp, tx, y + fh);
      this.paintBar(g, GameUiHelper.mpImage, "MP", role.mp, role.maxMp, tx, y + fh * 2);
      this.paintBar(g, GameUiHelper.exp2Image, "EXP", role.exp, role.nextExp, tx, y + fh * 3);
   }

   private void paintBar(Graphics g, Image fill, String name, int value, int max, int x, int y) {
      int w = 100;
      int barY = y + (GameUiHelper.cellWidth >> 1) - 2;
      g.setColor(0x141414);
      g.fillRect(x, barY, w, 4);
      if (fill != null && max > 0 && value > 0) {
         int len = (value > max ? max : value) * w / max;
         UiPainter.drawTiledRegion(g, fill, 0, 0, fill.getWidth(), fill.getHeight(), 0, x, barY, len, 4);
      }
      UiPainter.drawOutlinedText(g, name + " " + value + "/" + max, x + w + 6, y, Graphics.TOP | Graphics.LEFT, 0,
            Colors.WHITE, 1);
   }

   private int quickSlotX(int slot) {
      return GameUiHelper.centerX - 96 + slot * 32;
   }

   /** The bottom row between the soft key labels, below the banner and the tips. */
   private int quickSlotY() {
      return GameUiHelper.screenHeight - 32;
   }

   /**
    * The six quick slots at the bottom middle; the selected one in the lit box.
    */
   private void paintQuickSlots(Graphics g) {
      ItemEntry[] slots = this.game.quickSlots.entries;
      int y = this.quickSlotY();
      for (byte i = 0; i < slots.length; i++) {
         int x = this.quickSlotX(i);
         Image box = i == this.quickSlot ? GameUiHelper.quBox1Image : GameUiHelper.quBox0Image;
         if (box != null) {
            g.drawImage(box, x, y, Graphics.TOP | Graphics.LEFT);
         }
         if (slots[i] != null) {
            Image icon = (Image) this.game.quickSlots.cache.get(String.valueOf(slots[i].power));
            if (icon != null) {
               g.drawImage(icon, x + 14, y + 14, Graphics.HCENTER | Graphics.VCENTER);
            }
            UiPainter.drawNumberRight(x + 26, y + 18, slots[i].amount, g);
         }
      }
   }

   /**
    * The NPC's name and words in a box at the bottom, its functions under them with the cursor.
    */
   private void paintNpcDialog(Graphics g) {
      Npc talk = this.game.npcTable;
      int fh = GameUiHelper.cellWidth;
      int x = 40;
      int w = GameUiHelper.screenWidth - 80;
      String[] lines = StringUtil.wrap(talk.text, w - 20);
      int count = talk.entries.size();
      int rows = (lines == null ? 0 : lines.length) + count + 1;
      int h = rows * fh + fh;
      int y = GameUiHelper.screenHeight - 40 - h;
      g.setColor(0x1C1404);
      g.fillRect(x, y, w, h);
      UiPainter.queueFillRectSized(x, y, w, h);
      y += fh >> 1;
      UiPainter.drawText(talk.name, x + 10, y, Graphics.TOP | Graphics.LEFT, -1, 0xFFFF00, g);
      y += fh;
      for (int i = 0; lines != null && i < lines.length; i++) {
         UiPainter.drawText(lines[i], x + 10, y, Graphics.TOP | Graphics.LEFT, -1, Colors.PANEL_TEXT, g);
         y += fh;
      }
      this.npcOptionsY = y;
      this.npcOptionHeight = fh;
      for (int i = 0; i < count; i++) {
         Npc entry = talk.entryAt(i);
         boolean on = i == talk.cursor;
         UiPainter.drawText((on ? "> " : "  ") + entry.text, x + 20, y, Graphics.TOP | Graphics.LEFT, -1,
               on ? 0x00FF00 : Colors.PANEL_TEXT, g);
         y += fh;
      }
      UiPainter.drawBottomLabels(count > 0 ? "确定" : null, "返回", g);
   }

   /**
    * Up and down choose a function, fire runs it; back closes the dialog.
    */
   private void npcDialogKey(int k) {
      Npc talk = this.game.npcTable;
      int count = talk.entries.size();
      if (k == -7) {
         this.goBack();
      } else if (k == -1 || k == 50) {
         if (talk.cursor > 0) {
            talk.cursor--;
         }
      } else if (k == -2 || k == 56) {
         if (talk.cursor < count - 1) {
            talk.cursor++;
         }
      } else if (k == -5 || k == 53 || k == -6) {
         if (count > 0) {
            this.game.runEvent(talk.entryAt(talk.cursor).eventId, (byte) 0);
         } else {
            this.goBack();
         }
      }
   }

   /**
    * The touch key pad (SoftKeyBar) over the world view, with its key repeat.
    */
   private void paintPad(Graphics g) {
      SoftKeyBar pad = SoftKeyBar.getInstance();
      if (!this.padLoaded) {
         this.padLoaded = true;
         pad.loadImages();
      }
      pad.tick();
      if (this.hasPointerEvents()) {
         pad.paint(g);
      }
   }

   protected final void pointerDragged(int x, int y) {
      if (this.screenId == SCREEN_WORLD) {
         SoftKeyBar.getInstance().pointerDragged(x, y);
      }
   }

   /**
    * True once the chosen chart node has stayed chosen about a second: its tip is shown.
    */
   public final boolean isPending() {
      return GameApp.frameCounter - this.tipFrame > 10;
   }

   /**
    * Another chart node was chosen: its tip waits again.
    */
   public final void reloadStage() {
      this.tipFrame = GameApp.frameCounter;
   }

   private void paintListScreen(Graphics g) {
      GuildScreen guild = this.game.guild;
      FamilyScreen family = this.game.family;
      switch (this.screenId) {
         case SCREEN_GUILD:
            guild.paintList1(g);
            break;
         case SCREEN_GUILD_CREATE:
            guild.paintCreate(g);
            break;
         case SCREEN_GUILD_INFO:
            guild.paintGuildInfo(g);
            break;
         case SCREEN_GUILD_BUILD:
            guild.paintList3(g);
            break;
         case SCREEN_FAMILY:
            family.paintMembers(g);
            break;
         case SCREEN_FAMILY_CREATE:
            family.paintCreate(g);
            break;
         case SCREEN_FAMILY_BUILD:
            family.paintMain(g);
            break;
         case SCREEN_FAMILY_SKILLS:
            family.paintContribution(g);
            break;
         case SCREEN_FAMILY_FORMATION:
            family.paintFormation(g);
            // a formation's detail (reply 435)
            if (this.infoVisible) {
               this.paintDetail(g);
            }
            break;
      }
      // a member's player card (GameApp.viewPlayer) over the list
      if (this.formOpen) {
         this.paintForm(g);
      }
   }

   private void listScreenKey(int k) {
      GuildScreen guild = this.game.guild;
      FamilyScreen family = this.game.family;
      switch (this.screenId) {
         case SCREEN_GUILD:
         case SCREEN_GUILD_INFO:
            guild.handleKey(k);
            break;
         case SCREEN_GUILD_CREATE:
            guild.handleCreateKey(k);
            break;
         case SCREEN_GUILD_BUILD:
            guild.handleSoftKey(k);
            break;
         case SCREEN_FAMILY:
            family.onMenuKey(k);
            break;
         case SCREEN_FAMILY_CREATE:
            family.onSetRoleResultKey(k);
            break;
         case SCREEN_FAMILY_BUILD:
            // the skill detail panel takes the keys while it is open
            if (this.infoVisible) {
               this.handleDetailKey(k);
            } else {
               family.handleCreateKey(k);
            }
            break;
         case SCREEN_FAMILY_SKILLS:
            if (this.infoVisible) {
               this.handleDetailKey(k);
            } else {
               family.handleSkillKey(k);
            }
            break;
         case SCREEN_FAMILY_FORMATION:
            if (this.infoVisible) {
               this.handleDetailKey(k);
            } else {
               family.handleKey(k);
            }
            break;
      }
   }

   private int listScreenPointer() {
      GuildScreen guild = this.game.guild;
      FamilyScreen family = this.game.family;
      boolean menu = false;
      switch (this.screenId) {
         case SCREEN_GUILD_CREATE:
            // a field opens its input form; elsewhere the create button
            for (int i = 0; i < guild.createFieldBounds.length; i++) {
               int[] r = guild.createFieldBounds[i];
               if (Input.containsArea(r[0], r[1], r[2], r[3])) {
                  guild.setCreateSelection(i);
                  return -5;
               }
            }
            guild.submitCreate();
            return -1000;
         case SCREEN_GUILD_INFO:
            guild.selectMemberNumber();
            return -1000;
         case SCREEN_GUILD_BUILD:
            return -1000;
         case SCREEN_FAMILY_CREATE:
            family.handleRename();
            return -1000;
         case SCREEN_FAMILY_BUILD:
            return family.pollTouchSelect();
         case SCREEN_FAMILY_SKILLS:
            return family.handleKey2();
         case SCREEN_GUILD:
            if (guild.lastVisible == 4) {
               guild.handleInfoTouch();
               return -1000;
            }
            menu = guild.lastVisible == 1 || guild.lastVisible == 3 || guild.lastVisible == 7;
            break;
         case SCREEN_FAMILY:
            if (family.lastVisible == 5) {
               family.handleRemark();
               return -1000;
            }
            menu = family.lastVisible == 1 || family.lastVisible == 4 || family.lastVisible == 7;
            break;
      }
      if (menu && this.currentMenu != null) {
         return this.currentMenu.pointerPressed();
      }
      if (this.currentStage != null) {
         return this.currentStage.updateFocus();
      }
      return -1000;
   }

   /**
    * A touch on the recharge screen, as a key.
    */
   private int socialPointer() {
      if (this.screenId == SCREEN_RECHARGE && this.game.recharge != null) {
         return this.game.recharge.handleTouch();
      }
      return -1000;
   }

   /**
    * The soft keys, or a function row (taken as fire on it).
    */
   private int npcDialogPointer() {
      int k = Input.hitTestButtons();
      if (k != -1000) {
         return k;
      }
      Npc talk = this.game.npcTable;
      if (this.npcOptionHeight > 0 && Input.pointerY >= this.npcOptionsY) {
         int row = (Input.pointerY - this.npcOptionsY) / this.npcOptionHeight;
         if (row < talk.entries.size()) {
            talk.cursor = row;
            return -5;
         }
      }
      return -1000;
   }

   // ---- cross ----
   /** The main menu is to open afresh on its first group: the tutorial (QuestController) sets
    * it, MenuController.openMenu does it. */
   public boolean waitingCommand = false;
   /** What the mail screen shows for the tutorial (page 122 starts its branch 11 in view 1, a
    * mail read); nothing sets it yet. */
   public byte viewMode = 0;
   /** The attachments of the mail read, for the tutorial (its branch 11 needs some); nothing
    * fills it yet. */
   public ItemEntry[] activeList;
   /** The task the role is sent to (Scene action 3, task navigation), 0 for none. */
   public int taskId = 0;
   /** The world view's action, as the task navigation set it last (Scene action 3: 9). */
   public byte worldAction = 0;
   /** The way to taskId was asked for (MSG_TASK_SELECT) and not taken yet. */
   public boolean fetchPending = false;
   /** The chat panel's page (Scene action 12: 1); refreshList shows it. */
   public int pageIndex2 = 0;

   /**
    * The sub-menu row (a SubMenuItem, element kind 10) of the current stage with that id, focused
    * so that its handleMove goes into it; null when the stage has no such row.
    */
   public final SubMenuItem getSlotById(byte id) {
      if (this.currentStage == null) {
         return null;
      }
      Widget row = this.currentStage.getElement(id);
      if (row == null || row.kind != 10) {
         return null;
      }
      this.currentStage.moveTo(id);
      return (SubMenuItem) row;
   }

   /**
    * Sets the world view's action (the task navigation sets 9).
    */
   public final void resetAction(byte action) {
      this.worldAction = action;
   }

   /**
    * The task the role is sent to.
    */
   public final void setTaskId(int id) {
      this.taskId = id;
   }

   /**
    * The chat panel shows page pageIndex2: the channel a new line goes to (1 private).
    */
   public final void refreshList() {
      this.game.chatPanel.setChannel(this.pageIndex2);
   }

   /**
    * The row chosen on the list a server prompt is about (MessageScreen 40, 48, 242), and that
    * list's view (48 sets 0 or 1, 76 and 511 set 2).
    */
   public int cursor = 0;
   public byte mode = 0;

   /** Chooses row index of that list. */
   public final void setSelected(int index) {
      this.cursor = index;
   }

   /**
    * The tab (a SubMenuItem holding its own stage) with element id id of the current stage.
    */
   public final SubMenuItem getEntry(int id) {
      return (SubMenuItem) this.currentStage.getElement((byte) id);
   }

   /**
    * The amount with element id id of the current stage (the sale form fills 3 and 4).
    */
   public final CoinDisplay getCoin(int id) {
      return (CoinDisplay) this.currentStage.getElement((byte) id);
   }

   /** Set by main menu entries (MenuController types 15, 26, 13 and 34); nothing in the code
    * reads them. */
   public boolean combatFlag = false;
   public boolean[] enabledSlots = new boolean[6];
   public boolean selectionLocked = false;
   public static boolean listPinned = false;
   public static boolean listFiltered = false;

   /**
    * Lets go of the chat line chosen on the chat panel (MenuController type 76).
    */
   public final void clearSelection() {
      this.textBlock = null;
      this.choiceText = null;
   }
}
