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
 *   social (880-899): 880 chat (b channel, str text, str target, i mode); 881 push chat line
 *       (b palette, i sender id, str sender, str text); 882 mail (str to, str title, str body ->
 *       b ok, str); 883 inbox (- -> b n, n x {i id, str title, str from, str time, z read,
 *       z kept}); 884 read mail (i id -> z ok ; ok: i id, str from, str title, str time, str body ;
 *       else str); 885 mail op (b op 1 keep / 2 let go / 3 delete, b n, n x i id -> the inbox);
 *       886 list (b 0 friends / 1 blacklist -> b list, b n, n x {i id, str name, h level,
 *       z online}); 887 edit list (b list, z add, str name -> b list, z ok, str); 888 team invite
 *       (str name -> str, b n, n x str team); 889 invitation answer (b kind 0 team / 1 sworn,
 *       z accept, i id -> as 888); 890 sworn invite (b n, n x str name -> str); 891 push sworn
 *       invitation (i id, str text); 892 player card (i id, str name -> z ok ; ok: str title, b n,
 *       n x str ; else str); 893 ranking (b board -> str title, b n, n x {str name, h level,
 *       str note}); 894 trade (i id, str name -> z ok, str); 895 trade offer (z confirm, i money,
 *       b n, n x b bag slot -> z closed, str); 896 market search (str name, i min, i max, 5 x b,
 *       z -> b n, n x {i id, str name, h level, i bid, i buyout, str seller, z own}); 897 market
 *       order (b op: 0 bid {i id, i amount}, 1 buy out {i id}, 2 put up {h level, str name, b cost,
 *       i start, i buyout, i seconds}, 3 sell to the best bid {i id} -> z ok, str); 898 account
 *       form (b kind: 0 register 5 x str, 1 advanced password 2 x str, 2 weibo 2 x str, 3 answer
 *       b, b, str -> str); 899 recharge query (b mode: 0 channels, 1 balance, 2 channel + str
 *       channel -> b mode ; 0: b n, n x {str channel, str label} ; 1: str, str, i balance ;
 *       2: str msg, str channel, i result, per channel SMS {str number, str text} / CARD {i type,
 *       b n, n x str} / CMCC_NEW_PLT, WAP {b n, n x str}). The team invitation to a player is the
 *       HUD's prompt push 752 with code 58 (param1 = the inviter's id).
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
        services.add(new SocialService(this));
        services.add(new RechargeService(this));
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
