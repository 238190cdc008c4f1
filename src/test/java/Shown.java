import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** Test helper for the in-game forms: what the player is told, and the stand-in's state. */
final class Shown {
   /** Waits until the message bar (or a message box) shows a text containing part. */
   static void message(final ClientContext c, final String part) throws Exception {
      Midlet.waitFor("the message " + part, new Midlet.Condition() {
         public boolean holds() throws Exception {
            Vector all = new Vector((Vector) Midlet.get(c.game.messages, "queue"));
            Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
            for (int i = 0; i < slots.length; i++) {
               all.addElement(slots[i]);
            }
            for (int i = 0; i < all.size(); i++) {
               String label = all.elementAt(i) == null ? null : ((QueuedMessage) all.elementAt(i)).getLabel();
               if (label != null && label.indexOf(part) >= 0) {
                  return true;
               }
            }
            return false;
         }
      });
   }

   /** Waits until the canvas shows screen id and no request is waiting. */
   static void screen(final ClientContext c, final int id) throws Exception {
      Midlet.waitFor("screen " + id, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == id && !c.isBusy();
         }
      });
   }

   /** Waits for a native form of the given class and returns it. */
   static Displayable form(final Class type) throws Exception {
      Midlet.waitFor(type.getName(), new Midlet.Condition() {
         public boolean holds() {
            return type.isInstance(Midlet.current());
         }
      });
      return Midlet.current();
   }

   /** Types the values into the form's text fields (null leaves one) and gives it the command. */
   static void fill(Object form, String command, String[] fields, String[] values) throws Exception {
      for (int i = 0; i < fields.length; i++) {
         ((TextField) Midlet.get(form, fields[i])).setString(values[i]);
      }
      ((javax.microedition.lcdui.CommandListener) form).commandAction((Command) Midlet.get(form, command), (Displayable) form);
   }

   /** The stand-in's service of the given class (its state is what the server now holds). */
   static Object service(String name) throws Exception {
      List services = (List) Midlet.get(Midlet.get(Midlet.server, "game"), "services");
      for (int i = 0; i < services.size(); i++) {
         if (services.get(i).getClass().getName().equals("stub." + name)) {
            return services.get(i);
         }
      }
      throw new AssertionError("no service " + name);
   }
}
