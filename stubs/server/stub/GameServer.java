/*
 * Stand-in for the game's server (not a rebuild of it): a small socket server on 127.0.0.1 with
 * in-memory state, for running and testing the client.
 *
 * Framing, both ways, big-endian: u16 length (2 + body length), u16 message id, body. A reply
 * carries the id of its request; bodies use the client's PacketBuffer encoding (see Wire).
 * Ids the client's code does not show, chosen here and in the client's GameApp:
 *   17  enter the world with a role (request int role id)
 *   900 a resource pack the client doesn't bundle (request byte type, short id; reply the same
 *       and the pack's bytes, none here)
 *   HUD (HudService; bodies in the client's GameApp MSG_ constants):
 *   750 the role's status (push), 751 a notice (push), 752 a message box with a code (push),
 *   753 a choice list, 754 a table menu, 755 a text dialog, 756 a function menu (server dialog
 *   pushes), 757 the main menu's groups (asked right after entering; the status, the quick slots
 *   and a notice follow), 758 a function menu answer, 760 leave the world (request, reply byte 1),
 *   761 the quick slots (push), 762 use a quick slot (byte slot), 763 change a quick slot (empty
 *   request; also the answer id of its choice of slot), 764 the answer id of its choice of item;
 *   560 the answer to the settings prompt (code 560), 575 the answer to the prompt of code 574.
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
        services.add(new HudService(this));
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
