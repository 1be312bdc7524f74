import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The text input screen shown over the canvas. Modes: 1 recipient number, 2 sender name, 3
 * service code (`enabled` allows letters, otherwise digits only), 4, 6 and 7 message text, 5
 * service number. The command listener only records OK or Cancel; refresh(), called by the game
 * thread each frame while sceneState is 21, checks the text and hands it back, so every dialog
 * runs on the game thread. The commands are labelled texts[1][5] (OK) and texts[1][1] (back).
 */
public final class Prompt extends TextBox implements CommandListener {
    byte mode;
    private final GameEngine engine;
    private final String startText;
    private final boolean unicode;
    private final short returnScene;
    private final Command okCommand;
    private final Command cancelCommand;
    private Command chosen;

    Prompt(String title, GameEngine engine, int mode, String text, boolean enabled) {
        super(title, null, Math.max(text.length(), mode == 4 || mode == 6 || mode == 7 ? 1000 : 20),
                mode == 1 || mode == 5 ? TextField.PHONENUMBER : mode == 3 && !enabled ? TextField.NUMERIC
                : TextField.ANY);
        this.engine = engine;
        this.mode = (byte) mode;
        // A code typed earlier with letters cannot start a digits-only box.
        if (mode == 3 && !enabled) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                    text = "";
                    break;
                }
            }
        }
        startText = text;
        setString(text);
        unicode = engine.unicodeMode;
        // The scene the prompt was opened from; showInput switches to 21 after this.
        returnScene = engine.sceneState;
        okCommand = new Command(engine.texts[1][5], Command.OK, 1);
        cancelCommand = new Command(engine.texts[1][1], Command.CANCEL, 2);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        chosen = command;
    }

    final String getText() {
        return getString();
    }

    final boolean isUnicode() {
        return unicode;
    }

    final void show() {
        engine.canvasShown = false;
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
    }

    /**
     * On OK the text must pass engine.validateField (its dialogs show the prompt again when they
     * close); on Cancel the start text is put back. Either way the canvas comes back and
     * sceneState returns to the form, where updateFrame applies the text.
     */
    final void refresh() {
        Command command = chosen;
        if (command == null) {
            return;
        }
        chosen = null;
        if (command == okCommand) {
            if (!engine.validateField(getString(), mode, true)) {
                return;
            }
        } else {
            setString(startText);
        }
        engine.restoreCanvas();
        engine.sceneState = returnScene;
    }

    /**
     * The message in Latin letters, as sent in translit mode.
     */
    static final String convertText(String text) {
        return DataCodec.transliterate(text, false);
    }

    /**
     * Length counter of the message line, its words from texts row 10: [0] after the length, [1]
     * after the SMS count, [2] after the limit. Service mode: the length and the limit checkField
     * enforces, 35 (125 in translit), e.g. "40 chars (35 max)". Otherwise: the length and the SMS
     * it takes at 70 characters each (160 in translit), e.g. "75 chars (2 SMS)".
     */
    static final String lengthInfo(String text, boolean serviceMode, boolean unicode, String[][] texts) {
        int size = unicode ? 160 : 70;
        StringBuffer info = new StringBuffer().append(text.length()).append(texts[10][0]).append(" (");
        if (serviceMode) {
            info.append(size - 35).append(texts[10][2]);
        } else {
            info.append((text.length() + size - 1) / size).append(texts[10][1]);
        }
        return info.append(')').toString();
    }
}
