import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection to the game server.
 *
 * Framing, both ways, big-endian: u16 length (2 + body length), u16 message id, body. A reply
 * carries the id of its request; bodies are written and read with PacketBuffer. One thread reads
 * the replies and hands each to GameApp.post; one thread writes what send queued.
 *
 * Ids the code doesn't show, chosen here and in the stand-in (stubs/server/stub/GameServer):
 * 850 growth state (push), 851 training list, 852 gases in gas store slots (push): see GameApp's growth
 * block.
 * Ids the code doesn't show (also at the top of the stand-in's GameServer): pets 840-844
 * (GameApp.MSG_PET_*); releasing a pet answers confirm box 397 with id 397.
 * Ids the code doesn't show (chosen here and in the stand-in's GameServer):
 *   17  enter the world; 900 a resource pack (see GameApp).
 *   quest (800-819): 800 tutorial progress (request empty; reply QuestController.load's record);
 *   801 push task entry (Scene.addItem); 802 push task prompt (Scene.readPrompt); 803 push task
 *   entry gone (int id); 818 push first entry of an action type gone (int type); 804-815 the task
 *   actions' requests (804 int, byte; 805 int; 806 int; 807 -; 808 int; 809 -; 810 int, byte;
 *   811 int; 812 -; 813 -; 814 -; 815 -); 816 declare war (byte, byte, int city id); 817 enter
 *   the guild base (int city id); the replies to 804-817 are one String to show; 819 push the
 *   role's gold (long; PlayerCharacter.gold, which the top-eight bets are checked against).
 * Ids of the items area that the code doesn't show (GameApp.MSG_*; bodies there): 820 the bag
 * (request empty; reply, and push when the server changes the bag: byte n, n x {byte slot, ITEM}),
 * 821 item details, 822 use/equip/sell/drop a bag item, 823 an award code.
 * Ids the code doesn't show (chosen once, also at the top of the stand-in's GameServer.java):
 * 17 enter the world, 900 a resource pack.
 * HUD (750-799; GameApp's MSG_ constants say the bodies): 750 the role's status (push), 751 a
 * notice (push), 752 a message box (push), 753 a choice list, 754 a table menu, 755 a text
 * dialog, 756 a function menu (server dialogs, pushes), 757 the main menu's groups (push), 758 a
 * function menu answer, 760 leave the world (request and reply), 761 the quick slots (push), 762
 * use a quick slot, 763 change a quick slot (its choice lists answer to 763 and 764); 560 answers
 * the settings prompt (code 560) and 575 the prompt of code 574 (both ids the code shows).
 * 910 a main menu entry the client has no screen for (GameApp.MSG_MENU_COMMAND; no reply, the
 * server answers with a notice 751).
 * 864 the role's guild (push), 865 guild news and invitations (push), 866 family news and
 * invitations (push), 867 a family skill's detail, 868 the role's family (push); 1101 (shown by
 * the code) is the family skill chart: see GameApp's guild block.
 * Ids the code doesn't show (chosen here and in the stand-in's GameServer):
 *   social (880-899, GameApp.MSG_*): 880 chat; 881 push chat line; 882 send mail; 883 inbox;
 *   884 read mail; 885 mail op; 886 friends/blacklist; 887 edit a list; 888 team invitation;
 *   889 answer an invitation; 890 sworn invitation; 891 push sworn invitation; 892 player card;
 *   893 ranking; 894 trade; 895 trade offer; 896 market search; 897 market order; 898 account
 *   forms; 899 recharge queries (bodies at GameApp's constants and the top of GameServer).
 * Message ids the code does not show, chosen with the stand-in server (stubs/server/stub):
 *   700-706 the world (GameApp's world block): 700 push a character on the map, 701 push it
 *       left, 702 the role walks (no reply), 703 push another player walks, 704 the role takes
 *       an exit, 705 talk to an NPC, 706 run an NPC function
 * Prompt answers (GameApp's cross block): a prompt's answer goes out on the prompt's own code
 * (13, 38, 40, 48, 52, 72, 81, 86, 114, 181, 194, 200, 201, 265, 318, 333, 368, 446, 452, 491,
 * 499, 584, 634), answered with a notice (751); 930 push: an item a team roll is for (ITEM),
 * roll prompt 72 follows.
 */
public final class ConnectionConfig implements Runnable {
   /** "socket://host:port" of the chosen game server. */
   public static String url;
   /** A setting kept in the "userinfo" record. */
   public static byte loadProgressPercent = 0;
   private GameApp game;
   private StreamConnection socket;
   private DataOutputStream out;
   private Vector outgoing = new Vector();
   private volatile boolean open = false;
   private Thread reader;

   public ConnectionConfig(GameApp game) {
      this.game = game;
   }

   /**
    * Connects to url in the background; sends queued before the connection is up wait for it.
    */
   public final void open() {
      this.open = true;
      this.reader = new Thread(this);
      this.reader.start();
      new Thread(this).start();
   }

   /**
    * Queues one message; false once the connection is closed.
    */
   public final boolean send(int id, byte[] body) {
      if (!this.open) {
         return false;
      }
      synchronized (this.outgoing) {
         this.outgoing.addElement(new Object[]{new Integer(id), body});
         this.outgoing.notify();
      }
      return true;
   }

   public final void close() {
      this.open = false;
      synchronized (this.outgoing) {
         this.outgoing.notify();
      }
      try {
         if (this.socket != null) {
            this.socket.close();
         }
      } catch (Exception e) {
      }
   }

   public final void run() {
      if (Thread.currentThread() == this.reader) {
         this.read();
      } else {
         this.write();
      }
   }

   private void read() {
      try {
         this.socket = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
         DataInputStream in = this.socket.openDataInputStream();
         synchronized (this.outgoing) {
            this.out = this.socket.openDataOutputStream();
            this.outgoing.notify();
         }
         while (this.open) {
            int len = in.readUnsignedShort() - 2;
            int id = in.readUnsignedShort();
            byte[] body = new byte[len];
            in.readFully(body);
            this.game.post(id, body);
         }
      } catch (Exception e) {
         if (this.open) {
            this.open = false;
            this.game.post(GameApp.MSG_DISCONNECTED, new byte[0]);
         }
      }
      this.close();
   }

   private void write() {
      try {
         while (this.open) {
            Object[] msg;
            synchronized (this.outgoing) {
               if (this.out == null || this.outgoing.size() == 0) {
                  this.outgoing.wait();
                  continue;
               }
               msg = (Object[]) this.outgoing.elementAt(0);
               this.outgoing.removeElementAt(0);
            }
            byte[] body = (byte[]) msg[1];
            this.out.writeShort(body.length + 2);
            this.out.writeShort(((Integer) msg[0]).intValue());
            this.out.write(body);
            this.out.flush();
         }
      } catch (Exception e) {
         if (this.open) {
            this.open = false;
            this.game.post(GameApp.MSG_DISCONNECTED, new byte[0]);
         }
         this.close();
      }
   }
}
