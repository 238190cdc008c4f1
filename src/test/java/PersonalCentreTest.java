import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Every personal-centre form, in an order the server's state allows, ends on the server's
 * message, and the server holds what was typed.
 */
public class PersonalCentreTest {
   /** {menu entry, the fields in form order..., the message that ends it}. */
   private static final String[][] FORMS = {
      {"2", "demo01", "123456", "adv888x", "adv888x", "高级密码设置成功，请牢记。"},
      {"3", "demo01", "adv888x", "adv999x", "adv999x", "高级密码修改成功，请牢记新高级密码。"},
      {"4", "demo01", "adv999x", "13800138000", "13800138000", "手机绑定成功。"},
      {"1", "demo01", "密码已发送到绑定的手机138****8000。"},
      {"5", "demo01", "adv999x", "手机解绑成功。"},
      {"6", "demo01", "adv999x", "a@b.cn", "a@b.cn", "邮箱绑定成功。"},
      {"7", "demo01", "adv999x", "邮箱解绑成功。"},
      {"8", "demo01", "123456", "adv999x", "zhangsan", "110101199001011234", "证件绑定成功。"},
      {"9", "demo01", "110101199001011234", "账号已冻结。"},
      {"10", "demo01", "110101199001011234", "账号已解冻。"},
      {"0", "demo01", "123456", "654321", "654321", "密码修改成功，请牢记新密码。"},
   };

   @Test
   public void eachFormEndsOnTheServersMessage() throws Exception {
      MainCanvas canvas = Midlet.loginMenu();
      LoginScreen view = Midlet.view(canvas);
      AccountScreen screen = AccountScreen.getInstance();
      for (int i = 0; i < FORMS.length; i++) {
         String[] row = FORMS[i];
         if (screen.state != 19) {
            Midlet.key(canvas, -2);
            Midlet.keys(canvas, -4, 2 - screen.menuIndex);
            Midlet.key(canvas, -5);
         }
         assertEquals(19, screen.state);
         Midlet.keys(canvas, -1, screen.selectedOption);
         Midlet.keys(canvas, -2, Integer.parseInt(row[0]));
         Midlet.key(canvas, -5);
         String[] fields = new String[row.length - 2];
         System.arraycopy(row, 1, fields, 0, fields.length);
         Midlet.submit(fields);
         LoginTest.waitMessage(view, row[row.length - 1]);
         Midlet.key(canvas, -5);
      }
      stub.LoginService.Account demo = Midlet.server.login().find("demo01");
      assertEquals("654321", demo.password);
      assertEquals("adv999x", demo.advPassword);
      assertEquals("110101199001011234", demo.idNo);
   }
}
