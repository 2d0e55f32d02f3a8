import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on its first start it creates the game canvas, shows it and runs the canvas's game
 * loop on a thread of its own. GameCanvas calls exitApp when its loop ends.
 */
public final class CApp extends MIDlet {

    static CApp instance;
    private GameCanvas canvas;

    public CApp() {
        instance = this;
    }

    protected void startApp() {
        // A resume after pauseApp finds the canvas already running.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
