/*
 * Shared helpers for the exit prompt plus a key-driven test of it. hiddenRace starts a mode-1 race
 * and calls hideNotify mid-race through prompt, which checks that confirmExit and suspended are
 * set and both timers are dropped. assertResumed checks the reverse, but only waits for the
 * countdown timer, since it need not be back at once. assertQuits waits until the host's current
 * MIDlet is no longer the one taken before. ExitPromptTapTest reuses all four helpers with taps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hiding the game during a race shows the exit prompt; here the keys answer it. */
public class ExitPromptTest {

    /** Starts a race in the right lane and hides the game; returns once the exit prompt is up. */
    static RaceCanvas hiddenRace() {
        RaceCanvas game = Game.start();
        Game.startRace(game, 1);
        Game.go(game);
        Game.press(game, Canvas.RIGHT);
        // A score of 2 set before hiding must turn up in lastScore1, so hiding a mode-1 race also
        // records its score.
        game.currentScore = 2;
        prompt(game);
        assertEquals(2, game.lastScore1);
        return game;
    }

    static void prompt(RaceCanvas game) {
        // hideNotify is run on the host's event thread, as the host would call it.
        Game.input(game::hideNotify);
        assertTrue(game.confirmExit && game.suspended);
        assertNull(game.levelTimer);
        assertNull(game.countdownTimer);
    }

    static void assertResumed(RaceCanvas game) {
        assertFalse(game.confirmExit || game.suspended || game.paused);
        assertNotNull(game.levelTimer);
        Game.waitFor(() -> game.countdownTimer != null);
    }

    static void assertQuits(MIDlet midlet) {
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The host must not leave an EMidlet current, so the game really ended rather than
        // restarting.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
    }

    @Test
    public void starResumesAndPoundQuits() {
        RaceCanvas game = hiddenRace();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game.key(game, Canvas.KEY_STAR);
        assertResumed(game);
        prompt(game);
        Game.input(() -> game.keyPressed(Canvas.KEY_POUND));
        assertQuits(midlet);
    }
}
