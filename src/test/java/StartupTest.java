import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start as a phone runs it: splash, title screen, the login menu on a key, its entries under
 * the arrow keys, and the exit that ends the MIDlet.
 */
public class StartupTest {

   @Test
   public void titleThenLoginMenuThenExit() throws Exception {
      final MainCanvas canvas = Midlet.start();
      Midlet.waitScreen(canvas, 16);

      // A key let go within the frame it went down in still counts.
      canvas.keyPressed(-5);
      canvas.keyReleased(-5);
      Midlet.taken(canvas, "keyCode");
      Thread.sleep(150);
      Midlet.waitScreen(canvas, -8);
      AccountScreen menu = AccountScreen.getInstance();
      assertEquals(1, menu.state);
      assertEquals(6, menu.scene.currentId);

      // Up moves through the login panel; Down past its buttons reaches the menu row.
      Midlet.key(canvas, -1);
      assertEquals(2, menu.scene.currentId);
      Midlet.key(canvas, -2);
      Midlet.key(canvas, -2);
      assertEquals(1, menu.focusGroup);
      assertEquals(0, menu.menuIndex);
      for (int i = 0; i < 5; i++) {
         Midlet.key(canvas, -4);
      }
      assertEquals(5, menu.menuIndex);

      // A tap on a menu slot selects it, the login panel staying whole: the keys go on.
      tap(canvas, 1);
      Midlet.waitFor("slot 1", () -> menu.menuIndex == 1);
      for (int i = 0; i < 4; i++) {
         Midlet.key(canvas, -4);
      }
      assertEquals(5, menu.menuIndex);

      // The last entry asks to confirm; yes shows the popup, whose exit key ends the MIDlet.
      Midlet.key(canvas, -5);
      Midlet.waitScreen(canvas, 13);
      Midlet.key(canvas, -5);
      Midlet.waitScreen(canvas, 14);
      Midlet.key(canvas, -7);
      Midlet.waitFor("the MIDlet to end", new Midlet.Condition() {
         public boolean holds() {
            return MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) == null;
         }
      });
      assertNull(MIDletBridge.getMIDletContext(GameMIDlet.getInstance()));
      assertTrue(ChatManager.ready);
   }

   /** Touches menu slot i (slots are 104 pixels wide from Layout.columnCount). */
   static void tap(MainCanvas canvas, int slot) {
      int x = Layout.columnCount + slot * 104 + 20;
      canvas.pointerPressed(x, Layout.originY + 20);
      canvas.pointerReleased(x, Layout.originY + 20);
   }
}
