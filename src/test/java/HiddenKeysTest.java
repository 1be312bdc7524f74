import static org.junit.Assert.*;

import org.junit.Test;

/** Hidden keys: # 7 * at the top level toggles the debug overlay; 7 toggles low-memory mode for the grid. */
public class HiddenKeysTest {

    @Test
    public void overlayAndLowMemory() throws Exception {
        GameEngine game = Emulator.startToGrid();
        // # at the top level first asks to quit; answering no (#) keeps the sequence, 7 and * end it.
        // The 7 of the sequence toggles low-memory mode as well.
        for (boolean on : new boolean[] {true, false}) {
            Emulator.tap(game, '#');
            Emulator.waitForDialog(game);
            Emulator.tap(game, '#');
            Emulator.waitFor(() -> game.sceneState == 0);
            assertTrue(game.running);
            Emulator.tap(game, '7');
            Emulator.tap(game, '*');
            assertEquals(on, game.debugOverlay);
            assertEquals(on, game.lowMemoryMode);
        }

        Emulator.tap(game, '7');
        assertTrue(game.lowMemoryMode);
        short[][] sprites = game.spriteTable;
        byte[] icons = game.gridMenu.itemIndices;
        Emulator.tap(game, '6');
        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.menuLevel == 1 && game.sceneState == 1 && game.listMenu != null);
        // leaving the grid drops the images of the type-1 sprites (row 6 of cu2.png): the grid icons
        for (int i = 0; i < sprites[6].length; i++) {
            if (sprites[6][i] == 1) {
                assertNull(game.images[sprites[sprites.length - 1][i]]);
            }
        }
        for (byte item : icons) {
            assertNull("icon of item " + item, game.images[item]);
        }
        Emulator.tap(game, '#');
        Emulator.waitFor(() -> game.sceneState == 0 && game.gridMenu != null && game.loadingProgress < 0);
        // the grid is rebuilt with the image reload: 5 loading steps plus 21 for images c0..c20
        assertEquals(5 + 21, game.loadingSteps);
        for (byte item : icons) {
            assertNotNull("icon of item " + item, game.images[item]);
        }
    }
}
