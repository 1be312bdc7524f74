import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The start shows both splash screens and the loading bar, then the top-level grid. */
public class StartTest {
    static final String RESOURCES = "src/main/resources/";

    /**
     * The labels tree.png implies for a folder (null: the top level): its entries whose leaves have
     * a content file, or whose sub-folders hold one.
     */
    static List<String> entries(String folder) throws Exception {
        String[] rows = new String(Files.readAllBytes(new File(RESOURCES + "tree.png").toPath()), "UTF-8")
                .split("\r\n");
        int countRow = 0;
        for (int row = 1; folder != null && row < rows.length; row++) {
            String[] cells = rows[row].split("=");
            if (cells.length == 3 && cells[1].equals(folder)) {
                countRow = Integer.parseInt(cells[2]) - 1;
            }
        }
        List<String> labels = new ArrayList<String>();
        for (int row = countRow + 1; row <= countRow + Integer.parseInt(rows[countRow]); row++) {
            if (hasContent(rows, row)) {
                labels.add(rows[row].split("=")[1]);
            }
        }
        return labels;
    }

    private static boolean hasContent(String[] rows, int row) {
        String[] cells = rows[row].split("=");
        if (cells.length < 3) {
            return new File(RESOURCES + cells[0] + ".png").exists();
        }
        int countRow = Integer.parseInt(cells[2]) - 1;
        for (int child = countRow + 1; child <= countRow + Integer.parseInt(rows[countRow]); child++) {
            if (hasContent(rows, child)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startReachesGrid() throws Exception {
        GameEngine game = Emulator.start();
        // the first splash faded in and its bar grew; the second one blinks its message and waits
        Emulator.waitFor(() -> game.splashMessage != null);
        assertEquals(game.screenWidth, game.progressWidth);
        assertEquals(game.texts[6][0], game.splashMessage);
        Emulator.waitFor(() -> game.blinkCounter > 2);
        Emulator.waitFor(() -> game.blinkCounter <= 2);
        assertTrue(game.fadeAlpha <= 0);
        assertNotNull(game.splashMessage);
        assertNull(game.gridMenu);

        Emulator.tap(game, '5');
        int[] seen = {-1, 0};
        Emulator.waitFor(() -> {
            seen[0] = Math.max(seen[0], game.loadingProgress);
            if (game.gridMenu != null) {
                seen[1] = Math.min(seen[1], game.gridMenu.labelOffset);
            }
            return game.gridMenu != null && game.loadingProgress < 0;
        });
        assertNull(game.splashMessage);
        assertEquals("the loading bar fills", game.loadingSteps, seen[0]);
        assertEquals(0, game.sceneState);
        ItemListScreen grid = game.gridMenu;
        assertEquals(entries(null), Arrays.asList(grid.labels));
        for (byte item : grid.itemIndices) {
            assertNotNull("icon of item " + item, game.images[item]);
        }
        // the selected item's label slides in from the side until it rests at 0
        assertTrue(seen[1] < 0);
        Emulator.waitFor(() -> grid.labelOffset == 0);
        assertEquals(entries(null).get(0), grid.labels[grid.selected]);
    }
}
