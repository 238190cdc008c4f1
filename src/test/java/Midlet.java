import java.lang.reflect.Field;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless host at 640x360, as a phone would,
 * and reads the private state the screens keep.
 */
final class Midlet {
   interface Condition {
      boolean holds() throws Exception;
   }

   /** Starts the MIDlet and returns once the login canvas is up. */
   static MainCanvas start() throws Exception {
      org.microemu.app.Headless.main(new String[]{"--resizableDevice", "640", "360", "--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", "stubs/local.jad", "GameMIDlet"});
      waitFor("the login canvas", new Condition() {
         public boolean holds() {
            return ChatManager.getInstance() != null && ChatManager.getInstance().pending instanceof MainCanvas;
         }
      });
      return (MainCanvas) ChatManager.getInstance().pending;
   }

   static void waitFor(String what, Condition c) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(50);
      }
   }

   static Object get(Object target, String name) throws Exception {
      Class c = target instanceof Class ? (Class) target : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target instanceof Class ? null : target);
   }

   /** Presses and releases a key, then gives the 100 ms frame loop time to take it. */
   static void key(MainCanvas c, int code) throws Exception {
      c.keyPressed(code);
      Thread.sleep(150);
      c.keyReleased(code);
      Thread.sleep(150);
   }
}
