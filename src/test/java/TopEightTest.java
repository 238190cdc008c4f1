import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The top-eight list (BidListScreen) from the main menu (活动, 八强): the players, a player's
 * card, and bets: typed in GameInputForm (mode 34, checked against the gold), or one of the fixed
 * amounts through the confirm box (598; the server checks the gold). The role has 20000 gold
 * (100 to one coin). The steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TopEightTest {
   static ClientContext c;

   @BeforeClass
   public static void theList() throws Exception {
      c = Midlet.world("bet1");
      Midlet.waitFor("the main menu's groups and the gold", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null && c.game.player.gold == 20000;
         }
      });
      Midlet.key(c, -6);
      Midlet.key(c, 52);
      Midlet.key(c, 54);
      Midlet.waitFor("the list", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_PAGE && c.game.page == c.game.bidSheet && !c.isBusy();
         }
      });
      // the role's own row: the seeded account's roles (gamma, delta; same level, made first) lead
      QuestSupport.keys(c, -2, 2);
   }

   /** The stand-in's bets of the role on the player with that id, null for none. */
   static Object bet(int on) throws Exception {
      Map bets = (Map) Midlet.get(QuestSupport.service("WarService"), "bets");
      Map mine = (Map) bets.get(new Integer(c.game.player.id));
      return mine == null ? null : mine.get(new Integer(on));
   }

   @Test
   public void a_playersListed() throws Exception {
      assertEquals("gamma", QuestSupport.cell(c, 0, 0));
      assertEquals("bet1", QuestSupport.cell(c, 2, 0));
      assertEquals("1", QuestSupport.cell(c, 2, 1));
   }

   @Test
   public void b_viewAPlayer() throws Exception {
      Midlet.key(c, -5);
      assertEquals("查 看", c.currentMenu.labels[0]);
      Midlet.key(c, -5);
      Midlet.waitFor("the player's card", new Midlet.Condition() {
         public boolean holds() {
            return c.formOpen;
         }
      });
      assertEquals("bet1", Midlet.get(c, "formTitle"));
      Midlet.key(c, -5);
      Midlet.key(c, -7);
      assertEquals(0, c.game.bidSheet.state);
   }

   @Test
   public void c_betATypedAmount() throws Exception {
      Midlet.key(c, -5);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      assertEquals("其 他", c.currentMenu.labels[3]);
      QuestSupport.keys(c, -2, 3);
      Midlet.key(c, -5);
      QuestSupport.type("100");
      QuestSupport.message(c, "押注成功：bet1 100金币。");
      assertEquals(10000L, c.game.player.gold);
      assertEquals(new Integer(10000), bet(c.game.player.id));
   }

   @Test
   public void d_betAboveTheGoldIsRefused() throws Exception {
      // typed: the form says so and nothing is sent
      Midlet.key(c, -5);
      QuestSupport.type("300");
      Midlet.waitFor("the alert", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof Alert;
         }
      });
      assertEquals("你没有这么多钱!", ((Alert) Midlet.current()).getString());
      // a fixed amount (一万): the confirm box sends it, the server refuses it
      Midlet.waitFor("the form again", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof GameInputForm;
         }
      });
      GameInputForm form = (GameInputForm) Midlet.current();
      form.commandAction((Command) Midlet.get(form, "backCommand"), form);
      QuestSupport.keys(c, -1, 3);
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      QuestSupport.message(c, "金币不足，押注失败。");
      assertEquals(10000L, c.game.player.gold);
      assertEquals(new Integer(10000), bet(c.game.player.id));
   }
}
