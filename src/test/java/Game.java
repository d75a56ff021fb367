import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in this JVM the way MicroEmulator starts it, headless at 240x320, and drives the
 * running RaceCanvas as the host does: input on the host's event thread. Each test class runs in a
 * JVM of its own.
 */
final class Game {

    /** The states seen while the game started, in order, without repeats. */
    static final Vector<Integer> startStates = new Vector<Integer>();

    private Game() {
    }

    static RaceCanvas start() {
        // The host gets its own thread so the test thread stays free to drive and watch the game.
        Thread host = new Thread(() -> Headless.main(new String[]{
                "--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet"}));
        // As a daemon thread, the host cannot keep the test JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        waitFor(() -> current() instanceof RaceCanvas);
        RaceCanvas canvas = (RaceCanvas) current();
        // The same wait records each state change on the way. The game is ready once it reaches
        // state 7, the menu, with all five rows built.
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

    /** Runs one input event on the host's event thread. */
    static void input(Runnable event) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the event on the host's event thread, after any event already queued,
        // as real key and pointer events would.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            event.run();
            done.countDown();
        });
        try {
            // If the event thread is stuck, the test fails after 15 s instead of hanging.
            assertTrue("the event thread ran the input", done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Presses a key on the event thread and waits for the repaint it asked for. */
    static void key(RaceCanvas game, int keyCode) {
        input(() -> game.keyPressed(keyCode));
        // Returns only once pending repaints are painted, so state read after key() is settled.
        game.serviceRepaints();
    }

    static void press(RaceCanvas game, int gameAction) {
        key(game, game.getKeyCode(gameAction));
    }

    static void tap(RaceCanvas game, int x, int y) {
        input(() -> game.pointerPressed(x, y));
        game.serviceRepaints();
    }

    /**
     * From the menu, shows the mode screen, chooses the mode with the keys and starts the race;
     * the countdown waits.
     */
    static void startRace(RaceCanvas game, int mode) {
        // Row 1 is Play.
        game.menuIndex = 1;
        press(game, Canvas.FIRE);
        // On the mode screen, UP picks mode 1 and DOWN picks mode 2.
        press(game, mode == 1 ? Canvas.UP : Canvas.DOWN);
        press(game, Canvas.FIRE);
        // State 9 is the race screen.
        assertTrue(game.state == 9 && game.modeChoice == mode && game.beforeStart);
    }

    /** Fire starts the 1-2-3-GO countdown; returns once the race runs. */
    static void go(RaceCanvas game) {
        press(game, Canvas.FIRE);
        waitFor(() -> !game.beforeStart);
    }

    static void waitFor(BooleanSupplier done) {
        // Every wait has the same 15 s limit as input, polled every 10 ms.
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
        // Walks up the superclasses because some fields, such as those of GameScreen, are declared
        // above RaceCanvas.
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
