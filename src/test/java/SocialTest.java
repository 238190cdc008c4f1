import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The social entries of the main menu (社交: team, mail, ranking, trade) and the friends page.
 */
public class SocialTest {
   static final String BOT = ChatTest.BOT;

   static void keys(ClientContext c, int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         Midlet.key(c, code);
      }
   }

   /** Closes a native form left open and backs out to the world view. */
   static void home(final ClientContext c) throws Exception {
      Midlet.waitFor("no alert", new Midlet.Condition() {
         public boolean holds() {
            return !(Midlet.current() instanceof javax.microedition.lcdui.Alert);
         }
      });
      if (Midlet.current() instanceof InputForm2) {
         Shown.fill(Midlet.current(), "backCommand", new String[0], new String[0]);
      }
      for (int i = 0; i < 6 && c.screenId != ClientContext.SCREEN_WORLD; i++) {
         Midlet.key(c, -7);
      }
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   /** From the world view: the main menu, its social group, and entry (0 team, 1 mail, 2 ranking,
    * 3 trade). */
   static void social(ClientContext c, int entry) throws Exception {
      Midlet.key(c, -6);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
      keys(c, -2, 4);
      Midlet.key(c, -5);
      keys(c, -2, entry);
      Midlet.key(c, -5);
   }

   /** The mailbox (main menu: social, mail). */
   static void mailbox(ClientContext c) throws Exception {
      social(c, 1);
      assertEquals(ClientContext.SCREEN_MAILBOX, c.screenId);
   }

   @Test
   public void rankingBoard() throws Exception {
      final ClientContext c = Midlet.world("rank1");
      social(c, 2);
      Midlet.waitFor("the ranking", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_DETAIL;
         }
      });
      assertEquals("等级排行榜", c.game.detailLines.elementAt(0));
      assertTrue(c.game.detailLines.contains("第1名  " + BOT + "  30级  在线"));
   }
}
