/*
 * MIDlet entry point: the constructor builds a ChatManager for dataStore, records this object as
 * the static instance, and starts the shared ChatManager when getInstance returns one. The
 * lifecycle callbacks do nothing, and exit closes cached resources before telling the platform the
 * MIDlet is destroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
   private ChatManager dataStore;
   private static GameMIDlet instance;

   private ChatManager core;

   public static GameMIDlet getInstance()
   {
      return instance;
   }

   public GameMIDlet()
   {
      this.dataStore = new ChatManager();
      System.out.println("Hack KEmulator (Disable memory view)");
      instance = this;

      // Null is allowed here; start runs only for a non-null instance.
      this.core = ChatManager.getInstance();
      if( this.core != null )
      {
          this.core.start();
      }
   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   protected void pauseApp() {
   }

   protected void startApp()
   {
   }

   public final void exit()
   {
      try
      {
         ResourceCache.closeAll();
         destroyApp(true);
         this.notifyDestroyed();
      } catch (MIDletStateChangeException ex) {
      }
   }
}
