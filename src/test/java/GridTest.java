import static org.junit.Assert.*;

import org.junit.Test;

/** The top-level grid moves and wraps by item and by row; 5 on a folder opens its list. */
public class GridTest {

    @Test
    public void movesWrapAndFolderOpens() throws Exception {
        GameEngine game = Emulator.startToGrid();
        ItemListScreen grid = game.gridMenu;
        assertEquals(2, grid.columns);
        assertEquals(4, grid.labels.length);
        assertEquals(0, grid.selected);
        // 4 from the first item wraps to the last, 6 from the last to the first; 8 from the bottom
        // row wraps to the top row and 2 from the top row to the bottom row
        String moves = "4688262";
        int[] expected = {3, 0, 2, 0, 2, 3, 1};
        for (int i = 0; i < moves.length(); i++) {
            Emulator.tap(game, moves.charAt(i));
            assertEquals("after " + moves.substring(0, i + 1), expected[i], grid.selected);
        }
        String label = grid.labels[grid.selected];
        assertEquals("Texts", label);

        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.sceneState == 1 && game.listMenu != null && game.loadingProgress < 0);
        assertEquals(1, game.menuLevel);
        assertTrue(game.listMenu.compact);
        assertEquals(label, game.listMenu.title);
    }
}
