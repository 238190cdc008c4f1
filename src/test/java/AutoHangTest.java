import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Auto-hang (main menu 活动 > 挂机, page 179): the setup page (647) takes the number of runs
 * ('#', GameInputForm mode 35), start asks the server (644, confirming when it asks), the running
 * page shows the remarks and the countdown (646); leaving it and opening it again resumes it;
 * stop or finish (645) ends it with the result line; a count the server refuses shows its message.
 */
public class AutoHangTest {

   static Object field(ClientContext c, String name) throws Exception {
      return Midlet.get(c.game.hangScreen, name);
   }

   static Object hang(ClientContext c, String name) throws Exception {
      return Midlet.get(Items.state(c, "RewardService", "states"), name);
   }

   static void waitState(final ClientContext c, final int state) throws Exception {
      Midlet.waitFor("hang state " + state, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) field(c, "state")).intValue() == state && c.game.page == c.game.hangScreen
                  && c.screenId == ClientContext.SCREEN_PAGE && !c.isBusy();
         }
      });
   }

   @Test
   public void setTheRunsStartLeaveResumeAndStop() throws Exception {
      final ClientContext c = Midlet.world("hang1");
      Items.menu(c, 3, 3);
      waitState(c, 0);
      // the page asks for its hints without marking a request: wait for them
      Midlet.waitFor("the hints", () -> field(c, "hintLines") != null);
      assertEquals(3, ((String[]) field(c, "hintLines")).length);
      // no count set yet: the server refuses it
      Midlet.key(c, -5);
      Items.waitShown(c, "挂机次数必须在1到10次之间。");
      Midlet.key(c, 35);
      Items.form(c, "2");
      Midlet.waitFor("the count", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) field(c, "hangCount")).intValue() == 2 && Midlet.current() == c;
         }
      });
      Midlet.key(c, -5);
      Items.answer(c, "挂机2次，约需2分钟，确定开始吗？", -5);
      Items.waitShown(c, "开始挂机。");
      waitState(c, 1);
      assertTrue(c.game.hanging);
      assertEquals("挂机中……", ((String[]) field(c, "remarkLines"))[0]);
      assertEquals("挂机次数：2", ((String[]) field(c, "remarkLines"))[1]);
      long left = ((Long) field(c, "endTime")).longValue() - System.currentTimeMillis();
      assertTrue(left > 100000 && left <= 120000);
      assertTrue(((Boolean) hang(c, "hanging")).booleanValue());
      // back leaves the page while the hang runs on; the menu shows it again
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
      Items.menu(c, 3, 3);
      waitState(c, 1);
      assertEquals("挂机次数：2", ((String[]) field(c, "remarkLines"))[1]);
      // right selects 中断挂机
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Items.answer(c, "确定要中断挂机吗？", -5);
      Items.waitShown(c, "已中断挂机，完成了0次。");
      Midlet.waitFor("the world", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_WORLD && !c.game.hanging;
         }
      });
      assertFalse(((Boolean) hang(c, "hanging")).booleanValue());
      // again (the count is kept), then finish it at once (一键完成, selected on entering)
      int ore = Items.owned(c, "铁矿");
      Items.menu(c, 3, 3);
      waitState(c, 0);
      Midlet.key(c, -5);
      Items.answer(c, "确定开始吗？", -5);
      waitState(c, 1);
      Midlet.key(c, -5);
      Items.answer(c, "一键完成剩余的挂机", -5);
      Items.waitShown(c, "挂机完成，共2次，获得铁矿×2。");
      Items.waitOwned(c, "铁矿", ore + 2);
   }
}
