import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The system menu's "back to role selection" and "leave the game": each asks to confirm first.
 * One role for the class, in name order: back to the role list (and in again), then leaving.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaveWorldTest {
   private static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("leave1");
      Midlet.waitFor("the main menu", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null;
         }
      });
   }

   /** The stand-in's session of the account: the role it plays, null for none. */
   static Object serverRole() throws Exception {
      for (Object s : (java.util.List) Midlet.get(Midlet.server.game(), "sessions")) {
         return Midlet.get(s, "role");
      }
      return null;
   }

   @Test
   public void backToRoleSelectionAsksThenShowsTheRoles() throws Exception {
      // system menu, 重选角色: the confirm box; back keeps the world
      Midlet.key(c, -7);
      Midlet.key(c, '3');
      assertEquals(1, c.dialogMode);
      Midlet.key(c, -7);
      assertEquals(0, c.dialogMode);
      assertNull(c.game.roleScreen);
      // again, and yes: the server lets the role go and the role list shows
      Midlet.key(c, '3');
      assertEquals(1, c.dialogMode);
      Midlet.key(c, -6);
      Midlet.waitFor("the role list", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return c.game.roleScreen != null && ((Number) Midlet.get(c.game.roleScreen, "mode")).intValue() == 7;
         }
      });
      assertNull(serverRole());
      assertEquals(0, c.dialogMode);
      // the role enters again: its menu, then enter
      Midlet.key(c, -6);
      Midlet.key(c, -6);
      Midlet.waitFor("the world again", new Midlet.Condition() {
         public boolean holds() {
            return c.game.roleScreen == null && c.screenId == ClientContext.SCREEN_WORLD && !c.isBusy()
                  && c.game.menus != null;
         }
      });
      assertNotNull(serverRole());
      assertEquals("leave1", c.game.player.name);
   }

   @Test
   public void exitAsksThenEndsTheGame() throws Exception {
      Midlet.key(c, -7);
      Midlet.key(c, '4');
      assertEquals(2, c.dialogMode);
      Midlet.key(c, -6);
      Midlet.waitFor("the MIDlet to end", new Midlet.Condition() {
         public boolean holds() {
            return MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) == null;
         }
      });
      Midlet.waitFor("the server to lose the session", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((java.util.List) Midlet.get(Midlet.server.game(), "sessions")).isEmpty();
         }
      });
   }
}
