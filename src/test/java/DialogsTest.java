import static org.junit.Assert.*;

import org.junit.Test;

/** Dialogs are modal, long text scrolls with 2/8, and the deal dialog unlocks its accept key. */
public class DialogsTest {

    private static void hold(GameEngine game, char key, long millis) {
        game.keyPressed(key);
        Emulator.pause(millis);
        game.keyReleased(key);
        Emulator.pause(150);
    }

    /** Moves the form selection to the given item with 2/8. */
    private static void moveTo(GameEngine game, int item) throws Exception {
        for (int i = 0; i < 10 && game.listMenu.getSelectedLogicalIndex() != item; i++) {
            Emulator.tap(game, game.listMenu.getSelectedLogicalIndex() < item ? '8' : '2');
        }
        assertEquals(item, game.listMenu.getSelectedLogicalIndex());
    }

    /** Types into the text prompt the form opened and confirms it. */
    private static void type(GameEngine game, String text) throws Exception {
        FormDriver.answerPrompt(game, text);
        Emulator.waitFor(() -> game.textInput == null && game.formMode == 4 && game.loadingProgress < 0);
    }

    private static String words(String... lines) {
        return String.join("", lines).replace(" ", "");
    }

    @Test
    public void dealDialog() throws Exception {
        GameEngine game = Emulator.startToGrid();
        // Texts > Love notes > first text > its detail > form 1 > "Send via service" (form 4)
        Emulator.tap(game, '6');
        for (int level = 1; level <= 2; level++) {
            Emulator.tap(game, '5');
            int reached = level;
            Emulator.waitFor(() -> game.menuLevel == reached && game.listMenu != null && game.loadingProgress < 0);
        }
        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.listMenu.detailOpen);
        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.formMode == 1 && game.listMenu != null && game.loadingProgress < 0);
        moveTo(game, 3);
        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.formMode == 4 && game.loadingProgress < 0);
        moveTo(game, 0);
        Emulator.tap(game, '5');
        Emulator.waitForDialog(game);
        Emulator.tap(game, '5');
        type(game, "AB12");
        assertEquals("AB12", game.serviceCode);
        moveTo(game, 1);
        Emulator.tap(game, '5');
        type(game, "+15550100200");
        assertEquals("+15550100200", game.phoneNumber);
        moveTo(game, 5);
        Emulator.tap(game, '5');
        Emulator.waitForDialog(game);
        assertTrue(game.dealDialog);
        assertEquals(words(game.dealText), words(game.dialogLines));
        assertTrue("the deal text is long", game.dialogLines.length > 5);
        short row = game.listMenu.selectedIndex;

        // 5 is refused while the deal dialog is locked
        assertFalse(game.dialogUnlocked);
        Emulator.tap(game, '5');
        assertEquals(22, game.sceneState);
        assertTrue(game.dealDialog);

        // 8 held scrolls forward at 8 steps a frame, 2 held scrolls back
        int step = Math.max(1, game.font.height() >> 3);
        int before = game.dialogScroll;
        hold(game, '8', 500);
        int after = game.dialogScroll;
        assertTrue(before + " -> " + after, after - before >= 2 * 8 * step);
        hold(game, '2', 300);
        assertTrue(after + " -> " + game.dialogScroll, game.dialogScroll < after);

        // once the text has passed, the arrow runs to the corner and unlocks 5
        game.keyPressed('8');
        Emulator.waitFor(() -> game.dialogUnlocked);
        game.keyReleased('8');
        assertTrue(game.dealDialog);
        // the dialog was modal: the form under it kept its selection
        assertEquals(4, game.formMode);
        assertEquals(row, game.listMenu.selectedIndex);
        Emulator.tap(game, '5');
        Emulator.waitFor(() -> game.sceneState == 22 && !game.dealDialog
                && words(game.dialogLines).equals(words(game.dialogTexts[16][0])));
    }
}
