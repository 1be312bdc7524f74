/*
 * Stand-in for the Wireless Messaging API (JSR-120) connection, which MicroEmulator does not
 * have. It stands for the phone's SMS radio; Connector.open("sms://<number>") returns
 * org.microemu.cldc.sms.Connection, which records each message in an outbox file.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
