import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import game.data.Catalog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pets, with one role (the MIDlet runs once per JVM): the roster from the main menu (角色 > 宠物,
 * page 127), details and skills, the active pet on the map, battle skills, feeding, rebirth, the
 * skill inlay (角色 > 宠物镶嵌, page 182) and the depot (角色 > 宠物仓库, page 181), and release. A new role has 小白 (level 12) in its pet bar and 阿黄 in its depot. The tests
 * run in name order, each from the world view; later ones build on what earlier ones changed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetsTest {
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("pets");
      Midlet.waitFor("the main menu's entries", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null;
         }
      });
   }

   /** Back to the world view. */
   @Before
   public void toWorld() throws Exception {
      for (int i = 0; i < 8 && c.screenId != ClientContext.SCREEN_WORLD; i++) {
         Midlet.key(c, -7);
      }
      idle("the world", ClientContext.SCREEN_WORLD);
   }

   /** Opens the pet roster from the main menu: 功能 > 角色 > 宠物. */
   static PetScreen roster() throws Exception {
      Midlet.key(c, -6);
      Midlet.key(c, -5);
      Midlet.key(c, -2);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      idle("the pet roster", ClientContext.SCREEN_PETS);
      return c.game.petScreen;
   }

   static void idle(String what, final int screen) throws Exception {
      Midlet.waitFor(what, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == screen && c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
   }

   /** Waits until the message bar or a message box shows text. */
   static void shows(final String text) throws Exception {
      Midlet.waitFor("\"" + text + "\" shown", new Midlet.Condition() {
         public boolean holds() throws Exception {
            Vector all = new Vector((List) Midlet.get(c.game.messages, "queue"));
            all.addAll(Arrays.asList((QueuedMessage[]) Midlet.get(c.game.messages, "slots")));
            for (int i = 0; i < all.size(); i++) {
               QueuedMessage w = (QueuedMessage) all.elementAt(i);
               if (w != null && w.label != null && w.label.indexOf(text) >= 0) {
                  return true;
               }
            }
            return false;
         }
      });
   }

   static void state(final PetScreen p, final int state) throws Exception {
      Midlet.waitFor("pet screen state " + state, new Midlet.Condition() {
         public boolean holds() {
            return p.state == state && c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
   }

   /** The server's record of the role's pets (PetService.Pets). */
   static Object pets() throws Exception {
      Map all = (Map) Midlet.get(Midlet.get(Midlet.server.game(), "pets"), "pets");
      return all.get(Integer.valueOf(c.game.player.id));
   }

   /** The server's pet in pet bar slot i, or null. */
   static Object barPet(int i) throws Exception {
      return ((Object[]) Midlet.get(pets(), "bar"))[i];
   }

   @Test
   public void j01RosterShowsEachPetsStats() throws Exception {
      PetScreen p = roster();
      assertEquals("小白", p.petNames[0]);
      assertEquals("12级", p.petLevels[0]);
      assertEquals(300, p.expValues[0]);
      assertEquals(1200, p.expMaxValues[0]);
      assertEquals(1234, p.growthRates[0]);
      assertEquals(3, p.happiness[0]);
      String[] info = (String[]) Midlet.get(p, "infoLines");
      assertEquals("潜质：卓越", info[1]);
      assertEquals("成长率：12.34", info[2]);
      // an empty slot and a locked one
      assertEquals("", p.petNames[1]);
      assertEquals("<未激活>", p.petNames[3]);
   }

   @Test
   public void j02DetailsAndSkills() throws Exception {
      PetScreen p = roster();
      Midlet.key(c, -5);
      Midlet.key(c, 51);
      idle("the pet's details", ClientContext.SCREEN_PETS);
      assertTrue(c.infoVisible);
      assertTrue(c.game.detailLines.contains("昵称：小白"));
      assertTrue(c.game.detailLines.contains("快乐度：3"));
      Midlet.key(c, -7);
      Midlet.key(c, 52);
      state(p, 3);
      assertEquals("撕咬", ((String[]) Midlet.get(p, "equippedNames"))[0]);
      assertEquals("护体", ((String[]) Midlet.get(p, "skillNames"))[1]);
      // 0 on the first battle slot: the skill's details
      Midlet.key(c, 48);
      idle("the skill's details", ClientContext.SCREEN_PETS);
      assertTrue(c.infoVisible);
      assertTrue(c.game.detailLines.contains("撕咬"));
      assertTrue(c.game.detailLines.contains("对目标造成外功伤害"));
   }

   /** Opens the battle settings of the first pet and puts learned skill row into battle slot 2. */
   static PetScreen battleSlot2(int row) throws Exception {
      PetScreen p = roster();
      Midlet.key(c, -5);
      Midlet.key(c, 52);
      state(p, 3);
      Midlet.key(c, -4);
      Midlet.key(c, -5);
      for (int i = 0; i < row; i++) {
         Midlet.key(c, -4);
      }
      Midlet.key(c, -5);
      return p;
   }

   @Test
   public void j03aTapBesideTheBattleRowPicksNoSlot() throws Exception {
      final PetScreen p = roster();
      Midlet.key(c, -5);
      Midlet.key(c, 52);
      state(p, 3);
      // an inlay cell (the wider grid) first, then just right of the sixth battle slot
      tap((Integer) Midlet.get(p, "rowX") + 5, (Integer) Midlet.get(p, "rowY") + 5);
      Midlet.waitFor("the inlay grid", () -> ((Byte) Midlet.get(p, "tabMode")).byteValue() == 0);
      tap((Integer) Midlet.get(p, "slotX") + Catalog.battleSlots * 33 + 5, (Integer) Midlet.get(p, "slotY") + 10);
      Midlet.key(c, 48);
      assertEquals(0, ((Byte) Midlet.get(p, "selectedSlot")).byteValue());
   }

   static void tap(int x, int y) throws Exception {
      c.pointerPressed(x, y);
      c.pointerReleased(x, y);
      Midlet.frameEnds();
      Midlet.frameEnds();
   }

   @Test
   public void j03BattleSkillsAreSet() throws Exception {
      PetScreen p = battleSlot2(0);
      Midlet.key(c, -6);
      assertEquals(4, p.state);
      Midlet.key(c, -5);
      shows("成功提交");
      assertEquals(501, ((int[]) Midlet.get(barPet(0), "battle"))[1]);
   }

   @Test
   public void j04PassiveSkillIsNotABattleSkill() throws Exception {
      PetScreen p = battleSlot2(1);
      shows("被动技能始终生效，不用设置");
      assertTrue(((int[]) Midlet.get(p, "equippedSkills"))[1] != 502);
   }

   @Test
   public void j05ActivePetFollowsTheRoleAndRests() throws Exception {
      PetScreen p = roster();
      final int petId = p.petIds[0];
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      shows("小白出战了。");
      assertEquals(petId, c.game.player.activePetId);
      assertEquals(petId, ((Integer) Midlet.get(pets(), "activeId")).intValue());
      assertEquals("", ((String[]) Midlet.get(p, "statusTexts"))[0]);
      // the pet comes onto the map with its own message after the reply
      Midlet.waitFor("the pet on the map", () -> c.game.scene.findEntity(petId, (byte) 8) != null);
      final Entity pet = c.game.scene.findEntity(petId, (byte) 8);
      assertTrue(pet.owner == c.game.player);
      // back on the world view the role walks right, and the pet comes after it
      toWorld();
      final int start = pet.velocityY;
      c.keyPressed(-4);
      Midlet.waitFor("the role to walk away", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.velocityY > start + 72;
         }
      });
      c.keyReleased(-4);
      Midlet.waitFor("the pet to follow", new Midlet.Condition() {
         public boolean holds() {
            return pet.velocityY > start + 24;
         }
      });
      // it rests: it leaves the map
      p = roster();
      Midlet.key(c, -5);
      assertEquals("休息", ((String[]) Midlet.get(p, "actionLabels"))[0]);
      Midlet.key(c, 49);
      shows("小白开始休息。");
      assertEquals(0, c.game.player.activePetId);
      assertEquals(0, ((Integer) Midlet.get(pets(), "activeId")).intValue());
      Midlet.waitFor("the pet off the map", () -> c.game.scene.findEntity(petId, (byte) 8) == null);
   }

   /** From the roster, 小白 (slot 0) goes out to battle. */
   static void sendOut() throws Exception {
      roster();
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      shows("小白出战了。");
   }

   @Test
   public void j06ActivePetCannotBeReleased() throws Exception {
      sendOut();
      Midlet.key(c, -5);
      Midlet.key(c, 55);
      assertTrue(c.game.messages.hasButton());
      Midlet.key(c, -5);
      shows("出战的宠物不能放生，请先让它休息。");
      assertNotNull(barPet(0));
      Midlet.key(c, -5);
      Midlet.key(c, 49);
      shows("小白开始休息。");
   }

   @Test
   public void j07FeedingMakesThePetHappier() throws Exception {
      PetScreen p = roster();
      Midlet.key(c, -5);
      Midlet.key(c, 50);
      state(p, 6);
      // the pet food is in bag slot 3
      for (int i = 0; i < 3; i++) {
         Midlet.key(c, -4);
      }
      assertEquals("宠物口粮", c.getStageItem(0).getSelectedItem().name);
      Midlet.key(c, -5);
      shows("小白吃得很开心。");
      assertEquals(4, p.happiness[0]);
      assertEquals(350, p.expValues[0]);
      assertEquals(4, ((Byte) Midlet.get(barPet(0), "mood")).byteValue());
   }

   @Test
   public void j08Rebirth() throws Exception {
      PetScreen p = roster();
      Midlet.key(c, -5);
      Midlet.key(c, 53);
      assertEquals(9, p.state);
      Midlet.key(c, -5);
      shows("小白转生成功，成长率提升了。");
      assertEquals("1", p.petLevels[0]);
      assertEquals(1384, p.growthRates[0]);
      assertEquals(1, ((Byte) Midlet.get(barPet(0), "level")).byteValue());
   }

   @Test
   public void j09RebirthRefusedBelowItsLevel() throws Exception {
      roster();
      Midlet.key(c, -5);
      Midlet.key(c, 53);
      Midlet.key(c, -5);
      shows("宠物达到20级才能转生。");
      assertEquals(1, ((Byte) Midlet.get(barPet(0), "level")).byteValue());
   }

   /** Opens the skill inlay (角色 > 宠物镶嵌) and inlays the skill book in bag slot 0. */
   static PetScreen inlay() throws Exception {
      Items.menu(c, 0, 4);
      PetScreen p = c.game.petScreen;
      state(p, 5);
      Midlet.key(c, -5);
      Midlet.waitFor("the inlay's price", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Byte) Midlet.get(c.game.petScreen, "subState")).byteValue() == 2;
         }
      });
      Midlet.key(c, -5);
      return p;
   }

   @Test
   public void j10SkillIsLearned() throws Exception {
      PetScreen p = inlay();
      shows("小白学会了猛击。");
      // 5 gold from the role's gold, the purse the page shows
      assertEquals(19500L, c.game.player.gold);
      Midlet.key(c, -5);
      assertEquals(503, ((int[]) Midlet.get(p, "learnSkills"))[0]);
      assertEquals(Arrays.asList(503), Midlet.get(barPet(0), "inlaid"));
   }

   @Test
   public void j11InlaidSkillsAreReordered() throws Exception {
      final PetScreen p = inlay();
      shows("小白学会了疾风。");
      Midlet.key(c, -5);
      // the skill reset card, then swap the first two inlaid skills and confirm
      for (int i = 0; i < 12 && !"宠物技能重置卡".equals(c.getStageItem(0).getSelectedItem().name); i++) {
         Midlet.key(c, -4);
      }
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      Midlet.key(c, -6);
      Midlet.key(c, -5);
      Midlet.waitFor("the new order", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return ((Byte) Midlet.get(p, "subState")).byteValue() == 1 && c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
      assertEquals(504, ((int[]) Midlet.get(p, "learnSkills"))[0]);
      assertEquals(Arrays.asList(504, 503), Midlet.get(barPet(0), "inlaid"));
   }

   /** Opens the pet depot (角色 > 宠物仓库). */
   static PetScreen depot() throws Exception {
      Items.menu(c, 0, 3);
      idle("the pet depot", ClientContext.SCREEN_PET_DEPOT);
      return c.game.petScreen;
   }

   @Test
   public void j12PetLeavesTheDepot() throws Exception {
      PetScreen p = depot();
      Midlet.key(c, -5);
      idle("the move", ClientContext.SCREEN_PET_DEPOT);
      assertNull(((ItemRecord[]) Midlet.get(p, "bagItems"))[0]);
      assertEquals("阿黄", ((ItemRecord[]) Midlet.get(p, "depotItems"))[1].name);
      assertEquals("阿黄", Midlet.get(barPet(1), "name"));
   }

   @Test
   public void j13DepotIsExpanded() throws Exception {
      PetScreen p = depot();
      Midlet.key(c, -2);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      idle("the price", ClientContext.SCREEN_PET_DEPOT);
      assertEquals(1, c.depotMode);
      Midlet.key(c, -5);
      shows("扩容成功");
      assertEquals(3, ((ItemRecord[]) Midlet.get(p, "bagItems")).length);
      assertEquals(3, ((Integer) Midlet.get(pets(), "depotSize")).intValue());
   }

   @Test
   public void j13PetGoesIntoTheDepotWhenResting() throws Exception {
      sendOut();
      toWorld();
      PetScreen p = depot();
      // right: the pet bar's list; the active 小白 is refused, the resting 阿黄 goes in
      Midlet.key(c, -4);
      assertEquals(3, c.currentStage.currentId);
      Midlet.key(c, -5);
      shows("休息状态的宠物才可以放入宠物栏。");
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      idle("the move", ClientContext.SCREEN_PET_DEPOT);
      assertNull(barPet(1));
      assertEquals("阿黄", ((ItemRecord[]) Midlet.get(p, "bagItems"))[0].name);
      // left: the depot's list, and 阿黄 comes back out
      Midlet.key(c, -3);
      assertEquals(1, c.currentStage.currentId);
      Midlet.key(c, -5);
      idle("the move back", ClientContext.SCREEN_PET_DEPOT);
      assertEquals("阿黄", Midlet.get(barPet(1), "name"));
   }

   @Test
   public void j14PetIsReleasedAfterConfirming() throws Exception {
      // 阿黄 came from the depot into pet bar slot 2
      final PetScreen p = roster();
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Midlet.key(c, 55);
      assertNotNull(barPet(1));
      Midlet.key(c, -5);
      shows("阿黄已被放生。");
      Midlet.waitFor("the roster without it", new Midlet.Condition() {
         public boolean holds() {
            return p.petIds != null && p.petIds[1] == 0 && c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
      assertEquals("", p.petNames[1]);
      assertNull(barPet(1));
   }
}
