package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and reaches the running game through the
 * MIDlet's own class loader, which holds its own copy of every static field.
 */
public class Emulator {

    /**
     * Device key codes that Constants maps to bits 1, 2, 4, 8, 65536, 131072 and 262144, as
     * KeysTest checks.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static MIDlet midlet;

    /** Starts the game on a screen of the given size; "--rms", "file" keeps its store on disk. */
    public static MIDlet start(int width, int height, String... options) throws Exception {
        // Options go first and the MIDlet class last: start(240, 320) passes --resizableDevice 240
        // 320 com.mellato.JewelTowers.
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--resizableDevice";
        args[options.length + 1] = "" + width;
        args[options.length + 2] = "" + height;
        args[options.length + 3] = "com.mellato.JewelTowers";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** The host's own calls into the MIDlet, as on a phone. */
    public static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public static Class<?> gameClass(String name) throws Exception {
        // A class loaded by the test's own loader would be a separate class with its own, unused
        // static fields.
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    /** A public static field of GameCanvas (or of a base class) in the running game. */
    public static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    public static Object get(String className, String name) throws Exception {
        // getField finds public fields, inherited ones too, so "canvas" is reached through
        // GameCanvas; get(null) reads the static value.
        return gameClass(className).getField(name).get(null);
    }

    public static void set(String className, String name, Object value) throws Exception {
        gameClass(className).getField(name).set(null, value);
    }

    public static Object field(Object target, String name) throws Exception {
        // Walks up the superclasses to reach private fields; if no class declares the name,
        // getSuperclass reaches null and the next lookup throws NullPointerException.
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones too; the first with the right name and
        // argument count is called, with no check on the argument types.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the game's canvas, then waits for the game to take it. */
    public static void press(int keyCode) throws Exception {
        Object canvas = get("canvas");
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(250);
    }

    public static boolean waitFor(Check check, long millis) throws Exception {
        // Polls every 50 ms and checks once more after the deadline, so a condition met just as
        // time runs out still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.holds();
    }

    /** The menu window on screen. */
    public static Object panel() throws Exception {
        return get("menuPanel");
    }

    /** Starts the game and waits until the first menu window is on screen in state 2. */
    public static void startToMenu(String... options) throws Exception {
        start(240, 320, options);
        toMenu();
    }

    /** Waits until the first menu window of the started game is on screen in state 2. */
    public static void toMenu() throws Exception {
        // get returns a boxed Integer, so equals is used rather than ==.
        if (!waitFor(() -> Integer.valueOf(2).equals(get("state")) && panel() != null, 20000)) {
            throw new AssertionError("the game did not reach its first window");
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }
}
