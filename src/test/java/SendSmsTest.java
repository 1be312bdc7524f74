/*
 * One run through the compose form: it edits the text through the prompt, turns translit on and
 * off, and adds a typed number and two phone-book contacts. It then removes one recipient, sends,
 * and checks the dialogs, the outbox, history and saved numbers. A second send fails after two
 * messages, and only the unsent recipient may stay in the list. Finally ContactLoader must return
 * null when pim.contacts names a missing file. Expected phone-book rows are rebuilt from
 * contacts.txt.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Sending a text by SMS, from a text's detail through the compose, recipients and phone book forms. */
public class SendSmsTest {
    @Test
    public void sendsTheTextToEveryRecipient() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        FormDriver.openCompose(game);
        // The compose form starts with the first line of love.png, normalized by DataCodec and
        // shown at the end of row 0.
        String first = Storage.resources.readText("love.png").split("\r\n")[0];
        assertEquals(DataCodec.normalize(first), game.messageText);
        assertTrue(game.listMenu.items[0].endsWith(game.messageText));

        // "edit" opens the prompt with the text; OK puts the typed text in the form
        FormDriver.choose(game, 0, () -> game.textInput != null);
        // The prompt opens filled with the current text.
        assertEquals(game.messageText, game.textInput.getString());
        String typed = "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440";
        FormDriver.answerPrompt(game, typed);
        Emulator.waitFor(FormDriver.form(game, 1));
        assertEquals(typed, game.messageText);
        assertTrue(game.listMenu.items[0].endsWith(typed));

        // translit on shows the converted text, off brings the typed one back; it stays on for the send
        String latin = Prompt.convertText(typed);
        // convertText must change the typed text, or the translit toggles below could pass without
        // switching anything.
        assertFalse(latin.equals(typed));
        // Row 1 toggles unicodeMode. Each toggle waits until both the mode and row 0 show the
        // matching version of the text.
        FormDriver.choose(game, 1, () -> game.unicodeMode && game.listMenu.items[0].endsWith(latin));
        assertEquals(latin, game.messageText);
        FormDriver.choose(game, 1, () -> !game.unicodeMode && game.listMenu.items[0].endsWith(typed));
        assertEquals(typed, game.messageText);
        // A third toggle leaves translit on, so the converted text is what gets sent.
        FormDriver.choose(game, 1, () -> game.unicodeMode && game.listMenu.items[0].endsWith(latin));

        // recipients: a typed number, then two contacts from the phone book
        FormDriver.choose(game, 2, FormDriver.form(game, 3));
        // With no recipients yet, row 2 of form 3 shows texts[3][0]. Row 1 leads to form 5, whose
        // row 0 opens a number prompt in mode 1.
        assertEquals(game.texts[3][0], game.listMenu.items[2]);
        FormDriver.choose(game, 1, FormDriver.form(game, 5));
        FormDriver.choose(game, 0, () -> game.textInput != null && game.textInput.mode == 1);
        FormDriver.answerPrompt(game, "+15550100999");
        Emulator.waitFor(FormDriver.form(game, 3));
        assertEquals(Arrays.asList("+15550100999"), Arrays.asList(game.recipientNumbers));

        List<String> book = contacts(game);
        // Contacts are added in the order 1 then 0, yet alice comes first, then bob, then the
        // typed number: each new recipient goes to the front.
        for (int contact = 1; contact >= 0; contact--) {
            FormDriver.choose(game, 1, FormDriver.form(game, 5));
            FormDriver.choose(game, 1, FormDriver.form(game, 6));
            assertEquals(book, Arrays.asList(game.listMenu.items));
            FormDriver.choose(game, contact, FormDriver.form(game, 3));
        }
        // Splitting a phone-book row at the separator texts[0][0] leaves the number at index 1.
        String[] alice = book.get(0).split(game.texts[0][0]);
        String[] bob = book.get(1).split(game.texts[0][0]);
        assertEquals(Arrays.asList(alice[1], bob[1], "+15550100999"), Arrays.asList(game.recipientNumbers));
        // Once recipients exist, form rows 2 to 4 list them in recipient order.
        assertEquals(Arrays.asList(book.get(0), book.get(1), "+15550100999"),
                Arrays.asList(game.listMenu.items).subList(2, 5));

        // remove the typed number (dialog 26)
        FormDriver.choose(game, 4, FormDriver.dialog(game));
        // Row 4, the typed number, opens dialog 26, and 5 confirms its removal and returns to form
        // 3.
        assertEquals(FormDriver.dialogText(game), DataCodec.normalize(game.dialogTexts[26][0]));
        MenuDriver.press(game, '5', FormDriver.form(game, 3));
        assertEquals(Arrays.asList(alice[1], bob[1]), Arrays.asList(game.recipientNumbers));

        // send: confirm (16), the result (19), one outbox line per recipient
        FormDriver.choose(game, 0, FormDriver.dialog(game));
        assertEquals(FormDriver.dialogText(game), DataCodec.normalize(game.dialogTexts[16][0]));
        MenuDriver.press(game, '5', () -> game.sceneState == 22 && game.successDialog);
        assertEquals(DataCodec.normalize(game.dialogTexts[20][0] + game.dialogTexts[18][1]), FormDriver.dialogText(game));
        MenuDriver.press(game, '5', () -> game.sceneState != 22);
        // Each remaining recipient gets one outbox line with the converted text, in recipient
        // order.
        assertEquals(Arrays.asList("sms://" + alice[1] + "\t" + latin, "sms://" + bob[1] + "\t" + latin),
                Emulator.outbox());
        // History and saved numbers list the most recent send first, so bob, sent last, comes
        // before alice.
        assertEquals(Arrays.asList(bob[1], alice[1]), Arrays.asList(game.historyNumbers));
        assertEquals(Arrays.asList(latin, latin), Arrays.asList(game.historyTexts));
        assertEquals(Arrays.asList(bob[1], alice[1]), Arrays.asList(game.savedNumbers));

        // partial delivery: the radio fails after two messages; the two sent leave the list, the failed one stays
        MenuDriver.toGrid(game);
        FormDriver.openCompose(game);
        String[] three = {"+15550100001", "+15550100002", "+15550100003"};
        // The three numbers with empty names are set directly, and row 2 then opens the recipients
        // form showing them.
        game.recipientNumbers = three.clone();
        game.recipientNames = new String[] {"", "", ""};
        FormDriver.choose(game, 2, FormDriver.form(game, 3));
        final PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            private int sent;

            public void println(String line) {
                super.println(line);
                if (line.startsWith("sms://") && ++sent == 2) {
                    System.setProperty("sms.outbox", new File(Emulator.HOME, "missing/outbox.txt").getPath());
                }
            }
        });
        try {
            FormDriver.choose(game, 0, FormDriver.dialog(game));
            for (int dialog = 0; dialog < 4; dialog++) { // 16, sent (19), failed (19), 29
                MenuDriver.answer(game, '5');
            }
        } finally {
            // Both System.out and the outbox path are restored even if a dialog wait fails.
            System.setOut(out);
            System.setProperty("sms.outbox", Emulator.OUTBOX.getPath());
        }
        // Only the recipient whose send failed is left in the list.
        assertEquals(Arrays.asList(three[2]), Arrays.asList(game.recipientNumbers));
        // The two successful sends follow the first run's two lines, and the failed third adds no
        // line.
        assertEquals(Arrays.asList("sms://" + three[0] + "\t" + game.messageText, "sms://" + three[1] + "\t"
                + game.messageText), Emulator.outbox().subList(2, 4));

        // without a phone book the loader answers null, as for no contacts
        System.setProperty("pim.contacts", new File(Emulator.HOME, "missing.txt").getPath());
        try {
            assertNull(new ContactLoader(game).loadContacts());
        } finally {
            // Restores the relative path, the same file that contacts reads.
            System.setProperty("pim.contacts", "contacts.txt");
        }
    }

    /** The phone book rows the data implies: "name" + separator + "number" per contacts.txt line, sorted. */
    private static List<String> contacts(GameEngine game) throws Exception {
        // Each contacts.txt line splits at '=' into a name and a number, joined with texts[0][0]
        // to match the phone book's row text.
        List<String> rows = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("contacts.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] cells = line.split("=");
            rows.add(cells[0] + game.texts[0][0] + cells[1]);
        }
        in.close();
        // Rows are sorted as strings, and the phone-book form must list them in this order.
        Collections.sort(rows);
        return rows;
    }
}
