import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stand-in's account merge01 holds a role that must take a new name (after a server merge):
 * it may not enter; its menu still offers creation (the catalogue comes after the creation screen
 * opens); the rename (303) is refused for a taken name and done for a free one; then the account's
 * other role enters the world. The steps run in order on one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoleRenameTest {
   static ClientContext c;

   @BeforeClass
   public static void seededAccount() throws Exception {
      c = Midlet.enter(Midlet.loginMenu(), "merge01");
      RoleScreenTest.screen = c.game.roleScreen;
      RoleScreenTest.waitMode(7);
   }

   @Test
   public void a_enterRefusedUntilRenamed() throws Exception {
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      assertEquals(3, c.game.roleScreen.uiState);
      Midlet.key(c, -5);
      assertEquals(0, c.game.roleScreen.uiState);
      assertEquals(7, RoleScreenTest.mode());
   }

   @Test
   public void b_createFromTheRenameMenu() throws Exception {
      Midlet.key(c, -5);
      for (int i = 0; i < 3; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
      RoleScreenTest.waitMode(8);
      Midlet.waitFor("the catalogue", () -> Midlet.get(RoleScreenTest.screen, "roleSlots") != null);
      Midlet.key(c, -7);
      RoleScreenTest.waitMode(7);
   }

   @Test
   public void c_renameRefusedForATakenName() throws Exception {
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      RoleScreenTest.nameForm("gamma");
      waitDialog(5);
      assertEquals(Arrays.asList("gamma", "delta"), Midlet.server.game().roleNames("merge01"));
   }

   @Test
   public void d_renamed() throws Exception {
      Midlet.key(c, -5);
      RoleScreenTest.nameForm("eps");
      waitDialog(6);
      assertEquals(Arrays.asList("gamma", "eps"), Midlet.server.game().roleNames("merge01"));
   }

   @Test
   public void e_declinedEntryListsTheNewName() throws Exception {
      Midlet.key(c, -7);
      RoleScreenTest.waitMode(7);
      assertEquals(Arrays.asList("gamma", "eps", null, null), RoleScreenTest.labels());
      assertFalse(c.game.roleScreen.getSelectedRole().visible);
   }

   @Test
   public void f_chosenRoleEntersTheWorld() throws Exception {
      Midlet.key(c, -3);
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Midlet.waitForWorld(c);
      assertEquals("gamma", c.game.player.name);
      assertEquals(1001, c.game.scene.mapId);
   }

   static void waitDialog(int state) throws Exception {
      Midlet.waitFor("dialog state " + state, () -> RoleScreenTest.mode() == 9
            && ((Integer) Midlet.get(RoleScreenTest.screen, "dialogState")).intValue() == state);
   }
}
