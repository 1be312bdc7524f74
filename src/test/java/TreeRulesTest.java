import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the start, the grid and the lists rest on: parseTree reading tree.png, and hasMenuContent deciding what is listed. */
public class TreeRulesTest {
    private static GameEngine game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startToGrid();
    }

    private static String[][] parse(String source) throws Exception {
        Method parseTree = GameEngine.class.getDeclaredMethod("parseTree", String.class, boolean.class);
        parseTree.setAccessible(true);
        return (String[][]) parseTree.invoke(game, source, false);
    }

    @Test
    public void parseTreeRows() throws Exception {
        // rows end with CR LF and '=' separates cells
        assertArrayEquals(new String[][] {{"4"}, {"full", "Full version"}, {"txt", "Texts", "6"}},
                parse("4\r\nfull=Full version\r\ntxt=Texts=6"));
        // empty cells collapse, so later cells move up
        assertArrayEquals(new String[][] {{"a", "b"}, {"c"}}, parse("a==b\r\n=c="));
        // a row holds at most 4 cells; the rest becomes a row of its own
        assertArrayEquals(new String[][] {{"a", "b", "c", "d"}, {"e"}, {"f"}}, parse("a=b=c=d=e\r\nf"));
        // at most 200 rows are read
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 250; i++) {
            rows.append("r").append(i).append("\r\n");
        }
        String[][] tree = parse(rows.toString());
        assertEquals(200, tree.length);
        assertArrayEquals(new String[] {"r199"}, tree[199]);
    }

    @Test
    public void menuContentRules() throws Exception {
        String[][] shipped = game.menuTree;
        try {
            game.menuTree = parse("6\r\nlove=Has file\r\nnofile=No file\r\ni01=Image\r\ngrp=Group=8\r\n"
                    + "none=Empty=11\r\npic=Images=13\r\n2\r\nnofile=x\r\nlove=y\r\n1\r\nnofile=z\r\n1\r\ni01=w");
            assertTrue("leaf with its file", game.hasMenuContent(1));
            assertFalse("leaf without a file", game.hasMenuContent(2));
            assertTrue("'i' leaf, icons on", game.hasMenuContent(3));
            assertTrue("folder with one listed child", game.hasMenuContent(4));
            assertFalse("folder without listed children", game.hasMenuContent(5));
            assertTrue("folder of an 'i' leaf, icons on", game.hasMenuContent(6));
            game.iconsEnabled = false;
            assertFalse("'i' leaf, icons off", game.hasMenuContent(3));
            assertFalse("folder of an 'i' leaf, icons off", game.hasMenuContent(6));
            assertTrue("other leaf, icons off", game.hasMenuContent(1));
        } finally {
            game.iconsEnabled = true;
            game.menuTree = shipped;
        }
    }
}
