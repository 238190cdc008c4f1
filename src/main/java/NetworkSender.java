/*
 * Runs one worker thread that posts game packets over HTTP, one command byte per request, and
 * hands each reply to the registered LoginScreen. enqueue makes a command current and wakes the
 * thread when none is outstanding, and otherwise queues it. pendingCount counts the current
 * command plus those queued, and the thread sleeps only when it reaches zero. Each send takes its
 * payload from the listener, so setListener must be called before the first enqueue.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkSender implements Runnable {

  private static LoginScreen listener = null;
  private Thread worker;
  private boolean running = true;
  private byte command = (byte) 0;
  /**
   * Guarded by queue's lock; e.g. enqueue 5 then 7 during a send gives 2 with "7" queued, and
   * after both sends it is back to 0.
   */
  private int pendingCount = 0;
  private Vector queue = new Vector();
  /**
   * Set to 1 once the thread runs and to 2 after enqueue wakes it.
   */
  public static byte state = (byte) 0;
  private HttpConnection connection = null;
  private DataInputStream input = null;
  private DataOutputStream output = null;

  /**
   * The thread object is created once; starting it a second time makes Thread.start throw.
   */
  public final void start() {
    if (worker == null) {
      worker = new Thread(this);
    }
    worker.start();
  }

  public final void stop() {
    // The notify below wakes a waiting thread so it sees running false and leaves its loop.
    running = false;

    synchronized (this) {
      notify();
    }
  }

  public final byte getCommand() {
    return command;
  }

  // The operator's WAP gateway; the MIDlet property Gateway-Host may name another one.
  private static String gateway() {
    String host = GameMIDlet.getInstance().getAppProperty("Gateway-Host");
    return host != null ? host : "10.0.0.172:80";
  }

  /**
   * Used in state 0: the request goes to the gateway while X-Online-Host names the real server. On
   * failure this, like openConnection, returns null, which makes the request calls in postPacket
   * throw and count as a failed send.
   */
  private static HttpConnection openConnectionWithHost(String URL, String hostheader) {
    try {
      HttpConnection httpconnection =
              (HttpConnection) Connector.open(GameUiHelper.protocolPrefix + gateway() + URL,
              Connector.READ_WRITE);
      httpconnection.setRequestProperty("X-Online-Host", hostheader);
      httpconnection.setRequestProperty("Accept", "*/*");
      return httpconnection;
    } catch (Exception e) {
      return null;
    }
  }

  private static HttpConnection openConnection(String URL) {
    try {
      HttpConnection httpconnection =
              (HttpConnection) Connector.open(GameUiHelper.protocolPrefix + URL,
              Connector.READ_WRITE);
      return httpconnection;
    } catch (Exception e) {
      return null;
    }
  }

  // 绑定监听者
  public static void setListener(LoginScreen newListener) {
    listener = newListener;
  }

  // 发送包
  private synchronized boolean sendPacket(byte[] ab) {
    // Errors are swallowed so the thread keeps running; false makes run report net state 11.
    boolean flag = false;
    try {
      postPacket(ab, GameUiHelper.currentState);
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  // 运行网络线程
  public final void run() {
    state = (byte) 1;
    synchronized (this) {
      try {
        // the first command may be handed over before this thread gets here
        while (running && isIdle()) {
          wait();
        }
      } catch (InterruptedException interruptedexception) {
      }
    }

    while (running) {
      synchronized (this) {
        if (!running) {
          return;
        }
        // Sends the current command with the listener's payload, then retires that command from
        // pendingCount.
        if (sendPacket(listener.getPacketBytes())) {
        } else {
          listener.setNetState((byte) 11);
        }
        synchronized (queue) {
          if (pendingCount > 0) {
            pendingCount--;
          }
        }
        if (queue.size() == 0) {
          try {
            // a notify for a command already sent must not send it again
            while (running && isIdle()) {
              wait();
            }
          } catch (InterruptedException interruptedException) {
          }
        } else {
          listener.setNetState((byte) 0);
          // Commands pass through the queue as decimal strings, so a negative byte such as -3
          // becomes "-3" and parses back to the same byte.
          command = (byte) Integer.parseInt((String) queue.elementAt(0));
          queue.removeElementAt(0);
        }
      }
    }
  }

  /** True when no command is handed over or queued. */
  private boolean isIdle() {
    synchronized (queue) {
      return pendingCount == 0;
    }
  }

  // 请求发送，忙时加入队列
  public final void enqueue(byte byte0) {
    boolean idle;
    // The count is raised before notify, and run re-checks it under this object's lock before
    // waiting, so a command enqueued just as the thread goes to wait is still seen.
    synchronized (queue) {
      idle = pendingCount == 0;
      if (idle) {
        command = byte0;
      } else {
        queue.addElement(Integer.toString(byte0));
      }
      pendingCount++;
    }
    if (idle) {
      listener.setNetState((byte) 0);

      synchronized (this) {
        notify();
        state = (byte) 2;
      }
    }
  }

  // 关闭连接
  private void closeConnection() {
    try {
      if (input != null) {
        input.close();
        input = null;
      }
      if (output != null) {
        output.close();
        output = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (IOException ioexception) {
    }
  }

  // 发送并接收
  private boolean postPacket(byte ab[], int i) {
    // Writes a short length equal to payload plus one, the command byte and the payload, then
    // reads a short length and that many reply bytes; e.g. a 10-byte payload is sent with length
    // 11.
    boolean flag;
    short word0;

    flag = false;
    try {
      String s = LoginScreen.getToken();
      // State 0 goes through the gateway with the login host in a header; other states connect to
      // the login host directly.
      if (i == 0) {
        connection =
                openConnectionWithHost((new StringBuffer()).append(GameUiHelper.servletPath).append(s).toString(),
                GameUiHelper.loginHost);
      } else {
        connection =
                openConnection((new StringBuffer()).append(GameUiHelper.loginHost).
                append(GameUiHelper.servletPath).append(s).toString());
      }
      // These counters are set before the exchange and cleared by resetState only after a full
      // reply, so retryCount grows with each failed attempt.
      LoginController.enabled = true;
      LoginController.tickCounter = 0;
      LoginController.reconnectRequested = true;
      LoginController.retryCount++;
      connection.setRequestMethod("POST");
      output = connection.openDataOutputStream();
      output.writeShort((short) (ab.length + 1));
      output.writeByte(command);
      output.write(ab);
      // 接收服务器数据
      input = connection.openDataInputStream();
      // 包大小
      word0 = input.readShort();
      // 数据
      byte[] dataBuffer = new byte[word0];
      // The length was read as a signed short, so a value above 32767 arrives negative, the
      // allocation above throws and the send counts as failed.
      input.readFully(dataBuffer, 0, word0);
      // 处理包
      if (listener != null) {
        listener.onMessage(dataBuffer);
      }
      flag = true;
      GameUiHelper.isBusy = false;
      resetState();
    } catch (Exception exception) {
    } finally {
      // Streams and connection are closed after success and failure alike.
      closeConnection();
    }
    return flag;
  }

  public static void resetState() {
    LoginController.enabled = false;
    LoginController.retryCount = 0;
    LoginController.tickCounter = 0;
  }

}
