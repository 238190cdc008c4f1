import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial guide (QuestController) of a new role: its first branch tells the role to see
 * the master, walks it to the village chief once a key is pressed and opens the talk; a page that
 * has a branch (the meridians, the pets) starts it when it opens. A finished branch reaches the
 * server (512), which sends it back on the next entry (800). The steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
   static ClientContext c;
   static QuestController q;

   @BeforeClass
   public static void newRole() throws Exception {
      Midlet.tutorial = true;
      c = Midlet.world("guide1");
      q = c.game.quest;
   }

   static void waitGuide(final boolean active) throws Exception {
      Midlet.waitFor("the guide " + (active ? "on" : "off"), new Midlet.Condition() {
         public boolean holds() {
            return q.isActive() == active;
         }
      });
   }

   static String text(int step) throws Exception {
      return ((String[]) Midlet.get(q, "texts"))[step];
   }

   /** Waits until the server holds branch as done. */
   static void done(final int branch) throws Exception {
      Midlet.waitFor("branch " + branch + " on the server", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return (((Number) QuestSupport.quest(c, "flags")).intValue() >> branch & 1) == 1;
         }
      });
   }

   @Test
   public void a_newRoleIsGuidedToTheChief() throws Exception {
      waitGuide(true);
      assertEquals(text(0), Midlet.get(q, "currentText"));
      Midlet.key(c, -5);
      assertEquals(1, ((Number) Midlet.get(q, "step")).intValue());
      Midlet.waitFor("the chief's talk", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_NPC && !c.isBusy();
         }
      });
      assertEquals("村长", c.game.npcTable.name);
      assertFalse(q.isActive());
      done(0);
   }

   /** Opens a main menu entry: its page shows, its branch its first step; keys end the branch. */
   static void pageBranch(int group, int entry, final int screen, int firstStep, int branch) throws Exception {
      Items.toWorld(c);
      Items.menu(c, group, entry);
      Midlet.waitFor("screen " + screen, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == screen;
         }
      });
      waitGuide(true);
      assertEquals(text(firstStep), Midlet.get(q, "currentText"));
      for (int i = 0; i < 4 && q.isActive(); i++) {
         Midlet.key(c, -5);
      }
      done(branch);
   }

   @Test
   public void b_meridianAndPetPagesStartTheirBranches() throws Exception {
      // 修炼 > 经脉 (page 126): branch 14; 角色 > 宠物 (page 127): branch 13
      pageBranch(2, 3, ClientContext.SCREEN_ACUPOINT, 39, 14);
      pageBranch(0, 2, ClientContext.SCREEN_PETS, 30, 13);
   }
}
