import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Gem inlay (main menu 技艺 > 镶嵌, page 171): pick a piece of equipment and see its three gem
 * slots (605), open a slot (the server asks to confirm the cost), inlay a gem from the bag into
 * it (606), and see the item's details updated; an item that isn't equipment is refused.
 */
public class GemInlayTest {

   static Object field(ClientContext c, String name) throws Exception {
      return Midlet.get(c.game.gemScreen, name);
   }

   static void waitSlot(final ClientContext c, final int type) throws Exception {
      Midlet.waitFor("slot 0 of type " + type, new Midlet.Condition() {
         public boolean holds() throws Exception {
            ReplyPacket[] slots = (ReplyPacket[]) field(c, "slots");
            return slots != null && slots[0].getType() == type && !c.isBusy()
                  && ((Number) field(c, "state")).intValue() == 1;
         }
      });
   }

   @Test
   public void openASlotAndInlayAGem() throws Exception {
      final ClientContext c = Midlet.world("gem1");
      Items.menu(c, 1, 2);
      Items.waitPage(c, GemInlayScreen.class);
      // an item that isn't equipment (小还丹) is refused by the server
      Midlet.key(c, -4);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      Items.waitShown(c, "请选择一件装备。");
      assertEquals(0, ((Number) field(c, "state")).intValue());
      Midlet.key(c, -3);
      Midlet.key(c, -3);
      // the bag's first item, 铁剑: its slots are all closed
      Midlet.key(c, -5);
      waitSlot(c, 0);
      assertEquals("未打孔", ((ReplyPacket[]) field(c, "slots"))[0].getText());
      Midlet.key(c, -5);
      Items.answer(c, "确定要打孔吗？", -5);
      Items.answer(c, "打孔需要花费100金币", -5);
      Items.waitShown(c, "打孔成功。");
      waitSlot(c, 1);
      // an open slot takes a gem picked from the bag (the first gem, 红宝石, is chosen)
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Items.answer(c, "确定要镶嵌吗？", -5);
      Items.waitShown(c, "红宝石镶嵌成功。");
      waitSlot(c, 2);
      assertEquals("红宝石", ((ReplyPacket[]) field(c, "slots"))[0].getText());
      assertEquals(3, Items.owned(c, "红宝石"));
      // back to the equipment list: the sword's details show the gem
      Midlet.key(c, -7);
      Midlet.key(c, 48);
      Midlet.waitFor("the details", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_DETAIL && !c.isBusy();
         }
      });
      assertTrue(((String) c.game.detailLines.elementAt(0)).startsWith("铁剑"));
      assertTrue(c.game.detailLines.contains("孔1:红宝石 攻击 +5"));
   }
}
