/*
 * Checks the exit prompt raised by hiding a race: a bottom-left tap at (10, 300) on the 240x320
 * screen resumes with the player still in the right lane, and a bottom-right tap at (230, 300)
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit prompt answered by taps: bottom-left resumes, bottom-right quits. */
public class ExitPromptTapTest {

    @Test
    public void bottomLeftResumesAndBottomRightQuits() {
        RaceCanvas game = ExitPromptTest.hiddenRace();
        // Taken before the quit so assertQuits can wait for the host to stop showing this MIDlet.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game.tap(game, 10, 300);
        ExitPromptTest.assertResumed(game);
        assertEquals("the tap that resumes changes no lane", 120,
                     ((Sprite) Game.field(game, "player")).getX());
        ExitPromptTest.prompt(game);
        Game.input(() -> game.pointerPressed(230, 300));
        ExitPromptTest.assertQuits(midlet);
    }
}
