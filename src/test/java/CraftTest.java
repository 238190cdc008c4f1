import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Crafting. CraftScreen (main menu 技艺 > 生活技能, page 140): the life skills, a skill's
 * categories and recipes (453), a recipe with its materials and what the role owns (456), making
 * it (457; with bound materials it asks which to use); the skill learning list (459, page 136: no main menu entry, the task wheel's action
 * 16 opens it), learning (460) and a skill's details (456). ComposeScreen (技艺 > 合成, page 170): pick a material (607)
 * and confirm the quantity (608), with the server's confirmation for bound materials.
 */
public class CraftTest {
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("craft1");
   }

   @Before
   public void backToWorld() throws Exception {
      Items.toWorld(c);
   }

   static Object field(String name) throws Exception {
      return Midlet.get(c.game.craftScreen, name);
   }

   static void waitState(final int state) throws Exception {
      Midlet.waitFor("craft state " + state, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) field("state")).intValue() == state && !c.isBusy();
         }
      });
   }

   static List lines() throws Exception {
      return Arrays.asList((String[]) field("lineLabels"));
   }

   /** The life skills, then skill row's first category. */
   static void openCategory(int row) throws Exception {
      Items.menu(c, 1, 0);
      Items.waitPage(c, CraftScreen.class);
      waitState(0);
      for (int i = 0; i < row; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
      waitState(1);
   }

   @Test
   public void browseRecipesAndMakeOne() throws Exception {
      openCategory(0);
      // 打造, first part 武器
      Midlet.key(c, -5);
      waitState(2);
      assertEquals("精钢剑", ((String[]) field("names"))[0]);
      assertEquals(3, ((byte[]) field("levels"))[0]);
      Midlet.key(c, -5);
      waitState(3);
      assertEquals("现有材料可制造:3", lines().get(0));
      assertTrue(lines().contains("铁矿(20/5)"));
      assertTrue(lines().contains("木材(6/2)"));
      Midlet.key(c, -5);
      Items.waitOwned(c, "精钢剑", 1);
      Midlet.waitFor("the recipe updated", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return lines().contains("铁矿(15/5)");
         }
      });
      assertEquals("现有材料可制造:2", lines().get(0));
      assertTrue(lines().contains("木材(4/2)"));
      assertEquals(15, Items.owned(c, "铁矿"));
      Items.waitShown(c, "精钢剑");
   }

   @Test
   public void makingWithoutMaterialsIsRefused() throws Exception {
      openCategory(1);
      // 炼丹, 恢复药剂: 小还丹, 大还丹 (6 草药 of the role's 12)
      Midlet.key(c, -5);
      waitState(2);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      waitState(3);
      for (int made = 1; made <= 2; made++) {
         Midlet.key(c, -5);
         Items.waitOwned(c, "大还丹", made);
         waitState(3);
      }
      Midlet.key(c, -5);
      Items.waitShown(c, "材料不足，无法制造。");
      assertEquals(2, Items.owned(c, "大还丹"));
      assertEquals(0, Items.owned(c, "草药"));
   }

   @Test
   public void boundMaterialsAskWhichToUse() throws Exception {
      openCategory(0);
      // 打造, 戒指 (cell 9): 红宝石戒指 takes a 红宝石, and the role's are bound
      Midlet.key(c, -2);
      Midlet.key(c, -2);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      waitState(2);
      assertEquals("红宝石戒指", ((String[]) field("names"))[0]);
      Midlet.key(c, -5);
      waitState(3);
      Midlet.key(c, -5);
      waitState(5);
      // 非绑定材料: refused, there are none
      Midlet.key(c, -5);
      Items.waitShown(c, "非绑定材料不足。");
      // 无所谓: made, bound
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Items.waitOwned(c, "红宝石戒指", 1);
      waitState(3);
   }

   @Test
   public void learnALifeSkill() throws Exception {
      // 技艺 > 技能学习
      Items.menu(c, 1, 3);
      Items.waitPage(c, CraftScreen.class);
      waitState(4);
      assertEquals("打造", ((String[]) field("names"))[0]);
      assertEquals(1, ((int[]) field("counts"))[0]);
      Midlet.key(c, -5);
      Items.waitShown(c, "打造提升到2级。");
      Midlet.waitFor("the list asked again", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((int[]) field("counts"))[0] == 2;
         }
      });
      int[] skills = (int[]) Midlet.get(Items.state(c, "ItemService", "stocks"), "skills");
      assertEquals(2, skills[0]);
      // the next row is learned too
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Items.waitShown(c, "炼丹提升到2级。");
      Midlet.waitFor("the list asked again", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((int[]) field("counts"))[1] == 2;
         }
      });
      assertEquals(2, skills[1]);
      // '0': the skill's details
      Midlet.key(c, 48);
      waitState(8);
      assertTrue(lines().contains("打造当前2级"));
      assertTrue(lines().contains("可以制造:精钢剑、铁甲、红宝石戒指"));
      Midlet.key(c, -7);
      waitState(4);
   }

   static Object field2(String name) throws Exception {
      return Midlet.get(c.game.composeScreen, name);
   }

   static void openCompose() throws Exception {
      Items.menu(c, 1, 1);
      Items.waitPage(c, ComposeScreen.class);
      Midlet.waitFor("the materials", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return field2("materialCounts") != null && c.screenId == ClientContext.SCREEN_PAGE;
         }
      });
   }

   static void waitChosen(final int slot) throws Exception {
      Midlet.waitFor("material " + slot + " chosen", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) field2("selectedIndex")).intValue() == slot && field2("resultItem") != null
                  && !c.isBusy();
         }
      });
   }

   @Test
   public void composeAMaterialInAQuantity() throws Exception {
      int ore = Items.owned(c, "铁矿");
      openCompose();
      // the first material is 铁矿 (bag slot 4): 4 make one 精铁
      Midlet.key(c, -5);
      waitChosen(4);
      assertEquals("精铁", ((ItemEntry) field2("resultItem")).name);
      assertEquals(1, ((Number) field2("quantity")).intValue());
      Midlet.key(c, -4);
      assertEquals(2, ((Number) field2("quantity")).intValue());
      Midlet.key(c, -5);
      Items.answer(c, "确定要进行合成吗？", -5);
      Items.waitShown(c, "合成成功，获得精铁×2。");
      Items.waitOwned(c, "精铁", 2);
      assertEquals(ore - 8, Items.owned(c, "铁矿"));
   }

   @Test
   public void composingBoundMaterialsAsksFirst() throws Exception {
      int rubies = Items.owned(c, "红宝石");
      openCompose();
      // 红宝石 (bag slot 7, bound): 3 make one 绿宝石
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      waitChosen(7);
      Midlet.key(c, -5);
      Items.answer(c, "确定要进行合成吗？", -5);
      Items.answer(c, "将使用绑定的材料", -5);
      Items.waitShown(c, "合成成功，获得绿宝石×1。");
      Items.waitOwned(c, "绿宝石", 1);
      assertEquals(rubies - 3, Items.owned(c, "红宝石"));
      // the answer is spent: the next compose asks the server again (确定/返回, not 允许/不允许)
      assertFalse(c.game.composeScreen.isPendingConfirm());
   }
}
