import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

/**
 * Test helper for growing the character: the main menu's 修炼 group (the stand-in's menu tree),
 * the messages shown, and the stand-in's growth state of the role.
 */
final class Growth {
   /** Back to the world, then the main menu's 修炼 group and its entry (1 炼气, 2 聚气, 3 气海, 4 经脉, 5 修炼). */
   static void open(ClientContext c, int entry) throws Exception {
      menu(c, new int[] {51, 48 + entry});
   }

   /** Back to the world, then the main menu and the digit keys of its entries. */
   static void menu(final ClientContext c, int[] digits) throws Exception {
      Midlet.waitFor("the main menu's groups", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null && !c.isBusy();
         }
      });
      for (int i = 0; i < 8 && c.screenId != ClientContext.SCREEN_WORLD; i++) {
         Midlet.key(c, -7);
      }
      Midlet.key(c, -6);
      waitScreen(c, ClientContext.SCREEN_MENU);
      for (int i = 0; i < digits.length; i++) {
         Midlet.key(c, digits[i]);
      }
   }

   static void waitScreen(final ClientContext c, final int screen) throws Exception {
      Midlet.waitFor("screen " + screen, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == screen;
         }
      });
   }

   static void waitIdle(final ClientContext c) throws Exception {
      Midlet.waitFor("the reply", new Midlet.Condition() {
         public boolean holds() {
            return !c.isBusy();
         }
      });
   }

   /** A message the player sees (or is about to): a tip, an alert or a box. */
   static boolean shown(ClientContext c, String text) throws Exception {
      Vector all = new Vector((Vector) Midlet.get(c.game.messages, "queue"));
      Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
      for (int i = 0; i < slots.length; i++) {
         all.addElement(slots[i]);
      }
      for (int i = 0; i < all.size(); i++) {
         if (all.elementAt(i) != null && text.equals(((QueuedMessage) all.elementAt(i)).getLabel())) {
            return true;
         }
      }
      return false;
   }

   /** The stand-in's growth state of the role c plays (GrowthService.State), or one of its fields. */
   static Object state(ClientContext c, String field) throws Exception {
      List roles = (List) Midlet.get(Midlet.server.login().find("demo01"), "roles");
      for (int i = 0; i < roles.size(); i++) {
         if (c.game.player.name.equals(Midlet.get(roles.get(i), "name"))) {
            Object state = Midlet.get(roles.get(i), "growth");
            return field == null ? state : Midlet.get(state, field);
         }
      }
      throw new AssertionError("no role " + c.game.player.name);
   }

   /** Sets the role's cultivation on the stand-in; returns what it was. */
   static long setCultivation(ClientContext c, long value) throws Exception {
      Object state = state(c, null);
      Field f = state.getClass().getDeclaredField("cultivation");
      f.setAccessible(true);
      long was = f.getLong(state);
      f.setLong(state, value);
      return was;
   }
}
