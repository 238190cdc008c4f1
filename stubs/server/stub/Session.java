/*
 * Stand-in game server (not a rebuild of the game's): one client connection, the account it
 * plays and, once in the world, its role.
 */
package stub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

final class Session {
    final GameServer server;
    final Socket socket;
    private final DataOutputStream out;
    final LoginService.Account account;
    /** The role in the world, or null on the role screen. */
    Role role;

    Session(GameServer server, Socket socket, LoginService.Account account) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        this.account = account;
    }

    /** Sends one message (a reply or a push). */
    synchronized void send(int id, Wire.Out body) {
        byte[] b = body.toByteArray();
        try {
            out.writeShort(b.length + 2);
            out.writeShort(id);
            out.write(b);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
