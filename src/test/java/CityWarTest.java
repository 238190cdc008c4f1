import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * City war (CityWarScreen): the schedule from the main menu (活动, 城战), sign-up and siege bids
 * typed in GameInputForm (mode 31), the city list and the battlefield commanders. 活动 > 城战事务
 * links sign-up (107), the city list (106), the role's bid (108), the highest bid (109), the
 * battlefields (110) and 561 (111).
 * On the stand-in a rival guild bid 3000 for 洛阳. The steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityWarTest {
   static ClientContext c;

   @BeforeClass
   public static void inTheWorld() throws Exception {
      c = Midlet.world("wars1");
   }

   static Object war(String field) throws Exception {
      return Midlet.get(QuestSupport.service("WarService"), field);
   }

   /** A field of the stand-in's city (index 0 洛阳) or battlefield. */
   static Object of(String list, int index, String field) throws Exception {
      return Midlet.get(((List) war(list)).get(index), field);
   }

   /** Opens entry (1-6) of 活动 > 城战事务 from the world view. */
   static void affairs(int entry) throws Exception {
      Items.toWorld(c);
      Items.menu(c, 3, 6);
      Midlet.key(c, 48 + entry);
   }

   @Test
   public void a_scheduleFromTheMenu() throws Exception {
      Midlet.waitFor("the main menu's groups", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null;
         }
      });
      Midlet.key(c, -6);
      Midlet.key(c, 52);
      Midlet.key(c, 53);
      QuestSupport.view(c, 160);
      assertEquals("周一至周五", QuestSupport.cell(c, 0, 0));
      assertEquals("报名与竞价", QuestSupport.cell(c, 0, 1));
      assertEquals("攻城战", QuestSupport.cell(c, 2, 1));
      QuestSupport.message(c, "当前最高出价：3000");
      assertEquals(100000, c.game.auction.startTime);
      assertEquals(1000, c.game.auction.interval);
   }

   @Test
   public void b_signUp() throws Exception {
      affairs(1);
      Midlet.waitFor("the sign-up on the server", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((List) war("signedUp")).contains(new Integer(c.game.player.id));
         }
      });
   }

   @Test
   public void c_bidBelowTheHighestIsRefused() throws Exception {
      Items.toWorld(c);
      Items.menu(c, 3, 4);
      QuestSupport.view(c, 160);
      Midlet.key(c, -5);
      QuestSupport.type("2000");
      QuestSupport.message(c, "出价低于当前最高出价3000，竞价失败。");
      assertEquals(3000, ((Number) of("cities", 0, "bid")).intValue());
   }

   @Test
   public void d_bidForTheSiege() throws Exception {
      Midlet.key(c, -5);
      QuestSupport.type("5000");
      QuestSupport.message(c, "竞价成功，洛阳当前最高出价：5000。");
      assertEquals(5000, ((Number) of("cities", 0, "bid")).intValue());
      affairs(3);
      QuestSupport.message(c, "已报名，当前出价：5000。");
      affairs(4);
      QuestSupport.message(c, "洛阳当前最高出价：5000（wars1）。");
   }

   @Test
   public void e_cityList() throws Exception {
      affairs(2);
      QuestSupport.view(c, 161);
      assertEquals("洛阳", QuestSupport.cell(c, 0, 0));
      assertEquals("5000", QuestSupport.cell(c, 0, 1));
      assertEquals("竞价中", QuestSupport.cell(c, 1, 1));
      assertEquals("襄阳", QuestSupport.cell(c, 2, 0));
      // the menu's 联系帮主 names who signed up for the highlighted city
      Midlet.key(c, -5);
      QuestSupport.keys(c, -2, 3);
      Midlet.key(c, -5);
      QuestSupport.message(c, "wars1");
      Midlet.key(c, -7);
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   @Test
   public void f_battlefieldCommanders() throws Exception {
      affairs(5);
      QuestSupport.view(c, 162);
      assertEquals("战场1", QuestSupport.cell(c, 0, 0));
      Midlet.key(c, -5);
      assertEquals("设置指挥使", c.currentMenu.labels[0]);
      Midlet.key(c, -5);
      Midlet.waitFor("the member list", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(c.game.auction, "mode")).intValue() == 1 && !c.isBusy();
         }
      });
      assertEquals("wars1", QuestSupport.cell(c, 0, 0));
      Midlet.key(c, -5);
      QuestSupport.message(c, "已任命wars1为战场1的指挥使。");
      Midlet.waitFor("the battlefields again", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(c.game.auction, "mode")).intValue() == 0 && !c.isBusy();
         }
      });
      assertEquals("wars1", QuestSupport.cell(c, 0, 1));
      assertEquals("wars1", of("fields", 0, "commanderName"));
      affairs(6);
      QuestSupport.message(c, "已报名攻城的帮派：1个。");
   }
}
