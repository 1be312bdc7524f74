/*
 * Stand-in for the Wireless Messaging API (JSR-120) text message, which MicroEmulator does not
 * have. It stands for the phone's SMS radio; org.microemu.cldc.sms.Connection records what is sent.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
