/*
 * Drives the running MIDlet with key taps to check folder lists. From the grid it taps 6 until the
 * Texts item is selected and opens it with 5. It then checks one-entry moves with 8 and 2, paging
 * with 3 and 1 in a longer list, the opening of a sub-folder, and that # returns to the parent
 * with its earlier selection. StartTest.entries supplies the expected entries, and openLevel is
 * the wait after each 5 or # so the game thread finishes the new level before listMenu is read.
 * The run ends by answering the quit dialog and checking that the MIDlet context is gone.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Folder lists: entries, 2/8 and 1/3, sub-folders, back with the selection kept, quit. */
public class FolderListTest {

    /**
     * Blocks until the list at this depth is shown and loading has ended (loadingProgress below
     * zero); asserting earlier could read the previous level's listMenu.
     */
    private static void openLevel(GameEngine game, int level) throws Exception {
        Emulator.waitFor(() -> game.menuLevel == level && game.sceneState == 1 && game.listMenu != null
                && game.loadingProgress < 0);
    }

    @Test
    public void browseFoldersAndQuit() throws Exception {
        GameEngine game = Emulator.startToGrid();
        // entries(null) gives the top-level labels, so the index of Texts is the number of 6 taps
        // that move the grid selection from 0 onto it.
        int textsItem = StartTest.entries(null).indexOf("Texts");
        for (int i = 0; i < textsItem; i++) {
            Emulator.tap(game, '6');
        }
        Emulator.tap(game, '5');
        openLevel(game, 1);
        List<String> entries = StartTest.entries("Texts");
        ScrollableMenu folder = game.listMenu;
        assertTrue(folder.compact);
        assertEquals(entries, Arrays.asList(folder.items));
        // 8 and 2 move one entry at a time and stop at the last one
        for (int i = 1; i < entries.size(); i++) {
            Emulator.tap(game, '8');
            assertEquals(i, folder.selectedIndex);
        }
        // One more 8 on the last entry must leave the selection there; unlike the grid, a folder
        // list does not wrap.
        Emulator.tap(game, '8');
        assertEquals(entries.size() - 1, folder.selectedIndex);
        int pictures = entries.indexOf("Picture texts");
        while (folder.selectedIndex > pictures) {
            Emulator.tap(game, '2');
        }
        assertEquals(pictures, folder.selectedIndex);

        // 3 and 1 page by one screen less a row in a list longer than the screen
        Emulator.tap(game, '5');
        openLevel(game, 2);
        ScrollableMenu list = game.listMenu;
        assertEquals("Picture texts", list.title);
        assertTrue(list.items.length > list.visibleCount);
        // A page is visibleCount less one row: with 6 visible rows and selection 2, 3 moves to 7
        // (clamped to the last index) and 1 moves back to max(7 - 5, 0) = 2.
        int page = list.visibleCount - 1;
        int from = list.selectedIndex;
        Emulator.tap(game, '3');
        assertEquals(Math.min(from + page, list.items.length - 1), list.selectedIndex);
        from = list.selectedIndex;
        Emulator.tap(game, '1');
        assertEquals(Math.max(from - page, 0), list.selectedIndex);
        Emulator.tap(game, '#');
        openLevel(game, 1);
        // The parent list comes back with Picture texts still selected.
        assertEquals(pictures, game.listMenu.selectedIndex);

        // a sub-folder opens as a folder list, and # returns with the earlier selection
        int more = entries.indexOf("More texts");
        while (game.listMenu.selectedIndex < more) {
            Emulator.tap(game, '8');
        }
        Emulator.tap(game, '5');
        openLevel(game, 2);
        assertTrue(game.listMenu.compact);
        assertEquals("More texts", game.listMenu.title);
        assertEquals(StartTest.entries("More texts"), Arrays.asList(game.listMenu.items));
        Emulator.tap(game, '#');
        openLevel(game, 1);
        assertEquals(entries, Arrays.asList(game.listMenu.items));
        assertEquals(more, game.listMenu.selectedIndex);
        Emulator.tap(game, '#');
        // Back on the grid, the selection must still be on the Texts item.
        Emulator.waitFor(() -> game.sceneState == 0 && game.gridMenu != null && game.loadingProgress < 0);
        assertEquals(0, game.menuLevel);
        assertEquals(textsItem, game.gridMenu.selected);

        // # at the top level asks to quit (dialog 23), and yes ends the MIDlet
        Emulator.tap(game, '#');
        Emulator.waitForDialog(game);
        assertEquals(game.dialogTexts[23][0], String.join(" ", game.dialogLines).trim());
        MIDlet midlet = NET_Lizard.instance;
        // The context is present before the answer, so the null check after 5 shows that the
        // answer destroyed the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Emulator.tap(game, '5');
        // Both the loop flag and the game thread must be finished before the context is checked.
        Emulator.waitFor(() -> !game.running && !game.thread.isAlive());
        assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
