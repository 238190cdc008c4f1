import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training (TrainingScreen), opened from the main menu: the list, an entry's details, starting
 * and stopping it, answered from the role's training on the stand-in.
 */
public class TrainingTest {

   @Test
   public void listDetailsStartAndStop() throws Exception {
      final ClientContext c = Midlet.world("train1");
      Growth.open(c, 5);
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
      Growth.waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("洗髓经", c.game.detailLines.elementAt(0));
      assertTrue(c.game.detailLines.contains("生命上限+80"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_TRAINING, c.screenId);

      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertEquals(1, ((Number) Midlet.get(t, "activeIndex")).intValue());
      assertEquals(2, ((Number) Growth.state(c, "activeTraining")).intValue());
      assertEquals("熟练度:2.5%", ((String[]) Midlet.get(t, "proficiencyTexts"))[1]);

      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertEquals(-1, ((Number) Midlet.get(t, "activeIndex")).intValue());
      assertEquals(0, ((Number) Growth.state(c, "activeTraining")).intValue());
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
   }
}
