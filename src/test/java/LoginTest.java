import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Logging in with an account and password typed into the form: an empty field and a wrong
 * password are refused, the right one brings the server list, and an entry with a notice only
 * shows its notice. The account is remembered while the box is ticked.
 */
public class LoginTest {

   @Test
   public void typedAccountGetsTheServerList() throws Exception {
      MainCanvas canvas = Midlet.loginMenu();
      LoginScreen view = Midlet.view(canvas);
      AccountScreen menu = AccountScreen.getInstance();

      // The login button with both boxes empty asks for them instead of sending.
      Midlet.key(canvas, -3);
      assertEquals(5, menu.scene.currentId);
      Midlet.key(canvas, -5);
      assertEquals(3, ((Number) Midlet.get(view, "loginStep")).intValue());
      Midlet.key(canvas, -5);

      Midlet.keys(canvas, -1, 3);
      assertEquals(0, menu.scene.currentId);
      Midlet.key(canvas, -5);
      Midlet.submit(new String[]{"demo01", "wrong1"});
      assertSame(canvas, Midlet.current());
      assertEquals(5, menu.scene.currentId);
      Midlet.key(canvas, -5);
      waitMessage(view, "密码错误。");

      Midlet.key(canvas, -5);
      Midlet.keys(canvas, -1, 3);
      Midlet.key(canvas, -5);
      Midlet.submit(new String[]{"demo01", "123456"});
      Midlet.key(canvas, -5);
      Midlet.waitScreen(canvas, 6);
      String[][] servers = (String[][]) Midlet.get(canvas, "serverEntries");
      assertEquals(4, servers.length);
      assertEquals("127.0.0.1:" + Midlet.server.gamePort(), servers[0][2]);

      // The last entry carries a notice: it is shown and nothing connects.
      Midlet.keys(canvas, -2, 3);
      Midlet.key(canvas, -5);
      assertEquals(1, ((Number) Midlet.get(canvas, "pendingState")).intValue());
      Midlet.waitScreen(canvas, 6);

      // "Remember account" is on: the login stored the account in the "userinfo" record.
      GameUiHelper.fieldValues[0] = "";
      ResourceCache.loadUserInfo();
      assertEquals("demo01", GameUiHelper.fieldValues[0]);

      // Back on the login panel the account shows, the box ticked. Unticked (left, up: the box),
      // the login stores no account: the panel, as after a restart, shows empty fields.
      Midlet.key(canvas, -7);
      Midlet.waitScreen(canvas, -8);
      assertEquals("demo01", menu.getInputField(0).text);
      Midlet.key(canvas, -3);
      Midlet.key(canvas, -1);
      Midlet.key(canvas, -5);
      assertEquals(-1, ((CheckList) menu.scene.getElement((byte) 2)).marks[0]);
      Midlet.key(canvas, -2);
      Midlet.key(canvas, -5);
      Midlet.waitScreen(canvas, 6);
      ResourceCache.loadUserInfo();
      assertEquals("", GameUiHelper.fieldValues[0]);
      Midlet.key(canvas, -7);
      Midlet.waitScreen(canvas, -8);
      assertEquals("", menu.getInputField(0).text);
      assertEquals(-1, ((CheckList) menu.scene.getElement((byte) 2)).marks[0]);
   }

   /** Waits until text is shown: in the message box, or as the loading state's result once it is applied. */
   static void waitMessage(final LoginScreen view, final String text) throws Exception {
      final AccountScreen screen = AccountScreen.getInstance();
      Midlet.waitFor("message " + text, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return text.equals(Midlet.get(view, "message"))
                  && (screen.textReady || screen.state == 9 && ((Number) Midlet.get(view, "netState")).intValue() > 0);
         }
      });
   }
}
