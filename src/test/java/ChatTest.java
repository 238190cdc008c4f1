import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talking: the '0' key opens the chat panel; a line typed on a channel shows in the chat box with
 * the other role's answer, a private message goes to the chosen line's sender, a message to the GM
 * goes from the mailbox.
 */
public class ChatTest {
   static final String BOT = "江湖客";
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("chat1");
   }

   @Before
   public void backToTheWorld() throws Exception {
      SocialTest.home(c);
   }

   /** Waits until the chat box over the world view holds a line containing part. */
   static void chatLine(final ClientContext c, final String part) throws Exception {
      Midlet.waitFor("the chat line " + part, new Midlet.Condition() {
         public boolean holds() {
            return indexOf(c.game.msgTexts, part) >= 0;
         }
      });
   }

   static int indexOf(Vector lines, String part) {
      for (int i = 0; i < lines.size(); i++) {
         if (((TextBlock) lines.elementAt(i)).fullText.indexOf(part) >= 0) {
            return i;
         }
      }
      return -1;
   }

   /** From the world view: the chat panel, a line on its channel, and the other role's answer. */
   static void say(ClientContext c, String text) throws Exception {
      Midlet.key(c, 48);
      Shown.screen(c, ClientContext.SCREEN_CHAT);
      Midlet.key(c, -6);
      Shown.fill(Shown.form(GameInputForm.class), "sendCommand", new String[]{"input2"}, new String[]{text});
      chatLine(c, BOT + ":" + c.game.player.name + "，你说的「" + text);
   }

   @Test
   public void lineOnAChannelShowsInTheChatBox() throws Exception {
      say(c, "大家好");
      assertTrue(indexOf(c.game.msgTexts, "[世界]chat1:大家好") >= 0);
      assertEquals("大家好", SendHistory.getInstance().getRecent()[0]);
   }

   @Test
   public void privateMessageToTheChosenLinesSender() throws Exception {
      say(c, "在吗");
      // the last line (the other role's) is chosen; fire offers its actions, the first writes to it
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      GameInputForm form = (GameInputForm) Shown.form(GameInputForm.class);
      assertEquals(BOT, ((javax.microedition.lcdui.TextField) Midlet.get(form, "input1")).getString());
      Shown.fill(form, "sendCommand", new String[]{"input2"}, new String[]{"你好"});
      chatLine(c, "[私聊]" + BOT + ":收到你的消息：你好");
      assertTrue(indexOf(c.game.msgTexts, "[私聊]chat1:对" + BOT + "说：你好") >= 0);
   }

   @Test
   public void recentLineIsOfferedAgain() throws Exception {
      say(c, "再来一次");
      Midlet.key(c, -6);
      GameInputForm form = (GameInputForm) Shown.form(GameInputForm.class);
      javax.microedition.lcdui.ChoiceGroup recent = (javax.microedition.lcdui.ChoiceGroup) Midlet.get(form, "recentChoice");
      assertEquals("再来一次", recent.getString(0));
      recent.setSelectedIndex(0, true);
      form.itemStateChanged(recent);
      assertEquals("再来一次", ((javax.microedition.lcdui.TextField) Midlet.get(form, "input2")).getString());
   }

   @Test
   public void emptyLineIsNotSent() throws Exception {
      int lines = c.game.msgTexts.size();
      Midlet.key(c, 48);
      Midlet.key(c, -6);
      Shown.fill(Shown.form(GameInputForm.class), "sendCommand", new String[]{"input2"}, new String[]{""});
      assertEquals("请输入发送内容!", ((Alert) Shown.form(Alert.class)).getString());
      Shown.form(GameInputForm.class);
      assertEquals(lines, c.game.msgTexts.size());
   }

   @Test
   public void messageToTheGm() throws Exception {
      SocialTest.mailbox(c);
      SocialTest.row(c, 2);
      Shown.fill(Shown.form(GameInputForm.class), "confirmCommand", new String[]{"input2"}, new String[]{"卡住了"});
      chatLine(c, "[私聊]GM:GM已收到你的留言：卡住了");
      assertFalse(Midlet.current() instanceof GameInputForm);
   }

   @Test
   public void privateLineWaitsForItsRecipient() throws Exception {
      Midlet.key(c, 48);
      Shown.screen(c, ClientContext.SCREEN_CHAT);
      Object panel = c.game.chatPanel;
      for (int i = 0; i < 7 && ((Byte) Midlet.get(panel, "channel")).byteValue() != 1; i++) {
         Midlet.key(c, -4);
      }
      Midlet.key(c, -6);
      GameInputForm form = (GameInputForm) Shown.form(GameInputForm.class);
      Shown.fill(form, "sendCommand", new String[]{"input1", "input2"}, new String[]{"", "有空吗"});
      assertEquals("请输入发送对象！", ((Alert) Shown.form(Alert.class)).getString());
      // the form comes back with what was typed; with a recipient the line goes
      assertEquals(form, Shown.form(GameInputForm.class));
      assertEquals("有空吗", ((javax.microedition.lcdui.TextField) Midlet.get(form, "input2")).getString());
      Shown.fill(form, "sendCommand", new String[]{"input1"}, new String[]{BOT});
      chatLine(c, "[私聊]" + BOT + ":收到你的消息：有空吗");
      // back on the world channel for the other tests
      SocialTest.home(c);
      Midlet.key(c, 48);
      Shown.screen(c, ClientContext.SCREEN_CHAT);
      Midlet.key(c, -3);
   }
}
