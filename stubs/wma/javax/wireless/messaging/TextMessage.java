/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves here: only the members
 * that SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
