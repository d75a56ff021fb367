import java.util.TimerTask;

/**
 * The race clock's task: each run takes one second off the time left, down to 0.
 */
public class CountdownTask extends TimerTask {

    /**
     * The canvas whose timeLeft this task counts down.
     */
    private RaceCanvas canvas;

    public CountdownTask(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // The check keeps timeLeft from going below 0 when the timer keeps running after time is
        // up.
        if (canvas.timeLeft > 0) {
            canvas.timeLeft--;
        }
    }
}
