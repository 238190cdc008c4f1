import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The acupoint chart (AcupointPanel on GameContext, the skill chart of the meridians), opened from
 * the main menu, answered from the role's acupoints and cultivation on the stand-in. One role
 * for the class: only the first meridian's 承浆 (101) gets opened.
 */
public class AcupointTest {
   private static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("acu1");
   }

   /** Opens the chart from the menu and waits for the first meridian. */
   private static AcupointPanel chart() throws Exception {
      Growth.open(c, 4);
      Midlet.waitFor("the acupoint chart", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return c.screenId == ClientContext.SCREEN_ACUPOINT && c.game.pendingPanel != null
                  && Midlet.get(c.game.pendingPanel, "acupointTree") != null && !c.isBusy();
         }
      });
      return c.game.pendingPanel;
   }

   private static int state(AcupointPanel p, String point) throws Exception {
      return ((GameContext) Midlet.get(p, "acupointTree")).getNodeState(point, c.game.player.items, c.game.player.level);
   }

   /** From the tabs, the second meridian (365), and into its chart. */
   private static void secondMeridian(AcupointPanel p) throws Exception {
      Midlet.key(c, -4);
      Growth.waitIdle(c);
      assertEquals("201", Midlet.get(p, "selectedId"));
      Midlet.key(c, -5);
   }

   @Test
   public void chartMovesBetweenPointsAndShowsADetail() throws Exception {
      AcupointPanel p = chart();
      assertEquals("督脉", ((String[]) Midlet.get(AcupointPanel.class, "pointNames"))[1]);
      assertEquals("101", Midlet.get(p, "selectedId"));
      Midlet.key(c, -5);
      Midlet.key(c, -2);
      assertEquals("102", Midlet.get(p, "selectedId"));
      Midlet.key(c, -4);
      assertEquals("104", Midlet.get(p, "selectedId"));
      for (int i = 0; i < 3; i++) {
         Midlet.key(c, -1);
      }
      assertEquals(0, ((Number) Midlet.get(p, "mode")).intValue());

      secondMeridian(p);
      assertEquals(1, ((Number) Midlet.get(p, "selectedIndex")).intValue());
      Midlet.key(c, 48);
      Growth.waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("长强", c.game.detailLines.elementAt(0));
      assertTrue(c.game.detailLines.contains("当前等级:0"));
      assertTrue(c.game.detailLines.contains("需要等级：1"));
      assertTrue(c.game.detailLines.contains("修为消耗：10"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_ACUPOINT, c.screenId);
   }

   @Test
   public void pointOpensAndTheChartUpdates() throws Exception {
      AcupointPanel p = chart();
      assertEquals(1, state(p, "102"));
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertEquals(1, ((Map) Growth.state(c, "points")).get(101));
      assertEquals(490L, ((Number) Growth.state(c, "cultivation")).longValue());
      assertEquals(490L, c.game.player.currentExp);
      assertEquals(1, c.game.player.findItem("101").type);
      assertEquals(2, state(p, "102"));
      assertTrue(Growth.shown(c, "打通承浆，当前第1重"));
      Midlet.key(c, -5);
      assertFalse(c.game.messages.hasButton());
      // the next level asks for tier 1 + 1 level × step 1, as the server checks
      Midlet.frameEnds();
      assertEquals("需要等级:2", ((GameContext) Midlet.get(p, "acupointTree")).find("101").tagNames[0]);
      Midlet.key(c, 48);
      Growth.waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertTrue(c.game.detailLines.contains("当前等级:1"));
      assertTrue(c.game.detailLines.contains("需要等级:2"));
   }

   @Test
   public void skillChartTellsLockedFromLearnable() throws Exception {
      AcupointPanel p = chart();
      secondMeridian(p);
      assertEquals(2, state(p, "201"));
      assertEquals(1, state(p, "202"));
      assertEquals(0, state(p, "203"));
      Midlet.key(c, -2);
      Midlet.key(c, 48);
      assertTrue(Growth.shown(c, "前置穴位没有打通"));
      Midlet.key(c, -2);
      Midlet.key(c, 48);
      assertEquals("203", Midlet.get(p, "selectedId"));
      assertTrue(Growth.shown(c, "人物等级不足"));
      assertEquals(ClientContext.SCREEN_ACUPOINT, c.screenId);
   }

   @Test
   public void pointWithoutItsRequirementIsRefused() throws Exception {
      AcupointPanel p = chart();
      secondMeridian(p);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      assertTrue(Growth.shown(c, "前置穴位没有打通"));
      assertFalse(((Map) Growth.state(c, "points")).containsKey(202));

      // what the role can't pay for the server refuses, with its message
      long was = Growth.setCultivation(c, 5);
      try {
         Midlet.key(c, -1);
         Midlet.key(c, -5);
         Growth.waitIdle(c);
         assertTrue(Growth.shown(c, "修为不足，需要10"));
         assertFalse(((Map) Growth.state(c, "points")).containsKey(201));
         assertEquals(5L, c.game.player.currentExp);
      } finally {
         Growth.setCultivation(c, was);
      }
   }
}
