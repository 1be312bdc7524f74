/*
 * Shares one engine, started to the grid, across the class and calls its private history,
 * saved-number and save/load methods through reflection. History keeps the newest seven sends,
 * newest first, with long names and texts shortened. A number already saved is refused. Settings
 * written by saveState into Storage.data come back through loadState after a reset. Data whose
 * counts run past the buffer makes loadState clear everything.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: history order and limit, the saveState/loadState round trip and its reset on bad data. */
public class SaveStateRulesTest {
    private static GameEngine game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startToGrid();
    }

    @Test
    public void historyAndSavedState() throws Exception {
        // resetAll starts from empty history and saved numbers, whatever the shared engine held
        // before.
        game.resetAll();
        // Nine sends go into a history that keeps seven, so the two oldest, recipients 0 and 1,
        // drop out.
        int sends = 9;
        game.recipientNumbers = new String[sends];
        game.recipientNames = new String[sends];
        for (int i = 0; i < sends; i++) {
            game.recipientNumbers[i] = "+1555010000" + i;
            game.recipientNames[i] = i == 0 ? "A name of more than twenty letters" : "Name " + i;
        }
        game.messageText = "A text longer than twenty-nine characters";
        for (int i = 0; i < sends; i++) {
            call(game, "addHistoryEntry", new Class[] {int.class, int.class}, 1, i);
        }
        assertEquals(7, game.historyCount);
        for (int i = 0; i < 7; i++) {
            // Newest first: entry i holds recipient 8 - i, so entry 0 is recipient 8 and entry 6
            // is recipient 2.
            assertEquals(game.recipientNumbers[sends - 1 - i], game.historyNumbers[i]);
            assertEquals(game.recipientNames[sends - 1 - i], game.historyNames[i]);
            // Texts are stored cut to their first 29 characters.
            assertEquals(game.messageText.substring(0, 29), game.historyTexts[i]);
        }
        assertTrue(game.buildHistoryList()[0].startsWith(game.historyNames[0]));
        assertTrue(game.buildHistoryList()[6].contains(game.recipientNumbers[2]));
        // Adding recipient 0 again stores its long name as its first twenty characters followed by
        // "...".
        call(game, "addHistoryEntry", new Class[] {int.class, int.class}, 1, 0);
        assertEquals("A name of more than " + "...", game.historyNames[0]);

        Class<?>[] strings = {String.class, String.class};
        // addSavedNumber answers true when it adds the number and false for a number already
        // saved, even under a new name.
        assertEquals(true, call(game, "addSavedNumber", strings, "+15550100123", "Alice"));
        assertEquals(false, call(game, "addSavedNumber", strings, "+15550100123", "Alice again"));
        game.tariffIndex = 1;
        game.iconsEnabled = false;
        game.menuSelections[1] = 2;
        String[] history = game.buildHistoryList();
        call(game, "saveState", new Class[] {boolean.class}, false);
        // A save leaves 31 in byte 20, and the reset on bad data below leaves 0 there.
        assertEquals(31, Storage.data[20]);
        // The saved bytes are copied so the same data can be loaded again after the engine and
        // Storage.data change.
        byte[] saved = Storage.data.clone();

        game.resetAll();
        // These settings are set opposite to the saved ones, so only loadState can bring the saved
        // values back.
        game.tariffIndex = 0;
        game.iconsEnabled = true;
        System.arraycopy(saved, 0, Storage.data, 0, saved.length);
        call(game, "loadState", new Class[0]);
        assertArrayEquals(history, game.buildHistoryList());
        assertArrayEquals(new String[] {"+15550100123"}, game.savedNumbers);
        assertArrayEquals(new String[] {"Alice"}, game.savedNames);
        assertEquals(1, game.tariffIndex);
        assertFalse(game.iconsEnabled);
        assertEquals(2, game.menuSelections[1]);

        // With historyTitles cut to one entry, the save and load end with no history, but the
        // saved numbers still come back.
        game.historyTitles = new String[1];
        call(game, "saveState", new Class[] {boolean.class}, false);
        call(game, "loadState", new Class[0]);
        assertEquals(0, game.historyCount);
        assertArrayEquals(new String[] {"+15550100123"}, game.savedNumbers);

        System.arraycopy(saved, 0, Storage.data, 0, saved.length);
        Storage.data[34] = 0x7f; // the menuPath count now runs past the buffer
        // Loading the damaged data resets the engine: the marker byte becomes 0 and history, saved
        // numbers and menu selections are emptied.
        call(game, "loadState", new Class[0]);
        assertEquals(0, Storage.data[20]);
        assertEquals(0, game.historyCount);
        assertEquals(0, game.savedCount);
        assertEquals(0, game.savedNumbers.length);
        assertEquals(0, game.menuSelections[1]);
    }

    /**
     * Looks up a declared, possibly private method by its exact parameter types and invokes it.
     * Primitive arguments arrive boxed, so addSavedNumber's result compares with a Boolean.
     */
    private static Object call(GameEngine game, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameEngine.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(game, args);
    }
}
