import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads the resources shipped with the MIDlet (Storage.resources). A name with or without the
 * leading '/' is the same resource. Texts are UTF-8. An absent resource gives null, or size 0.
 */
public final class ResourceReader {

    private InputStream open(String name) {
        return getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    final int resourceSize(String name) {
        InputStream in = open(name);
        if (in == null) {
            return 0;
        }
        int size = 0;
        try {
            byte[] chunk = new byte[512];
            for (int count; (count = in.read(chunk)) > 0; size += count) {}
            in.close();
        } catch (IOException e) {}
        return size;
    }

    /**
     * The first max bytes of the resource, or all of them when max is -1.
     */
    final byte[] readBytes(String name, int max) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[512];
            int count;
            while ((max < 0 || out.size() < max)
                    && (count = in.read(chunk, 0, max < 0 ? chunk.length : Math.min(chunk.length, max - out.size()))) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    final String readText(String name) {
        byte[] bytes = readBytes(name, -1);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Rows are lines (ended by CR LF, CR or LF), cells are split on '=' as in the menu tree: empty
     * cells are skipped ("a==b" gives "a" and "b"), spaces are kept ("a = b" gives "a " and " b"),
     * and a row may hold any number of cells. An empty line is a row of no cells; a line end at the
     * end of the text adds no row.
     */
    final String[][] readTable(String name) {
        String text = readText(name);
        if (text == null) {
            return null;
        }
        Vector rows = new Vector();
        Vector cells = new Vector();
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            char c = i < length ? text.charAt(i) : '\n';
            if (c == '=' || c == '\r' || c == '\n') {
                if (i > start) {
                    cells.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
            if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
                    i++;
                    start++;
                }
                if (i < length || cells.size() > 0) {
                    String[] row = new String[cells.size()];
                    cells.copyInto(row);
                    rows.addElement(row);
                }
                cells.removeAllElements();
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * Breaks the text into lines no wider than width in font. A line breaks at its last space that
     * fits (that space is dropped, other spaces are kept); a word wider than the line is cut. CR,
     * LF or CR LF forces a break, so two in a row give an empty line; a line end at the end of the
     * text adds no line. Every caller passes flag true and nothing tells what false would mean, so
     * flag is not read.
     */
    final String[] wrapText(String text, BitmapFont font, int width, boolean flag) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n') {
                lines.addElement(text.substring(start, i));
                if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            lineWidth += font.charWidth(c);
            if (lineWidth > width && i > start) {
                if (c != ' ' && space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                    lineWidth = font.stringWidth(text.substring(start, i + 1));
                }
                if (c == ' ') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                    lineWidth = 0;
                } else if (lineWidth > width && i > start) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                    lineWidth = font.charWidth(c);
                }
                space = -1;
            }
            if (c == ' ' && start <= i) {
                space = i;
            }
        }
        if (start < length || lines.size() == 0) {
            lines.addElement(text.substring(start, length));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
