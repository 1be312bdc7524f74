/*
 * Walks through the Settings rows: row 31 turns item images off, row 34 clears the stored history,
 * saved entries and menu selections, and row 32 opens the site and ends the app. A message
 * listener records what the emulator reports, and that record is matched against the SiteURL line
 * in app.jad.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Settings: 31 turns item images off, 34 clears the stored data, 32 opens the site and ends. */
public class SettingsTest {
    @Test
    public void settings() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        MenuDriver.openGridItem(game, "Settings");
        MenuDriver.selectRow(game, "31");
        MenuDriver.ask(game, '5');
        // Answering '5' shows dialog 24's first text and turns icons off.
        assertEquals(game.dialogTexts[24][0], MenuDriver.answer(game, '5'));
        assertFalse(game.iconsEnabled);
        MenuDriver.ask(game, '5');
        // Asking again and answering '#' shows the second text, and icons stay off.
        assertEquals(game.dialogTexts[24][1], MenuDriver.answer(game, '#'));
        assertFalse(game.iconsEnabled);
        MenuDriver.toGrid(game);
        MenuDriver.openGridItem(game, "Texts");
        MenuDriver.openEntry(game, "Picture texts");
        // With icons off, no picture-text item begins with "<i".
        for (String item : game.listMenu.items) {
            assertFalse(item, item.startsWith("<i"));
        }

        MenuDriver.seed(game, "Bob", "+15550100456", "Hello");
        MenuDriver.toGrid(game);
        MenuDriver.openGridItem(game, "Settings");
        // Seeding and moving around leave the first selection non-zero, so the check after the
        // clear shows a real reset.
        assertTrue(game.menuSelections[0] != 0);
        MenuDriver.selectRow(game, "34");
        MenuDriver.ask(game, '5');
        assertEquals(game.dialogTexts[28][0], MenuDriver.answer(game, '5'));
        assertEquals(0, game.historyCount);
        assertEquals(0, game.historyNumbers.length);
        assertEquals(0, game.savedCount);
        assertEquals(0, game.savedNumbers.length);
        for (short selection : game.menuSelections) {
            assertEquals(0, selection);
        }
        assertEquals(0, Storage.data[20]);

        final List<String> requests = new ArrayList<String>();
        // The listener is added before row 32 is chosen, so it catches the site request.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(title + " " + text);
            }
        });
        MenuDriver.selectRow(game, "32");
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return !game.running;
            }
        });
        // The app counts as ended only once its thread has stopped and a message has been
        // recorded.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !game.thread.isAlive() && requests.size() > 0;
            }
        });
        String site = null;
        for (String line : Files.readAllLines(Paths.get("app.jad"), StandardCharsets.UTF_8)) {
            if (line.startsWith("SiteURL:")) {
                // substring(8) drops the 8 characters of "SiteURL:".
                site = line.substring(8).trim();
            }
        }
        assertNotNull(site);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith(" " + site));
        // Once the app has ended, the emulator holds no context for it.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(NET_Lizard.instance));
    }
}
