/*
 * Sends one text through the Texts menus and checks that History lists it. While History is empty,
 * its only row is texts[3][0], and two presses of 5 on that row open nothing. The send goes
 * through a phone-book contact and Send now, and the outbox must hold exactly one line afterwards.
 * The History entry is then matched piece by piece against the texts[11] strings. The clock is
 * read before and after the send, so a change of day or hour in between still passes.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** History: a placeholder row while empty, then the sent text with number, name, date and time. */
public class HistoryTest {
    @Test
    public void history() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        MenuDriver.openGridItem(game, "History");
        final ScrollableMenu empty = game.listMenu;
        assertArrayEquals(new String[] {game.texts[3][0]}, empty.items);
        // The placeholder row must change nothing: the same list object, no detail, level 1 and no
        // form.
        Emulator.keys(game, "55");
        Emulator.pause(600);
        assertSame(empty, game.listMenu);
        assertFalse(empty.detailOpen);
        assertEquals(1, game.menuLevel);
        assertEquals(0, game.formMode);
        MenuDriver.toGrid(game);

        MenuDriver.openGridItem(game, "Texts");
        MenuDriver.openEntry(game, "Love notes");
        String text = game.listMenu.items[0];
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return game.listMenu.detailOpen;
            }
        });
        MenuDriver.openEntry(game, text);
        MenuDriver.openEntry(game, "Send");
        MenuDriver.openEntry(game, "Add a recipient");
        MenuDriver.openEntry(game, "From phone book");
        // A contact row reads as name, texts[0][0], number; it is split at that separator below to
        // rebuild the expected first line of the entry.
        String contact = game.listMenu.items[0];
        MenuDriver.openEntry(game, contact);
        MenuDriver.selectRow(game, "Send now");
        // The times on both sides of the send bound the time that the program stamps on the entry.
        Calendar before = Calendar.getInstance();
        MenuDriver.ask(game, '5');
        MenuDriver.answer(game, '5');
        MenuDriver.answer(game, '5');
        Calendar after = Calendar.getInstance();
        assertEquals(1, Emulator.outbox().size());

        MenuDriver.toGrid(game);
        MenuDriver.openGridItem(game, "History");
        String[] items = game.listMenu.items;
        assertEquals(1, items.length);
        String entry = items[0];
        String name = contact.substring(0, contact.indexOf(game.texts[0][0]));
        String number = contact.substring(contact.indexOf(game.texts[0][0]) + game.texts[0][0].length());
        assertTrue(entry, entry.startsWith(name + game.texts[11][2] + number + game.texts[11][3] + "\r"));
        assertTrue(entry, entry.endsWith("\r" + text + game.texts[11][8]));
        assertTrue(entry, entry.contains(date(game, before)) || entry.contains(date(game, after)));
        assertTrue(entry, entry.contains("\r" + before.get(Calendar.HOUR_OF_DAY) + game.texts[11][6])
                || entry.contains("\r" + after.get(Calendar.HOUR_OF_DAY) + game.texts[11][6]));
    }

    /**
     * Builds the date line as year, month and day joined by texts[11][4] and ending in
     * texts[11][5]; Calendar months count from 0, hence the + 1. The \r on both sides makes it
     * match only a whole line of the entry.
     */
    private static String date(GameEngine game, Calendar time) {
        String separator = game.texts[11][4];
        return "\r" + time.get(Calendar.YEAR) + separator + (time.get(Calendar.MONTH) + 1) + separator
                + time.get(Calendar.DAY_OF_MONTH) + game.texts[11][5] + "\r";
    }
}
