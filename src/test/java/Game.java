import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real CApp in MicroEmulator's headless host, once per test JVM, and reads
 * or drives the game canvas that CApp made current. Keys go in through keyPressed and keyReleased,
 * as the phone delivers them, between two ticks of the game loop.
 */
final class Game {

    /**
     * Raw key codes, negative as the emulated phone sends them for the D-pad, the fire key and the
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    private Game() {
    }

    /** Starts CApp, or returns the canvas it already runs. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            // "--rms memory" keeps saved records in memory for this JVM only. The system class
            // loader lets the tests see the MIDlet's own classes and static fields.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "CApp"});
            waitFor(() -> CApp.instance != null && Display.getDisplay(CApp.instance).getCurrent() instanceof GameCanvas, 10000);
            canvas = (GameCanvas) Display.getDisplay(CApp.instance).getCurrent();
        }
        return canvas;
    }

    /** Starts CApp and waits for the main menu, pressing a key on the title. */
    static GameCanvas toMenu() {
        start();
        // State 1 is the title, which takes a key after 15 ticks.
        waitFor(() -> state() == 1 && intField("stateTicks") >= 15, 20000);
        key(FIRE);
        // State 2 is the main menu, which takes keys after its opening slide.
        waitFor(() -> state() == 2 && intField("stateTicks") > 6, 5000);
        return canvas;
    }

    /** From the main menu, moves the cursor to entry and chooses it. */
    static void choose(int entry) {
        // entry must be one the cursor reaches by moving down, or this loop does not end.
        while (intField("cursorIndex") != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Starts a new game from the main menu and waits until the player can act. */
    static void newGame() {
        choose(0);
        waitFor(() -> state() == 3 && (Boolean) get("controlsActive"), 5000);
    }

    /** From the main menu, opens stage select with the given number of stages unlocked and starts one. */
    static void startStage(int unlocked, int stage) {
        set("unlockedStages", (byte) unlocked);
        choose(1);
        // State 62 is stage select.
        opened(62);
        // The cursor only moves up, so stage must not lie below where it opens.
        while (intField("cursorIndex") > stage) {
            key(UP);
        }
        key(FIRE);
        waitFor(() -> state() == 3 && (Boolean) get("controlsActive"), 5000);
    }

    /** Ends the stage script, so no more enemies come; the map keeps scrolling. */
    static void quietStage() {
        // Points the script at its last char.
        between(() -> set("scriptIndex", ((char[][]) get("stageScripts"))[intField("stageIndex")].length - 1));
    }

    /** Ends the stage script and moves the view up to just below the map top. */
    static void skipToStageTop() {
        quietStage();
        // Set between ticks so that no update sees only some of these fields. redrawTiles rebuilds
        // the tile buffer at the new view.
        between(() -> {
            set("viewY", 24);
            set("bufferedRowY", 0);
            set("ringRowY", 0);
            set("redrawTiles", true);
        });
        // Reaching the map top starts the boss, state 12.
        waitFor(() -> state() == 12, 3000);
    }

    /** Waits for the given dialog's banner, then pages through it with fire until it closes. */
    static void dialog(int id) {
        waitFor(() -> state() == 21 && intField("dialogState") == 1, 30000);
        if (intField("dialogNumber") != id) {
            throw new AssertionError("dialog " + intField("dialogNumber") + " instead of " + id);
        }
        // Fire is pressed only while the banner stands still. During slides the loop just ticks.
        while (state() == 21) {
            if (intField("dialogState") == 1) {
                key(FIRE);
            } else {
                tick();
            }
        }
    }

    /** A canvas of its own with everything loaded, that no game loop runs, for rules tests. */
    static GameCanvas loadedCanvas() {
        start();
        // A second canvas that no thread runs. start() comes first, so CApp is up before it is
        // built.
        GameCanvas game = new GameCanvas();
        call(game, "initGame");
        return game;
    }

    /** Waits for a screen's opening slide to end, when it takes keys. */
    static void opened(int state) {
        waitFor(() -> state() == state && (Boolean) get("animating"), 5000);
    }

    static int state() {
        return intField("state");
    }

    static int intField(String name) {
        return (Integer) get(name);
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(name);
            // Static fields are read with no target.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        set(canvas, name, value);
    }

    static void set(Object target, String name, Object value) {
        try {
            field(name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared in GameCanvas itself can be found, not inherited ones.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private GameCanvas method that takes ints, or nothing. */
    static Object call(Object target, String name, int... args) {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            // Only methods whose parameters are all int can be matched.
            types[i] = int.class;
            values[i] = args[i];
        }
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, values);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            // Rethrows the game's own exception, not the reflection wrapper.
            throw new AssertionError(e.getCause());
        }
    }

    /** Record 1 of the store "hs_stg", positioned at its first value. */
    static DataInputStream saved() {
        try {
            // false: the store must already exist, or this throws.
            RecordStore store = RecordStore.openRecordStore("hs_stg", false);
            // Record ids in a RecordStore start at 1.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Sprite player() {
        return (Sprite) get("player");
    }

    /** Runs a test's setup in the quiet part of a tick, after the loop's update and paint. */
    static void between(Runnable setup) {
        tick();
        // Assumes the loop's update and paint finish within 30 ms of the tick's start.
        sleep(30);
        setup.run();
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, Condition until, long millis) {
        between(() -> canvas.keyPressed(code));
        try {
            waitFor(until, millis);
        } finally {
            // Released even on a timeout, so no key stays held for the next test.
            canvas.keyReleased(code);
        }
    }

    /** Steers the player toward a moving point with the D-pad until the condition holds. */
    static void flyTo(Point target, Condition until, long millis) {
        long end = System.currentTimeMillis() + millis;
        int[] held = {0, 0};
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                int[] at = target.get();
                Sprite p = player();
                int dx = at[0] - p.getCenterX();
                int dy = at[1] - p.getCenterY();
                // A 3-pixel dead zone stops the keys from flickering around the target.
                int[] want = {dx < -3 ? LEFT : dx > 3 ? RIGHT : 0, dy < -3 ? UP : dy > 3 ? DOWN : 0};
                for (int axis = 0; axis < 2; ++axis) {
                    // A key event is sent only when an axis changes, so each press is paired with
                    // one release.
                    if (held[axis] != want[axis]) {
                        if (held[axis] != 0) {
                            canvas.keyReleased(held[axis]);
                        }
                        if (want[axis] != 0) {
                            canvas.keyPressed(want[axis]);
                        }
                        held[axis] = want[axis];
                    }
                }
                sleep(20);
            }
        } finally {
            // On a timeout too, any key still held is released.
            for (int code : held) {
                if (code != 0) {
                    canvas.keyReleased(code);
                }
            }
        }
    }

    interface Point {
        int[] get();
    }

    /** Waits for the next tick of the game loop to begin. */
    static void tick() {
        // blinkCounter goes up once per tick.
        int now = intField("blinkCounter");
        waitFor(() -> intField("blinkCounter") != now, 2000);
    }

    /** One press and release, in the quiet part of a tick, each seen by a tick of its own. */
    static void key(int code) {
        tick();
        sleep(30);
        canvas.keyPressed(code);
        // The key is held for two ticks, and the release is then seen by a tick of its own.
        tick();
        tick();
        canvas.keyReleased(code);
        tick();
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
            // Polls every 5 ms.
            sleep(5);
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
