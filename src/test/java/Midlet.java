import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless host at 640x360, as a phone would,
 * against the stand-in server, and reads the private state the screens keep.
 */
final class Midlet {
   static stub.StandInServer server;
   /** New roles get the tutorial guide (it takes the first key and walks the role away): off
    * unless a test sets it before start. */
   static boolean tutorial = false;

   interface Condition {
      boolean holds() throws Exception;
   }

   /** Starts the stand-in and the MIDlet and returns once the login canvas is up. */
   static MainCanvas start() throws Exception {
      // Free ports, so that several test JVMs may run at once; the login hosts follow.
      server = stub.StandInServer.start(0, 0);
      server.game().tutorial = tutorial;
      org.microemu.app.Headless.main(new String[]{"--resizableDevice", "640", "360", "--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", "stubs/local.jad", "GameMIDlet"});
      waitFor("the login canvas", new Condition() {
         public boolean holds() {
            return ChatManager.getInstance() != null && ChatManager.getInstance().pending instanceof MainCanvas;
         }
      });
      GameUiHelper.loginHost = "login.portal.example:" + server.httpPort();
      GameUiHelper.loginHostBackup = "login2.portal.example:" + server.httpPort();
      return (MainCanvas) ChatManager.getInstance().pending;
   }

   /** Starts and leaves the title screen for the login menu. */
   static MainCanvas loginMenu() throws Exception {
      final MainCanvas c = start();
      waitScreen(c, 16);
      key(c, -5);
      waitScreen(c, -8);
      return c;
   }

   static void waitScreen(final MainCanvas c, final int screen) throws Exception {
      waitFor("screen " + screen, new Condition() {
         public boolean holds() throws Exception {
            return ((Byte) get(c, "screenState")).byteValue() == screen;
         }
      });
   }

   /** Agrees to the login notice: the key counts only once the reply to 34 is in, so it is pressed until it takes. */
   static void agree(final MainCanvas c) throws Exception {
      waitFor("the notice", new Condition() {
         public boolean holds() {
            return AccountScreen.getInstance().state == 88;
         }
      });
      for (int i = 0; i < 40 && AccountScreen.getInstance().state == 88 && current() == c; i++) {
         key(c, -6);
      }
   }

   static void waitFor(String what, Condition c) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!holds(c)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(50);
      }
      frameEnds();
   }

   /** A condition read while the game loop is half way through filling it may meet a null yet. */
   private static boolean holds(Condition c) throws Exception {
      try {
         return c.holds();
      } catch (NullPointerException e) {
         return false;
      }
   }

   /**
    * On the in-game canvas, lets the game loop end the frame it is in: the reply it handles there
    * may have made a wait hold before the rest of its fields are set.
    */
   static void frameEnds() throws Exception {
      int frame = GameApp.frameCounter;
      // (once the MIDlet has ended there is no display to ask)
      for (int i = 0; i < 40 && holds(() -> current() instanceof ClientContext) && GameApp.frameCounter == frame; i++) {
         Thread.sleep(25);
      }
   }

   static Object get(Object target, String name) throws Exception {
      Class c = target instanceof Class ? (Class) target : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target instanceof Class ? null : target);
   }

   /** Presses a key until the frame loop takes it, releases it and gives the loop a frame. */
   static void key(MainCanvas c, int code) throws Exception {
      c.keyPressed(code);
      taken(c, "keyCode");
      c.keyReleased(code);
      Thread.sleep(150);
   }

   /** Waits until the frame loop has taken the pressed key (the canvas field back at -1000). */
   static void taken(final Object canvas, final String field) throws Exception {
      waitFor("the key to be taken", new Condition() {
         public boolean holds() throws Exception {
            return ((Integer) get(canvas, field)).intValue() == -1000;
         }
      });
   }

   static void keys(MainCanvas c, int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         key(c, code);
      }
   }

   static LoginScreen view(MainCanvas c) throws Exception {
      return (LoginScreen) get(get(c, "menuHandler"), "view");
   }

   /** Waits for the account form, types the values into its text fields in order, and OKs it. */
   static AccountForm submit(String[] values) throws Exception {
      AccountForm form = form();
      String[] fields = {"accountField", "passwordField", "confirmField", "thirdField", "idCardField"};
      for (int i = 0; i < values.length; i++) {
         ((TextField) get(form, fields[i])).setString(values[i]);
      }
      form.commandAction((Command) get(form, "okCommand"), form);
      final AccountForm shown = form;
      waitFor("the form to close", new Condition() {
         public boolean holds() {
            return current() != shown;
         }
      });
      return form;
   }

   static AccountForm form() throws Exception {
      waitFor("the account form", new Condition() {
         public boolean holds() {
            return current() instanceof AccountForm;
         }
      });
      return (AccountForm) current();
   }

   static String field(String name) throws Exception {
      return ((TextField) get(form(), name)).getString();
   }

   /** Logs demo01 in, picks the first server and waits for the in-game canvas. */
   static ClientContext game() throws Exception {
      return enter(loginMenu());
   }

   /** From the login menu (the stand-in may be seeded before): as game(). */
   static ClientContext enter(MainCanvas c) throws Exception {
      return enter(c, "demo01");
   }

   /** From the login menu: logs the account in (password 123456), picks the first server. */
   static ClientContext enter(MainCanvas c, String account) throws Exception {
      keys(c, -1, 3);
      key(c, -5);
      submit(new String[]{account, "123456"});
      key(c, -5);
      waitScreen(c, 6);
      key(c, -5);
      waitFor("the in-game canvas", new Condition() {
         public boolean holds() {
            return current() instanceof ClientContext;
         }
      });
      return (ClientContext) current();
   }

   /** From the role screen: creates a role named name with the defaults (it enters the world). */
   static void createRole(ClientContext c, String name) throws Exception {
      final GameApp game = c.game;
      waitFor("the role screen", new Condition() {
         public boolean holds() throws Exception {
            return game.roleScreen != null && ((Number) get(game.roleScreen, "mode")).intValue() == 8;
         }
      });
      key(c, -6);
      waitFor("the name form", new Condition() {
         public boolean holds() {
            return current() instanceof NameInputForm;
         }
      });
      NameInputForm form = (NameInputForm) current();
      ((TextField) get(form, "nameField")).setString(name);
      form.commandAction((Command) get(form, "confirmCommand"), form);
      waitFor("the role screen back", new Condition() {
         public boolean holds() {
            return current() instanceof ClientContext;
         }
      });
      key(c, -6);
   }

   /** Logs in, creates a role and waits until it stands in the world. */
   static ClientContext world(String name) throws Exception {
      final ClientContext c = game();
      createRole(c, name);
      waitForWorld(c);
      return c;
   }

   /** Waits until the role screen is gone and the world view is up, its enter-world reply handled. */
   static void waitForWorld(final ClientContext c) throws Exception {
      waitFor("the world", new Condition() {
         public boolean holds() {
            return c.game.roleScreen == null && c.screenId == ClientContext.SCREEN_WORLD
                  && c.game.waitState != GameApp.WAIT_REQUEST;
         }
      });
   }

   /** The same on the in-game canvas, where the wait for the key already ends the frame that took it. */
   static void key(ClientContext c, int code) throws Exception {
      c.keyPressed(code);
      taken(c, "key");
      c.keyReleased(code);
      Thread.sleep(100);
   }

   static Displayable current() {
      return Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
   }
}
