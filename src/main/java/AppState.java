import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the menu music. A phone without sound, or a missing file, leaves it silent.
 */
public final class AppState {
   /** Music follows the canvas being shown and hidden only while this is set. */
   public static boolean foreground = true;
   public static boolean running = true;
   private int loopCount;
   private Player player;

   public AppState(int loopCount) {
      this.loopCount = loopCount;
   }

   /**
    * Starts the resource from the beginning, replacing what was playing.
    */
   public final void play(String resource) {
      this.stop();
      try {
         InputStream in = this.getClass().getResourceAsStream(resource);
         this.player = Manager.createPlayer(in, "audio/midi");
         this.player.setLoopCount(this.loopCount);
         this.player.start();
      } catch (Exception e) {
         this.player = null;
      }
   }

   public final void pause() {
      try {
         if (this.player != null) {
            this.player.stop();
         }
      } catch (Exception e) {
      }
   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }
}
