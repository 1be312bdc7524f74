/*
 * Opens the Texts grid item and compares the "Picture texts" list, row by row, with the lines of
 * the resource fun.png. Lines starting with '<' are tags: an 's' tag holds inline text, a 't' tag
 * names a text resource, and any other letter names an image. Each entry may take several rows,
 * and every row after its first is a "<>" placeholder. The test then opens "Love notes", checks
 * the build-tag substitution, and walks the detail view with keys 8, 2, 6, 4 and #. It ends by
 * calling the private splitToLines and layoutItems methods through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Reading texts: a collection's rows with their tags expanded, and the detail view with its keys. */
public class ReadTextsTest {
    @Test
    public void readTexts() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        MenuDriver.openGridItem(game, "Texts");
        MenuDriver.openEntry(game, "Picture texts");
        ScrollableMenu list = game.listMenu;
        String[] items = list.items;
        int row = 0;
        // row is the list index where the current resource line's entry starts, and each entry
        // moves it forward by the rows it took.
        for (String line : MenuDriver.resourceLines("fun.png")) {
            int rows = 1;
            if (line.charAt(0) != '<') {
                // For a plain line, only its first half, capped at 18 characters, must start the
                // row: a 50-character line checks 18 characters and a 10-character line checks 5.
                assertTrue(line, items[row].startsWith(line.substring(0, Math.min(18, line.length() / 2))));
            } else if (line.charAt(1) == 's') {
                // For an 's' tag the row keeps the first four characters. The two digits after
                // them in the row index subLines and subLineCounts, and the line's text from index
                // 7 on must match the stored sublines.
                assertEquals(line.substring(0, 4), items[row].substring(0, 4));
                int code = Integer.parseInt(items[row].substring(4, 6));
                assertEquals(MenuDriver.join(new String[] {line.substring(7)}), MenuDriver.join(list.subLines[code]));
                rows = list.subLineCounts[code];
            } else {
                // The row begins with the line's first seven characters. The tag letter plus
                // digits "07" give the resource name "/t07.png" or the same form for another
                // letter.
                assertEquals(line, items[row].substring(0, 7));
                int code = Integer.parseInt(line.substring(4, 6));
                String name = "/" + line.charAt(1) + line.substring(4, 6) + ".png";
                // A 't' tag's resource text, joined by whitespace, must equal the stored
                // textLines, and textLineCounts gives the entry's row count.
                if (line.charAt(1) == 't') {
                    String text = MenuDriver.join(MenuDriver.resourceLines(name));
                    assertEquals(text, MenuDriver.join(list.textLines[code]));
                    rows = list.textLineCounts[code];
                } else {
                    // An image entry must reserve more row height than the image has: with
                    // 12-pixel rows and 2 pixels of padding, a 30-pixel image needs 3 rows (42
                    // pixels), because 2 rows give only 28.
                    rows = list.iconHeights[code];
                    int height = javax.microedition.lcdui.Image.createImage(name).getHeight();
                    assertTrue("rows reserved for " + name, rows * (list.itemHeight + list.rowPadding) > height);
                }
            }
            for (int i = 1; i < rows; i++) {
                assertEquals("placeholder after " + line, "<>", items[row + i]);
            }
            // max(rows, 1) moves past the entry's own row even if it reports 0 rows.
            row += Math.max(rows, 1);
        }
        // After the last resource line, every row must be used up, with none left over.
        assertEquals(row, items.length);

        // # leaves the collection and returns to the level-1 list of collections.
        MenuDriver.press(game, '#', new Emulator.Condition() {
            public boolean holds() {
                return game.menuLevel == 1 && game.listMenu != null;
            }
        });
        MenuDriver.openEntry(game, "Love notes");
        String[] texts = MenuDriver.resourceLines("love.png");
        // The second line of love.png ends in "@@@", and the list shows it with those three
        // characters replaced by GameEngine.buildTag.
        String tagged = texts[1].substring(0, texts[1].length() - 3) + GameEngine.buildTag;
        assertTrue(texts[1].endsWith("@@@"));
        assertEquals(tagged, game.listMenu.items[1]);

        // Selects the third text by its first ten characters and opens its detail with 5.
        MenuDriver.selectRow(game, texts[2].substring(0, 10));
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.listMenu.detailOpen;
            }
        });
        list = game.listMenu;
        assertEquals(MenuDriver.join(new String[] {texts[2]}), MenuDriver.join(list.detailLines));
        // In the detail view the title gains the 1-based position and the count, so the third text
        // shows "3/" plus the total.
        assertEquals("Love notes 3/" + texts.length, MenuDriver.shownTitle(game));
        // The text is long enough to scroll, so 8 must move the view down and 2 bring it back to
        // the top.
        assertTrue("long text scrolls", list.subMaxScroll > 0);
        final ScrollableMenu detail = list;
        MenuDriver.press(game, '8', new Emulator.Condition() {
            public boolean holds() {
                return detail.subScrollY > 0;
            }
        });
        MenuDriver.press(game, '2', new Emulator.Condition() {
            public boolean holds() {
                return detail.subScrollY == 0;
            }
        });
        // 6 and 4 move the open detail to the next and previous text without closing it.
        MenuDriver.press(game, '6', new Emulator.Condition() {
            public boolean holds() {
                return detail.selectedIndex == 3;
            }
        });
        assertEquals(MenuDriver.join(new String[] {list.items[3]}), MenuDriver.join(list.detailLines));
        assertEquals("Love notes 4/" + texts.length, MenuDriver.shownTitle(game));
        MenuDriver.press(game, '4', new Emulator.Condition() {
            public boolean holds() {
                return detail.selectedIndex == 2;
            }
        });
        assertEquals(MenuDriver.join(new String[] {texts[2]}), MenuDriver.join(list.detailLines));
        // # closes only the detail: the same list stays, at level 2, and its title loses the
        // counter.
        MenuDriver.press(game, '#', new Emulator.Condition() {
            public boolean holds() {
                return !detail.detailOpen;
            }
        });
        assertSame(list, game.listMenu);
        assertEquals(2, game.menuLevel);
        assertEquals("Love notes", MenuDriver.shownTitle(game));

        // a blank line between texts is skipped and every text after it kept
        Method split = ScrollableMenu.class.getDeclaredMethod("splitToLines", String.class);
        split.setAccessible(true);
        // The empty text between the CR LF breaks is dropped, giving three entries.
        assertArrayEquals(new String[] {"One", "Two", "Three"}, (String[]) split.invoke(list, "One\r\n\r\nTwo\r\nThree"));
        // a row of five or six characters starting with '<' is no tag and lays out
        String[] rows = list.items.clone();
        rows[0] = "<3 you";
        rows[1] = "<3 xo";
        // layoutItems works on list.items, so the edited copy is assigned before the reflective
        // call.
        list.items = rows;
        Method layout = ScrollableMenu.class.getDeclaredMethod("layoutItems");
        layout.setAccessible(true);
        layout.invoke(list);
        // The five-character row must stay as written after layout.
        assertEquals("<3 xo", list.items[1]);
    }
}
