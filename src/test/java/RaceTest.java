/*
 * Plays whole races in one game started once for the class, setting public fields directly and
 * reading private ones through Game.field. Each test starts at the menu (state 7) and backToMenu
 * returns there afterwards, so the tests don't depend on their order. Lanes are known only by the
 * player's x, 80 on the left and 120 on the right, with 100 as the dividing line dodgeUntil uses.
 * Timing checks wait on the game's own clock and frames through Game.waitFor, which fails after 15
 * seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race, played through the running game. */
public class RaceTest {

    private static final int LEFT_LANE = 80;
    private static final int RIGHT_LANE = 120;

    /**
     * Shared by every test; whatever race one test leaves behind is ended in backToMenu.
     */
    private static RaceCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
    }

    @After
    public void backToMenu() {
        // Only state 9, a race, needs leaving: a finished one leaves with Fire, a running or
        // waiting one with the Pound key code, which leavingARaceRecordsTheScore shows returns to
        // the menu.
        if (game.state == 9) {
            Game.key(game, game.gameOver ? game.getKeyCode(Canvas.FIRE) : Canvas.KEY_POUND);
        }
        assertEquals(7, game.state);
    }

    private static Sprite sprite(String name) {
        return (Sprite) Game.field(game, name);
    }

    private static int intField(String name) {
        return (Integer) Game.field(game, name);
    }

    private static boolean flag(String name) {
        return (Boolean) Game.field(game, name);
    }

    /**
     * Snapshot of the six traffic cars' y positions, compared before and after a wait to show the
     * traffic has stopped.
     */
    private static int[] carYs() {
        int[] ys = new int[6];
        for (int i = 0; i < 6; ++i) {
            ys[i] = sprite("car" + (i + 1)).getY();
        }
        return ys;
    }

    private static void sleep(int milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }

    /**
     * Drives as a player would once the traffic comes: stays out of the lane of the lowest car that
     * has not yet passed the player's front half.
     */
    private static void dodgeUntil(BooleanSupplier done) {
        // The steering runs inside the poll, so a lane change is tried every 10 ms until done
        // holds or the 15 s limit fails the test.
        Game.waitFor(() -> {
            if (!game.onStartingGrid) {
                Sprite next = null;
                for (int i = 1; i <= 6; ++i) {
                    Sprite car = sprite("car" + i);
                    // Picks the car with the greatest y still under 300, the nearest one ahead;
                    // cars at y 250 and 100 give the one at 250, and a car at y 310 is ignored.
                    if (car != null && car.getY() < 300 && (next == null || car.getY() > next.getY())) {
                        next = car;
                    }
                }
                boolean playerLeft = sprite("player").getX() < 100;
                // Moves only when that car is on the player's side of x 100: player at 80 and car
                // at 70 both count as left, so Right is pressed.
                if (next != null && (next.getX() < 100) == playerLeft) {
                    Game.press(game, playerLeft ? Canvas.RIGHT : Canvas.LEFT);
                }
            }
            return done.getAsBoolean();
        });
    }

    @Test
    public void modeOneRaceStartsAfterTheCountdownWithThirtySeconds() throws Exception {
        game.menuIndex = 1;
        Game.press(game, Canvas.FIRE);
        // A tap in the upper third, y 106 of 320, chooses mode 1 on the mode screen.
        Game.tap(game, 120, 320 / 3);
        assertEquals(9, game.state);
        assertEquals(1, game.modeChoice);
        assertEquals(30, game.timeLeft);
        // After half a second the countdown must still be at stage 1, so it only advances after
        // the tap that follows.
        sleep(500);
        assertEquals("the countdown waits for a tap", 1, intField("countdownStage"));
        assertTrue(game.beforeStart);
        Game.tap(game, 120, 200);
        Vector<Integer> stages = new Vector<Integer>();
        // Records each stage as it changes; polling every 10 ms must see 1 to 5 in order with none
        // skipped before beforeStart clears.
        Game.waitFor(() -> {
            int stage = intField("countdownStage");
            if (stages.isEmpty() || stages.lastElement() != stage) {
                stages.addElement(stage);
            }
            return !game.beforeStart;
        });
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), stages);
        // The clock holds 30 through the countdown, and reaching 28 shows two ticks after the race
        // began.
        assertEquals(30, game.timeLeft);
        Game.waitFor(() -> game.timeLeft == 28);
        assertEquals(LEFT_LANE, sprite("player").getX());

        // The host paints the frame that drawLevel left in the off-screen buffer: the road.
        Image screen = Image.createImage(240, 320);
        // The paint is drawn into a 240x320 image and the pixel at (5, 160) on the left edge is
        // read, with alpha masked off so only RGB is compared.
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 5, 160, 1, 1);
        assertEquals(0x464646, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void modeTwoRaceRunsSixtySecondsWithNoLapsAndFireEndsItsGameOver() throws Exception {
        Game.startRace(game, 2);
        assertEquals(60, game.timeLeft);
        Game.go(game);
        Game.waitFor(() -> game.timeLeft == 58);
        // Mode 2 has no laps, so after two seconds roadProgress is still 0 and the level is still
        // 1.
        assertEquals(0, intField("roadProgress"));
        assertEquals(1, game.level);

        // With bests 4 and 6 and a score of 9, game over in mode 2 must keep bestScore1 at 4 and
        // set bestScore2 and lastScore2 to 9; the 300 ms wait gives the game time after gameOver
        // turns true.
        game.bestScore1 = 4;
        game.bestScore2 = 6;
        game.currentScore = 9;
        game.timeLeft = 1;
        Game.waitFor(() -> game.gameOver);
        sleep(300);
        assertEquals(Arrays.asList(4, 9, 9), Arrays.asList(game.bestScore1, game.bestScore2, game.lastScore2));
        Game.press(game, Canvas.FIRE);
        assertEquals(7, game.state);
        // Leaving game over lands on the menu with row 1, Play, selected.
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void lanesChangeByKeysAndCornerTapsAndChangingIntoACarCrashes() throws Exception {
        Game.startRace(game, 1);
        Game.go(game);
        Sprite player = sprite("player");
        // Right or Left and keys 6 or 4 each switch lanes, and so do taps at bottom right (230,
        // 300) and bottom left (10, 300).
        Game.press(game, Canvas.RIGHT);
        assertEquals(RIGHT_LANE, player.getX());
        Game.key(game, Canvas.KEY_NUM4);
        assertEquals(LEFT_LANE, player.getX());
        Game.key(game, Canvas.KEY_NUM6);
        assertEquals(RIGHT_LANE, player.getX());
        Game.press(game, Canvas.LEFT);
        assertEquals(LEFT_LANE, player.getX());
        Game.tap(game, 230, 300);
        assertEquals(RIGHT_LANE, player.getX());
        Game.tap(game, 10, 300);
        assertEquals(LEFT_LANE, player.getX());
        Game.tap(game, 230, 300);

        // The first car of the traffic comes down the left lane: change into it beside the player.
        Game.waitFor(() -> !game.onStartingGrid && sprite("car1").getY() > 230);
        Game.key(game, Canvas.KEY_NUM4);
        assertTrue(flag("playerCollided"));
        Sprite car = sprite("car1");
        // After a side crash the player is set against the car's right edge, overlapping it by 10
        // px: a car at x 70 that is 24 wide puts the player at 84.
        assertEquals(car.getX() + car.getWidth() - 10, player.getX());
        // A side crash gives a scoreBonus of 72, against 54 after running into a car from behind.
        assertEquals(72, intField("scoreBonus"));
    }

    @Test
    public void carsThatLeaveTheBottomComeBackAboveAndScoreOneEach() throws Exception {
        Game.startRace(game, 2);
        Game.go(game);
        // For car1 then car2, the field must come to hold a new Sprite, meaning the car left the
        // bottom and was replaced; the score then equals the cars passed so far.
        for (int i = 1; i <= 2; ++i) {
            String name = "car" + i;
            Sprite old = sprite(name);
            // Steering is needed because a hit stops the traffic, as
            // runningIntoACarStopsTheTraffic shows, and no car would ever leave the bottom.
            dodgeUntil(() -> sprite(name) != null && sprite(name) != old);
            sleep(20);
            assertEquals(i, game.currentScore);
            // The new car starts above the screen, car1 in the left lane and car2 in the right.
            assertTrue(sprite(name).getY() < 0);
            assertEquals(i == 1 ? LEFT_LANE : RIGHT_LANE, sprite(name).getX());
        }
    }

    @Test
    public void runningIntoACarStopsTheTraffic() throws Exception {
        Game.startRace(game, 2);
        Game.go(game);
        // With no steering the player is hit; the cars' y positions must then stay unchanged for
        // 500 ms.
        Game.waitFor(() -> flag("playerHit"));
        int[] ys = carYs();
        sleep(500);
        assertTrue(flag("playerHit"));
        assertTrue(Arrays.equals(ys, carYs()));
        assertEquals(54, intField("scoreBonus"));
    }

    @Test
    public void aLapAddsAShorterLapTime() throws Exception {
        Game.startRace(game, 1);
        Game.go(game);
        // Fifty seconds is more than mode 1's 30, leaving time to finish a lap before the clock
        // runs out.
        game.timeLeft = 50;
        dodgeUntil(() -> game.level == 2);
        sleep(50);
        assertTrue(flag("levelUpShown"));
        assertEquals(25, intField("lapTime"));
        // After the lap the time becomes timeBonus plus the 25 s lapTime, so a timeBonus of 12
        // gives timeLeft 37.
        assertEquals(intField("timeBonus") + 25, game.timeLeft);
        // roadProgress starts again near 0 for the new lap.
        assertTrue(intField("roadProgress") < 10);
    }

    @Test
    public void atTimeOutTheCarStopsAndTheScoresAreKeptAndWritten() throws Exception {
        Game.startRace(game, 1);
        Game.go(game);
        game.bestScore2 = 7;
        game.lastScore2 = 6;
        game.bestScore1 = 5;
        game.currentScore = 3;
        game.timeLeft = 1;
        Game.waitFor(() -> game.timeLeft == 0);
        // Time reaching 0 does not end the game at once; gameOver follows later, once scrollSpeed
        // has fallen to 0.
        assertFalse(game.gameOver);
        Game.waitFor(() -> game.gameOver);
        sleep(300);
        assertEquals(0, intField("scrollSpeed"));
        // A mode-1 score of 3 under a best of 5 sets only lastScore1; the mode-2 values stay as
        // they were.
        assertEquals(Arrays.asList(5, 3, 7, 6),
                     Arrays.asList(game.bestScore1, game.lastScore1, game.bestScore2, game.lastScore2));
        // A tap at the screen's centre leaves game over for the menu, and the player sprite is
        // cleared.
        Game.tap(game, 120, 160);
        assertEquals(7, game.state);
        assertNull(sprite("player"));

        // The four scores are read back from the HighScore record store as strings in the order
        // best1, last1, best2, last2.
        GameData store = new GameData();
        store.open("HighScore");
        Vector<?> stored = store.readAll();
        store.close();
        assertEquals(Arrays.asList("5", "3", "7", "6"), stored);
    }

    @Test
    public void pauseStopsTheFramesAndTheClockUntilResumed() throws Exception {
        Game.startRace(game, 1);
        Game.go(game);
        // Star pauses and drops both timers, so over 1.2 s neither the clock nor the road tile may
        // move.
        Game.key(game, Canvas.KEY_STAR);
        assertTrue(game.paused);
        assertNull(game.levelTimer);
        assertNull(game.countdownTimer);
        int time = game.timeLeft;
        int road = sprite("bgTile1").getY();
        sleep(1200);
        assertEquals(time, game.timeLeft);
        assertEquals(road, sprite("bgTile1").getY());
        // A tap that would change lanes is ignored while paused.
        Game.tap(game, 230, 300);
        assertEquals("no lane change while paused", LEFT_LANE, sprite("player").getX());
        Game.key(game, Canvas.KEY_STAR);
        assertFalse(game.paused);
        assertNotNull(game.levelTimer);
        // After a second Star both the road and the clock must move again.
        Game.waitFor(() -> sprite("bgTile1").getY() != road && game.timeLeft < time);

        Game.press(game, Canvas.RIGHT);
        // A tap at top left (30, 30) pauses and also sets suspended.
        Game.tap(game, 30, 30);
        assertTrue(game.paused && game.suspended);
        // A bottom tap then resumes both without moving the player out of the right lane chosen
        // just before.
        Game.tap(game, 30, 300);
        assertFalse(game.paused || game.suspended);
        assertEquals("the tap that resumes changes no lane", RIGHT_LANE, sprite("player").getX());
        assertNotNull(game.levelTimer);
    }

    @Test
    public void leavingARaceRecordsTheScore() {
        Game.startRace(game, 1);
        game.bestScore1 = 2;
        game.currentScore = 4;
        // Pound before the countdown leaves the race: the timer is gone, lastScore1 takes the 4
        // and the best rises from 2 to 4.
        Game.key(game, Canvas.KEY_POUND);
        assertEquals(7, game.state);
        assertNull(game.levelTimer);
        assertEquals(Arrays.asList(4, 4), Arrays.asList(game.lastScore1, game.bestScore1));

        Game.startRace(game, 2);
        game.bestScore2 = 8;
        game.currentScore = 3;
        // In mode 2 a top-right tap (230, 30) leaves too; 3 is under the best of 8, so only
        // lastScore2 changes.
        Game.tap(game, 230, 30);
        assertEquals(7, game.state);
        assertEquals(Arrays.asList(3, 8), Arrays.asList(game.lastScore2, game.bestScore2));
    }
}
