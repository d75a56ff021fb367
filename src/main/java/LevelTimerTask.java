import java.util.TimerTask;

/**
 * The frame timer's task: each run asks the run loop in GameScreen for one more play frame.
 */
public class LevelTimerTask extends TimerTask {

    private GameScreen screen;

    public LevelTimerTask(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        // This is a count rather than a flag, so requests made before the loop catches up add up
        // instead of being lost.
        screen.pendingRedraw++;
    }
}
