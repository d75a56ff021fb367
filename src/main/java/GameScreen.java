/*
 * Runs a game shell on a full-screen MIDP GameCanvas, with a numbered state field that decides
 * what paint draws and how pointerPressed and keyPressed react. The states are language choice
 * (10), logo (6), splash (8), main menu (7) with its entries 1 to 5, and the race screen (9). A
 * thread started by the constructor times the logo and splash screens. During a race, while play
 * is not suspended, that thread redraws the off-screen buffer through drawLevel whenever
 * pendingRedraw is above zero. Three MMAPI players (music, a looping effect and a countdown) share
 * one volume level, and the musicStarted flag makes a screen start its music once per visit. Race
 * logic, timers, score storage and assets come from abstract methods that the menus call in a
 * fixed order: prepareLevel, startLevelTimer, startLevel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Extending GameCanvas supplies an off-screen buffer through getGraphics that flushGraphics copies
 * to the display. The race screen is drawn into that buffer, while the menu screens draw directly
 * in paint.
 */
public abstract class GameScreen extends GameCanvas implements Runnable {

    /**
     * Both sizes are read once in the constructor, after full-screen mode is set, so all layout
     * below uses the whole display.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds the 31 strings read in file order by loadStrings. The indexes used here are 1, 2, 4, 5
     * and 6 for the menu labels, 14 and 15 for the two scrolling pages, and 17 and 18 for the exit
     * prompt labels. Being static, it is shared by every instance.
     */
    private static String[] texts = new String[31];
    /**
     * Has one entry, but detectLanguages probes indexes 0 to 4. Indexes past the end throw inside
     * its try and are skipped like a missing file.
     */
    private static String[] langPaths = {"/lan/lang.en"};
    /**
     * Stores the positions in langPaths of the files that were found, with langCount telling how
     * many slots are filled. There is one slot, which matches the single entry langPaths can
     * yield.
     */
    private int[] langIndices;
    private int langCount;
    Graphics graphics;
    /**
     * Screen code read by paint, run and the input handlers: 1 mode select, 2 and 4 scrolling text
     * pages, 3 volume, 5 quit, 6 logo, 7 main menu, 8 splash, 9 race, 10 language choice. It is
     * volatile because the run thread changes it while the event thread reads it.
     */
    public volatile int state;
    /**
     * All three players stay null until playMusic, playEffect or playCountdown creates them. Their
     * VolumeControl fields are set only at that point, which is why every setLevel call below is
     * guarded by a null check on the matching player.
     */
    private Player musicPlayer;
    private Player effectPlayer;
    private Player countdownPlayer;
    boolean onStartingGrid;
    boolean gameOver;
    /**
     * While true, the bottom corner taps are not passed to the subclass, and resuming from pause
     * does not restart the effect sound.
     */
    boolean beforeStart;
    /**
     * Set by the first tap in a race that matches none of the pause, resume or game-over branches.
     */
    boolean startTapped;
    /**
     * When set, the matching bottom corner tap is not forwarded to handleLeftTap or
     * handleRightTap.
     */
    boolean leftTapBlocked;
    boolean rightTapBlocked;
    Timer levelTimer;
    TimerTask levelTimerTask;
    Timer countdownTimer;
    TimerTask countdownTask;
    private Image volumeBarIcon;
    private Image volumeFillIcon;
    /**
     * quitGame raises highestLevel to this value when it is larger.
     */
    int level;
    /**
     * 1 or 2, naming the mode chosen on screen 1 and picking which score pair is updated. It is 0
     * before any choice, and the keyboard start path treats that value as mode 1.
     */
    int modeChoice;
    private int highestLevel;
    /**
     * One-based index of the highlighted main-menu item. Selecting an item copies it straight into
     * state, so item n opens screen n.
     */
    int menuIndex;
    /**
     * Y of the first menu row. paint case 7 recomputes it as screen height minus menuCount times
     * menuItemHeight, so 140 holds only until the menu is first drawn.
     */
    private int menuTop;
    private int reserved;
    private int menuItemHeight;
    /**
     * When above zero, the run loop clears it and draws a race frame. This is the only path by
     * which drawLevel is reached.
     */
    volatile int pendingRedraw;
    /**
     * Ranges from 0 to 5 and is sent to the players as volumeLevel * 20, so level 3 sets 60 on the
     * 0 to 100 scale.
     */
    private int volumeLevel;
    /**
     * Stays 0 until paint case 7 has run once, and then becomes 5.
     */
    private int menuCount;
    /**
     * Cleared when the volume is lowered to 0 and set again by any raise. resumeMusic,
     * resumeEffect and startCountdown stop their player instead of starting it while this is
     * false.
     */
    private boolean soundEnabled;
    /**
     * paused marks a user pause, and suspended stops the run loop from drawing race frames.
     * confirmExit shows the exit prompt; hideNotify sets both suspended and confirmExit, so
     * returning to the app lands on the exit prompt.
     */
    boolean paused;
    volatile boolean suspended;
    boolean confirmExit;
    /**
     * Cleared only by quitGame, which ends the run loop.
     */
    private volatile boolean running;
    public Font defaultFont;
    public Font titleFont;
    public Font smallFont;
    private VolumeControl musicVolume;
    private VolumeControl effectVolume;
    private VolumeControl countdownVolume;
    /**
     * 0 means the current screen has not started its music yet. paint cases 1, 3 and 7 call
     * resumeMusic once and then set it to 1, and every stop method resets it to 0.
     */
    private int musicStarted;
    GameData gameData;
    Vector storedScores;
    /**
     * Last and best score per mode, drawn on the mode screen. A best score is replaced whenever
     * the last score is equal or higher.
     */
    int bestScore1;
    int lastScore1;
    int bestScore2;
    int lastScore2;
    /**
     * Copied into lastScore1 or lastScore2 whenever a live race is left through hideNotify, the
     * top-right tap or the '#' key.
     */
    int currentScore;
    Image backButtonImage;
    Image pauseButtonImage;
    Image playButtonImage;
    Image leftTurnImage;
    Image rightTurnImage;
    /**
     * Row highlighted on the language screen, moved by UP and DOWN in keyPressed.
     */
    private int languageIndex;
    /**
     * These fields are left by the last drawWrappedText call. The scroll arrows and the scroll
     * input read them to keep scrollOffset between 0 and lineCount minus linesPerPage.
     */
    private String[] wrappedLines;
    private int lineCount;
    private int scrollOffset;
    private int linesPerPage;

    public GameScreen() {
        // Passing false to GameCanvas keeps the normal key events, so keyPressed, keyReleased and
        // keyRepeated are still called.
        super(false);
        langIndices = new int[]{-1};
        langCount = 0;
        musicPlayer = null;
        effectPlayer = null;
        countdownPlayer = null;
        onStartingGrid = true;
        gameOver = false;
        beforeStart = true;
        startTapped = false;
        leftTapBlocked = false;
        rightTapBlocked = false;
        highestLevel = 1;
        menuTop = 140;
        reserved = 0;
        menuItemHeight = 25;
        volumeLevel = 5;
        menuCount = 0;
        soundEnabled = true;
        running = true;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bestScore1 = 0;
        lastScore1 = 0;
        bestScore2 = 0;
        lastScore2 = 0;
        currentScore = 0;
        backButtonImage = null;
        pauseButtonImage = null;
        playButtonImage = null;
        leftTurnImage = null;
        rightTurnImage = null;
        // Full-screen mode is set before the width and height are read, so they cover the whole
        // display rather than the area left by a title bar.
        setFullScreenMode(true);
        // getGraphics on a GameCanvas returns the off-screen buffer, not the screen.
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Must run before the state choice below, because it fills langCount.
        detectLanguages();

        if (langCount == 1) {
            state = 6;
        } else {
            state = 10;
        }

        gameData = new GameData();
        storedScores = new Vector();
        level = 1;

        try {
            // If either icon fails to load, the field stays null. paint case 3 reads both icons
            // inside its try block.
            volumeBarIcon = Image.createImage("/vol0.png");
            volumeFillIcon = Image.createImage("/vol1.png");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("vcxzcxvxcv");
        }

        // Subclass assets are loaded before the run thread starts, so the first frames can use
        // them.
        loadAssets();
        // The second menu item starts highlighted. The run thread starts on the next line, after
        // every field has been set.
        menuIndex = 2;
        (new Thread(this)).start();
    }

    /**
     * Reads exactly 31 strings with DataInputStream.readUTF, each a two-byte length followed by
     * modified UTF-8, into texts in order. If the file is short or unreadable, the read stops
     * there and the remaining entries keep their earlier values, which are null at first.
     */
    private void loadStrings(String fileName) {
        InputStream stream = getClass().getResourceAsStream(fileName);

        try {
            DataInputStream dataStream = new DataInputStream(stream);

            for (int i = 0; i < 31; ++i) {
                texts[i] = dataStream.readUTF();
            }
        } catch (Exception ex) {
            System.out.println("ddher434");
        }

        // Closes the file whether or not the reads succeeded. A missing file leaves stream null.
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Probes langPaths indexes 0 to 4 and records each one that opens and yields a byte. Because
     * langPaths has a single entry, at most index 0 is recorded.
     */
    private void detectLanguages() {
        for (int i = 0; i < 5; ++i) {
            try {
                InputStream is = getClass().getResourceAsStream(langPaths[i]);
                // Probes for the resource by reading one byte, then closes it. A missing file
                // returns null, the call throws, and the catch skips that language.
                is.read();
                is.close();
            } catch (Exception ex) {
                continue;
            }
            // This line is outside the try, and it is reached only after a successful probe.
            langIndices[langCount++] = i;
        }

        // With exactly one language, its strings load at once and the constructor goes straight to
        // the logo. Otherwise the language screen loads them when FIRE is pressed.
        if (langCount == 1) {
            loadStrings(langPaths[langIndices[0]]);
        }
    }

    /**
     * Lists the found languages in rows 31 pixels apart, starting at a quarter of the screen
     * height, and draws the highlight 6 pixels above the row of languageIndex. On a 320-pixel
     * display the rows start at y 80, and index 0 puts the highlight at y 74. A missing image ends
     * the drawing through the catch.
     */
    private void drawLanguageMenu(Graphics g) {
        try {
            String[] langNames = {"English", "Deutsch", "Español", "Italiano", "Français"};
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xFFFFFF);

            for (int i = 0; i < langCount; ++i) {
                // The icon is anchored at its top right so that it ends just left of the name.
                g.drawString(langNames[langIndices[i]], screenWidth / 3, getHeight() / 4 + i * 31, Graphics.TOP | Graphics.LEFT);
                // The icon file is numbered by row position i, whereas the name is looked up
                // through langIndices.
                Image icon = Image.createImage("/langIcons/icon" + i + ".png");
                g.drawImage(icon, screenWidth / 3 - 5, getHeight() / 4 + i * 31, Graphics.TOP | Graphics.RIGHT);
            }

            Image rect = Image.createImage("/menuRect.png");
            g.drawImage(rect, 0, getHeight() / 4 + 31 * languageIndex - 6, 0);
        } catch (Exception ex) {
            System.out.println("swafsafds");
        }
    }

    /**
     * Creates the MIDI music player only on the first call; later calls do nothing even with a
     * different file name. The player is realized, set to loop without end (-1) and given the
     * current volume, but not started. resumeMusic starts it.
     */
    public final void playMusic(String fileName) {
        if (musicPlayer == null) {
            InputStream is = getClass().getResourceAsStream("/sound/" + fileName);
            try {
                musicPlayer = Manager.createPlayer(is, "audio/midi");
                musicPlayer.realize();
                musicPlayer.setLoopCount(-1);
                musicVolume = (VolumeControl)musicPlayer.getControl("VolumeControl");
                // The 0 to 5 level maps to the 0 to 100 VolumeControl scale, so level 5 gives 100.
                musicVolume.setLevel(volumeLevel * 20);
            } catch (MediaException ex) {
                ex.printStackTrace();
                System.out.println("xzvzcxvcx");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("vvzxerwwe");
            }
        }
    }

    /**
     * Like playMusic, but for a looping AMR effect. It creates the player once, leaves it
     * unstarted, and resumeEffect starts or stops it.
     */
    public final void playEffect(String fileName) {
        if (effectPlayer == null) {
            InputStream is = getClass().getResourceAsStream("/sound/" + fileName);
            try {
                effectPlayer = Manager.createPlayer(is, "audio/amr");
                effectPlayer.realize();
                effectPlayer.setLoopCount(-1);
                effectVolume = (VolumeControl)effectPlayer.getControl("VolumeControl");
                effectVolume.setLevel(volumeLevel * 20);
            } catch (MediaException ex) {
                ex.printStackTrace();
                System.out.println("zxvweterwtre");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("bxcgvfbcvb");
            }
        }
    }

    /**
     * No loop count is set here, so the countdown uses the player's default of one playback.
     * releaseCountdown nulls the player, and the next call builds a fresh one from the stream.
     */
    public final void playCountdown(String fileName) {
        if (countdownPlayer == null) {
            InputStream is = getClass().getResourceAsStream("/sound/" + fileName);
            try {
                countdownPlayer = Manager.createPlayer(is, "audio/amr");
                countdownPlayer.realize();
                countdownVolume = (VolumeControl)countdownPlayer.getControl("VolumeControl");
                countdownVolume.setLevel(volumeLevel * 20);
            } catch (MediaException ex) {
                ex.printStackTrace();
                System.out.println("zxvweterwtre");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("bxcgvfbcvb");
            }
        }
    }

    /**
     * Splits text into lines no wider than the screen minus 30 pixels, stores them in
     * wrappedLines, and draws the visible part of them between y 50 and 50 pixels above the
     * bottom, shifted by scrollOffset. Words break at spaces, '&' forces a break, and a word too
     * wide for one line is cut and ends with a hyphen. The lines are rebuilt on every paint.
     */
    private void drawWrappedText(Graphics g, String text, Font font, int startX, int startY,
                                 int lineHeight, int color, int anchor) {
        int maxWidth = screenWidth - 30;
        int textLength = text.length();
        int estimatedLines;

        // The first array size guess is three times the number of full widths the whole text
        // spans, with a floor of 5. For example, a text 1000 pixels wide with maxWidth 210 gives 4
        // * 3 = 12 slots.
        if ((estimatedLines = (font.stringWidth(text) / maxWidth) * 3) < 5) {
            estimatedLines = 5;
        }

        String[] tempLines = new String[estimatedLines];
        boolean breakAtNewline = false;
        int lineCount = 0;
        int lineStart = 0;
        int spacePos1 = 0;
        int spacePos2 = 0;
        int nextAmpersand;
        // '&' marks a forced line break
        int nextBreak = text.indexOf('&');

        if (-1 == nextBreak) {
            nextBreak = textLength;
        }

        // lineStart is the first character of the line being built, and spacePos1 is the space
        // where it may end. spacePos2 is the end of the following word, so the loop asks whether
        // adding one more word would overflow.
        do {
            spacePos1 = text.indexOf(' ', spacePos1 + 1);
            if (-1 == spacePos1) {
                spacePos1 = textLength;
            } else {
                spacePos2 = text.indexOf(' ', spacePos1 + 1);
                if (-1 == spacePos2) {
                    spacePos2 = textLength;
                }

                // The '&' search runs only while a forced break remains. An '&' that comes before
                // the next space ends the look-ahead word there.
                if (nextBreak != textLength) {
                    nextAmpersand = text.indexOf('&', spacePos1 + 1);
                    if (nextAmpersand < spacePos2) {
                        spacePos2 = nextAmpersand;
                    }
                }
            }

            // When a forced break comes at or before the candidate space, it becomes the break
            // point, and the search moves to the next '&'.
            if (nextBreak <= spacePos1) {
                breakAtNewline = true;
                spacePos1 = nextBreak;
                nextBreak = text.indexOf('&', nextBreak + 1);
                if (-1 == nextBreak) {
                    nextBreak = textLength;
                }
            }

            // A line is emitted on a forced break, or when text up to spacePos2 is wider than
            // maxWidth. With maxWidth 210, if "one two" measures 190 and "one two three" measures
            // 230, the line ends after "two".
            if (breakAtNewline || maxWidth < font.substringWidth(text, lineStart, spacePos2 - lineStart)) {
                breakAtNewline = false;
                // A single word wider than the line is shortened one character at a time until it
                // fits within maxWidth minus 10, which leaves room for the hyphen.
                if (maxWidth < font.substringWidth(text, lineStart, spacePos1 - lineStart)) {
                    do {
                        --spacePos1;
                    } while (maxWidth - 10 < font.substringWidth(text, lineStart, spacePos1 - lineStart));

                    tempLines[lineCount] = text.substring(lineStart, spacePos1) + "-";
                    // This decrement cancels the increment below, so the next line starts at the
                    // first character that was cut off instead of skipping it as a space.
                    spacePos1--;
                } else {
                    tempLines[lineCount] = text.substring(lineStart, spacePos1);
                }

                lineCount++;
                // When the array is full it doubles in size, for example from 12 to 24, and the
                // lines already built are copied over.
                if (lineCount >= estimatedLines) {
                    String[] newLines = new String[estimatedLines];
                    System.arraycopy(tempLines, 0, newLines, 0, estimatedLines);
                    estimatedLines <<= 1;
                    tempLines = new String[estimatedLines];
                    System.arraycopy(newLines, 0, tempLines, 0, newLines.length);
                }

                ++spacePos1;
                lineStart = spacePos1;
            }
        } while (spacePos1 < textLength);

        // Trims the array to the lines actually built, so lineCount matches the real count.
        wrappedLines = new String[lineCount];
        System.arraycopy(tempLines, 0, wrappedLines, 0, lineCount);
        this.lineCount = wrappedLines.length;
        // For a 320-pixel screen and a 14-pixel font, (320 - 100) / 14 gives 15 lines per page.
        linesPerPage = (screenHeight - 50 - 50) / font.getHeight();
        // Each line takes the font height plus one pixel, as in drawTextLines. With a 14-pixel
        // font and scrollOffset 2 the text moves up 30 pixels, so the third line lands at y 50.
        int scrollY = scrollOffset * (font.getHeight() + 1);
        g.setFont(font);
        g.setColor(0xFFFFFF);

        // Clipping is done by line position rather than setClip: lines that start above y 50 or at
        // or below screenHeight - 50 are skipped.
        drawTextLines(g, 50, screenHeight - 50, font, wrappedLines, startX, 50 - scrollY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each line at font height plus one pixel apart and returns the y just past the last
     * line. Lines outside the range from clipStart up to clipEnd still advance y, so positions
     * stay aligned while scrolling.
     */
    private static int drawTextLines(Graphics g, int clipStart, int clipEnd, Font font,
                                     String[] lines, int x, int startY, int anchor) {
        int lineHeight = font.getHeight() + 1;
        g.setFont(font);

        for (int i = 0; i < lines.length; ++i) {
            if (clipStart <= startY && startY < clipEnd) {
                g.drawString(lines[i], x, startY, anchor);
            }
            startY += lineHeight;
        }

        return startY;
    }

    /**
     * Decides which arrows to show from scrollOffset, lineCount and linesPerPage as left by the
     * last drawWrappedText. The up arrow rests on y 50 and the down arrow on the bottom edge,
     * inside the 60-pixel tap bands that scroll.
     */
    private void drawScrollArrows(Graphics g, int textHeight, int firstLine,
                                  int lastLine, int totalLines) {
        try {
            Image upArrow;
            if (scrollOffset > 0) {
                upArrow = Image.createImage("/up.png");
                g.drawImage(upArrow, getWidth() / 2, 50, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // With 20 lines and 15 per page, the down arrow shows for offsets 0 to 4, which
            // matches the scroll-down limit in the input handlers.
            if (scrollOffset < lineCount - linesPerPage) {
                Image downArrow = Image.createImage("/down.png");
                g.drawImage(downArrow, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception ex) {
            System.out.println("fhreh5rthydf");
        }
    }

    /**
     * Starts the music when sound is enabled and stops it when it is not, so a volume of 0
     * silences a screen the next time it calls this. It does nothing if playMusic never created
     * the player.
     */
    public final void resumeMusic() {
        try {
            if (!soundEnabled) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                }
            } else if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
            System.out.println("bhfdret54");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("xcvg5yt5");
        }
    }

    /**
     * Applies the same sound rule as resumeMusic to the effect player.
     */
    public final void resumeEffect() {
        try {
            if (!soundEnabled) {
                if (effectPlayer != null) {
                    effectPlayer.stop();
                }
            } else if (effectPlayer != null) {
                effectPlayer.start();
            }
        } catch (MediaException ex) {
            System.out.println("" + "************2**************" + ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("redgt43 error");
        }
    }

    /**
     * Builds the countdown player if it is missing, then starts it, or stops it if sound is
     * disabled.
     */
    public final void startCountdown() {
        try {
            playCountdown("timecount.amr");

            if (!soundEnabled) {
                if (countdownPlayer != null) {
                    countdownPlayer.stop();
                }
            } else if (countdownPlayer != null) {
                countdownPlayer.start();
            }
        } catch (MediaException ex) {
            System.out.println("" + "************2**************" + ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("redgt43 error");
        }
    }

    /**
     * Stops the music but keeps the player for the next resumeMusic. Resetting musicStarted lets
     * the next menu-type paint start it again.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
            System.out.println("sdgft43t error");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("dfhgdfhfd error");
        }
        musicStarted = 0;
    }

    /**
     * Keeps the effect player for reuse by resumeEffect, and also resets musicStarted.
     */
    public final void stopEffect() {
        try {
            if (effectPlayer != null) {
                effectPlayer.stop();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
            System.out.println("fghreyt43 error");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("fsdg34tg53 error");
        }
        musicStarted = 0;
    }

    /**
     * Unlike the other stop methods, this deallocates the countdown player and drops it, so
     * startCountdown creates a new one.
     */
    public final void releaseCountdown() {
        try {
            if (countdownPlayer != null) {
                countdownPlayer.stop();
                countdownPlayer.deallocate();
                countdownPlayer = null;
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
            System.out.println("fghreyt43 error");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("fsdg34tg53 error");
        }
        musicStarted = 0;
    }

    /**
     * Called after prepareLevel and startLevelTimer whenever a race begins from the mode screen.
     */
    public abstract void startLevel();

    /**
     * Called when a race is left for the menu, after the score has been handled.
     */
    abstract void clearBoard();

    /**
     * Draws the screen selected by state. Menu screens build their images from resources on each
     * paint, and the race screen shows the off-screen buffer with any pause or exit overlay on
     * top.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 1:
                // Starts the menu music once per visit; musicStarted becomes 1 so later repaints
                // skip this.
                if (musicStarted == 0) {
                    resumeMusic();
                    musicStarted = 1;
                }

                try {
                    // Scores are reloaded before drawing, so the figures shown match the stored
                    // ones.
                    loadScores();
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    Image bgImg = Image.createImage("/splash_bg.png");
                    g.drawImage(bgImg, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    Image titleImg = Image.createImage("/modeTitle.png");
                    g.drawImage(titleImg, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    Image mode1Img = Image.createImage("/mode1.png");
                    g.drawImage(mode1Img, getWidth() / 2, getHeight() / 3, Graphics.HCENTER | Graphics.VCENTER);
                    Image mode2Img = Image.createImage("/mode2.png");
                    g.drawImage(mode2Img, getWidth() / 2, getHeight() / 2 + getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);

                    // The frame is drawn around the mode 2 image when that mode is chosen, and
                    // around mode 1 otherwise, including when modeChoice is still 0.
                    if (modeChoice == 2) {
                        Image rectImg = Image.createImage("/modeRect.png");
                        g.drawImage(rectImg, getWidth() / 2, getHeight() / 2 + getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        Image rectImg = Image.createImage("/modeRect.png");
                        g.drawImage(rectImg, getWidth() / 2, getHeight() / 3, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    Image backBtn = Image.createImage("/back.png");
                    // The back button sits in the bottom-right corner, where the 60 by 60 tap zone
                    // in pointerPressed returns to the menu.
                    g.drawImage(backBtn, getWidth() - Image.createImage("/back.png").getWidth(),
                                getHeight() - Image.createImage("/back.png").getHeight(), 0);
                    g.setColor(255, 255, 255);
                    g.setFont(defaultFont);
                    // Each number is centred on x 70 by subtracting half its width. A score 24
                    // pixels wide starts at x 58.
                    g.drawString(lastScore1 + "", 70 - defaultFont.stringWidth(Integer.toString(lastScore1)) / 2, 92, 0);
                    g.drawString(bestScore1 + "", 70 - defaultFont.stringWidth(Integer.toString(bestScore1)) / 2, 115, 0);
                    g.drawString(lastScore2 + "", 70 - defaultFont.stringWidth(Integer.toString(lastScore2)) / 2, 225, 0);
                    g.drawString(bestScore2 + "", 70 - defaultFont.stringWidth(Integer.toString(bestScore2)) / 2, 248, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("dfgte443");
                }
                break;
            case 2:
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(Image.createImage("/back.png"),
                                getWidth() - Image.createImage("/back.png").getWidth(),
                                getHeight() - Image.createImage("/back.png").getHeight(), 0);
                    g.setFont(smallFont);
                    g.setColor(0);
                    // Wraps and draws texts[14], which also refreshes lineCount and linesPerPage
                    // before the arrows use them on the next line.
                    drawWrappedText(g, texts[14], smallFont, 0, 50, 30, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                    drawScrollArrows(g, screenHeight - 100, linesPerPage * scrollOffset,
                                     linesPerPage * scrollOffset + linesPerPage - 1, lineCount);
                    g.setColor(0xFFFFFF);
                    // The title is drawn after the text so it stays on top of any line that
                    // reaches the top band.
                    g.drawString(texts[2], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("dfh453434");
                }
                break;
            case 3:
                if (musicStarted == 0) {
                    resumeMusic();
                    musicStarted = 1;
                }
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    Image backImg = Image.createImage("/back.png");
                    g.drawImage(backImg, getWidth() - Image.createImage("/back.png").getWidth(),
                                getHeight() - Image.createImage("/back.png").getHeight(), 0);
                    g.drawImage(Image.createImage("/left.png"), 1, getHeight() / 2 - Image.createImage("/left.png").getHeight() / 2, 0);
                    g.drawImage(Image.createImage("/right.png"), getWidth() - Image.createImage("/right.png").getWidth(),
                                getHeight() / 2 - Image.createImage("/right.png").getHeight() / 2, 0);
                    g.setColor(0xFFFFFF);
                    g.setFont(defaultFont);
                    g.setColor(0xFFFFFF);
                    g.drawString(texts[4] + "", screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                    Image volBg = Image.createImage("/vol.png");
                    g.drawImage(volBg, getWidth() / 2 - volumeBarIcon.getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(volumeBarIcon, getWidth() / 2 + volumeBarIcon.getWidth() / 3, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // The clip width is 16 pixels per volume step, so level 3 shows 48 pixels of
                    // the fill image, and level 0 shows none.
                    g.setClip(getWidth() / 2 - volumeBarIcon.getWidth() / 5, getHeight() / 2 - 25, 16 * volumeLevel, 55);
                    g.drawImage(volumeFillIcon, getWidth() / 2 + volumeBarIcon.getWidth() / 3, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // Asking for another repaint from inside paint keeps this screen redrawing for
                    // as long as it is shown.
                    repaint();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("dfh453434");
                }
                break;
            case 4:
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(Image.createImage("/back.png"),
                                getWidth() - Image.createImage("/back.png").getWidth(),
                                getHeight() - Image.createImage("/back.png").getHeight(), 0);
                    g.setColor(0);
                    g.setFont(defaultFont);
                    g.setColor(0xFFFFFF);
                    g.drawString(texts[5] + "", screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(smallFont);
                    // Draws the page texts[15] at x 10, with the same scrolling rules as screen 2.
                    drawWrappedText(g, texts[15], smallFont, 10, 50, 30, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                    drawScrollArrows(g, screenHeight - 100, linesPerPage * scrollOffset,
                                     linesPerPage * scrollOffset + linesPerPage - 1, lineCount);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("dfh453434");
                }
                break;
            case 5:
                // Menu item 5 sets this state, and painting it ends the game through quitGame.
                quitGame();
                break;
            case 6:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("jfjfgjhgfjgf");
                }
                System.out.println("logo");
                break;
            case 7:
                try {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // Item n of this list opens screen n when selected, because the selection
                    // copies menuIndex into state.
                    String[] menuItems = {texts[1], texts[2], texts[4], texts[5], texts[6]};

                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(Image.createImage("/title.png"), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    menuCount = menuItems.length;
                    g.setFont(smallFont);
                    // With five 25-pixel items on a 320-pixel screen, the menu starts at y 195, so
                    // the taps for item 2 fall between y 220 and 245.
                    menuTop = getHeight() - menuItems.length * menuItemHeight;
                    g.setColor(0xFFFFFF);
                    // The highlight bar is placed 6 pixels above the row of menuIndex. For
                    // menuIndex 2 and menuTop 195 that is y 214.
                    g.drawImage(Image.createImage("/menuRect.png"), 0,
                                menuTop + menuItemHeight * menuIndex - menuItemHeight - 6, Graphics.TOP | Graphics.LEFT);

                    for (int j = 0; j < menuItems.length; j++) {
                        // Icons are right-anchored at x 25 and labels left-anchored at x 30, so
                        // each icon ends just before its label.
                        g.drawImage(Image.createImage("/icon/icon" + j + ".png"),
                                    25, menuTop + menuItemHeight * j, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(menuItems[j] + "", 30,
                                     menuTop + menuItemHeight * j, Graphics.TOP | Graphics.LEFT);
                    }

                    // Redraws the selected label in yellow over the white one.
                    g.setColor(0xFFFF00);
                    g.drawString(menuItems[menuIndex - 1] + "", 30,
                                 menuTop + menuItemHeight * (menuIndex - 1), Graphics.TOP | Graphics.LEFT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("nhjrde43");
                }

                if (musicStarted == 0) {
                    resumeMusic();
                    musicStarted = 1;
                }
                break;
            case 8:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    g.drawImage(Image.createImage("/splash_bg.png"), 0, 0, 0);
                    Image logoImg = Image.createImage("/splash.png");
                    g.drawImage(logoImg, 0, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("4655476");
                }
                // Clearing the flag here means the main menu will start its music when it first
                // paints.
                musicStarted = 0;
                break;
            case 9:
                // The race frame is the off-screen buffer that drawLevel fills.
                super.paint(g);
                // The pause overlay shows only for a user pause. A suspension from hideNotify also
                // sets confirmExit, so it shows the exit prompt instead.
                if (paused && suspended && !confirmExit) {
                    g.setFont(defaultFont);
                    g.setColor(0xFFFFFF);
                    try {
                        g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(Image.createImage("/pause.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // The play button sits in the bottom-left 60 by 60 area that resumes the
                        // race.
                        g.drawImage(playButtonImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    } catch (Exception ex) {
                        System.out.println("dfghdfhdf43");
                    }
                    System.out.println("pauseddddddddd mamnsdgs ");
                    // Keeps repainting while the overlay is shown, so it stays drawn over the
                    // buffer.
                    repaint();
                } else if (confirmExit) {
                    try {
                        g.setFont(defaultFont);
                        g.setColor(0xFFFFFF);
                        g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(Image.createImage("/exit.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // The labels are pinned to the bottom-right and bottom-left corners,
                        // matching the corner tap zones in pointerPressed.
                        g.drawString(texts[17] + "", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawString(texts[18] + "", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("gsdfgdfgett");
                    }
                    repaint();
                }
                break;
            case 10:
                // The language list is drawn from the langIndices found at start-up.
                drawLanguageMenu(g);
                break;
        }
    }

    /**
     * Called when a race starts and on every resume from pause or from the exit prompt.
     */
    abstract void startLevelTimer();

    /**
     * Called once by the constructor, before the run thread starts.
     */
    abstract void loadAssets();

    /**
     * Called on pause, on suspension, when leaving a race and from quitGame. In quitGame, running
     * is cleared only if this returns normally.
     */
    abstract void stopLevelTimer();

    abstract void stopCountdownTimer();

    /**
     * Called only from the run thread with the off-screen graphics, and always followed by
     * flushGraphics.
     */
    abstract void drawLevel(Graphics g);

    /**
     * Stops the music, raises the best level reached, stops the level timer and clears running so
     * the run loop ends, then hands over to the subclass through onQuit.
     */
    private void quitGame() {
        stopMusic();

        // highestLevel only ever rises to level before the level timer stops.
        if (highestLevel < level) {
            highestLevel = level;
        }

        try {
            stopLevelTimer();
            // The run loop stops only if stopLevelTimer returns without throwing.
            running = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("hfd34435");
        }

        // Runs even when stopping the timer threw, so the subclass shutdown step is not skipped.
        onQuit();
    }

    /**
     * Last step of quitGame, reached from the quit menu item, '#' on the exit prompt, or the
     * bottom-right tap on that prompt.
     */
    abstract void onQuit();

    /**
     * Called when the canvas leaves the screen. In a race it suspends play and raises the exit
     * prompt, records and saves the score, and stops sounds and timers. On the mode screen it
     * saves scores. It always stops the music.
     */
    public void hideNotify() {
        try {
            System.out.println("hide writr rms");

            if (state == 9) {
                suspended = true;
                confirmExit = true;

                // With bestScore1 at 80 and a current score of 95, lastScore1 and bestScore1 both
                // become 95. A current score of 60 changes only lastScore1.
                if (modeChoice == 1) {
                    lastScore1 = currentScore;

                    if (bestScore1 <= lastScore1) {
                        bestScore1 = lastScore1;
                    }
                } else if (modeChoice == 2) {
                    lastScore2 = currentScore;

                    if (bestScore2 <= lastScore2) {
                        bestScore2 = lastScore2;
                    }
                }

                saveScores();
                stopEffect();
                releaseCountdown();
                stopLevelTimer();
                stopCountdownTimer();
            }

            if (state == 1) {
                saveScores();
            }

            stopMusic();
            musicStarted = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("fdewr544");
        }
    }

    /**
     * Handles a tap according to the state. Each state branch ends with its own return, so a tap
     * is handled by one screen only. g is the off-screen buffer, which is passed to the corner tap
     * handlers.
     */
    protected void pointerPressed(int x, int y) {
        Graphics g = getGraphics();

        if (state == 7) {
            try {
                boolean selected = false;

                // Each item is a band menuItemHeight tall starting at menuTop, limited to the
                // width of the highlight image. A tap outside every band leaves selected false and
                // changes nothing.
                if (x > 0 && x < Image.createImage("/menuRect.png").getWidth() &&
                        y >= menuTop && y < menuTop + menuItemHeight) {
                    menuIndex = 1;
                    selected = true;
                    repaint();
                } else if (x > 0 && x < Image.createImage("/menuRect.png").getWidth() &&
                           y >= menuTop + menuItemHeight && y < menuTop + 2 * menuItemHeight) {
                    menuIndex = 2;
                    selected = true;
                    repaint();
                } else if (x > 0 && x < Image.createImage("/menuRect.png").getWidth() &&
                           y >= menuTop + 2 * menuItemHeight && y < menuTop + 3 * menuItemHeight) {
                    menuIndex = 3;
                    selected = true;
                    repaint();
                } else if (x > 0 && x < Image.createImage("/menuRect.png").getWidth() &&
                           y >= menuTop + 3 * menuItemHeight && y < menuTop + 4 * menuItemHeight) {
                    menuIndex = 4;
                    selected = true;
                    repaint();
                } else if (x > 0 && x < Image.createImage("/menuRect.png").getWidth() &&
                           y >= menuTop + 4 * menuItemHeight && y < menuTop + 5 * menuItemHeight) {
                    menuIndex = 5;
                    selected = true;
                    repaint();
                }

                // Selecting an item resets the scroll, so a text page always opens at its top.
                if (selected) {
                    scrollOffset = 0;
                    state = menuIndex;
                }

                // The text pages stop the music on entry. The volume and mode screens keep it,
                // because their paint calls resumeMusic.
                if (state == 4 || state == 2) {
                    stopMusic();
                }
            } catch (Exception ex) {
                System.out.println("menu error");
            }
            return;
        }

        if (state == 2) {
            try {
                // The bottom-right 60 by 60 corner returns to the menu.
                if (x > getWidth() - 60 && y > getHeight() - 60) {
                    state = 7;
                    repaint();
                } else if (x > getWidth() / 2 - 30 && x < getWidth() / 2 + 30) {
                    if (y > getHeight() - 60) {
                        if (scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        }
                        repaint();
                    } else if (y > Image.createImage("/modeTitle.png").getHeight() &&
                               y < Image.createImage("/modeTitle.png").getHeight() + 60) {
                        // While linesPerPage is positive, this test equals scrollOffset > 0, so
                        // scrolling up stops at the first line.
                        if (linesPerPage * scrollOffset > 0) {
                            scrollOffset--;
                        }
                        repaint();
                    }
                }
            } catch (Exception ex) {
                System.out.println("help error");
            }
            repaint();
            return;
        }

        // The second text page uses the same tap zones as screen 2, written as flat conditions.
        if (state == 4) {
            try {
                if (x > getWidth() - 60 && y > getHeight() - 60) {
                    state = 7;
                    repaint();
                } else if (x > getWidth() / 2 - 30 && x < getWidth() / 2 + 30 &&
                           y > getHeight() - 60) {
                    if (scrollOffset < lineCount - linesPerPage) {
                        scrollOffset++;
                    }
                    repaint();
                } else if (x > getWidth() / 2 - 30 && x < getWidth() / 2 + 30 &&
                           y > Image.createImage("/modeTitle.png").getHeight() &&
                           y < Image.createImage("/modeTitle.png").getHeight() + 60) {
                    if (linesPerPage * scrollOffset > 0) {
                        scrollOffset--;
                    }
                    repaint();
                }
            } catch (Exception ex) {
                System.out.println("help error");
            }
            repaint();
            return;
        }

        if (state == 3) {
            System.out.println("sound");

            try {
                // The left zone is the left arrow's width plus 30 pixels, within a band of half
                // the arrow height plus 30 above and below the centre line. Each tap lowers the
                // volume one step.
                if (x < Image.createImage("/right.png").getWidth() + 30 &&
                        y > getHeight() / 2 - (Image.createImage("/left.png").getHeight() / 2 + 30) &&
                        y < getHeight() / 2 + (Image.createImage("/left.png").getHeight() / 2 + 30)) {
                    if (volumeLevel > 0) {
                        volumeLevel--;

                        if (musicPlayer != null) {
                            musicVolume.setLevel(volumeLevel * 20);
                        }

                        if (effectPlayer != null) {
                            effectVolume.setLevel(volumeLevel * 20);
                        }

                        if (countdownPlayer != null) {
                            countdownVolume.setLevel(volumeLevel * 20);
                        }
                    }

                    // Reaching 0 disables sound. Resetting musicStarted and repainting then makes
                    // paint call resumeMusic, which stops the music.
                    if (volumeLevel == 0) {
                        soundEnabled = false;
                    }

                    musicStarted = 0;
                    state = 3;
                    repaint();
                    return;
                }

                // The right zone mirrors the left one at the right edge. Any raise turns sound
                // back on, and the following repaint restarts the music.
                if (x > getWidth() - (Image.createImage("/right.png").getWidth() + 30) &&
                        x < getWidth() &&
                        y > getHeight() / 2 - (Image.createImage("/left.png").getHeight() / 2 + 30) &&
                        y < getHeight() / 2 + (Image.createImage("/left.png").getHeight() / 2 + 30)) {
                    if (volumeLevel < 5) {
                        soundEnabled = true;
                        volumeLevel++;

                        if (musicPlayer != null) {
                            musicVolume.setLevel(volumeLevel * 20);
                        }

                        if (effectPlayer != null) {
                            effectVolume.setLevel(volumeLevel * 20);
                        }

                        if (countdownPlayer != null) {
                            countdownVolume.setLevel(volumeLevel * 20);
                        }
                    }

                    musicStarted = 0;
                    state = 3;
                    repaint();
                    return;
                }

                // This check is reached only when neither arrow zone matched, since both of those
                // return.
                if (x > getWidth() - 60 && y > getHeight() - 60) {
                    state = 7;
                    repaint();
                }
            } catch (Exception ex) {
                System.out.println("sound error");
            }
            return;
        }

        if (state == 1) {
            try {
                // The corner returns to the menu; otherwise a tap on either mode image picks that
                // mode and enters the race.
                if (x > getWidth() - 60 && y > getHeight() - 60) {
                    state = 7;
                    repaint();
                } else if (x > getWidth() / 2 - Image.createImage("/mode1.png").getWidth() / 2 &&
                           x < getWidth() / 2 + Image.createImage("/mode1.png").getWidth() / 2) {
                    if (y > getHeight() / 3 - Image.createImage("/mode1.png").getHeight() / 2 &&
                            y < getHeight() / 3 + Image.createImage("/mode1.png").getHeight() / 2) {
                        modeChoice = 1;
                        state = 9;
                        stopMusic();
                    } else if (y > getHeight() / 2 + getHeight() / 4 - Image.createImage("/mode1.png").getHeight() / 2 &&
                               y < getHeight() / 2 + getHeight() / 4 + Image.createImage("/mode1.png").getHeight() / 2) {
                        modeChoice = 2;
                        state = 9;
                        stopMusic();
                    }
                }

                // Level start order is prepareLevel, clear suspended, startLevelTimer, then
                // startLevel. The keyboard path follows the same sequence.
                if (state == 9 && modeChoice == 2) {
                    prepareLevel();
                    // modeChoice is set again after prepareLevel, so startLevelTimer and
                    // startLevel see the chosen mode.
                    modeChoice = 2;

                    // suspended may still be set from leaving an earlier race. Clearing it lets
                    // the run loop draw the new race.
                    if (suspended) {
                        suspended = false;
                    }

                    startLevelTimer();
                    startLevel();
                    musicStarted = 0;
                    state = 9;
                    repaint();
                } else if (state == 9 && modeChoice == 1) {
                    prepareLevel();
                    modeChoice = 1;

                    if (suspended) {
                        suspended = false;
                    }

                    startLevelTimer();
                    startLevel();
                    musicStarted = 0;
                    state = 9;
                    repaint();
                }
            } catch (Exception ex) {
                System.out.println("level error");
            }
            return;
        }

        if (state == 9) {
            try {
                // On the exit prompt only two corners act: bottom-left resumes and bottom-right
                // quits.
                if (confirmExit) {
                    if (state == 9 && suspended && x < 60 && y > getHeight() - 60) {
                        startLevelTimer();
                        musicStarted = 0;

                        // The effect restarts only once the race is under way and not finished.
                        if (!beforeStart && !gameOver) {
                            resumeEffect();
                        }

                        suspended = false;
                        paused = false;
                        confirmExit = false;
                        repaint();
                        return;
                    }

                    if (x > getWidth() - 60 && y > getHeight() - 60) {
                        quitGame();
                        repaint();
                    }
                } else if (x < 60 && y > getHeight() - 60) {
                    if (paused && state == 9) {
                        startLevelTimer();
                        paused = false;
                        suspended = false;
                        musicStarted = 0;

                        if (!beforeStart) {
                            resumeEffect();
                        }

                        repaint();
                        return;
                    }
                } else if (x < 60 && y < 60) {
                    if (!suspended && !paused && state == 9 && !gameOver) {
                        paused = true;
                        suspended = true;
                        stopMusic();
                        stopEffect();
                        releaseCountdown();
                        stopLevelTimer();
                        stopCountdownTimer();
                        System.out.println("pauseddddddddd ");
                        repaint();
                    }
                } else if (!gameOver && state == 9 && !startTapped && x > 0 && y > 0) {
                    startTapped = true;
                } else if (state == 9 && gameOver && x > 0 && y > 0) {
                    paused = false;
                    confirmExit = false;
                    suspended = true;
                    loadScores();
                    stopEffect();
                    releaseCountdown();
                    resumeMusic();
                    clearBoard();
                    stopLevelTimer();
                    stopCountdownTimer();
                    menuIndex = 1;
                    state = 7;
                    repaint();
                    System.out.println("game restarts");
                }

                // The bottom corner tap zones go to the subclass only while beforeStart is false,
                // the side is not blocked and the game is not paused. The return skips the
                // top-right check.
                if (x > screenWidth - 60 && x < screenWidth &&
                        y >= screenHeight - 60 && y < screenHeight && !confirmExit &&
                        !gameOver && !rightTapBlocked && !beforeStart && !paused) {
                    // Right after the subclass draws into the buffer, it is flushed to the screen.
                    // state is set back to 9 because the handler runs before it.
                    handleRightTap(g);
                    state = 9;
                    flushGraphics();
                    return;
                }

                if (x > 0 && x < 60 &&
                        y >= screenHeight - 60 && y < screenHeight && !confirmExit &&
                        !gameOver && !leftTapBlocked && !beforeStart) {
                    handleLeftTap(g);
                    state = 9;
                    flushGraphics();
                    return;
                }

                // The top-right corner leaves a live round for the menu, first stopping the timers
                // and recording the score.
                if (x > getWidth() - 60 && y < 60 && state == 9 && !gameOver && !paused) {
                    try {
                        if (state == 9) {
                            suspended = true;
                            stopLevelTimer();
                            stopCountdownTimer();

                            // Records the score for the active mode the same way hideNotify does,
                            // before saving.
                            if (modeChoice == 1) {
                                lastScore1 = currentScore;

                                if (bestScore1 <= lastScore1) {
                                    bestScore1 = lastScore1;
                                }
                            } else if (modeChoice == 2) {
                                lastScore2 = currentScore;

                                if (bestScore2 <= lastScore2) {
                                    bestScore2 = lastScore2;
                                }
                            }

                            saveScores();
                            releaseCountdown();
                            stopEffect();
                            resumeMusic();
                            clearBoard();
                        }

                        musicStarted = 0;
                        state = 7;
                        repaint();
                    } catch (Exception ex) {
                        System.out.println("fdgrt453");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("play area error");
            }
        }
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Handles keys in several passes. The language screen comes first, then the exit prompt or the
     * race shortcuts, then a switch on state. Without a return, one key can act in more than one
     * pass; for example, '*' in a race pauses and is still passed to handleKey.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        try {
            if (state == 10) {
                if (action == Canvas.DOWN) {
                    System.out.println("count:::" + languageIndex);

                    // With n paths, DOWN wraps from index n - 1 back to 0, and UP wraps from 0 to
                    // n - 1. With the single path the index stays 0.
                    if (languageIndex > langPaths.length - 2) {
                        languageIndex = 0;
                    } else {
                        languageIndex++;
                    }
                }

                if (action == Canvas.UP) {
                    languageIndex--;

                    if (languageIndex < 0) {
                        languageIndex = langPaths.length - 1;
                    }
                }

                // Loads the chosen language's strings, then moves to the logo screen that the run
                // thread times.
                if (action == Canvas.FIRE) {
                    loadStrings(langPaths[langIndices[languageIndex]]);
                    state = 6;
                }
            }

            // On the exit prompt, no other key acts, and the state switch below is skipped.
            if (confirmExit) {
                // On the exit prompt, '*' resumes play and '#' quits.
                if (state == 9 && keyCode == Canvas.KEY_STAR && suspended) {
                    startLevelTimer();
                    musicStarted = 0;

                    if (!beforeStart && !gameOver) {
                        resumeEffect();
                    }

                    suspended = false;
                    paused = false;
                    confirmExit = false;
                    repaint();
                    return;
                }

                if (keyCode == Canvas.KEY_POUND) {
                    quitGame();
                    repaint();
                    return;
                }
            } else {
                // Outside the prompt, '*' pauses a live race and stops every sound and both
                // timers, as the top-left tap does.
                if (!suspended && !paused && state == 9 && keyCode == Canvas.KEY_STAR && !gameOver) {
                    paused = true;
                    suspended = true;
                    stopMusic();
                    stopEffect();
                    releaseCountdown();
                    stopLevelTimer();
                    stopCountdownTimer();
                    System.out.println("pauseddddddddd ");
                    repaint();
                } else if (paused && keyCode == Canvas.KEY_STAR && state == 9) {
                    startLevelTimer();
                    paused = false;
                    suspended = false;
                    musicStarted = 0;

                    if (!beforeStart) {
                        resumeEffect();
                    }

                    repaint();
                } else if (keyCode == Canvas.KEY_POUND && state == 9) {
                    try {
                        if (state == 9) {
                            suspended = true;
                            stopLevelTimer();
                            stopCountdownTimer();

                            if (modeChoice == 1) {
                                lastScore1 = currentScore;

                                if (bestScore1 <= lastScore1) {
                                    bestScore1 = lastScore1;
                                }
                            } else if (modeChoice == 2) {
                                lastScore2 = currentScore;

                                if (bestScore2 <= lastScore2) {
                                    bestScore2 = lastScore2;
                                }
                            }

                            saveScores();
                            releaseCountdown();
                            stopEffect();
                            resumeMusic();
                            clearBoard();
                        }

                        musicStarted = 0;
                        state = 7;
                    } catch (Exception ex) {
                        System.out.println("fdgrt453");
                    }
                }

                switch (state) {
                    case 1:
                        if (keyCode == Canvas.KEY_POUND) {
                            state = 7;
                            musicStarted = 0;
                            repaint();
                        }

                        // The digits 2, 8 and 5 mirror up, down and fire.
                        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            // Choosing a mode only moves the frame, and FIRE or 5 starts the race.
                            modeChoice = 1;
                        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            modeChoice = 2;
                        }

                        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                            // This follows the tap path, in the order prepareLevel, clear
                            // suspended, startLevelTimer, startLevel.
                            state = 9;
                            stopMusic();

                            if (state == 9 && modeChoice == 2) {
                                prepareLevel();
                                modeChoice = 2;

                                if (suspended) {
                                    suspended = false;
                                }

                                startLevelTimer();
                                startLevel();
                                musicStarted = 0;
                                state = 9;
                            } else {
                                prepareLevel();
                                modeChoice = 1;

                                if (suspended) {
                                    suspended = false;
                                }

                                startLevelTimer();
                                startLevel();
                                musicStarted = 0;
                                state = 9;
                            }
                        }

                        repaint();
                        return;
                    case 2:
                        // FIRE, 5 or '#' returns to the menu. UP and DOWN scroll within the same
                        // limits as the taps.
                        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_POUND) {
                            state = 7;
                            musicStarted = 0;
                            repaint();
                        }

                        if (action == Canvas.UP) {
                            if (linesPerPage * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (action == Canvas.DOWN) {
                            if (scrollOffset < lineCount - linesPerPage) {
                                scrollOffset++;
                            }
                        }
                        repaint();
                        return;
                    case 3:
                        if (action == Canvas.FIRE || keyCode == Canvas.KEY_POUND) {
                            state = 7;
                            musicStarted = 0;
                            repaint();
                        }

                        // LEFT and RIGHT change the volume by one step, with the same 0 and 5
                        // limits and sound switching as the arrow taps.
                        if (action == Canvas.LEFT) {
                            if (volumeLevel > 0) {
                                volumeLevel--;

                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }

                                if (effectPlayer != null) {
                                    effectVolume.setLevel(volumeLevel * 20);
                                }
                            }

                            if (volumeLevel == 0) {
                                soundEnabled = false;
                            }

                            state = 3;
                            musicStarted = 0;
                            repaint();
                            return;
                        }

                        if (action == Canvas.RIGHT) {
                            if (volumeLevel < 5) {
                                soundEnabled = true;
                                volumeLevel++;

                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }

                                if (effectPlayer != null) {
                                    effectVolume.setLevel(volumeLevel * 20);
                                }
                            }

                            musicStarted = 0;
                            state = 3;
                            repaint();
                            return;
                        }
                        break;
                    case 4:
                        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_POUND) {
                            state = 7;
                            musicStarted = 0;
                            repaint();
                        }

                        if (action == Canvas.UP) {
                            if (linesPerPage * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (action == Canvas.DOWN) {
                            if (scrollOffset < lineCount - linesPerPage) {
                                scrollOffset++;
                            }
                        }
                        repaint();
                        return;
                    case 7:
                        // DOWN wraps from the last item to 1. With menuCount 5, index 4 goes to 5
                        // and 5 goes to 1. If the menu was never painted, menuCount is 0, and the
                        // index goes to 1.
                        if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            if (menuIndex > menuCount - 1) {
                                menuIndex = 1;
                            } else {
                                menuIndex++;
                            }
                            repaint();
                        }

                        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            // UP below 1 wraps to menuCount, so index 1 goes to 5.
                            menuIndex--;

                            if (menuIndex <= 0) {
                                menuIndex = menuCount;
                            }

                            repaint();
                        }

                        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                            scrollOffset = 0;
                            // As with a tap, the highlighted index becomes the new screen code.
                            state = menuIndex;

                            if (state == 4 || state == 2) {
                                stopMusic();
                            }

                            repaint();
                        }
                        repaint();
                        return;
                    case 9:
                        // During a race every key also reaches the subclass, including keys
                        // already used for pause above.
                        handleKey(keyCode);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("fggsfsdfsdf");
            return;
        }
    }
    /**
     * First step of starting a race. modeChoice is set again right after it.
     */
    public abstract void prepareLevel();
    /**
     * Called when a live race is left with a new score, and from hideNotify on the mode screen.
     */
    public abstract void saveScores();
    /**
     * Called before each mode-screen paint and when leaving a finished race.
     */
    public abstract void loadScores();
    abstract void handleKey(int keyCode);
    /**
     * Receives the off-screen graphics and runs only for a bottom-right tap in an unpaused race
     * that has started, is not over and is not blocked. flushGraphics follows.
     */
    public abstract void  handleRightTap(
            Graphics g);
    /**
     * Like handleRightTap, for the bottom-left corner, except that paused is not checked here.
     */
    public abstract void handleLeftTap(
            Graphics g);
    /**
     * Sleeps the calling thread. An interruption is logged, and the sleep ends early.
     */
    private static void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            System.out.println("ewgdfg4t4");
        }
    }

    /**
     * Loops until quitGame clears running, doing nothing while suspended. It shows the logo for
     * two seconds and the splash for three, then moves to the menu, and it draws race frames on
     * request. There is no sleep between passes.
     */
    public void run() {
        Graphics g = getGraphics();

        // The constructor sets the same start state; the choice is repeated here from langCount.
        if (langCount == 1) {
            state = 6;
        } else {
            state = 10;
        }

        while (running) {
            if (!suspended) {
                // The logo advances to the splash, and the next check in the same pass advances
                // the splash to the menu three seconds later.
                if (state == 6) {
                    pause(2000);
                    state = 8;
                    repaint();
                }

                if (state == 8) {
                    pause(3000);
                    state = 7;
                    repaint();
                }

                // The request is cleared before drawing, so a request made while drawLevel runs is
                // kept for the next pass.
                if (state == 9 && !suspended && pendingRedraw > 0) {
                    pendingRedraw = 0;
                    drawLevel(g);
                    flushGraphics();
                }
            }
        }
    }

    /**
     * Key releases reach the subclass only during a race that is not suspended.
     */
    protected void keyReleased(int keyCode) {
        if (state == 9 && !suspended) {
            handleKeyReleased(keyCode);
        }
    }

    abstract void handleKeyReleased(int keyCode);

    /**
     * Held-key repeats are forwarded under the same race and not-suspended condition as releases.
     */
    protected void keyRepeated(int keyCode) {
        if (state == 9 && !suspended) {
            handleKeyRepeat(keyCode);
        }
    }

    abstract void handleKeyRepeat(int keyCode);
}
