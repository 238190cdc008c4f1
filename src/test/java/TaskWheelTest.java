import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task notification wheel (Scene) with the entries the stand-in pushes on entering, newest
 * first: 5 限时活动 (timed), 4 放弃任务 (abandons task 102), 3 任务详情 (asks for task 101),
 * 2 师门传书 (its command, 498), 1 新手礼包 (acknowledged, 497). The steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskWheelTest {
   static ClientContext c;
   static Scene wheel;

   @BeforeClass
   public static void inTheWorld() throws Exception {
      c = Midlet.world("wheel1");
      wheel = c.game.tasks;
      Midlet.waitFor("the pushed entries", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return items().size() == 5;
         }
      });
   }

   static Vector items() throws Exception {
      return (Vector) Midlet.get(wheel, "items");
   }

   static TaskRecord entry(int id) throws Exception {
      Vector items = items();
      for (int i = 0; i < items.size(); i++) {
         if (((TaskRecord) items.elementAt(i)).getRecordId() == id) {
            return (TaskRecord) items.elementAt(i);
         }
      }
      return null;
   }

   static boolean served(int notice) throws Exception {
      List notices = (List) QuestSupport.quest(c, "notices");
      for (int i = 0; i < notices.size(); i++) {
         if (((Number) Midlet.get(notices.get(i), "id")).intValue() == notice) {
            return true;
         }
      }
      return false;
   }

   /** The star key lists the entries; the one named name at row is chosen: its prompt shows. */
   static void choose(int row, String name, String prompt) throws Exception {
      Midlet.key(c, 42);
      assertEquals(ClientContext.SCREEN_TASK, c.screenId);
      assertEquals(name, ((MenuList) Midlet.get(wheel, "choiceMenu")).labels[row]);
      QuestSupport.keys(c, -2, row);
      Midlet.key(c, -5);
      assertEquals(prompt, Midlet.get(wheel, "text"));
   }

   @Test
   public void a_pushedEntriesShowAndCountDown() throws Exception {
      Midlet.waitFor("the first entry's timer", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(wheel, "activeTimer")).intValue() == 0;
         }
      });
      assertEquals("新手礼包", Midlet.get(Midlet.get(wheel, "messageBox"), "text"));
      final TaskRecord timed = entry(5);
      final int counted = ((Number) Midlet.get(timed, "counter")).intValue();
      Midlet.waitFor("the countdown", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(timed, "counter")).intValue() > counted;
         }
      });
   }

   @Test
   public void b_timedEntryGoesWhileListed() throws Exception {
      Midlet.key(c, 42);
      assertEquals("限时活动", ((MenuList) Midlet.get(wheel, "choiceMenu")).labels[0]);
      Midlet.waitFor("the timed entry to go", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return entry(5) == null;
         }
      });
      assertEquals(4, items().size());
      // the rows listed stay: the one chosen (任务详情) is the entry acted on
      QuestSupport.keys(c, -2, 2);
      Midlet.key(c, -5);
      assertEquals("查看任务：寻找冰瑶花？", Midlet.get(wheel, "text"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   @Test
   public void c_confirmingSendsTheCommand() throws Exception {
      choose(2, "师门传书", "师傅召你回师门一叙，是否前往？");
      Midlet.key(c, -5);
      Midlet.waitFor("the command's entry to go", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return entry(2) == null && !c.isBusy();
         }
      });
      assertFalse(served(2));
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   @Test
   public void d_confirmingAcknowledges() throws Exception {
      choose(2, "新手礼包", "欢迎来到江湖，确定后领取新手礼包。");
      Midlet.key(c, -5);
      assertNull(entry(1));
      Midlet.waitFor("the acknowledgement", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return !served(1);
         }
      });
   }

   @Test
   public void e_confirmingRunsTheAction() throws Exception {
      // 任务详情 asks for task 101: the server's text shows, the entry stays
      choose(1, "任务详情", "查看任务：寻找冰瑶花？");
      Midlet.key(c, -5);
      QuestSupport.message(c, "寻找冰瑶花：到后山采集三株冰瑶花。");
      assertTrue(entry(3) != null);
      // 放弃任务 abandons task 102 on the server, and the entry leaves the wheel
      choose(0, "放弃任务", "是否放弃任务：初入江湖？");
      Midlet.key(c, -5);
      QuestSupport.message(c, "已放弃任务：初入江湖：去见师傅。");
      assertNull(entry(4));
      assertFalse(((Map) QuestSupport.quest(c, "tasks")).containsKey(new Integer(102)));
      assertFalse(served(4));
   }

   @Test
   public void f_backDeclinesAPrompt() throws Exception {
      // the one entry left opens its prompt at once
      Midlet.key(c, 42);
      assertEquals("查看任务：寻找冰瑶花？", Midlet.get(wheel, "text"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
      assertTrue(entry(3) != null);
      assertTrue(served(3));
   }
}
