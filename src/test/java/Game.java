import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in this JVM the way MicroEmulator starts it, headless at 240x320, and gives the
 * running RaceCanvas to the tests. Each test class runs in a JVM of its own.
 */
final class Game {

    /** The states seen while the game started, in order, without repeats. */
    static final Vector<Integer> startStates = new Vector<Integer>();

    private Game() {
    }

    static RaceCanvas start() {
        Thread host = new Thread(() -> Headless.main(new String[]{
                "--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> current() instanceof RaceCanvas);
        RaceCanvas canvas = (RaceCanvas) current();
        waitFor(() -> {
            Integer state = canvas.state;
            if (startStates.isEmpty() || !startStates.lastElement().equals(state)) {
                startStates.addElement(state);
            }
            return state == 7 && (Integer) field(canvas, "menuCount") == 5;
        });
        return canvas;
    }

    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Reads one of the game's private fields. */
    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ex) {
                continue;
            } catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
