import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Recharge (page 899: the stand-in's main menu has no entry for it). Billing is not rebuilt: the
 * balance is 0, the SMS cannot be sent here, and the server refuses every payment as unpaid.
 */
public class RechargeTest {
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("pay1");
   }

   /** Recharge's choices: 0 SMS, 1 card, 2 operator, 3 query and exchange. */
   @Before
   public void openRecharge() throws Exception {
      SocialTest.home(c);
      SocialTest.social(c, 7);
      Shown.screen(c, ClientContext.SCREEN_RECHARGE_MENU);
   }

   static RechargeScreen choose(int row) throws Exception {
      SocialTest.row(c, row);
      Shown.screen(c, ClientContext.SCREEN_RECHARGE);
      return c.game.recharge;
   }

   /** Fire on the focused field opens the input form; text is typed and sent. */
   static void type(String text) throws Exception {
      Midlet.key(c, -5);
      Shown.fill(Shown.form(InputForm.class), "sendCommand", new String[]{"input"}, new String[]{text});
      Midlet.waitFor("the canvas", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() == c;
         }
      });
   }

   static String text(RechargeScreen screen, int element) throws Exception {
      String[] lines = (String[]) Midlet.get(screen.stage.getElement((byte) element), "lines");
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         text.append(lines[i]);
      }
      return text.toString();
   }

   static Map balances() throws Exception {
      return (Map) Midlet.get(Shown.service("RechargeService"), "balances");
   }

   @Test
   public void channelsAndBalance() throws Exception {
      assertEquals("短信充值", ((String[]) Midlet.get(c, "rechargeLabels"))[0]);
      assertEquals("查询&兑换元宝", ((String[]) Midlet.get(c, "rechargeLabels"))[3]);
      RechargeScreen screen = choose(3);
      assertTrue(text(screen, 0).endsWith("天币余额：0"));
      assertEquals(0, Midlet.get(screen, "coinBalance"));
   }

   @Test
   public void smsCannotBeSentHere() throws Exception {
      RechargeScreen screen = choose(0);
      assertEquals("SMS", Midlet.get(screen, "paytype"));
      type("1");
      assertEquals("1", screen.inputField(1).text);
      Midlet.key(c, -6);
      Shown.message(c, "充值短信发送失败，请重新发送！");
      Shown.screen(c, ClientContext.SCREEN_RECHARGE_MENU);
   }

   @Test
   public void cardIsRefusedAsUnpaid() throws Exception {
      RechargeScreen screen = choose(1);
      Midlet.key(c, -2);
      type("12345678");
      Midlet.key(c, -2);
      type("888888");
      Midlet.key(c, -2);
      type("100");
      Midlet.key(c, -6);
      Midlet.waitFor("the refusal", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(c.game.recharge, "dialogState")).intValue() == 2;
         }
      });
      assertEquals("充值未完成：未收到付款（充值卡未通过验证）", Midlet.get(screen, "msg"));
      assertTrue(balances().isEmpty());
   }

   @Test
   public void emptyCardNumberIsRefusedByTheForm() throws Exception {
      choose(1);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Shown.fill(Shown.form(InputForm.class), "sendCommand", new String[]{"input"}, new String[]{""});
      assertEquals("请输入！", ((Alert) Shown.form(Alert.class)).getString());
      Shown.fill(Shown.form(InputForm.class), "backCommand", new String[0], new String[0]);
   }

   @Test
   public void operatorPaymentIsRefusedAsUnpaid() throws Exception {
      RechargeScreen screen = choose(2);
      Midlet.key(c, -5);
      Midlet.key(c, -6);
      Midlet.waitFor("the refusal", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Number) Midlet.get(c.game.recharge, "dialogState")).intValue() == 2;
         }
      });
      assertEquals("充值未完成：未收到付款", Midlet.get(screen, "msg"));
   }

   @Test
   public void exchangeIsRefusedForWantOfBalance() throws Exception {
      RechargeScreen screen = choose(3);
      type("10");
      Midlet.key(c, -6);
      Shown.message(c, "貌似没那么多天币哦！");
      assertEquals(0, Midlet.get(screen, "coinBalance"));
   }
}
