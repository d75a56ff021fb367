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
        game.menuIndex = 4;
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
        assertFalse((Boolean) Game.field(game, "running"));
    }
}
