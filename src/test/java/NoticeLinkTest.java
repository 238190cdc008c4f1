import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The notice's link: key '0' on the notice hands the link to the platform (the emulator reports
 * the request) and the notice stays; back leaves it for the login menu.
 */
public class NoticeLinkTest {

   @Test
   public void zeroOpensTheNoticeLink() throws Exception {
      final Vector requests = new Vector();
      org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            requests.addElement(title + text);
         }
      });
      MainCanvas canvas = Midlet.loginMenu();
      final LoginScreen view = Midlet.view(canvas);
      Midlet.key(canvas, -2);
      Midlet.key(canvas, -5);
      Midlet.waitFor("the notice and its link", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return AccountScreen.getInstance().state == 88 && ((String) Midlet.get(view, "linkUrl")).endsWith("/agreement");
         }
      });
      final String link = (String) Midlet.get(view, "linkUrl");

      Midlet.key(canvas, 48);
      Midlet.waitFor("the platform request", new Midlet.Condition() {
         public boolean holds() {
            return requests.toString().indexOf(link) >= 0;
         }
      });
      assertEquals("http://127.0.0.1:" + Midlet.server.httpPort() + "/agreement", link);
      assertEquals(88, AccountScreen.getInstance().state);

      // back leaves the notice for the login menu, and the login goes through
      Midlet.key(canvas, -7);
      assertEquals(1, AccountScreen.getInstance().state);
      Midlet.keys(canvas, -1, 3);
      Midlet.key(canvas, -5);
      Midlet.submit(new String[]{"demo01", "123456"});
      Midlet.key(canvas, -5);
      Midlet.waitScreen(canvas, 6);
   }
}
