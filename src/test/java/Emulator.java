import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator (record store in files under a home of
 * this JVM's own, so a second start in the same JVM finds the saved state) and drives its canvas.
 */
final class Emulator {
    static final File HOME = new File("target/home/" + System.nanoTime());
    static final File OUTBOX = new File(HOME, "outbox.txt");

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts NET_Lizard as the host does and returns its canvas once it is shown. */
    static GameEngine start() throws Exception {
        final NET_Lizard previous = NET_Lizard.instance;
        HOME.mkdirs();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        System.setProperty("sms.outbox", OUTBOX.getPath());
        System.setProperty("pim.contacts", "contacts.txt");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
                    "app.jad", "NET_Lizard"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                // Display.getDisplay is only asked once the MIDlet made its own, as two threads asking
                // at once can each make one.
                return NET_Lizard.instance != previous
                        && MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess() != null
                        && Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof GameEngine;
            }
        });
        return (GameEngine) Display.getDisplay(NET_Lizard.instance).getCurrent();
    }

    /** Starts the MIDlet and passes the splash screens (5) until the top-level grid is up. */
    static GameEngine startToGrid() throws Exception {
        final GameEngine game = start();
        waitFor(new Condition() {
            public boolean holds() {
                if (game.gridMenu != null && game.sceneState == 0) {
                    return true;
                }
                press(game, '5');
                return false;
            }
        });
        pause(400);
        return game;
    }

    /** Once the program takes keys (no loading, no press counting down), a short press of a key. */
    static void tap(final GameEngine game, int key) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game.loadingProgress < 0 && game.keyCooldown <= 0 && game.selectPress <= 0
                        && game.backPress <= 0;
            }
        });
        press(game, key);
    }

    /** A short press and release of a key, as the device sends it, then time for one step. */
    static void press(GameEngine game, int key) {
        game.keyPressed(key);
        pause(40);
        game.keyReleased(key);
        pause(400);
    }

    /** Taps the keys one after another. */
    static void keys(GameEngine game, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            tap(game, keys.charAt(i));
        }
    }

    /** Waits until the game thread shows a dialog (sceneState 22) and it takes keys. */
    static void waitForDialog(final GameEngine game) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game.sceneState == 22;
            }
        });
        pause(800);
    }

    /** The lines the SMS stand-in wrote: address, a tab, the text. */
    static List<String> outbox() throws Exception {
        List<String> lines = new ArrayList<String>();
        if (!OUTBOX.exists()) {
            return lines;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(OUTBOX), "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            lines.add(line);
        }
        reader.close();
        return lines;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the program");
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
