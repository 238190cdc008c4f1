/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves here: only the members
 * that SmsSender calls. MicroEmulator has no "sms:" connection, so nothing ever implements it.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
}
