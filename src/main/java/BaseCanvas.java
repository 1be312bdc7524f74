import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas GameEngine draws on. translateKey gives the key scheme GameEngine reads; fillAlphaRect
 * fills a translucent box.
 */
public abstract class BaseCanvas extends Canvas {
    // the canvas whose getGameAction translateKey asks
    private static Canvas canvas;

    // Full screen from the start, so that GameEngine's constructor reads the whole screen's size.
    BaseCanvas() {
        canvas = this;
        setFullScreenMode(true);
    }

    /**
     * Digits, '*' and '#' stay their character codes. Up, down, left, right and fire become -1, -2,
     * -3, -4 and -5, whatever codes the device gives them (its game actions). The left soft key
     * becomes -6 and the right one -7 (-6/-7 on most phones and in MicroEmulator, -21/-22 on
     * Motorola). Any other code is returned as it is.
     */
    static int translateKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        switch (action) {
            case Canvas.UP:
                return -1;
            case Canvas.DOWN:
                return -2;
            case Canvas.LEFT:
                return -3;
            case Canvas.RIGHT:
                return -4;
            case Canvas.FIRE:
                return -5;
        }
        if (keyCode == -6 || keyCode == -21) {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22) {
            return -7;
        }
        return keyCode;
    }

    /**
     * Fills the part of the box inside the clip with rgb at alpha (0 clear .. 255 solid) through
     * drawRGB with processed alpha, one row at a time. Where the device ignores alpha the box comes
     * out solid. The box is cut to the clip here because MicroEmulator's drawRGB ignores the clip
     * and throws for pixels off the screen.
     */
    static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int rgb, int alpha) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left) {
            return;
        }
        int[] row = new int[right - left];
        int pixel = alpha << 24 | rgb & 0xffffff;
        for (int i = 0; i < row.length; i++) {
            row[i] = pixel;
        }
        for (int line = top; line < bottom; line++) {
            g.drawRGB(row, 0, row.length, left, line, row.length, 1, true);
        }
    }
}
