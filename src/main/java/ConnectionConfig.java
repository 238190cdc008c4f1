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
 * Ids the code doesn't show (chosen here and in the stand-in's GameServer):
 *   social (880-899, GameApp.MSG_*): 880 chat; 881 push chat line; 882 send mail; 883 inbox;
 *   884 read mail; 885 mail op; 886 friends/blacklist; 887 edit a list; 888 team invitation;
 *   889 answer an invitation; 890 sworn invitation; 891 push sworn invitation; 892 player card;
 *   893 ranking; 894 trade; 895 trade offer; 896 market search; 897 market order; 898 account
 *   forms; 899 recharge queries (bodies at GameApp's constants and the top of GameServer).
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
         this.close();
      }
   }
}
