import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: drives the running program by keys, repeating a key the game thread dropped. */
final class MenuDriver {
    private MenuDriver() {
    }

    /** Taps `key` until `done` holds: each tap is given 3 s to take effect, and a swallowed tap is repeated. */
    static void press(GameEngine game, char key, Emulator.Condition done) throws Exception {
        for (int i = 0; i < 8 && !done.holds(); i++) {
            Emulator.tap(game, key);
            for (long end = System.currentTimeMillis() + 3000L; !done.holds() && System.currentTimeMillis() < end;) {
                Emulator.pause(50);
            }
        }
        Emulator.waitFor(done);
        Emulator.pause(200);
    }

    /** Moves the grid selection to the item with this label and opens it. */
    static void openGridItem(final GameEngine game, final String label) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.gridMenu != null && game.sceneState == 0;
            }
        });
        for (int i = 0; i < 8 && !label.equals(game.gridMenu.labels[game.gridMenu.selected]); i++) {
            final int before = game.gridMenu.selected;
            press(game, '6', new Emulator.Condition() {
                public boolean holds() {
                    return game.gridMenu.selected != before;
                }
            });
        }
        assertEquals(label, game.gridMenu.labels[game.gridMenu.selected]);
        final int level = game.menuLevel;
        press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.menuLevel != level
                        && (game.infoLines != null || game.sceneState == 1 && game.listMenu != null);
            }
        });
    }

    /** Presses # until the top-level grid shows (each press closes a detail, a form or a level). */
    static void toGrid(final GameEngine game) throws Exception {
        for (int i = 0; i < 12 && !(game.menuLevel == 0 && game.gridMenu != null && game.sceneState == 0); i++) {
            final String before = state(game);
            press(game, '#', new Emulator.Condition() {
                public boolean holds() {
                    return !state(game).equals(before) && (game.listMenu != null || game.gridMenu != null);
                }
            });
        }
        assertTrue("at the grid", game.menuLevel == 0 && game.gridMenu != null);
    }

    private static String state(GameEngine game) {
        ScrollableMenu list = game.listMenu;
        return game.menuLevel + " " + game.formMode + " " + (list == null ? "-" : list.detailOpen + " " + list.hashCode());
    }

    /** Selects the row starting with the text and presses 5 until the list changes. */
    static void openEntry(final GameEngine game, String text) throws Exception {
        selectRow(game, text);
        final ScrollableMenu list = game.listMenu;
        final String[] items = list.items;
        press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.listMenu != null && (game.listMenu != list || game.listMenu.items != items);
            }
        });
    }

    /** Moves the list selection (8 or 2) until the selected row starts with the text. */
    static void selectRow(final GameEngine game, String text) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.listMenu != null && game.sceneState == 1;
            }
        });
        int target = 0;
        while (target < game.listMenu.items.length && !game.listMenu.items[target].startsWith(text)) {
            target++;
        }
        assertTrue(text + " listed", target < game.listMenu.items.length);
        for (int i = 0; i < 30 && game.listMenu.selectedIndex != target; i++) {
            final int before = game.listMenu.selectedIndex * 1000 + game.listMenu.scrollTop;
            press(game, game.listMenu.selectedIndex < target ? '8' : '2', new Emulator.Condition() {
                public boolean holds() {
                    return game.listMenu.selectedIndex * 1000 + game.listMenu.scrollTop != before;
                }
            });
        }
        assertEquals(target, game.listMenu.selectedIndex);
    }

    /** Presses the key until a dialog shows. */
    static void ask(final GameEngine game, char key) throws Exception {
        press(game, key, new Emulator.Condition() {
            public boolean holds() {
                return game.sceneState == 22;
            }
        });
    }

    /** Waits for a dialog, returns its lines and answers it with the key (5 yes, # no). */
    static String answer(final GameEngine game, char key) throws Exception {
        Emulator.waitForDialog(game);
        final String[] lines = game.dialogLines;
        press(game, key, new Emulator.Condition() {
            public boolean holds() {
                return game.sceneState != 22 || game.dialogLines != lines;
            }
        });
        return join(lines);
    }

    /** The lines of a shipped resource (UTF-8, CR LF line ends). */
    static String[] resourceLines(String name) throws Exception {
        java.io.InputStream in = MenuDriver.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8").split("\r\n");
    }

    /** The lines joined by spaces, with runs of white space (CR included) made one space. */
    static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i]);
        }
        return text.toString().replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    /** The first line of text the list draws: its title as shown. */
    static String shownTitle(GameEngine game) {
        Recorder recorder = new Recorder();
        game.listMenu.paint(recorder);
        return recorder.lines.toString().trim().split("\n")[0];
    }

    /** Records the characters drawn, one line per y position; other drawing is dropped. */
    static final class Recorder extends Graphics {
        final StringBuffer lines = new StringBuffer();
        private int lastY = Integer.MIN_VALUE;

        public void drawChar(char c, int x, int y, int anchor) {
            lines.append(y != lastY ? "\n" : "").append(c);
            lastY = y;
        }
        public void drawString(String s, int x, int y, int anchor) {
            for (int i = 0; i < s.length(); i++) {
                drawChar(s.charAt(i), x, y, anchor);
            }
        }
        public void setClip(int x, int y, int w, int h) {}
        public void clipRect(int x, int y, int w, int h) {}
        public void setColor(int color) {}
        public void setFont(javax.microedition.lcdui.Font font) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
        public void drawImage(Image image, int x, int y, int anchor) {}
        public void drawRegion(Image image, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {}
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
    }

    /** One sent message as the program records it: a history entry and a saved number. */
    static void seed(GameEngine game, String name, String number, String text) throws Exception {
        Method add = GameEngine.class.getDeclaredMethod("addHistory", String.class, String.class,
                String.class, String.class);
        add.setAccessible(true);
        add.invoke(game, name, "", number, text);
        Method save = GameEngine.class.getDeclaredMethod("addSavedNumber", String.class,
                String.class);
        save.setAccessible(true);
        save.invoke(game, number, name);
    }
}
