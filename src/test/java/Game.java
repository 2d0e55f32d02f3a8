import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real CApp in MicroEmulator's headless host, once per test JVM, and reads
 * or drives the game canvas that CApp made current.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameCanvas canvas;

    private Game() {
    }

    /** Starts CApp, or returns the canvas it already runs. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "CApp"});
            waitFor(() -> CApp.instance != null && Display.getDisplay(CApp.instance).getCurrent() instanceof GameCanvas, 10000);
            canvas = (GameCanvas) Display.getDisplay(CApp.instance).getCurrent();
        }
        return canvas;
    }

    /** Starts CApp and waits for the main menu, pressing a key on the title. */
    static GameCanvas toMenu() {
        GameCanvas game = start();
        waitFor(() -> state() == 1 && intField("level") >= 15, 20000);
        key(FIRE);
        waitFor(() -> state() == 2 && intField("level") > 6, 5000);
        return game;
    }

    static int state() {
        return intField("state");
    }

    static int intField(String name) {
        return (Integer) get(name);
    }

    static Object get(String name) {
        try {
            Field f = field(name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** One key press and release, as the phone delivers them. */
    static void key(int code) {
        canvas.keyPressed(code);
        sleep(40);
        canvas.keyReleased(code);
        sleep(120);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
