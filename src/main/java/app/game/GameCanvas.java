/*
 * Runs a side-scrolling platform game on a MIDP canvas. A thread started by the constructor steps
 * a state machine on each pass, moves the player, enemies, snow, bonuses and camera, and then
 * repaints the whole scene from the same fields. Level geometry comes from a binary resource and
 * is stored as int-row arrays; several loops stop early, so rows must be in ascending x order. Key
 * handlers only set flags, counters or gameState, and the loop acts on them. World y points up and
 * the player's y is its feet; it becomes screen y as cameraY + viewHeight + 1 - y - height.
 */
package app.game;

import com.siemens.mp.game.Vibrator;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start a game loop thread on this object; run() loops
 * forever.
 */
public class GameCanvas extends Canvas implements Runnable {
    private final String copyright = "(C) STUDIO.EXAMPLE 2003, Licensed to Handset Vendor for distribution.";
    /* game states */
    public final int stateReady     = 0;
    private final int statePlaying  = 1;
    private final int stateDying    = 2;
    private final int stateGameOver = 3;
    private final int stateLevelCompleted = 4;
    private final int stateConfirm  = 5;
    public  final int statePaused   = 6;
    private final int stateIntro    = 7;
    private final int stateFinished = 8;

    /**
     * Upward pixels per tick of a jump, taken in order by jumpStep; a full jump rises 10 + 9 + ...
     * + 1 = 55 pixels unless moveUp stops it under a ledge.
     */
    private final int[] jumpArc = {10,9,8,7,6,5,4,3,2,1};
    /**
     * Index into jumpArc; a value equal to jumpArc.length means no jump is running, and the key
     * handlers only start a jump from that value.
     */
    private int jumpStep = 0;
    /**
     * Falling speed: checkLanding subtracts it from playerY and then adds one, so a fall from rest
     * drops 0, 1, 2, 3 pixels on successive ticks.
     */
    private int fallTicks = 0;
    public int levelIndex = 0;
    public int gameState = stateReady;
    /**
     * State to return to when leaving pause; keyPressed and startGame restore it.
     */
    public int previousState = stateReady;

    /**
     * Held-key flags set by keyPressed and cleared by keyReleased; updatePlayer reads the
     * direction and diagonal-jump flags, and every reset clears them all so a key held across a
     * death or level change does not keep the player moving.
     */
    private boolean key49Held   = false;
    private boolean wasMoving   = false;
    private boolean leftHeld    = false;
    private boolean rightHeld   = false;
    private boolean jumpLeftHeld = false;
    private boolean jumpRightHeld = false;

    private boolean painting    = false;
    private boolean falling     = false;
    /**
     * Recomputed on each tick by updateEnemies; it is false while playerX lies inside any live
     * enemy's patrol span, which stops checkLanding from moving the checkpoint there.
     */
    private boolean outsidePatrols = false;
    /**
     * Set after a successful payment request; showNotify then replays the level intro once this
     * canvas is visible again.
     */
    private boolean resumeOnShow = false;
    private boolean repaintNeeded = true;
    /**
     * Set by keyPressed on the UI thread and handled by run() at the end of a pass, so the switch
     * to pause happens on the game thread.
     */
    private boolean pauseRequested = false;
    /**
     * True while loadLevel replaces the geometry arrays; drawScene returns at once so it never
     * reads half-filled rows or stale counts.
     */
    private boolean loadingLevel = false;

    private Random random = new Random();
    public int score;
    public int lives;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private final String[] messages = { "Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?", "Game Completed!" };
    /**
     * Countdown for messages and timed states; run() subtracts 100 per pass, so messageDuration
     * (1500) lasts 15 passes, however many milliseconds each pass takes.
     */
    private int stateTimer = 0;
    /**
     * Index into messages of the text drawMessage shows while stateTimer is positive.
     */
    private int messageIndex = 0;
    private final int messageDuration = 1500;

    private final int startLives = 3;
    private final int maxJumps = 3;

    private final int snowFxAmount = 5;

    /**
     * 0 faces right, 1 faces left; it picks the sprite block (facing * 3 for walking, facing * 6
     * for jump and bounce rows) and the direction of a new shot.
     */
    private int facing = 0;
    /**
     * Walk cycle counter 0..3, advanced only while velocityX is non-zero.
     */
    private int animFrame = 0;

    /**
     * Frame index in the player sheet: column playerSprite % 6, row playerSprite / 6.
     */
    private int playerSprite = 0;
    /**
     * Tick counter for play; it drives enemy patrol phases and the shot's animation frame.
     */
    private int globalTick = 0;

    /**
     * World width of each level in pixels, indexed by levelIndex; the length of this array (10)
     * decides when nextLevel reports the game finished.
     */
    private int[] levelLengths = {900, 2400, 2700, 3000, 3300, 3600, 3900, 4200, 4500, 4800};

    /**
     * Rows hold x, top y and width; the first row gives the level's start height.
     */
    private int[][] platforms = new int[0][];
    /**
     * Rows hold the centre x and the top y of a backdrop palm, drawn at two-thirds camera speed.
     */
    private int[][] palms = new int[0][];
    /**
     * Rows hold x, underside y and width; the walkable top is y + stairHeight.
     */
    private int[][] ledges = new int[0][];
    /**
     * Rows hold x, base y and height; the width is stairImageWidth and the top is y + height.
     */
    private int[][] blocks = new int[0][];
    /**
     * Rows hold x, y, animation counter (0 untouched, -1 gone) and type; type 0 rows have a fifth
     * cell with the content type.
     */
    private int[][] bonuses = new int[0][];
    /**
     * Rows hold x, y, patrol start, patrol length, image variant, life state (0 alive, 1..6 dying,
     * -1 gone), phase offset, step size and frame.
     */
    private int[][] enemies = new int[0][];

    public SoundPlayer sound = new SoundPlayer();
    
    private Image spritesImage;
    private Image messageImage;
    private Image topBarImage;
    private Image ledgeImage;
    private Image stairStripImage;
    private Image stairImage;
    private Image digitsImage;
    private Image grassImage;
    /**
     * Strip of grass over ground, four tiles wide, built by buildGroundStrip and repeated across
     * each platform.
     */
    private Image groundBuffer;
    /**
     * Parallax backdrop; initBuffers allocates a blank one and loadBackground swaps in the level's
     * image.
     */
    private Image backgroundBuffer;
    private Image palmImage;
    private Image[] enemyImages;
    private Image snowImage;

    private Thread gameThread;

    /**
     * Cached lengths of the geometry arrays, refreshed at the end of loadLevel; every update and
     * draw loop is bounded by these.
     */
    private int platformCount;
    private int palmCount;
    private int ledgeCount;
    private int blockCount;
    private int bonusCount;
    private int enemyCount;

    /**
     * playerX is the horizontal centre of the sprite and playerY the world height of its feet.
     */
    private int playerX;
    private int playerY;
    /**
     * Respawn point for loseLife; resetLevel sets it to the start and checkLanding moves it on
     * landings outside enemy patrols.
     */
    private int checkpointY;
    private int checkpointX;

    /**
     * World coordinates of the view's left and bottom edges; cameraX is clamped to 0 and to the
     * level end.
     */
    private int cameraX;
    private int cameraY;
    private int viewHeight;
    /**
     * Width of groundBuffer (four ground tiles), the step at which drawScene repeats it.
     */
    private int groundTileWidth;
    private int groundBufferHeight;
    private int bufferHeight;

    private int grassWidth;
    private int grassHeight;
    private int palmWidth;
    private int palmHeight;
    private int enemyFrameWidth;
    private int enemyFrameHeight;
    private int playerFrameWidth;
    private int playerHeight;

    /**
     * Both are half the ledge cap image width: the left half closes a ledge's left end, and the
     * strip fill stops one inset before the right end.
     */
    private int ledgeHalfWidth;
    private int ledgeInset;
    private int ledgeHeight;
    private int stairStripWidth;
    private int slrHeight;

    private int snowWidth;
    private int snowHeight;
    /**
     * Rows hold x, y, dx and dy for each flake; updateSnow moves them and drawScene draws them.
     */
    private int[][] snowflakes;
    private final int snowCount = 5;

    /**
     * Offset of the shot from fireStartX; the shot is live only while this lies within half a
     * screen width either side of zero, so setting it to screenWidth removes the shot.
     */
    private int fireOffsetX;
    private int fireStartX;
    private int fireImageWidth;
    private int fireImageHeight;
    private int fireY;
    /**
     * Horizontal speed in pixels per tick; updatePlayer keeps it within -6..6.
     */
    private int velocityX;
    /**
     * -1 while the player is under normal control; from 0 upward it counts the ticks of the throw
     * that follows touching an enemy or a hostile bonus.
     */
    private int bounceStep;

    private InputStream levelStream;

    /**
     * Loads every image, takes frame sizes from the sheet layouts, and starts the game thread last
     * so run() never sees unset sizes. If one load throws, the images after it in the try are not
     * loaded.
     */
    public GameCanvas() {
        // Canvas size is read once here; all layout uses these cached values.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        platforms = new int[0][0];
        palms = new int[0][0];
        ledges = new int[0][0];
        blocks = new int[0][0];
        bonuses = new int[0][0];
        enemies = new int[0][0];

        enemyImages = new Image[3];
        try {
            messageImage = Image.createImage("/img/message.png");
            spritesImage = Image.createImage("/img/sprites.png");
            digitsImage = Image.createImage("/img/digits.png");
            topBarImage = Image.createImage("/img/top.png");
            stairImage = Image.createImage("/img/stairv.png");
            grassImage = Image.createImage("/img/green.png");
            palmImage = Image.createImage("/img/palm.png");
            stuffImage = Image.createImage("/img/stuff.png");
            fireImage = Image.createImage("/img/fire.png");
            enemyImages[0] = Image.createImage("/img/a0.png");
            enemyImages[1] = Image.createImage("/img/a1.png");
            enemyImages[2] = Image.createImage("/img/a2.png");
            ledgeImage = Image.createImage("/img/slr.png");
            snowImage = Image.createImage("/img/snow.png");
        } catch (Exception e) {
        }
        snowWidth = snowImage.getWidth();
        snowHeight = snowImage.getHeight();
        // Fixed pool of flakes, which updateSnow recycles rather than creating new ones.
        snowflakes = new int[snowCount][4];
        ledgeHalfWidth = ledgeImage.getWidth() / 2;
        ledgeInset = ledgeImage.getWidth() / 2;
        ledgeHeight = ledgeImage.getHeight();
        slrHeight = ledgeImage.getHeight();
        // Sheet layouts the divisors rely on: the player sheet has 6 columns and 3 rows plus 4
        // spare pixel rows, enemies 3 by 4 frames, fire 3 frames, digits 10 glyphs, stuff 6 by 6
        // frames.
        playerFrameWidth = spritesImage.getWidth() / 6;
        playerHeight = (spritesImage.getHeight() - 4) / 3;
        enemyFrameWidth = enemyImages[0].getWidth() / 3;
        enemyFrameHeight = enemyImages[0].getHeight() / 4;
        grassWidth = grassImage.getWidth();
        grassHeight = grassImage.getHeight();
        fireImageWidth = fireImage.getWidth() / 3;
        fireImageHeight = fireImage.getHeight();
        palmWidth = palmImage.getWidth();
        palmHeight = palmImage.getHeight();
        digitWidth = digitsImage.getWidth() / 10;
        digitsHeight = digitsImage.getHeight();
        stuffFrameWidth = stuffImage.getWidth() / 6;
        stuffFrameHeight = stuffImage.getHeight() / 6;
        stairImageWidth = stairImage.getWidth();
        stairImageHeight = stairImage.getHeight();
        // The playfield uses the full screen height; the status bar is drawn over it.
        viewHeight = screenHeight;
        initBuffers();
        // Started last, after every size field above is set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Moves each flake by its velocity once per tick. A flake is respawned if it passed the left
     * edge, is more than 20 pixels past the right edge, or is 50 pixels below the view. A new
     * flake starts 10 pixels right of the view, between a quarter screen and one and a quarter
     * screens above cameraY, with dx -2..-5 and dy 0..-2, so flakes drift left and down.
     */
    public void updateSnow() {
        for (int i = 0; i < snowCount; ++i) {
            if (this.snowflakes[i][0] < this.cameraX - 5 || this.snowflakes[i][0] > this.cameraX + screenWidth + 20 || this.snowflakes[i][1] < this.cameraY - 50) {
                this.snowflakes[i][0] = this.cameraX + screenWidth + 10;
                this.snowflakes[i][1] = this.cameraY + screenHeight / 4 + this.randomInt(screenHeight);
                this.snowflakes[i][2] = -2 - this.randomInt(4);
                this.snowflakes[i][3] = -this.randomInt(3);
            }

            this.snowflakes[i][0] += this.snowflakes[i][2];
            this.snowflakes[i][1] += this.snowflakes[i][3];
        }

    }

    /**
     * Parses /l/l<levelIndex> in six sections: platforms, palms, ledges, blocks, bonuses, enemies.
     * Each section is a big-endian count followed by that many records. An exception stops parsing
     * and keeps what was read; rows of the interrupted section stay zero, and the counts are taken
     * from the arrays as they stand.
     */
    public void loadLevel() {
        loadingLevel = true;

        // x = -10 lies left of any camera position, so updateSnow respawns every flake on the
        // first tick of the new level.
        for (int i = 0; i < snowCount; ++i) {
            snowflakes[i][0] = -10;
        }

        // Empty arrays first, so a section never reached holds no rows instead of the previous
        // level's rows.
        platforms = new int[0][0];
        palms = new int[0][0];
        ledges = new int[0][0];
        blocks = new int[0][0];
        bonuses = new int[0][0];
        enemies = new int[0][0];

        try {
            levelStream = this.getClass().getResourceAsStream("/l/l" + levelIndex);
            int count = readShort();
            this.platforms = new int[count][3];

            for (int i = 0; i < count; ++i) {
                this.platforms[i][0] = readShort();
                this.platforms[i][1] = readShort();
                this.platforms[i][2] = readShort();
            }

            count = readShort();
            this.palms = new int[count][2];

            for (int i = 0; i < count; ++i) {
                this.palms[i][0] = readShort();
                this.palms[i][1] = readShort();
            }

            count = readShort();
            this.ledges = new int[count][3];

            for (int i = 0; i < count; ++i) {
                this.ledges[i][0] = readShort();
                this.ledges[i][1] = readShort();
                this.ledges[i][2] = readShort();
            }

            count = readShort();
            this.blocks = new int[count][3];

            for (int i = 0; i < count; ++i) {
                this.blocks[i][0] = readShort();
                this.blocks[i][1] = readShort();
                this.blocks[i][2] = readShort();
            }

            count = readShort();
            // Bonus rows vary in length: the low nibble of the type byte is the type, and only
            // type 0 gets a fifth cell holding the high nibble. Example: byte 32 gives type 32 %
            // 16 = 0 and content 32 / 16 = 2.
            this.bonuses = new int[count][];

            for (int i = 0; i < count; ++i) {
                int x = readShort();
                int y = readShort();
                int type = levelStream.read();
                if (type % 16 == 0) {
                    this.bonuses[i] = new int[5];
                } else {
                    this.bonuses[i] = new int[4];
                }

                this.bonuses[i][0] = x;
                this.bonuses[i][1] = y;
                this.bonuses[i][2] = 0;
                this.bonuses[i][3] = type % 16;
                if (type % 16 == 0) {
                    this.bonuses[i][4] = type / 16;
                }
            }

            count = readShort();
            this.enemies = new int[count][9];

            for (int i = 0; i < count; ++i) {
                this.enemies[i][0] = readShort();
                this.enemies[i][1] = readShort();
                this.enemies[i][2] = readShort();
                this.enemies[i][3] = readShort();
                // Each enemy has four shorts and then three bytes. The first byte's low nibble
                // goes to cell 5, which resetLevel overwrites with 0. The second byte is the phase
                // offset. The third packs the step size in its high nibble and the starting frame
                // in its low one; for example, 82 gives step 5 and frame 2. Cell 4 is a random
                // image 0..2 and is not read from the file.
                int value = levelStream.read();
                this.enemies[i][4] = this.randomInt(3);
                this.enemies[i][5] = value % 16;
                this.enemies[i][6] = levelStream.read();
                value = levelStream.read();
                this.enemies[i][7] = value / 16;
                this.enemies[i][8] = value % 16;
            }

            levelStream.close();
        } catch (Exception e) {
        }

        // Counts set here are the only bounds the loops use, so they must match the new arrays
        // before loadingLevel is cleared.
        platformCount = this.platforms.length;
        palmCount = this.palms.length;
        ledgeCount = this.ledges.length;
        blockCount = this.blocks.length;
        bonusCount = this.bonuses.length;
        enemyCount = this.enemies.length;
        loadingLevel = false;

    }

    // reads a big-endian 16-bit value from the level stream
    public int readShort() throws Exception {
        // At end of stream read() returns -1 for each byte, which gives -257 instead of an
        // exception.
        return levelStream.read() * 256 + levelStream.read();
    }

    /**
     * Builds two cached strips: groundBuffer, a row of four grass tiles over banded ground, and
     * stairStripImage, ten stair tiles side by side. It also sets stairWidth and stairHeight,
     * which checkLanding and drawScene need, so resetLevel calls it before play starts.
     */
    public void buildGroundStrip() {
        Image groundImage;
        try {
            groundImage = Image.createImage("/img/ground.png");
        } catch (Exception e) {
            groundImage = null;
        }

        this.groundTileWidth = groundImage.getWidth() * 4;
        this.groundBufferHeight = viewHeight + 1 + grassHeight;
        // The buffer is allocated only on the first call and drawn over on later levels, so its
        // size stays that of the first call.
        if (this.groundBuffer == null) this.groundBuffer = Image.createImage(groundTileWidth, groundBufferHeight);
        Graphics graphics = this.groundBuffer.getGraphics();

        int i;
        for (i = 0; i < 4; ++i) {
            graphics.drawImage(grassImage, i * grassWidth, 0, 20);
        }

        // Ground is drawn in bands half a ground tile high, each clipped to its own rectangle. On
        // odd levels the image is drawn half a tile higher, so the bands show its lower half
        // instead of its upper half. With a buffer 170 high and 8-pixel half tiles, 170 / 8 + 1 =
        // 22 bands are drawn.
        for (i = 0; i < groundBufferHeight / (groundImage.getHeight() / 2) + 1; ++i) {
            for (int col = 0; col < 4; ++col) {
                graphics.setClip(col * groundImage.getWidth(), grassHeight + i * (groundImage.getHeight() / 2), groundImage.getWidth(), groundImage.getHeight() / 2);
                graphics.drawImage(groundImage, col * groundImage.getWidth(), grassHeight + i * (groundImage.getHeight() / 2) - levelIndex % 2 * (groundImage.getHeight() / 2), 20);
            }
        }

        Image stairTile;
        try {
            stairTile = Image.createImage("/img/stair.png");
        } catch (Exception e) {
            stairTile = null;
        }

        stairWidth = stairTile.getWidth();
        stairHeight = stairTile.getHeight();
        stairStripWidth = stairWidth * 10;
        // Recreated on every call; drawScene repeats this strip along the middle of each ledge.
        stairStripImage = Image.createImage(stairStripWidth, stairHeight);
        graphics = stairStripImage.getGraphics();

        for (i = 0; i < 10; ++i) {
            graphics.drawImage(stairTile, i * stairWidth, 0, 20);
        }
    }

    /**
     * Allocates a blank backdrop sized to the view and records the block image height;
     * loadBackground replaces the backdrop when a level is reset.
     */
    public void initBuffers() {
        backgroundBuffer = Image.createImage(screenWidth, viewHeight + 1);
        bufferHeight = stairImageHeight;
    }

    /**
     * Puts the current level in its starting condition: it reloads geometry and backdrop, clears
     * input and motion, places the player, resets bonus and enemy states and starts the intro.
     * platforms[0] must exist, because the start height is read from it.
     */
    public void resetLevel() {
        loadLevel();
        loadBackground();
        velocityX = 0;

        jumpRightHeld = false;
        jumpLeftHeld = false;
        rightHeld = false;
        leftHeld = false;
        wasMoving = false;
        key49Held = false;

        playerSprite = 0;
        falling = false;
        stateTimer = 0;
        jumpStep = jumpArc.length; // not jumping
        cameraX = 0;
        // Player and checkpoint start 10 pixels into the level on the first platform's top.
        playerX = 10;
        checkpointX = 10;
        checkpointY = playerY = platforms[0][1];
        // Vertical camera: below half a view the camera stays at 0, otherwise the player's middle
        // is put at mid-view. Example with viewHeight 160 and playerHeight 20: the threshold is
        // 70, and playerY 100 gives cameraY 100 - 80 + 10 = 30. run() and updatePlayer repeat this
        // rule.
        if (playerY < viewHeight / 2 - playerHeight / 2) {
            cameraY = 0;
        } else {
            cameraY = playerY - viewHeight / 2 + playerHeight / 2;
        }

        // An offset of a full screen width is outside the live range, so no shot exists at the
        // start.
        fireOffsetX = screenWidth;
        buildGroundStrip();

        // States are reset here, not in loadLevel, so cell 5 of each enemy is a life state of 0
        // whatever nibble the file held.
        for (int i = 0; i < bonusCount; ++i) {
            bonuses[i][2] = 0;
        }

        for (int i = 0; i < enemyCount; ++i) {
            enemies[i][5] = 0;
        }

        bounceStep = -1;
        // The intro shows the level number for messageDuration, and run() switches to play when
        // the timer reaches zero.
        gameState = stateIntro;
        stateTimer = messageDuration;
    }

    /**
     * Entry point from the menu. A paused game resumes in its saved state; otherwise level `level`
     * starts with the given lives and score. Pause flags are cleared either way, so an old request
     * does not pause the game again at once.
     */
    public void startGame(int level, int lives, int score) {
        pauseRequested = false;
        resumeOnShow = false;
        if (this.gameState != statePaused) {
            levelIndex = level;
            this.score = score;
            this.lives = lives;
            resetLevel();
        } else {
            gameState = previousState;
        }

    }

    /**
     * Called by run() once the level-completed message has run out. On the last level it shows the
     * final message and saves zeroed progress. Otherwise it advances levelIndex and, when the new
     * index reaches the current tier's threshold, asks the menu canvas for payment before loading
     * the level.
     */
    public void nextLevel() {
        if (levelIndex == levelLengths.length - 1) {
            gameState = stateFinished;
            messageIndex = messages.length - 1;
            stateTimer = messageDuration;
            GameCanvas2.saveProgress(0,0,0);
            repaintNeeded = true;
            return;
        } else {
            ++levelIndex;
            boolean tierUnlocked = false;
            // purchaseAmounts[purchaseTier] is compared with the level index; at or past it the
            // next tier must be bought. A refusal saves the new level with zero lives and score,
            // sets the ready state and shows the submit screen.
            if (GameCanvas2.purchaseAmounts[GameCanvas2.purchaseTier] <= levelIndex) {
                if (!GameMidlet.canvas.requestPayment(this, GameMidlet.canvas, GameCanvas2.purchaseTier + 1)) {
                    gameState = stateReady;
                    GameCanvas2.saveProgress(levelIndex, 0, 0);
                    GameMidlet.canvas.showSubmitScreen(false);
                    return;
                }

                tierUnlocked = true;
            }

            // Saved before resetLevel, so the stored level is the one now starting.
            GameCanvas2.saveProgress(levelIndex, lives, score);
            resetLevel();
            // resetLevel has already started the intro; this flag makes showNotify start it again
            // once the canvas is visible after the payment screen.
            resumeOnShow = tierUnlocked;
        }

    }

    /**
     * Three backdrops cycle with the level index: back0, back1, back2 and then back0 again. A
     * failed load keeps the previous backdrop.
     */
    private void loadBackground() {
        try {
            backgroundBuffer = Image.createImage("/img/back" + Integer.toString(levelIndex % 3) + ".png");
        } catch (Exception e) {
        }

    }

    /**
     * Game loop. Each pass does one of: a timed transition when stateTimer has run out, the intro
     * with its purchase check, or one tick of play. It then repaints synchronously, counts the
     * timer down, applies any pause request and sleeps 10 ms. Exceptions are caught per pass so
     * the loop continues.
     */
    public void run() {
        while (true) {
            try {
                // Only other threads move gameState out of these two states, through the key
                // handlers or startGame.
                while (gameState == stateReady || gameState == statePaused) {
                    Thread.sleep(200L);
                }

                if (gameState == stateLevelCompleted && stateTimer <= 0) {
                    nextLevel();
                } else if ((gameState == stateFinished || gameState == stateGameOver) && stateTimer <= 0) {
                    gameState = stateReady;
                    GameMidlet.canvas.showSubmitScreen(true);
                } else if (gameState == stateDying && stateTimer <= 0) {
                    loseLife();
                } else if (gameState == stateIntro) {
                    // While the intro shows, the purchase threshold is checked on every pass. A
                    // refusal saves the level with zero lives and score and returns to the menu
                    // canvas.
                    if (GameCanvas2.purchaseAmounts[GameCanvas2.purchaseTier] <= levelIndex) {
                        if (!GameMidlet.canvas.requestPayment(this, GameMidlet.canvas, GameCanvas2.purchaseTier + 1)) {
                            gameState = stateReady;
                            GameCanvas2.saveProgress(levelIndex, 0, 0);
                            GameMidlet.canvas.showCanvas(false);
                        } else {
                            resumeOnShow = true;
                        }
                    }

                    if (stateTimer <= 0) {
                        gameState = statePlaying;
                    } else {
                        repaintNeeded = true;
                    }
                } else if (gameState == statePlaying) {
                    // Kept below a million so the value never overflows.
                    globalTick = (globalTick + 1) % 1000000;

                    // playerY is the feet height, so below -playerHeight the whole sprite has left
                    // the bottom of the world. Dying shows message 0 for 1000 timer units (10
                    // passes). The phone vibrates only if option flag 1 of the menu canvas is set.
                    if (playerY < 0 - playerHeight) {
                        gameState = stateDying;
                        messageIndex = 0;
                        stateTimer = 1000;
                        if (GameMidlet.canvas.optionFlags[1]) {
                            Vibrator.triggerVibrator(700);
                        }
                    }

                    updateSnow();
                    updateEnemies();
                    // While bounceStep is set, input is ignored and the player is thrown: it rises
                    // 6, 5, 4 ... pixels, holds at step 6, then falls faster and faster with no
                    // landing check until the check above starts dying. The frame follows
                    // bounceStep / 2; for example, bounceStep 5 gives 5 / 2 = 2, which is frame 7
                    // facing right.
                    if (bounceStep == -1) {
                        updatePlayer();
                    } else {
                        playerY += 6 - bounceStep;
                        if (bounceStep / 2 == 0) {
                            playerSprite = facing * 3;
                        } else if (bounceStep / 2 < 4) {
                            playerSprite = 6 + facing * 6 + bounceStep / 2 - 1;
                        } else {
                            playerSprite = 6 + facing * 6 + 3;
                        }

                        ++bounceStep;
                        if (playerY < viewHeight / 2 - playerHeight / 2) {
                            cameraY = 0;
                        } else {
                            cameraY = playerY - viewHeight / 2 + playerHeight / 2;
                        }
                    }

                    updateBonuses();
                    // The level ends once the player's centre is half a sprite past the level
                    // length; in the last half screen updatePlayer keeps pushing right, so the
                    // exit is reached.
                    if (playerX >= levelLengths[levelIndex] + playerFrameWidth / 2) {
                        stateTimer = messageDuration;
                        messageIndex = 2;
                        gameState = stateLevelCompleted;
                        sound.playSound(0);
                    }

                    // On the first level with no tier bought, reaching x 1150 asks for payment. On
                    // success the held-key flags are cleared so the player restarts from rest.
                    if (playerX >= 1150 && GameCanvas2.purchaseTier == 0 && levelIndex == 0) {
                        if (!GameMidlet.canvas.requestPayment(this, GameMidlet.canvas, GameCanvas2.purchaseTier + 1)) {
                            gameState = stateReady;
                            GameMidlet.canvas.showCanvas(false);
                        } else {
                            jumpRightHeld = false;
                            jumpLeftHeld = false;
                            rightHeld = false;
                            leftHeld = false;
                            wasMoving = false;
                            key49Held = false;
                        }
                    }

                    repaintNeeded = true;
                }

                // serviceRepaints waits for paint to finish, so a frame is fully drawn before the
                // next update changes the fields.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    this.repaint();
                    this.serviceRepaints();
                }

                if (stateTimer > 0) {
                    stateTimer -= 100;
                }

                // A pause from the ready state is ignored; otherwise the current state is saved,
                // play stops and the menu canvas is shown.
                if (pauseRequested) {
                    if (gameState != stateReady) {
                        previousState = gameState;
                        gameState = statePaused;
                        GameMidlet.canvas.showCanvas(true);
                    }

                    pauseRequested = false;
                }

                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps nextInt into 0..bound-1 with abs and remainder; bound must be positive.
     */
    public int randomInt(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * Runs once the dying message has run out. lives is decremented first, so starting with 3
     * allows three deaths. With lives left, the player returns to the checkpoint at rest and play
     * resumes. Otherwise Game Over is shown for twice the message time and zeroed progress is
     * saved, after which run() opens the submit screen.
     */
    public void loseLife() {
        --lives;
        if (lives > 0) {
            falling = false;
            stateTimer = 0;
            playerY = checkpointY;
            playerX = checkpointX;
            jumpRightHeld = false;
            jumpLeftHeld = false;
            rightHeld = false;
            leftHeld = false;
            wasMoving = false;
            key49Held = false;
            velocityX = 0;
            bounceStep = -1;
            gameState = statePlaying;
        } else {
            messageIndex = 1;
            stateTimer = messageDuration * 2;
            gameState = stateGameOver;
            sound.playSound(7);
            GameCanvas2.saveProgress(0, 0, 0);
            repaintNeeded = true;
        }

    }

    /**
     * Draws the message box centred on the screen with centred black text; during the intro the
     * text is the 1-based level number instead of messages[index].
     */
    public void drawMessage(Graphics graphics, int index) {
        graphics.drawImage(messageImage, (screenWidth - messageImage.getWidth()) / 2, (screenHeight - messageImage.getHeight()) / 2, 20);
        graphics.setFont(smallFont);
        graphics.setColor(0);
        if (gameState == stateIntro) {
            String text = "Level " + Integer.toString(levelIndex + 1);
            graphics.drawString(text, (screenWidth - smallFont.stringWidth(text)) / 2, (screenHeight - smallFont.getHeight()) / 2, 20);
        } else {
            graphics.drawString(messages[index], (screenWidth - smallFont.stringWidth(messages[index])) / 2, (screenHeight - smallFont.getHeight()) / 2, 20);
        }

    }

    /**
     * Draws one frame of the sprite sheet: the clip is set to the player's box and the whole sheet
     * is offset so the wanted frame falls inside it. Frames 10, 11, 16 and 17 (jump and fall) get
     * a box two pixels taller, and frames in row 2 shift two more pixels, using the sheet's spare
     * rows. Example: frame 16 is column 4 of row 2, offset by an extra 2 + 2 pixels.
     */
    public void drawPlayer(Graphics graphics) {
        if (playerSprite != 10 && playerSprite != 11 && playerSprite != 16 && playerSprite != 17) {
            // When the box starts left of the screen, the clip starts at 0 and keeps its right
            // edge, so nothing left of the frame shows.
            if (playerX - cameraX - playerFrameWidth / 2 < 0) {
                graphics.setClip(0, cameraY + viewHeight + 1 - playerY - playerHeight, playerFrameWidth + playerX - cameraX - playerFrameWidth / 2, playerHeight);
            } else {
                graphics.setClip(playerX - cameraX - playerFrameWidth / 2, cameraY + viewHeight + 1 - playerY - playerHeight, playerFrameWidth, playerHeight);
            }

            graphics.drawImage(spritesImage, playerX - cameraX - playerFrameWidth / 2 - playerFrameWidth * (playerSprite % 6), cameraY + viewHeight + 1 - playerY - playerHeight - (playerHeight * (playerSprite / 6)), 20);
        } else {
            if (playerX - cameraX - playerFrameWidth / 2 < 0) {
                graphics.setClip(0, cameraY + viewHeight + 1 - playerY - playerHeight - 2, playerFrameWidth + playerX - cameraX - playerFrameWidth / 2, playerHeight + 2);
            } else {
                graphics.setClip(playerX - cameraX - playerFrameWidth / 2, cameraY + viewHeight + 1 - playerY - playerHeight - 2, playerFrameWidth, playerHeight + 2);
            }

            graphics.drawImage(spritesImage, playerX - cameraX - playerFrameWidth / 2 - playerFrameWidth * (playerSprite % 6), cameraY + viewHeight + 1 - playerY - playerHeight - 2 - playerHeight * (playerSprite / 6) - 2 * (playerSprite / 12), 0);
        }

        // Restores the full-screen clip for the drawing that follows.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Raises the player by step pixels unless the head would pass the underside of a ledge. In
     * that case the head stops touching the underside and jumpStep is set so the caller's next
     * increment ends the jump. Example: underside 80, playerHeight 20, playerY 55, step 8: the
     * head goes from 74 to 82, crossing 80, so playerY becomes 61.
     */
    public void moveUp(int step) {
        for (int i = 0; i < ledgeCount && ledges[i][0] < playerX + playerFrameWidth / 2; ++i) {
            if (ledges[i][0] + ledges[i][2] > playerX && ledges[i][0] <= playerX && playerY + playerHeight - 1 < ledges[i][1] && playerY + playerHeight - 1 + step >= ledges[i][1]) {
                playerY = ledges[i][1] - playerHeight + 1;
                jumpStep = jumpArc.length - 1;
                sound.playSound(3);
                return;
            }
        }

        playerY += step;
    }

    /**
     * Lands on the highest surface the feet reach or cross during this tick's fall: ledge tops (y
     * + stairHeight), block tops (y + height) or platform tops. A surface counts when playerY >=
     * top and playerY - fallTicks <= top. Example: feet at 50, fallTicks 4, a platform top at 48:
     * 50 >= 48 and 46 <= 48, so playerY becomes 48. Blocks accept the player a third of a sprite
     * beyond each side. Nothing moves while a jump is running.
     */
    public void checkLanding() {
        int landingY = -1;

        for (int i = 0; i < ledgeCount && ledges[i][0] < playerX + playerFrameWidth / 2; ++i) {
            if (ledges[i][0] + ledges[i][2] > playerX && ledges[i][0] <= playerX && playerY >= ledges[i][1] + stairHeight && playerY - fallTicks <= ledges[i][1] + stairHeight && landingY < ledges[i][1] + stairHeight) {
                landingY = ledges[i][1] + stairHeight;
            }
        }

        for (int i = 0; i < blockCount && blocks[i][0] < playerX + playerFrameWidth / 2; ++i) {
            if (blocks[i][0] + stairImageWidth + playerFrameWidth / 3 > playerX && blocks[i][0] - playerFrameWidth / 3 <= playerX && playerY >= blocks[i][1] + blocks[i][2] && playerY - fallTicks <= blocks[i][1] + blocks[i][2] && landingY < blocks[i][1] + blocks[i][2]) {
                landingY = blocks[i][1] + blocks[i][2];
            }
        }

        for (int i = 0; i < platformCount && platforms[i][0] < playerX + playerFrameWidth / 2; ++i) {
            if (platforms[i][0] + platforms[i][2] > playerX && platforms[i][0] <= playerX && playerY >= platforms[i][1] && playerY - fallTicks <= platforms[i][1] && landingY < platforms[i][1]) {
                landingY = platforms[i][1];
            }
        }

        if (jumpStep >= jumpArc.length) {
            if (landingY == -1) {
                playerY -= fallTicks;
                falling = true;
                ++fallTicks;
            } else {
                playerY = landingY;
                // the checkpoint is only saved outside enemy patrol ranges
                if (outsidePatrols) {
                    checkpointY = landingY;
                    checkpointX = playerX;
                }
                falling = false;
                fallTicks = 0;
            }
        }
    }

    /**
     * Advances every enemy once per tick. A live enemy is tested first for a shot hit, then for
     * touching the player, and is then moved along its patrol. A dying enemy counts states 1..6
     * and then disappears as -1. outsidePatrols is rebuilt here.
     */
    public void updateEnemies() {
        int[][] enemies = this.enemies;
        outsidePatrols = true;

        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i][5] != -1) {
                if (enemies[i][5] == 0) {
                    if (enemies[i][2] <= playerX && playerX <= enemies[i][2] + enemies[i][3]) {
                        outsidePatrols = false;
                    }

                    // A hit needs a live shot overlapping the enemy's box; it kills the enemy,
                    // removes the shot and adds 13 points. Touching a live enemy while not already
                    // thrown starts the bounce, which ends in losing a life.
                    if (fireOffsetX > -screenWidth / 2 && fireOffsetX < screenWidth / 2 && fireStartX + fireOffsetX < enemies[i][0] + enemyFrameWidth && fireStartX + fireOffsetX + fireImageWidth > enemies[i][0] && fireY < enemies[i][1] + enemyFrameHeight && fireY + fireImageHeight > enemies[i][1]) {
                        enemies[i][5] = 1;
                        fireOffsetX = screenWidth;
                        score += 13;
                        sound.playSound(1);
                    } else if (bounceStep == -1 && playerX - playerFrameWidth / 2 < enemies[i][0] + enemyFrameWidth && playerX + playerFrameWidth / 2 > enemies[i][0] && playerY < enemies[i][1] + enemyFrameHeight && playerY + playerHeight > enemies[i][1]) {
                        bounceStep = 0;
                        sound.playSound(4);
                    }

                    // Patrol position comes from the global tick: with n = length / step the cycle
                    // has 4n + 1 phases, two per step. Example length 40, step 10: n is 4 and the
                    // period 17. Phase 6 gives start + 30 going forward; phase 12 gives 6 > 4, so
                    // start + 10 * (8 - 6) = start + 20 going back. Frames cycle 0, 1, 2, 1 in row
                    // 1 going forward and in row 0 going back. Step must be non-zero because it
                    // divides.
                    int phase = (globalTick + enemies[i][6]) % (4 * (enemies[i][3] / enemies[i][7]) + 1);
                    if (phase / 2 <= enemies[i][3] / enemies[i][7]) {
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (phase / 2);
                        enemies[i][8] = 3 + (phase % 4 != 3 ? phase % 4 : 1);
                    } else {
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (2 * (enemies[i][3] / enemies[i][7]) - phase / 2);
                        enemies[i][8] = phase % 4 != 3 ? phase % 4 : 1;
                    }
                } else if (enemies[i][5] < 6) {
                    ++enemies[i][5];
                } else {
                    enemies[i][5] = -1;
                }
            }
        }

    }

    /**
     * Advances each bonus's counter (cell 2) and applies its effect on contact. Type 0 is a
     * container. Bumping it with the head exactly at its y lets its content slide up over
     * stuffFrameHeight ticks; touching the content then applies effect cell 4, and three exit
     * ticks follow. Other types act on first overlap with cell 3 as the effect and vanish after 5
     * ticks. Effect 2 starts the fatal bounce, 1 adds 11 points, above 2 adds 25, and 0 only plays
     * the sound.
     */
    public void updateBonuses() {
        int[][] bonuses = this.bonuses;

        for (int i = 0; i < bonusCount; ++i) {
            if (bonuses[i][2] != -1) {
                if (bonuses[i][3] == 0) {
                    if (bonuses[i][2] == 0) {
                        if (playerY == bonuses[i][1] - playerHeight + 1 && playerX + playerFrameWidth / 2 >= bonuses[i][0] && bonuses[i][0] + stuffFrameWidth >= playerX - playerFrameWidth / 2) {
                            bonuses[i][2] = 1;
                        }
                    } else if (bonuses[i][2] < stuffFrameHeight) {
                        ++bonuses[i][2];
                    } else if (bonuses[i][2] == stuffFrameHeight) {
                        if (playerY + playerHeight >= bonuses[i][1] + stuffFrameHeight && bonuses[i][1] + stuffFrameHeight * 2 >= playerY && playerX + playerFrameWidth / 2 >= bonuses[i][0] && bonuses[i][0] + stuffFrameWidth >= playerX - playerFrameWidth / 2) {
                            if (bonuses[i][4] == 2) {
                                bounceStep = 0;
                                sound.playSound(4);
                            } else {
                                if (bonuses[i][4] == 1) {
                                    score += 11;
                                } else {
                                    if (bonuses[i][4] > 2) {
                                        score += 25;
                                    }
                                }
                                sound.playSound(2);
                            }

                            bonuses[i][2] = stuffFrameHeight + 1;
                        }
                    } else if (bonuses[i][2] < stuffFrameHeight + 3) {
                        ++bonuses[i][2];
                    } else {
                        bonuses[i][2] = -1;
                    }
                } else if (bonuses[i][2] == 0) {
                    if (playerY + playerHeight >= bonuses[i][1] && bonuses[i][1] + stuffFrameHeight >= playerY && playerX + playerFrameWidth / 2 >= bonuses[i][0] && bonuses[i][0] + stuffFrameWidth >= playerX - playerFrameWidth / 2) {
                        if (bonuses[i][3] == 2) {
                            bounceStep = 0;
                            sound.playSound(4);
                        } else {
                            if (bonuses[i][3] == 1) {
                                score += 11;
                            } else {
                                if (bonuses[i][3] > 2) {
                                    score += 25;
                                }
                            }
                            sound.playSound(2);
                        }

                        bonuses[i][2] = 1;
                    }
                } else if (bonuses[i][2] > 0) {
                    if (bonuses[i][2] != 5) {
                        ++bonuses[i][2];
                    } else {
                        bonuses[i][2] = -1;
                    }
                }
            }
        }

    }

    /**
     * One tick of normal control: speed from the held keys, horizontal block collisions,
     * horizontal camera, one jump step, landing or falling, vertical camera and the sprite frame.
     */
    public void updatePlayer() {
        // Holding a direction adds 1 per tick up to 6; releasing both lets speed move back toward
        // 0 by 1 per tick, and holding both makes the two branches cancel. In the last half screen
        // of the level, input is ignored and speed climbs to 5 to carry the player to the exit.
        if (playerX < levelLengths[levelIndex] - screenWidth / 2) {
            if (!rightHeld && !jumpRightHeld) {
                if (velocityX > 0 && !leftHeld && !jumpLeftHeld) {
                    --velocityX;
                }
            } else if (velocityX < 6) {
                ++velocityX;
            }

            if (!leftHeld && !jumpLeftHeld) {
                if (velocityX < 0 && !rightHeld && !jumpRightHeld) {
                    ++velocityX;
                }
            } else if (velocityX > -6) {
                --velocityX;
            }
        } else {
            if (velocityX < 5) {
                ++velocityX;
            }
        }

        if (velocityX < 0) {
            facing = 1;
        } else if (velocityX > 0) {
            facing = 0;
        }

        boolean blocked = false;

        // Blocks stop the player only from the side and only while they overlap it vertically. A
        // block is hit when this tick's move would cross its near edge while the player starts on
        // that side of the block's middle; the player is then placed flush against it.
        for (int i = 0; i < blockCount && blocks[i][0] < playerX + velocityX + playerFrameWidth / 2; ++i) {
            if (playerY < blocks[i][1] + blocks[i][2] && blocks[i][1] < playerY + playerHeight) {
                if (velocityX > 0) {
                    if (playerX + playerFrameWidth / 2 <= blocks[i][0] + stairImageWidth / 2 && blocks[i][0] <= playerX + velocityX + playerFrameWidth / 2) {
                        blocked = true;
                        playerX = blocks[i][0] - playerFrameWidth / 2;
                    }
                } else if (velocityX < 0 && playerX - playerFrameWidth / 2 >= blocks[i][0] + stairImageWidth / 2 && blocks[i][0] + stairImageWidth - 1 >= playerX + velocityX - playerFrameWidth / 2) {
                    blocked = true;
                    playerX = blocks[i][0] + stairImageWidth - 1 + playerFrameWidth / 2;
                }
            }
        }

        if (!blocked) {
            playerX += velocityX;
        }

        if (playerX < screenWidth / 2) {
            cameraX = 0;
        } else {
            cameraX = playerX - screenWidth / 2;
        }

        // Clamps the view so it never shows past the level's end.
        if (cameraX + screenWidth > levelLengths[levelIndex]) {
            cameraX = levelLengths[levelIndex] - screenWidth;
        }

        // The jump step runs before checkLanding, which does nothing while jumpStep is below
        // jumpArc.length, so falling begins only after the last rise.
        if (jumpStep < jumpArc.length) {
            moveUp(jumpArc[jumpStep]);
            ++jumpStep;
        }

        checkLanding();
        if (playerY < viewHeight / 2 - playerHeight / 2) {
            cameraY = 0;
        } else {
            cameraY = playerY - viewHeight / 2 + playerHeight / 2;
        }

        // Walking frames follow animFrame 0, 1, 2, 3 as +0, +1, +0, +2 on top of facing * 3; jump
        // and fall frames take the place of these.
        playerSprite = facing * 3;
        if (velocityX != 0) {
            animFrame = (animFrame + 1) % 4;
            if (animFrame < 3) {
                playerSprite += animFrame % 2;
            } else if (animFrame == 3) {
                playerSprite += 2;
            }
        }

        if (jumpStep < jumpArc.length) {
            playerSprite = 10 + facing * 6;
        } else if (falling) {
            playerSprite = 11 + facing * 6;
        }
    }

    /**
     * Draws the frame back to front: backdrop at half camera speed, palms at two-thirds, then
     * platforms, snow, ledges, blocks, bonuses, enemies, shot, player, status bar and messages.
     * Each world object's screen y is cameraY + viewHeight + 1 minus its world top. Objects
     * outside the view are skipped, and each loop stops at the first object starting right of the
     * view.
     */
    private void drawScene(Graphics graphics) {
        if (loadingLevel) return;
        int[][] platforms = this.platforms;
        int[][] palms = this.palms;
        int[][] ledges = this.ledges;
        int[][] blocks = this.blocks;
        int[][] bonuses = this.bonuses;
        int[][] enemies = this.enemies;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Two backdrop copies cover the screen. With screenWidth 128 and cameraX 300: 150 % 128 =
        // 22, so the copies are drawn at x -22 and 106.
        graphics.drawImage(backgroundBuffer, -(cameraX / 2 % screenWidth), 0, 20);
        graphics.drawImage(backgroundBuffer, screenWidth - cameraX / 2 % screenWidth, 0, 20);

        int i;
        int tileX;
        for (i = 0; i < palmCount && palms[i][0] - palmWidth / 2 < 2 * cameraX / 3 + screenWidth; ++i) {
            if (palms[i][0] + palmWidth / 2 > 2 * cameraX / 3) {
                graphics.drawImage(palmImage, palms[i][0] - palmWidth / 2 - 2 * cameraX / 3, 2 * cameraY / 3 + viewHeight - palms[i][1] + 1, 20);
            }
        }

        // Each platform is covered with copies of groundBuffer every groundTileWidth pixels,
        // clipped to its width and its grass top. When the buffer ends above the screen bottom, a
        // second row is drawn lower and clipped below the first, so its grass row stays hidden.
        for (i = 0; i < platformCount && platforms[i][0] < cameraX + screenWidth; ++i) {
            if (platforms[i][0] + platforms[i][2] > cameraX && platforms[i][1] > cameraY) {
                tileX = platforms[i][0];
                if (platforms[i][0] - cameraX < 0) {
                    graphics.setClip(0, cameraY + viewHeight - platforms[i][1] + 1 - grassHeight, platforms[i][2] + platforms[i][0] - cameraX, platforms[i][1] + grassHeight);
                } else {
                    graphics.setClip(platforms[i][0] - cameraX, cameraY + viewHeight - platforms[i][1] + 1 - grassHeight, platforms[i][2], platforms[i][1] + grassHeight);
                }

                while (tileX < platforms[i][0] + platforms[i][2] && tileX < cameraX + screenWidth) {
                    if (tileX + groundTileWidth > cameraX) {
                        graphics.drawImage(groundBuffer, tileX - cameraX, cameraY + viewHeight - platforms[i][1] + 1 - grassHeight, 20);
                    }
                    tileX += groundTileWidth;
                }

                if (cameraY + viewHeight - platforms[i][1] + 1 - grassHeight + groundBuffer.getHeight() < screenHeight) {
                    tileX = platforms[i][0];
                    if (platforms[i][0] - cameraX < 0) {
                        graphics.setClip(0, cameraY + viewHeight - platforms[i][1] + 1 - grassHeight + groundBuffer.getHeight(), platforms[i][2] + platforms[i][0] - cameraX, platforms[i][1] + grassHeight);
                    } else {
                        graphics.setClip(platforms[i][0] - cameraX, cameraY + viewHeight - platforms[i][1] + 1 - grassHeight + groundBuffer.getHeight(), platforms[i][2], platforms[i][1] + grassHeight);
                    }

                    while (tileX < platforms[i][0] + platforms[i][2] && tileX < cameraX + screenWidth) {
                        if (tileX + groundTileWidth > cameraX) {
                            graphics.drawImage(groundBuffer, tileX - cameraX, cameraY + viewHeight - platforms[i][1] + 1 - 2 * grassHeight + groundBuffer.getHeight(), 20);
                        }

                        tileX += groundTileWidth;
                    }
                }
            }
        }

        for (i = 0; i < snowCount; ++i) {
            if (snowflakes[i][0] + snowWidth > cameraX && snowflakes[i][0] < cameraX + screenWidth && snowflakes[i][1] + snowHeight >= cameraY && snowflakes[i][1] < cameraY + screenHeight) {
                if (snowflakes[i][0] - cameraX < 0) {
                    graphics.setClip(0, cameraY + viewHeight - snowflakes[i][1] - snowHeight + 1, snowWidth + snowflakes[i][0] - cameraX, snowHeight);
                } else {
                    graphics.setClip(snowflakes[i][0] - cameraX, cameraY + viewHeight - snowflakes[i][1] - snowHeight + 1, snowWidth, snowHeight);
                }

                graphics.drawImage(snowImage, snowflakes[i][0] - cameraX, cameraY + viewHeight - snowflakes[i][1] - snowHeight + 1, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Ledges are drawn in three clipped parts: the left half of the cap image, stair strips
        // repeated up to one inset before the right end, and the full cap image placed against the
        // right end.
        for (i = 0; i < ledgeCount && ledges[i][0] < cameraX + screenWidth; ++i) {
            if (ledges[i][0] + ledges[i][2] > cameraX && ledges[i][1] + stairHeight - 1 >= cameraY && ledges[i][1] <= cameraY + viewHeight) {
                tileX = ledges[i][0];
                if (tileX - cameraX < 0) {
                    graphics.setClip(0, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, ledgeHalfWidth + tileX - cameraX, stairHeight);
                } else {
                    graphics.setClip(tileX - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, ledgeHalfWidth, stairHeight);
                }

                if (tileX + ledgeHalfWidth > cameraX) {
                    graphics.drawImage(ledgeImage, tileX - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, 0);
                }

                if (tileX - cameraX < 0) {
                    graphics.setClip(0, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, ledges[i][2] + tileX - cameraX - ledgeInset, stairHeight);
                } else {
                    graphics.setClip(tileX - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, ledges[i][2] - ledgeInset, stairHeight);
                }

                for (int stripX = tileX + ledgeHalfWidth; stripX < ledges[i][0] + ledges[i][2] - ledgeInset && stripX < cameraX + screenWidth; stripX += stairStripWidth) {
                    if (stripX + stairStripWidth > cameraX) {
                        graphics.drawImage(stairStripImage, stripX - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, 0);
                    }
                }

                if (ledges[i][0] + ledges[i][2] - ledgeInset - cameraX < screenWidth) {
                    graphics.setClip(ledges[i][0] - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, ledges[i][2], stairHeight);
                    graphics.drawImage(ledgeImage, ledges[i][0] + ledges[i][2] - 2 * ledgeInset - cameraX, cameraY + viewHeight - ledges[i][1] - stairHeight + 1, 0);
                }
            }
        }

        // Blocks draw stairImage from their top, clipped to their height, or to the part below the
        // screen top when the top is off screen.
        for (i = 0; i < blockCount && blocks[i][0] < cameraX + screenWidth; ++i) {
            if (blocks[i][0] + stairImageWidth > cameraX && blocks[i][1] + blocks[i][2] - 1 >= cameraY && blocks[i][1] <= cameraY + viewHeight) {
                if (cameraY + viewHeight - blocks[i][1] - blocks[i][2] + 1 < 0) {
                    graphics.setClip(blocks[i][0] - cameraX, 0, stairImageWidth, blocks[i][2] + cameraY + viewHeight - blocks[i][1] - blocks[i][2] + 1);
                } else {
                    graphics.setClip(blocks[i][0] - cameraX, cameraY + viewHeight - blocks[i][1] - blocks[i][2] + 1, stairImageWidth, blocks[i][2]);
                }

                graphics.drawImage(stairImage, blocks[i][0] - cameraX, cameraY + viewHeight - blocks[i][1] - blocks[i][2] + 1, 20);
            }
        }

        // Bonus frames come from the stuff sheet. An untouched container uses frame 0. While it
        // opens, the container frame moves down and the content frame (row from cell 4) appears in
        // a strip of growing height above it. Released content rises 3 pixels per tick. Other
        // types show the column given by their counter and the row given by their type, rising 4
        // pixels per tick.
        for (i = 0; i < bonusCount && bonuses[i][0] < cameraX + screenWidth; ++i) {
            if (bonuses[i][2] != -1 && bonuses[i][0] + stuffFrameWidth > cameraX) {
                if (bonuses[i][3] == 0) {
                    if (bonuses[i][2] == 0) {
                        if (bonuses[i][1] + stuffFrameHeight > cameraY && bonuses[i][1] <= cameraY + viewHeight) {
                            if (cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight < 0) {
                                if (bonuses[i][0] - cameraX < 0) {
                                    graphics.setClip(0, 0, stuffFrameWidth + bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1);
                                } else {
                                    graphics.setClip(bonuses[i][0] - cameraX, 0, stuffFrameWidth, cameraY + viewHeight - bonuses[i][1] + 1);
                                }
                            } else if (bonuses[i][0] - cameraX < 0) {
                                graphics.setClip(0, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight, stuffFrameWidth + bonuses[i][0] - cameraX, stuffFrameHeight);
                            } else {
                                graphics.setClip(bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight, stuffFrameWidth, stuffFrameHeight);
                            }

                            graphics.drawImage(stuffImage, bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight, 20);
                        }
                    } else if (bonuses[i][2] < stuffFrameHeight) {
                        if (bonuses[i][1] + stuffFrameHeight > cameraY && bonuses[i][1] <= cameraY + viewHeight) {
                            if (cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight < 0) {
                                graphics.setClip(bonuses[i][0] - cameraX, 0, stuffFrameWidth, cameraY + viewHeight - bonuses[i][1] + 1);
                            } else {
                                graphics.setClip(bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight, stuffFrameWidth, stuffFrameHeight);
                            }

                            graphics.drawImage(stuffImage, bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight + bonuses[i][2], 20);
                        }

                        if (bonuses[i][1] + stuffFrameHeight * 2 > cameraY && bonuses[i][1] + stuffFrameHeight <= cameraY + viewHeight) {
                            if (cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight - bonuses[i][2] < 0) {
                                graphics.setClip(bonuses[i][0] - cameraX, 0, stuffFrameWidth, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight);
                            } else {
                                graphics.setClip(bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight - bonuses[i][2], stuffFrameWidth, bonuses[i][2]);
                            }

                            graphics.drawImage(stuffImage, bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - stuffFrameHeight - stuffFrameHeight * bonuses[i][4] - bonuses[i][2], 20);
                        }
                    } else if (bonuses[i][1] + 3 * (bonuses[i][2] - stuffFrameHeight) + stuffFrameHeight * 2 - 1 >= cameraY && bonuses[i][1] + 3 * (bonuses[i][2] - stuffFrameHeight) + stuffFrameHeight <= cameraY + viewHeight + 1) {
                        if (cameraY + viewHeight - bonuses[i][1] + 1 - 3 * (bonuses[i][2] - stuffFrameHeight) - stuffFrameHeight * 2 < 0) {
                            graphics.setClip(bonuses[i][0] - cameraX, 0, stuffFrameWidth, cameraY + viewHeight - bonuses[i][1] + 1 - 3 * (bonuses[i][2] - stuffFrameHeight) - stuffFrameHeight * 1);
                        } else {
                            graphics.setClip(bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - 3 * (bonuses[i][2] - stuffFrameHeight) - stuffFrameHeight * 2, stuffFrameWidth, stuffFrameHeight);
                        }

                        graphics.drawImage(stuffImage, bonuses[i][0] - cameraX - stuffFrameWidth * (bonuses[i][2] - stuffFrameWidth), cameraY + viewHeight - bonuses[i][1] + 1 - 3 * (bonuses[i][2] - stuffFrameHeight) - stuffFrameHeight * 2 - stuffFrameHeight * bonuses[i][4], 20);
                    }
                } else if (bonuses[i][1] + 4 * bonuses[i][2] + stuffFrameHeight - 1 >= cameraY && bonuses[i][1] + 3 * bonuses[i][2] <= cameraY + viewHeight + 1) {
                    if (cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2] - stuffFrameHeight < 0) {
                        if (bonuses[i][0] - cameraX < 0) {
                            graphics.setClip(0, 0, stuffFrameWidth + bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2]);
                        } else {
                            graphics.setClip(bonuses[i][0] - cameraX, 0, stuffFrameWidth, cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2]);
                        }
                    } else if (bonuses[i][0] - cameraX < 0) {
                        graphics.setClip(0, cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2] - stuffFrameHeight, stuffFrameWidth + bonuses[i][0] - cameraX, stuffFrameHeight);
                    } else {
                        graphics.setClip(bonuses[i][0] - cameraX, cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2] - stuffFrameHeight, stuffFrameWidth, stuffFrameHeight);
                    }

                    graphics.drawImage(stuffImage, bonuses[i][0] - cameraX - stuffFrameWidth * bonuses[i][2], cameraY + viewHeight - bonuses[i][1] + 1 - 4 * bonuses[i][2] - stuffFrameHeight - stuffFrameHeight * bonuses[i][3], 20);
                }
            }
        }

        // Live enemies use frame cell 8 of their image (column % 3, row / 3). Dying ones use
        // column (state - 1) / 2, so three frames over six ticks, two rows below the walking row
        // they died in.
        for (i = 0; i < enemyCount && enemies[i][2] < cameraX + screenWidth; ++i) {
            if (enemies[i][5] != -1 && enemies[i][0] + enemyFrameWidth > cameraX && enemies[i][1] + enemyFrameHeight > cameraY && enemies[i][1] <= cameraY + viewHeight) {
                if (enemies[i][0] - cameraX < 0) {
                    if (cameraY + viewHeight - enemies[i][1] - enemyFrameHeight < 0) {
                        graphics.setClip(0, 0, enemyFrameWidth + enemies[i][0] - cameraX, enemyFrameHeight + cameraY + viewHeight - enemies[i][1] - enemyFrameHeight);
                    } else {
                        graphics.setClip(0, cameraY + viewHeight - enemies[i][1] - enemyFrameHeight, enemyFrameWidth + enemies[i][0] - cameraX, enemyFrameHeight);
                    }
                } else if (cameraY + viewHeight - enemies[i][1] - enemyFrameHeight < 0) {
                    graphics.setClip(enemies[i][0] - cameraX, 0, enemyFrameWidth, enemyFrameHeight + cameraY + viewHeight - enemies[i][1] - enemyFrameHeight);
                } else {
                    graphics.setClip(enemies[i][0] - cameraX, cameraY + viewHeight - enemies[i][1] - enemyFrameHeight, enemyFrameWidth, enemyFrameHeight);
                }

                if (enemies[i][5] == 0) {
                    graphics.drawImage(enemyImages[enemies[i][4]], enemies[i][0] - cameraX - enemyFrameWidth * (enemies[i][8] % 3), cameraY + viewHeight - enemies[i][1] - enemyFrameHeight - enemyFrameHeight * (enemies[i][8] / 3), 20);
                } else {
                    graphics.drawImage(enemyImages[enemies[i][4]], enemies[i][0] - cameraX - enemyFrameWidth * ((enemies[i][5] - 1) / 2), cameraY + viewHeight - enemies[i][1] - enemyFrameHeight - enemyFrameHeight * 2 - enemyFrameHeight * (enemies[i][8] / 3), 20);
                }
            }
        }

        // The shot moves 6 pixels per drawn frame in the direction it was fired, so it advances
        // here rather than in run(); it stops being live after half a screen, and its frame cycles
        // with globalTick % 3.
        if (fireOffsetX >= -screenWidth / 2 && fireOffsetX <= screenWidth / 2) {
            graphics.setClip(fireStartX + fireOffsetX - cameraX, viewHeight + cameraY - fireY - fireImageHeight + 1, fireImageWidth, fireImageHeight);
            graphics.drawImage(fireImage, fireStartX + fireOffsetX - cameraX - fireImageWidth * (globalTick % 3), viewHeight + cameraY - fireY - fireImageHeight + 1, 20);
            fireOffsetX += (fireOffsetX < 0 ? -6 : 6);
        }

        this.drawPlayer(graphics);
        // Status bar: lives as one digit glyph at x 25, then the score from x 58 with leading
        // zeros dropped and the units digit always shown. Example: 305 skips 10000 and 1000 and
        // draws 3, 0 and 5.
        graphics.drawImage(topBarImage, 10, 0, 20);
        graphics.setClip(25, 0, digitWidth, digitsHeight);
        graphics.drawImage(digitsImage, 25 - lives * digitWidth, 0, 20);
        int digitX = 58;

        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            if (score >= divisor || divisor == 1) {
                graphics.setClip(digitX, 0, digitWidth, digitsHeight);
                graphics.drawImage(digitsImage, digitX - score / divisor % 10 * digitWidth, 0, 20);
                digitX += digitWidth;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The timed message shows while stateTimer is positive; the confirm or pause box is drawn
        // over everything else.
        if (stateTimer > 0) {
            drawMessage(graphics, messageIndex);
        }

        if (gameState == stateConfirm) {
            this.drawMessage(graphics, 4);
        } else if (gameState == statePaused) {
            this.drawMessage(graphics, 3);
        }

    }


    /**
     * Lets callers that hold a Graphics draw the current frame through the same path as paint.
     */
    public void repaintFrame(Graphics graphics) {
        this.paint(graphics);
    }

    /**
     * Called by the platform for repaints requested by run() and keyPressed.
     */
    public void paint(Graphics graphics) {
        painting = false;
        drawScene(graphics);
        painting = true;
    }

    /**
     * Runs on the UI thread. Codes -4 and -12 request a pause, which run() carries out; code -1
     * toggles pause here. Other keys go through getGameAction, then keys 2, 4, 6, 8 and 5 are
     * forced to up, left, right, down and fire whatever the device mapping. Keys 1 and 3 are
     * removed from the action switch and handled as diagonal jumps below.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -4 || keyCode == -12) {
            pauseRequested = true;
            return;
        }

        // Entering pause saves the current state and leaving restores it; if the saved state is
        // itself paused, play resumes instead.
        if (keyCode == -1) {
            if (gameState != statePaused) {
                previousState = gameState;
                gameState = statePaused;
            } else if (previousState == statePaused) {
                gameState = statePlaying;
            } else {
                gameState = previousState;
            }

            repaintNeeded = true;
            // Needed because run() is parked in its sleep loop while paused and will not repaint.
            repaint();  // the game loop is parked while paused: show the pause message now
            return;
        }

        int action = -1;

        // getGameAction may throw for codes it does not know; the action then stays -1.
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == KEY_NUM2) {
            action = Canvas.UP;
        }

        if (keyCode == KEY_NUM4) {
            action = Canvas.LEFT;
        }

        if (keyCode == KEY_NUM6) {
            action = Canvas.RIGHT;
        }

        if (keyCode == KEY_NUM8) {
            action = Canvas.DOWN;
        }

        if (keyCode == KEY_NUM5) {
            action = Canvas.FIRE;
        }

        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            action = -1;
        }

        switch (action) {
            case Canvas.UP:
                // A jump starts only during play, on the ground and with no jump running; this
                // case falls through to break.
                if (gameState == statePlaying && !falling && jumpStep == jumpArc.length) {
                    jumpStep = 0;
                    sound.playSound(6);
                }
            case 0:
            case 3:
            case 4:
            case 7:
            default:
                break;
            case Canvas.LEFT:
                leftHeld = true;
                break;
            case Canvas.RIGHT:
                rightHeld = true;
                break;
            case Canvas.DOWN:
                break;
            // Only one shot can exist, so firing is ignored while one is live. A new shot starts
            // half a sprite ahead of the player's centre in the facing direction, at mid-height.
            case Canvas.FIRE:
                if (fireOffsetX >= -screenWidth / 2 && fireOffsetX <= screenWidth / 2) {
                    return;
                }

                fireStartX = playerX;
                if (facing == 0) {
                    fireOffsetX = playerFrameWidth / 2;
                } else {
                    fireOffsetX = -playerFrameWidth / 2;
                }

                fireY = playerY + playerHeight / 2 - fireImageHeight / 2;
                sound.playSound(5);
        }

        // Keys 1 and 3 start a jump under the same rule as up and also hold a direction until
        // released; case 3 falls into the empty default.
        switch (keyCode) {
            case KEY_NUM1:
                if (gameState == statePlaying && !falling && jumpStep == jumpArc.length) {
                    jumpStep = 0;
                    sound.playSound(6);
                }

                jumpLeftHeld = true;
                break;
            case KEY_NUM3:
                if (gameState == statePlaying && !falling && jumpStep == jumpArc.length) {
                    jumpStep = 0;
                    sound.playSound(6);
                }

                jumpRightHeld = true;
            default:
                break;
        }
    }

    /**
     * Uses the same key mapping as keyPressed but clears only the held-direction flags; releasing
     * up or fire needs nothing, because jumps and shots run by themselves.
     */
    protected void keyReleased(int keyCode) {
        int action = -1;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == KEY_NUM2) {
            action = Canvas.UP;
        }

        if (keyCode == KEY_NUM4) {
            action = Canvas.LEFT;
        }

        if (keyCode == KEY_NUM6) {
            action = Canvas.RIGHT;
        }

        if (keyCode == KEY_NUM8) {
            action = Canvas.DOWN;
        }

        if (keyCode == KEY_NUM5) {
            action = Canvas.FIRE;
        }

        switch (action) {
            case Canvas.LEFT:
                leftHeld = false;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                break;
            case Canvas.DOWN:
        }

        switch (keyCode) {
            case KEY_NUM1:
                jumpLeftHeld = false;
                break;
            case KEY_NUM3:
                jumpRightHeld = false;
            default:
        }

    }

    /**
     * Called when the canvas becomes visible. After a successful payment it replays the level
     * intro; the flag is cleared in every case.
     */
    protected void showNotify() {
        if (resumeOnShow) {
            gameState = stateIntro;
            stateTimer = messageDuration;
        }

        resumeOnShow = false;
    }


    /* buffer/image/dimension calculation variables */
    private Image stuffImage;
    private Image fireImage;
    private int stuffFrameWidth;
    private int stuffFrameHeight;
    private int stairImageWidth;
    private int stairImageHeight;
    /**
     * stairWidth and stairHeight stay zero until buildGroundStrip runs, and checkLanding and
     * drawScene use stairHeight for ledge tops.
     */
    private int stairWidth;
    private int stairHeight;
    private int digitWidth;
    private int digitsHeight;

    /**
     * Read once in the constructor; layout does not follow later size changes.
     */
    public int screenWidth;
    public int screenHeight;
}
