import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameEngine on the first start and lets it run; exit() destroys it.
 */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    private GameEngine engine;

    protected final void startApp() {
        instance = this;
        if (engine == null) {
            engine = new GameEngine();
            engine.launch();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    static final void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
