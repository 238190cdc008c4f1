import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rewards (main menu 活动): the treasure box (宝箱, page 176: 635, 633), the online award
 * (领奖, page 173: 610, 611) and award codes (GameInputForm mode 30, 823), the goals (目标, page
 * 172: 612, 613). What is won lands in the bag. A function menu's back leaves it for the world.
 */
public class RewardsTest {
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("rwd1");
   }

   @Before
   public void backToWorld() throws Exception {
      Items.toWorld(c);
   }

   static int box(String name) throws Exception {
      return ((Number) Midlet.get(c.game.treasureScreen, name)).intValue();
   }

   static void waitPanel(final int panel) throws Exception {
      Midlet.waitFor("treasure panel " + panel, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return box("screenState") == 1 && box("panelType") == panel && !c.isBusy();
         }
      });
   }

   static void details(String name) throws Exception {
      Midlet.waitFor("the details", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_DETAIL && !c.isBusy();
         }
      });
      assertTrue(((String) c.game.detailLines.elementAt(0)).startsWith(name));
   }

   @Test
   public void treasureBoxRefreshDrawAndWin() throws Exception {
      Items.menu(c, 3, 2);
      Items.waitPage(c, TreasureBox.class);
      waitPanel(1);
      assertEquals(3, box("refreshCount"));
      // down, down: the start button (8); right: the free refresh (9)
      Midlet.key(c, -2);
      Midlet.key(c, -2);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Midlet.waitFor("the refresh", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return box("refreshCount") == 2;
         }
      });
      assertEquals(2, ((Number) Midlet.get(Items.state(c, "RewardService", "states"), "refreshes")).intValue());
      Midlet.key(c, -3);
      Midlet.key(c, -5);
      waitPanel(2);
      assertEquals(20, box("cost"));
      assertEquals(4, box("remainingTimes"));
      // up from the bonus box: box 4
      Midlet.key(c, -1);
      Midlet.key(c, -5);
      Midlet.waitFor("box 4 opened", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((int[]) Midlet.get(c.game.treasureScreen, "filled"))[4] == 1 && !c.isBusy();
         }
      });
      String[] prize = ((String[][]) Midlet.get(c.game.treasureScreen, "data1"))[4];
      assertEquals(3, box("remainingTimes"));
      assertTrue(Items.owned(c, prize[4]) >= Integer.parseInt(prize[5]));
      // boxes 5, 6 and 7 light the bonus box's other quarters; down: the bonus is taken
      for (int cell = 5; cell < 8; cell++) {
         Midlet.key(c, -4);
         Midlet.key(c, -5);
         final int opened = cell;
         Midlet.waitFor("box " + cell + " opened", new Midlet.Condition() {
            public boolean holds() throws Exception {
               return ((int[]) Midlet.get(c.game.treasureScreen, "filled"))[opened] == 1 && !c.isBusy();
            }
         });
      }
      assertEquals(4, box("bonusLevel"));
      int gems = Items.owned(c, "绿宝石");
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Items.waitOwned(c, "绿宝石", gems + 1);
      Midlet.key(c, 48);
      details("绿宝石");
   }

   @Test
   public void takeTheOnlineAwardThenWait() throws Exception {
      int pills = Items.owned(c, "小还丹");
      Items.menu(c, 3, 1);
      Items.waitPage(c, AwardDialog.class);
      assertEquals("小还丹", Midlet.get(c.game.awardScreen, "awardName"));
      assertEquals(2, ((Number) Midlet.get(c.game.awardScreen, "count")).intValue());
      Midlet.key(c, -5);
      Items.waitOwned(c, "小还丹", pills + 2);
      Midlet.waitFor("the countdown", new Midlet.Condition() {
         public boolean holds() {
            return c.game.awaitingAward && c.screenId == ClientContext.SCREEN_WORLD;
         }
      });
      long left = ((Long) Midlet.get(c.game.awardScreen, "deadline")).longValue() - System.currentTimeMillis();
      assertTrue(left > 50000 && left <= 60000);
      // asked again before its time: the server's message
      Items.menu(c, 3, 1);
      Items.waitPage(c, AwardDialog.class);
      assertTrue(((String) Midlet.get(c.game.awardScreen, "message")).startsWith("还需等待"));
      Midlet.key(c, -5);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   /** The function menu's option opens the award code form; the code is typed and sent. */
   static void awardCode(String code) throws Exception {
      functionMenu();
      Midlet.key(c, -5);
      Items.form(c, code);
   }

   /** The village chief (selected with '#'), his third function 礼包兑换: the server's function
    * menu. */
   static void functionMenu() throws Exception {
      Items.toWorld(c);
      for (int i = 0; i < 6 && c.game.scene.targetId != 80001; i++) {
         Midlet.key(c, 35);
      }
      Midlet.key(c, -5);
      Midlet.waitFor("the chief's talk", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_NPC && !c.isBusy();
         }
      });
      Midlet.key(c, -2);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Midlet.waitFor("the function menu", new Midlet.Condition() {
         public boolean holds() {
            return c.game.animator != null;
         }
      });
   }

   @Test
   public void functionMenuBackLeavesForTheWorld() throws Exception {
      for (int i = 0; i < 2; i++) {
         functionMenu();
         Midlet.key(c, -7);
         assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
         // the next key acts: the main menu opens
         Midlet.key(c, -6);
         assertEquals(ClientContext.SCREEN_MENU, c.screenId);
      }
   }

   @Test
   public void awardCodeIsCheckedByTheServer() throws Exception {
      int pills = Items.owned(c, "小还丹");
      awardCode("GIFT888");
      Items.waitShown(c, "领取成功，获得小还丹×10。");
      Items.waitOwned(c, "小还丹", pills + 10);
      awardCode("GIFT888");
      Items.waitShown(c, "这个串码已经使用过了。");
      awardCode("NOSUCH");
      Items.waitShown(c, "串码无效。");
      assertEquals(pills + 10, Items.owned(c, "小还丹"));
   }

   static Object goal(String name) throws Exception {
      return Midlet.get(c.game.goalScreen, name);
   }

   @Test
   public void claimAReachedGoal() throws Exception {
      int pills = Items.owned(c, "小还丹");
      Items.menu(c, 3, 0);
      Items.waitPage(c, GoalScreen.class);
      assertEquals(7, ((String[]) goal("titles")).length);
      assertEquals(1, ((int[]) goal("counts"))[0]);
      assertEquals("等级达到1级", ((String[]) goal("goalNames"))[0]);
      ItemEntry reward = ((ItemEntry[]) goal("goalInfos"))[0];
      assertEquals("小还丹", reward.name);
      assertEquals(3, reward.cost);
      assertEquals("已达成，按左键领取", ((String[]) goal("hints"))[0]);
      // down to the reward item, '0' for its details
      Midlet.key(c, -2);
      Midlet.key(c, 48);
      details("小还丹");
      Midlet.key(c, -7);
      Midlet.key(c, -6);
      Items.waitShown(c, "领取成功，获得小还丹×3。");
      Items.waitOwned(c, "小还丹", pills + 3);
      Midlet.waitFor("the goal taken", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return "已领取".equals(((String[]) goal("hints"))[0]) && ((int[]) goal("counts"))[0] == 0;
         }
      });
      // the next goal (level 2) is not reached yet
      Midlet.key(c, -4);
      Midlet.waitFor("the second goal", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) goal("selected")).intValue() == 1 && !c.isBusy();
         }
      });
      Midlet.key(c, -6);
      Items.waitShown(c, "目标尚未达成。");
      // a tap at the right end of the tab row picks the last tab
      c.pointerPressed(GameUiHelper.screenWidth - 1, 30);
      c.pointerReleased(GameUiHelper.screenWidth - 1, 30);
      Midlet.waitFor("the last goal", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) goal("selected")).intValue() == 6 && !c.isBusy() && goal("titles") != null;
         }
      });
      assertEquals(pills + 3, Items.owned(c, "小还丹"));
      // the goals hide the touch pad while they show; back on the world view it is there again
      assertFalse(SoftKeyBar.getInstance().isEnabled());
      Items.toWorld(c);
      assertTrue(SoftKeyBar.getInstance().isEnabled());
   }
}
