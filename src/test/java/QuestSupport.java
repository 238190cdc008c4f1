import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/** Test helper for the quest area: the stand-in's state, and what the message bar shows. */
final class QuestSupport {
   /** The stand-in's service of that class (its state is what the server now holds). */
   static Object service(String name) throws Exception {
      List services = (List) Midlet.get(Midlet.server.game(), "services");
      for (int i = 0; i < services.size(); i++) {
         if (services.get(i).getClass().getName().equals("stub." + name)) {
            return services.get(i);
         }
      }
      throw new AssertionError("no service " + name);
   }

   /** A field of the stand-in's quest state of the role c plays. */
   static Object quest(ClientContext c, String field) throws Exception {
      Map states = (Map) Midlet.get(service("QuestService"), "states");
      return Midlet.get(states.get(new Integer(c.game.player.id)), field);
   }

   /** Waits until the message bar shows text. */
   static void message(final ClientContext c, final String text) throws Exception {
      Midlet.waitFor("the message " + text, new Midlet.Condition() {
         public boolean holds() throws Exception {
            Vector all = new Vector((Vector) Midlet.get(c.game.messages, "queue"));
            Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
            for (int i = 0; i < slots.length; i++) {
               all.addElement(slots[i]);
            }
            for (int i = 0; i < all.size(); i++) {
               String label = all.elementAt(i) == null ? null : ((QueuedMessage) all.elementAt(i)).getLabel();
               if (text.equals(label)) {
                  return true;
               }
            }
            return false;
         }
      });
   }

   static void keys(ClientContext c, int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         Midlet.key(c, code);
      }
   }

   /** The text in a cell of the table the page shows (element 0 of the canvas's stage). */
   static String cell(ClientContext c, int row, int column) throws Exception {
      ListCell[] cells = ((MenuTable) c.currentStage.getElement((byte) 0)).getRow(row);
      return ((String[]) Midlet.get(cells[column], "labels"))[0];
   }

   /** Waits for the page to show the view with that id, with its reply read. */
   static void view(final ClientContext c, final int view) throws Exception {
      Midlet.waitFor("view " + view, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_PAGE && c.game.auction != null && c.game.auction.view == view
                  && !c.isBusy();
         }
      });
   }

   /** Types value into the shown GameInputForm and confirms it. */
   static void type(String value) throws Exception {
      Midlet.waitFor("the input form", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof GameInputForm;
         }
      });
      GameInputForm form = (GameInputForm) Midlet.current();
      ((TextField) Midlet.get(form, "input1")).setString(value);
      form.commandAction((Command) Midlet.get(form, "confirmCommand"), form);
   }
}
