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
      this.keyHeld = true;
   }

   /**
    * -1000 (from a screen) drops a key that is still held.
    */
   public final void keyReleased(int keyCode) {
      this.keyHeld = false;
      if (keyCode == -1000) {
         this.key = -1000;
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
      // the task prompt (quest) is drawn over the world view
      switch (this.screenId == SCREEN_TASK ? SCREEN_WORLD : this.screenId) {
         case SCREEN_PAGE:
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
      }
      // ---- quest: the task wheel (only over the world view)
      this.game.tasks.paintWheel(g);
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
      switch (this.screenId) {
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
      }
   }

   /**
    * A touch on the current screen, as a key code.
    */
   final int pollScreenPointer() {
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
         UiPainter.drawText((String) this.game.detailLines.elementAt(i), x + 10, y, GameUiHelper.itemHeight, -1,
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
      UiPainter.drawText(text, x + 4, y + 2, GameUiHelper.itemHeight, -1, color, g);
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
   public final Item2 getStageItem(int id) {
      return (Item2) this.currentStage.getElement((byte) id);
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
         this.game.awardScreen.paintCountdown(g, GameUiHelper.screenWidth - 60, 60);
      }
   }
}
