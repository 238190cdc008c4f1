import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gas (GasScreen), opened from the main menu's 炼气, 聚气 and 气海 entries: refining (summoning)
 * a gas, gathering gases into the ring, absorbing gases to upgrade one, and the gas sea, each
 * with the stand-in's answer from the role's gases. One role for the class, the steps in name
 * order: the stand-in gives a new role four gases in bag slots 20-23 (精元 and 灵元 of quality 0
 * and 1, 精元 0, 真元 1) and a 精元 of quality 1 in ring slot 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GasTest {
   private static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("gas1");
   }

   /** Opens a gas view from the menu and waits for its page with nothing pending. */
   private static GasScreen view(int entry, final int state) throws Exception {
      Growth.open(c, entry);
      Midlet.waitFor("the gas view " + state, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return c.screenId == ClientContext.SCREEN_PAGE && c.game.page == c.game.gasScreen && !c.isBusy()
                  && ((Number) Midlet.get(c.game.gasScreen, "state")).intValue() == state;
         }
      });
      return c.game.gasScreen;
   }

   private static Map bag() throws Exception {
      return (Map) Growth.state(c, "gasBag");
   }

   /** Waits for the absorb-upgrade view (state 2), which the reply to 639 opens. */
   private static void waitAbsorbView(final GasScreen g) throws Exception {
      Midlet.waitFor("the absorb view", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(g, "state")).intValue() == 2 && !c.isBusy();
         }
      });
   }

   @Test
   public void step1RefineSummonsAGas() throws Exception {
      GasScreen g = view(1, 0);
      assertTrue(((boolean[]) Midlet.get(g, "unlocked"))[1]);
      assertFalse(((boolean[]) Midlet.get(g, "unlocked"))[2]);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertEquals(1, ((Number) Growth.state(c, "realm")).intValue());
      assertEquals(1, ((Number) Midlet.get(g, "selectedIndex")).intValue());
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertTrue(Growth.shown(c, "召唤气固之气需要消耗100修为，确定召唤吗？"));
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertTrue(bag().containsKey(24));
      assertEquals(400L, ((Number) Growth.state(c, "cultivation")).longValue());
      assertTrue(((boolean[]) Midlet.get(g, "unlocked"))[2]);
      assertTrue(Growth.shown(c, "召唤获得绿色精元之气"));
      assertEquals("精元之气", c.game.gasBag.entries[24].name);
      assertEquals(ClientContext.SCREEN_PAGE, c.screenId);
   }

   @Test
   public void step2GatherPutsAGasIntoTheRingAndTakesItOff() throws Exception {
      GasScreen g = view(2, 1);
      Position[] ring = c.game.player.gridSlots;
      assertNotNull(ring[0]);
      assertEquals(20, ((Number) Midlet.get(g, "totalGas")).intValue());
      Midlet.key(c, 48);
      Growth.waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("精元之气", c.game.detailLines.elementAt(0));
      assertEquals("绿色  1级  经验:0/100", c.game.detailLines.elementAt(1));
      Midlet.key(c, -7);
      for (int i = 0; i < 3; i++) {
         Midlet.key(c, -3);
      }
      Midlet.key(c, -5);
      assertEquals("灵元之气", ((ItemEntry[]) Midlet.get(g, "gasItems"))[0].name);
      Midlet.key(c, -5);
      Growth.waitIdle(c);
      assertNotNull(((Object[]) Growth.state(c, "ring"))[3]);
      assertFalse(bag().containsKey(21));
      assertEquals("灵元之气", ring[3].name);
      assertNull(c.game.gasBag.entries[21]);
      assertEquals(40, ((Number) Midlet.get(g, "totalGas")).intValue());

      Midlet.key(c, -5);
      Midlet.key(c, 50);
      Growth.waitIdle(c);
      assertNull(((Object[]) Growth.state(c, "ring"))[3]);
      assertTrue(bag().containsKey(21));
      assertNull(ring[3]);
      assertEquals("灵元之气", c.game.gasBag.entries[21].name);
      assertTrue(Growth.shown(c, "已取下"));
   }

   @Test
   public void step3AbsorbUpgradesARingGas() throws Exception {
      GasScreen g = view(2, 1);
      // the ring keeps the slot chosen last time: back to slot 0
      for (int i = ((Number) Midlet.get(g, "selectedIndex")).intValue(); i > 0; i--) {
         Midlet.key(c, -4);
      }
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      waitAbsorbView(g);
      assertEquals("精元之气(1级)", Midlet.get(g, "infoTitle"));
      Midlet.key(c, -5);
      Midlet.key(c, 50);
      Growth.waitIdle(c);
      Object gas = ((Object[]) Growth.state(c, "ring"))[0];
      assertEquals(20, ((Number) Midlet.get(gas, "exp")).intValue());
      assertFalse(bag().containsKey(20));
      assertFalse(bag().containsKey(22));
      assertEquals(20, c.game.player.gridSlots[0].x);
      assertNull(c.game.gasBag.entries[20]);
      assertTrue(Growth.shown(c, "吞噬了2个气"));
      waitAbsorbView(g);
      Midlet.key(c, -7);
      assertEquals(1, ((Number) Midlet.get(g, "state")).intValue());
   }

   @Test
   public void step4GasSeaListsTheGasesAndOpensOneToUpgrade() throws Exception {
      // the bag (角色 > 背包) comes again from the server, with the gases in it
      c.game.bag.loaded = false;
      Growth.menu(c, new int[] {49, 50});
      Midlet.waitFor("the bag", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.loaded && c.game.page == c.game.bagScreen;
         }
      });
      GasScreen g = view(3, 3);
      ItemEntry[] listed = (ItemEntry[]) Midlet.get(g, "gasItems");
      assertEquals(bag().size(), listed.length);
      assertEquals(21, ((byte[]) Midlet.get(g, "itemIndexMap"))[0]);
      assertEquals("灵元之气", listed[0].name);
      Midlet.key(c, 48);
      Growth.waitScreen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("灵元之气", c.game.detailLines.elementAt(0));
      assertEquals("元气值:20", c.game.detailLines.elementAt(2));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_PAGE, c.screenId);
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      waitAbsorbView(g);
      assertEquals("灵元之气(1级)", Midlet.get(g, "infoTitle"));
      assertEquals(listed.length - 1, ((ItemEntry[]) Midlet.get(g, "gasItems")).length);
   }

   @Test
   public void step5AbsorbWithNothingLowerIsRefused() throws Exception {
      GasScreen g = view(3, 3);
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      waitAbsorbView(g);
      int gases = bag().size();
      Midlet.key(c, -5);
      Midlet.key(c, 50);
      Growth.waitIdle(c);
      assertTrue(Growth.shown(c, "没有可吞噬的气"));
      assertEquals(gases, bag().size());
   }

   @Test
   public void step6RefineIsRefusedForALockedRealmOrWithoutCultivation() throws Exception {
      view(1, 0);
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      assertFalse(c.isBusy());
      assertEquals(1, ((Number) Growth.state(c, "realm")).intValue());
      Midlet.key(c, -3);
      Midlet.key(c, -3);

      int gases = bag().size();
      long was = Growth.setCultivation(c, 10);
      try {
         Midlet.key(c, -2);
         Midlet.key(c, -5);
         Growth.waitIdle(c);
         assertTrue(Growth.shown(c, "修为不足，召唤需要100修为"));
         assertFalse(c.game.messages.hasButton());
         assertEquals(gases, bag().size());
      } finally {
         Growth.setCultivation(c, was);
      }
   }
}
