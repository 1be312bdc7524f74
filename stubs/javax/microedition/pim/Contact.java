/*
 * Stand-in for the PIM API (JSR-75) contact, which MicroEmulator does not have. It stands for one
 * entry of the phone's phone book: a name (FORMATTED_NAME, one value when not empty) and its
 * phone numbers (TEL, one value each). Every other field has no values.
 */
package javax.microedition.pim;

public final class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;

    private final String name;
    private final String[] numbers;

    Contact(final String name, final String[] numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    public final int countValues(final int field) {
        if (field == TEL) {
            return this.numbers.length;
        }
        if (field == FORMATTED_NAME && this.name.length() > 0) {
            return 1;
        }
        return 0;
    }

    public final String getString(final int field, final int index) {
        if (field == TEL) {
            return this.numbers[index];
        }
        return this.name;
    }
}
