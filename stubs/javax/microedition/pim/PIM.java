/*
 * Stand-in for the PIM API (JSR-75), which MicroEmulator does not have. It stands for the phone's
 * phone book, read from a UTF-8 text file whose path the system property pim.contacts sets.
 *
 * File format: one contact per line,
 *     Name=number[=number...]
 * for example "Alice Walker=+15550100123=+15550100124". The name becomes the contact's
 * FORMATTED_NAME and each number one TEL value, in the order written. Empty lines are skipped.
 * Without the property, or when the file cannot be read, openPIMList throws PIMException, as a
 * phone that refuses access.
 */
package javax.microedition.pim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public final class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    private PIM() {
    }

    public static final PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public final ContactList openPIMList(final int pimListType, final int mode)
            throws PIMException {
        final String path = System.getProperty("pim.contacts");
        if (path == null) {
            throw new PIMException("pim.contacts is not set");
        }
        final StringBuffer text = new StringBuffer();
        try {
            final Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
            try {
                int c;
                while ((c = in.read()) != -1) {
                    text.append((char) c);
                }
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            throw new PIMException(e.toString());
        }
        final String all = text.toString();
        final Vector contacts = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            final Vector parts = new Vector();
            int from = 0;
            int eq;
            while ((eq = line.indexOf('=', from)) >= 0) {
                parts.addElement(line.substring(from, eq));
                from = eq + 1;
            }
            parts.addElement(line.substring(from));
            final String[] numbers = new String[parts.size() - 1];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = (String) parts.elementAt(i + 1);
            }
            contacts.addElement(new Contact((String) parts.elementAt(0), numbers));
        }
        return new ContactList(contacts);
    }
}
