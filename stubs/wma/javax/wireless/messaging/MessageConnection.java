/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves here: only the members
 * that SmsSender calls. Connector.open("sms://...") has no handler in MicroEmulator and throws, so
 * a send by SMS always fails.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
