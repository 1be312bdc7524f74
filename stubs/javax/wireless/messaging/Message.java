/*
 * Stand-in for the Wireless Messaging API (JSR-120) message, which MicroEmulator does not have.
 * It stands for the phone's SMS radio; org.microemu.cldc.sms.Connection records what is sent.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
