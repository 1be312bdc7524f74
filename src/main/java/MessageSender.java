import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MessageSender {
    private static MessageConnection connection = null;
    /**
     * While true, each sendSms call opens and closes its own connection; sendSmsBatch clears it so
     * that one connection stays open across numbers.
     */
    private static boolean keepConnection = true;
    /**
     * Outcome of the most recent sendSms call.
     */
    static boolean sent;
    /**
     * One flag per number from the last batch, or the single result of the last standalone
     * sendSms.
     */
    static boolean[] results = null;

    static void sendSms(final String text, final String phoneNumber,
            final boolean useEncoding) {
        // Outside a batch, any earlier connection reference is dropped so that a new one is opened
        // for this number.
        if (keepConnection) {
            connection = null;
        }

        try {
            final StringBuffer buf = new StringBuffer();
            buf.append("sms://");
            buf.append(phoneNumber);
            final String url = buf.toString();

            if (connection == null) {
                connection = (MessageConnection) Connector.open(url);
            }

            final TextMessage msg = (TextMessage) connection
                    .newMessage("text");
            msg.setAddress(url);
            msg.setAddress(url);
            Thread.sleep(200);

            final int size = text.length();
            int maxLen;

            if (!useEncoding) {
                maxLen = 197;
            } else {
                maxLen = 454;
            }

            // The loop repeats until the part count stops changing, since the prefixes themselves
            // add length. Example: 500 characters at maxLen 197 give 3 parts, which add 12 to
            // reach 512; that still needs 3 parts, so the loop stops.
            if (size > maxLen) {
                int lastSize = size;
                int newSize = size;
                int parts = 0;

                do {
                    lastSize = newSize;
                    parts = lastSize / maxLen
                            + (lastSize % maxLen <= 0 ? 0 : 1);

                    // calculate header size
                    int headerSize = 0;
                    if (parts <= 1) {
                        headerSize = 0;
                    } else if (parts <= 9) {
                        headerSize = parts * 4;
                    } else {
                        headerSize = parts * 6 - 9;
                    }

                    // total length including part headers
                    newSize = size + headerSize;
                } while (newSize != lastSize);

                int lastIndex = 0;
                int nextIndex;
                // Each part carries maxLen minus its prefix length: 3 or 4 covers the slash, the
                // marker and the digits of parts, and 1 or 2 covers the part number. Example: 3
                // parts at maxLen 197 take 193 characters each, starting at 0, 193 and 386, with
                // the last ending at 500.
                byte headerSize = parts <= 9 ? (byte) 3 : (byte) 4;

                for (int i = 1; i <= parts; i++) {
                    byte indexLength = i <= 9 ? (byte) 1 : (byte) 2;
                    nextIndex = lastIndex + maxLen
                            - (headerSize + indexLength);

                    if (nextIndex > size) {
                        nextIndex = size;
                    }

                    msg.setPayloadText(i + "" + "/" + parts + ">"
                            + text.substring(lastIndex, nextIndex));
                    // The same message object is sent again for each part with new payload text.
                    connection.send(msg);
                    lastIndex = nextIndex;
                }
            } else {
                msg.setPayloadText(text);

                // sending sms
                connection.send(msg);
            }

            if (keepConnection) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
            sent = true;
        } catch (final Exception e) {
            sent = false;
        } finally {
            // A failure also closes the connection, but only outside a batch; in a batch it stays
            // open for the next number.
            if (keepConnection) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (final Exception e) {
                    }
                    connection = null;
                }
            }
        }
        // Outside a batch (keepConnection set) this send's own result replaces the array. In a
        // batch the array prepared by sendSmsBatch is kept and filled there.
        if (keepConnection) {
            results = new boolean[1];
            results[0] = sent;
        }
    }

    static void sendSmsBatch(final String text, final String[] phoneNumbers,
            final boolean useEncoding) {
        results = null;
        // results is sized to the number list and is filled from sent after each call.
        results = new boolean[phoneNumbers.length];
        keepConnection = false;

        try {
            for (int i = 0; i < phoneNumbers.length; i++) {
                sendSms(text, phoneNumbers[i], useEncoding);
                results[i] = sent;
            }
            // The shared connection is closed after the last number; an exception here is
            // swallowed.
            connection.close();
            connection = null;
        } catch (final Exception e) {
        }

        // keepConnection is restored even after a failure, then the connection is closed again
        // with errors ignored.
        keepConnection = true;

        {
            try {
                connection.close();
            } catch (final Exception e2) {
            }

            connection = null;
        }
    }

    /**
     * Sends the text as one message over its own local connection; it neither splits the text nor
     * touches sent, results or the shared connection, and failures are silent.
     */
    static void sendSmsQuick(final String text, final String phoneNumber) {
        MessageConnection connection = null;

        try {
            final StringBuffer buf = new StringBuffer();
            buf.append("sms://");
            buf.append(phoneNumber);
            final String url = buf.toString();
            connection = (MessageConnection) Connector.open(url);
            final TextMessage msg = (TextMessage) connection
                    .newMessage("text");

            msg.setPayloadText(text);

            connection.send(msg);

        } catch (final Exception e) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (final Exception e) {
                }
            }
        }
    }
}
