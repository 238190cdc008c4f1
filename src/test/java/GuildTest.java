import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guild (GuildScreen), opened from the main menu's 帮派 entry: creating one with a typed name
 * and code, its member list and profiles, invitations, the notice, posts, the merchant race,
 * leaving and disbanding; and what the stand-in server then holds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuildTest {
   /** One role in the world for the whole class; each test goes on from where the last left it. */
   static ClientContext c;

   @BeforeClass
   public static void enter() throws Exception {
      c = Midlet.world("hero1");
   }

   /** Backs out of what the last step left open, to the world view. */
   static void toWorld() throws Exception {
      Midlet.waitFor("the main menu", new Midlet.Condition() {
         public boolean holds() {
            return c.game.menus != null;
         }
      });
      for (int i = 0; i < 8 && c.screenId != ClientContext.SCREEN_WORLD; i++) {
         Midlet.key(c, -7);
      }
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   /** Main menu (left soft key), 帮派 (6th entry of 功能), its entry (0 the guild, 1 building). */
   static void openGuild(int entry) throws Exception {
      toWorld();
      Midlet.key(c, -6);
      assertEquals(ClientContext.SCREEN_MENU, c.screenId);
      for (int i = 0; i < 5; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
      for (int i = 0; i < entry; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
   }

   static void openGuild() throws Exception {
      openGuild(0);
   }

   /** Types text into the native form shown (its first field) and OKs it. */
   static void type(String text) throws Exception {
      Midlet.waitFor("the input form", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof GameInputForm;
         }
      });
      GameInputForm form = (GameInputForm) Midlet.current();
      ((TextField) Midlet.get(form, "input1")).setString(text);
      form.commandAction((Command) Midlet.get(form, "confirmCommand"), form);
   }

   /** Waits until the game canvas is shown again (a form closed) and has painted. */
   static void waitShown() throws Exception {
      Midlet.waitFor("the game canvas", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() == c;
         }
      });
      Thread.sleep(300);
   }

   /** Touches the middle of touch region 1 (the screen's button) as the host would. */
   static void touchButton() throws Exception {
      int x = ((Integer) Midlet.get(Input.class, "rect1X")).intValue() + ((Integer) Midlet.get(Input.class, "rect1W")).intValue() / 2;
      int y = ((Integer) Midlet.get(Input.class, "rect1Y")).intValue() + ((Integer) Midlet.get(Input.class, "rect1H")).intValue() / 2;
      c.pointerPressed(x, y);
      c.pointerReleased(x, y);
      Thread.sleep(300);
   }

   /** Waits for a message line (a toast) that reads text. */
   static void waitMessage(final String text) throws Exception {
      Midlet.waitFor("the message " + text, new Midlet.Condition() {
         public boolean holds() throws Exception {
            Vector q = (Vector) Midlet.get(c.game.messages, "queue");
            Object[] slots = (Object[]) Midlet.get(c.game.messages, "slots");
            for (int i = 0; i < q.size() + slots.length; i++) {
               Object w = i < q.size() ? q.elementAt(i) : slots[i - q.size()];
               if (w != null && text.equals(((QueuedMessage) w).getLabel())) {
                  return true;
               }
            }
            return false;
         }
      });
   }

   /** Waits for the message box of the given code and answers it with key. */
   static void answer(final int code, int key) throws Exception {
      Midlet.waitFor("the box " + code, new Midlet.Condition() {
         public boolean holds() throws Exception {
            Object box = ((Object[]) Midlet.get(c.game.messages, "slots"))[1];
            return box instanceof ButtonItem && ((ButtonItem) box).code == code;
         }
      });
      Midlet.key(c, key);
   }

   static Object service(String name) throws Exception {
      for (Object s : (List) Midlet.get(Midlet.server.game(), "services")) {
         if (s.getClass().getSimpleName().equals(name)) {
            return s;
         }
      }
      return null;
   }

   /** The stand-in's guild of that name, or null. */
   static Object guild(String name) throws Exception {
      for (Object g : ((Map) Midlet.get(service("GuildService"), "guilds")).values()) {
         if (name.equals(Midlet.get(g, "name"))) {
            return g;
         }
      }
      return null;
   }

   /** From the world: the create form, the name and code typed, the create button touched. */
   static void create(String name, String code) throws Exception {
      openGuild();
      assertEquals(ClientContext.SCREEN_GUILD_CREATE, c.screenId);
      Midlet.key(c, -5);
      type(name);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      type(code);
      waitShown();
      touchButton();
   }

   @Test
   public void a_emptyAndTakenNamesAreRefused() throws Exception {
      openGuild();
      Midlet.key(c, -5);
      type("");
      Midlet.waitFor("the alert", new Midlet.Condition() {
         public boolean holds() {
            return Midlet.current() instanceof Alert;
         }
      });
      assertEquals("请输入！", ((Alert) Midlet.current()).getString());
      type("龙门");
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      type("龙");
      waitShown();
      touchButton();
      waitMessage("帮派名称已被使用");
      assertEquals(0, c.game.player.guildId);
   }

   @Test
   public void b_createWithTypedNameAndCode() throws Exception {
      create("青龙会", "青");
      waitMessage("创建成功！");
      Object g = guild("青龙会");
      assertEquals("青", Midlet.get(g, "code"));
      assertEquals(((Integer) Midlet.get(g, "id")).intValue(), c.game.player.guildId);
      assertEquals(15000L, c.game.player.gold);
      // founded alone, its core family is formed with it: the family list opens and closes
      assertEquals("青龙会", Midlet.get(((List) Midlet.get(g, "families")).get(0), "name"));
      list();
      memberMenu(5);
      waitVisible(2);
      assertEquals(1, c.game.guild.items.size());
      Midlet.key(c, -7);
      Midlet.waitFor("the member list again", new Midlet.Condition() {
         public boolean holds() {
            return c.game.guild.lastVisible == 1 && !c.isBusy();
         }
      });
   }

   /** Opens the guild's member list (page 1) from the world. */
   static GuildScreen list() throws Exception {
      openGuild();
      Midlet.waitFor("the member list", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_GUILD && !c.isBusy();
         }
      });
      return c.game.guild;
   }

   /** Opens the member menu on the chosen row and picks its entry. */
   static void memberMenu(int entry) throws Exception {
      Midlet.key(c, -5);
      for (int i = 0; i < entry; i++) {
         Midlet.key(c, -2);
      }
      Midlet.key(c, -5);
   }

   @Test
   public void c_addFamilyByNameThenListPageByPageAndProfile() throws Exception {
      GuildScreen g = list();
      assertEquals(1, g.items.size());
      memberMenu(0);
      type("听雨");
      waitMessage("邀请信息已发送");
      waitMessage("家族听雨加入了帮派");
      assertEquals("听雨", Midlet.get(((List) Midlet.get(guild("青龙会"), "families")).get(1), "name"));

      g = list();
      assertEquals(8, g.items.size());
      assertEquals(2, g.totalPages);
      assertEquals("听风者", g.itemAt(1).name);
      Midlet.key(c, -4);
      Midlet.waitFor("page 2", new Midlet.Condition() {
         public boolean holds() {
            return c.game.guild.firstVisible == 1 && !c.isBusy();
         }
      });
      assertEquals(1, g.items.size());
      assertEquals("牧云子", g.itemAt(0).name);
      Midlet.key(c, -3);
      Midlet.waitFor("page 1", new Midlet.Condition() {
         public boolean holds() {
            return c.game.guild.firstVisible == 0 && !c.isBusy();
         }
      });
      assertEquals("hero1", g.itemAt(0).name);
      Midlet.key(c, 48);
      Midlet.waitFor("the profile card", new Midlet.Condition() {
         public boolean holds() {
            return c.formOpen;
         }
      });
      assertEquals("hero1", Midlet.get(c, "formTitle"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_GUILD, c.screenId);
      assertEquals(0, g.lastVisible);
   }

   @Test
   public void d_noticeFromTheGuildInfo() throws Exception {
      GuildScreen g = list();
      memberMenu(4);
      Midlet.waitFor("the guild info", new Midlet.Condition() {
         public boolean holds() {
            return c.game.guild.lastVisible == 4 && !c.isBusy();
         }
      });
      assertEquals("青龙会", g.rows[0][1]);
      assertEquals("青龙会", g.rows[2][1]);
      Midlet.key(c, -5);
      type("今晚帮战");
      waitMessage("留言成功!");
      assertEquals("今晚帮战", Midlet.get(guild("青龙会"), "notice"));
      assertEquals("今晚帮战", g.bodyText);
   }

   static void waitVisible(final int view) throws Exception {
      Midlet.waitFor("guild view " + view, new Midlet.Condition() {
         public boolean holds() {
            return c.game.guild.lastVisible == view && !c.isBusy();
         }
      });
   }

   @Test
   public void e_merchantRaceListSetInfoAndDelete() throws Exception {
      GuildScreen g = list();
      memberMenu(6);
      waitVisible(6);
      // a merchant for the first empty slot: picked from the members, confirmed
      memberMenu(0);
      waitVisible(8);
      Midlet.key(c, -2);
      Midlet.key(c, 48);
      assertEquals(10, g.lastVisible);
      assertEquals("听风者", g.rows[0][1]);
      Midlet.key(c, -7);
      Midlet.key(c, -5);
      answer(541, -5);
      waitMessage("设置成功");
      waitVisible(6);
      assertEquals(Integer.valueOf(90004), ((List) Midlet.get(guild("青龙会"), "merchants")).get(0));
      // the team invitation goes to the merchant, not to a member
      memberMenu(3);
      waitMessage("玩家听风者不在线");
      Midlet.key(c, -7);
      waitVisible(6);
      // its record, then it is let go
      memberMenu(4);
      waitVisible(9);
      assertEquals("商人听风者", c.game.detailLines.elementAt(1));
      Midlet.key(c, -7);
      for (int i = 0; i < 3; i++) {
         Midlet.key(c, -1);
      }
      Midlet.key(c, -5);
      answer(542, -5);
      waitMessage("删除成功");
      assertEquals(0, ((List) Midlet.get(guild("青龙会"), "merchants")).size());
   }

   /** The guild's building (帮派 > 帮派建设). */
   @Test
   public void ea_upgradeOnTheBuildingPage() throws Exception {
      openGuild(1);
      Midlet.waitFor("the building", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_GUILD_BUILD && !c.isBusy();
         }
      });
      assertEquals("1级", c.game.guild.rows[1][1]);
      Midlet.key(c, -5);
      answer(226, -5);
      waitMessage("帮派升级成功！");
      Midlet.waitFor("the building again", new Midlet.Condition() {
         public boolean holds() {
            return "2级".equals(c.game.guild.rows[1][1]) && !c.isBusy();
         }
      });
      assertEquals(Integer.valueOf(40000), Midlet.get(guild("青龙会"), "funds"));
   }

   /** From the member list: the family list, then the menu entry of the family in row. */
   static void familyMenu(int row, int entry) throws Exception {
      memberMenu(5);
      waitVisible(2);
      for (int i = 0; i < row; i++) {
         Midlet.key(c, -2);
      }
      memberMenu(entry);
   }

   @Test
   public void f_familyMembersThenExpelTheFamily() throws Exception {
      GuildScreen g = list();
      familyMenu(1, 0);
      Midlet.waitFor("the family's member list", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_FAMILY && !c.isBusy();
         }
      });
      assertEquals("听风者", c.game.family.itemAt(0).name);
      Midlet.key(c, -7);
      Midlet.waitFor("back to the guild", new Midlet.Condition() {
         public boolean holds() {
            return c.screenId == ClientContext.SCREEN_GUILD && !c.isBusy();
         }
      });
      // the guild's own (core) family stays; the other goes
      familyMenu(0, 1);
      answer(102, -5);
      waitMessage("不能驱逐自己的家族");
      // its menu closed, the next row
      Midlet.key(c, -7);
      Midlet.key(c, -2);
      memberMenu(1);
      answer(102, -5);
      waitMessage("删除成功");
      assertEquals(1, ((List) Midlet.get(guild("青龙会"), "families")).size());
   }

   @Test
   public void g_handOverTheGuildAfterConfirming() throws Exception {
      list();
      memberMenu(0);
      type("听雨");
      waitMessage("家族听雨加入了帮派");
      list();
      familyMenu(1, 2);
      answer(276, -5);
      waitMessage("传位成功");
      assertEquals(Integer.valueOf(90004), Midlet.get(guild("青龙会"), "leaderId"));
      // still its family's leader
      assertEquals(2, c.game.player.guildRole);
   }

   @Test
   public void h_leaveTheGuild() throws Exception {
      list();
      memberMenu(7);
      answer(105, -5);
      waitMessage("退出帮派成功");
      assertEquals(0, c.game.player.guildId);
      assertEquals(0, ((List) Midlet.get(guild("青龙会"), "loose")).size());
   }

   @Test
   public void i_disbandAfterConfirming() throws Exception {
      create("白虎堂", "白");
      waitMessage("创建成功！");
      list();
      memberMenu(7);
      answer(105, -5);
      answer(103, -5);
      waitMessage("帮派已经解散");
      assertEquals(0, c.game.player.guildId);
      assertEquals(null, guild("白虎堂"));
   }

   @Test
   public void j_invitationRefusedThenAccepted() throws Exception {
      Rival rival = new Rival("rival1");
      rival.send(96, "朱雀门", "朱");
      rival.send(97, Boolean.FALSE, "hero1");
      answer(98, -7);
      Midlet.waitFor("the refusal", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.guildId == 0;
         }
      });
      assertEquals(1, ((List) Midlet.get(guild("朱雀门"), "families")).size());
      rival.send(97, Boolean.FALSE, "hero1");
      answer(98, -5);
      final int id = ((Integer) Midlet.get(guild("朱雀门"), "id")).intValue();
      Midlet.waitFor("the guild joined", new Midlet.Condition() {
         public boolean holds() {
            return c.game.player.guildId == id;
         }
      });
      assertEquals(2, ((List) Midlet.get(guild("朱雀门"), "families")).size());
      rival.close();
   }

   /**
    * Another player: a second connection to the stand-in that plays a second role of the account
    * (the socket plays the account that logged in last) and sends requests as a client would; what
    * it is sent is read and dropped.
    */
   static final class Rival {
      private final java.net.Socket socket;
      private final java.io.DataOutputStream out;

      Rival(final String name) throws Exception {
         socket = new java.net.Socket("127.0.0.1", Midlet.server.gamePort());
         out = new java.io.DataOutputStream(socket.getOutputStream());
         final java.io.InputStream in = socket.getInputStream();
         Thread drain = new Thread() {
            public void run() {
               try {
                  while (in.read() >= 0) {
                  }
               } catch (java.io.IOException e) {
               }
            }
         };
         drain.setDaemon(true);
         drain.start();
         send(16, name, Byte.valueOf((byte) 0), Byte.valueOf((byte) 0), Short.valueOf((short) 1), Short.valueOf((short) 1));
         final Object[] role = new Object[1];
         Midlet.waitFor("the rival's role", new Midlet.Condition() {
            public boolean holds() throws Exception {
               for (Object r : ((List) Midlet.get(Midlet.server.login().find("demo01"), "roles")).toArray()) {
                  if (name.equals(Midlet.get(r, "name"))) {
                     role[0] = Midlet.get(r, "id");
                  }
               }
               return role[0] != null;
            }
         });
         send(17, role[0]);
      }

      /** Sends a request whose body holds the values in order (PacketBuffer encoding). */
      void send(int id, Object... values) throws Exception {
         PacketBuffer b = new PacketBuffer();
         for (Object v : values) {
            if (v instanceof String) {
               b.writeString((String) v);
            } else if (v instanceof Integer) {
               b.writeInt(((Integer) v).intValue());
            } else if (v instanceof Short) {
               b.writeShort(((Short) v).shortValue());
            } else if (v instanceof Byte) {
               b.writeByte(((Byte) v).byteValue());
            } else {
               b.writeBoolean(((Boolean) v).booleanValue());
            }
         }
         byte[] body = b.toByteArray();
         out.writeShort(body.length + 2);
         out.writeShort(id);
         out.write(body);
         out.flush();
      }

      void close() throws Exception {
         socket.close();
      }
   }
}
