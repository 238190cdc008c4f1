import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bag (main menu 角色 > 背包, page 3): moving through the items, an item's details, and
 * using, equipping, selling or dropping it from the item menu. The new role's bag: 0 铁剑,
 * 1 布衣, 2 小还丹 x5, 3 宠物口粮 x3, 4 铁矿 x20...
 */
public class BagTest {
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("bag1");
   }

   @Before
   public void backToWorld() throws Exception {
      Items.toWorld(c);
   }

   static ClientContext openBag() throws Exception {
      Items.menu(c, 0, 1);
      Items.waitPage(c, BagScreen.class);
      Midlet.waitFor("the bag", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.loaded;
         }
      });
      return c;
   }

   @Test
   public void detailsThenUseAnItem() throws Exception {
      openBag();
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, 48);
      Midlet.waitFor("the details", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_DETAIL && !c.isBusy();
         }
      });
      assertTrue(((String) c.game.detailLines.elementAt(0)).startsWith("小还丹"));
      assertTrue(c.game.detailLines.contains("数量:5"));
      assertTrue(c.game.detailLines.contains("恢复生命 100"));
      assertTrue(c.game.detailLines.contains("服用后恢复生命。"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_PAGE, c.screenId);
      // fire opens the item menu: 使用, 出售, 丢弃, 详情
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      Items.waitShown(c, "使用了小还丹。");
      Items.waitOwned(c, "小还丹", 4);
      Midlet.waitFor("the bag refilled", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.entries[2].cost == 4;
         }
      });
   }

   @Test
   public void equipThenSellIsRefusedUntilTakenOff() throws Exception {
      openBag();
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      Items.waitShown(c, "装备了铁剑。");
      Midlet.waitFor("the sword worn", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.entries[0].equipped;
         }
      });
      Midlet.key(c, -5);
      Midlet.key(c, 50);
      Items.waitShown(c, "请先卸下铁剑。");
      assertEquals(1, Items.owned(c, "铁剑"));
      // the menu's first row now takes it off
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      Items.waitShown(c, "卸下了铁剑。");
      Midlet.key(c, -5);
      Midlet.key(c, 50);
      Items.waitShown(c, "出售了铁剑");
      Items.waitOwned(c, "铁剑", 0);
   }

   @Test
   public void dropAnItemAndAMaterialCannotBeUsed() throws Exception {
      openBag();
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Midlet.key(c, 51);
      Items.waitShown(c, "丢弃了宠物口粮。");
      Items.waitOwned(c, "宠物口粮", 0);
      Midlet.waitFor("the slot emptied", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.entries[3] == null;
         }
      });
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      Items.waitShown(c, "铁矿不能使用。");
      assertEquals(20, Items.owned(c, "铁矿"));
   }
}
