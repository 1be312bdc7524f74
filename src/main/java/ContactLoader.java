/*
 * Reads the device phone book through the PIM API in read-only mode and turns each telephone
 * number into one display string in a 255-slot array. It fills the parallel numbers and names
 * arrays at the same indices. loadContacts opens the contact list, walks its contacts and skips
 * those without TEL values. It writes one slot per number until 254 slots are used or the contacts
 * run out. It signals progress through game.showNotice: 0 before opening, -1 after, and 1 for each
 * contact read. A failure to open the list, or an exception that escapes the per-number handling,
 * makes it return null instead of the array.
 */
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactLoader {
    /**
     * Slots written by the last loadContacts call, including the end mark; it is also the index of
     * the next free slot.
     */
    int count = 0;
    /**
     * Bare number for each slot; it stays null for the end mark slot.
     */
    String[] numbers;
    /**
     * Label for each slot, or an empty string when the contact had none.
     */
    String[] names;
    GameEngine game;

    public ContactLoader(final GameEngine game) {
        this.game = game;
    }

    /**
     * Returns 255 slots. Entries are "label: number" or a bare number, then the end mark "bad_end"
     * (counted in count) when the phone book ends first, followed by nulls. numbers and
     * names share the same indices. The count stops at 254, so the last slot stays null.
     */
    public final String[] loadContacts() {
        // State is reset on every call and new arrays are made, so nothing from an earlier call
        // remains in the returned slots.
        this.count = 0;
        this.game.showNotice(0);
        this.numbers = new String[255];
        this.names = new String[255];
        String[] result = new String[255];
        boolean error = false;
        ContactList contactList = null;

        try {
            try {
                try {
                    contactList = (ContactList) PIM.getInstance().openPIMList(
                            PIM.CONTACT_LIST, PIM.READ_ONLY);
                } catch (final PIMException e) {
                    error = true;
                }
            } catch (final SecurityException e) {
                error = true;
            }
        } catch (final Exception e) {
            error = true;
        }

        // Opening failed: the list reference is dropped and result becomes null, so the reading
        // block below is skipped and null is returned.
        if (error) {
            try {
                try {
                    try {
                        contactList.close();
                    } catch (final PIMException e) {
                    }
                } catch (final SecurityException e) {
                }
            } catch (final Exception e) {
            }
            contactList = null;
            result = null;
        }

        error = false;
        this.game.showNotice(-1);

        try {
            try {
                Enumeration e;

                // An empty phone book skips the loop and returns the all-null array with count 0,
                // not null.
                if (contactList != null && (e = contactList.items()).hasMoreElements()) {
                    try {
                        contacts: for (int j = 0; j < 255; j++) {
                            // Capping count at 254 keeps the last slot null.
                            if (this.count >= result.length - 1) {
                                break;
                            }
                            Contact c = null;
                            try {
                                // skip contacts without phone numbers
                                do {
                                    // When the contacts run out, nextElement throws; the catch
                                    // swallows it, and on a pass that starts at the end c stays
                                    // null.
                                    c = (Contact) e.nextElement();
                                } while (c.countValues(Contact.TEL) == 0);
                            } catch (final Exception ex) {
                            }
                            // A null contact marks the end: "bad_end" is written and counted.
                            // Example: contacts with three numbers in total fill slots 0 to 2,
                            // slot 3 gets "bad_end" and count ends at 4, while numbers[3] and
                            // names[3] stay null.
                            if (c == null) {
                                if (this.count < result.length - 1) {
                                    if (this.count < result.length) {
                                        result[this.count++] = "bad_end";
                                    }
                                }
                                break;
                            }
                            this.game.showNotice(1);

                            int numberCount = c.countValues(Contact.TEL);
                            if (this.count >= result.length - 1) {
                                break;
                            }
                            String label = "";

                            // Each TEL value gets its own slot with the same label, so a contact
                            // with label L and two numbers gives "L: n1" and "L: n2".
                            for (int index = 0; index < numberCount; ++index) {
                                if (this.count < result.length
                                        && this.count < result.length - 1) {
                                    try {
                                        result[this.count] = c.getString(
                                                Contact.TEL, index);
                                        // numbers keeps the bare number and names starts empty, so
                                        // both stay aligned with result even when no label is
                                        // found.
                                        this.numbers[this.count] = result[this.count];
                                        this.names[this.count] = "";
                                        label = "";

                                        try {
                                            // Fields FORMATTED_NAME (105), 106 and 107 are tried
                                            // in that order, and the first with a value gives the
                                            // label.
                                            if (c
                                                    .countValues(Contact.FORMATTED_NAME) != 0) {
                                                label = c.getString(
                                                        Contact.FORMATTED_NAME, 0);
                                            } else if (c
                                                    .countValues(106) != 0) {
                                                label = c.getString(
                                                        106, 0);
                                            } else if (c
                                                    .countValues(107) != 0) {
                                                label = c.getString(
                                                        107, 0);
                                            }

                                            // A value in field 0 replaces the label. The entry
                                            // text keeps the number.
                                            if (c
                                                    .countValues(0) != 0) {
                                                label = c
                                                        .getString(
                                                                0,
                                                                0);
                                            }
                                        } catch (final Exception ex) {
                                        }
                                        // Only result gets the "label: number" form; numbers keeps
                                        // the bare value.
                                        if (label != "") {
                                            this.names[this.count] = label;
                                            result[this.count] = label + ": "
                                                    + result[this.count];
                                        }

                                        // Leaves both loops as soon as slot 254 would be next.
                                        ++this.count;
                                        if (this.count >= result.length - 1) {
                                            break contacts;
                                        }

                                    } catch (final Exception ex) {
                                    }
                                    // If reading a number throws, count is not advanced, so the
                                    // next number overwrites that slot.
                                    if (this.count < result.length - 1) {
                                        continue;
                                    }
                                }
                            }
                            if (this.count >= result.length) {
                                break;
                            }
                            if (this.count < result.length - 1) {
                                continue;
                            }
                            break;
                        }
                        if (this.count >= result.length - 1) {
                        }
                    } catch (final Exception ex) {
                        // Any other exception during the walk discards the whole array, and null
                        // is returned.
                        result = null;
                    }
                }
            } catch (final PIMException e) {
                result = null;
            }
        } catch (final SecurityException e) {
            result = null;
        }
        // The list is closed whenever it was opened, whether reading succeeded or not.
        if (contactList != null) {
            try {
                contactList.close();
            } catch (final Exception e) {
            }
        }
        return result;
    }
}
