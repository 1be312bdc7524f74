import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Rules of sending: the form steps of handleFormAction (forward and back) and the recipient list rules. */
public class FormStepsTest {
    private GameEngine game;

    @Test
    public void formStepsAndRecipientRules() throws Exception {
        game = Emulator.startToGrid();
        // the steps hold after the stored data is cleared (settings 34), form 12 included
        MenuDriver.openGridItem(game, "Settings");
        MenuDriver.selectRow(game, "34");
        MenuDriver.ask(game, '5');
        MenuDriver.answer(game, '5');
        MenuDriver.toGrid(game);
        FormDriver.openCompose(game);
        // 1 -> 4 -> 12, back 12 -> 4 -> 1 -> 3
        FormDriver.choose(game, 3, FormDriver.form(game, 4));
        FormDriver.choose(game, 4, FormDriver.form(game, 12));
        MenuDriver.press(game, '#', FormDriver.form(game, 4));
        assertEquals(0, game.tariffIndex);
        MenuDriver.press(game, '#', FormDriver.form(game, 1));
        FormDriver.choose(game, 2, FormDriver.form(game, 3));

        // the empty list row has no action; handleFormAction on it shows dialog 1
        FormDriver.toItem(game, 2);
        Emulator.tap(game, '5');
        Emulator.pause(600);
        assertTrue(game.sceneState != 22 && game.formMode == 3);
        final boolean[] shown = new boolean[1];
        Thread action = new Thread(() -> shown[0] = game.handleFormAction(2, true));
        action.setDaemon(true);
        action.start();
        expect(1, '5');
        action.join(10000);
        assertTrue(shown[0]);

        // a full list (listCapacity) refuses another number with dialog 0
        String[] numbers = new String[game.listCapacity];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = "+1555010" + (1000 + i);
        }
        game.recipientNames = new String[numbers.length];
        game.recipientNumbers = numbers.clone();
        typeNumber("+15550100999", 0);
        assertEquals(Arrays.asList(numbers), Arrays.asList(game.recipientNumbers));
        assertEquals(numbers.length + 2, game.listMenu.items.length);

        // remove the second recipient: # keeps it, 5 removes it (dialog 26)
        FormDriver.choose(game, 3, FormDriver.dialog(game));
        expect(26, '#');
        assertEquals(Arrays.asList(numbers), Arrays.asList(game.recipientNumbers));
        FormDriver.choose(game, 3, FormDriver.dialog(game));
        expect(26, '5');
        List<String> left = Arrays.asList(game.recipientNumbers);
        assertEquals(numbers.length - 1, left.size());
        assertFalse(left.contains(numbers[1]));
        assertEquals(numbers[0], left.get(0));
        assertEquals(numbers[2], left.get(1));

        // a number already in the list: dialog 27; a new one goes first
        typeNumber(numbers[5], 27);
        assertEquals(left, Arrays.asList(game.recipientNumbers));
        typeNumber(numbers[1], -1);
        assertEquals(numbers[1], game.recipientNumbers[0]);
        assertEquals(numbers.length, game.recipientNumbers.length);

        // 3 -> 5 -> 6, back 6 -> 5 -> 3 -> 1 -> 0
        FormDriver.choose(game, 1, FormDriver.form(game, 5));
        FormDriver.choose(game, 1, FormDriver.form(game, 6));
        MenuDriver.press(game, '#', FormDriver.form(game, 5));
        MenuDriver.press(game, '#', FormDriver.form(game, 3));
        MenuDriver.press(game, '#', FormDriver.form(game, 1));
        MenuDriver.press(game, '#', () -> game.formMode == 0 && game.sceneState == 1);
    }

    /** Adds `number` by the typed-number prompt of form 5; `dialog` is the dialog expected, or -1. */
    private void typeNumber(String number, int dialog) throws Exception {
        FormDriver.choose(game, 1, FormDriver.form(game, 5));
        FormDriver.choose(game, 0, () -> game.textInput != null && game.textInput.mode == 1);
        FormDriver.answerPrompt(game, number);
        if (dialog >= 0) {
            Emulator.waitFor(FormDriver.dialog(game));
            expect(dialog, '5');
        }
        Emulator.waitFor(FormDriver.form(game, 3));
    }

    private void expect(int id, char key) throws Exception {
        assertEquals("dialog " + id, DataCodec.normalize(game.dialogTexts[id][0]), FormDriver.dialogText(game));
        MenuDriver.press(game, key, () -> game.sceneState != 22);
    }
}
