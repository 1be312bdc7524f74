import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Test helper for the send forms: moves through menus and forms with keys and answers the text prompt. */
final class FormDriver {
    private FormDriver() {
    }

    /** From the grid: Texts > Love notes > 5 on the first text > 5, the compose form (form 1). */
    static void openCompose(final GameEngine game) throws Exception {
        MenuDriver.press(game, '6', () -> game.gridMenu != null && game.gridMenu.selected == 1);
        MenuDriver.press(game, '5', () -> game.menuLevel == 1 && game.listMenu != null && game.sceneState == 1);
        MenuDriver.press(game, '5', () -> game.menuLevel == 2 && game.listMenu != null && !game.listMenu.compact);
        MenuDriver.press(game, '5', () -> game.listMenu.detailOpen);
        MenuDriver.press(game, '5', form(game, 1));
    }

    /** Moves the form selection with 8/2 to logical item `item`. */
    static void toItem(GameEngine game, int item) throws Exception {
        for (int i = 0; i < 20 && game.listMenu.getSelectedLogicalIndex() != item; i++) {
            Emulator.tap(game, game.listMenu.getSelectedLogicalIndex() < item ? '8' : '2');
        }
        assertEquals(item, game.listMenu.getSelectedLogicalIndex());
    }

    /** Moves to `item` of the current form and selects it, waiting until `done` holds. */
    static void choose(GameEngine game, int item, Emulator.Condition done) throws Exception {
        toItem(game, item);
        MenuDriver.press(game, '5', done);
    }

    /** Condition: the form `mode` is shown. */
    static Emulator.Condition form(final GameEngine game, final int mode) {
        final String title = Storage.resources.readTable("tms.png")[0][(mode == 12 ? 7 : mode) - 1];
        return () -> game.formMode == mode && game.sceneState == 1 && game.textInput == null && game.listMenu != null
                && title.equals(game.listMenu.title);
    }

    /** Condition: a dialog is up (the game thread waits in showDialog). */
    static Emulator.Condition dialog(final GameEngine game) {
        return () -> game.sceneState == 22;
    }

    /** Waits until the dialog takes keys and returns its text as shown, lines joined and spaces collapsed. */
    static String dialogText(GameEngine game) throws Exception {
        Emulator.waitForDialog(game);
        return shownText(game);
    }

    /** The text of the dialog last shown, lines joined and spaces collapsed. */
    static String shownText(GameEngine game) {
        return DataCodec.normalize(String.join(" ", game.dialogLines));
    }

    /**
     * Waits for the text prompt on the display, types `text` into it and fires its OK command (the one the
     * device shows, taken from the screen's command list) through the prompt's CommandListener.
     */
    static void answerPrompt(final GameEngine game, String text) throws Exception {
        Emulator.waitFor(() -> game.textInput != null
                && Display.getDisplay(NET_Lizard.instance).getCurrent() == game.textInput);
        Prompt prompt = game.textInput;
        prompt.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(prompt);
        for (int i = 0; i < list.size(); i++) {
            Command command = (Command) list.elementAt(i);
            if (command.getCommandType() == Command.OK) {
                prompt.commandAction(command, prompt);
            }
        }
    }
}
