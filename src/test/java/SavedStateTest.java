import static org.junit.Assert.*;

import org.junit.Test;

public class SavedStateTest {
    @Test
    public void restart() throws Exception {
        GameEngine game = Emulator.startToGrid();
        Emulator.tap(game, '6');
        Emulator.tap(game, '6');
        System.out.println("sel " + game.gridMenu.selected);
        Emulator.tap(game, '5');
        Emulator.pause(1000);
        System.out.println("level " + game.menuLevel + " scene " + game.sceneState);
        Emulator.tap(game, '#');
        Emulator.pause(1000);
        System.out.println("level " + game.menuLevel + " scene " + game.sceneState + " sel " + game.gridMenu.selected);
        Emulator.tap(game, '#');
        Emulator.pause(1000);
        Emulator.tap(game, '5');
        Emulator.pause(3000);
        System.out.println("running " + game.running);
        GameEngine again = Emulator.startToGrid();
        System.out.println("again " + (again != game) + " sel " + again.gridMenu.selected + " " + again.restoredState);
    }
}
