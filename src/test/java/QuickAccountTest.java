import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quick button with an account stored: after the notice the server makes a new account
 * (39), which the client takes and enters the first server with at once (22).
 */
public class QuickAccountTest {

   @Test
   public void quickAccountIsMadeAndEntered() throws Exception {
      MainCanvas canvas = Midlet.loginMenu();
      Midlet.keys(canvas, -1, 3);
      Midlet.key(canvas, -5);
      Midlet.submit(new String[]{"demo01", "123456"});
      Midlet.key(canvas, -4);
      assertEquals(6, AccountScreen.getInstance().scene.currentId);

      Midlet.key(canvas, -5);
      Midlet.agree(canvas);
      Midlet.waitFor("the entry", new Midlet.Condition() {
         public boolean holds() {
            return GameUiHelper.isLoggedIn;
         }
      });
      String made = GameUiHelper.fieldValues[0];
      assertTrue(made.startsWith("guest"));
      assertEquals(GameUiHelper.fieldValues[1], Midlet.server.login().find(made).password);
      // The automatic entry connects to the first server: the role screen comes up.
      Midlet.waitFor("the game server", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof ClientContext;
         }
      });
   }
}
