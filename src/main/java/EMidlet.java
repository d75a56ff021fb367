import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the RaceCanvas once and shows it.
 */
public class EMidlet extends MIDlet {

    /**
     * Kept between calls so a later startApp shows the same game.
     */
    private RaceCanvas canvas = null;

    protected void startApp() {
        // startApp can run again after a pause, so the canvas is built only the first time, which
        // keeps the race state.
        if (canvas == null) {
            canvas = new RaceCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
