import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu's help pages (topics from /help.bin), "repair network" (the other login server and a
 * fresh sender) and "repair game" (every resource store cleared, step by step).
 */
public class HelpAndRepairTest {

   @Test
   public void helpAndBothRepairs() throws Exception {
      final MainCanvas canvas = Midlet.loginMenu();
      final AccountScreen screen = AccountScreen.getInstance();
      LoginScreen view = Midlet.view(canvas);

      Midlet.key(canvas, -2);
      Midlet.key(canvas, -4);
      Midlet.key(canvas, -5);
      assertEquals(4, screen.state);
      Midlet.key(canvas, -2);
      Midlet.key(canvas, -5);
      assertEquals(1, ((Number) Midlet.get(screen, "helpPage")).intValue());
      String[][] topics = (String[][]) Midlet.get(screen, "helpContent");
      assertEquals(3, topics.length);
      assertTrue(topics[0][0].length() > 0);
      Midlet.key(canvas, -7);
      Midlet.key(canvas, -7);
      assertEquals(1, screen.state);

      int server = GameUiHelper.currentState;
      Midlet.keys(canvas, -4, 2);
      Midlet.key(canvas, -5);
      assertEquals(20, ((Number) Midlet.get(view, "loginStep")).intValue());
      assertEquals(server == 0 ? 2 : 0, GameUiHelper.currentState);
      assertEquals(0, LoginController.retryCount);
      Midlet.key(canvas, -5);

      Object particles = ResourceCache.findResource((byte) 0, "1044");
      Midlet.key(canvas, -4);
      Midlet.key(canvas, -5);
      Midlet.waitFor("the repair", new Midlet.Condition() {
         public boolean holds() {
            return ResourceCache.cacheGeneration == 5 && screen.mode == 0;
         }
      });
      assertNotSame(particles, ResourceCache.findResource((byte) 0, "1044"));
   }
}
