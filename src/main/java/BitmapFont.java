import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn with the device's own Font (create) or from a bitmap (load).
 *
 * Bitmap format, two resources read through Storage:
 * - "cf" + suffix: UTF-8 text holding the characters the font has, in order (CR and LF in it are
 *   not characters, so the file may end with a line end).
 * - "fnt" + id + suffix: a PNG image, one row of glyph cells of equal width in the order of "cf":
 *   cell width = image width / number of characters, glyph height = image height. Glyphs are drawn
 *   as they are in the image, in its colours.
 * A character the font does not have is 0 wide and is not drawn.
 *
 * Metrics, the same for both kinds: charWidth(c) = glyph width + charGap (0 for a missing
 * character), stringWidth(s) = the sum of charWidth over s, height() = glyph height + spacing.
 * Text is drawn character by character with its top at y; the caller places it within the
 * spacing. Like a bitmap font, whose glyphs keep their own colours, the device font draws in its
 * own colour, white, and leaves the Graphics colour as it was. The anchor may hold LEFT, HCENTER or RIGHT and TOP, VCENTER or BOTTOM, against the box
 * stringWidth by height().
 */
public final class BitmapFont {
    // vertical room added to the line height
    int spacing;
    // horizontal room after every character
    int charGap;
    private Font deviceFont;
    private Image glyphs;
    private String chars;
    private int glyphWidth;
    private int glyphHeight;

    static BitmapFont create() {
        BitmapFont font = new BitmapFont();
        font.deviceFont = Font.getDefaultFont();
        font.glyphHeight = font.deviceFont.getHeight();
        return font;
    }

    static BitmapFont load(String id, String suffix) {
        BitmapFont font = new BitmapFont();
        String text = Storage.resources.readText("cf" + suffix);
        StringBuffer chars = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\r' && text.charAt(i) != '\n') {
                chars.append(text.charAt(i));
            }
        }
        font.chars = chars.toString();
        font.glyphs = Storage.loadImage("fnt" + id + suffix);
        font.glyphWidth = font.glyphs.getWidth() / font.chars.length();
        font.glyphHeight = font.glyphs.getHeight();
        return font;
    }

    final int height() {
        return glyphHeight + spacing;
    }

    final int charWidth(char c) {
        if (deviceFont != null) {
            return deviceFont.charWidth(c) + charGap;
        }
        return chars.indexOf(c) < 0 ? 0 : glyphWidth + charGap;
    }

    final int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    final void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = stringWidth(s.substring(offset, offset + length));
            x -= (anchor & Graphics.HCENTER) != 0 ? width >> 1 : width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height();
        }
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        for (int i = offset; i < offset + length; i++) {
            char c = s.charAt(i);
            if (deviceFont != null) {
                g.setFont(deviceFont);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                int index = chars.indexOf(c);
                if (index >= 0) {
                    g.drawRegion(glyphs, index * glyphWidth, 0, glyphWidth, glyphHeight, 0, x, y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            x += charWidth(c);
        }
        g.setColor(color);
    }
}
