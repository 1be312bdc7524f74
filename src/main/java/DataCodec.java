import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and writes the saved state in a byte buffer from `position` on, and holds the text helpers.
 * Records: an array is a 16-bit count (-1 for a null array) followed by its elements. A short is
 * 16 bits. A string or byte array element is a 16-bit length (-1 for null) followed by its bytes;
 * strings are stored as UTF-8. Every 16-bit value goes through GameEngine.toBytes / toShort, so it
 * reads back as it was written (-32768..32767).
 */
public final class DataCodec {
    byte[] buffer;
    int position;
    String[] sortedNames;
    String[] sortedNumbers;

    // Latin letters for the Cyrillic lower-case letters U+0430..U+044F (a..ya). The hard and soft
    // signs (indexes 26 and 28) are handled in transliterate.
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    DataCodec(GameEngine engine, BitmapFont font) {
    }

    /**
     * Reads the 4-byte big-endian int that saveState writes at 30 and moves past it.
     */
    final int readHeader() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | buffer[position] & 0xff;
            position++;
        }
        return value;
    }

    final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position] = (byte) (value >> shift);
            position++;
        }
    }

    private void writeShort(int value) {
        byte[] bytes = GameEngine.toBytes(value);
        buffer[position] = bytes[0];
        buffer[position + 1] = bytes[1];
        position += 2;
    }

    private int readShort() {
        int value = GameEngine.toShort(buffer[position], buffer[position + 1]);
        position += 2;
        return value;
    }

    final void writeShorts(short[] values) {
        if (values == null) {
            writeShort(-1);
            return;
        }
        writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            writeShort(values[i]);
        }
    }

    final short[] readShorts() {
        int count = readShort();
        if (count < 0) {
            return null;
        }
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) readShort();
        }
        return values;
    }

    final void writeStrings(String[] values) throws IOException {
        if (values == null) {
            writeShort(-1);
            return;
        }
        writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            writeBytes(values[i] == null ? null : values[i].getBytes("UTF-8"));
        }
    }

    final String[] readStrings() throws IOException {
        int count = readShort();
        if (count < 0) {
            return null;
        }
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            int length = readShort();
            if (length >= 0) {
                values[i] = new String(buffer, position, length, "UTF-8");
                position += length;
            }
        }
        return values;
    }

    final void writeByteArrays(byte[][] values) {
        if (values == null) {
            writeShort(-1);
            return;
        }
        writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            writeBytes(values[i]);
        }
    }

    final byte[][] readByteArrays() {
        int count = readShort();
        if (count < 0) {
            return null;
        }
        byte[][] values = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = readShort();
            if (length >= 0) {
                values[i] = new byte[length];
                System.arraycopy(buffer, position, values[i], 0, length);
                position += length;
            }
        }
        return values;
    }

    private void writeBytes(byte[] bytes) {
        if (bytes == null) {
            writeShort(-1);
            return;
        }
        writeShort(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    /**
     * Now as year − 2000, month (1–12), day, hour (0–23), minute, second.
     */
    final byte[] currentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        byte[] date = new byte[6];
        date[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        date[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        date[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        date[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        date[4] = (byte) calendar.get(Calendar.MINUTE);
        date[5] = (byte) calendar.get(Calendar.SECOND);
        return date;
    }

    /**
     * Sorts `entries` in place by String order and moves the names and numbers along with them, so
     * one index keeps naming one contact. The reordered arrays are left in sortedNames and
     * sortedNumbers (null when none was given); the sorted entries are returned.
     */
    final String[] sortContacts(String[] entries, String[] names, String[] numbers) {
        for (int i = 1; i < entries.length; i++) {
            String entry = entries[i];
            String name = names != null ? names[i] : null;
            String number = numbers != null ? numbers[i] : null;
            int j = i - 1;
            while (j >= 0 && entries[j].compareTo(entry) > 0) {
                entries[j + 1] = entries[j];
                if (names != null) {
                    names[j + 1] = names[j];
                }
                if (numbers != null) {
                    numbers[j + 1] = numbers[j];
                }
                j--;
            }
            entries[j + 1] = entry;
            if (names != null) {
                names[j + 1] = name;
            }
            if (numbers != null) {
                numbers[j + 1] = number;
            }
        }
        sortedNames = names;
        sortedNumbers = numbers;
        return entries;
    }

    /**
     * The first `length` characters of `text`, or the whole text when it is not longer.
     */
    static final String truncate(String text, int length) {
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length);
    }

    /**
     * A copy holding the first `length` entries (null entries past the end); null stays null.
     */
    static final String[] resize(String[] values, int length) {
        if (values == null) {
            return null;
        }
        String[] result = new String[length];
        System.arraycopy(values, 0, result, 0, Math.min(length, values.length));
        return result;
    }

    /**
     * Russian Cyrillic letters to Latin ones ("ж" → "zh", "я" → "ya"); everything else is kept. With
     * `compact` (labels that must fit their buttons) the hard and soft signs are dropped; otherwise
     * (message text) they become an apostrophe. A letter written as several Latin letters is all
     * upper case when a neighbouring letter is upper case ("ЖУК" → "ZHUK"), else only its first
     * letter is ("Жук" → "Zhuk").
     */
    static final String transliterate(String text, boolean compact) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean upper = false;
            int index;
            if (c >= '\u0430' && c <= '\u044f') {
                index = c - '\u0430';
            } else if (c >= '\u0410' && c <= '\u042f') {
                index = c - '\u0410';
                upper = true;
            } else if (c == '\u0451') {
                index = 5;
            } else if (c == '\u0401') {
                index = 5;
                upper = true;
            } else {
                result.append(c);
                continue;
            }
            String latin = index == 26 || index == 28 ? (compact ? "" : "'") : LATIN[index];
            if (upper && latin.length() > 0) {
                if (latin.length() > 1 && (i + 1 < text.length() && isUpperCase(text.charAt(i + 1))
                        || i > 0 && isUpperCase(text.charAt(i - 1)))) {
                    latin = latin.toUpperCase();
                } else {
                    latin = new StringBuffer().append(Character.toUpperCase(latin.charAt(0)))
                            .append(latin.substring(1)).toString();
                }
            }
            result.append(latin);
        }
        return result.toString();
    }

    private static boolean isUpperCase(char c) {
        return c >= 'A' && c <= 'Z' || c >= '\u0410' && c <= '\u042f' || c == '\u0401';
    }

    /**
     * One clean line: every run of spaces, tabs and line breaks becomes a single space, and the
     * ends are trimmed.
     */
    static final String normalize(String text) {
        StringBuffer result = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= ' ') {
                space = result.length() > 0;
            } else {
                if (space) {
                    result.append(' ');
                    space = false;
                }
                result.append(c);
            }
        }
        return result.toString();
    }
}
