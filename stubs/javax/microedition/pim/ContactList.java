/*
 * Stand-in for the PIM API (JSR-75) contact list, which MicroEmulator does not have. It stands for
 * the phone's phone book; PIM.openPIMList fills it from the file named by pim.contacts.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactList {
    private final Vector contacts;

    ContactList(final Vector contacts) {
        this.contacts = contacts;
    }

    public final Enumeration items() throws PIMException {
        return this.contacts.elements();
    }

    public final void close() throws PIMException {
    }
}
