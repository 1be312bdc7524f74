/*
 * Checks the info screen of the first grid item against the table read by
 * MenuDriver.resourceLines. The expected intro is built from the table cells. The payment choice
 * is moved to index 1 with 8, checked with 2 and 8, and then confirmed with 5, which must show
 * that option's details. A second 5 must write one SMS to the outbox and close the screen back to
 * level 0. Reopening the screen and leaving with # must send nothing more.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** The info screen: text from the info table, choosing a payment option and sending its SMS. */
public class InfoScreenTest {
    @Test
    public void payForFullVersion() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        String[][] table = cells(MenuDriver.resourceLines("1684368640"));
        MenuDriver.openGridItem(game, game.gridMenu.labels[0]);
        StringBuffer intro = new StringBuffer(table[0][0] + " " + table[0][1] + table[2][3] + " " + table[2][4]);
        for (int i = 4; i < table.length; i++) {
            intro.append(' ').append(table[i][0]);
        }
        assertEquals(MenuDriver.join(new String[] {intro.toString()}), MenuDriver.join(game.infoLines));
        assertTrue(game.choosingPayment);

        // At most 20 presses, so a choice that never reaches index 1 fails at the assert instead
        // of looping on.
        for (int i = 0; i < 20 && game.paymentIndex != 1; i++) {
            // Packs the scroll and the choice into one number, so the wait ends when either
            // changes: scroll 2 with choice 0 gives 200, and an 8 that only scrolls to 3 gives
            // 300.
            final int before = game.infoScroll * 100 + game.paymentIndex;
            MenuDriver.press(game, '8', new Emulator.Condition() {
                public boolean holds() {
                    return game.infoScroll * 100 + game.paymentIndex != before;
                }
            });
        }
        assertEquals(1, game.paymentIndex);
        MenuDriver.press(game, '2', new Emulator.Condition() {
            public boolean holds() {
                return game.paymentIndex == 0;
            }
        });
        MenuDriver.press(game, '8', new Emulator.Condition() {
            public boolean holds() {
                return game.paymentIndex == 1;
            }
        });
        // The intro takes option lines from row 4 on, so row 5 is the second option, the one at
        // payment index 1.
        final String[] option = table[5];
        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() {
                return !game.choosingPayment;
            }
        });
        // option[1] and option[2] are the address and the text that the outbox line below must
        // carry.
        String details = table[0][1] + table[0][2] + option[1] + table[0][3] + option[2] + " " + option[3];
        assertEquals(MenuDriver.join(new String[] {details}), MenuDriver.join(game.infoLines));

        MenuDriver.press(game, '5', new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.outbox().size() > 0;
            }
        });
        List<String> outbox = Emulator.outbox();
        assertEquals(1, outbox.size());
        assertEquals("sms://" + option[1] + "\t" + option[2], outbox.get(0));

        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.infoLines == null && game.menuLevel == 0;
            }
        });
        MenuDriver.openGridItem(game, game.gridMenu.labels[0]);
        assertNotNull(game.infoLines);
        MenuDriver.press(game, '#', new Emulator.Condition() {
            public boolean holds() {
                return game.infoLines == null;
            }
        });
        assertEquals(0, game.menuLevel);
        assertEquals(0, game.sceneState);
        // Leaving with # must not have sent a second SMS.
        assertEquals(1, Emulator.outbox().size());
    }

    /** Rows split on '=' as the program's tables are, empty cells skipped. */
    private static String[][] cells(String[] lines) {
        // A row such as "=a==b" first becomes "=a=b", then "a=b", and splits to [a, b]; split also
        // drops trailing empty cells.
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = lines[i].replaceAll("=+", "=").replaceAll("^=", "").split("=");
        }
        return rows;
    }
}
