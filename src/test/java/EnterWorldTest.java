import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Entering the game: the server is picked, a role is created with a typed name and enters the
 * world with the data the server sent.
 */
public class EnterWorldTest {

   @Test
   public void createdRoleEntersTheWorld() throws Exception {
      ClientContext c = Midlet.world("hero1");
      assertEquals("hero1", c.game.player.name);
      assertEquals(1001, c.game.scene.mapId);
   }
}
