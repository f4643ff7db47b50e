import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ─────────────────────────────────────────────────────────────────────────────
// Gamelet — the MIDlet: creates the GameCanvas, shows it and starts its
// thread. GameCanvas.run calls notifyDestroyed when the game loop ends.
// ─────────────────────────────────────────────────────────────────────────────
public final class Gamelet extends MIDlet {

    static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        instance = this;
    }

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected final void pauseApp() { }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.requestExit();
    }

    /** The application property `key`, or `def` when it is not set */
    public static String getPropertyOrDefault(String key, String def) {
        String value = instance.getAppProperty(key);
        return (value == null) ? def : value;
    }
}
