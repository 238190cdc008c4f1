import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The family (FamilyScreen): creating one with a typed name, its members and their posts, the
 * family info and message, skills and formations, leaving and disbanding, another player's
 * invitation; and what the stand-in server then holds. The family's pages open from the main
 * menu's 社交 > 家族: 我的家族, 家族建设, 家族技能.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FamilyTest {
   /** One role in the world for the whole class; each test goes on from where the last left it. */
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("hero1");
      GuildTest.c = c;
   }

   /** Backs out to the world, then opens 社交 > 家族's entry (0 the family, 1 building, 2 skills). */
   static void open(final int entry) throws Exception {
      GuildTest.toWorld();
      Items.menu(c, 4, 8);
      Midlet.key(c, 49 + entry);
      Midlet.waitFor("entry " + entry, new Midlet.Condition() {
         public boolean holds() {
            return c.screenId != ClientContext.SCREEN_WORLD && c.screenId != ClientContext.SCREEN_MENU && !c.isBusy();
         }
      });
   }

   static void waitVisible(final int view) throws Exception {
      Midlet.waitFor("family view " + view, new Midlet.Condition() {
         public boolean holds() {
            return c.game.family.lastVisible == view && !c.isBusy();
         }
      });
   }

   /** The stand-in's family of that name, or null. */
   static Object family(String name) throws Exception {
      for (Object f : ((Map) Midlet.get(GuildTest.service("FamilyService"), "families")).values()) {
         if (name.equals(Midlet.get(f, "name"))) {
            return f;
         }
      }
      return null;
   }

   /** The names of a stand-in family's members. */
   static String members(String family) throws Exception {
      StringBuffer b = new StringBuffer();
      for (Object m : (List) Midlet.get(family(family), "members")) {
         b.append(Midlet.get(m, "name")).append(' ');
      }
      return b.toString().trim();
   }

   /** The create form: the name typed, the create button touched. */
   static void create(String name) throws Exception {
      open(0);
      assertEquals(ClientContext.SCREEN_FAMILY_CREATE, c.screenId);
      Midlet.key(c, -5);
      GuildTest.type(name);
      GuildTest.waitShown();
      GuildTest.touchButton();
   }

   @Test
   public void a_emptyAndTakenNamesAreRefused() throws Exception {
      open(0);
      Midlet.key(c, -5);
      GuildTest.type("");
      Midlet.waitFor("the alert", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof Alert;
         }
      });
      assertEquals("请输入！", ((Alert) Midlet.current()).getString());
      GuildTest.type("逍遥");
      GuildTest.waitShown();
      GuildTest.touchButton();
      GuildTest.waitMessage("家族名称已被使用");
      assertEquals(0, c.game.player.familyId);
   }

   @Test
   public void b_createWithTypedName() throws Exception {
      create("星辰");
      GuildTest.waitMessage("创建成功！");
      assertEquals(((Integer) Midlet.get(family("星辰"), "id")).intValue(), c.game.player.familyId);
      assertEquals("hero1", members("星辰"));
      assertEquals(18500L, c.game.player.gold);
   }

   /** Opens the member list (page 112) and waits for it. */
   static FamilyScreen list() throws Exception {
      open(0);
      waitVisible(0);
      assertEquals(ClientContext.SCREEN_FAMILY, c.screenId);
      return c.game.family;
   }

   /** Moves the list to row, opens the member menu and picks entry (rights don't move rows). */
   static void memberMenu(int row, int entry) throws Exception {
      for (int i = 0; i < row; i++) {
         Midlet.key(c, -2);
      }
      GuildTest.memberMenu(entry);
   }

   /** Adds a member by name from the member menu. */
   static void add(String name) throws Exception {
      memberMenu(0, 0);
      GuildTest.type(name);
      GuildTest.waitMessage(name + "加入了家族");
   }

   @Test
   public void c_addMembersThenListDetailsAndInfo() throws Exception {
      FamilyScreen f = list();
      add("独行侠");
      add("采药人");
      assertEquals("hero1 独行侠 采药人", members("星辰"));
      f = list();
      assertEquals(3, f.items.size());
      // the player card of the first row
      Midlet.key(c, 48);
      Midlet.waitFor("the card", new Midlet.Condition() {
         public boolean holds() {
            return c.formOpen;
         }
      });
      assertEquals("hero1", Midlet.get(c, "formTitle"));
      Midlet.key(c, -7);
      assertEquals(0, f.lastVisible);
      // the second member's details
      memberMenu(1, 4);
      assertEquals(3, f.lastVisible);
      assertEquals("独行侠", f.rows[0][1]);
      assertEquals("族员", f.rows[3][1]);
      // the family info
      Midlet.key(c, -7);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      waitVisible(5);
      assertEquals("星辰", f.rows[0][1]);
      assertEquals("3人", f.rows[3][1]);
   }

   @Test
   public void d_leaveTheFamilyMessage() throws Exception {
      list();
      memberMenu(0, 5);
      waitVisible(5);
      Midlet.key(c, -5);
      GuildTest.type("每晚九点集合");
      GuildTest.waitMessage("留言成功!");
      assertEquals("每晚九点集合", Midlet.get(family("星辰"), "notice"));
   }

   @Test
   public void e_researchAndLearnSkillsThenUpgrade() throws Exception {
      final FamilyScreen f = c.game.family;
      open(1);
      assertEquals(ClientContext.SCREEN_FAMILY_BUILD, c.screenId);
      // research the chart's first skill
      Midlet.key(c, -5);
      Midlet.waitFor("the skill chart", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return Midlet.get(f, "formulaBoard") != null && !c.isBusy();
         }
      });
      Midlet.key(c, 48);
      Midlet.waitFor("the skill's detail", new Midlet.Condition() {
         public boolean holds() {
            return c.infoVisible;
         }
      });
      assertEquals("强身 1级", c.game.detailLines.elementAt(0));
      Midlet.key(c, -7);
      Midlet.key(c, -5);
      GuildTest.answer(388, -5);
      GuildTest.waitMessage("研究成功！");
      Midlet.waitFor("the funds left", new Midlet.Condition() {
         public boolean holds() throws Exception {
            return f.funds == 19000 && !c.isBusy();
         }
      });
      assertEquals(Integer.valueOf(1), ((Map) Midlet.get(family("星辰"), "researched")).get(Integer.valueOf(301)));
      // the family's upgrade
      Midlet.key(c, -7);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      GuildTest.answer(387, -5);
      GuildTest.waitMessage("家族升级成功！");
      assertEquals(Byte.valueOf((byte) 2), Midlet.get(family("星辰"), "level"));
      // learn it with the role's contribution
      open(2);
      assertEquals(ClientContext.SCREEN_FAMILY_SKILLS, c.screenId);
      assertEquals(500, c.game.player.contribution);
      Midlet.key(c, -5);
      GuildTest.answer(389, -5);
      GuildTest.waitMessage("学习成功！");
      Midlet.waitFor("the contribution left", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.contribution == 400 && !c.isBusy();
         }
      });
      assertEquals(18000L, c.game.player.gold);
   }

   @Test
   public void f_formationsListEquipRemoveAndDetail() throws Exception {
      final FamilyScreen f = list();
      memberMenu(0, 7);
      Midlet.waitFor("the formations", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_FAMILY_FORMATION && !c.isBusy();
         }
      });
      String[] labels = (String[]) Midlet.get(f, "formulaLabels");
      assertEquals("天罡阵1级(未启用)", labels[0]);
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      GuildTest.waitMessage("已启用天罡阵");
      assertEquals("天罡阵", Midlet.get(Midlet.get(family("星辰"), "active"), "name"));
      Midlet.key(c, -5);
      Midlet.key(c, -5);
      GuildTest.waitMessage("已移除天罡阵");
      assertEquals(null, Midlet.get(family("星辰"), "active"));
      Midlet.key(c, 48);
      Midlet.waitFor("the formation's detail", new Midlet.Condition() {
         public boolean holds() {
            return c.infoVisible;
         }
      });
      assertEquals("第1重  天罡阵2人", c.game.detailLines.elementAt(1));
      Midlet.key(c, -7);
      Midlet.key(c, -7);
      waitVisible(1);
      assertEquals(ClientContext.SCREEN_FAMILY, c.screenId);
      // leaving it leaves nothing of it over the world view (the star key needs an idle one)
      GuildTest.toWorld();
      assertTrue(c.isIdle());
   }

   /** From the list: the member's row, 家族管理, then the admin menu's entry. */
   static void admin(int row, int entry) throws Exception {
      list();
      memberMenu(row, 6);
      waitVisible(4);
      for (int i = 0; i < entry; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
   }

   static Object member(String name) throws Exception {
      for (Object m : (List) Midlet.get(family("星辰"), "members")) {
         if (name.equals(Midlet.get(m, "name"))) {
            return m;
         }
      }
      return null;
   }

   @Test
   public void g_setPostRemoveMemberHandOver() throws Exception {
      FamilyScreen f = c.game.family;
      admin(1, 0);
      waitVisible(7);
      Midlet.key(c, -5);
      GuildTest.waitMessage("设置成功");
      waitVisible(0);
      assertEquals(1, f.itemAt(1).job);
      assertEquals(Byte.valueOf((byte) 1), Midlet.get(member("独行侠"), "job"));

      admin(2, 1);
      GuildTest.answer(374, -5);
      GuildTest.waitMessage("删除成功");
      assertEquals("hero1 独行侠", members("星辰"));

      admin(1, 2);
      GuildTest.answer(382, -5);
      GuildTest.waitMessage("传位成功");
      assertEquals("独行侠", Midlet.get(Midlet.get(family("星辰"), "leader"), "name"));
      Midlet.waitFor("the role's new post", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.familyJob == 1;
         }
      });
   }

   @Test
   public void h_leaveTheFamily() throws Exception {
      list();
      memberMenu(0, 8);
      GuildTest.answer(377, -5);
      GuildTest.waitMessage("退出家族成功");
      assertEquals(0, c.game.player.familyId);
      assertEquals("独行侠", members("星辰"));
   }

   @Test
   public void i_disbandAfterConfirming() throws Exception {
      create("月影");
      GuildTest.waitMessage("创建成功！");
      admin(0, 3);
      GuildTest.answer(375, -5);
      GuildTest.waitMessage("家族已经解散");
      assertEquals(0, c.game.player.familyId);
      assertEquals(null, family("月影"));
   }

   @Test
   public void j_invitationRefusedThenAccepted() throws Exception {
      GuildTest.Rival rival = new GuildTest.Rival("rival1");
      rival.send(370, "风云");
      rival.send(371, "hero1");
      GuildTest.answer(372, -7);
      Midlet.waitFor("the refusal", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.familyId == 0;
         }
      });
      assertEquals("rival1", members("风云"));
      rival.send(371, "hero1");
      GuildTest.answer(372, -5);
      final int id = ((Integer) Midlet.get(family("风云"), "id")).intValue();
      Midlet.waitFor("the family joined", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.familyId == id;
         }
      });
      assertEquals("rival1 hero1", members("风云"));
   }

   @Test
   public void k_whisperTeamAndFriendFromTheMemberMenu() throws Exception {
      list();
      memberMenu(0, 1);
      Midlet.waitFor("the whisper form", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof GameInputForm;
         }
      });
      GameInputForm form = (GameInputForm) Midlet.current();
      assertEquals("rival1", ((javax.microedition.lcdui.TextField) Midlet.get(form, "input1")).getString());
      form.commandAction((javax.microedition.lcdui.Command) Midlet.get(form, "backCommand"), form);
      GuildTest.waitShown();
      list();
      memberMenu(0, 2);
      GuildTest.waitMessage("已向rival1发出组队邀请");
      list();
      memberMenu(0, 3);
      GuildTest.waitMessage("已将rival1加入好友");
      list();
      memberMenu(1, 2);
      GuildTest.waitMessage("不能邀请自己组队！");
   }
}
