import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Test helper for the item and reward screens: the main menu path, the messages shown, an input
 * form filled as a player does, and the role's bag as the stand-in holds it.
 */
final class Items {
   /** Opens main menu group 0, its entry group, then the entry (digits pick rows). */
   static void menu(ClientContext c, int group, int entry) throws Exception {
      Midlet.key(c, -6);
      Midlet.key(c, 49 + group);
      Midlet.key(c, 49 + entry);
   }

   /** Leaves what is open (back key) until the world view shows with nothing over it. */
   static void toWorld(final ClientContext c) throws Exception {
      for (int i = 0; i < 8 && !(c.screenId == ClientContext.SCREEN_WORLD && !c.game.messages.hasButton()); i++) {
         Midlet.key(c, -7);
      }
      Midlet.waitFor("the world view", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_WORLD && !c.isBusy();
         }
      });
   }

   static void waitPage(final ClientContext c, final Class screen) throws Exception {
      Midlet.waitFor(screen.getName(), new Midlet.Condition() {
         public boolean holds() {
            return screen.isInstance(c.game.page) && c.screenId == ClientContext.SCREEN_PAGE && !c.isBusy();
         }
      });
   }

   /** True while a toast or message box holding text is shown or queued. */
   static boolean shown(ClientContext c, String text) throws Exception {
      Vector all = new Vector();
      Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
      for (int i = 0; i < slots.length; i++) {
         all.addElement(slots[i]);
      }
      Vector queue = (Vector) Midlet.get(c.game.messages, "queue");
      for (int i = 0; i < queue.size(); i++) {
         all.addElement(queue.elementAt(i));
      }
      for (int i = 0; i < all.size(); i++) {
         if (all.elementAt(i) != null) {
            String label = ((QueuedMessage) all.elementAt(i)).getLabel();
            if (label != null && label.indexOf(text) >= 0) {
               return true;
            }
         }
      }
      return false;
   }

   static void waitShown(final ClientContext c, final String text) throws Exception {
      Midlet.waitFor("\"" + text + "\"", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return shown(c, text);
         }
      });
   }

   /** Waits for a message box holding text and answers it with key. */
   static void answer(final ClientContext c, String text, int key) throws Exception {
      waitShown(c, text);
      Midlet.waitFor("the box", new Midlet.Condition() {
         public boolean holds() {
            return c.game.messages.hasButton();
         }
      });
      Midlet.key(c, key);
   }

   /** Types text into the native form of mode and OKs it. */
   static void form(ClientContext c, String text) throws Exception {
      Midlet.waitFor("the input form", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof GameInputForm;
         }
      });
      GameInputForm form = (GameInputForm) Midlet.current();
      ((TextField) Midlet.get(form, "input1")).setString(text);
      form.commandAction((Command) Midlet.get(form, "confirmCommand"), form);
   }

   /** The stand-in service of that class name. */
   static Object service(String name) throws Exception {
      List services = (List) Midlet.get(Midlet.get(Midlet.server, "game"), "services");
      for (int i = 0; i < services.size(); i++) {
         if (services.get(i).getClass().getSimpleName().equals(name)) {
            return services.get(i);
         }
      }
      return null;
   }

   /** The stand-in's state object of the role in that service (map field). */
   static Object state(ClientContext c, String service, String map) throws Exception {
      return ((Map) Midlet.get(service(service), map)).get(new Integer(c.game.player.id));
   }

   /** How many of the named item the role has in its bag on the stand-in. */
   static int owned(ClientContext c, String name) throws Exception {
      if (state(c, "ItemService", "stocks") == null) {
         // nothing asked for the bag yet: the stand-in makes it on first use
         Object game = Midlet.get(Midlet.server, "game");
         java.lang.reflect.Method sessions = game.getClass().getDeclaredMethod("sessions", new Class[0]);
         sessions.setAccessible(true);
         Object session = ((List) sessions.invoke(game, new Object[0])).get(0);
         Object items = service("ItemService");
         java.lang.reflect.Method stock = items.getClass().getDeclaredMethod("stock", new Class[]{session.getClass()});
         stock.setAccessible(true);
         stock.invoke(items, new Object[]{session});
      }
      Object[] bag = (Object[]) Midlet.get(state(c, "ItemService", "stocks"), "bag");
      int n = 0;
      for (int i = 0; i < bag.length; i++) {
         if (bag[i] != null && Midlet.get(Midlet.get(bag[i], "def"), "name").equals(name)) {
            n += ((Integer) Midlet.get(bag[i], "count")).intValue();
         }
      }
      return n;
   }

   static void waitOwned(final ClientContext c, final String name, final int count) throws Exception {
      Midlet.waitFor(name + " x" + count, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return owned(c, name) == count;
         }
      });
   }
}
