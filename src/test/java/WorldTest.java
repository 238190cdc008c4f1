import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world on map 1001 (the role enters on cell 5, 11): the map and the role, walking into the
 * west wall, the camera, the other characters and their moves, an NPC's dialog, a walk by touch,
 * and the exit at the east end (cells 39, 11-12) to map 1002. The steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
   static ClientContext c;
   static MapScene scene;
   static PlayerCharacter me;

   @BeforeClass
   public static void inTheWorld() throws Exception {
      c = Midlet.world("walker");
      scene = c.game.scene;
      me = c.game.player;
   }

   @Test
   public void a_mapAndRoleDrawn() throws Exception {
      assertEquals(1001, scene.mapId);
      assertSame(me, scene.player);
      assertEquals(5, col());
      assertEquals(11, me.health / 24);
      assertTrue(scene.tileSheet.isLoaded());
      Vector staged = (Vector) Midlet.get(scene, "entities");
      assertTrue(staged.contains(me));
      boolean object = false;
      for (int i = 0; i < staged.size(); i++) {
         object |= staged.elementAt(i) instanceof MapObject;
      }
      assertTrue("a map object in view", object);
   }

   @Test
   public void b_wallStopsTheWalk() throws Exception {
      holdUntil(-3, () -> col() == 1 && me.step == 0);
      c.keyPressed(-3);
      frames(8);
      c.keyReleased(-3);
      assertEquals(1, col());
      assertEquals(0, scene.scrollX);
      Midlet.waitFor("the server to have the move", () -> ((Short) Midlet.get(role(), "x")).intValue() == 36);
   }

   @Test
   public void c_cameraFollows() throws Exception {
      holdUntil(-4, () -> col() == 20 && me.step == 0);
      Midlet.waitFor("the role to stand", () -> me.step == 0);
      frames(2);
      assertEquals(me.velocityY - 320, scene.scrollX);
      assertTrue(scene.scrollX > 0);
   }

   @Test
   public void d_othersShownAndMoving() throws Exception {
      assertEquals("村长", ((Actor) scene.findEntity(80001, (byte) 2)).name);
      assertNotNull(scene.findEntity(80002, (byte) 2));
      Actor other = (Actor) scene.findEntity(90001, (byte) 3);
      assertEquals("小明", other.name);
      Actor pet = (Actor) scene.findEntity(95001, (byte) 8);
      assertSame(other, pet.owner);
      int x = other.velocityY;
      int petX = pet.velocityY;
      Midlet.waitFor("the other player to walk", () -> other.velocityY != x);
      Midlet.waitFor("its pet to follow", () -> pet.velocityY != petX);
   }

   @Test
   public void e_npcDialog() throws Exception {
      for (int i = 0; i < 6 && c.game.scene.targetId != 80001; i++) {
         Midlet.key(c, 35);
      }
      assertEquals(80001, scene.targetId);
      Midlet.key(c, -5);
      waitIdle(ClientContext.SCREEN_NPC);
      assertEquals("年轻人，欢迎来到新手村！有什么想问的吗？", c.game.npcTable.text);
      assertEquals("村外怎么走", c.game.npcTable.entryAt(1).text);
      Midlet.key(c, -2);
      Midlet.key(c, -5);
      Midlet.waitFor("the function's answer", () -> c.game.npcTable.text.startsWith("沿着村中大路"));
      Midlet.key(c, -7);
      assertEquals(ClientContext.SCREEN_WORLD, c.screenId);
   }

   @Test
   public void f_touchWalks() throws Exception {
      int goal = col() + 3;
      int x = goal * 24 + 12 - scene.scrollX;
      int y = me.health - scene.scrollY;
      c.pointerPressed(x, y);
      c.pointerReleased(x, y);
      Midlet.waitFor("the walk to the tapped cell", () -> col() == goal && me.step == 0);
   }

   @Test
   public void g_exitLoadsTheNextMap() throws Exception {
      holdUntil(-4, () -> scene.mapId == 1002);
      waitIdle(ClientContext.SCREEN_WORLD);
      Midlet.waitFor("the next map's characters",
            () -> scene.findEntity(80003, (byte) 2) != null && scene.findEntity(90002, (byte) 3) != null);
      assertNull(scene.findEntity(90001, (byte) 3));
      assertEquals(9, me.health / 24);
      assertEquals(1002, ((Short) Midlet.get(role(), "mapId")).intValue());
   }

   static int col() {
      return me.velocityY / 24;
   }

   /** The stand-in's record of the role. */
   static Object role() throws Exception {
      return ((List) Midlet.get(Midlet.server.login().find("demo01"), "roles")).get(0);
   }

   /** Holds a direction key down until cond holds (up to a minute). */
   static void holdUntil(int key, Midlet.Condition cond) throws Exception {
      c.keyPressed(key);
      try {
         long end = System.currentTimeMillis() + 60000;
         while (!cond.holds()) {
            assertTrue("walk timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
         }
      } finally {
         c.keyReleased(key);
      }
   }

   static void frames(int n) throws Exception {
      int end = GameApp.frameCounter + n;
      while (GameApp.frameCounter < end) {
         Thread.sleep(20);
      }
   }

   @Test
   public void h_aKeyLetGoWithinAFrameCounts() throws Exception {
      c.keyPressed(-6);
      c.keyReleased(-6);
      waitIdle(ClientContext.SCREEN_MENU);
      Midlet.key(c, -7);
      waitIdle(ClientContext.SCREEN_WORLD);
   }

   static void waitIdle(short screen) throws Exception {
      Midlet.waitFor("screen " + screen, () -> c.screenId == screen && !c.isBusy());
   }
}
