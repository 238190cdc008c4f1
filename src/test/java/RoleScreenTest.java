import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The role screen of an account that has two roles: the list, deleting one after typing
 * "delete", the creation catalogue, names refused (empty, taken), and a created role entering
 * the world. The steps run in order on one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoleScreenTest {
   static ClientContext c;
   static RoleSelectScreen screen;

   @BeforeClass
   public static void seededAccount() throws Exception {
      MainCanvas login = Midlet.loginMenu();
      Midlet.server.game().addRole("demo01", "alpha", false);
      Midlet.server.game().addRole("demo01", "beta", false);
      c = Midlet.enter(login);
      screen = c.game.roleScreen;
      waitMode(7);
   }

   @Test
   public void a_listsTheAccountsRoles() throws Exception {
      assertEquals(Arrays.asList("alpha", "beta", null, null), labels());
   }

   @Test
   public void b_deleteRefusedWithoutTheWord() throws Exception {
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      waitMode(12);
      Midlet.key(c, -5);
      assertEquals(1, ((Integer) Midlet.get(screen, "deleteHint")).intValue());
      assertEquals(12, mode());
      assertEquals(Arrays.asList("alpha", "beta"), Midlet.server.game().roleNames("demo01"));
   }

   @Test
   public void c_deleteAfterTypedConfirmation() throws Exception {
      // multi-tap: d, (end the tap), e, l, e, t, e
      int[] taps = {51, -4, 51, 51, 53, 53, 53, 51, 51, 56, 51, 51};
      for (int i = 0; i < taps.length; i++) {
         Midlet.key(c, taps[i]);
      }
      assertEquals("delete", screen.confirmText);
      Midlet.key(c, -5);
      waitMode(7);
      assertEquals(Arrays.asList("alpha"), Midlet.server.game().roleNames("demo01"));
      assertEquals(Arrays.asList("alpha", null, null, null), labels());
      Midlet.waitFor("the note", () -> {
         for (Object w : (Object[]) Midlet.get(c.game.messages, "slots")) {
            if (w != null && "删除成功".equals(((QueuedMessage) w).getLabel())) {
               return true;
            }
         }
         return false;
      });
   }

   @Test
   public void d_catalogueAndEmptyNameRefused() throws Exception {
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      waitMode(8);
      assertEquals(12, ((Object[]) Midlet.get(screen, "roleSlots")).length);
      assertEquals("长发", ((String[]) Midlet.get(screen, "hairNames"))[1]);
      Midlet.key(c, -6);
      NameInputForm form = nameForm("");
      Midlet.waitFor("the alert", () -> Midlet.current() instanceof Alert);
      assertEquals("请输入角色的名字！", ((Alert) Midlet.current()).getString());
      assertEquals(Arrays.asList("alpha"), Midlet.server.game().roleNames("demo01"));
      Midlet.waitFor("the form back", () -> Midlet.current() == form);
      form.commandAction((Command) Midlet.get(form, "backCommand"), form);
   }

   @Test
   public void e_takenNameRefused() throws Exception {
      Midlet.waitFor("the canvas", () -> Midlet.current() == c);
      Midlet.key(c, 35);
      nameForm("alpha");
      Midlet.key(c, -6);
      Midlet.waitFor("the refusal", () -> mode() == 9 && ((Integer) Midlet.get(screen, "dialogState")).intValue() == 2);
      assertEquals(Arrays.asList("alpha"), Midlet.server.game().roleNames("demo01"));
      Midlet.key(c, -5);
      waitMode(8);
   }

   @Test
   public void f_createdRoleEntersTheWorld() throws Exception {
      Midlet.key(c, 35);
      nameForm("hero1");
      Midlet.key(c, -6);
      Midlet.waitForWorld(c);
      assertEquals(Arrays.asList("alpha", "hero1"), Midlet.server.game().roleNames("demo01"));
      assertEquals("hero1", c.game.player.name);
      assertEquals(1001, c.game.scene.mapId);
   }

   /** Waits for the name form, types name and OKs it. */
   static NameInputForm nameForm(String name) throws Exception {
      Midlet.waitFor("the name form", () -> Midlet.current() instanceof NameInputForm);
      NameInputForm form = (NameInputForm) Midlet.current();
      ((TextField) Midlet.get(form, "nameField")).setString(name);
      form.commandAction((Command) Midlet.get(form, "confirmCommand"), form);
      return form;
   }

   static int mode() throws Exception {
      return ((Number) Midlet.get(screen, "mode")).intValue();
   }

   static void waitMode(int mode) throws Exception {
      Midlet.waitFor("role screen mode " + mode, () -> mode() == mode);
   }

   /** The names on the role cards (null: an empty card). */
   static List<String> labels() throws Exception {
      Vector roles = (Vector) Midlet.get(screen, "roleList");
      String[] names = new String[roles.size()];
      for (int i = 0; i < names.length; i++) {
         names[i] = roles.elementAt(i) == null ? null : ((CellAnimator) roles.elementAt(i)).label;
      }
      return Arrays.asList(names);
   }
}
