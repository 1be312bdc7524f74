import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Rules of sending: checkField, validateField and validateForm reject bad codes, numbers and texts with their dialogs. */
public class FieldRulesTest {
    private GameEngine game;

    @Test
    public void badFieldsRaiseTheirDialogs() throws Exception {
        game = Emulator.startToGrid();
        FormDriver.openCompose(game);
        FormDriver.choose(game, 2, FormDriver.form(game, 3));
        // no recipients: 14, then "cancelled" (31)
        FormDriver.choose(game, 0, FormDriver.dialog(game));
        answer(14, "", '5');
        answer(31, "", '5');
        MenuDriver.press(game, '#', FormDriver.form(game, 1));
        FormDriver.choose(game, 3, FormDriver.form(game, 4));

        // service code (prompt 3 after dialog 25); 5 on a retry dialog goes back to the prompt
        FormDriver.choose(game, 0, FormDriver.dialog(game));
        MenuDriver.press(game, '5', () -> game.textInput != null && game.textInput.mode == 3);
        String[] seven = game.dialogTexts[7];
        prompt("AB#1", 9, "", '5');
        prompt("A-B.", 7, seven[1] + seven[3] + seven[4] + "-" + seven[4] + seven[5] + seven[4] + "." + seven[4], '5');
        prompt("12345", 10, "", '#'); // # keeps the code
        Emulator.waitFor(FormDriver.form(game, 4));
        assertEquals("12345", game.serviceCode);

        // number (prompt 5): must start with +
        FormDriver.choose(game, 1, () -> game.textInput != null && game.textInput.mode == 5);
        prompt("15550100200", 8, game.dialogTexts[8][0] + game.tariffs[game.tariffIndex][2], '5');
        FormDriver.answerPrompt(game, "+15550100200");
        Emulator.waitFor(FormDriver.form(game, 4));

        // text (prompt 6): over 35 chars shows 2, then the retry dialog 3
        FormDriver.choose(game, 2, () -> game.textInput != null && game.textInput.mode == 6);
        FormDriver.answerPrompt(game, "This text is longer than thirty-five characters");
        answer(2, "", '5');
        answer(3, game.dialogTexts[3][0] + "\r" + game.dialogTexts[22][0], '5');
        FormDriver.answerPrompt(game, "");
        Emulator.waitFor(FormDriver.form(game, 4));

        // send checks the form: empty text (15), then the kept code (10), each followed by 31
        FormDriver.choose(game, 5, FormDriver.dialog(game));
        answer(15, "", '5');
        answer(31, "", '5');
        FormDriver.choose(game, 2, () -> game.textInput != null && game.textInput.mode == 6);
        FormDriver.answerPrompt(game, "Hello");
        Emulator.waitFor(FormDriver.form(game, 4));
        FormDriver.choose(game, 5, FormDriver.dialog(game));
        answer(10, "", '5');
        answer(31, "", '5');
        Emulator.waitFor(FormDriver.form(game, 4));
        assertTrue(Emulator.outbox().isEmpty());
    }

    /** Types `text` into the prompt, expects retry dialog `id` (its text + the "change it?" line) and answers it. */
    private void prompt(String text, int id, String message, char key) throws Exception {
        FormDriver.answerPrompt(game, text);
        Emulator.waitFor(FormDriver.dialog(game));
        answer(id, (message.isEmpty() ? game.dialogTexts[id][0] : message) + "\r" + game.dialogTexts[22][0], key);
    }

    /** Expects dialog `id` on the canvas with `message` (empty: its own text) and answers it with `key`. */
    private void answer(int id, String message, char key) throws Exception {
        String expected = DataCodec.normalize(message.isEmpty() ? game.dialogTexts[id][0] : message);
        assertEquals("dialog " + id, expected, FormDriver.dialogText(game));
        assertSame("dialog " + id + " on the canvas", game, Display.getDisplay(NET_Lizard.instance).getCurrent());
        MenuDriver.press(game, key, () -> game.sceneState != 22 || !expected.equals(FormDriver.shownText(game)));
    }
}
