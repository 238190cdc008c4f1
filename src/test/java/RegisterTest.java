import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Registering through the form after the notice: a taken name comes back with a free one, which
 * reopens the form; the account made is then known to the server.
 */
public class RegisterTest {

   @Test
   public void takenNameReopensTheFormWithTheSuggestion() throws Exception {
      MainCanvas canvas = Midlet.loginMenu();
      LoginScreen view = Midlet.view(canvas);

      // The first menu entry fetches the notice (32, then 34 on agreeing) and opens the form.
      Midlet.key(canvas, -2);
      Midlet.key(canvas, -5);
      Midlet.agree(canvas);
      Midlet.submit(new String[]{"demo01", "abcdef", "abcdef"});
      LoginTest.waitMessage(view, "账号demo01已被注册，推荐使用demo011。");
      Midlet.key(canvas, -5);

      assertEquals("demo011", Midlet.field("accountField"));
      Midlet.submit(new String[0]);
      Midlet.waitFor("the new account", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.server.login().find("demo011") != null;
         }
      });
      assertEquals("abcdef", Midlet.server.login().find("demo011").password);
      // Registered, the client goes on to enter the game with it (cmd 22).
      Midlet.waitFor("the entry", new Midlet.Condition() {
         public boolean holds() {
            return GameUiHelper.isLoggedIn;
         }
      });
   }
}
