/*
 * Drives the screens around the race in one game shared by the class, with backToMenu pressing
 * Pound before each test until the menu, state 7, is showing. The screens opened from the menu
 * take the row number as their state: row 1 the mode screen, 2 help, 3 sound, 4 about. Menu rows
 * are tapped at x 10, 10 px below each row's top, using MENU_TOP of 195, so row 1 is at y 205 and
 * row 4 at y 280. Scores go through saveScores and loadScores directly, and drawWrappedText is
 * called through reflection on GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around the race: start, menu, mode select, help, about, sound and the scores. */
public class ScreenFlowTest {

    /** The top of the five 25 px menu rows, which end at the bottom of the 320 px screen. */
    private static final int MENU_TOP = 320 - 5 * 25;

    private static RaceCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
    }

    @Before
    public void backToMenu() {
        if (game.state != 7) {
            Game.key(game, Canvas.KEY_POUND);
        }
        assertEquals(7, game.state);
    }

    private static void press(int gameAction) {
        Game.press(game, gameAction);
    }

    private static void tap(int x, int y) {
        Game.tap(game, x, y);
    }

    private static void tapMenuRow(int row) {
        tap(10, MENU_TOP + 25 * (row - 1) + 10);
    }

    private static int intField(String name) {
        return (Integer) Game.field(game, name);
    }

    @Test
    public void startShowsLogoThenSplashThenTheMenuOfTheLanguageFile() {
        // Game.start recorded each distinct state while starting: 6, then 8, then the menu's 7.
        assertEquals(Arrays.asList(6, 8, 7), Game.startStates);
        String[] texts = (String[]) Game.field(game, "texts");
        // The five labels sit at indexes 1, 2, 4, 5 and 6 of texts; index 3 is not checked.
        assertEquals(Arrays.asList("Play", "Help", "Sound", "About", "Exit"),
                     Arrays.asList(texts[1], texts[2], texts[4], texts[5], texts[6]));
        assertEquals(5, intField("menuCount"));
    }

    @Test
    public void menuKeysMoveTheSelectionAndWrapAround() {
        // Up from row 1 wraps to row 5, and Down from row 5 wraps back to row 1.
        game.menuIndex = 1;
        press(Canvas.UP);
        assertEquals(5, game.menuIndex);
        press(Canvas.DOWN);
        assertEquals(1, game.menuIndex);
        // Keys 8 and 2 move down and up like the arrows: 1 to 2 to 3 and back to 2.
        Game.key(game, Canvas.KEY_NUM8);
        Game.key(game, Canvas.KEY_NUM8);
        Game.key(game, Canvas.KEY_NUM2);
        assertEquals(2, game.menuIndex);
        press(Canvas.DOWN);
        // Down reaches row 3, and Fire opens the sound screen, state 3.
        press(Canvas.FIRE);
        assertEquals(3, game.state);
    }

    @Test
    public void tappingAMenuRowOpensItsScreen() {
        // A tap 20 px above the first row hits no row, so the menu stays.
        tap(10, MENU_TOP - 20);
        assertEquals(7, game.state);
        tapMenuRow(2);
        assertEquals(2, game.state);
        press(Canvas.DOWN);
        // Down must scroll the help text, and the bottom-right tap at (230, 310) goes back.
        assertTrue(intField("scrollOffset") > 0);
        tap(230, 310);
        assertEquals(7, game.state);
        tapMenuRow(4);
        assertEquals(4, game.menuIndex);
        assertEquals(4, game.state);
        assertEquals("a tapped page opens at its top", 0, intField("scrollOffset"));
    }

    @Test
    public void modeScreenShowsTheStoredScoresAndGoesBack() {
        game.bestScore1 = 9;
        game.lastScore1 = 4;
        game.bestScore2 = 12;
        game.lastScore2 = 11;
        // Saved scores are zeroed in memory, so opening the mode screen must reload 9, 4, 12 and
        // 11 from the store.
        game.saveScores();
        game.bestScore1 = game.lastScore1 = game.bestScore2 = game.lastScore2 = 0;
        tapMenuRow(1);
        assertEquals(1, game.state);
        assertEquals(Arrays.asList(9, 4, 12, 11),
                     Arrays.asList(game.bestScore1, game.lastScore1, game.bestScore2, game.lastScore2));
        // On the mode screen Down and Up choose between mode 2 and mode 1.
        press(Canvas.DOWN);
        assertEquals(2, game.modeChoice);
        press(Canvas.UP);
        assertEquals(1, game.modeChoice);
        Game.key(game, Canvas.KEY_POUND);
        assertEquals(7, game.state);
        tapMenuRow(1);
        // The bottom-right tap goes back from the mode screen as well.
        tap(230, 310);
        assertEquals(7, game.state);
    }

    @Test
    public void helpScrollsWithinItsTextAndAboutGoesBack() {
        game.menuIndex = 2;
        press(Canvas.FIRE);
        assertEquals(2, game.state);
        // The largest scroll offset is the number of lines beyond one page.
        int last = intField("lineCount") - intField("linesPerPage");
        assertTrue("the help text is longer than a page", last > 0);
        press(Canvas.UP);
        assertEquals(0, intField("scrollOffset"));
        // More Downs than needed must stop at the largest offset: 20 lines and 12 per page give 8,
        // even after 10 presses.
        for (int i = 0; i < last + 2; ++i) {
            press(Canvas.DOWN);
        }
        assertEquals(last, intField("scrollOffset"));
        // A tap high on the page (y 60) scrolls up one line, and a tap low (y 300) scrolls down
        // one.
        tap(120, 60);
        assertEquals(last - 1, intField("scrollOffset"));
        tap(120, 300);
        assertEquals(last, intField("scrollOffset"));
        tap(230, 310);
        assertEquals(7, game.state);

        game.menuIndex = 4;
        press(Canvas.FIRE);
        assertEquals(4, game.state);
        press(Canvas.DOWN);
        tap(120, 300);
        assertEquals("the about text fits one page", 0, intField("scrollOffset"));
        press(Canvas.FIRE);
        assertEquals(7, game.state);
    }

    @Test
    public void soundScreenTurnsSoundOffAtZeroAndBackOn() {
        tapMenuRow(3);
        assertEquals(3, game.state);
        // One Right must leave the level at 5 whatever it was before.
        press(Canvas.RIGHT);
        assertEquals(5, intField("volumeLevel"));
        // Four left-half taps and two Lefts must bring the level to 0, which also turns sound off.
        for (int i = 0; i < 4; ++i) {
            tap(10, 160);
        }
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(0, intField("volumeLevel"));
        assertFalse((Boolean) Game.field(game, "soundEnabled"));
        // One step up from 0 turns sound back on, and a right-half tap at (230, 160) raises the
        // level by one as Right does.
        press(Canvas.RIGHT);
        assertEquals(1, intField("volumeLevel"));
        assertTrue((Boolean) Game.field(game, "soundEnabled"));
        tap(230, 160);
        assertEquals(2, intField("volumeLevel"));
        tap(230, 310);
        assertEquals(7, game.state);
    }

    @Test
    public void writingScoresAgainReplacesTheStoredOnes() {
        // A save and a load first leave the store already holding records before the second save.
        game.bestScore1 = 1;
        game.saveScores();
        game.loadScores();
        game.bestScore1 = 5;
        game.lastScore1 = 5;
        game.bestScore2 = 2;
        game.lastScore2 = 0;
        game.saveScores();
        game.bestScore1 = game.lastScore1 = game.bestScore2 = 7;
        game.loadScores();
        // After two saves the store holds four values, so saving replaces the earlier records
        // instead of adding to them.
        assertEquals(4, game.storedScores.size());
        assertEquals(Arrays.asList(5, 5, 2, 0),
                     Arrays.asList(game.bestScore1, game.lastScore1, game.bestScore2, game.lastScore2));
    }

    @Test
    public void wrapBreaksAtAmpersandsAndCutsAWordWiderThanALine() throws Exception {
        Method wrap = GameScreen.class.getDeclaredMethod("drawWrappedText", Graphics.class, String.class,
                Font.class, int.class, int.class, int.class, int.class, int.class);
        wrap.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // An ampersand forces a break: "one two&three four" gives two lines, and the ampersand
        // itself is dropped.
        wrap.invoke(game, g, "one two&three four", game.smallFont, 0, 50, 30, 0xFFFFFF, 20);
        assertEquals(Arrays.asList("one two", "three four"),
                     Arrays.asList((String[]) Game.field(game, "wrappedLines")));

        // A 120-letter word, the alphabet repeated, is far wider than one line.
        char[] letters = new char[120];
        for (int i = 0; i < letters.length; ++i) {
            letters[i] = (char) ('a' + i % 26);
        }
        String word = new String(letters);
        wrap.invoke(game, g, "go " + word + " end", game.smallFont, 0, 50, 30, 0xFFFFFF, 20);
        String[] lines = (String[]) Game.field(game, "wrappedLines");
        assertEquals("go", lines[0]);
        StringBuffer joined = new StringBuffer();
        // Each piece of the cut word must fit 240 − 30 px, the screen width less the 30 passed
        // after y, and end with a hyphen unless it is the last line.
        for (int i = 1; i < lines.length; ++i) {
            assertTrue(lines[i], game.smallFont.stringWidth(lines[i]) <= 240 - 30);
            boolean cut = i < lines.length - 1;
            assertEquals(cut, lines[i].endsWith("-"));
            joined.append(cut ? lines[i].substring(0, lines[i].length() - 1) : lines[i]);
        }
        // More than three lines means the word was cut at least twice, and joining the pieces
        // without their hyphens must give back the word and " end" with nothing lost.
        assertTrue(lines.length > 3);
        assertEquals(word + " end", joined.toString());
    }
}
