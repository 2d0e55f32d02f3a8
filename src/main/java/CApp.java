import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on its first start it creates the game canvas, shows it and runs the canvas's game
 * loop on a thread of its own. GameCanvas calls exitApp when its loop ends.
 */
public final class CApp extends MIDlet {

    /**
     * exitApp is static, so it reaches the running MIDlet through this field, which the
     * constructor sets.
     */
    static CApp instance;
    private GameCanvas canvas;

    public CApp() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on every resume, so the canvas and its loop thread are made only the
        // first time.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            // The loop gets a thread of its own so that startApp can return to the host.
            new Thread(canvas).start();
        } else {
            // A resume after pauseApp: the canvas is shown again.
            canvas.showNotify();
        }
    }

    /**
     * The host pauses the MIDlet, e.g. when its window is minimised, where a phone hides the
     * canvas for a call; the canvas handles both alike.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        // notifyDestroyed does not call destroyApp, so it is called first here.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
