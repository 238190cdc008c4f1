import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game HUD of a role in the world: the status panel, the main menu and every entry of it,
 * the quick slots, the server's notices, message boxes and choice lists. One world for the class;
 * each test starts and ends on the world view.
 */
public class HudTest {
   private static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("hud1");
      Midlet.waitFor("the menu and the quick slots", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null && c.game.quickSlots.entries[0] != null;
         }
      });
   }

   /** The stand-in's HUD state of the role: field name. */
   static Object server(String name) throws Exception {
      for (Object s : (List) Midlet.get(Midlet.server.game(), "services")) {
         if (s.getClass().getSimpleName().equals("HudService")) {
            Object st = ((Map) Midlet.get(s, "states")).get(c.game.player.id);
            return Midlet.get(st, name);
         }
      }
      return null;
   }

   /** The text of the notices and message boxes shown and waiting. */
   static String notices() throws Exception {
      StringBuffer b = new StringBuffer();
      Vector all = new Vector((Vector) Midlet.get(c.game.messages, "queue"));
      all.addAll(Arrays.asList((Object[]) Midlet.get(c.game.messages, "slots")));
      for (Object w : all) {
         if (w != null) {
            b.append(((QueuedMessage) w).getLabel()).append('|');
         }
      }
      return b.toString();
   }

   static String[] menuLabels() throws Exception {
      return (String[]) Midlet.get(Midlet.get(c.game.menus, "menu"), "labels");
   }

   static void waitScreen(final int screen) throws Exception {
      Midlet.waitFor("screen " + screen, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == screen && !c.isBusy();
         }
      });
   }

   static void waitNotice(final String text) throws Exception {
      Midlet.waitFor("the notice " + text, new Midlet.Condition() {
         public boolean holds() throws Exception {
            return notices().indexOf(text) >= 0;
         }
      });
   }

   /** Back until the world view shows (back on the world view would open the system menu). */
   static void home() throws Exception {
      for (int i = 0; i < 6 && (c.screenId != ClientContext.SCREEN_WORLD || c.isBusy()); i++) {
         Midlet.key(c, -7);
      }
      waitScreen(ClientContext.SCREEN_WORLD);
   }

   @Test
   public void statusPanelShowsTheServersValues() throws Exception {
      // the panel draws the role's name, level, HP, MP and experience (ClientContext.paintStatus)
      final PlayerCharacter role = c.game.player;
      Midlet.waitFor("the server's status", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return server("hp").equals(role.hp) && server("maxHp").equals(role.maxHp) && server("mp").equals(role.mp)
                  && server("maxMp").equals(role.maxMp) && server("exp").equals(role.exp)
                  && role.nextExp == 100 * role.level;
         }
      });
      assertEquals("hud1", role.name);
      assertTrue(role.hp > 0 && role.hp <= role.maxHp && role.mp > 0 && role.mp <= role.maxMp);
   }

   /**
    * Every entry of the main menu: the keys from the world view down to it, then what it shows:
    * a screen id, or -1 a notice, -2 a server dialog, -3 a confirm box, -4 the settings list.
    */
   private static final int[][] ENTRIES = {
      // 角色: 背包, 宠物, 宠物仓库, 宠物镶嵌 (人物状态 is walked above)
      {-6, '1', '2', ClientContext.SCREEN_PAGE}, {-6, '1', '3', ClientContext.SCREEN_PETS},
      {-6, '1', '4', ClientContext.SCREEN_PET_DEPOT}, {-6, '1', '5', ClientContext.SCREEN_PETS},
      // 技艺: 生活技能, 合成, 镶嵌, 技能学习
      {-6, '2', '1', ClientContext.SCREEN_PAGE}, {-6, '2', '2', ClientContext.SCREEN_PAGE},
      {-6, '2', '3', ClientContext.SCREEN_PAGE}, {-6, '2', '4', ClientContext.SCREEN_PAGE},
      // 修炼: 经脉, 修炼 (its gas entries 炼气, 聚气, 气海 are walked by the gas test, GasTest)
      {-6, '3', '4', ClientContext.SCREEN_ACUPOINT}, {-6, '3', '5', ClientContext.SCREEN_TRAINING},
      // 活动: 目标, 领奖, 宝箱, 挂机, 城战, 八强
      {-6, '4', '1', ClientContext.SCREEN_PAGE}, {-6, '4', '2', ClientContext.SCREEN_PAGE},
      {-6, '4', '3', ClientContext.SCREEN_PAGE}, {-6, '4', '4', ClientContext.SCREEN_PAGE},
      {-6, '4', '5', ClientContext.SCREEN_PAGE}, {-6, '4', '6', ClientContext.SCREEN_PAGE},
      // 社交: 队伍 (none yet: a tip), 邮件, 排行, 交易 (no partner: a tip), 好友, 聊天, 市场, 充值,
      // 家族 (我的家族; with none, 家族建设 and 家族技能 tell so)
      {-6, '5', '1', -1}, {-6, '5', '2', ClientContext.SCREEN_MAILBOX}, {-6, '5', '3', ClientContext.SCREEN_DETAIL},
      {-6, '5', '4', -1}, {-6, '5', '5', ClientContext.SCREEN_PAGE}, {-6, '5', '6', ClientContext.SCREEN_CHAT},
      {-6, '5', '7', ClientContext.SCREEN_PAGE}, {-6, '5', '8', ClientContext.SCREEN_RECHARGE_MENU},
      {-6, '5', '9', '1', ClientContext.SCREEN_FAMILY_CREATE}, {-6, '5', '9', '2', -1}, {-6, '5', '9', '3', -1},
      // 帮派 (我的帮派; with none, 帮派建设 tells so), 快捷栏设置, 返回游戏
      {-6, '6', '1', ClientContext.SCREEN_GUILD_CREATE}, {-6, '6', '2', -1}, {-6, '7', -2},
      {-6, '8', ClientContext.SCREEN_WORLD},
      // 系统: 设置, 帮助, 重选角色, 退出游戏
      {-7, '1', -4}, {-7, '2', ClientContext.SCREEN_DETAIL}, {-7, '3', -3}, {-7, '4', -3},
   };

   @Test
   public void mainMenuOpensEveryEntryAndBackReturns() throws Exception {
      // The left soft key opens the function group; fire goes down into its first sub-menu.
      Midlet.key(c, -6);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
      assertEquals("角 色", menuLabels()[0]);
      Midlet.key(c, -4);
      Midlet.key(c, -3);
      Midlet.key(c, -5);
      assertEquals("人物状态", menuLabels()[0]);
      Midlet.key(c, -5);
      waitScreen(ClientContext.SCREEN_DETAIL);
      assertEquals("等级: " + c.game.player.level, c.game.detailLines.elementAt(1));
      // Back closes the page onto the sub-menu, then goes up a group, then closes the menu.
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
      assertEquals("人物状态", menuLabels()[0]);
      Midlet.key(c, -7);
      assertEquals("角 色", menuLabels()[0]);
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
      // The right soft key opens the system group.
      Midlet.key(c, -7);
      assertEquals("设 置", menuLabels()[0]);
      home();

      for (int i = 0; i < ENTRIES.length; i++) {
         final int[] e = ENTRIES[i];
         final String at = "entry " + Arrays.toString(e);
         final String before = notices();
         for (int k = 0; k < e.length - 1; k++) {
            Midlet.key(c, e[k]);
         }
         final int expect = e[e.length - 1];
         Midlet.waitFor(at, new Midlet.Condition() {
            public boolean holds() throws Exception {
               if (c.isBusy()) {
                  return false;
               }
               switch (expect) {
                  case -1:
                     return !notices().equals(before);
                  case -2:
                     return c.game.dialogShown;
                  case -3:
                     return c.dialogMode != 0;
                  case -4:
                     return Midlet.get(c, "settings") != null;
               }
               return c.screenId == expect && (expect != ClientContext.SCREEN_PAGE || c.game.page != null);
            }
         });
         // Back leaves what the entry opened: to the menu or the world view.
         for (int k = 0; k < 3 && (c.screenId != ClientContext.SCREEN_MENU && c.screenId != ClientContext.SCREEN_WORLD
               || c.game.dialogShown || c.dialogMode != 0 || Midlet.get(c, "settings") != null); k++) {
            Midlet.key(c, -7);
            waitNotBusy();
         }
         assertTrue(at + " still open on screen " + c.screenId,
               (c.screenId == ClientContext.SCREEN_MENU || c.screenId == ClientContext.SCREEN_WORLD)
               && !c.game.dialogShown && c.dialogMode == 0 && Midlet.get(c, "settings") == null);
         home();
      }
   }

   static void waitNotBusy() throws Exception {
      Midlet.waitFor("the reply", new Midlet.Condition() {
         public boolean holds() {
            return !c.isBusy();
         }
      });
   }

   @Test
   public void quickSlotUsesWhatIsAssigned() throws Exception {
      final int count = c.game.quickSlots.entries[0].amount;
      assertEquals("金疮药", c.game.quickSlots.entries[0].name);
      int hp = c.game.player.hp;
      Midlet.key(c, '1');
      Midlet.waitFor("the slot's new count", new Midlet.Condition() {
         public boolean holds() {
            return c.game.quickSlots.entries[0].amount == count - 1;
         }
      });
      waitNotice("使用了金疮药");
      assertEquals(Math.min(c.game.player.maxHp, hp + 100), c.game.player.hp);
      assertEquals(server("hp"), c.game.player.hp);
   }

   /** Paints the quick slots on an image and reads the middle pixel of slot 0 (its icon's place). */
   static int firstSlotMiddle() throws Exception {
      javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(GameUiHelper.screenWidth, GameUiHelper.screenHeight);
      java.lang.reflect.Method paint = ClientContext.class.getDeclaredMethod("paintQuickSlots", javax.microedition.lcdui.Graphics.class);
      paint.setAccessible(true);
      paint.invoke(c, screen.getGraphics());
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, GameUiHelper.centerX - 96 + 14, GameUiHelper.screenHeight - 32 + 14, 1, 1);
      return rgb[0];
   }

   @Test
   public void quickSlotIconsStayAfterAPageThatDropsIcons() throws Exception {
      int icon = firstSlotMiddle();
      // the goals page (活动, 目标) empties the shared icon cache when it closes
      Items.menu(c, 3, 0);
      Items.waitPage(c, GoalScreen.class);
      Items.toWorld(c);
      assertEquals(icon, firstSlotMiddle());
   }

   @Test
   public void quickSlotAssignmentChangesThroughChoiceLists() throws Exception {
      // main menu, quick slot setup: slot 4, then the first supply
      Midlet.key(c, -6);
      Midlet.key(c, '7');
      Midlet.waitFor("the choice of slot", new Midlet.Condition() {
         public boolean holds() {
            return c.game.choiceMenu != null;
         }
      });
      Midlet.key(c, '4');
      Midlet.waitFor("the choice of supply", new Midlet.Condition() {
         public boolean holds() {
            return c.game.choiceMenu != null && c.game.choiceMenu.slotIndex == 764;
         }
      });
      Midlet.key(c, '1');
      Midlet.waitFor("slot 4 filled", new Midlet.Condition() {
         public boolean holds() {
            return c.game.quickSlots.entries[3] != null;
         }
      });
      assertEquals("金疮药", c.game.quickSlots.entries[3].name);
      assertEquals("金疮药", ((String[]) server("slots"))[3]);
      assertTrue(!c.game.dialogShown);
      home();
   }

   @Test
   public void choiceListAnsweredWithBackKeepsTheSlot() throws Exception {
      Midlet.key(c, -6);
      Midlet.key(c, '7');
      Midlet.waitFor("the choice of slot", new Midlet.Condition() {
         public boolean holds() {
            return c.game.choiceMenu != null;
         }
      });
      Midlet.key(c, '2');
      Midlet.waitFor("the choice of supply", new Midlet.Condition() {
         public boolean holds() {
            return c.game.choiceMenu != null && c.game.choiceMenu.slotIndex == 764;
         }
      });
      Midlet.key(c, -7);
      Midlet.waitFor("the server to drop the change", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return server("changing").equals(-1);
         }
      });
      waitNotice("已取消");
      assertTrue(!c.game.dialogShown);
      assertEquals("回气丹", ((String[]) server("slots"))[1]);
      assertEquals("回气丹", c.game.quickSlots.entries[1].name);
      home();
   }

   @Test
   public void levelUpNoticeScrollsAcross() throws Exception {
      // slot 3 holds the cultivation pill: its experience takes the new role to level 2
      Midlet.key(c, '7');
      Midlet.waitFor("the level-up banner", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Object[]) Midlet.get(c.game.messages, "slots"))[3] instanceof ScrollingLabel;
         }
      });
      ScrollingLabel banner = (ScrollingLabel) ((Object[]) Midlet.get(c.game.messages, "slots"))[3];
      assertEquals("恭喜hud1升到了2级！", banner.getLabel());
      assertEquals(2, c.game.player.level);
      int x = (Integer) Midlet.get(banner, "scrollX");
      Thread.sleep(300);
      assertTrue("the banner scrolls", (Integer) Midlet.get(banner, "scrollX") < x);
   }

   /** Uses the MP restorer (slot 2) until MP is full and the server asks whether to use it anyway. */
   static ButtonItem askToUseAnyway() throws Exception {
      for (int i = 0; i < 4 && !c.game.messages.hasButton(); i++) {
         final int mp = c.game.player.mp;
         Midlet.key(c, '3');
         Midlet.waitFor("an answer to the use", new Midlet.Condition() {
            public boolean holds() {
               return c.game.messages.hasButton() || c.game.player.mp != mp;
            }
         });
      }
      assertTrue(c.game.messages.hasButton());
      assertEquals(c.game.player.maxMp, c.game.player.mp);
      ButtonItem box = (ButtonItem) ((Object[]) Midlet.get(c.game.messages, "slots"))[1];
      assertEquals("现在不需要使用回气丹，仍要使用吗？", box.getMessage());
      return box;
   }

   @Test
   public void messageBoxAnswerIsSentBack() throws Exception {
      askToUseAnyway();
      final int count = c.game.quickSlots.entries[1].amount;
      // OK: the answer goes back on the prompt's code and the server uses it
      Midlet.key(c, -6);
      Midlet.waitFor("the slot's new count", new Midlet.Condition() {
         public boolean holds() {
            return c.game.quickSlots.entries[1].amount == count - 1;
         }
      });
      assertTrue(!c.game.messages.hasButton());
      assertEquals(-1, server("confirming"));
   }

   @Test
   public void messageBoxBackIsSentBackAsRefusal() throws Exception {
      askToUseAnyway();
      int count = c.game.quickSlots.entries[1].amount;
      Midlet.key(c, -7);
      Midlet.waitFor("the server to drop the question", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return server("confirming").equals(-1);
         }
      });
      waitNotice("已取消");
      assertTrue(!c.game.messages.hasButton());
      assertEquals(count, c.game.quickSlots.entries[1].amount);
   }
}
