import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for game screens. Provides common state and helper
 * methods.
 */
public abstract class BaseScreen {

   protected GameApp game;
   protected MenuList menu;
   protected ConnectionConfig input;
   protected PacketBuffer buffer;
   protected ClientContext canvas;
   protected PacketBuffer sharedBuffer;
   protected Stage popup;

   public BaseScreen(GameApp game) {
      this.game = game;
      this.canvas = game.clientContext;
      this.buffer = game.inputBuffer;
      this.sharedBuffer = game.outputBuffer;
      this.input = game.connection;
   }

   /**
    * Panels are closed before the references are cleared, since closing uses canvas.
    */
   public void destroy() {
      this.resetPanels();
      this.game = null;
      this.canvas = null;
      this.buffer = null;
      this.sharedBuffer = null;
      this.input = null;
   }

   /** Paints the screen while it is the current page. */
   public abstract void paint(Graphics g);

   /** A key while it is the current page. */
   public abstract void onKey(int key);

   /** A touch, as the key it stands for (-1000 for none): here only the soft key labels. */
   public int handlePointer() {
      if (Input.hitTestLeft()) {
         return -6;
      }
      if (Input.hitTestRight()) {
         return -7;
      }
      return -1000;
   }

   /** Reads the reply id from buffer. */
   public abstract void onResponse(int id);

   /** After onResponse: what the reply id shows next. */
   public void onResponseError(int id) {
   }

   /** The open menu takes key k, and closes on a choice or back: the row chosen (< 0 for none). */
   protected final byte menuChoice(int k) {
      this.menu.handleKey(k);
      byte row = this.menu.takePendingCommand();
      if (row == -2 || row >= 0) {
         this.closePanels();
      }
      return row;
   }

   protected void closePanels() {
      if(this.popup != null) {
         this.popup.update();
         // the canvas's current stage goes too, so it never paints a closed popup
         if(this.canvas.currentStage == this.popup) {
            this.canvas.currentStage = null;
         }
         this.popup = null;
      }

      // The canvas's current menu is cleared too, so it never points at a released menu.
      if(this.menu != null) {
         this.menu.release();
         this.menu = null;
         this.canvas.currentMenu = null;
      }

   }

   protected final void showMessage(String text, int mode) {
      this.game.messages.addButton(text, mode);
   }

   protected final void showText(String text) {
      this.game.messages.addInfo(text);
   }

   protected final void sendCancel() {
      // Command 18 is sent without closing panels, unlike resetAndSend.
      this.sendCommand((short)18);
   }

   protected final void sendConfirm() {
      this.resetAndSend(this.canvas.confirmId);
   }

   protected final void resetAndSend(short commandId) {
      this.resetPanels();
      this.sendCommand(commandId);
   }

   protected void resetPanels() {
      this.closePanels();
   }

   protected final void setMenu(String[] options) {
      this.menu = new MenuList(options);
      this.canvas.currentMenu = this.menu;
   }

   protected final void showPopup(String message) {
      // An open popup or menu is closed first, so only one panel is active.
      this.closePanels();
      this.popup = new Stage();
      this.popup.load(message);
      this.canvas.currentStage = this.popup;
   }

   protected final void switchScreen(short screenId) {
      this.canvas.requestPage(screenId);
   }

   protected final void handleEvent(byte eventId) {
      this.game.setWaiting(eventId);
   }

   protected final void sendCommand(short commandId) {
      this.canvas.setScreen(commandId, true);
   }
}
