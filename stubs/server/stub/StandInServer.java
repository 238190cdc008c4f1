/*
 * Stand-in for the game's login/account service and game server (not a rebuild of either):
 * a small local server on 127.0.0.1 with in-memory state, for running and testing the client.
 *
 * HTTP (login/account, NetworkSender <-> LoginScreen): any path, any Host / X-Online-Host.
 *   request body = u16 len (1 + payload), u8 cmd, payload
 *   reply body   = u16 len, len bytes (first byte = reply type, usually -cmd)
 * The commands and reply layouts are in LoginService. A GET on any path returns the notice as
 * plain text (the notice link and the download link point here).
 *
 * Game (socket) server: GameServer (framing and the chosen message ids are at its top).
 *
 * Start:  java -cp target/test-classes stub.StandInServer [--http 8081] [--game 9000]
 *                 [--latest-version N] [--min-version N]
 * In-process (tests):  StandInServer s = StandInServer.start(8081, 9000); ... s.stop();
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StandInServer {

    public static final int DEFAULT_HTTP_PORT = 8081;
    public static final int DEFAULT_GAME_PORT = 9000;

    private final HttpServer http;
    private final ExecutorService workers;
    private final LoginService login;
    private final GameServer game;

    private StandInServer(int httpPort, int gamePort) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        this.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
        this.game = new GameServer(gamePort);
        this.login = new LoginService(http.getAddress().getPort(), game.port());
        this.game.login = login;
        // merge01's role delta (on the first server) must take a new name (after a server merge)
        // before it may enter
        game.addRole("merge01", "gamma", false);
        game.addRole("merge01", "delta", true);
        login.find("merge01").roleCounts.put(1, 2);
        this.workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(workers);
    }

    /** Starts the stand-in on 127.0.0.1. httpPort 0 picks a free port (see httpPort()). */
    public static StandInServer start(int httpPort, int gamePort) throws IOException {
        StandInServer s = new StandInServer(httpPort, gamePort);
        s.http.start();
        s.startGame();
        return s;
    }

    /** Stops both listeners; the in-memory state is dropped with this object. */
    public void stop() {
        stopGame();
        http.stop(0);
        workers.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int gamePort() {
        return game.port();
    }

    /** The game (socket) server, for tests. */
    public GameServer game() {
        return game;
    }

    /** The account state, for tests and for the game side. */
    public LoginService login() {
        return login;
    }

    // ------------------------------------------------------------------ game (socket)

    private void startGame() {
        game.start();
    }

    private void stopGame() {
        game.stop();
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] page = ("Stand-in login server (local)\n\n" + login.noticePage())
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                send(exchange, 200, page);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0]);
                return;
            }
            byte[] reply = answer(body);
            if (reply == null) {
                send(exchange, 400, new byte[0]);
                return;
            }
            byte[] framed = new byte[reply.length + 2];
            framed[0] = (byte) (reply.length >> 8);
            framed[1] = (byte) reply.length;
            System.arraycopy(reply, 0, framed, 2, reply.length);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(exchange, 200, framed);
        } finally {
            exchange.close();
        }
    }

    /** Unframes one request and returns the reply (without its length), or null. */
    private byte[] answer(byte[] body) {
        if (body.length < 3) {
            LoginService.log("request of " + body.length + " bytes ignored");
            return null;
        }
        int len = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
        int cmd = body[2];
        if (len < 1 || len + 2 > body.length) {
            LoginService.log("request length " + len + " does not fit a body of " + body.length + " bytes");
            return null;
        }
        try {
            byte[] reply = login.handle(cmd, new Wire.In(body, 3, len - 1));
            if (reply != null && reply.length > Short.MAX_VALUE) {
                // The client reads the length as a signed short.
                LoginService.log("reply to cmd " + cmd + " too long");
                return null;
            }
            return reply;
        } catch (EOFException e) {
            LoginService.log("cmd " + cmd + ": " + e.getMessage());
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws Exception {
        int httpPort = DEFAULT_HTTP_PORT;
        int gamePort = DEFAULT_GAME_PORT;
        int latest = 0;
        int min = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 < args.length && "--http".equals(a)) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && "--game".equals(a)) {
                gamePort = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && "--latest-version".equals(a)) {
                latest = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && "--min-version".equals(a)) {
                min = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: StandInServer [--http 8081] [--game 9000]"
                        + " [--latest-version N] [--min-version N]");
                System.exit(2);
            }
        }
        final StandInServer server = start(httpPort, gamePort);
        server.login().setVersions(latest, min);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("[stand-in] login HTTP on 127.0.0.1:" + server.httpPort()
                + ", server list points at 127.0.0.1:" + gamePort
                + "; demo account demo01 / 123456, merge01 / 123456 (a role to rename)");
        // The HTTP dispatcher thread keeps the process alive until it is killed.
    }
}
