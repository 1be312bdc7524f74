/*
 * Drives one send from the top-level grid through form 4, entering a code, a phone number and a
 * tariff, then checks the single line written to the outbox and the history it leaves. Every step
 * waits on a GameEngine condition before asserting, so the fields it reads belong to the screen
 * just reached. The outbox line is rebuilt here from the tariff numbers table, the chosen tariff
 * index and the message text captured at the start.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Sending through the service: form 4 (code, number, tariff from form 12), confirms 17 and 16, tariff numbers table. */
public class ServiceSendTest {
    @Test
    public void sendsCodeNumberAndTextToTheTariffNumber() throws Exception {
        final GameEngine game = Emulator.startToGrid();
        FormDriver.openCompose(game);
        // The text is captured now because the expected message body at the end is built from it.
        String text = game.messageText;
        FormDriver.choose(game, 3, FormDriver.form(game, 4));

        // code: dialog 25 first (5 = letters allowed), then the prompt (mode 3)
        FormDriver.choose(game, 0, FormDriver.dialog(game));
        // normalize is applied only to the expected side, and dialog 25's two parts are joined
        // with a space.
        assertEquals(DataCodec.normalize(game.dialogTexts[25][0] + " " + game.dialogTexts[25][1]),
                FormDriver.dialogText(game));
        MenuDriver.press(game, '5', () -> game.textInput != null && game.textInput.mode == 3);
        FormDriver.answerPrompt(game, "Love7");
        Emulator.waitFor(FormDriver.form(game, 4));
        assertEquals("Love7", game.serviceCode);

        // number (mode 5), starting with +
        FormDriver.choose(game, 1, () -> game.textInput != null && game.textInput.mode == 5);
        FormDriver.answerPrompt(game, "+15550100200");
        Emulator.waitFor(FormDriver.form(game, 4));
        assertEquals("+15550100200", game.phoneNumber);

        // tariff: form 12 lists tc.png's labels; the last one is chosen
        FormDriver.choose(game, 4, FormDriver.form(game, 12));
        // The labels in form 12 must be column 0 of each tariff row, in the same order.
        String[] labels = new String[game.tariffs.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = game.tariffs[i][0];
        }
        assertEquals(Arrays.asList(labels), Arrays.asList(game.listMenu.items));
        // The chosen index is used again later as the column of the number row that gives the
        // destination.
        final int last = labels.length - 1;
        FormDriver.choose(game, last, FormDriver.form(game, 4));
        assertEquals(last, game.tariffIndex);

        // send: the deal dialog (17) accepts 5 only after its arrow, then 16, then the result (19)
        FormDriver.choose(game, 5, () -> game.sceneState == 22 && game.dealDialog);
        assertEquals("deal", game.dialogTexts[17][0]);
        assertEquals(DataCodec.normalize(game.dealText), FormDriver.dialogText(game));
        Emulator.tap(game, '5');
        // The tap was ignored, so the deal dialog is still showing.
        assertTrue("5 is locked until the arrow is done", game.sceneState == 22 && game.dealDialog);
        game.keyPressed('8'); // held, the text scrolls faster and the arrow sets off sooner
        Emulator.waitFor(() -> game.dialogUnlocked && !game.dialogReset);
        game.keyReleased('8');
        MenuDriver.press(game, '5', () -> game.sceneState == 22 && !game.dealDialog);
        assertEquals(DataCodec.normalize(game.dialogTexts[16][0]), FormDriver.dialogText(game));
        MenuDriver.press(game, '5', () -> game.sceneState == 22 && game.successDialog);
        // Unlike dialog 25, these two parts are joined with no space between them.
        assertEquals(DataCodec.normalize(game.dialogTexts[20][0] + game.dialogTexts[18][0]), FormDriver.dialogText(game));
        MenuDriver.press(game, '5', () -> game.sceneState != 22);

        String[][] numbers = Storage.resources.readTable(game.texts[5][0]);
        String prefix = numbers[1][0];
        // The body is the prefix, a '#' unless the prefix is exactly 6 characters long, then
        // code#number#text with the number's '+' removed; with a 4-character prefix P it reads
        // P#Love7#15550100200#text.
        String body = prefix + (prefix.length() == 6 ? "" : "#") + "Love7#15550100200#" + text;
        // Exactly one outbox line is expected: the number in row 0 at the chosen tariff's column,
        // a tab, then the body.
        assertEquals(Arrays.asList("sms://" + numbers[0][last] + "\t" + body), Emulator.outbox());
        assertEquals(Arrays.asList("+15550100200"), Arrays.asList(game.historyNumbers));
        assertEquals(Arrays.asList("Love7"), Arrays.asList(game.historyTitles));
    }
}
