import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The tutorial guide (QuestController) of a new role: its first branch tells the role to see
 * the master, walks it to the village chief once a key is pressed and opens the talk; the
 * finished branch reaches the server (512), which sends it back on the next entry (800).
 */
public class TutorialTest {

   @Test
   public void newRoleIsGuidedAndTheServerKeepsItsProgress() throws Exception {
      Midlet.tutorial = true;
      final ClientContext c = Midlet.world("guide1");
      final QuestController q = c.game.quest;
      Midlet.waitFor("the guide's first step", new Midlet.Condition() {
         public boolean holds() {
            return q.isActive();
         }
      });
      assertEquals(((String[]) Midlet.get(q, "texts"))[0], Midlet.get(q, "currentText"));
      Midlet.key(c, -5);
      assertEquals(1, ((Number) Midlet.get(q, "step")).intValue());
      Midlet.waitFor("the chief's talk", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_NPC && !c.isBusy();
         }
      });
      assertEquals("村长", c.game.npcTable.name);
      assertFalse(q.isActive());
      Midlet.waitFor("the progress on the server", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return (((Number) QuestSupport.quest(c, "flags")).intValue() & 1) == 1;
         }
      });
   }
}
