import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail, friends and blacklist, team and sworn brotherhood, the ranking and trading, opened from
 * the main menu (社交: team, mail, ranking, trade), the chat panel's actions and the friends page.
 */
public class SocialTest {
   static final String BOT = ChatTest.BOT;
   static ClientContext c;
   static Object social;
   static int said;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("soc1");
      social = Shown.service("SocialService");
   }

   @Before
   public void backToTheWorld() throws Exception {
      home(c);
   }

   static void keys(ClientContext c, int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         Midlet.key(c, code);
      }
   }

   /** Closes a native form left open and backs out to the world view. */
   static void home(final ClientContext c) throws Exception {
      Midlet.waitFor("no alert", new Midlet.Condition() {
         public boolean holds() {
            return !(Midlet.current() instanceof javax.microedition.lcdui.Alert);
         }
      });
      if (Midlet.current() instanceof GameInputForm) {
         Shown.fill(Midlet.current(), "backCommand", new String[0], new String[0]);
      }
      for (int i = 0; i < 6 && c.screenId != ClientContext.SCREEN_WORLD; i++) {
         Midlet.key(c, -7);
      }
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   /** Chooses row (from 0) of the menu shown by its digit key. */
   static void row(ClientContext c, int row) throws Exception {
      Midlet.key(c, 49 + row);
   }

   /** From the world view: main menu group 0's entry group, then its entry. */
   static void menu(ClientContext c, int group, int entry) throws Exception {
      Midlet.key(c, -6);
      Shown.screen(c, ClientContext.SCREEN_MENU);
      row(c, group);
      row(c, entry);
   }

   /** Waits for the message box and answers it with key. */
   static void answerBox(int key) throws Exception {
      Midlet.waitFor("the message box", new Midlet.Condition() {
         public boolean holds() {
            return c.game.messages.hasButton();
         }
      });
      Midlet.key(c, key);
   }

   /** The social group's entry: 0 team, 1 mail, 2 ranking, 3 trade, 4 friends, 6 market, 7 recharge. */
   static void social(ClientContext c, int entry) throws Exception {
      menu(c, 4, entry);
   }

   /** The mailbox (main menu: social, mail). */
   static void mailbox(ClientContext c) throws Exception {
      social(c, 1);
      Shown.screen(c, ClientContext.SCREEN_MAILBOX);
   }

   static Object state(String field, String name) throws Exception {
      return ((Map) Midlet.get(social, field)).get(name);
   }

   /** Says a line on the chat panel and chooses the other role's answer (the last line). */
   static void chooseOthersLine() throws Exception {
      ChatTest.say(c, "有人吗" + (++said));
      assertEquals(BOT, c.choiceText);
   }

   /** The friends page (social, friends), list 0 (friends) or 1 (blacklist); the menu's last row
    * types a name to add. */
   static void book(int list, String name) throws Exception {
      social(c, 4);
      Shown.screen(c, ClientContext.SCREEN_PAGE);
      if (list == 1) {
         Midlet.key(c, -4);
         Shown.screen(c, ClientContext.SCREEN_PAGE);
      }
      Midlet.key(c, -6);
      row(c, ((byte[]) Midlet.get(c.game.friendScreen, "actions")).length - 1);
      Shown.fill(Shown.form(GameInputForm.class), "confirmCommand", new String[]{"input1"}, new String[]{name});
   }

   static void listed(final String name) throws Exception {
      Midlet.waitFor(name + " listed", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return Arrays.asList((String[]) Midlet.get(c.game.friendScreen, "names")).contains(name);
         }
      });
   }

   @Test
   public void writeReadMarkAndDeleteMail() throws Exception {
      mailbox(c);
      row(c, 1);
      Shown.fill(Shown.form(GameInputForm.class), "confirmCommand", new String[]{"input1", "input2", "input3"},
            new String[]{"问候", BOT, "近来可好"});
      Shown.message(c, "邮件已发送给" + BOT);
      assertEquals(1, ((List) state("inboxes", BOT)).size());
      // the other role writes back: the inbox lists its mail, fire opens it
      row(c, 0);
      Shown.screen(c, ClientContext.SCREEN_MAIL);
      assertEquals(1, c.mails.size());
      assertEquals(BOT + ":回复：问候", ((ItemRow) c.mails.elementAt(0)).title);
      Midlet.key(c, -5);
      Midlet.waitFor("the mail", new Midlet.Condition() {
         public boolean holds() {
            return c.mailOpen;
         }
      });
      assertEquals("你的来信收到了：近来可好", ((String[]) Midlet.get(c, "mailLines"))[3]);
      Midlet.key(c, -7);
      Midlet.waitFor("the mail closed", new Midlet.Condition() {
         public boolean holds() {
            return !c.mailOpen;
         }
      });
      // the menu: mark (row 2), then delete the marked (row 3)
      Midlet.key(c, -6);
      row(c, 2);
      Midlet.waitFor("the mail marked", new Midlet.Condition() {
         public boolean holds() {
            return c.selectedList.size() == 1;
         }
      });
      Midlet.key(c, -6);
      row(c, 3);
      Midlet.waitFor("the inbox emptied", new Midlet.Condition() {
         public boolean holds() {
            return c.mails.size() == 0;
         }
      });
      assertEquals(0, ((List) state("inboxes", "soc1")).size());
   }

   @Test
   public void mailToNobodyIsRefused() throws Exception {
      mailbox(c);
      row(c, 1);
      Shown.fill(Shown.form(GameInputForm.class), "confirmCommand", new String[]{"input1", "input2", "input3"},
            new String[]{"问候", "无名氏", "在吗"});
      Shown.message(c, "收件人无名氏不存在");
      assertEquals(null, state("inboxes", "无名氏"));
   }

   @Test
   public void addAndRemoveFriend() throws Exception {
      book(0, BOT);
      Shown.message(c, "已将" + BOT + "加入好友");
      listed(BOT);
      assertTrue(((Set) state("friends", "soc1")).contains(BOT));
      // the menu's sixth row takes the chosen friend off
      Midlet.key(c, -6);
      row(c, 5);
      Shown.message(c, "已将" + BOT + "移出好友");
      assertFalse(((Set) state("friends", "soc1")).contains(BOT));
   }

   @Test
   public void blacklistByName() throws Exception {
      book(1, BOT);
      Shown.message(c, "已将" + BOT + "加入黑名单");
      listed(BOT);
      assertTrue(((Set) state("blacklists", "soc1")).contains(BOT));
      Midlet.key(c, -6);
      row(c, 1);
      Shown.message(c, "已将" + BOT + "移出黑名单");
      assertFalse(((Set) state("blacklists", "soc1")).contains(BOT));
   }

   @Test
   public void unknownFriendIsRefused() throws Exception {
      book(0, "无名氏");
      Shown.message(c, "查无此人：无名氏");
      assertFalse(((Set) state("friends", "soc1")).contains("无名氏"));
   }

   @Test
   public void ownNameIsRefusedByTheForm() throws Exception {
      book(0, "soc1");
      assertEquals("不可以加自己进好友列表", ((javax.microedition.lcdui.Alert) Shown.form(javax.microedition.lcdui.Alert.class)).getString());
   }

   @Test
   public void inviteToTheTeam() throws Exception {
      chooseOthersLine();
      Midlet.key(c, -5);
      row(c, 4);
      Shown.message(c, BOT + "接受了邀请，加入了队伍");
      assertTrue(c.game.party.contains(BOT));
      assertTrue(((List) state("teams", "soc1")).contains(BOT));
      home(c);
      social(c, 0);
      Shown.screen(c, ClientContext.SCREEN_DETAIL);
      assertTrue(c.game.detailLines.contains("2. " + BOT));
   }

   @Test
   public void answerATeamInvitation() throws Exception {
      // asked in private, the other role invites the role (a message box: accept, refuse)
      chooseOthersLine();
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Shown.fill(Shown.form(GameInputForm.class), "sendCommand", new String[]{"input2"}, new String[]{"组队吧"});
      // the box waits for the world view
      Midlet.key(c, -7);
      Shown.message(c, BOT + "邀请你加入队伍");
      answerBox(-6);
      Shown.message(c, "你加入了" + BOT + "的队伍");
      assertTrue(c.game.party.contains("soc1"));
      assertTrue(((List) state("teams", BOT)).contains("soc1"));
   }

   @Test
   public void swornBrotherhoodWithAFriend() throws Exception {
      book(0, BOT);
      listed(BOT);
      Midlet.key(c, -6);
      row(c, 3);
      Shown.message(c, "确定邀请" + BOT + "结为异姓兄弟吗？");
      answerBox(-6);
      Shown.message(c, BOT + "同意与你结为异姓兄弟");
      assertTrue(((Set) state("sworn", "soc1")).contains(BOT));
   }

   @Test
   public void answerASwornInvitation() throws Exception {
      chooseOthersLine();
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Shown.fill(Shown.form(GameInputForm.class), "sendCommand", new String[]{"input2"}, new String[]{"结义如何"});
      Shown.message(c, BOT + "想与你结为异姓兄弟");
      answerBox(-6);
      Shown.message(c, "你与" + BOT + "结为异姓兄弟");
      assertTrue(((Set) state("sworn", BOT)).contains("soc1"));
   }

   @Test
   public void rankingBoard() throws Exception {
      social(c, 2);
      Shown.screen(c, ClientContext.SCREEN_DETAIL);
      assertEquals("等级排行榜", c.game.detailLines.elementAt(0));
      assertTrue(c.game.detailLines.contains("第1名  " + BOT + "  30级  在线"));
   }

   @Test
   public void tradeAnItem() throws Exception {
      // the bag (main menu: role, bag) loads the items to offer
      menu(c, 0, 1);
      Midlet.waitFor("the bag", new Midlet.Condition() {
         public boolean holds() {
            return c.game.bag.entries[0] != null;
         }
      });
      home(c);
      chooseOthersLine();
      Midlet.key(c, -5);
      row(c, 5);
      Shown.screen(c, ClientContext.SCREEN_PAGE);
      assertTrue(c.game.page instanceof TradeScreen);
      assertEquals(BOT, state("trades", "soc1"));
      // fire on the first place offers the bag's items; the left soft key concludes
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Midlet.waitFor("the item offered", new Midlet.Condition() {
         public boolean holds() {
            return c.slotAt(0).bagSlot == 0;
         }
      });
      Midlet.key(c, -6);
      Shown.message(c, "交易完成：你交给" + BOT + "1件物品");
      assertEquals(null, c.game.tradeScreen);
      assertEquals(null, state("trades", "soc1"));
   }

   @Test
   public void tradeFromTheMenuNeedsAPartner() throws Exception {
      social(c, 3);
      Shown.message(c, "请先选择交易对象");
      assertEquals(null, c.game.tradeScreen);
   }

   @Test
   public void emptyTradeIsRefused() throws Exception {
      chooseOthersLine();
      Midlet.key(c, -5);
      row(c, 5);
      Shown.screen(c, ClientContext.SCREEN_PAGE);
      Midlet.key(c, -6);
      Shown.message(c, "请先放入物品或金钱");
      assertTrue(c.game.page instanceof TradeScreen);
      Midlet.key(c, -7);
      Shown.message(c, "你取消了与" + BOT + "的交易");
      assertEquals(null, state("trades", "soc1"));
   }

   /** Market (social, market): a buyout asked on a row other than the first, declined once, then
    * confirmed, buys that row at its price. */
   @Test
   public void buyoutBuysTheChosenRow() throws Exception {
      social(c, 6);
      Shown.screen(c, ClientContext.SCREEN_PAGE);
      Midlet.key(c, -2);
      for (int i = 0; i < 2; i++) {
         Midlet.key(c, -6);
         row(c, 2);
         // the box shows on the market page at once
         Midlet.waitFor("the buyout box", new Midlet.Condition() {
            public boolean holds() {
               return c.game.messages.hasButton();
            }
         });
         assertTrue(Items.shown(c, "确定以100银购买回春丹吗？"));
         assertEquals(ClientContext.SCREEN_PAGE, c.screenId);
         Midlet.key(c, i == 0 ? -7 : -6);
      }
      Shown.message(c, "你以100银买下了回春丹");
   }
}
