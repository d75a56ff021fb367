/*
 * Runs one race on a two-lane road. prepareLevel loads the images, startLevel places the six-car
 * starting grid and the player, and drawLevel both advances and paints one frame: scrolling,
 * traffic, collisions, the timer and score display, level-ups, the countdown and the game-over
 * screen. The six traffic fields form a queue in which each respawned car is placed above its
 * predecessor (car1 above car6, car2 above car1, and so on), so the order of respawnCar calls
 * matters. Lane changes from handleLeftTap, handleRightTap or handleKey run checkSideCollision,
 * which shares the playerCollided, collisionSpeed and blast state with the frame loop. Best and
 * last scores for both modes are kept as four string records, rewritten by saveScores and read
 * back by loadScores.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The RaceCanvas class extends GameScreen and manages the actual racing
 * game logic and drawing. It is responsible for initializing the game level,
 * drawing the background, cars, player, and handling user interactions like
 * left/right taps. It also handles collision detection, scrolling backgrounds,
 * and level progression.
 */
public final class RaceCanvas extends GameScreen {

    /**
     * Used only by onQuit, to destroy the application and notify that it is gone.
     */
    private EMidlet midlet;
    /**
     * Both background tiles share this image; stacking one tile on top of the other and wrapping
     * whichever leaves the bottom gives an endless road.
     */
    private Image bgImage2 = null;
    private Sprite bgTile1 = null;
    private Sprite bgTile2 = null;
    /**
     * Pixels the road moves per frame. After a start or a collision, drawLevel raises it from 10
     * to 21, then to 36. Once time runs out it lowers it to 0.
     */
    private int scrollSpeed = 10;
    /**
     * Pixels per frame the traffic moves down. While racing it is never below scrollSpeed, and it
     * climbs by one per frame up to 51 once scrollSpeed is at least 35. Any collision resets it to
     * 10.
     */
    private int carSpeed = 0;
    /**
     * Frames since the last collision: set to -1 on a hit and capped at 41. It drives the
     * scroll-speed ramp, and the right-hand score shows it added to scoreBonus.
     */
    private int distance = 0;
    /**
     * Traffic speed while a side collision is active: 5 during the collision, 0 once it is
     * cleared.
     */
    private int collisionSpeed = 0;
    /**
     * Progress counter for mode 1. It lifts the small car marker up the road line, and a level up
     * fires when it passes the line height minus the marker height.
     */
    private int roadProgress = 0;
    /**
     * Added to distance for the right-hand score: 54 after a rear hit, 72 after a side collision.
     */
    private int scoreBonus = 0;
    /**
     * Counts frames spent hit or collided. Every third such frame advances roadProgress once, so
     * progress runs at a third of its normal rate while the player is stuck.
     */
    private int stepCounter = 0;
    /**
     * Seconds left: 60 at the start in mode 2, 30 in mode 1, plus lapTime at each level up. When
     * it reaches 0, drawLevel slows the road to a stop and ends the game.
     */
    int timeLeft = 0;
    /**
     * Seconds added at each level up. It starts at 30 and drops by 5 while above 20, so 25 and
     * then 20. At 20 or less it becomes a random 15 to 29.
     */
    private int lapTime = 30;
    /**
     * timeLeft as it stood at the moment of the level up, shown on the LEVEL UP banner.
     */
    private int timeBonus = 0;
    /**
     * Frames since the countdown last moved to a new stage; the stage advances every 10 frames
     * after the start tap.
     */
    private int countdownTicks = 0;
    /**
     * Traffic cars; odd numbers use the left lane and even numbers the right. A car is nulled once
     * it passes the bottom of the screen, and respawnCar builds a replacement.
     */
    private Sprite car1 = null;
    private Sprite car2 = null;
    private Sprite car3 = null;
    private Sprite car4 = null;
    private Sprite car5 = null;
    private Sprite car6 = null;
    /**
     * Three animation frames side by side. They cycle every frame while racing and stay on frame 0
     * before the start and after game over.
     */
    private Sprite player = null;
    /**
     * Set by a rear-end collision in drawLevel. While it holds, no traffic car moves until the
     * player steers out of the overlap.
     */
    private boolean playerHit = false;
    /**
     * Set and cleared only by checkSideCollision (and cleared by clearBoard); while it holds,
     * traffic moves at collisionSpeed instead of carSpeed.
     */
    private boolean playerCollided = false;
    /**
     * Countdown stage: 1 to 4 show the 1, 2, 3 and go images, and 5 ends the pre-race phase.
     */
    private int countdownStage = 1;
    private Image checkImage = null;
    /**
     * Finish line that slides down from above the screen during the last stretch before a level
     * up.
     */
    private Sprite checkSprite = null;
    /**
     * Its height, minus the marker height, sets how many roadProgress steps one level takes.
     */
    private Image roadLineImage = null;
    private Image smallCarImage = null;
    private Image headerImage = null;
    private Image blastImage = null;
    /**
     * Three frames stacked vertically. Frame 2 is set whenever no collision is active, so the next
     * nextFrame call wraps to frame 0 on the first impact frame.
     */
    private Sprite blastSprite = null;
    /**
     * The start line is drawn only until bgTile1 wraps for the first time.
     */
    private boolean showStartLine = true;
    /**
     * True from a level up until roadProgress passes 10. While true, the banner is drawn, and a
     * stopped road does not end the game.
     */
    private boolean levelUpShown = false;
    private Random random;

    /**
     * Constructor for RaceCanvas. Initializes the random generator, reads the
     * stored high scores and sets the initial level and menu index.
     *
     * @param midlet The midlet instance associated with this canvas.
     */
    public RaceCanvas(EMidlet midlet) {
        this.midlet = midlet;
        random = new Random();
        // The stored best and last scores are read before anything else, so the menu can show
        // them.
        loadScores();
        // Level and menu selection start at 1.
        super.level = 1;
        super.menuIndex = 1;
    }

    /**
     * Loads necessary assets (music and sound effects) for the level.
     */
    public final void loadAssets() {
        // Music and the engine and countdown sounds are set up before the level starts.
        playMusic("go123.mid");
        playEffect("Car_engine.amr");
        playCountdown("timecount.amr");
    }

    /**
     * Loads all necessary visual images and sprites for the level, including
     * backgrounds, road elements, and player/enemy cars.
     */
    public final void prepareLevel() {
        try {
            // Both background sprites are made from one image, so they have the same height; the
            // wrap logic in drawLevel relies on that.
            bgImage2 = Image.createImage("/bg2.png");
            bgTile1 = new Sprite(bgImage2);
            bgTile2 = new Sprite(bgImage2);
            super.backButtonImage = Image.createImage("/back.png");
            super.pauseButtonImage = Image.createImage("/pauseButton.png");
            super.playButtonImage = Image.createImage("/playButton.png");
            super.leftTurnImage = Image.createImage("/leftTurn.png");
            super.rightTurnImage = Image.createImage("/rightTurn.png");
            roadLineImage = Image.createImage("/line.png");
            smallCarImage = Image.createImage("/smallcar.png");
            headerImage = Image.createImage("/header.png");
            checkImage = Image.createImage("/check.png");
            // The finish line starts hidden and is only shown near the end of a level.
            checkSprite = new Sprite(checkImage);
            checkSprite.setVisible(false);
            car1 = new Sprite(Image.createImage("/car1.png"));
            car2 = new Sprite(Image.createImage("/car2.png"));
            car3 = new Sprite(Image.createImage("/car3.png"));
            car4 = new Sprite(Image.createImage("/car4.png"));
            car5 = new Sprite(Image.createImage("/car5.png"));
            car6 = new Sprite(Image.createImage("/car6.png"));
            // Frame width is a third of the image width, so the player image must hold exactly
            // three frames in one row.
            player = new Sprite(Image.createImage("/player.png"), Image.createImage("/player.png").getWidth() / 3, Image.createImage("/player.png").getHeight());
            blastImage = Image.createImage("/blast.png");
            // Frame height is a third of the image height, so the blast image holds three frames
            // in one column.
            blastSprite = new Sprite(blastImage, blastImage.getWidth(), blastImage.getHeight() / 3);
        } catch (Exception e) {
            // A failed load is only logged, and every image after the failing one stays unloaded.
            System.out.println("Load images error");
        }
    }

    /**
     * Starts a new level. Resets game variables such as distance, speed, score,
     * and positions of all sprites.
     */
    public final void startLevel() {
        // Requires prepareLevel to have run, because this method reads checkImage and positions
        // every sprite.
        distance = 0;
        stepCounter = 0;
        showStartLine = true;
        onStartingGrid = true;
        gameOver = false;
        beforeStart = true;
        startTapped = false;
        levelUpShown = false;
        countdownStage = 1;
        timeBonus = 0;
        roadProgress = 0;
        countdownTicks = 0;
        // Each new race starts from level 1, whatever level the previous race reached.
        super.level = 1;
        // Mode 2 gets a fixed 60 seconds. Mode 1 gets 30 seconds and resets the lap time. Any
        // other mode leaves timeLeft unchanged.
        if (modeChoice == 2) {
            timeLeft = 60;
        } else if (modeChoice == 1) {
            timeLeft = 30;
            lapTime = 30;
        }
        currentScore = 0;
        scoreBonus = 0;
        // The grid starts just below the height of the start line image.
        int checkImageHeight = checkImage.getHeight();
        bgTile1.setPosition(0, 0);
        // The second tile sits directly above the first, so together they cover two tile heights.
        bgTile2.setPosition(0, -bgTile1.getHeight());
        // The grid has two columns of three, each sized from car1. For example, with a width of
        // 240 and 40-pixel cars, the left column is at x 80 and the right at x 120, with rows one
        // car height apart.
        car1.setPosition(getWidth() / 2 - car1.getWidth(), checkImageHeight);
        car2.setPosition(getWidth() / 2 - car1.getWidth(), checkImageHeight + car1.getHeight());
        car3.setPosition(getWidth() / 2 - car1.getWidth(), checkImageHeight + 2 * car1.getHeight());
        car4.setPosition(getWidth() / 2, checkImageHeight);
        car5.setPosition(getWidth() / 2, checkImageHeight + car1.getHeight());
        car6.setPosition(getWidth() / 2, checkImageHeight + 2 * car1.getHeight());
        // The player starts centred on the lane divider with a sixth of its height below the
        // screen edge; at countdown stage 5 it is moved into the left lane. For example, with a
        // height of 320 and a 60-pixel player, y = 320 - 60 + 10 = 270.
        player.setPosition(getWidth() / 2 - car1.getWidth() / 2, getHeight() - player.getHeight() + player.getHeight() / 6);
        blastSprite.setVisible(false);
    }

    /**
     * Replaces a specific car with a randomly chosen one, placed a random
     * distance above the previous car, and increments the score.
     */
    private void respawnCar(int car) {
        // nextInt() % 6 ranges from -5 to 5, and abs gives 0 to 5; the increment below turns that
        // into 1 to 6, choosing car1.png to car6.png.
        int carType = Math.abs(random.nextInt() % 6);
        // The gap is five sixths of the height minus a random 20 up to getHeight()/3 - 1. For
        // example, with a height of 320: 266 minus 20 to 105, so 161 to 246 pixels.
        int spacing = (getHeight() / 2 + getHeight() / 3)
                - (Math.abs(random.nextInt() % ((getHeight() / 3) - 20)) + 20);
        carType++;
        // The score counts every car replaced, and a car is replaced only after it leaves the
        // bottom of the screen.
        currentScore++;
        try {
            // Each car is placed spacing pixels above its predecessor in the chain 6, 1, 2, 3, 4,
            // 5, so the predecessor is expected to exist. Odd cars take the left lane (x = width/2
            // - car width) and even cars the right (x = width/2).
            if (car == 1) {
                car1 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car1.setPosition(getWidth() / 2 - car1.getWidth(), car6.getY() - spacing);
                car1.setVisible(true);
            }
            if (car == 2) {
                car2 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car2.setPosition(getWidth() / 2, car1.getY() - spacing);
                car2.setVisible(true);
            }
            if (car == 3) {
                car3 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car3.setPosition(getWidth() / 2 - car1.getWidth(), car2.getY() - spacing);
                car3.setVisible(true);
            }
            if (car == 4) {
                car4 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car4.setPosition(getWidth() / 2, car3.getY() - spacing);
                car4.setVisible(true);
            }
            if (car == 5) {
                car5 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car5.setPosition(getWidth() / 2 - car1.getWidth(), car4.getY() - spacing);
                car5.setVisible(true);
            }
            if (car == 6) {
                car6 = new Sprite(Image.createImage("/car" + carType + ".png"));
                car6.setPosition(getWidth() / 2, car5.getY() - spacing);
                car6.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("pos cars error");
        }
    }

    /**
     * Checks side collision between the player and cars after a lane change.
     */
    private void checkSideCollision() {
        // Only the top half of the player frame counts for collisions.
        player.defineCollisionRectangle(0, 0, player.getWidth(), player.getHeight() / 2);

        // Rectangle-only tests, checked from car1 to car6; the first car that overlaps decides the
        // outcome.
        if (player.collidesWith(car1, false)) {
            // The player is pushed out next to the car, overlapping it by 10 pixels: to the car's
            // right edge for left-lane cars, and to its left edge for right-lane cars.
            player.setPosition(car1.getX() + car1.getWidth() - 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car1.getX() + car1.getWidth() - blastSprite.getWidth() / 2 - 10, car1.getY() + car1.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            // A distance of -1 restarts the speed ramp at 10, and traffic crawls at collisionSpeed
            // until the overlap ends.
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car1 coll");
        } else if (player.collidesWith(car2, false)) {
            player.setPosition(car2.getX() - player.getWidth() + 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car2.getX() - blastSprite.getWidth() / 2 + 10, car2.getY() + car2.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car2 coll");
        } else if (player.collidesWith(car3, false)) {
            player.setPosition(car3.getX() + car3.getWidth() - 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car3.getX() + car3.getWidth() - blastSprite.getWidth() / 2 - 10, car3.getY() + car3.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car3 coll");
        } else if (player.collidesWith(car4, false)) {
            player.setPosition(car4.getX() - player.getWidth() + 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car4.getX() - blastSprite.getWidth() / 2 + 10, car4.getY() + car4.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car4 coll");
        } else if (player.collidesWith(car5, false)) {
            player.setPosition(car5.getX() + car5.getWidth() - 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car5.getX() + car5.getWidth() - blastSprite.getWidth() / 2 - 10, car5.getY() + car5.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car5 coll");
        } else if (player.collidesWith(car6, false)) {
            player.setPosition(car6.getX() - player.getWidth() + 10, player.getY());
            blastSprite.setVisible(true);
            blastSprite.setPosition(car6.getX() - blastSprite.getWidth() / 2 + 10, car6.getY() + car6.getHeight() / 2 - blastSprite.getHeight() / 2 + 15);
            blastSprite.nextFrame();
            distance = -1;
            playerCollided = true;
            collisionSpeed = 5;
            carSpeed = 10;
            System.out.println("car6 coll");
        } else {
            // drawLevel calls this method every frame while the collision lasts, so this branch is
            // how playerCollided is cleared once the cars no longer overlap.
            playerCollided = false;
            collisionSpeed = 0;
            blastSprite.setVisible(false);
            blastSprite.setFrame(2);
        }

        if (playerCollided) {
            // A side collision sets a larger bonus than a rear hit (72 against 54).
            scoreBonus = 54 + 18;
        }
    }

    /**
     * Renders all game elements: background, cars, player, road lines, timers,
     * score, and manages current level logic.
     */
    public final void drawLevel(Graphics g) {
        // Animation is frozen before the start and after game over.
        if (beforeStart || gameOver) {
            player.setFrame(0);
        } else {
            player.nextFrame();
        }
        try {
            if (!gameOver) {
                if (!beforeStart) {
                    // Distance and progress do not grow while the starting grid is still on
                    // screen.
                    if (!onStartingGrid) {
                        distance++;
                        if (modeChoice == 1) {
                            // Progress rises by one every clean frame. While hit, it rises only on
                            // every third frame: counts 1, 2, 3, then +1 and back to 0.
                            if (!playerHit && !playerCollided) {
                                roadProgress++;
                                stepCounter = 0;
                            } else if (playerHit || playerCollided) {
                                stepCounter++;
                                if (stepCounter > 1 && stepCounter % 3 == 0) {
                                    roadProgress++;
                                    stepCounter = 0;
                                }
                            }
                        }
                    }
                    // The countdown timer is created once per run of the race and cancelled
                    // through stopCountdownTimer. A frame still drawing when play is paused or
                    // left makes none.
                    if (!beforeStart && countdownTimer == null && !suspended) {
                        countdownTimer = new Timer();
                        countdownTask = new CountdownTask(this);
                        countdownTimer.schedule(countdownTask, 1000, 1000);
                    }
                    // The player is held at the x of its chosen lane each frame, except while a
                    // side collision has pushed it aside.
                    if (rightTapBlocked && !playerCollided) {
                        player.setPosition(getWidth() / 2, player.getY());
                    }
                    if (leftTapBlocked && !playerCollided) {
                        player.setPosition(getWidth() / 2 - player.getWidth(), player.getY());
                    }
                    // Speed ramp based on distance. At 0 to 4 the speed is held at 10, at 6 to 29
                    // it rises to 21, and from 31 it rises to 36. At exactly 5 or 30 no branch
                    // matches, so the speed is kept.
                    if (timeLeft > 0) {
                        if (distance < 5) {
                            scrollSpeed = 10;
                        } else if (distance > 5 && distance < 30) {
                            if (scrollSpeed <= 20) {
                                scrollSpeed++;
                            }
                        } else if (distance > 30 && scrollSpeed <= 35) {
                            scrollSpeed++;
                        }
                    } else if (scrollSpeed > 0) {
                        scrollSpeed--;
                        carSpeed--;
                    } else if (!levelUpShown) {
                        gameOver = true;
                    }
                    // Both tiles move down. A tile that passes the bottom is placed directly above
                    // the other, so the road never shows a gap.
                    bgTile1.move(0, scrollSpeed);
                    bgTile2.move(0, scrollSpeed);
                    if (bgTile1.getY() > getHeight()) {
                        bgTile1.setPosition(0, (bgTile2.getY() - bgTile1.getHeight()));
                        showStartLine = false;
                    }
                    if (bgTile2.getY() > getHeight()) {
                        bgTile2.setPosition(0, (bgTile1.getY() - bgTile1.getHeight()));
                    }
                }
                // For example, with a 120-pixel line and a 20-pixel marker, the level up fires at
                // roadProgress 101, when the marker reaches the top of the line. The new timeLeft
                // equals timeBonus plus lapTime, which is the total shown on the banner.
                if (modeChoice == 1 && roadProgress > roadLineImage.getHeight() - smallCarImage.getHeight()) {
                    super.level++;
                    timeBonus = timeLeft;
                    levelUpShown = true;
                    if (lapTime > 20) {
                        lapTime = lapTime - 5;
                    } else {
                        lapTime = 15 + Math.abs(random.nextInt() % 15);
                    }
                    timeLeft = timeLeft + lapTime;
                    // Cancelling the countdown timer lets the block above create a fresh one on
                    // the next frame, restarting its one-second schedule after the time change.
                    stopCountdownTimer();
                    System.out.println("level completed  ===== " + level);
                    System.out.println("timeDec completed  ===== " + lapTime);
                    roadProgress = 0;
                }
            }
            bgTile1.paint(g);
            bgTile2.paint(g);

            // The banner stays up for the first 10 progress steps of the new level. Once
            // roadProgress is above 10, the flag is cleared; at exactly 10 it is left as it is.
            if (super.level > 1 && roadProgress < 10 && levelUpShown) {
                g.setColor(255, 255, 255);
                g.setFont(super.titleFont);
                g.drawString("LEVEL UP", getWidth() / 2 - super.titleFont.stringWidth("LEVEL UP") / 2, getHeight() / 2 - 2 * super.titleFont.getHeight(), 0);
                g.setColor(255, 0, 0);
                g.drawString("Lap Time 0." + lapTime, getWidth() / 2 - super.titleFont.stringWidth("Lap Time 0..00") / 2, getHeight() / 2 - super.titleFont.getHeight(), 0);
                g.drawString("Time Bonus 0." + timeBonus, getWidth() / 2 - super.titleFont.stringWidth("Time Bonus 0.00") / 2, getHeight() / 2, 0);
                g.drawString("Total Time 0." + (timeBonus + lapTime), getWidth() / 2 - super.titleFont.stringWidth("Total Time 0..00") / 2, getHeight() / 2 + super.titleFont.getHeight(), 0);
            } else if (roadProgress > 10) {
                levelUpShown = false;
            }

            if (showStartLine) {
                // The start line rides on the top edge of bgTile1, so it scrolls away with that
                // tile.
                g.drawImage(checkImage, getWidth() / 2 - checkImage.getWidth() / 2, bgTile1.getY(), 0);
            }
            // In the last 10 steps before a level up, the finish line drops by a tenth of the
            // screen height per frame, or a thirtieth while hit. For example, with a height of 320
            // that is 32 or 10 pixels. Otherwise it is parked just above the top edge.
            if (roadProgress > roadLineImage.getHeight() - smallCarImage.getHeight() - 10 && !playerHit && !playerCollided) {
                checkSprite.setVisible(true);
                checkSprite.setPosition(getWidth() / 2 - checkImage.getWidth() / 2, checkSprite.getY() + getHeight() / 10);
                checkSprite.paint(g);
                System.out.println("check image painted");
            } else if (roadProgress > roadLineImage.getHeight() - smallCarImage.getHeight() - 10 && (playerHit || playerCollided)) {
                checkSprite.setVisible(true);
                checkSprite.setPosition(getWidth() / 2 - checkImage.getWidth() / 2, checkSprite.getY() + getHeight() / 30);
                checkSprite.paint(g);
                System.out.println(" after coll check image painted");
            } else {
                checkSprite.setVisible(false);
                checkSprite.setPosition(getWidth() / 2 - checkImage.getWidth() / 2, -checkSprite.getHeight());
            }
            // onStartingGrid stays true from startLevel until the grid is replaced by the
            // traffic queue below.
            if (car6 != null && car6.getY() > -car6.getHeight() && onStartingGrid) {
                // The starting grid scrolls away until the last car leaves the top of the screen
                if (!beforeStart) {
                    // Once the race starts, the grid moves up at road speed, so the player appears
                    // to pull away from it.
                    car1.move(0, -scrollSpeed);
                    car2.move(0, -scrollSpeed);
                    car3.move(0, -scrollSpeed);
                    car4.move(0, -scrollSpeed);
                    car5.move(0, -scrollSpeed);
                    car6.move(0, -scrollSpeed);
                }
                car1.paint(g);
                car2.paint(g);
                car3.paint(g);
                car4.paint(g);
                car5.paint(g);
                car6.paint(g);
            } else {
                if (onStartingGrid) {
                    // The grid is replaced once by a queue of alternating lanes, each car five
                    // sixths of the screen height above the last. For example, with a height of
                    // 320 and 60-pixel cars, the cars start at y -60, -326, -592, and so on.
                    car1.setPosition(getWidth() / 2 - car1.getWidth(), -car1.getHeight());
                    car2.setPosition(getWidth() / 2, -car1.getHeight() - (getHeight() / 2 + getHeight() / 3));
                    car3.setPosition(getWidth() / 2 - car1.getWidth(), -car1.getHeight() - 2 * (getHeight() / 2 + getHeight() / 3));
                    car4.setPosition(getWidth() / 2, -car1.getHeight() - 3 * (getHeight() / 2 + getHeight() / 3));
                    car5.setPosition(getWidth() / 2 - car1.getWidth(), -car1.getHeight() - 4 * (getHeight() / 2 + getHeight() / 3));
                    car6.setPosition(getWidth() / 2, -car1.getHeight() - 5 * (getHeight() / 2 + getHeight() / 3));
                    onStartingGrid = false;
                }
                if (!gameOver) {
                    // Traffic is never slower than the road, so cars always move down relative to
                    // the player.
                    if (carSpeed < scrollSpeed) {
                        carSpeed = scrollSpeed;
                    }
                    if (scrollSpeed >= 35 && carSpeed <= 50) {
                        carSpeed = carSpeed + 1;
                    }
                    // Capping distance at 41 keeps the top-speed branch of the ramp active and
                    // keeps the displayed number bounded.
                    if (distance > 40) {
                        distance = 41;
                    }

                    // While hit, traffic stays still. While side-collided, it moves at
                    // collisionSpeed, and car1's branch re-runs checkSideCollision each frame so
                    // that the collision state can clear.
                    if (car1 != null) {
                        if (!playerHit && !playerCollided) {
                            car1.move(0, carSpeed);
                        } else if (playerCollided) {
                            car1.move(0, collisionSpeed);
                            checkSideCollision();
                        }
                        car1.paint(g);
                    }
                    if (car2 != null) {
                        if (!playerHit && !playerCollided) {
                            car2.move(0, carSpeed);
                        } else if (playerCollided) {
                            car2.move(0, collisionSpeed);
                        }
                        car2.paint(g);
                    }
                    if (car3 != null) {
                        if (!playerHit && !playerCollided) {
                            car3.move(0, carSpeed);
                        } else if (playerCollided) {
                            car3.move(0, collisionSpeed);
                        }
                        car3.paint(g);
                    }
                    if (car4 != null) {
                        if (!playerHit && !playerCollided) {
                            car4.move(0, carSpeed);
                        } else if (playerCollided) {
                            car4.move(0, collisionSpeed);
                        }
                        car4.paint(g);
                    }
                    if (car5 != null) {
                        if (!playerHit && !playerCollided) {
                            car5.move(0, carSpeed);
                        } else if (playerCollided) {
                            car5.move(0, collisionSpeed);
                        }
                        car5.paint(g);
                    }
                    if (car6 != null) {
                        if (!playerHit && !playerCollided) {
                            car6.move(0, carSpeed);
                        } else if (playerCollided) {
                            car6.move(0, collisionSpeed);
                        }
                        car6.paint(g);
                    }
                    if (!gameOver) {
                        // Cars past the bottom are dropped first, then respawned in index order.
                        // That order matters: each new car reads the y of the car before it, which
                        // may have been placed in this same pass.
                        if (car1 != null && car1.getY() > getHeight()) {
                            car1.setVisible(false);
                            car1 = null;
                        }
                        if (car2 != null && car2.getY() > getHeight()) {
                            car2.setVisible(false);
                            car2 = null;
                        }
                        if (car3 != null && car3.getY() > getHeight()) {
                            car3.setVisible(false);
                            car3 = null;
                        }
                        if (car4 != null && car4.getY() > getHeight()) {
                            car4.setVisible(false);
                            car4 = null;
                        }
                        if (car5 != null && car5.getY() > getHeight()) {
                            car5.setVisible(false);
                            car5 = null;
                        }
                        if (car6 != null && car6.getY() > getHeight()) {
                            car6.setVisible(false);
                            car6 = null;
                        }
                        if (car1 == null) {
                            respawnCar(1);
                        }
                        if (car2 == null) {
                            respawnCar(2);
                        }
                        if (car3 == null) {
                            respawnCar(3);
                        }
                        if (car4 == null) {
                            respawnCar(4);
                        }
                        if (car5 == null) {
                            respawnCar(5);
                        }
                        if (car6 == null) {
                            respawnCar(6);
                        }
                        // The rear-end test runs only when no side collision is active, and it
                        // compares actual pixels.
                        if (!playerCollided) {
                            player.defineCollisionRectangle(0, 0, player.getWidth(), player.getHeight() / 2);
                            if (player.collidesWith(car1, true)) {
                                if (distance > 5) {
                                    // After more than five clean frames, the struck car is pulled
                                    // to overlap the player's top by 10 pixels. Because distance
                                    // is set to -1 here, this happens only on the first frame of a
                                    // hit.
                                    car1.setPosition(car1.getX(), player.getY() - car1.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                // The blast is centred on the bottom edge of the struck car.
                                blastSprite.setPosition(car1.getX() + car1.getWidth() / 2 - blastSprite.getWidth() / 2, car1.getY() + car1.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car1 coll");
                            } else if (player.collidesWith(car2, true)) {
                                if (distance > 5) {
                                    car2.setPosition(car2.getX(), player.getY() - car2.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                blastSprite.setPosition(car2.getX() + car2.getWidth() / 2 - blastSprite.getWidth() / 2, car2.getY() + car2.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car2 coll");
                            } else if (player.collidesWith(car3, true)) {
                                if (distance > 5) {
                                    car3.setPosition(car3.getX(), player.getY() - car3.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                blastSprite.setPosition(car3.getX() + car3.getWidth() / 2 - blastSprite.getWidth() / 2, car3.getY() + car3.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car3 coll");
                            } else if (player.collidesWith(car4, true)) {
                                if (distance > 5) {
                                    car4.setPosition(car4.getX(), player.getY() - car4.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                blastSprite.setPosition(car4.getX() + car4.getWidth() / 2 - blastSprite.getWidth() / 2, car4.getY() + car4.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car4 coll");
                            } else if (player.collidesWith(car5, true)) {
                                if (distance > 5) {
                                    car5.setPosition(car5.getX(), player.getY() - car5.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                blastSprite.setPosition(car5.getX() + car5.getWidth() / 2 - blastSprite.getWidth() / 2, car5.getY() + car5.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car5 coll");
                            } else if (player.collidesWith(car6, true)) {
                                if (distance > 5) {
                                    car6.setPosition(car6.getX(), player.getY() - car6.getHeight() + 10);
                                }
                                blastSprite.setVisible(true);
                                blastSprite.setPosition(car6.getX() + car6.getWidth() / 2 - blastSprite.getWidth() / 2, car6.getY() + car6.getHeight() - blastSprite.getHeight() / 2);
                                blastSprite.nextFrame();
                                distance = -1;
                                carSpeed = 10;
                                playerHit = true;
                                System.out.println("car6 coll");
                            } else {
                                playerHit = false;
                                blastSprite.setVisible(false);
                                blastSprite.setFrame(2);
                            }
                            if (playerHit) {
                                scoreBonus = 54;
                            }
                        }
                    }
                }
            }
            // The player and blast are drawn after the traffic so they appear on top; the blast is
            // hidden on the game-over screen.
            player.paint(g);
            if (!gameOver) {
                blastSprite.paint(g);
            }
            g.drawImage(headerImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            if (modeChoice == 1) {
                // The progress gauge is drawn only in mode 1. The line's top sits at getHeight()/3
                // - rightTurnImage height.
                g.drawImage(roadLineImage, getWidth() - 20, getHeight() / 3 - rightTurnImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                // The marker starts with its bottom on the bottom of the line and rises one pixel
                // per roadProgress step. Its top reaches the top of the line at the level-up
                // threshold.
                g.drawImage(smallCarImage, getWidth() - 19 - roadLineImage.getWidth() / 2 + smallCarImage.getWidth() / 2, getHeight() / 3 + roadLineImage.getHeight() - smallCarImage.getHeight() - rightTurnImage.getHeight() - roadProgress, Graphics.TOP | Graphics.RIGHT);
            }

            // The timer is white above 5 seconds and red at 5 or below. Any value of 60 or more is
            // shown as 1:00.
            if (timeLeft > 5) {
                g.setColor(255, 255, 255);
                g.setFont(super.smallFont);
                if (timeLeft > 59) {
                    g.drawString("1:00", 54 - super.smallFont.stringWidth("1:00") / 2, 20 - super.smallFont.getHeight() / 2, 0);
                } else {
                    g.drawString("0:" + timeLeft, 54 - super.smallFont.stringWidth("1:00") / 2, 20 - super.smallFont.getHeight() / 2, 0);
                }
            } else {
                g.setColor(255, 0, 0);
                g.setFont(super.smallFont);
                g.drawString("0:" + timeLeft, 54 - super.smallFont.stringWidth("1:00") / 2, 20 - super.smallFont.getHeight() / 2, 0);
            }

            g.setColor(255, 255, 255);
            g.setFont(super.smallFont);
            // Score texts are centred on fixed x positions of 118 and 180 pixels.
            g.drawString("" + currentScore, 118 - super.smallFont.stringWidth(Integer.toString(currentScore)) / 2, 20 - super.smallFont.getHeight() / 2, 0);
            g.drawString("" + (scoreBonus + distance), 180 - super.smallFont.stringWidth(Integer.toString(scoreBonus + distance)) / 2, 20 - super.smallFont.getHeight() / 2, 0);
            // While gameOver holds, every frame repeats this block: it stores the last score for
            // the current mode and raises the best score when the last score equals or beats it.
            // It then saves and reloads the record store.
            if (gameOver) {
                stopEffect();
                g.setColor(255, 255, 255);
                g.setFont(super.titleFont);
                g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(Image.createImage("/gameover.png"), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
                g.drawString("YOUR SCORE : " + currentScore, getWidth() / 2 - super.titleFont.stringWidth("YOUR SCORE : ") / 2 - super.titleFont.stringWidth(Integer.toString(currentScore)) / 2, getHeight() / 2, 0);
                g.setColor(255, 255, 255);
                g.setFont(super.smallFont);
                g.drawString("Tap To Go To Menu", getWidth() / 2, getHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
                if (modeChoice == 1) {
                    lastScore1 = currentScore;
                    if (bestScore1 <= lastScore1) {
                        bestScore1 = lastScore1;
                        g.drawImage(Image.createImage("/highscore.png"), getWidth() / 2, getHeight() / 2 - Image.createImage("/highscore.png").getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (modeChoice == 2) {
                    lastScore2 = currentScore;
                    if (bestScore2 <= lastScore2) {
                        bestScore2 = lastScore2;
                        g.drawImage(Image.createImage("/highscore.png"), getWidth() / 2, getHeight() / 2 - Image.createImage("/highscore.png").getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                saveScores();
                loadScores();
            }
        } catch (Exception e) {
            System.out.println("drawgame error");
        }
        // After the tap, each frame adds a tick, and every 10 ticks move to the next stage. Before
        // the tap, a prompt is drawn on a black box padded by 5 pixels.
        if (beforeStart) {
            try {
                if (startTapped) {
                    countdownTicks++;
                    if (countdownTicks == 10) {
                        countdownStage++;
                        countdownTicks = 0;
                    }
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(getWidth() / 2 - super.defaultFont.stringWidth("Tap To Start") / 2 - 5, getHeight() / 2 - 5, super.defaultFont.stringWidth("Tap To Start") + 10, super.defaultFont.getHeight() + 10);
                    g.setColor(255, 255, 255);
                    g.setFont(super.defaultFont);
                    g.drawString("Tap To Start", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
                // Stage 1 starts its sound while countdownTicks is 0 or 1, and stages 2 to 5 start
                // theirs at tick 1, so each sound is triggered near the start of its stage.
                if (countdownStage == 1 && startTapped) {
                    releaseCountdown();

                    g.drawImage(Image.createImage("/1.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    if(countdownTicks<=1){
                        startCountdown();
                        System.out.println("1 count==========================");
                    }
                    releaseCountdown();
                }
                if (countdownStage == 2) {
                    if (countdownTicks == 1) {
                        startCountdown();
                    }
                    g.drawImage(Image.createImage("/2.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    releaseCountdown();
                }
                if (countdownStage == 3) {
                    if (countdownTicks == 1) {
                        startCountdown();
                    }
                    g.drawImage(Image.createImage("/3.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    releaseCountdown();
                }
                if (countdownStage == 4) {
                     if (countdownTicks == 1) {
                        startCountdown();
                    }
                    g.drawImage(Image.createImage("/go.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    releaseCountdown();
                }
                if (countdownStage == 5) {
                     if (countdownTicks == 1) {
                        startCountdown();
                    }
                    // Clearing beforeStart lets the race logic above run from the next frame.
                    beforeStart = false;
                    releaseCountdown();
                    resumeEffect();
                    // The player leaves the lane divider and takes the left lane as the race
                    // begins.
                    player.setPosition(getWidth() / 2 - player.getWidth(), player.getY());
                }
            } catch (Exception e) {
                System.out.println("count error");
            }
        }
        if (!gameOver) {
            // The buttons are drawn last so they sit above the road and cars; they are hidden on
            // the game-over screen.
            g.drawImage(super.backButtonImage, getWidth() - super.backButtonImage.getWidth(), 0, 0);
            g.drawImage(super.pauseButtonImage, 0, 0, 0);
            g.drawImage(super.leftTurnImage, 0, getHeight() - super.leftTurnImage.getHeight(), 0);
            g.drawImage(super.rightTurnImage, getWidth() - super.rightTurnImage.getWidth(), getHeight() - super.rightTurnImage.getHeight(), 0);
        }

    }

    /**
     * Clears all level data and resources.
     */
    public final void clearBoard() {
        // Every sprite and image is dropped, so prepareLevel and startLevel must run again before
        // the next drawLevel.
        bgImage2 = null;
        bgTile1 = null;
        bgTile2 = null;
        scrollSpeed = 10;
        carSpeed = 0;
        distance = 0;
        collisionSpeed = 0;
        roadProgress = 0;
        scoreBonus = 0;
        stepCounter = 0;
        timeLeft = 60;
        lapTime = 30;
        timeBonus = 0;
        car1 = null;
        car2 = null;
        car3 = null;
        car4 = null;
        car5 = null;
        car6 = null;
        player = null;
        playerHit = false;
        playerCollided = false;
        rightTapBlocked = false;
        leftTapBlocked = false;
        startTapped = false;
        // Stage 0 is only a cleared value; startLevel sets it back to 1.
        countdownStage = 0;
        checkImage = null;
        checkSprite = null;
        roadLineImage = null;
        smallCarImage = null;
        headerImage = null;
        blastImage = null;
        blastSprite = null;
        showStartLine = true;
    }

    /**
     * Starts the level timer, which handles periodic updates to the game.
     */
    public final void startLevelTimer() {
        // The null check prevents a second timer from starting while one is already running.
        if (levelTimer == null) {
            levelTimer = new Timer();
            levelTimerTask = new LevelTimerTask(this);
            // The first run waits pendingRedraw milliseconds, then the task repeats every 100
            // milliseconds.
            levelTimer.schedule(levelTimerTask, pendingRedraw, 100);
        }
    }

    /**
     * Stops the level timer.
     */
    public final void stopLevelTimer() {
        if (levelTimer != null) {
            // Cancelling the timer and setting it to null allows startLevelTimer to create a new
            // one later.
            levelTimer.cancel();
            levelTimer = null;
        }
    }

    /**
     * Handles the right tap action/gesture on the screen.
     */
    public final void handleRightTap(Graphics g) {
        // The blocked flag records that the player is now in the right lane, so repeated right
        // keys are ignored and drawLevel holds the player at x = width/2.
        rightTapBlocked = true;
        leftTapBlocked = false;
        player.setPosition(getWidth() / 2, player.getY());
        // The lane change may land on a car in the new lane, so the side test runs right away.
        checkSideCollision();
    }

    /**
     * Handles the left tap action/gesture on the screen.
     */
    public final void handleLeftTap(Graphics g) {
        rightTapBlocked = false;
        // The player moves to the left lane (x = width/2 - player width), and drawLevel holds that
        // position.
        leftTapBlocked = true;
        player.setPosition(getWidth() / 2 - player.getWidth(), player.getY());
        checkSideCollision();
    }

    /**
     * Handles keypad key press events.
     */
    public final void handleKey(int keyCode) {
        // Both the game action and the number key are checked, so either arrows or keys 4, 5 and 6
        // work.
        int act = getGameAction(keyCode);
        Graphics g = getGraphics();
        // Lane keys are ignored while suspended, and a key for the lane the player already holds
        // does nothing.
        if (!suspended) {
            if (act == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                if (!rightTapBlocked) {
                    handleRightTap(g);
                }
            }
            if (act == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                if (!leftTapBlocked) {
                    handleLeftTap(g);
                }
            }
        }
        // Fire starts the countdown, or after game over returns to the menu
        if (act == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            // Only in state 9; the first press after startLevel begins the countdown.
            if (state == 9 && !startTapped) {
                startTapped = true;
            }
            // Leaving after game over stops sounds and timers, clears the level, and switches to
            // state 7 with menu index 1. suspended is set first so that no frame drawn meanwhile
            // starts a new countdown timer.
            if (state == 9 && gameOver) {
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
        }
    }

    /**
     * Handles repeated key-hold events.
     */
    public final void handleKeyRepeat(int keyCode) {
    }

    /**
     * Handles key-release events.
     */
    public final void handleKeyReleased(int keyCode) {
    }

    /**
     * Writes the high scores to the record store.
     */
    public final void saveScores() {
        try {
            // If the store already held records, it is deleted so the four values are written
            // fresh at positions 0 to 3 rather than appended.
            if (storedScores.size() > 0) {
                gameData.close();
                String name = "HighScore";
                if (RecordStore.listRecordStores() != null) {
                    try {
                        RecordStore.deleteRecordStore(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Values are written in the order best1, last1, best2, last2; loadScores reads them
            // back by those positions.
            gameData.open("HighScore");
            // The four values are written in a fixed order; any change must be matched in
            // loadScores.
            gameData.add(String.valueOf(bestScore1));
            gameData.add(String.valueOf(lastScore1));
            gameData.add(String.valueOf(bestScore2));
            gameData.add(String.valueOf(lastScore2));
            gameData.close();
            System.out.println("Write RMS " + bestScore1);
        } catch (Exception e) {
            System.out.println("write score error");
        }
    }

    /**
     * Reads the high scores from the record store.
     */
    public final void loadScores() {
        try {
            gameData.open("HighScore");
            storedScores = gameData.readAll();
            gameData.close();
            // An empty store leaves the current scores unchanged. A store with fewer than four
            // records, or a value that is not a number, throws and is only logged, keeping any
            // values already parsed.
            if (storedScores.size() > 0) {
                bestScore1 = Integer.parseInt(storedScores.elementAt(0).toString());
                lastScore1 = Integer.parseInt(storedScores.elementAt(1).toString());
                bestScore2 = Integer.parseInt(storedScores.elementAt(2).toString());
                lastScore2 = Integer.parseInt(storedScores.elementAt(3).toString());
            }
            System.out.println("REaD RMS ");
        } catch (Exception e) {
            System.out.println("read score error");
        }
    }

    /**
     * Called when the application is preparing to quit.
     */
    public final void onQuit() {
        try {
            // A failure while destroying is only logged; notifyDestroyed still runs even when
            // destroyApp throws an exception.
            midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sdftwt4 error");
        }
        midlet.notifyDestroyed();
    }

    /**
     * Stops the countdown timer.
     */
    public final void stopCountdownTimer() {
        if (countdownTimer != null) {
            // Setting the timer to null lets drawLevel create a new countdown timer on its next
            // racing frame, unless the game is suspended.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
