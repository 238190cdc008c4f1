import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Growing the character, opened from the main menu's 修炼 group (the stand-in's menu tree):
 * training (TrainingScreen), the acupoint chart (AcupointPanel on GameContext) and the gas views
 * (GasScreen), each answered from the role's state on the stand-in.
 */
public class GrowthTest {

   /** The main menu's 修炼 group, then its entry (1 炼气, 2 聚气, 3 气海, 4 经脉, 5 修炼). */
   private static void open(final ClientContext c, int entry) throws Exception {
      Midlet.waitFor("the main menu's groups", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null;
         }
      });
      Midlet.key(c, -6);
      waitScreen(c, ClientContext.SCREEN_MENU);
      Midlet.key(c, 51);
      Midlet.key(c, 48 + entry);
   }

   /** The stand-in's growth state of the role c plays. */
   private static Object growth(ClientContext c, String field) throws Exception {
      java.util.List roles = (java.util.List) Midlet.get(Midlet.server.login().find("demo01"), "roles");
      for (int i = 0; i < roles.size(); i++) {
         if (c.game.player.name.equals(Midlet.get(roles.get(i), "name"))) {
            return Midlet.get(Midlet.get(roles.get(i), "growth"), field);
         }
      }
      throw new AssertionError("no role " + c.game.player.name);
   }

   private static void waitIdle(final ClientContext c) throws Exception {
      Midlet.waitFor("the reply", new Midlet.Condition() {
         public boolean holds() {
            return c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
   }

   @Test
   public void trainingListDetailsStartAndStop() throws Exception {
      final ClientContext c = Midlet.world("grow1");
      open(c, 5);
      Midlet.waitFor("the training list", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return c.screenId == ClientContext.SCREEN_TRAINING && Midlet.get(c.game.trainingScreen, "names") != null;
         }
      });
      TrainingScreen t = c.game.trainingScreen;
      assertEquals("易筋经", ((String[]) Midlet.get(t, "names"))[0]);
      assertEquals("第贰重", ((String[]) Midlet.get(t, "levelTexts"))[1]);

      Midlet.key(c, -2);
      Midlet.key(c, 48);
      waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("洗髓经", c.game.detailLines.elementAt(0));
      assertTrue(c.game.detailLines.contains("生命上限+80"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_TRAINING, c.screenId);

      Midlet.key(c, -5);
      Midlet.key(c, -5);
      waitIdle(c);
      assertEquals(1, ((Number) Midlet.get(t, "activeIndex")).intValue());
      assertEquals(2, ((Number) growth(c, "activeTraining")).intValue());
      assertEquals("熟练度:2.5%", ((String[]) Midlet.get(t, "proficiencyTexts"))[1]);

      Midlet.key(c, -5);
      Midlet.key(c, -5);
      waitIdle(c);
      assertEquals(-1, ((Number) Midlet.get(t, "activeIndex")).intValue());
      assertEquals(0, ((Number) growth(c, "activeTraining")).intValue());
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
   }

   private static void waitScreen(final ClientContext c, final int screen) throws Exception {
      Midlet.waitFor("screen " + screen, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == screen;
         }
      });
   }
}
