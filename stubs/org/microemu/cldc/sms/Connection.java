/*
 * Stand-in for the phone's SMS radio (the "sms" scheme of the Wireless Messaging API, JSR-120),
 * which MicroEmulator does not have. MicroEmulator's Connector opens "sms://<number>" by creating
 * org.microemu.cldc.sms.Connection and calling openConnection.
 *
 * send() records each message as it was handed over: one line "<address> TAB <text>" appended
 * (UTF-8) to the outbox file named by the system property sms.outbox, and the same line printed
 * to System.out. In the text a backslash is written as \\, a tab as \t, CR as \r and LF as \n,
 * so one message stays one line. Without the property, or when the file cannot be written, send()
 * throws IOException and nothing is recorded. Sending unlocks nothing.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public final class Connection implements MessageConnection, ConnectionImplementation {
    private String url;

    public final javax.microedition.io.Connection openConnection(final String name,
            final int mode, final boolean timeouts) throws IOException {
        this.url = name;
        return this;
    }

    /**
     * The message starts addressed to the number the connection was opened with.
     */
    public final Message newMessage(final String type) {
        final SmsMessage msg = new SmsMessage();
        msg.setAddress(this.url);
        return msg;
    }

    public final void send(final Message msg) throws IOException {
        final String path = System.getProperty("sms.outbox");
        if (path == null) {
            throw new IOException("sms.outbox is not set");
        }
        final String text = ((TextMessage) msg).getPayloadText();
        final StringBuffer line = new StringBuffer();
        line.append(msg.getAddress());
        line.append('\t');
        for (int i = 0; text != null && i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\') {
                line.append("\\\\");
            } else if (c == '\t') {
                line.append("\\t");
            } else if (c == '\r') {
                line.append("\\r");
            } else if (c == '\n') {
                line.append("\\n");
            } else {
                line.append(c);
            }
        }
        final OutputStream out = new FileOutputStream(path, true);
        try {
            out.write((line.toString() + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
        System.out.println(line.toString());
    }

    public final void close() throws IOException {
    }

    private static final class SmsMessage implements TextMessage {
        private String address;
        private String text;

        public final void setAddress(final String address) {
            this.address = address;
        }

        public final String getAddress() {
            return this.address;
        }

        public final void setPayloadText(final String text) {
            this.text = text;
        }

        public final String getPayloadText() {
            return this.text;
        }
    }
}
