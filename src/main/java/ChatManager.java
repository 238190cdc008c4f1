import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The application core: it starts the splash, runs the one-time set-up, switches between the
 * login canvas and the game, and holds the one text editor every input field shares.
 */
public final class ChatManager {
   private static ChatManager instance;
   /** Set once the one-time set-up is done; the splash waits for it. */
   public static boolean ready = false;
   private static boolean pendingChat = false;
   private static TextEditor textEditor;
   private boolean started = false;
   /** The login canvas while it is shown. */
   public Displayable pending;
   /** The in-game canvas while the game runs. */
   private ClientContext game;

   public ChatManager() {
      instance = this;
      textEditor = new TextEditor();
   }

   public static ChatManager getInstance() {
      return instance;
   }

   public static TextEditor getTextEditor() {
      return textEditor;
   }

   /**
    * The first call shows the splash; a later call runs the set-up once and marks the core ready.
    */
   public final void start() {
      if (!this.started) {
         this.started = true;
         this.show(new SplashCanvas());
      } else if (!ready) {
         ResourceCache.openStores();
         ResourceCache.initialize();
         GameUiHelper.loadMainImages();
         ready = true;
      }
   }

   /**
    * Ends the splash with the login canvas, which puts itself on the display.
    */
   public final void stop() {
      this.pending = new MainCanvas();
   }

   public final void shutdown() {
      GameMIDlet.getInstance().exit();
   }

   /**
    * Leaves the login canvas for the game: the in-game canvas connects and asks for the roles.
    */
   public final void clear() {
      GameUiHelper.loadGameImages();
      this.game = new ClientContext();
      this.show(this.game);
      this.game.game.roleScreen.sendConfirm(false);
      this.game.game.roleScreen.setMode((byte) 9, (byte) 6);
   }

   /**
    * Leaves the game for the login menu.
    */
   public final void showPanel() {
      if (this.game != null) {
         this.game.game.connection.close();
         this.game.stop();
         this.game = null;
      }
      setPendingChat(true);
      this.pending = new MainCanvas();
   }

   public final void show(Displayable d) {
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(d);
   }

   /**
    * A new login canvas opens straight on the login menu while this is set.
    */
   public static boolean hasPendingChat() {
      return pendingChat;
   }

   public static void setPendingChat(boolean flag) {
      pendingChat = flag;
   }
}
