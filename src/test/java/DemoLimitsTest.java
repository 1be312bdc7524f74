/*
 * Opens Texts > Love notes in the emulated game and checks the demo limits: from the fourth entry
 * on, each list item is its text cut short plus texts[8][0], while items 0 and 2 stay whole.
 * Pressing 5 on a cut item's detail opens the info screen, and '#' closes it. The grid's first
 * item also opens that screen and sets demoMode and demoFlag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Demo limits: later texts are cut, a cut text and the first top-level item open the info screen. */
public class DemoLimitsTest {
    @Test
    public void demoLimits() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        MenuDriver.openGridItem(game, "Texts");
        MenuDriver.openEntry(game, "Love notes");
        String[] texts = MenuDriver.resourceLines("love.png");
        String[] items = game.listMenu.items;
        assertTrue(texts.length > 3);
        assertEquals(texts.length, items.length);
        for (int i = 3; i < texts.length; i++) {
            // A text of 50 characters keeps min(18, 25) = 18 of them; one of 20 keeps 10, then
            // "... ", two CRs and texts[8][0].
            String cut = texts[i].substring(0, Math.min(18, texts[i].length() / 2)) + "... \r\r" + game.texts[8][0];
            assertEquals(cut, items[i]);
        }
        assertEquals(texts[0], items[0]);
        assertEquals(texts[2], items[2]);

        MenuDriver.selectRow(game, items[3]);
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.listMenu.detailOpen;
            }
        });
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.infoLines != null;
            }
        });
        assertEquals(0, game.formMode);
        assertEquals(game.infoTable[0][0], game.infoLines[0]);
        MenuDriver.press(game, '#', new Emulator.Condition() {
            public boolean holds() {
                return game.infoLines == null;
            }
        });
        // Closing the info screen returns to the detail it was opened from, still at menu level 2.
        assertEquals(2, game.menuLevel);
        assertTrue(game.listMenu.detailOpen);
        assertEquals(0, game.formMode);

        MenuDriver.toGrid(game);
        MenuDriver.openGridItem(game, game.gridMenu.labels[0]);
        assertNotNull(game.infoLines);
        assertEquals(game.infoTable[0][0], game.infoLines[0]);
        assertTrue(game.demoMode);
        assertTrue(game.demoFlag);
    }
}
