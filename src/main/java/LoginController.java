/*
 * Runs the login flow around a LoginScreen view and a MainCanvas, keeping one NetworkSender
 * session in a static field. The constructor builds the view, starts a session, makes the view its
 * listener and shows the canvas, and most instance methods forward to the view. tick drives
 * reconnection: it gives up after too many retries, swaps server and session on request, or
 * re-queues the saved command.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoginController {
    private LoginScreen view;
    private MainCanvas canvas;
    private static NetworkSender session;
    public static boolean enabled;
    public static byte retryCount;
    public static byte maxRetries = 3;
    public static boolean reconnectRequested;
    public static int tickCounter;
    private byte savedState;

    public LoginController(MainCanvas canvas) {
        this.canvas = canvas;
        this.view = new LoginScreen(this);
        session = new NetworkSender();
        session.start();
        NetworkSender.setListener(this.view);
        this.canvas.show();
    }

    /**
     * Creates and starts a session lazily when none exists; unlike the constructor and tick, it
     * does not register the view as listener.
     */
    public static NetworkSender getSession() {
        if(session == null) {
            session = new NetworkSender();
            session.start();
        }

        return session;
    }

    /**
     * A failed login switches the canvas to screen 13; otherwise the server lists are loaded
     * before switching to screen 6, and the busy flag is cleared.
     */
    public final void handleLogin(String[][] servers, String[][] details, boolean failed) {
        if(failed) {
            this.canvas.setScreen((byte)13, (byte)-8);
        } else {
            this.canvas.loadServers(servers, details);
            this.canvas.setScreen((byte)6, (byte)-8);
            GameUiHelper.isBusy = false;
        }

    }

    public static void showAlert(LoginScreen view, AccountScreen data, byte type, String message) {
        MainCanvas.paintEnabled = false;
        Display.getDisplay(GameMIDlet.getInstance()).setCurrent(new AccountForm(view, data, type, message));
    }

    public static void selectServer() {
        // State 0 selects the fixed primary login address; any other state uses the backup host
        // and path, and toggleServer flips the state between 0 and 2.
        if(GameUiHelper.currentState == 0) {
            GameUiHelper.loginHost = "login.example:8081";
            GameUiHelper.servletPath = "/auth/LoginServlet";
        } else {
            GameUiHelper.loginHost = GameUiHelper.loginHostBackup;
            GameUiHelper.servletPath = GameUiHelper.loginPathChannel;
        }

    }

    public final void show() {
        this.view.reload();
    }

    public final void hide() {
        this.view.onShow();
    }

    public final void paint(Graphics g) {
        this.view.drawScreen(g);
    }

    public final void onKey(int key) {
        this.view.handleKey(key);
    }

    public final void paintOverlay(Graphics g) {
        this.view.drawCurrent(g);
    }

    public final int getState() {
        return this.view.pollInput();
    }

    public final void repaint() {
        this.canvas.show();
    }

    public final void flush() {
        ((GameCanvas)this.canvas).flushGraphics();
    }

    /**
     * After this the view and canvas are null, so the forwarding methods must not be called again.
     */
    public final void dispose() {
        this.view.release();
        this.view = null;
        this.canvas = null;
    }

    public final boolean tick() {
        if(!enabled) {
            return false;
        } else {
            boolean waiting = false;
            // The counter wraps at 16777215 and this method never resets it, so ticks 1 to 120 do
            // nothing and every later tick until the wrap runs the checks below.
            if((tickCounter = ++tickCounter % 16777215) > 120) {
                // retryCount is not changed here; with the default maxRetries of 3, the network is
                // marked broken once it reaches 4.
                if(retryCount > maxRetries) {
                    GameUiHelper.currentState = 2;
                    NetworkSender.resetState();
                    this.view.markNetworkBroken();
                    return false;
                }

                waiting = true;
                if(reconnectRequested) {
                    // switch to the other login server and open a fresh session
                    reconnectRequested = false;
                    toggleServer();
                    if(session != null) {
                        // The old session's current command is kept so it can be enqueued on the
                        // new session once that one reaches state 1.
                        this.savedState = session.getCommand();
                        session = null;
                    }

                    session = new NetworkSender();
                    session.start();
                    NetworkSender.setListener(this.view);
                    return waiting;
                }

                if(session != null && NetworkSender.state == 1) {
                    session.enqueue(this.savedState);
                    waiting = false;
                }
            }

            return waiting;
        }
    }

    public static final void toggleServer() {
        GameUiHelper.currentState = (byte)(GameUiHelper.currentState == 0?2:0);
    }
}
