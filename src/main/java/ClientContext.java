import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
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
   public static final short SCREEN_DETAIL = 11;
   /** A feature page: GameApp.page. */
   public static final short SCREEN_PAGE = 1;
   /** Closes the page: back to the world view. */
   public static final short SCREEN_CANCEL = 18;
   public GameApp game;
   private Graphics graphics;
   /** The key waiting for the frame loop; -1000 means none. */
   private volatile int key = -1000;
   private volatile boolean keyHeld = false;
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
      this.keyHeld = true;
      this.heldKey = keyCode;
   }

   /**
    * -1000 (from a screen) drops a key that is still held.
    */
   public final void keyReleased(int keyCode) {
      this.keyHeld = false;
      if (keyCode == -1000) {
         this.key = -1000;
      }
      if (keyCode == -1000 || keyCode == this.heldKey) {
         this.heldKey = -1000;
      }
   }

   protected final void pointerPressed(int x, int y) {
      Input.pressedIndexA = x;
      Input.pressedIndexB = y;
      Input.dragging = false;
   }

   protected final void pointerReleased(int x, int y) {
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
            int k = this.keyHeld ? this.key : -1000;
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
         id = SCREEN_WORLD;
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
      switch (this.screenId) {
         case SCREEN_WORLD:
            this.paintWorld(g);
            break;
         case SCREEN_NPC:
            this.paintWorld(g);
            this.paintNpcDialog(g);
            break;
         case SCREEN_PAGE:
            if (this.game.page != null) {
               this.game.page.paint(g);
            }
            break;
         case SCREEN_DETAIL:
            this.paintDetail(g);
            break;
      }
      if (this.currentStage != null) {
         this.currentStage.paint(g);
      }
      if (this.currentMenu != null) {
         this.currentMenu.paint(g);
      }
      this.paintOverlay(g);
   }

   /**
    * Hands a key to the current screen.
    */
   final void handleScreenKey(int k) {
      if (this.isBusy()) {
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
         case SCREEN_DETAIL:
            this.detailKey(k);
            break;
      }
   }

   /**
    * A touch on the current screen, as a key code.
    */
   final int pollScreenPointer() {
      if (this.screenId == SCREEN_PAGE && this.game.page != null) {
         return this.game.page.handlePointer();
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
   private void paintDetail(Graphics g) {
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
         UiPainter.drawText((String) this.game.detailLines.elementAt(i), x + 10, y, GameUiHelper.itemHeight, -1,
               ((Integer) this.game.detailColors.elementAt(i)).intValue(), g);
         y += GameUiHelper.cellWidth;
      }
      UiPainter.drawBottomBar((byte) -1, (byte) 1, g);
   }

   private void detailKey(int k) {
      if (k == -1 && infoScroll > 0) {
         infoScroll--;
      } else if (k == -2 && infoScroll < this.game.detailLines.size() - 1) {
         infoScroll++;
      } else if (k == -7) {
         this.infoVisible = false;
         this.goBack();
      }
   }

   /**
    * Opens the native text form of the given mode (InputForm2); target and channel are what the
    * mode works on.
    */
   public final void openInputForm(int mode, boolean reopenOnBack, String target, int channel) {
      this.inputOpen = true;
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(new InputForm2(mode, reopenOnBack, target, this, channel));
   }

   /**
    * Brings the canvas back after a native form.
    */
   public final void returnToScreen() {
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this);
   }

   /**
    * A native alert that goes back to the canvas after ms milliseconds.
    */
   public final void showAlert(String text, int ms) {
      if (this.alert == null) {
         this.alert = new Alert("");
      }
      this.alert.setString(text);
      this.alert.setTimeout(ms);
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.alert, this);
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
      if (showCount && item.amount > 1) {
         UiPainter.drawNumberRight(x + 26, y + 20, item.amount, g);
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
      UiPainter.drawText(text, x + 4, y + 2, GameUiHelper.itemHeight, -1, color, g);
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
}
