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
 * Message ids the code does not show, chosen with the stand-in server (stubs/server/stub):
 *   700-706 the world (GameApp's world block): 700 push a character on the map, 701 push it
 *       left, 702 the role walks (no reply), 703 push another player walks, 704 the role takes
 *       an exit, 705 talk to an NPC, 706 run an NPC function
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
