import java.util.List;
import java.util.Map;
import java.util.Vector;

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

   /** Waits until the message bar shows a text containing part. */
   static void message(final ClientContext c, final String part) throws Exception {
      Midlet.waitFor("the message " + part, new Midlet.Condition() {
         public boolean holds() throws Exception {
            Vector all = new Vector((Vector) Midlet.get(c.game.messages, "queue"));
            Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
            for (int i = 0; i < slots.length; i++) {
               all.addElement(slots[i]);
            }
            for (int i = 0; i < all.size(); i++) {
               String label = all.elementAt(i) == null ? null : ((Widget2) all.elementAt(i)).getLabel();
               if (label != null && label.indexOf(part) >= 0) {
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
}
