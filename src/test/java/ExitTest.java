/*
 * Checks that choosing Exit from the menu ends the MIDlet and clears the game's private running
 * flag.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheMidlet() {
        RaceCanvas game = Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Row 4 plus one Down lands on row 5, which is Exit.
        game.menuIndex = 4;
        Game.press(game, Canvas.DOWN);
        Game.input(() -> game.keyPressed(game.getKeyCode(Canvas.FIRE)));
        ExitPromptTest.assertQuits(midlet);
        assertFalse((Boolean) Game.field(game, "running"));
    }
}
