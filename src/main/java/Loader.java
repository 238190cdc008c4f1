/**
 * Leaves the world once the player confirmed it in the main menu: back to role selection
 * (dialogMode 1) or out of the game (dialogMode 2).
 */
public final class Loader {
   private static Loader instance;

   public static Loader getInstance() {
      if (instance == null) {
         instance = new Loader();
      }
      return instance;
   }

   /**
    * Mode 1 asks the server to let the role go (the role list follows its answer); mode 2 closes
    * the connection and ends the game.
    */
   public final void leave(GameApp game, byte mode) {
      if (mode == 1) {
         game.closeAll();
         game.leaveWorld();
      } else if (mode == 2) {
         game.connection.close();
         ChatManager.getInstance().shutdown();
      }
   }
}
