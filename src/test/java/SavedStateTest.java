/*
 * Seeds a sent message, changes the tariff, icons and the selected Texts entry, returns to the
 * grid and quits. A second start must restore all of these, including the selection one level
 * down. A third start, with 0 held through the splash, must ignore the stored state and begin at
 * defaults. quit answers the quit dialog and waits for the game thread to end before zeroing
 * Storage.data.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Saved state: position, history, saved numbers, tariff and images come back; 0 held starts clean. */
public class SavedStateTest {
    @Test
    public void restart() throws Exception {
        GameEngine game = Emulator.startToGrid();
        MenuDriver.seed(game, "Bob Turner", "+15550100456", "See you soon");
        game.tariffIndex = 1;
        game.iconsEnabled = false;
        MenuDriver.openGridItem(game, "Texts");
        // The row is only selected, not opened, so the remembered level-1 selection is "Picture
        // texts".
        MenuDriver.selectRow(game, "Picture texts");
        MenuDriver.toGrid(game);
        // These values are taken before quitting, to compare against the restarted engine.
        int grid = game.gridMenu.selected;
        short entry = game.menuSelections[1];
        String[] history = game.buildHistoryList();
        String[] saved = game.savedNumbers.clone();
        quit(game);

        game = Emulator.startToGrid();
        assertTrue(game.restoredState);
        assertEquals(grid, game.gridMenu.selected);
        assertArrayEquals(history, game.buildHistoryList());
        assertArrayEquals(saved, game.savedNumbers);
        assertEquals(1, game.tariffIndex);
        assertFalse(game.iconsEnabled);
        final GameEngine again = game;
        // 5 opens the grid item the engine restored, and its list must show the remembered row
        // selected.
        MenuDriver.press(again, '5', new Emulator.Condition() {
            public boolean holds() {
                return again.listMenu != null && again.menuLevel == 1;
            }
        });
        assertEquals(entry, again.listMenu.selectedIndex);
        assertEquals("Picture texts", again.listMenu.items[again.listMenu.selectedIndex]);
        MenuDriver.toGrid(game);
        quit(game);

        final GameEngine clean = Emulator.start();
        // 0 is pressed before the splash appears and released only once it shows, so it is held
        // through the start.
        clean.keyPressed('0');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return clean.splashMessage != null;
            }
        });
        clean.keyReleased('0');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Each check that doesn't find the grid presses 5 to move past the screens before
                // it.
                if (clean.gridMenu != null && clean.sceneState == 0) {
                    return true;
                }
                Emulator.press(clean, '5');
                return false;
            }
        });
        // Nothing was restored: the grid selection, history, saved numbers, tariff and icons are
        // all at their defaults.
        assertFalse(clean.restoredState);
        assertEquals(0, clean.gridMenu.selected);
        assertEquals(0, clean.historyCount);
        assertEquals(0, clean.savedCount);
        assertEquals(0, clean.tariffIndex);
        assertTrue(clean.iconsEnabled);
    }

    /** Quits by # and yes (dialog 23), then clears the in-memory copy so the next start reads the record store. */
    private static void quit(final GameEngine game) throws Exception {
        MenuDriver.ask(game, '#');
        // The dialog's joined lines must equal the first line of dialog 23, and 5 confirms the
        // quit.
        assertEquals(game.dialogTexts[23][0], MenuDriver.answer(game, '5'));
        // Storage.data is zeroed only after the game thread has ended.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !game.thread.isAlive();
            }
        });
        Arrays.fill(Storage.data, (byte) 0);
    }
}
