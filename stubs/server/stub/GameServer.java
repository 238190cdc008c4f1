/*
 * Stand-in for the game's server (not a rebuild of it): a small socket server on 127.0.0.1 with
 * in-memory state, for running and testing the client.
 *
 * Framing, both ways, big-endian: u16 length (2 + body length), u16 message id, body. A reply
 * carries the id of its request; bodies use the client's PacketBuffer encoding (see Wire).
 * Ids the client's code does not show, chosen here and in the client's GameApp:
 *   17  enter the world with a role (request int role id; reply see WorldService)
 *   900 a resource pack the client doesn't bundle (request byte type, short id; reply the same
 *       and the pack's bytes, none here)
 *   700-706 the world (WorldService): 700 push a character on the map, 701 push it left,
 *       702 the role walks (no reply), 703 push another player walks, 704 the role takes an
 *       exit, 705 talk to an NPC, 706 run an NPC function
 * The socket carries no account: a connection plays the account that logged in last over HTTP.
 */
package stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class GameServer implements Runnable {
    private final ServerSocket socket;
    LoginService login;
    /** The handlers, asked in order; the first that knows a message id answers it. */
    final List<Service> services = new ArrayList<Service>();
    private final List<Session> sessions = new ArrayList<Session>();

    GameServer(int port) throws IOException {
        this.socket = new ServerSocket();
        this.socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        services.add(new RoleService(this));
        services.add(new WorldService(this));
    }

    public int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this, "stand-in-game");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        synchronized (sessions) {
            for (Session s : sessions) {
                s.close();
            }
        }
    }

    /** True once the server was stopped. */
    boolean closed() {
        return socket.isClosed();
    }

    /** The connected sessions, for pushes to other players. */
    List<Session> sessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                final Session session = new Session(this, s, login.lastLogin);
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(session);
                    }
                }, "stand-in-game-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                int len = in.readUnsignedShort() - 2;
                int id = in.readUnsignedShort();
                byte[] body = new byte[len];
                in.readFully(body);
                handle(session, id, body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (sessions) {
                sessions.remove(session);
            }
            session.close();
        }
    }

    private void handle(Session session, int id, byte[] body) {
        try {
            for (Service s : services) {
                synchronized (this) {
                    if (s.handle(session, id, new Wire.In(body, 0, body.length))) {
                        return;
                    }
                }
            }
            LoginService.log("game: message " + id + " (" + body.length + " bytes) not handled");
        } catch (EOFException e) {
            LoginService.log("game: message " + id + ": " + e.getMessage());
        }
    }
}
