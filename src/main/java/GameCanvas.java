import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas that also serves as the Runnable and the command listener. It holds the game
 * data, the drawing surfaces and a small state stack driven by pushState and popState.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable, CommandListener {

    private static final int MAX_EFFECTS = 10;
    private static final int EFFECT_ANIM = 1;
    private static final int EFFECT_WIPE = 2;
    private static final int EFFECT_ZOOM = 3;

    private static final int FADE_WAIT_TICKS = 5;
    private static final int STATE_PAUSE_MENU = 7;
    private static final int STATE_DIALOG = 21;
    private static final int STATE_TIMED_WAIT = 23;

    /**
     * Only four key flags exist, so any index outside 0 to 3 throws.
     */
    private boolean[] keys = new boolean[4];    // State of direction keys
    /**
     * Duration in ticks of special attacks 0 to 3.
     */
    private final int[] durations = {60, 110, 80, 120};

    private Image backBuffer;                   // Scrolling background image
    private int state;                          // Game state
    private int screenState;
    private Graphics graphics;                  // Back graphics
    private Graphics mapGraphics;            // Graphics for drawing map tiles
    private DirectGraphics directGraphics;
    private DirectGraphics mapDirectGraphics;
    /**
     * Font.getFont(32, 0, 8) requests FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);     // Font to draw text
    /**
     * Field initializers run in declaration order, so this line must stay below font. Moved above
     * it, font would still be null here and construction would fail.
     */
    private final int fontHeight = font.getHeight();
    private int lastKey;                        // Value of last key pressed
    private int keyCode;
    private boolean keyWasReleased;
    private int stateTicks;
    private int stageIndex; // current stage
    /**
     * Besides any other use, this array is the stack for pushState and popState, with stackDepth as
     * its depth.
     */
    private byte[] stateStack;
    private int stackDepth;
    private final Form nameForm;
    private String playerName;
    private TextField nameField;
    private Command okCommand;
    private boolean gameRunning;
    private Random random;
    private int shieldLevel;
    private int attackType;
    private int backgroundColor;
    private int difficulty;
    private int effectsLevel;
    public static int enemyTypeBase; // base enemy type
    public static int clippedFrameCount;
    public static int shotTypeBase;
    public static int pelletTypeBase;
    private int splashIndex;
    private int splashTicks;
    private Image splashImage;
    private boolean controlsActive;
    private final String[] menuLabels;
    private final String[] pauseLabels;
    private int lineCount;
    private int visibleRows;
    private int waitTicks;
    private boolean animating;
    /**
     * Key codes that must be entered in order on the main menu. cheatIndex counts how many have
     * matched so far.
     */
    private final int[] cheatCode;
    private int cheatIndex;
    private boolean cheatOn;
    /**
     * High scores: 4 difficulty tables of 6 slots each, indexed [difficulty][slot].
     */
    private int[][] highScores;
    private String[][] highScoreNames;
    private int selectedSlot;
    private Sprite[][] sprites;
    private Sprite[][] enemyParts;
    private Sprite[][] groupParts;
    /**
     * Live count per pool; slots below it in the matching sprites row are in use.
     */
    private int[] poolCounts;
    private Sprite player;
    private Sprite shieldSprite;
    private Sprite exhaustSprite;
    private Sprite auraSprite;
    private Sprite deathSprite;
    private Sprite bossSprite;
    private boolean blinkVisible;
    private final int[][] bossDrawOrder;
    private int actionTimer;
    private int cooldown;
    private int gameOverDelay;
    private int sideHoldTicks;
    private boolean dying;
    private int deathTimer;
    private final int[] shieldOffsets;
    private final int[] laserWidths;
    private final int[] shotDamage;
    /**
     * (x, y) pairs per direction, scaled by multiplier/16 in spawnEnemy and spawnEnemyGroup.
     */
    private final int[] directionSteps;
    private int weaponLevel;
    private int weapon;
    /**
     * Two entries per direction, a base frame and a manipulation index, read in updateSniperAi.
     */
    private final int[] directionFrames;
    private final int[][] turretPartOffsets;
    private final int[] bossPartOffsets;
    private final int[][] towerPartOffsets;
    /** Byte lookup tables. */
    private final byte[] animFrames;
    private int savedPlayerX;
    private int savedPlayerY;
    private byte[][] spawnHitPoints;
    private short[] bodyScores;
    private int phase;
    private final int[][] bossPartFrames;
    private final int[][] bossHealth;
    private final int[][] bossPartHitPoints;
    private int frame;
    private int[] driftTimers;
    private int[] offsetX;
    private int[] offsetY;
    private final int[] armPartOffsets;
    private final int[] armFormOffsets;
    /**
     * Read as x,y velocity pairs for enemy shots.
     */
    public final byte[] shotVelocities;
    private final int[] corePartOffsets;
    private final int[] coreFormOffsets;
    private final int[] coreShotOffsets;
    private final int[] headPartOffsets;
    private int[] bossPattern;
    private int bossState;
    private char[] stageScript;
    private int scriptIndex;
    private int stageTicks;
    private final int[] spawnPools;
    private final byte[] spawnTypes;
    private final byte[] partCounts;
    private final byte[][] spawnParts;
    private int scriptTime;
    private final byte[] scrollSpeeds;
    public int textLength;
    private String textPrefix;
    private final int lineHeight;
    private int[] lineStarts;
    private final int[] textColors;
    private int[] colorMarks;
    private Image[] menuImages; // Title, menu and border art
    private Image[] hudImages;
    private Image[] dialogImages;
    private Image[] selectImages;
    private InputStream musicStream;
    private Player midiPlayer;
    private int retryCount;
    private int ringRowY;
    private int bufferedRowY;
    private boolean redrawTiles;
    private final int[] stageTypes;
    private final boolean[] bossScrollShifts;
    private int scrollShift;
    private int tileSize;
    private byte[] baseTiles;
    private short[] baseManipulations;
    private byte[] overlayTiles;
    private short[] overlayManipulations;
    private int mapColumns;
    private int mapRows;
    private int overlayColumns;
    private int viewX;
    private int viewY;
    private int driftX;
    private int driftY;
    private int scrollSpeedX;
    private int scrollSpeed;
    private int driftSpeedX;
    private int driftSpeedY;
    private int savedScrollSpeed;
    private int cursorIndex;
    private byte unlockedStages;
    private int endingOffset;
    private final int panelHeight;
    private final int rowSpacing;
    private int hitCooldown;
    private int scrollLine;
    private boolean charging;
    private boolean fireLatched;
    /**
     * final fixes only the reference. Any class can still overwrite the entries, and the change is
     * seen by every instance.
     */
    public static final int[] manipulations = new int[]{0, 8192, 16384, 24576, 8462, 270, 90, 8282};
    private int score;
    private int lives;
    private int bossMaxHealth;
    private int portraitFrame;
    private boolean soundOn;
    private final String[] optionLabels;
    private final String[][] optionValues;
    /**
     * Each of these static tables has three slots whose inner arrays stay null until assigned.
     * Reading one before that throws.
     */
    public static short[][][] bankPixels = new short[3][][];
    public static short[][] bankFrameWidths = new short[3][];
    public static short[][] bankFrameHeights = new short[3][];
    public static short[][] bankStripWidths = new short[3][];
    public static int[][] bankFrameClips = new int[3][];
    private int blinkCounter;
    private int loadingPercent;
    private boolean loadingShown;
    private static short[] nibblePalette; //local palette
    public static short[] frameWidths;
    public static short[] frameHeights;
    private short[][] tilePixels;
    public static short[][] framePixels;
    public static short[] stripWidths;
    public static int[] frameClips;
    public static boolean[] animatedTypes;
    private Sprite[] targets;
    private int[] blockerLimits;
    private boolean[] targeted;
    private char[][] stageScripts;
    private byte[][] stageBaseTiles;
    private byte[][] stageOverlayTiles;
    private short[][] stageBaseManipulations;
    private short[][] stageOverlayManipulations; //colors
    private int[] mapColumnCounts;
    private int[] overlayColumnCounts;
    private int[] mapRowCounts;
    private int[] overlayRowCounts;
    private int[] angles;
    private int[] backgroundColors;
    public byte[][] tileBanks;
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleImage;
    private int[] particleSpeed;
    private int[] particleLayer;
    private int effectCount;
    private int[] effectType;
    private int[] effectTime;
    private int[] effectDuration;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTargetX;
    private int[] effectTargetY;
    private Image[] effectImages;
    private int[] waveHeights;
    private int[] waveSpeeds;
    private final byte[][] dialogTable;
    private final String[][] dialogLines;
    private int magicPoints;
    private int magicLevel;
    private int chosenMagic;
    private int dialogState;
    private int dialogNumber;
    private int dialogLine;
    private int dialogPageLines;
    private int dialogSlide;
    private final int[] buttonRects;
    private boolean buttonTaken;
    private boolean[] powerUps;
    private int gridTicks;
    private int transitionType;
    private int transitionTicks;
    private final int[] headingPieces;

    /**
     * Sets up the texts, the final tables and the arrays that no other method allocates. Loading
     * itself waits for state 0 of the game loop, which calls initGame after the splash screens.
     */
    public GameCanvas() {
        menuLabels = new String[]{"New Game", "Stages", "High Scores", "Options", "Help", "About", "Exit"};
        pauseLabels = new String[]{"Resume", "Options", "Help", "About", "Main Menu"};
        optionLabels = new String[]{"Sound", "Effects", "Difficulty"};
        optionValues = new String[][]{{"Off", "On"}, {"Off", "Low", "Full"}, {"Easy", "Normal", "Hard", "Expert"}};
        // Keys 1, 3, 7 and 9 in turn on the main menu.
        cheatCode = new int[]{49, 51, 55, 57};
        lineHeight = fontHeight;
        dialogPageLines = 56 / lineHeight;
        textColors = new int[0];
        lineStarts = new int[64];
        colorMarks = new int[1];
        panelHeight = 20;
        rowSpacing = 24;
        // Heading strip pieces: stage select, high scores, options, help, about.
        headingPieces = new int[]{0, 60, 60, 60, 120, 60, 180, 60, 240, 60};
        // Power-up buttons (start x, start y, target x, target y): weapons 0 to 2 on the top
        // row, shield, double damage and teleport on the bottom row.
        buttonRects = new int[]{12, -20, 12, 40, 72, -20, 72, 40, 132, -20, 132, 40,
            12, 208, 12, 150, 72, 208, 72, 150, 132, 208, 132, 150};
        dialogLines = new String[][]{
            {"A power capsule! Fly into a button to take its power."},
            {"Who dares to fly over my hill?", "I do. Let the hill go!"},
            {"You broke my shell. Now meet my true form!"},
            {"The hill is yours... for now."},
            null, null, null,
            {"So you beat my guards and crossed the hills. I am the one who sent them, and no one passes"
                + " me. Turn back now, little hero, or fall like all the others before you!",
                "Then you are the one I came for!"},
            {"My core! You will pay for that!"},
            {"Enough games. Here is my last form!"},
            {"No... this cannot be...", "It is over. The sky is free again."}};
        // Per speech: portrait (0 hero, 1 first boss, 2 last boss) and side (0 left, 1 right).
        dialogTable = new byte[][]{{0, 0}, {1, 1, 0, 0}, {1, 1}, {1, 1}, null, null, null,
            {2, 1, 0, 0}, {2, 1}, {2, 1}, {2, 1, 0, 0}};

        // Shield overlay offsets per pose: the overlay has the player's size.
        shieldOffsets = new int[20];
        // Damage per player shot: special stream, -, missile, -, -, straight, spread.
        shotDamage = new int[]{3, 1, 2, 1, 1, 2, 1};
        // Beam sizes for the last argument of the beam spawner.
        laserWidths = new int[]{8, 12, 16};
        // 16 straight enemy shot velocities, from +x turning toward screen-down in 22.5 degree steps.
        shotVelocities = new byte[]{4, 0, 4, 2, 3, 3, 2, 4, 0, 4, -2, 4, -3, 3, -4, 2,
            -4, 0, -4, -2, -3, -3, -2, -4, 0, -4, 2, -4, 3, -3, 4, -2};
        // 16 directions (0 up, clockwise) scaled to 16 for the script speed multiplier.
        directionSteps = new int[]{0, -16, 6, -15, 11, -11, 15, -6, 16, 0, 15, 6, 11, 11, 6, 15,
            0, 16, -6, 15, -11, 11, -15, 6, -16, 0, -15, -6, -11, -11, -6, -15};
        // Per direction: base frame and orientation into manipulations (art faces down).
        directionFrames = new int[]{0, 2, 1, 2, 1, 6, 1, 6, 0, 6, 1, 6, 1, 0, 1, 0,
            0, 0, 1, 0, 1, 5, 1, 5, 0, 5, 1, 5, 1, 2, 1, 2};
        animFrames = new byte[]{0, 1, 2, 1};
        turretPartOffsets = new int[][]{{0}, {12}};
        bossPartOffsets = new int[]{-14, 2, 14, 2, -8, 14, 8, 14, -8, 14, 8, 14, -8, 14, 8, 14};
        towerPartOffsets = new int[][]{{0, -12, 0, 14, 0, 16}, {0, -12, 0, 14, 0, 16}, {0, -10, 0, 14, 0, 17},
            {0, -8, 0, 14, 0, 18}, {0, -8, 0, 14, 0, 18}, {0, -10, 0, 14, 0, 17}};
        // Script spawn commands: 0 pool 10, 1 pool 1, body type, parts, hit points per stage.
        spawnPools = new int[]{1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 0};
        spawnTypes = new byte[]{1, 2, 8, 11, 13, 15, 16, 17, 21, 23, 27, 28, 29, 30};
        spawnParts = new byte[][]{{3, 3}, {4, 4, 5, 5, 5, 5, 5, 5}, {6, 6, 6}, {7}, {9}, {}, {},
            {10, 12, 12, 12, 12, 12, 14}, {18}, {19, 20, 20}, {}, {}, {}, {22}};
        spawnHitPoints = new byte[][]{{6, 20, 12, 8, 8, 3, 10, 12, 6, 15, 8, 6, 2, 1},
            {7, 24, 14, 9, 9, 4, 12, 14, 7, 18, 9, 7, 3, 1},
            {8, 28, 16, 10, 10, 4, 14, 16, 8, 21, 10, 8, 3, 1},
            {9, 32, 18, 12, 12, 5, 16, 18, 9, 24, 12, 9, 4, 1}};
        // Per body type, from enemyTypeBase: the parts drawn and the score for destroying it.
        partCounts = new byte[31];
        bodyScores = new short[31];
        for (int c = 0; c < spawnTypes.length; ++c) {
            partCounts[spawnTypes[c]] = (byte) spawnParts[c].length;
            bodyScores[spawnTypes[c]] = (short) (100 * spawnHitPoints[0][c]);
        }
        // Scroll presets: (unused, speed).
        scrollSpeeds = new byte[]{0, -2, 0, 0, 0, -1, 0, 0, 0, -4, 0, 0};

        // Boss type per stage (-1 none) and the tables for each boss type.
        stageTypes = new int[]{0, 1, -1, 2};
        bossScrollShifts = new boolean[]{false, true, false};
        bossDrawOrder = new int[][]{{11, 12, 7, 8, 6, 10, 1, 2, 3, 4, 5, 9, 0},
            {13, 12, 11, 10, 9, 8, 6, 7, 1, 2, 3, 4, 5, 0, 14},
            {6, 7, 4, 5, 2, 3, 9, 8, 0, 1, 13, 14, 11, 12, 15, 10}};
        bossPartFrames = new int[][]{{0, 1, 2, 2, 3, 3, 4, 5, 5, 6, 4, 7, 7},
            {0, 1, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 9, 9, 10},
            {0, 1, 2, 3, 4, 4, 5, 5, 6, 7, 8, 9, 9, 10, 10, 11}};
        bossPartHitPoints = new int[][]{{80, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, -1, -1},
            {60, 100, 100, 100, 100, 100, -1, -1, 0, 0, 0, 0, 0, 0, 0},
            {100, 60, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0}};
        bossHealth = new int[][]{{80, 0}, {60, 40}, {60, 60}};
        headPartOffsets = new int[]{0, 0, 8, 32, -16, 28, 48, 28, -24, 8, 56, 8, -8, 16, -32, 0,
            64, 0, 16, 32, 40, 16, -24, -12, 56, -12};
        armPartOffsets = new int[]{0, 0, 16, 32, -16, 16, 48, 16, -24, 0, 56, 0, 8, -16, 16, 24, 8, 0, 0, 0};
        armFormOffsets = new int[]{0, 0, 8, 32, -16, 8, 32, 8, -16, 24, 32, 24};
        corePartOffsets = new int[]{0, 0, 16, 8, 0, -8, 0, 0, -12, 0, 44, 0, -16, 24, 48, 24, 16, 40, 16, 48};
        coreFormOffsets = new int[]{8, 0, -16, 4, 40, 4, -8, 24, 32, 24, 8, 24};
        coreShotOffsets = new int[]{4, 16, 12, 20};

        stateStack = new byte[32];
        highScores = new int[4][6];
        highScoreNames = new String[4][6];
        driftTimers = new int[27];
        offsetX = new int[27];
        offsetY = new int[27];
        bossPattern = new int[1];
        hudImages = new Image[20];
        dialogImages = new Image[9];
        selectImages = new Image[8];
        targets = new Sprite[18];
        blockerLimits = new int[18];
        targeted = new boolean[22];
        powerUps = new boolean[3];
        particleX = new int[5];
        particleY = new int[5];
        particleImage = new int[5];
        particleSpeed = new int[5];
        particleLayer = new int[5];
        effectType = new int[MAX_EFFECTS];
        effectTime = new int[MAX_EFFECTS];
        effectDuration = new int[MAX_EFFECTS];
        effectX = new int[MAX_EFFECTS];
        effectY = new int[MAX_EFFECTS];
        effectTargetX = new int[MAX_EFFECTS];
        effectTargetY = new int[MAX_EFFECTS];
        effectImages = new Image[MAX_EFFECTS];
        waveHeights = new int[12];
        waveSpeeds = new int[12];
        backgroundColors = new int[4];
        angles = new int[4];
        overlayColumnCounts = new int[4];
        overlayRowCounts = new int[4];
        mapColumnCounts = new int[4];
        mapRowCounts = new int[4];
        stageOverlayTiles = new byte[4][];
        stageOverlayManipulations = new short[4][];
        stageBaseTiles = new byte[4][];
        stageBaseManipulations = new short[4][];
        stageScripts = new char[4][];
        tileBanks = new byte[4][256];
        tileSize = 16;

        playerName = "";
        nameField = new TextField("Name", "", 10, TextField.ANY);
        okCommand = new Command("OK", Command.OK, 1);
        nameForm = new Form("New high score");
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
    }

    /**
     * Saves the current state on the stack held in stateStack, using stackDepth as its depth, then
     * switches to newState. stateStack must already be allocated. A push at depth stateStack.length throws
     * before stackDepth or state change. The state is narrowed to a byte, so only values from -128
     * to 127 come back unchanged from popState; 200, for example, would return as -56.
     */
    private void pushState(int newState) {
        // Store first, then advance, so stackDepth always names the next free slot and the top entry
        // is at stackDepth - 1.
        stateStack[stackDepth] = (byte) this.state;
        stackDepth++;
        this.state = newState;
    }

    /**
     * Undoes the latest pushState. Every pop must pair with an earlier push. At depth 0 the index
     * becomes -1 and the access throws, and stackDepth is still left at -1.
     */
    private void popState() {
        stackDepth--;
        state = stateStack[stackDepth];
    }

    /**
     * Empties pools 1..11. Pool 0 keeps its five fixed sprites.
     */
    private void clearPools()
    {
        int index;
        for (index = 1; index < 12; ++index)
        {
            this.poolCounts[index] = 0;
        }
    }
    
    /**
     * Builds every pool and loads resources, reporting progress from 0 to 100 through
     * advanceLoading. It ends in state 0, which the caller in updateState overrides to 1.
     */
    private void initGame()
    {
        this.backBuffer = Image.createImage(176, 224);
        this.mapGraphics = this.backBuffer.getGraphics();
        for (int index = 0; index < 4; ++index)
        {
            this.keys[index] = false;
        }
        this.splashIndex = 0;
        (this.random = new Random()).setSeed(System.currentTimeMillis());
        this.advanceLoading(0);
        this.difficulty = 1;
        this.soundOn = true;
        this.loadSaveData();
        // Pool sizes are fixed here. enemyParts has one row per slot of pool 1 (22), and
        // groupParts one row per slot of pool 10 (10). Changing either pool size needs the
        // matching array changed too.
        this.sprites = new Sprite[12][];
        this.sprites[0] = new Sprite[5];
        this.sprites[3] = new Sprite[40];
        this.sprites[1] = new Sprite[22];
        this.sprites[2] = new Sprite[64];
        this.sprites[4] = new Sprite[55];
        this.sprites[5] = new Sprite[8];
        this.sprites[7] = new Sprite[27];
        this.sprites[6] = new Sprite[24];
        this.sprites[8] = new Sprite[18];
        this.sprites[9] = new Sprite[6];
        this.sprites[10] = new Sprite[10];
        this.sprites[11] = new Sprite[10];
        this.enemyParts = new Sprite[22][5];
        this.groupParts = new Sprite[10][8];
        for (int type = 0; type < 12; ++type)
        {
            for (int slot = 0; slot < this.sprites[type].length; ++slot)
            {
                // Pools 1, 9 and 10 carry 6 ints of extra data per sprite, and pools 2 and 11
                // carry 7. All others carry none.
                if (type == 1 || type == 9 || type == 10)
                {
                    this.sprites[type][slot] = new Sprite(new int[6]);
                    if (type == 1)
                    {
                        for (int part = 0; part < 5; ++part)
                        {
                            this.enemyParts[slot][part] = new Sprite(new int[6]);
                        }
                    }
                    else if (type == 10)
                    {
                        for (int part = 0; part < 8; ++part)
                        {
                            this.groupParts[slot][part] = new Sprite(new int[6]);
                        }
                    }
                }
                else if (type == 2 || type == 11)
                {
                    this.sprites[type][slot] = new Sprite(new int[7]);
                }
                else
                {
                    this.sprites[type][slot] = new Sprite((int[])null);
                }
            }
        }
        this.advanceLoading(10);
        try
        {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/i");
            // 768 palette entries are read in order before the sprite types from the same stream, so
            // the stream position depends on this count.
            GameCanvas.nibblePalette = new short[768];
            // each palette entry is stored with its alpha bits forced on
            for (int pixel = 0; pixel < 768; ++pixel)
            {
                GameCanvas.nibblePalette[pixel] = (short)(packColor444(this.readInt(resourceAsStream)) | 0xF000);
            }
            this.loadSpriteTypes(resourceAsStream);
            this.advanceLoading(30);
            resourceAsStream.close();
            this.loadHudImages();
            this.loadDialogImages();
            this.advanceLoading(45);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        this.loadMenuImages();
        this.loadSelectImages();
        this.advanceLoading(60);
        try
        {
            this.player = this.sprites[0][4];
            this.shieldSprite = this.sprites[0][0];
            this.exhaustSprite = this.sprites[0][1];
            this.auraSprite = this.sprites[0][2];
            this.deathSprite = this.sprites[0][3];
            this.bossSprite = this.sprites[7][0];
            this.shieldSprite.setFrame(0, 88, 178, 0, 0, 1);
            // Each pause adds 100 ms, 500 ms in total, to loading.
            Thread.sleep(100L);
            this.exhaustSprite.setFrame(1, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.auraSprite.setFrame(2, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.deathSprite.setFrame(3, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.player.setFrame(4, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            // Pool 0 holds the five fixed sprites assigned above, so its count is set to 5 and
            // never reset.
            this.poolCounts = new int[12];
            this.poolCounts[0] = 5;
        }
        catch (Exception ex4) {}
        this.advanceLoading(65);
        this.loadResources();
        this.advanceLoading(100);
        this.actionTimer = 0;
        this.score = 0;
        this.state = 0;
    }
    
    /**
     * Returns a value in 0..255.
     */
    private final int randomByte()
    {
        return this.random.nextInt() & 0xFF;
    }
    
    /**
     * The value taken from manipulations is passed as the drawImage manipulation argument. The image
     * itself is always anchored with 0, top-left.
     */
    private void drawManipulated(final Image image, final int x, final int y, final int manipulationIndex)
    {
        this.directGraphics.drawImage(image, x, y, 0, GameCanvas.manipulations[manipulationIndex]);
    }
    
    private void renderTitle()
    {
        this.clearBackground();
        if (this.stateTicks >= 15 && !this.animating)
        {
            this.drawWaves();
        }
        this.drawEffects();
        // The prompt is shown on 3 of every 8 ticks, when stateTicks & 7 is 0, 1 or 2.
        if (this.stateTicks >= 15 && (this.stateTicks & 0x7) < 3 && !this.animating)
        {
            this.graphics.setColor(16777215);
            this.drawAlignedString("press any key", 88, 196 - this.fontHeight, 1);
        }
    }
    
    private void clearBackground()
    {
        this.graphics.setColor(20586);
        this.graphics.fillRect(0, 0, 176, 208);
        // The border tile is repeated every 8 pixels down the left edge, 26 times for the
        // 208-pixel screen.
        for (int row = 0; row < 208; row += 8)
        {
            this.graphics.drawImage(this.menuImages[8], 0, row, 0);
        }
    }
    
    /**
     * Returns {clipX, clipY, clipW, clipH, color, stroke}, the layout restoreGraphicsState reads
     * back.
     */
    private final int[] saveGraphicsState()
    {
        final int[] saved = new int[6];
        saved[0] = this.graphics.getClipX();
        saved[1] = this.graphics.getClipY();
        saved[2] = this.graphics.getClipWidth();
        saved[3] = this.graphics.getClipHeight();
        saved[4] = this.graphics.getColor();
        saved[5] = this.graphics.getStrokeStyle();
        return saved;
    }
    
    private void restoreGraphicsState(final int[] saved)
    {
        this.graphics.setClip(saved[0], saved[1], saved[2], saved[3]);
        this.graphics.setColor(saved[4]);
        this.graphics.setStrokeStyle(saved[5]);
    }
    
    private void renderMainMenu()
    {
        this.clearBackground();
        if (this.stateTicks > 5)
        {
            this.drawWaves();
        }
        this.drawEffects();
        if (this.stateTicks > 5)
        {
            this.drawButton(92, 13, 75, 185);
            this.graphics.setColor(4885664);
            // Menu rows are 20 pixels apart from y 35, so row 6 is at y 155. The selected row is
            // drawn a second time in the highlight color over its normal text.
            for (int item = 0; item < 7; ++item)
            {
                this.drawAlignedString(this.menuLabels[item], 129, 35 + 20 * item, 1);
            }
            this.graphics.setColor(16761145);
            this.drawAlignedString(this.menuLabels[this.cursorIndex], 129, 35 + 20 * this.cursorIndex, 1);
        }
    }
    
    private void renderOptionMenu()
    {
        this.clearBackground();
        if (this.stateTicks > 5)
        {
            this.drawWaves();
        }
        this.drawEffects();
        if (this.stateTicks > 5)
        {
            this.drawButton(92, 13, 75, 185);
            this.graphics.setColor(4885664);
            for (int item = 0; item < 5; ++item)
            {
                this.drawAlignedString(this.pauseLabels[item], 129, 35 + 20 * item, 1);
            }
            this.graphics.setColor(16761145);
            this.drawAlignedString(this.pauseLabels[this.cursorIndex], 129, 35 + 20 * this.cursorIndex, 1);
        }
    }
    
    /**
     * stateTicks is set to -1 so the main menu's opening steps run at stateTicks 0 on its first counted
     * tick.
     */
    private final void enterMainMenu()
    {
        this.state = 2;
        this.screenState = 2;
        this.trimEffects(0);
        this.stateTicks = -1;
        this.cursorIndex = 0;
        this.insertHighScore();
        this.stopMusic();
    }
    
    /**
     * Advances the screen numbered by state by one tick. Many screens use stateTicks as a tick counter
     * that the case increments at its end. Setting stateTicks to -1 before that increment makes the
     * next tick start at 0 and replay the screen's opening steps.
     */
    private void updateState()
    {
        switch (this.state)
        {
            // Intro: each splash image /l0.png.. is shown for 20 ticks, fading out at tick 1 and
            // in at tick 15. After the third image (splashIndex 2) the game loads and the title
            // starts.
            case 0:
            {
                ++this.splashTicks;
                if (this.splashTicks == 20)
                {
                    if (this.splashIndex >= 2)
                    {
                        this.splashImage = null;
                        this.initGame();
                        this.state = 1;
                        this.stateTicks = 0;
                        this.resetWaves();
                        break;
                    }
                    ++this.splashIndex;
                    this.splashImage = null;
                }
                if (this.splashTicks == 1)
                {
                    this.startFadeOut();
                }
                else if (this.splashTicks == 15)
                {
                    this.startFadeIn();
                }
                if (this.splashImage == null)
                {
                    try
                    {
                        // If the image fails to load, splashImage stays null and the load is
                        // retried on the next tick.
                        this.splashImage = Image.createImage(new StringBuffer().append("/l").append(this.splashIndex).append(".png").toString());
                        this.splashTicks = 0;
                    }
                    catch (Exception ex) {}
                    break;
                }
                break;
            }
            case 1:
            {
                this.updateEffects();
                this.updateWaves();
                if (this.stateTicks == 0)
                {
                    this.addBorder(false);
                }
                else if (this.stateTicks == 5)
                {
                    this.addEffect(this.menuImages[5], EFFECT_WIPE, 8, 2, 20, 0, 0);
                }
                else if (this.stateTicks == 14)
                {
                    this.addEffect(this.menuImages[6], 0, 1, 80, 12, 0, 0);
                }
                // Any key from stateTicks 15 on starts the exit slide once, because animating blocks a
                // second trigger. Level is forced back to 15, so the title always leaves when
                // stateTicks passes 20, about five ticks later.
                if (this.stateTicks >= 15 && this.keyCode != 0 && !this.animating)
                {
                    this.stateTicks = 15;
                    this.animating = true;
                    this.slideBorderOut(false);
                    this.setEffect(4, EFFECT_ANIM, 5, 2, 20, -this.effectImages[4].getWidth(), 20);
                    this.setEffect(5, EFFECT_ZOOM, 5, 80, 12, 0, 0);
                }
                ++this.stateTicks;
                if (this.stateTicks > 20 && this.animating)
                {
                    this.trimEffects(0);
                    this.cursorIndex = 0;
                    this.state = 2;
                    this.stateTicks = 0;
                    break;
                }
                break;
            }
            case 2:
            {
                this.updateEffects();
                this.updateWaves();
                // keyCode 42 is the star key, and pressing it restarts the code entry. Any other
                // key that does not match the next expected entry also resets the progress.
                if (this.keyCode == 42)
                {
                    this.cheatIndex = 0;
                }
                else if (this.keyCode != 0 && this.cheatIndex < this.cheatCode.length)
                {
                    if (this.keyCode == this.cheatCode[this.cheatIndex])
                    {
                        ++this.cheatIndex;
                        if (this.cheatIndex >= this.cheatCode.length)
                        {
                            // cheatOn is consumed by the next new game or stage select, which
                            // picks 99 instead of 3 for lives and then clears it. The full sequence
                            // therefore affects only one game.
                            this.cheatOn = true;
                        }
                    }
                    else
                    {
                        this.cheatIndex = 0;
                    }
                }
                if (this.stateTicks == 0)
                {
                    this.addBorder(true);
                    this.addEffect(this.menuImages[5], EFFECT_ANIM, 5, -this.menuImages[5].getWidth(), 20, 2, 20);
                }
                else if (this.stateTicks > 5)
                {
                    // Key codes follow the full-canvas constants: -1/-2 are up/down, -3/-4
                    // left/right, -5 select, and -6/-7 the left and right soft keys.
                    if (this.keyCode == -1)
                    {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0)
                        {
                            this.cursorIndex = 6;
                        }
                    }
                    else if (this.keyCode == -2)
                    {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 6)
                        {
                            this.cursorIndex = 0;
                        }
                    }
                    else if (this.keyCode == -6 || this.keyCode == -5)
                    {
                        // With only the first stage unlocked, the stage-select entry falls back to
                        // starting a new game.
                        if (this.unlockedStages == 1 && this.cursorIndex == 1)
                        {
                            this.cursorIndex = 0;
                        }
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.clearPools();
                                this.stageIndex = 0;
                                this.actionTimer = 0;
                                this.weaponLevel = 0;
                                this.weapon = 2;
                                this.score = 0;
                                this.lives = (this.cheatOn ? 99 : 3);
                                this.cheatOn = false;
                                this.splashImage = null;
                                this.state = 15;
                                this.screenState = 15;
                                this.cursorIndex = 0;
                                this.stateTicks = 0;
                                this.magicPoints = 0;
                                this.magicLevel = 0;
                                this.chosenMagic = 0;
                                break;
                            }
                            case 1:
                            {
                                this.clearPools();
                                this.actionTimer = 0;
                                this.weaponLevel = 0;
                                this.weapon = 2;
                                this.score = 0;
                                this.lives = (this.cheatOn ? 99 : 3);
                                this.cheatOn = false;
                                // Stage select opens with the cursor on the highest unlocked
                                // stage, unlockedStages - 1.
                                this.state = 62;
                                this.screenState = 62;
                                this.cursorIndex = this.unlockedStages - 1;
                                this.animating = false;
                                this.stateTicks = -1;
                                this.magicPoints = 0;
                                this.magicLevel = 0;
                                this.chosenMagic = 0;
                                break;
                            }
                            case 2:
                            {
                                this.state = 64;
                                this.screenState = 64;
                                this.cursorIndex = this.difficulty;
                                this.animating = false;
                                this.stateTicks = -1;
                                break;
                            }
                            case 3:
                            {
                                this.pushState(20);
                                this.screenState = 20;
                                this.cursorIndex = 0;
                                this.animating = false;
                                this.stateTicks = -1;
                                break;
                            }
                            case 4:
                            {
                                this.pushState(9);
                                this.screenState = 9;
                                this.scrollLine = 0;
                                this.animating = false;
                                this.stateTicks = -1;
                                break;
                            }
                            case 5:
                            {
                                this.pushState(8);
                                this.screenState = 8;
                                this.scrollLine = 0;
                                this.animating = false;
                                this.stateTicks = -1;
                                break;
                            }
                            // Saves and then clears gameRunning.
                            case 6:
                            {
                                this.saveHighScores();
                                this.gameRunning = false;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                    }
                }
                ++this.stateTicks;
                break;
            }
            // randomByte is 0..255, so on effectsLevel 2 a particle spawns on about 10 of every 256
            // ticks.
            case 3:
            {
                if (this.effectsLevel == 2 && this.randomByte() < 10)
                {
                    this.spawnParticle();
                }
            }
            // falls through: stage play shares the update below
            case 12:
            {
                if (this.charging)
                {
                    ++this.portraitFrame;
                    if (this.portraitFrame > 3)
                    {
                        this.portraitFrame = 0;
                    }
                    if ((this.blinkCounter & 0x7) == 0x0)
                    {
                        this.addMagicPoints(1);
                    }
                }
                if (this.state == 3)
                {
                    this.stepScript();
                }
                this.updateScroll();
                this.updateCollisions();
                this.updatePlayer();
                this.updateAttack();
                this.updateLasers();
                this.updateMissiles();
                this.updateEffectSprites();
                this.updatePellets();
                this.updateEnemies();
                this.updateEnemyGroup();
                if (this.state == 12)
                {
                    this.updateBossFight();
                    if (this.hitCooldown > 0)
                    {
                        --this.hitCooldown;
                    }
                }
                this.updateBullets();
                this.updateParticles();
                break;
            }
            case STATE_PAUSE_MENU:
            {
                this.updateEffects();
                this.updateWaves();
                if (this.stateTicks == 0)
                {
                    this.addBorder(true);
                    this.addEffect(this.menuImages[5], EFFECT_ANIM, 5, -this.menuImages[5].getWidth(), 20, 2, 20);
                }
                else if (this.stateTicks > 5)
                {
                    if (this.keyCode == -1)
                    {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0)
                        {
                            this.cursorIndex = 4;
                        }
                    }
                    else if (this.keyCode == -2)
                    {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 4)
                        {
                            this.cursorIndex = 0;
                        }
                    }
                    else if (this.keyCode == -6 || this.keyCode == -5)
                    {
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.startMusic();
                                this.popState();
                                this.trimEffects(0);
                                break;
                            }
                            case 1:
                            {
                                this.pushState(19);
                                this.cursorIndex = 0;
                                this.stateTicks = -1;
                                this.animating = false;
                                break;
                            }
                            case 2:
                            {
                                this.pushState(9);
                                this.scrollLine = 0;
                                this.stateTicks = -1;
                                this.animating = false;
                                break;
                            }
                            case 3:
                            {
                                this.pushState(8);
                                this.scrollLine = 0;
                                this.stateTicks = -1;
                                this.animating = false;
                                break;
                            }
                            // The pause screen is popped before enterMainMenu overwrites state.
                            case 4:
                            {
                                this.popState();
                                this.enterMainMenu();
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                    }
                    else if (this.keyCode == -7)
                    {
                        this.startMusic();
                        this.popState();
                        this.trimEffects(0);
                    }
                }
                ++this.stateTicks;
                break;
            }
            // The screen-open timeline is shared by states 8/9, 19, 20, 62 and 64. At stateTicks 0 the
            // border slides out and the panel slides in, at 6 the border slides back in, and at
            // 12 input is enabled. Input is accepted from the 13th tick on.
            case 8:
            case 9:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 0)
                    {
                        this.slideBorderOut(true);
                        this.setEffect(5, EFFECT_ANIM, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.stateTicks == 6)
                    {
                        this.slideBorderIn(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.stateTicks == 25)
                    {
                        this.trimEffects(0);
                        this.popState();
                        this.stateTicks = -1;
                    }
                    ++this.stateTicks;
                    break;
                }
                if (this.keyCode == -2)
                {
                    // Scrolling is limited to 0..lineCount - visibleRows, so the last page stays
                    // full.
                    if (this.scrollLine < this.lineCount - this.visibleRows)
                    {
                        ++this.scrollLine;
                    }
                    break;
                }
                if (this.keyCode == -1)
                {
                    if (this.scrollLine > 0)
                    {
                        --this.scrollLine;
                    }
                    break;
                }
                if (this.keyCode != 0)
                {
                    // A closing key jumps to stateTicks 20 with input off. The timeline then runs
                    // 20..24 and closes at 25, six ticks after the key.
                    this.slideBorderOut(true);
                    this.stateTicks = 20;
                    this.animating = false;
                    break;
                }
                break;
            }
            // After a stage is cleared, state 13 waits 16 ticks before unlocking and advancing.
            case 13:
            {
                if (this.stateTicks < 16)
                {
                    ++this.stateTicks;
                    break;
                }
                // unlockedStages is the number of unlocked stages. Clearing stage index s raises it
                // to s + 2 when it is not already higher. For example, clearing stage 0 with
                // unlockedStages 1 unlocks stage 1. Clearing the last stage (index 3) adds nothing
                // and leads to the ending.
                if (this.unlockedStages <= this.stageIndex + 1 && this.stageIndex < 3)
                {
                    this.unlockedStages = (byte)(this.stageIndex + 2);
                    this.saveHighScores();
                }
                this.stopMusic();
                if (this.stageIndex == 3)
                {
                    this.state = 14;
                    this.sprites[1][0].frameCount = 0;
                    this.endingOffset = 0;
                    break;
                }
                ++this.stageIndex;
                this.loadStage(this.stageIndex);
                this.state = 3;
                break;
            }
            case 14:
            {
                this.stopMusic();
                // The ending scroll keeps going until endingOffset reaches the larger of the text
                // height (lineCount * fontHeight) and 208. When no rows were laid out it runs
                // without limit.
                if ((this.endingOffset < this.lineCount * this.fontHeight || this.endingOffset < 208) && this.lineCount > 0)
                {
                    ++this.endingOffset;
                }
                else if (this.lineCount <= 0)
                {
                    ++this.endingOffset;
                }
                if (this.keyCode == -6)
                {
                    this.enterMainMenu();
                    break;
                }
                break;
            }
            // A new game lands here so loadStage(0) runs on the tick after the menu choice rather
            // than inside it.
            case 15:
            {
                this.loadStage(0);
                this.state = 3;
                break;
            }
            case 16:
            {
                if (this.keyCode == -6)
                {
                    this.stopMusic();
                    this.insertHighScore();
                }
                if (this.endingOffset < 100)
                {
                    ++this.endingOffset;
                    break;
                }
                break;
            }
            // gameOverDelay counts down once per tick. The fade starts at 5, and at 0 or below the
            // game-over screen takes over. The decrement still runs on that last tick.
            case 17:
            case 18:
            {
                if (this.gameOverDelay == 5)
                {
                    this.startFadeIn();
                }
                else if (this.gameOverDelay <= 0)
                {
                    this.state = 16;
                    this.endingOffset = 0;
                }
                --this.gameOverDelay;
                break;
            }
            case 19:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 0)
                    {
                        this.slideBorderOut(true);
                        this.setEffect(5, EFFECT_ANIM, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.stateTicks == 6)
                    {
                        this.slideBorderIn(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.stateTicks == 25)
                    {
                        // Leaving options saves the settings and returns to the pause menu with
                        // the cursor on its options entry, index 1.
                        this.trimEffects(0);
                        this.popState();
                        this.cursorIndex = 1;
                        this.saveHighScores();
                        this.stateTicks = -1;
                    }
                    ++this.stateTicks;
                    break;
                }
                switch (this.keyCode)
                {
                    // Options has two rows, so up and down both just switch between them.
                    case -1:
                    case -2:
                    {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 1)
                        {
                            this.cursorIndex = 0;
                        }
                        break;
                    }
                    case -3:
                    {
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.soundOn = !this.soundOn;
                                break;
                            }
                            case 1:
                            {
                                // effectsLevel wraps within 0..2. particleCount is restarted on every
                                // change.
                                --this.effectsLevel;
                                if (this.effectsLevel < 0)
                                {
                                    this.effectsLevel = 2;
                                }
                                this.particleCount = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -4:
                    {
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.soundOn = !this.soundOn;
                                break;
                            }
                            case 1:
                            {
                                ++this.effectsLevel;
                                if (this.effectsLevel > 2)
                                {
                                    this.effectsLevel = 0;
                                }
                                this.particleCount = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -6:
                    case -7:
                    {
                        this.slideBorderOut(true);
                        this.stateTicks = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            case 20:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 0)
                    {
                        this.slideBorderOut(true);
                        this.setEffect(5, EFFECT_ANIM, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.stateTicks == 6)
                    {
                        this.slideBorderIn(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.stateTicks == 25)
                    {
                        // Leaving this options screen saves and puts the main menu cursor back on
                        // its entry, index 3.
                        this.trimEffects(0);
                        this.popState();
                        this.saveHighScores();
                        this.cursorIndex = 3;
                        this.stateTicks = -1;
                    }
                    ++this.stateTicks;
                    break;
                }
                switch (this.keyCode)
                {
                    case -1:
                    {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0)
                        {
                            this.cursorIndex = 2;
                            break;
                        }
                        break;
                    }
                    case -2:
                    {
                        ++this.cursorIndex;
                        if (this.cursorIndex > 2)
                        {
                            this.cursorIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -3:
                    {
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.soundOn = !this.soundOn;
                                break;
                            }
                            case 1:
                            {
                                --this.effectsLevel;
                                if (this.effectsLevel < 0)
                                {
                                    this.effectsLevel = 2;
                                }
                                break;
                            }
                            case 2:
                            {
                                // difficulty wraps within 0..3 because it indexes the four
                                // high-score tables.
                                --this.difficulty;
                                if (this.difficulty < 0)
                                {
                                    this.difficulty = 3;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case -4:
                    {
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.soundOn = !this.soundOn;
                                break;
                            }
                            case 1:
                            {
                                ++this.effectsLevel;
                                if (this.effectsLevel > 2)
                                {
                                    this.effectsLevel = 0;
                                }
                                break;
                            }
                            case 2:
                            {
                                ++this.difficulty;
                                if (this.difficulty > 3)
                                {
                                    this.difficulty = 0;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case -6:
                    case -7:
                    {
                        this.slideBorderOut(true);
                        this.stateTicks = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            case STATE_DIALOG:
            {
                this.updateDialog();
                break;
            }
            case 22:
            {
                this.updateEffects();
                this.updatePowerGrid();
                break;
            }
            // Short timed screen: it returns to the previous state when waitTicks runs out.
            case STATE_TIMED_WAIT:
            {
                --this.waitTicks;
                if (this.waitTicks <= 0)
                {
                    this.popState();
                    break;
                }
                break;
            }
            case 62:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 0)
                    {
                        this.slideBorderOut(true);
                        this.setEffect(5, EFFECT_ANIM, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.stateTicks == 6)
                    {
                        this.slideBorderIn(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.stateTicks == 25)
                    {
                        this.trimEffects(0);
                        this.state = 2;
                        this.screenState = 2;
                        this.cursorIndex = 1;
                        this.stateTicks = -1;
                    }
                    ++this.stateTicks;
                    break;
                }
                switch (this.keyCode)
                {
                    case -1:
                    {
                        if (this.cursorIndex > 0)
                        {
                            --this.cursorIndex;
                            break;
                        }
                        break;
                    }
                    case -2:
                    {
                        // The stage cursor stays within 0..unlockedStages - 1, the unlocked stages.
                        if (this.cursorIndex < this.unlockedStages - 1)
                        {
                            ++this.cursorIndex;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -6:
                    {
                        this.stageIndex = this.cursorIndex;
                        this.loadStage(this.stageIndex);
                        this.state = 3;
                        this.cursorIndex = 0;
                        break;
                    }
                    case -7:
                    {
                        this.slideBorderOut(true);
                        this.stateTicks = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            // Chosen stage restarts from stageIndex. The list scroll stays within 0..lineCount -
            // 1.
            case 63:
            {
                if (this.endingOffset < 100)
                {
                    ++this.endingOffset;
                }
                switch (this.keyCode)
                {
                    case -1:
                    {
                        if (this.scrollLine > 0)
                        {
                            --this.scrollLine;
                            break;
                        }
                        break;
                    }
                    case -2:
                    {
                        if (this.scrollLine < this.lineCount - 1)
                        {
                            ++this.scrollLine;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -6:
                    {
                        this.loadStage(this.stageIndex);
                        this.state = 3;
                        break;
                    }
                }
                break;
            }
            case 64:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 0)
                    {
                        this.slideBorderOut(true);
                        this.setEffect(5, EFFECT_ANIM, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.stateTicks == 6)
                    {
                        this.slideBorderIn(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.stateTicks == 25)
                    {
                        this.trimEffects(0);
                        this.state = 2;
                        this.screenState = 2;
                        this.cursorIndex = 2;
                        this.stateTicks = -1;
                    }
                    ++this.stateTicks;
                    break;
                }
                switch (this.keyCode)
                {
                    case -3:
                    {
                        if (this.cursorIndex > 0)
                        {
                            --this.cursorIndex;
                            break;
                        }
                        break;
                    }
                    case -4:
                    {
                        // The table cursor selects one of the four difficulty tables, 0..3.
                        if (this.cursorIndex < 3)
                        {
                            ++this.cursorIndex;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -6:
                    case -7:
                    {
                        this.slideBorderOut(true);
                        this.stateTicks = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            case 65:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.stateTicks == 6)
                    {
                        this.addBorder(true);
                    }
                    else if (this.stateTicks == 12)
                    {
                        this.animating = true;
                    }
                    ++this.stateTicks;
                    break;
                }
                switch (this.keyCode)
                {
                    // The left soft key opens the name form, prefilled with the last name.
                    case -6:
                    {
                        this.nameField.setString(this.playerName);
                        Display.getDisplay(CApp.instance).setCurrent(this.nameForm);
                        break;
                    }
                    case -7:
                    {
                        // The right soft key keeps the default name for the new entry, saves, and
                        // shows that difficulty's table.
                        this.highScoreNames[this.difficulty][this.selectedSlot] = "Player";
                        this.saveHighScores();
                        this.state = 64;
                        this.cursorIndex = this.difficulty;
                        break;
                    }
                }
                break;
            }
        }
        // transitionTicks counts down once per tick. transitionType is cleared only on a tick where
        // the count is already 0.
        if (this.transitionTicks > 0)
        {
            --this.transitionTicks;
        }
        else
        {
            this.transitionType = 0;
        }
        // keyCode holds one press for exactly one tick. Clearing it here stops a single press from
        // moving a cursor or confirming twice.
        this.keyCode = 0;
        // When a key was released during the tick, lastKey is also dropped, so it does not
        // carry over past the release.
        if (this.keyWasReleased)
        {
            this.lastKey = 0;
            this.keyWasReleased = false;
        }
    }
    
    /**
     * Draws the ending text or the game-over screen. The clip is reset to the full 176x208 screen
     * first, so any clip left by earlier drawing does not cut it off.
     */
    private final void drawEndingScreen(final boolean ending)
    {
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 176, 208);
        this.graphics.setColor(16777215);
        if (ending)
        {
            // The text starts at y = 208 - endingOffset. State 14 increments endingOffset once per
            // tick, so the text scrolls up one pixel per tick from the bottom edge. At
            // endingOffset 208 its top line reaches y 0.
            this.drawText("Who is the guy behind the controlled girls? Can Magic-Wing hero beat it ? All answers are in <Magic-Wing 2 ep2>..", 0, 8, 208 - this.endingOffset, 160, 1000);
            return;
        }
        this.drawAlignedString("Game Over", 88, 104, 1);
    }
    
    /**
     * Reads settings and high scores from record 1 of "hs_stg". The read order is the record
     * layout: int effectsLevel, boolean soundOn, int difficulty, int unlockedStages, then 4
     * difficulties x 6 slots of (UTF name, int score). highScoreNames and highScores must already
     * be allocated as at least 4x6 before this runs.
     */
    private final void loadSaveData()
    {
        try
        {
            RecordStore store;
            try
            {
                store = RecordStore.openRecordStore("hs_stg", false);
                final byte[] record = store.getRecord(1);
                final ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                final DataInputStream dataIn = new DataInputStream(bytesIn);
                this.effectsLevel = dataIn.readInt();
                this.soundOn = dataIn.readBoolean();
                this.difficulty = dataIn.readInt();
                // unlockedStages is stored as a full int but kept as a byte. Values above 127 would
                // wrap.
                this.unlockedStages = (byte)dataIn.readInt();
                for (int i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 6; ++j)
                    {
                        this.highScoreNames[i][j] = dataIn.readUTF();
                        this.highScores[i][j] = dataIn.readInt();
                    }
                }
                dataIn.close();
                bytesIn.close();
            }
            catch (RecordStoreNotFoundException ex)
            {
                store = RecordStore.openRecordStore("hs_stg", true);
                final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                final DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeInt(2);
                dataOut.writeBoolean(true);
                dataOut.writeInt(1);
                dataOut.writeInt(1);
                this.effectsLevel = 2;
                this.soundOn = true;
                this.difficulty = 1;
                this.unlockedStages = 1;
                for (int i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 6; ++j)
                    {
                        dataOut.writeUTF("NoName");
                        dataOut.writeInt(0);
                        this.highScoreNames[i][j] = "NoName";
                        this.highScores[i][j] = 0;
                    }
                }
                store.addRecord(bytesOut.toByteArray(), 0, bytesOut.size());
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * score is the one being entered. It must beat an entry strictly to take its slot, so ties
     * rank below older scores. The lowest entry of the 6 drops off, and the name at the new slot
     * still holds the old occupant's name.
     */
    private final void insertHighScore() {
        for (int slot = 0; slot < 6; ++slot) {
            if (this.score > this.highScores[this.difficulty][slot]) {
                // shift lower entries down to make room
                for (int below = 5; below > slot; --below) {
                    this.highScores[this.difficulty][below] = this.highScores[this.difficulty][below - 1];
                    this.highScoreNames[this.difficulty][below] = this.highScoreNames[this.difficulty][below - 1];
                }

                this.highScores[this.difficulty][slot] = this.score;
                this.selectedSlot = slot;
                this.state = 65;
                this.screenState = 65;
                this.cursorIndex = this.difficulty;
                this.animating = false;
                this.stateTicks = -1;
                return;
            }
        }

        this.state = 2;
        this.screenState = 2;
        this.cursorIndex = 1;
    }

    private void saveHighScores() {
        try {
            // The store is opened without creating it and record 1 is overwritten, so both must
            // already exist. Any failure loses the save without notice.
            RecordStore store = RecordStore.openRecordStore("hs_stg", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(this.effectsLevel);
            out.writeBoolean(this.soundOn);
            out.writeInt(this.difficulty);
            out.writeInt(this.unlockedStages);

            for (int mode = 0; mode < 4; ++mode) {
                for (int slot = 0; slot < 6; ++slot) {
                    out.writeUTF(this.highScoreNames[mode][slot]);
                    out.writeInt(this.highScores[mode][slot]);
                }
            }

            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Points every missile aimed at target back at the player.
    private void releaseTargets(Sprite target) {
        for (int j = 0; j < this.poolCounts[8]; ++j) {
            if (this.targets[j] == target) {
                this.targets[j] = this.player;
            }
        }
    }

    /**
     * Pools are unordered: the last active entry moves into the freed index, and the removed
     * Sprite object is parked just past the new count so the slot can be reused later. Callers
     * that remove while walking a pool must walk it from the end, so the entry swapped in has
     * already been handled this tick.
     */
    private void removeSprite(int pool, int index) {
        if (this.poolCounts[pool] > 0) {
            --this.poolCounts[pool];
            // swap the removed entry with the last active one
            if (index < this.poolCounts[pool]) {
                Sprite removed = this.sprites[pool][index];
                this.sprites[pool][index] = this.sprites[pool][this.poolCounts[pool]];
                this.sprites[pool][this.poolCounts[pool]] = removed;
                // targets and blockerLimits run parallel to pool 8. They are copied rather than
                // swapped because the stale tail values are overwritten when that slot is next
                // spawned.
                if (pool == 8 && this.poolCounts[8] > index) {
                    this.targets[index] = this.targets[this.poolCounts[8]];
                    this.blockerLimits[index] = this.blockerLimits[this.poolCounts[8]];
                }
            }

            Sprite[] parts;
            // The part arrays are swapped even when index equals the new count, which is a
            // harmless self-swap, so each body keeps its own parts. Removing any pool 1 entry also
            // empties pool 11.
            if (pool == 1) {
                this.poolCounts[11] = 0;
                parts = this.enemyParts[index];
                this.enemyParts[index] = this.enemyParts[this.poolCounts[pool]];
                this.enemyParts[this.poolCounts[pool]] = parts;
            } else if (pool == 10) {
                parts = this.groupParts[index];
                this.groupParts[index] = this.groupParts[this.poolCounts[pool]];
                this.groupParts[this.poolCounts[pool]] = parts;
            }

        }
    }

    private void drawPool(int pool) {
        int index;
        if (pool == 10) {
            for (index = this.poolCounts[pool] - 1; index >= 0; --index) {
                // Types base+13 and base+17 draw their parts on top of the body; all others draw
                // the parts underneath. Parts with a negative frameCount are hidden.
                if (this.sprites[pool][index].frameIndex != enemyTypeBase + 13 && this.sprites[pool][index].frameIndex != enemyTypeBase + 17) {
                    for (int part = 0; part < this.partCounts[this.sprites[pool][index].frameIndex - enemyTypeBase]; ++part) {
                        if (this.groupParts[index][part].frameCount >= 0) {
                            this.groupParts[index][part].paint(this.directGraphics);
                        }
                    }

                    this.sprites[pool][index].paint(this.directGraphics);
                } else {
                    this.sprites[pool][index].paint(this.directGraphics);

                    for (int part = 0; part < this.partCounts[this.sprites[pool][index].frameIndex - enemyTypeBase]; ++part) {
                        if (this.groupParts[index][part].frameCount >= 0) {
                            this.groupParts[index][part].paint(this.directGraphics);
                        }
                    }
                }
            }
        } else if (pool == 1) {
            for (index = this.poolCounts[pool] - 1; index >= 0; --index) {
                for (int part = 0; part < this.partCounts[this.sprites[pool][index].frameIndex - enemyTypeBase]; ++part) {
                    if (this.enemyParts[index][part].frameCount >= 0) {
                        this.enemyParts[index][part].paint(this.directGraphics);
                    }
                }

                this.sprites[pool][index].paint(this.directGraphics);
            }
        } else {
            for (index = this.poolCounts[pool] - 1; index >= 0; --index) {
                this.sprites[pool][index].paint(this.directGraphics);
            }
        }

    }

    private void drawPlayer() {
        if (this.dying) {
            this.deathSprite.setCenter(this.player.getCenterX(), this.player.getCenterY());
            // The first 5 ticks of dying use pose 0, and later ticks use pose 1.
            if (this.deathTimer < 5) {
                this.deathSprite.sequenceIndex = 0;
            } else {
                this.deathSprite.sequenceIndex = 1;
            }

            this.deathSprite.paint(this.directGraphics);
        } else if (this.blinkVisible && this.player.frameCount > 0) {
            if (this.charging) {
                this.auraSprite.paint(this.directGraphics);
            }

            this.exhaustSprite.paint(this.directGraphics);
            this.player.paint(this.directGraphics);
            if (this.shieldLevel == 2) {
                this.shieldSprite.paint(this.directGraphics);
            }
        }
    }

    private void drawBeams() {
        if (this.stageTypes[this.stageIndex] < 0) {
            return;
        }
        if (this.stageTypes[this.stageIndex] == 2 && this.bossState == 0 && this.bossPattern[0] == 1) {
            Sprite[] parts = this.sprites[7];
            this.graphics.setColor(16774656);
            // Within each 64-frame cycle, frames 8 to 57 draw the beams pointing outward. The rest
            // draw lines joining the parts.
            if ((this.frame & 63) >= 8 && (this.frame & 63) <= 57) {
                this.graphics.drawLine(parts[2].posX, parts[2].posY + 10, parts[2].posX - 90, parts[2].posY - 80);
                this.graphics.drawLine(parts[2].posX + 40, parts[2].posY + 10, parts[2].posX + 130, parts[2].posY - 80);
                this.graphics.drawLine(parts[6].posX + 13, parts[6].posY + 2, parts[6].posX + 13 + 88, parts[6].posY + 2 - 88);
                this.graphics.drawLine(parts[7].posX + 2, parts[7].posY + 2, parts[7].posX + 2 - 88, parts[7].posY + 2 - 88);
            } else {
                this.graphics.drawLine(parts[2].posX, parts[2].posY + 10, parts[6].posX + 13, parts[6].posY + 13);
                this.graphics.drawLine(parts[2].posX + 40, parts[2].posY + 10, parts[7].posX + 2, parts[7].posY + 13);
            }
        }

        // bossDrawOrder lists, per stage type, which boss parts to draw and in what order. Each is
        // drawn from the sprite bank for that stage type.
        for (int i = 0; i < this.bossDrawOrder[this.stageTypes[this.stageIndex]].length; ++i) {
            if (this.sprites[7][this.bossDrawOrder[this.stageTypes[this.stageIndex]][i]].frameCount != 0) {
                this.sprites[7][this.bossDrawOrder[this.stageTypes[this.stageIndex]][i]].paintFromBank(this.directGraphics, this.stageTypes[this.stageIndex]);
            }
        }
    }

    private Sprite spawnEffect(int type, int x, int y, int dx, int dy) {
        // Type 10 may overwrite the newest effect when the pool is full at 55, so it always gets a
        // slot. Other types return null when full.
        if (type == 10 && this.poolCounts[4] == 55) {
            --this.poolCounts[4];
        }

        if (this.poolCounts[4] < 55) {
            Sprite effect;
            (effect = this.sprites[4][this.poolCounts[4]]).setFrame(clippedFrameCount + type, x, y, dx, dy, 0);
            effect.updateFrameCount();
            effect.sequenceIndex = effect.frameSequence.length - 1;
            ++this.poolCounts[4];
            return effect;
        } else {
            return null;
        }
    }

    private Sprite spawnAt(int type, Sprite source) {
        return this.spawnEffect(type, source.getCenterX(), source.getCenterY(), source.dx, source.dy);
    }

    private void spawnPellet(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[5] < 8) {
            this.sprites[5][this.poolCounts[5]].setFrame(type + pelletTypeBase, x, y, dx, dy, 0);
            ++this.poolCounts[5];
        }

    }

    /**
     * frameCount doubles as the player's hit state: zero or less means hit, and -10000 or less
     * means game over. In that state gameOverDelay, set to 24 below, counts down the frames before
     * the fade.
     */
    private void updatePlayer() {
        if (this.player.frameCount <= -10000) {
            --this.gameOverDelay;
            if (this.gameOverDelay <= 0) {
                this.state = 16;
                this.startFadeIn();
                this.startTimedWait(12);
            }
            return;
        }

        if (this.dying) {
            ++this.deathTimer;
            this.player.posY += 10;
            if (this.player.isOffScreen()) {
                // lives counts the lives left. The final life takes the else branch, which parks
                // the player off-screen at x -100 and stops input.
                if (this.lives > 1) {
                    if (this.difficulty == 3) {
                        this.addMagicPoints(20);
                    }

                    for (int i = 0; i < this.powerUps.length; ++i) {
                        this.powerUps[i] = false;
                    }

                    // On respawn the player gets 80 invulnerable ticks, and enemy shots in pool 2
                    // are cleared. Every live boss part takes 3 damage, or, outside the boss
                    // state, every pool 1 enemy loses one point.
                    this.dying = false;
                    --this.lives;
                    this.cooldown = 80;
                    this.player.setCenter(88, 178);
                    this.player.frameCount = 1;
                    this.poolCounts[2] = 0;
                    if (this.state == 12) {
                        for (int i = this.poolCounts[7] - 1; i >= 0; --i) {
                            if (this.sprites[7][i].frameCount > 0) {
                                this.damageBoss(i, 3);
                            }
                        }
                    } else {
                        for (int i = this.poolCounts[1] - 1; i >= 0; --i) {
                            --this.sprites[1][i].frameCount;
                        }
                    }
                } else {
                    this.player.posX = -100;
                    this.dying = false;
                    this.player.frameCount = -10000;
                    this.controlsActive = false;
                    this.gameOverDelay = 24;
                }
            }
            return;
        }

        // Contact with a boss part counts only while no special attack runs, no cooldown is active
        // and the boss phase is below 5.
        if (this.state == 12 && this.actionTimer <= 0 && this.cooldown <= 0 && this.phase < 5) {
            for (int i = this.poolCounts[7] - 1; i >= 0; --i) {
                if (this.sprites[7][i].frameCount > 0 && this.player.collidesWith(this.sprites[7][i])) {
                    this.player.frameCount = 0;
                    break;
                }
            }
        }

        if (this.cooldown > 0) {
            if ((this.cooldown & 1) == 1) {
                this.blinkVisible = true;
            } else {
                this.blinkVisible = false;
            }

            --this.cooldown;
            if (this.cooldown == 0) {
                this.blinkVisible = true;
            }
        }

        // The visibility is set again after the decrement, so what is drawn matches the new
        // cooldown: visible on odd values and when it reaches zero.
        if (this.cooldown > 0) {
            if ((this.cooldown & 1) == 1) {
                this.blinkVisible = true;
            } else {
                this.blinkVisible = false;
            }
        }

        if (this.player.frameCount <= 0) {
            // A power level absorbs one hit and grants 80 invulnerable ticks. Only at power 0 does
            // the player start dying, which cancels auto fire and any running special attack.
            if (this.shieldLevel > 0) {
                --this.shieldLevel;
                this.cooldown = 80;
                this.player.frameCount = 1;
            } else {
                this.dying = true;
                this.deathTimer = 0;
                this.charging = false;
                this.fireLatched = false;
                this.player.frameCount = 1;
                this.actionTimer = 0;
            }
        }

        this.player.sequenceIndex = 0;
        if (this.controlsActive) {
            switch (this.keyCode) {
                case -6:
                    if (this.state != 22) {
                        this.stopMusic();
                        this.cursorIndex = 0;
                        this.trimEffects(0);
                        this.stateTicks = 0;
                        this.pushState(STATE_PAUSE_MENU);
                    }
                    break;
                case 35:
                    // The edge jumps also set a 20-tick cooldown, which blinks the player and
                    // blocks boss contact just like respawn invulnerability.
                    if (this.powerUps[2] && this.cooldown == 0) {
                        this.player.posX = 176 - this.player.width;
                        this.cooldown = 20;
                    }
                    break;
                case 42:
                    if (this.powerUps[2] && this.cooldown == 0) {
                        this.player.posX = 0;
                        this.cooldown = 20;
                    }
                    break;
                case 53:
                    // chosenMagic is the chosen special attack, from 1 to magicLevel. Its cost
                    // equals its number, and it selects durations[chosenMagic - 1]. For example,
                    // with magicLevel 3, choosing 2 sets attackType 1, leaves magicLevel at 1,
                    // resets the choice to 1 and runs for 110 ticks.
                    if (this.lives > 0 && this.chosenMagic > 0 && this.chosenMagic <= this.magicLevel && this.actionTimer <= 0) {
                        this.attackType = this.chosenMagic - 1;
                        this.magicLevel -= this.chosenMagic;
                        this.chosenMagic = Math.max(this.magicLevel, 1);
                        this.actionTimer = this.durations[this.attackType];
                        if (this.charging) {
                            this.charging = false;
                            this.fireLatched = false;
                        }
                    }
                    break;
                case 55:
                    // Wraps downward to the highest affordable choice. When magicLevel is 0 the
                    // choice sits at 1 and the fire key does nothing.
                    if (--this.chosenMagic < 1) {
                        this.chosenMagic = Math.max(this.magicLevel, 1);
                    }
                    break;
                case 57:
                    if (++this.chosenMagic > this.magicLevel) {
                        this.chosenMagic = 1;
                    }
                    break;
                default:
                    break;
            }

            if (this.keys[0]) {
                // Steps of 6 stop the player within 1 to 6 pixels of the top and left edges. The
                // bottom and right limits are 203 and 171.
                if (this.player.posY > 6) {
                    this.player.posY -= 6;
                }

                this.player.sequenceIndex = 3;
            } else if (this.keys[1]) {
                if (this.player.posY + this.player.height < 203) {
                    this.player.posY += 6;
                }

                this.player.sequenceIndex = 4;
            }

            if (this.keys[2]) {
                if (this.player.posX > 6) {
                    this.player.posX -= 6;
                }

                // Horizontal moves are handled after vertical ones, so their sequence replaces the
                // up or down pose.
                if (++this.sideHoldTicks > 4) {
                    this.player.sequenceIndex = 2;
                } else {
                    this.player.sequenceIndex = 1;
                }

                this.player.manipulationIndex = 1;
            } else if (this.keys[3]) {
                if (this.player.posX + this.player.width < 171) {
                    this.player.posX += 6;
                }

                if (++this.sideHoldTicks > 4) {
                    this.player.sequenceIndex = 2;
                } else {
                    this.player.sequenceIndex = 1;
                }

                this.player.manipulationIndex = 0;
            }

            // Normal fire happens only on even ticks, and never during auto fire, state 22,
            // difficulty 3 or boss phase 8.
            if ((this.state != 12 || this.phase != 8) && (this.blinkCounter & 1) == 0 && !this.charging && this.state != 22 && this.difficulty != 3) {
                Sprite shot;
                switch (this.weapon) {
                    case 0:
                        if ((this.blinkCounter & 3) == 0) {
                            // The target is found before the missile spawns, then stored in the
                            // targets slot of the newest pool 8 entry. With weaponLevel 2 a pair
                            // fires every 4 ticks, with 1 a single missile every 4 ticks, and with
                            // 0 one every 8 ticks.
                            if (this.weaponLevel == 2) {
                                Sprite leftTarget = this.findNearestTarget(this.player);
                                this.spawnMissile(2, this.player.posX, this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = leftTarget;
                                Sprite rightTarget = this.findNearestTarget(this.player);
                                this.spawnMissile(2, this.player.posX + this.player.width, this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = rightTarget;
                            } else if (this.weaponLevel == 1 || (this.blinkCounter & 7) == 0) {
                                Sprite target = this.findNearestTarget(this.player);
                                this.spawnMissile(2, this.player.getCenterX(), this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = target;
                            }
                        }
                        break;
                    case 1:
                        // Spread shot: 3, 5 or 7 bullets for weaponLevel 0, 1 or 2. The side
                        // pairs mirror each other through manipulationIndex.
                        if ((this.blinkCounter & 3) == 0) {
                            this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, 0, -24);
                            (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, 6, -22)).sequenceIndex = 1;
                            shot.manipulationIndex = 0;
                            (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, -6, -22)).sequenceIndex = 1;
                            shot.manipulationIndex = 1;
                            if (this.weaponLevel > 0) {
                                (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, 12, -20)).sequenceIndex = 2;
                                shot.manipulationIndex = 0;
                                (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, -12, -20)).sequenceIndex = 2;
                                shot.manipulationIndex = 1;
                                if (this.weaponLevel > 1) {
                                    (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, 16, -16)).sequenceIndex = 3;
                                    shot.manipulationIndex = 0;
                                    (shot = this.spawnPlayerShot(6, this.player.getCenterX(), this.player.posY, -16, -16)).sequenceIndex = 3;
                                    shot.manipulationIndex = 1;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (this.weaponLevel == 0) {
                            if ((this.blinkCounter & 3) == 0) {
                                this.spawnPlayerShot(5, this.player.getCenterX(), this.player.posY, 0, -28);
                            }
                        } else if (this.weaponLevel == 2 || (this.blinkCounter & 3) == 0) {
                            this.spawnPlayerShot(5, this.player.posX, this.player.posY, 0, -28);
                            this.spawnPlayerShot(5, this.player.posX + this.player.width, this.player.posY, 0, -28);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (this.shieldLevel == 2) {
            this.updateShield();
        }

        if (this.charging) {
            this.auraSprite.setCenter(this.player.getCenterX(), this.player.posY);
            this.auraSprite.nextFrame();
        }

        this.exhaustSprite.setCenter(this.player.getCenterX(), this.player.posY + this.player.height);
        this.exhaustSprite.nextFrame();
        this.spawnEffect(1, this.exhaustSprite.getCenterX() - 1 + (this.randomByte() >> 6), this.exhaustSprite.getCenterY(), 0, 6);
        // Must come after every sequenceIndex assignment above: power level 1 uses the second set
        // of five poses.
        if (this.shieldLevel == 1) {
            this.player.sequenceIndex += 5;
        }
    }

    private void updateShield() {
        this.shieldSprite.sequenceIndex = this.player.getCurrentFrame();
        this.shieldSprite.manipulationIndex = this.player.manipulationIndex;
        // shieldOffsets holds x,y pairs per pose, and the left-facing poses are 5 entries further
        // on. For example, pose 2 facing left gives offsetIndex 7, which reads shieldOffsets[14] and
        // [15].
        int offsetIndex = this.shieldSprite.getCurrentFrame() + (this.shieldSprite.manipulationIndex == 1 ? 5 : 0);
        this.shieldSprite.posX = this.player.posX + this.shieldOffsets[offsetIndex << 1];
        this.shieldSprite.posY = this.player.posY + this.shieldOffsets[(offsetIndex << 1) + 1];
    }

    private void updateAttack() {
        if (this.actionTimer <= 0) {
            if (this.fireLatched) {
                this.fireLatched = false;
            }
            return;
        }

        // actionTimer starts at durations[attackType] and is decremented only at the end, so the
        // first call sees the full duration and the last sees 1. For example, type 0 fires when
        // the timer is 1 mod 4, giving 15 shots over 60 ticks.
        switch (this.attackType) {
            case 0:
                if ((this.actionTimer & 3) == 1) {
                    this.spawnPlayerShot(0, this.player.getCenterX(), this.player.posY, 0, -12);
                }
                break;
            case 1:
                if ((this.actionTimer & 7) == 1) {
                    this.spawnEffect(6, this.player.getCenterX(), this.player.posY, 0, -10);
                }
                break;
            case 2:
                // Grants the power level on the final tick, capped at 2.
                if (this.actionTimer == this.durations[2]) {
                    this.spawnAt(4, this.player);
                } else if (this.actionTimer == 1) {
                    ++this.shieldLevel;
                    if (this.shieldLevel > 2) {
                        this.shieldLevel = 2;
                    }
                }
                break;
            case 3:
                // The screen-clearing attack, applied on every tick it runs. It empties enemy
                // shots, takes one point from each enemy and each bonus other than type base+30,
                // and deals 2 to the first live boss part.
                this.poolCounts[2] = 0;

                for (int i = 0; i < this.poolCounts[1]; ++i) {
                    --this.sprites[1][i].frameCount;
                }

                for (int i = 0; i < this.poolCounts[10]; ++i) {
                    if (this.sprites[10][i].frameIndex != enemyTypeBase + 30) {
                        --this.sprites[10][i].frameCount;
                    }
                }

                if (this.state == 12) {
                    for (int i = 0; i < this.poolCounts[7]; ++i) {
                        if (this.sprites[7][i].frameCount > 0) {
                            this.damageBoss(i, 2);
                            break;
                        }
                    }
                }

                if (this.poolCounts[4] < 55) {
                    int speed = this.randomByte() & 3;
                    int x;
                    int y;
                    // enter from the top edge or from the right edge
                    if ((x = this.randomByte()) < 176) {
                        y = 0;
                    } else {
                        x = 176;
                        y = this.randomByte() % 208;
                    }

                    // Speed adds 0 to 3, so decorations move down and left at between 5 and 8
                    // pixels per tick on each axis.
                    this.spawnEffect(11 + (this.randomByte() & 3), x, y, -5 - speed, 5 + speed);
                }
                break;
            default:
                break;
        }

        --this.actionTimer;
    }

    private final Sprite spawnShot(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[2] < 64) {
            Sprite shot;
            (shot = this.sprites[2][this.poolCounts[2]]).setFrame(shotTypeBase + type, x, y, dx, dy, 1);
            short width = frameWidths[shotTypeBase + type];
            short height = frameHeights[shotTypeBase + type];
            // The hit box is inset by an eighth on each side, leaving three quarters of the frame.
            // For example, width 16 gives an offset of 2 and a size of 12.
            shot.setClip(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            ++this.poolCounts[2];
            shot.exchangeRegister(4, 0);
            return shot;
        } else {
            return null;
        }
    }

    private final Sprite spawnProjectile(int type, int x, int y, int vx, int vy, int param) {
        if (this.poolCounts[2] < 64) {
            Sprite shot;
            (shot = this.sprites[2][this.poolCounts[2]]).setFrame(shotTypeBase + type, x, y, 0, 0, 1);
            short width = frameWidths[shotTypeBase + type];
            short height = frameHeights[shotTypeBase + type];
            shot.setClip(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            // Register 4 is 1 for these projectiles and 0 for shots from spawnShot. The start
            // point, velocity, a zero counter and param are kept in registers 2 and 3, 0 and 1, 5
            // and 6.
            shot.exchangeRegister(4, 1);
            shot.exchangeRegister(2, x);
            shot.exchangeRegister(3, y);
            shot.exchangeRegister(0, vx);
            shot.exchangeRegister(1, vy);
            shot.exchangeRegister(5, 0);
            shot.exchangeRegister(6, param);
            ++this.poolCounts[2];
            return shot;
        } else {
            return null;
        }
    }

    /**
     * Reuses whatever frame the pooled sprite already has, and adds nothing once 10 lasers are
     * active.
     */
    private void spawnLaser(int x, int y, int dx, int dy, int vx, int vy, int param) {
        if (this.poolCounts[11] < 10) {
            Sprite particle;
            (particle = this.sprites[11][this.poolCounts[11]]).dx = dx;
            particle.dy = dy;
            particle.posX = x;
            particle.posY = y;
            particle.exchangeRegister(0, vx);
            particle.exchangeRegister(1, vy);
            particle.exchangeRegister(5, 0);
            particle.exchangeRegister(6, param);
            ++this.poolCounts[11];
        }

    }

    private final Sprite spawnBullet(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[6] < 24) {
            Sprite flash;
            (flash = this.sprites[6][this.poolCounts[6]]).setFrame(shotTypeBase + type, x, y, dx, dy, 1);
            short width = frameWidths[shotTypeBase + type];
            short height = frameHeights[shotTypeBase + type];
            flash.setClip(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            ++this.poolCounts[6];
            return flash;
        } else {
            return null;
        }
    }

    /**
     * Compares squared distances, so anything at a squared distance of 65535 or more, about 256
     * pixels, is never chosen. Ties keep the entry found first, and off-screen entries are
     * skipped. Returns the player when nothing qualifies, and callers test for that identity.
     */
    private Sprite findNearestTarget(Sprite source) {
        int bestDistance = 65535;
        int bestIndex = 22;
        Sprite nearest = null;

        int index;
        Sprite candidate;
        int distance;
        for (index = this.poolCounts[1] - 1; index >= 0; --index) {
            if (!(candidate = this.sprites[1][index]).isOffScreen() && (distance = source.distanceSquaredTo(candidate)) < bestDistance) {
                bestDistance = distance;
                nearest = candidate;
                bestIndex = index;
            }
        }

        for (index = this.poolCounts[10] - 1; index >= 0; --index) {
            if ((candidate = this.sprites[10][index]).frameIndex != enemyTypeBase + 30 && !candidate.isOffScreen() && (distance = source.distanceSquaredTo(candidate)) < bestDistance) {
                bestDistance = distance;
                nearest = candidate;
                bestIndex = index;
            }
        }

        if (nearest == null) {
            nearest = this.player;
        } else {
            // targeted is indexed by the slot number alone, so pool 1 and pool 10 entries with the
            // same index share a flag.
            this.targeted[bestIndex] = true;
        }

        return nearest;
    }

    private final Sprite spawnMissile(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[8] < 18) {
            Sprite missile;
            (missile = this.sprites[8][this.poolCounts[8]]).setFrame(shotTypeBase + type, x, y, dx, dy, this.shotDamage[type]);
            short width = frameWidths[shotTypeBase + type];
            short height = frameHeights[shotTypeBase + type];
            missile.setClip(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            missile.computeDirection();
            if (this.powerUps[1]) {
                missile.frameCount <<= 1;
            }

            ++this.poolCounts[8];
            return missile;
        } else {
            return null;
        }
    }

    private void updateMissiles() {
        // Walks backward so removeSprite's swap-with-last only brings in missiles already
        // processed this tick.
        for (int index = this.poolCounts[8] - 1; index >= 0; --index) {
            Sprite missile = this.sprites[8][index];
            this.spawnEffect(15, missile.getCenterX(), missile.getCenterY(), 0, 0);
            missile.nextFrame();
            if (missile.isOffScreen()) {
                this.removeSprite(8, index);
            } else {
                if (this.poolCounts[1] > 0) {
                    for (int other = 0; other < this.poolCounts[1]; ++other) {
                        Sprite enemy = this.sprites[1][other];
                        if (missile.collidesWith(enemy) && enemy.frameCount > 0) {
                            if (enemy.frameIndex != enemyTypeBase + 1 || enemy.getRegister(1) != 0) {
                                // Type base+1 with register 1 at zero takes no damage but still
                                // absorbs the missile.
                                enemy.frameCount -= missile.frameCount;
                            }

                            // Zeroing the missile's strength means any later overlap in the same
                            // tick subtracts nothing, so one missile damages at most one target.
                            missile.frameCount = 0;
                        }
                    }
                }

                if (this.poolCounts[10] > 0) {
                    for (int other = 0; other < this.poolCounts[10]; ++other) {
                        Sprite bonus;
                        if ((bonus = this.sprites[10][other]).frameIndex != enemyTypeBase + 30 && missile.collidesWith(bonus) && bonus.frameCount > 0) {
                            bonus.frameCount -= missile.frameCount;
                            missile.frameCount = 0;
                        }
                    }
                }

                if (missile.frameCount <= 0) {
                    this.spawnEffect(0, missile.getCenterX(), missile.getCenterY(), 0, 0);
                    this.removeSprite(8, index);
                } else {
                    missile.move();
                    Sprite found;
                    if ((this.blinkCounter & 3) == 0 && this.poolCounts[1] > 0 && (found = this.findNearestTarget(missile)) != this.player) {
                        this.targets[index] = found;
                    }

                    Sprite target = this.targets[index];
                    int heading;
                    // turn one step at a time towards the target
                    if ((this.blinkCounter & 1) == 0 && this.targets[index] != this.player && (heading = missile.directionTo(target)) != missile.direction) {
                        // Headings more than 8 steps apart are treated as shorter the other way
                        // round, across the wrap of the direction index. Turning happens only on
                        // even ticks, one step at a time.
                        if (Math.abs(missile.direction - heading) <= 8) {
                            if (missile.direction < heading) {
                                missile.setDirection(++missile.direction, 10);
                            } else {
                                missile.setDirection(--missile.direction, 10);
                            }
                        } else if (missile.direction < heading) {
                            missile.setDirection(--missile.direction, 10);
                        } else {
                            missile.setDirection(++missile.direction, 10);
                        }
                    }

                    // During the boss state the target found above is replaced every tick by the
                    // nearest live boss part. The player is the "no target" value.
                    if (this.state == 12) {
                        int bestDistance = 65535;
                        int bestIndex = 0;
                        Sprite nearest = null;

                        for (int part = this.poolCounts[7] - 1; part >= 0; --part) {
                            Sprite candidate;
                            int distance;
                            if (!(candidate = this.sprites[7][part]).isOffScreen() && candidate.frameCount > 0 && (distance = missile.distanceSquaredTo(candidate)) < bestDistance) {
                                bestDistance = distance;
                                nearest = candidate;
                                bestIndex = part;
                            }
                        }

                        if (nearest == null) {
                            nearest = this.player;
                        }

                        this.targets[index] = nearest;
                        if (nearest != this.player && missile.collidesWith(nearest) && nearest.frameCount != 0) {
                            this.damageBoss(bestIndex, 2);
                            this.spawnEffect(0, missile.getCenterX(), missile.getCenterY(), nearest.dx, nearest.dy);
                            this.removeSprite(8, index);
                        }
                    }
                }
            }
        }
    }

    private final Sprite spawnAimedShot(int type, int x, int y, int direction) {
        Sprite shot;
        if ((shot = this.spawnShot(type, x, y, 0, 0)) != null) {
            // A higher difficulty raises the aim parameter. Returns null when the shot pool is
            // full.
            shot.aimAt(this.player, direction + this.difficulty);
        }

        return shot;
    }

    private final Sprite spawnPlayerShot(int type, int originX, int originY, int velX, int velY) {
        // Pool 3 has 40 slots; a full pool yields null.
        if (this.poolCounts[3] >= 40) {
            return null;
        }
        Sprite sprite = this.sprites[3][this.poolCounts[3]];
        sprite.frameIndex = shotTypeBase + type;
        sprite.setFrame(shotTypeBase + type, originX, originY, velX, velY, this.shotDamage[type]);
        ++this.poolCounts[3];
        // Holding button 1 (double damage) doubles the frameCount given by setFrame; for these
        // shots that field is the damage updateCollisions deals.
        if (this.powerUps[1]) {
            sprite.frameCount <<= 1;
        }
        return sprite;
    }

    /** Spawns a pool-1 enemy with given parameters. */
    private final Sprite spawnEnemy(int type, int hitPoints, int originX, int originY, int dirIndex, int multiplier) {
        // Slots below poolCounts[1] are live and the next one is taken at that index. When all 22
        // are used nothing spawns and null is returned, so callers must allow for null.
        if (this.poolCounts[1] >= 22) {
            return null;
        }
        Sprite sprite = this.sprites[1][this.poolCounts[1]];
        // Velocity is the (x, y) pair at 2*dirIndex in directionSteps, times multiplier, divided by 16.
        // An entry of 16 with multiplier 8 gives a component of 8.
        sprite.setFrame(enemyTypeBase + type, originX, originY, (this.directionSteps[dirIndex * 2] * multiplier) >> 4, (this.directionSteps[(dirIndex * 2) + 1] * multiplier) >> 4, hitPoints);
        sprite.direction = sprite.computeDirection();
        ++this.poolCounts[1];
        return sprite;
    }

    /** Spawn a sprite from the pool with given parameters. */
    private final Sprite spawnEnemyGroup(int type, int hitPoints, int originX, int originY, int dirIndex, int multiplier) {
        // Same pool rule as spawnEnemy, with 10 slots in pool 10.
        if (this.poolCounts[10] >= 10) {
            return null;
        }
        Sprite sprite = this.sprites[10][this.poolCounts[10]];
        sprite.setFrame(enemyTypeBase + type, originX, originY, (this.directionSteps[dirIndex * 2] * multiplier) >> 4, (this.directionSteps[(dirIndex * 2) + 1] * multiplier) >> 4, hitPoints);
        sprite.direction = sprite.computeDirection();
        ++this.poolCounts[10];
        return sprite;
    }

    /**
     * Positions a caller-supplied sprite with zero velocity and 100 in the last setFrame slot; no
     * pool count changes.
     */
    private static void placeSprite(int type, int originX, int originY, Sprite sprite) {
        sprite.setFrame(enemyTypeBase + type, originX, originY, 0, 0, 100);
        sprite.direction = sprite.computeDirection();
    }

    private void updateEffectSprites() {
        Sprite sprite;
        // Walks pool 4 from the last live slot down, since slots are removed during the pass.
        for (int i = this.poolCounts[4] - 1; i >= 0; i--) {
            sprite = this.sprites[4][i];
            if (sprite.frameIndex == clippedFrameCount + 6) {
                sprite.move();
                sprite.nextFrame();
                if (sprite.isOffScreen()) {
                    removeSprite(4, i);
                } else if ((this.blinkCounter & 3) == 0) {
                    checkCollisions(sprite);
                }
            } else {
                // Type +1 tests collisions every tick without moving, then falls through to the
                // countdown below.
                if (sprite.frameIndex == clippedFrameCount + 1) {
                    checkCollisions(sprite);
                } else {
                    // Types +11 to +14 drift without expiring while posX stays above -50; past
                    // that they fall through to the countdown.
                    if (sprite.frameIndex >= clippedFrameCount + 11 && sprite.frameIndex < (clippedFrameCount + 11) + 4 && sprite.posX > -50) {
                        sprite.move();
                        sprite.nextFrame();
                        continue;
                    }
                    // Type +3 stays centred on the player, and its countdown is frozen while
                    // actionTimer is positive.
                    if (sprite.frameIndex == clippedFrameCount + 3 && this.actionTimer > 0) {
                        sprite.nextFrame();
                        sprite.setCenter(this.player.getCenterX(), this.player.getCenterY());
                        checkCollisions(sprite);
                        continue;
                    }
                }
                // frameCount holds the remaining ticks; at zero most types are removed, with the
                // exceptions below.
                if (sprite.frameCount <= 0) {
                    if (sprite.frameIndex == clippedFrameCount + 10) {
                        // Type +10 bursts into four pellets at the middles of its left, right, top
                        // and bottom edges, each inheriting its velocity.
                        spawnPellet(1, sprite.posX, sprite.getCenterY(), sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.posX + sprite.width, sprite.getCenterY(), sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.getCenterX(), sprite.posY, sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.getCenterX(), sprite.posY + sprite.height, sprite.dx, sprite.dy);
                    } else if (sprite.frameIndex == clippedFrameCount + 3 + 1) {
                        spawnAt(3, this.player);
                    } else if (sprite.frameIndex == clippedFrameCount + 5 && !sprite.isOffScreen()) {
                        sprite.move();
                        sprite.nextFrame();
                        continue;
                    }
                    removeSprite(4, i);
                } else {
                    sprite.frameCount--;
                    sprite.move();
                    sprite.nextFrame();
                }
            }
        }
    }

    /**
     * Update pellets.
     */
    private void updatePellets() {
        for (int i = this.poolCounts[5] - 1; i >= 0; i--) {
            Sprite sprite = this.sprites[5][i];
            int endingOffset = sprite.frameIndex - pelletTypeBase;
            if (sprite.isOffScreen()) {
                removeSprite(5, i);
            } else {
                // Forcing the sign with Math.abs keeps the sprite inside 5..188 vertically and
                // 5..156 horizontally. Repeated ticks outside the band cannot flip it back out.
                if (sprite.posY > 188) {
                    sprite.dy = -Math.abs(sprite.dy);
                } else if (sprite.posY < 5) {
                    sprite.dy = Math.abs(sprite.dy);
                }
                if (sprite.posX > 156) {
                    sprite.dx = -Math.abs(sprite.dx);
                } else if (sprite.posX < 5) {
                    sprite.dx = Math.abs(sprite.dx);
                }
                // With charging on, type 0 bursts at once and is gone, and type 1 re-aims at the
                // player every tick with speed 9 + (randomByte() >> 6).
                if (charging) {
                    switch (endingOffset) {
                        case 0:
                            spawnAt(10, sprite);
                            removeSprite(5, i);
                            continue;
                        case 1:
                            sprite.aimAt(this.player, 9 + (randomByte() >> 6));
                            break;
                    }
                }
                // Touching the player scores 200 for either type before the type-specific effect,
                // and the sprite is removed in both cases.
                if (sprite.intersectsRect(this.player.posX, this.player.posY, this.player.width, this.player.height)) {
                    addBonus(200);
                    switch (endingOffset) {
                        case 0:
                            spawnAt(10, sprite);
                            break;
                        case 1:
                            spawnAt(9, this.player);
                            addMagicPoints(2);
                            break;
                    }
                    removeSprite(5, i);
                } else {
                    // Only type 1 leaves a particle trail, and only on ticks it survives.
                    if (endingOffset == 1) {
                        spawnEffect(8, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                    }
                    sprite.move();
                    sprite.nextFrame();
                }
            }
        }
    }

    private void updateSniperAi(Sprite sprite) {
        // Register 0 selects the movement mode and register 2 is the phase; this method reads the
        // phase but never advances it.
        int mode = sprite.getRegister(0);
        int phase = sprite.getRegister(2);
        sprite.move();
        if (animatedTypes[sprite.frameIndex] && sprite.sequenceIndex >= (sprite.frameSequence.length >> 1)) {
            // directionFrames holds two entries per direction, a base frame and a manipulation index. The
            // sequence index is base*2 plus the phase parity, so the sprite alternates two frames.
            // Animated types already in the second half of frameSequence stay there: base 3, odd
            // phase, length 20 gives 3*2 + 1 + 10 = 17.
            sprite.sequenceIndex = ((this.directionFrames[sprite.direction << 1] << 1) + (phase & 1)) + (sprite.frameSequence.length >> 1);
        } else {
            sprite.sequenceIndex = (this.directionFrames[sprite.direction << 1] << 1) + (phase & 1);
        }
        sprite.manipulationIndex = this.directionFrames[(sprite.direction << 1) + 1];
        switch (mode) {
            case 1:
                // Mode 1 first stops the sprite on entering the posY band 30..35. On later ticks
                // it turns one step per tick toward direction 8 and calls setDirection(8, 4) on
                // arrival.
                if (sprite.posY >= 30 && sprite.posY <= 35 && (sprite.dx != 0 || sprite.dy != 0)) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                } else if (sprite.posY >= 30 && sprite.posY <= 35 && sprite.direction != 8) {
                    if (sprite.direction > 8) {
                        sprite.direction--;
                        if (sprite.direction == 8) {
                            sprite.setDirection(8, 4);
                            break;
                        }
                    } else {
                        sprite.direction++;
                        if (sprite.direction == 8) {
                            sprite.setDirection(8, 4);
                            break;
                        }
                    }
                }
                break;
            case 2:
                // Mode 2 is timed by phase: after phase 22 it turns one step per tick toward
                // direction 8, and at phase 35 it stops dead.
                if (phase == 35) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                } else if (phase > 22) {
                    if (sprite.direction != 8) {
                        if (sprite.direction > 8) {
                            sprite.direction--;
                            if (sprite.direction == 8) {
                                sprite.setDirection(8, 4);
                            }
                        } else {
                            sprite.direction++;
                            if (sprite.direction == 8) {
                                sprite.setDirection(8, 4);
                            }
                        }
                    } else {
                        sprite.setDirection(8, 4);
                    }
                }
                break;
            case 3:
                // Mode 3 turns one step on every even phase once posY reaches 80 or direction
                // passes 12, wrapping 15 to 0, so directions run 0..15.
                if ((sprite.posY >= 80 || sprite.direction > 12) && (phase & 1) == 0) {
                    sprite.direction++;
                    if (sprite.direction > 15) {
                        sprite.direction = 0;
                    }
                    sprite.setDirection(sprite.direction, 4);
                }
                break;
            case 4:
                // Mode 4 turns the other way on the same schedule and stops turning at direction
                // 0.
                if ((sprite.posY >= 80 || sprite.direction < 4) && (phase & 1) == 0 && sprite.direction != 0) {
                    sprite.direction--;
                    sprite.setDirection(sprite.direction, 4);
                }
                break;
            default:
                break;
        }
        // Fires at most once per 32 phase values (phase & 31 == 5), and then only if randomByte()
        // is under 80.
        if ((phase & 31) == 5 && randomByte() < 80) {
            spawnAimedShot(3, sprite.getCenterX(), sprite.getCenterY(), 5);
        }
    }

    private void placeTurretParts(int y, int slot, int cx, int cy) {
        Sprite[] sprites = this.enemyParts[slot];
        // Parts 0 and 1 sit 14 px left and 15 px right of cx, both y below cy.
        sprites[0].posX = cx - 14;
        sprites[0].posY = cy + y;
        sprites[1].posX = cx + 15;
        sprites[1].posY = cy + y;
    }

    /**
     * Update turret ai.
     */
    private void updateTurretAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.enemyParts[slot];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                // Register 1 alternates two states and register 3 counts ticks within a state,
                // reset to 0 on each switch. State 0 chases the player at speed 4 for 25 ticks.
                switch (sprite.getRegister(1)) {
                    case 0:
                        sprite.aimAt(this.player, 4);
                        sprite.move();
                        sprite.sequenceIndex = 0;
                        sprites[0].posX = sprite.posX + 8;
                        sprites[0].posY = sprite.posY + 10;
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 25) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 1);
                            return;
                        }
                        return;
                    case 1:
                        // placeTurretParts also moves part 0, but the next two lines put it back
                        // at the body offset, so only part 1 keeps that position.
                        placeTurretParts(this.turretPartOffsets[1][0], slot, sprite.posX, sprite.posY);
                        sprites[0].posX = sprite.posX + 8;
                        sprites[0].posY = sprite.posY + 10;
                        // Cycles sequence 1..4 while stationary; this state lasts 26 ticks because
                        // the test is > 25.
                        sprite.sequenceIndex = (phase % 4) + 1;
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) > 25) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void updateBossAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.groupParts[slot];
        int phase = sprite.getRegister(3);
        int i;
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        // Each state enables one pair of parts (2/3, 4/5 or 6/7) by giving it
                        // frameCount 100 and setting the other four to -1.
                        if (phase == 0) {
                            sprites[2].frameCount = 100;
                            sprites[3].frameCount = 100;
                            sprites[4].frameCount = -1;
                            sprites[5].frameCount = -1;
                            sprites[6].frameCount = -1;
                            sprites[7].frameCount = -1;
                        }
                        // Tracks the player horizontally with a 10 px dead zone and rises until
                        // posY is 30.
                        if (sprite.posX < this.player.posX - 10) {
                            sprite.dx = 1;
                        } else if (sprite.posX > this.player.posX + 10) {
                            sprite.dx = -1;
                        }
                        if (sprite.posY > 30) {
                            sprite.dy = -1;
                        } else {
                            sprite.dy = 0;
                        }
                        sprite.move();
                        placeBossParts(this.bossPartOffsets, slot, sprite.posX, sprite.posY);
                        for (i = 0; i < 4; i++) {
                            sprites[i].nextFrame();
                        }
                        sprites[3].manipulationIndex = 1;
                        sprite.incrementRegister(3);
                        // Leaves after at least 20 ticks, and only while above the player, so this
                        // state can last longer.
                        if (sprite.getRegister(3) >= 20 && sprite.posY < this.player.posY) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 1);
                            return;
                        }
                        return;
                    case 1:
                        // Pair 4/5 is on at phases 0 and 9, pair 6/7 from phase 1 through 8.
                        if (phase == 0 || phase == 9) {
                            sprites[4].frameCount = 100;
                            sprites[5].frameCount = 100;
                            sprites[2].frameCount = -1;
                            sprites[3].frameCount = -1;
                            sprites[6].frameCount = -1;
                            sprites[7].frameCount = -1;
                        } else if (phase == 1) {
                            sprites[6].frameCount = 100;
                            sprites[7].frameCount = 100;
                            sprites[2].frameCount = -1;
                            sprites[3].frameCount = -1;
                            sprites[4].frameCount = -1;
                            sprites[5].frameCount = -1;
                        }
                        sprite.posY -= this.scrollSpeed;
                        placeBossParts(this.bossPartOffsets, slot, sprite.posX, sprite.posY);
                        sprites[0].nextFrame();
                        sprites[1].nextFrame();
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 10) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            // Mode 1 runs the same two states but drifts with the scroll instead of tracking the
            // player.
            case 1:
                switch (sprite.getRegister(1)) {
                    case 0:
                        if (phase == 0) {
                            sprites[2].frameCount = 100;
                            sprites[3].frameCount = 100;
                            sprites[4].frameCount = -1;
                            sprites[5].frameCount = -1;
                            sprites[6].frameCount = -1;
                            sprites[7].frameCount = -1;
                        }
                        sprite.posY -= this.scrollSpeed;
                        placeBossParts(this.bossPartOffsets, slot, sprite.posX, sprite.posY);
                        for (i = 0; i < 4; i++) {
                            sprites[i].nextFrame();
                        }
                        sprites[3].manipulationIndex = 1;
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 20) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 1);
                            return;
                        }
                        return;
                    case 1:
                        if (phase == 0 || phase == 9) {
                            sprites[4].frameCount = 100;
                            sprites[5].frameCount = 100;
                            sprites[2].frameCount = -1;
                            sprites[3].frameCount = -1;
                            sprites[6].frameCount = -1;
                            sprites[7].frameCount = -1;
                        } else if (phase == 1) {
                            sprites[6].frameCount = 100;
                            sprites[7].frameCount = 100;
                            sprites[2].frameCount = -1;
                            sprites[3].frameCount = -1;
                            sprites[4].frameCount = -1;
                            sprites[5].frameCount = -1;
                        }
                        sprite.posY -= this.scrollSpeed;
                        placeBossParts(this.bossPartOffsets, slot, sprite.posX, sprite.posY);
                        sprites[0].nextFrame();
                        sprites[1].nextFrame();
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 10) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Place boss parts.
     */
    private void placeBossParts(int[] offsets, int slot, int cx, int cy) {
        Sprite[] partSprites = this.groupParts[slot];
        // The part count comes from spawnParts[1].length. offsets must hold an x,y pair and
        // groupParts[slot] a sprite for each part.
        for (int i = 0; i < this.spawnParts[1].length; i++) {
            partSprites[i].posX = cx + offsets[i << 1];
            partSprites[i].posY = cy + offsets[(i << 1) + 1];
        }
    }

    /**
     * Update head ai.
     */
    private void updateHeadAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.enemyParts[slot];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        steerWithinBounds(sprite, 10, 136, 20, 104);
                        sprite.move();
                        sprites[0].nextFrame();
                        sprites[1].nextFrame();
                        sprites[1].manipulationIndex = 1;
                        // The body rises an extra 1 px per tick while part 0 shows frame 2 or
                        // later.
                        if (sprites[0].getCurrentFrame() >= 2) {
                            sprite.posY--;
                        }
                        if (phase >= 35) {
                            sprites[2].nextFrame();
                            // At phase 39 fires seven shots, taking velocity pairs 1..7 from
                            // shotVelocities; pair 0 is skipped.
                            if (phase == 39) {
                                for (int i = 1; i < 8; i++) {
                                    spawnShot(3, sprite.getCenterX(), sprite.posY + sprite.height, this.shotVelocities[i << 1], this.shotVelocities[(i << 1) + 1]);
                                }
                            }
                        }
                        // The towerPartOffsets row is chosen by part 0's current frame and must hold six
                        // values, x,y for each of three parts.
                        placeTowerParts(this.towerPartOffsets[sprites[0].getCurrentFrame()], slot, sprite.posX, sprite.posY);
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 40) {
                            sprite.exchangeRegister(3, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void placeTowerParts(int[] offsets, int slot, int cx, int cy) {
        Sprite[] sprites = this.enemyParts[slot];
        for (int i = 0; i < 3; i++) {
            sprites[i].posX = cx + offsets[i << 1];
            sprites[i].posY = cy + offsets[(i << 1) + 1];
        }
    }

    /**
     * Update arm ai.
     */
    private void updateArmAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.groupParts[slot];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posY -= this.scrollSpeed;
                        if (phase < 20) {
                            // (phase & 3) >> 1 gives 0,0,1,1, so part 0 toggles frames every two
                            // ticks for the first 20 phases.
                            sprites[0].sequenceIndex = (phase & 3) >> 1;
                        } else {
                            sprites[0].sequenceIndex = 2;
                            if (phase < 22) {
                                // Phases 20 and 21 snap the body to part 0's x and step its
                                // sequence to 0 then 1; phase 30 fires from offset (9, 16).
                                sprite.posX = sprites[0].posX;
                                sprite.sequenceIndex = phase - 20;
                            } else if (phase == 30) {
                                spawnAimedShot(3, sprite.posX + 9, sprite.posY + 16, 6);
                            }
                        }
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 40) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 1);
                            return;
                        }
                        return;
                    case 1:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posY -= this.scrollSpeed;
                        if (phase < 3) {
                            // Plays the sequence back 2, 1, 0 over phases 0..2.
                            sprite.sequenceIndex = 2 - phase;
                        } else if (phase == 3) {
                            // The body is parked at x -100 until the next state 0 snaps it back at
                            // phase 20.
                            sprite.posX = -100;
                            sprites[0].sequenceIndex = 1;
                        }
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 4) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Update gunner ai.
     */
    private void updateGunnerAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.groupParts[slot];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posX = sprite.posX + 3;
                        sprites[0].posY = sprite.posY + 8;
                        sprite.sequenceIndex = this.animFrames[phase & 3];
                        // The phase advances only on every fourth tick, so this state's 25 phases
                        // take about 100 ticks. Each advance also lowers the body 2 px against the
                        // scroll.
                        if ((this.blinkCounter & 3) == 0) {
                            sprite.posY += 2;
                            sprite.incrementRegister(3);
                            if (sprite.getRegister(3) >= 25) {
                                sprite.exchangeRegister(3, 0);
                                sprite.exchangeRegister(1, 1);
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posY -= this.scrollSpeed;
                        // Part 0 gets frameCount 100 at phases 0-1, sequence 1 at 2, shots at 7,
                        // sequence 0 at 13-14 and frameCount -1 at 15. The state lasts 16 ticks.
                        if (phase < 2) {
                            sprites[0].frameCount = 100;
                        } else if (phase == 2) {
                            sprites[0].sequenceIndex = 1;
                        } else if (phase == 7) {
                            // i steps 0, 4, 8, 12, so the four shots use shotVelocities pairs 0, 4, 8
                            // and 12, entries up to index 25.
                            for (int i = 0; i < 16; i += 4) {
                                spawnShot(3, sprites[0].posX + 12, sprites[0].posY + 9, this.shotVelocities[i << 1], this.shotVelocities[(i << 1) + 1]);
                            }
                        } else if (phase == 13 || phase == 14) {
                            sprites[0].sequenceIndex = 0;
                        } else if (phase == 15) {
                            sprites[0].frameCount = -1;
                        }
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 16) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void updateShieldAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        // Register 2 is the phase here; it is advanced elsewhere and this method resets it at 45.
        int phase = sprite.getRegister(2);
        Sprite[] sprites = this.groupParts[slot];
        switch (mode) {
            case 0:
                sprite.posY -= this.scrollSpeed;
                // The body wobbles: when randomByte() is under 50 it animates and sinks 1 px.
                if (randomByte() < 50) {
                    sprite.nextFrame();
                    sprite.posY++;
                }
                // The ball (part 6) is aimed at the player at speed 16 on phase 21 and keeps that
                // course through 28. On 29..43 it is pulled back toward the body at speed 8;
                // otherwise it drifts.
                if (phase > 20 && phase < 29) {
                    if (phase == 21) {
                        sprites[6].aimAt(this.player, 16);
                    }
                } else if (phase > 28 && phase < 44) {
                    sprites[6].aimAt(sprite, 8);
                } else {
                    // Above a point 4 px below the body the ball falls at 2. Otherwise -2 +
                    // randomByte() % 5 gives -2..2 when randomByte() is non-negative.
                    if (sprites[6].posY < sprite.posY + 4) {
                        sprites[6].dy = 2;
                    } else {
                        sprites[6].dy = -2 + (randomByte() % 5);
                    }
                    sprites[6].dx = -2 + (randomByte() % 5);
                }
                if (phase == 45) {
                    sprite.exchangeRegister(2, 0);
                }
                sprites[6].move();
                sprites[0].posY = sprite.posY + 20;
                sprites[0].posX = sprite.posX;
                // The chain runs from 9 px right of the body's x to 4 px right of the ball's x.
                placeChain(sprite.posX + 9, sprite.posY, sprites[6].posX + 4, sprites[6].posY, slot);
                return;
            default:
                return;
        }
    }

    /** Lays out the chain links between the turret and the ball. */
    private void placeChain(int turretX, int turretY, int ballX, int ballY, int slot) {
        int i;
        int gapX = turretX - ballX;
        int gapY = ballY - turretY;
        Sprite[] sprites = this.groupParts[slot];
        for (i = 1; i < 6; i++) {
            // Link k (i = 1..5) sits i*42/256 of the way from the ball toward the turret, so links
            // 5..1 span about 16% to 82% of the horizontal gap; with a 100 px gap, i = 3 gives
            // (126*100)>>8 = 49. Slots 6 (the ball) and 0 are placed by updateShieldAi.
            sprites[6 - i].posX = ballX + (((i * 42) * gapX) >> 8);
        }
        boolean goingUp;
        // When the ball hangs no more than 65 px below the turret point, the chain sags in a loop.
        // Links climb 15 px at a time from the ball and, once they pass topY, reflect about it and
        // descend. With gapY = 35, topY = turretY - 20.
        if (gapY <= 65) {
            int startY = ballY;
            int topY = turretY - ((75 - gapY) >> 1);
            goingUp = true;
            for (i = 1; i < 6; i++) {
                startY -= 15 * (goingUp ? 1 : -1);
                if (startY < topY) {
                    goingUp = false;
                    // Mirrors startY about topY (2*topY - startY), so overshooting by 7 px lands 7
                    // px below topY.
                    startY += (topY - startY) << 1;
                }
                sprites[6 - i].posY = startY;
            }
            return;
        }
        goingUp = false;
        for (i = 1; i < 6; i++) {
            // Longer drops use a straight line: ((gapY + 10)*i*51) >> 8 is about a fifth of (gapY +
            // 10) per link, so gapY = 90 puts link 1 (i = 5) 99 px above the ball.
            sprites[6 - i].posY = ballY - ((((gapY + 10) * i) * 51) >> 8);
        }
    }

    private void updateSatelliteAi(Sprite sprite, int slot) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.groupParts[slot];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posY -= this.scrollSpeed;
                        sprites[0].nextFrame();
                        if (phase >= 20 && phase <= 22) {
                            // Phases 20..22 snap the body to 1 px right of part 0 and step its
                            // sequence 0, 1, 2. State 1 plays the sequence back and parks the body
                            // at x -100.
                            sprite.posX = sprites[0].posX + 1;
                            sprite.sequenceIndex = phase - 20;
                        }
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 40) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 1);
                            return;
                        }
                        return;
                    case 1:
                        sprite.posY -= this.scrollSpeed;
                        sprites[0].posY -= this.scrollSpeed;
                        sprites[0].nextFrame();
                        if (phase < 3) {
                            sprite.sequenceIndex = 2 - phase;
                        } else if (phase == 3) {
                            sprite.posX = -100;
                        }
                        sprite.incrementRegister(3);
                        if (sprite.getRegister(3) >= 4) {
                            sprite.exchangeRegister(3, 0);
                            sprite.exchangeRegister(1, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // Drives the boss sprites held in pool 7 according to the current boss state.
    private void updateArmBossPattern() {
        Sprite[] pool = sprites[7];
        updateDrifts(pool, poolCounts[7]);
        int timer;
        if (this.bossState == 3) {
            // Frames 1 to 20 flash pool[14] over pool[0] by alternating its sequence index with
            // frame parity. Each branch returns, so no attack runs meanwhile.
            if (this.frame <= 20) {
                if (this.frame == 1) {
                    pool[14].frameCount = 10;
                    pool[14].setCenter(pool[0].getCenterX(), pool[0].getCenterY());
                    this.spawnEffect(2, pool[0].getCenterX(), pool[0].getCenterY(), 0, 0);
                }

                if ((this.frame & 1) == 0) {
                    pool[14].sequenceIndex = 0;
                } else {
                    pool[14].sequenceIndex = 1;
                }
                return;
            } else if (this.frame == 21) {
                this.startDialog(1);
                return;
            } else if (this.frame == 22) {
                pool[14].frameCount = 0;
                this.spawnEffect(2, pool[14].getCenterX(), pool[14].getCenterY(), 0, 0);
                this.bossState = 0;
                // Resetting frame makes the next state-0 call see timer 1 and roll a fresh pattern
                // at once.
                this.frame = 0;
                return;
            }
        } else if (this.bossState == 4) {
            if (this.frame < 20) {
                if (this.frame == 1) {
                    // Part 8 stays shown because the effects below stream from it.
                    for(int index = 0; index < this.poolCounts[7]; index++) {
                        if (index != 8) {
                            pool[index].frameCount = 0;
                        }
                    }
                }

                this.spawnEffect(0, pool[8].getCenterX(), pool[8].getCenterY(), -3 + (randomByte() >> 5), -3 + (randomByte() >> 5));
                return;
            } else if (this.frame <= 40) {
                if (this.frame == 21) {
                    pool[8].frameCount = 0;
                    pool[14].frameCount = 10;
                    pool[14].setCenter(pool[0].getCenterX(), pool[0].getCenterY());
                    this.spawnEffect(2, pool[0].getCenterX(), pool[0].getCenterY(), 0, 0);
                }

                if ((this.frame & 1) == 0) {
                    pool[14].sequenceIndex = 0;
                } else {
                    pool[14].sequenceIndex = 1;
                }

                return;
            } else if (this.frame == 45) {
                this.startDialog(3);
                return;
            } else if (this.frame == 46) {
                this.phase = 8;
                this.stateTicks = 0;
                return;
            }
        } else {
            if (this.bossState == 0) {
                pool[7].nextFrame();
                // A new attack pattern is chosen every 64 frames.
                if ((timer = this.frame & 63) == 1) {
                    int roll = randomByte();
                    // Thresholds 40, 90, 140, 180 and 225 weight the patterns; pattern 5 takes
                    // every roll of 225 and above.
                    this.bossPattern[0] = roll < 40 ? 0 : (roll < 90 ? 1 : (roll < 140 ? 2 : (roll < 180 ? 3 : (roll < 225 ? 4 : 5))));
                }

                switch(this.bossPattern[0]) {
                    case 0:
                        if (timer >= 1 && timer <= 6) {
                            // Shift binds looser than addition, so this is (timer+1)>>1: timers
                            // 1..6 give 1,1,2,2,3,3. Line 120 steps back 2,2,1,1,0,0 over timers
                            // 40..45.
                            pool[1].sequenceIndex = timer + 1 >> 1;
                        } else if (timer == 8) {
                            this.spawnLaser(pool[1].getCenterX(), pool[1].getCenterY(), 0, 0, 8, 30, 1);
                        } else if (timer >= 40 && timer <= 45) {
                            pool[1].sequenceIndex = 2 - (timer - 40 >> 1);
                        } else if (timer > 45) {
                            this.bossSprite.move();
                        }
                        break;
                    case 1:
                        if (timer > 0 && timer <= 47 && (timer & 3) == 0) {
                            Sprite shot;
                            // Directions cycle with timer: 4 gives index 1, 8 gives 2, 12 gives 3,
                            // and 16 gives 0, repeating until 44.
                            switch((timer & 15) >> 2) {
                                case 0:
                                    // spawnBullet can return null, so the manipulation is set only when
                                    // a shot was made.
                                    if ((shot = this.spawnBullet(7, pool[7].getCenterX(), pool[7].getCenterY(), 0, 6)) != null) {
                                        shot.manipulationIndex = 0;
                                    }
                                    break;
                                case 1:
                                    if ((shot = this.spawnBullet(7, pool[7].getCenterX(), pool[7].getCenterY(), -6, 0)) != null) {
                                        shot.manipulationIndex = 5;
                                    }
                                    break;
                                case 2:
                                    if ((shot = this.spawnBullet(7, pool[7].getCenterX(), pool[7].getCenterY(), 0, -6)) != null) {
                                        shot.manipulationIndex = 2;
                                    }
                                    break;
                                case 3:
                                    if ((shot = this.spawnBullet(7, pool[7].getCenterX(), pool[7].getCenterY(), 6, 0)) != null) {
                                        shot.manipulationIndex = 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (timer == 50) {
                            Sprite shot;

                            for(int index = 0; index < 3; index++) {
                                if ((shot = this.spawnBullet(7, pool[7].getCenterX(), pool[7].getCenterY(), -3 + 3 * index, 6)) != null) {
                                    shot.manipulationIndex = 0;
                                }
                            }
                        } else {
                            // Every pattern-1 frame that fires nothing moves the body, including
                            // the three frames in each four between shots.
                            this.bossSprite.move();
                        }
                        break;
                    case 2:
                        if (timer == 3) {
                            this.spawnLaser(pool[1].posX + 5, pool[1].posY + 22, 0, 0, 8, 26, 0);
                            this.spawnLaser(pool[1].posX + 14, pool[1].posY + 22, 0, 0, 8, 26, 0);
                        } else if (timer > 48) {
                            this.bossSprite.move();
                        }
                        break;
                    case 3:
                        if (timer >= 1 && timer <= 4) {
                            pool[1].sequenceIndex = timer + 1 >> 1;
                        } else if (timer >= 15 && timer < 47) {
                            if ((timer & 3) == 0) {
                                int step;
                                // Shots fire at timers 16, 20, ..., 44, so step runs 0..7. The
                                // left emitter sweeps the fan forward (16: 0,4,...,28; 28:
                                // 3,7,...,31). The right emitter then sweeps it back (32:
                                // 3,...,31; 44: 0,...,28), so every index stays within 0..31.
                                if ((step = timer - 16 >> 2) < 4) {
                                    for(int index = 0; index < 8; index++) {
                                        this.spawnProjectile(3, pool[1].posX + 4, pool[1].posY + 13, (index << 2) + step, 6, 1);
                                    }
                                } else {
                                    for(int index = 0; index < 8; index++) {
                                        this.spawnProjectile(3, pool[1].posX + 15, pool[1].posY + 13, (index << 2) + 3 - (step - 4), 6, 1);
                                    }
                                }
                            }
                        } else if (timer >= 50 && timer <= 53) {
                            pool[1].sequenceIndex = 1 - (timer - 50 >> 1);
                        }
                        break;
                    case 4:
                        if (timer == 1) {
                            this.setDrift(pool[2], 2, -6, 9, 10);
                            this.setDrift(pool[3], 3, 6, 9, 10);
                            this.setDrift(pool[4], 4, -6, -6, 10);
                            this.setDrift(pool[5], 5, 6, -6, 10);
                        } else if (timer == 27) {
                            this.setDrift(pool[2], 2, 6, -9, 10);
                            this.setDrift(pool[3], 3, -6, -9, 10);
                            this.setDrift(pool[4], 4, 6, 6, 10);
                            this.setDrift(pool[5], 5, -6, 6, 10);
                        } else if (timer > 47) {
                            this.bossSprite.move();
                        }
                        break;
                    case 5:
                        if (timer == 1) {
                            this.setDrift(pool[1], 1, 0, -4, 8);
                            this.setDrift(pool[2], 2, 2, -3, 11);
                            this.setDrift(pool[3], 3, -2, -3, 11);
                            this.setDrift(pool[4], 4, 2, 2, 11);
                            this.setDrift(pool[5], 5, -2, 2, 11);
                        } else if (timer >= 16 && timer <= 25) {
                            this.bossSprite.aimAt(this.player, 8);
                            this.bossSprite.move();
                        } else if (timer == 27) {
                            this.setDrift(pool[1], 1, 0, 4, 8);
                            this.setDrift(pool[2], 2, -2, 3, 11);
                            this.setDrift(pool[3], 3, 2, 3, 11);
                            this.setDrift(pool[4], 4, -2, -2, 11);
                            this.setDrift(pool[5], 5, 2, -2, 11);
                        } else if (timer > 32) {
                            this.bossSprite.move();
                        }
                        break;
                    default:
                        break;
                }

                // armPartOffsets holds x,y pairs. The loop skips pair 0 and the last pair, so pool[0]
                // and the last listed part are not placed here.
                for(int index = 1; index < (this.armPartOffsets.length >> 1) - 1; index++) {
                    pool[index].posX = this.bossSprite.posX + this.armPartOffsets[index << 1] + this.offsetX[index];
                    pool[index].posY = this.bossSprite.posY + this.armPartOffsets[(index << 1) + 1] + this.offsetY[index];
                }
            } else if (this.bossState == 1) {
                if (this.frame < 33) {
                    // Parts are placed on the body only up to frame 32.
                    for(int index = 1; index < (this.armPartOffsets.length >> 1) - 1; index++) {
                        pool[index].posX = this.bossSprite.posX + this.armPartOffsets[index << 1] + this.offsetX[index];
                        pool[index].posY = this.bossSprite.posY + this.armPartOffsets[(index << 1) + 1] + this.offsetY[index];
                    }
                }

                if (this.frame == 1) {
                    this.setDrift(pool[1], 1, 0, -4, 8);
                    this.setDrift(pool[2], 2, 2, -3, 11);
                    this.setDrift(pool[3], 3, -2, -3, 11);
                    this.setDrift(pool[4], 4, 2, 2, 11);
                    this.setDrift(pool[5], 5, -2, 2, 11);
                    pool[7].frameCount = 0;
                } else if (this.frame == 30) {
                    for(int index = 1; index < 6; index++) {
                        pool[index].frameCount = 0;
                    }

                    pool[8].frameCount = -1;
                    this.setDrift(pool[8], 8, 0, 6, 8);
                } else {
                    // Frames 38 to 47 blink pool[0] and pool[6] by toggling frameCount with frame
                    // parity. Frames 31 to 37 and 48 to 50 change nothing.
                    if (this.frame >= 38 && this.frame < 48) {
                        if ((this.frame & 1) == 0) {
                            pool[6].frameCount = pool[0].frameCount = 0;
                        } else {
                            pool[6].frameCount = pool[0].frameCount = -1;
                        }

                        return;
                    }

                    if (this.frame != 51) {
                        return;
                    }

                    for(int index = 0; index < 8; index++) {
                        pool[index].frameCount = 0;
                    }

                    pool[8].frameCount = this.bossHealth[1][1];
                    pool[9].frameCount = -1;
                    pool[12].frameCount = pool[13].frameCount = 10;
                    // frame is not reset here, so the first reroll in state 2 comes at frame 65.
                    // Until then bossPattern[0] keeps the last state-0 pattern, and values 3 to 5 match
                    // no case there.
                    this.bossState = 2;
                    this.startDialog(2);
                    clearDriftTimers();
                    // Children are placed once here so they sit on pool[8] before the first
                    // state-2 call.
                    for(int index = 1; index < this.armFormOffsets.length >> 1; index++) {
                        pool[index + 8].posX = pool[8].posX + this.armFormOffsets[index << 1] + this.offsetX[index];
                        pool[index + 8].posY = pool[8].posY + this.armFormOffsets[(index << 1) + 1] + this.offsetY[index];
                    }
                }
            } else if (this.bossState == 2) {
                // The body copies the steering velocity from bossSprite, then bossSprite is
                // snapped back onto pool[8]. In this form the wander from steerWithinBounds
                // therefore moves pool[8], and bossSprite only tracks it.
                pool[8].dx = this.bossSprite.dx;
                pool[8].dy = this.bossSprite.dy;
                this.bossSprite.posX = pool[8].posX;
                this.bossSprite.posY = pool[8].posY;

                for(int index = 9; index <= 13; index++) {
                    pool[index].nextFrame();
                }

                if ((timer = this.frame & 63) == 1) {
                    int roll = randomByte();
                    // Thresholds 80 and 170 weight the three second-form patterns.
                    this.bossPattern[0] = roll < 80 ? 0 : (roll < 170 ? 1 : 2);
                }

                switch(this.bossPattern[0]) {
                    case 0:
                        pool[8].move();
                        if (timer == 1) {
                            pool[11].frameCount = pool[10].frameCount = 10;
                            pool[13].frameCount = pool[12].frameCount = 0;
                            pool[8].sequenceIndex = 1;
                            this.setDrift(pool[9], 9, 0, -7, 1);
                        } else if (timer == 53) {
                            pool[11].frameCount = pool[10].frameCount = 0;
                            pool[13].frameCount = pool[12].frameCount = 10;
                            pool[8].sequenceIndex = 0;
                            this.setDrift(pool[9], 9, 0, 7, 1);
                        }
                        break;
                    case 1:
                        if (timer == 1) {
                            this.spawnLaser(pool[8].getCenterX(), pool[8].getCenterY(), 0, 0, 8, 30, 2);
                        } else if (timer > 47) {
                            pool[8].move();
                        }
                        break;
                    case 2:
                        pool[8].move();
                        if (timer == 2) {
                            // Sends a full ring of indices 0..31, alternating the last argument
                            // between 1 and 2.
                            for(int index = 0; index < 32; index++) {
                                this.spawnProjectile(3, pool[8].posX + 16, pool[8].posY + 21, index, 6, (index & 1) == 0 ? 1 : 2);
                            }
                        } else if (timer >= 21 && timer < 35) {
                            // Timers 21..34 send indices 0..13, one per frame.
                            this.spawnProjectile(3, pool[8].posX + 16, pool[8].posY + 21, timer - 21, 6, 1);
                        }
                        break;
                    default:
                        break;
                }

                // Placement runs after pool[8].move, so the children follow the body within the
                // same frame.
                for(int index = 1; index < this.armFormOffsets.length >> 1; index++) {
                    pool[index + 8].posX = pool[8].posX + this.armFormOffsets[index << 1] + this.offsetX[index];
                    pool[index + 8].posY = pool[8].posY + this.armFormOffsets[(index << 1) + 1] + this.offsetY[index];
                }
            }
        }
    }

    /**
     * Keeps a wandering sprite near minX..maxX, minY..maxY by steering its velocity to -1, 0 or 1
     * on each axis.
     */
    private void steerWithinBounds(Sprite sprite, int minX, int maxX, int minY, int maxY) {
        // Outside the box, the matching velocity is forced to point back inside; inside, it is
        // left as is.
        if (sprite.posX < minX) {
            sprite.dx = 1;
        } else if (sprite.posX > maxX) {
            sprite.dx = -1;
        }

        if (sprite.posY < minY) {
            sprite.dy = 1;
        } else if (sprite.posY > maxY) {
            sprite.dy = -1;
        }

        // Occasionally pick a random new direction on one axis.
        if (randomByte() < 10) {
            if (randomByte() < 80) {
                sprite.dx = 0;
            } else if (randomByte() < 170) {
                sprite.dx = -1;
            } else {
                sprite.dx = 1;
            }
        } else if (randomByte() < 10) {
            if (randomByte() < 80) {
                sprite.dy = 0;
            } else if (randomByte() < 170) {
                sprite.dy = -1;
            } else {
                sprite.dy = 1;
            }
        }
    }

    /**
     * Per-frame update for the boss phases; every other phase only advances frame.
     */
    private void updateArmBossPhases() {
        if (this.phase == 1) {
            // Phase 1 keeps the body inside x 45..110, y 15..40 before the parts are placed
            // relative to it.
            this.steerWithinBounds(this.bossSprite, 45, 110, 15, 40);
            this.updateArmBossPattern();
        } else if (this.phase == 5) {
            this.controlsActive = false;
            // These are cleared on every phase-5 tick, not just once.
            this.poolCounts[2] = 0;
            // For the first 25 frames the body holds still; after that it rises with dy -1 and
            // drags the parts along through updateArmBossPattern.
            if (this.frame > 25) {
                this.bossSprite.dy = -1;
                this.bossSprite.dx = 0;
                this.bossSprite.move();
                this.updateArmBossPattern();
                if (this.bossSprite.posY < -45) {
                    this.phase = 8;
                    this.stateTicks = 0;
                }

                // random.nextInt() can be negative, and Java's % keeps the dividend's sign, so
                // each offset lies in -11..11.
                this.spawnEffect(0, this.bossSprite.getCenterX() + this.random.nextInt() % 12, this.bossSprite.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        // The counter advances after the update, so a state that resets frame to 0 sees frame 1 on
        // its next call. That is why the setup steps key on frame 1.
        ++this.frame;
    }

    private void updateCoreBossPattern() {
        Sprite[] pieces = sprites[7];
        updateDrifts(pieces, poolCounts[7]);

        switch (bossState) {
            case 0: {
                pieces[4].nextFrame();
                pieces[5].nextFrame();

                // pick the attack pattern at the start of each 64-frame cycle
                switch (frame & 63) {
                    case 1: {
                        // The thresholds split the roll into four equal ranges of 64, one per
                        // pattern. The pattern is kept in bossPattern[0] until frame 1 of the next
                        // cycle.
                        int roll = randomByte();
                        if (roll < 64) {
                            bossPattern[0] = 0;
                        } else if (roll < 128) {
                            bossPattern[0] = 1;
                        } else if (roll < 192) {
                            bossPattern[0] = 2;
                        } else {
                            bossPattern[0] = 3;
                        }
                        break;
                    }
                }

                switch (bossPattern[0]) {
                    case 0:
                        bossSprite.move();
                        // During the first 48 frames, piece 9 runs an 8-frame loop: it restarts at
                        // 1, steps at 2 and stops at 4, where a shot leaves its centre. That gives
                        // six shots per cycle.
                        if ((frame & 63) < 48) {
                            switch (frame & 7) {
                                case 1:
                                    pieces[9].frameCount = -1;
                                    pieces[9].sequenceIndex = 0;
                                    break;
                                case 2:
                                    pieces[9].nextFrame();
                                    break;
                                case 4:
                                    pieces[9].frameCount = 0;
                                    spawnShot(8, pieces[9].getCenterX(), pieces[9].getCenterY(), 0, 25);
                                    break;
                            }
                        }
                        break;

                    case 1:
                        switch (frame & 63) {
                            case 1:
                                setDrift(pieces[6], 6, -18, -18, 5);
                                setDrift(pieces[7], 7, 18, -18, 5);
                                break;
                            case 8:
                                // The boss does not move in this pattern. These offsets therefore
                                // put piece 6 at x 176 and piece 7 at x -16, both at y 100, once
                                // the loop at the end of this case adds the boss position and body
                                // offsets back.
                                offsetX[6] = 176 - bossSprite.posX - corePartOffsets[12];
                                offsetY[6] = 100 - bossSprite.posY - corePartOffsets[13];
                                offsetX[7] = -16 - bossSprite.posX - corePartOffsets[14];
                                offsetY[7] = 100 - bossSprite.posY - corePartOffsets[15];
                                setDrift(pieces[6], 6, -4, -4, 4);
                                setDrift(pieces[7], 7, 4, -4, 4);
                                pieces[6].manipulationIndex = 2;
                                pieces[7].manipulationIndex = 3;
                                break;
                            default:
                                // In frames 16 to 55, the pieces move diagonally on each frame
                                // that is 0 mod 16 and move back 4 frames later. After 4 more
                                // frames each piece goes up or down on its own coin flip.
                                if ((frame & 63) > 15 && (frame & 63) < 56) {
                                    if ((frame & 15) == 0) {
                                        setDrift(pieces[6], 6, -22, 22, 4);
                                        setDrift(pieces[7], 7, 22, 22, 4);
                                    } else if ((frame & 15) == 4) {
                                        setDrift(pieces[6], 6, 22, -22, 4);
                                        setDrift(pieces[7], 7, -22, -22, 4);
                                    } else if ((frame & 15) == 8) {
                                        if (randomByte() < 128) {
                                            setDrift(pieces[6], 6, 0, 4, 5);
                                        } else {
                                            setDrift(pieces[6], 6, 0, -4, 5);
                                        }

                                        if (randomByte() < 128) {
                                            setDrift(pieces[7], 7, 0, 4, 5);
                                        } else {
                                            setDrift(pieces[7], 7, 0, -4, 5);
                                        }
                                    }
                                } else if ((frame & 63) == 56) {
                                    setDrift(pieces[6], 6, 8, 8, 1);
                                    setDrift(pieces[7], 7, -8, 8, 1);
                                } else if ((frame & 63) == 57) {
                                    // This measures from piece 2 the same way as frame 8: piece 6
                                    // goes 102 left of and 92 above it, and piece 7 goes 127 right
                                    // of it.
                                    offsetX[6] = pieces[2].posX - 12 - 90 - bossSprite.posX - corePartOffsets[12];
                                    offsetY[6] = pieces[2].posY - 2 - 90 - bossSprite.posY - corePartOffsets[13];
                                    offsetX[7] = pieces[2].posX + 37 + 90
                                        - bossSprite.posX
                                        - corePartOffsets[14];
                                    offsetY[7] = pieces[2].posY - 2 - 90 - bossSprite.posY - corePartOffsets[15];
                                    setDrift(pieces[6], 6, 18, 18, 5);
                                    setDrift(pieces[7], 7, -18, 18, 5);
                                    pieces[6].manipulationIndex = 0;
                                    pieces[7].manipulationIndex = 1;
                                }
                                break;
                        }
                        break;

                    case 2:
                        bossSprite.move();
                        if ((frame & 63) == 3) {
                            // The boss fires two rings of 32 projectiles per cycle, at frames 3
                            // and 35, from x offsets 7 and 13. The last argument alternates 1 for
                            // even indices and 2 for odd ones.
                            for (int i = 0; i < 32; i++) {
                                spawnProjectile(3, pieces[1].posX + 7, pieces[1].posY + 13, i, 6, (i & 1) == 0 ? 1 : 2);
                            }
                        } else if ((frame & 63) == 35) {
                            for (int i = 0; i < 32; i++) {
                                spawnProjectile(3, pieces[1].posX + 13, pieces[1].posY + 13, i, 6, (i & 1) == 0 ? 1 : 2);
                            }
                        }
                        break;

                    case 3:
                        bossSprite.move();
                        if ((frame & 63) <= 31) {
                            spawnProjectile(3, pieces[1].posX + 7, pieces[1].posY + 13, frame & 63, 6, 1);
                        } else {
                            // The angle index climbs from 0 to 31 over the first half of the
                            // cycle. Through 63 minus the frame it runs back from 31 to 0 in the
                            // second half.
                            spawnProjectile(3, pieces[1].posX + 13, pieces[1].posY + 13, 63 - (frame & 63), 6, 1);
                        }
                        break;
                }

                // Every frame, pieces 1 up to half the corePartOffsets length minus one are rebuilt
                // from the boss position, their corePartOffsets x,y pair and offsetX/offsetY. A piece
                // moves only when one of these changes, and piece 0 is not placed here.
                for (int i = 1; i < corePartOffsets.length >> 1; i++) {
                    pieces[i].posX = bossSprite.posX + corePartOffsets[i << 1] + offsetX[i];
                    pieces[i].posY = bossSprite.posY + corePartOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 1: {
                if (frame < 31) {
                    // Debris comes from the boss centre for the first 31 frames. If randomByte
                    // gives 0 to 255, the shift by 5 yields 0 to 7, so each velocity is -3 to 4.
                    spawnEffect(
                        0,
                        bossSprite.getCenterX(),
                        bossSprite.getCenterY(),
                        -3 + (randomByte() >> 5),
                        -3 + (randomByte() >> 5));
                } else if (frame == 33) {
                    for (int i = 1; i <= 7; i++) {
                        pieces[i].frameCount = 0;
                    }
                    pieces[9].frameCount = 0;
                    spawnAt(2, bossSprite);
                } else if (frame == 34) {
                    bossSprite.frameCount = -1;
                    bossSprite.sequenceIndex = 3;
                } else if (frame > 34 && frame < 42) {
                    // Frames 35 to 41 switch sequence every frame, so the sprite blinks before
                    // settling on 0 at frame 42.
                    bossSprite.sequenceIndex = (frame & 1) == 0 ? 0 : 3;
                } else if (frame == 42) {
                    bossSprite.sequenceIndex = 0;
                } else if (frame == 52) {
                    bossState = 2;
                    frame = 0;
                    startDialog(8);
                }
                break;
            }

            case 2: {
                switch (frame & 31) {
                    case 0:
                        bossSprite.dy = 6;
                        break;
                    default:
                        if ((frame & 31) < 26) {
                            // dy grows by 3 before it is added. From a reset of 6 the boss falls
                            // 9, 12, up to 81 over frames 1 to 25, which is 1125 in total.
                            bossSprite.dy += 3;
                            bossSprite.posY += bossSprite.dy;

                            if ((frame & 31) == 2) {
                                bossSprite.sequenceIndex = 1;
                            } else if ((frame & 31) == 3) {
                                bossSprite.sequenceIndex = 2;
                            } else if ((frame & 31) == 4) {
                                bossSprite.sequenceIndex = 3;
                                pieces[8].frameCount = 10;
                            } else if ((frame & 31) == 5) {
                                bossSprite.frameCount = 0;
                                spawnEffect(2, bossSprite.getCenterX(), bossSprite.getCenterY(), 0, 0);
                            }
                        } else if ((frame & 31) == 26) {
                            // The boss reappears centred on the player's x at y 30. Frames 27 to
                            // 31 then blink it between sequences 0 and 3.
                            bossSprite.setCenter(player.getCenterX(), 30);
                            spawnEffect(2, bossSprite.getCenterX(), bossSprite.getCenterY(), 0, 0);
                            bossSprite.frameCount = 10;
                            bossSprite.sequenceIndex = 3;
                            pieces[8].frameCount = 0;
                        } else {
                            bossSprite.sequenceIndex = (frame & 1) == 1 ? 0 : 3;

                            // This is tested only in frames 27 to 31 of each 32-frame jump, so
                            // frame 255 ends the state after the eighth jump.
                            if (frame >= 255) {
                                bossState = 3;
                                frame = 0;
                                startDialog(9);
                            }
                        }
                        break;
                }

                // While the boss jumps, only piece 8 follows it. The other body pieces had
                // frameCount cleared at frame 33 of state 1.
                for (int i = 8; i < 9; i++) {
                    pieces[i].posX = bossSprite.posX + corePartOffsets[i << 1] + offsetX[i];
                    pieces[i].posY = bossSprite.posY + corePartOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 3: {
                if (frame == 1) {
                    pieces[13].frameCount = -1;
                    pieces[14].frameCount = -1;
                } else if (frame == 4) {
                    pieces[13].sequenceIndex = 1;
                    pieces[14].sequenceIndex = 1;
                } else if (frame == 7) {
                    pieces[13].sequenceIndex = 2;
                    pieces[14].sequenceIndex = 2;
                } else if (frame == 10) {
                    pieces[13].frameCount = 0;
                    pieces[14].frameCount = 0;
                    pieces[11].frameCount = -1;
                    pieces[12].frameCount = -1;
                    pieces[10].frameCount = bossHealth[2][1];
                    pieces[15].frameCount = -1;
                    bossSprite.frameCount = 0;
                    spawnEffect(2, bossSprite.getCenterX(), bossSprite.getCenterY(), 0, 0);
                    bossState = 4;
                    frame = 0;
                    bossMaxHealth = bossHealth[2][1];
                }

                for (int i = 0; i < coreFormOffsets.length >> 1; i++) {
                    // Offsets are read at index i, not i + 10, so these pieces share
                    // offsetX/offsetY slots from 0 upward with the pieces placed in state 0.
                    pieces[i + 10].posX = bossSprite.posX + coreFormOffsets[i << 1] + offsetX[i];
                    pieces[i + 10].posY = bossSprite.posY + coreFormOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 4: {
                bossSprite.move();
                if ((frame & 1) == 0) {
                    int index = (frame & 7) >> 1;
                    pieces[11].sequenceIndex = index;
                    pieces[12].sequenceIndex = index;
                    pieces[15].sequenceIndex = animFrames[index];
                    pieces[10].sequenceIndex = animFrames[index];

                    if (index == 0) {
                        // Over the four even frames of an 8-frame cycle the boss moves -3, +1, +1,
                        // +1. The bob nets to zero and adds no drift on top of move().
                        bossSprite.posY -= 3;
                    } else {
                        bossSprite.posY++;
                    }
                }

                switch (frame & 63) {
                    default:
                        if ((frame & 63) == 1) {
                            if (randomByte() < 128) {
                                bossPattern[0] = 0;
                            } else {
                                bossPattern[0] = 1;
                            }
                        }

                        switch (bossPattern[0]) {
                            case 0:
                                // Volleys fall on frames 16, 24, 32 and 40 of the cycle, four in
                                // all.
                                if ((frame & 63) >= 16 && (frame & 63) < 48) {
                                    switch (frame & 7) {
                                        default:
                                            if ((frame & 7) == 0) {
                                                Sprite projectile = null;
                                                // Each x,y pair in coreShotOffsets gives one shot from piece
                                                // 11 and one from piece 12. On piece 12 the x is
                                                // measured from its right edge, so the two sides
                                                // mirror each other.
                                                for (int i = 0; i < coreShotOffsets.length >> 1; i++) {
                                                    if ((projectile = spawnBullet(
                                                            4,
                                                            pieces[11].posX + coreShotOffsets[i << 1],
                                                            pieces[11].posY + coreShotOffsets[(i << 1) + 1],
                                                            0,
                                                            0))
                                                        != null) {
                                                        // spawnBullet can return null, and only a shot that
                                                        // came back non-null is aimed.
                                                        projectile.aimAt(player, 6);
                                                    }

                                                    if ((projectile = spawnBullet(
                                                            4,
                                                            pieces[12].posX + pieces[12].width - coreShotOffsets[i << 1],
                                                            pieces[12].posY + coreShotOffsets[(i << 1) + 1],
                                                            0,
                                                            0))
                                                        != null) {
                                                        projectile.aimAt(player, 6);
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 1:
                                if ((frame & 63) >= 16 && (frame & 63) < 48) {
                                    switch (frame & 3) {
                                        default:
                                            if ((frame & 3) == 0) {
                                                // Frame 16 of the cycle fires angles 0 to 3, and
                                                // each volley climbs by 4 until angles 28 to 31 at
                                                // frame 44.
                                                int angle = (frame & 63) - 16;
                                                for (int i = angle; i < angle + 4; i++) {
                                                    spawnProjectile(
                                                        3,
                                                        pieces[10].posX + 8,
                                                        pieces[10].posY + 30,
                                                        i,
                                                        8,
                                                        1);
                                                }
                                            } else if ((frame & 3) == 2) {
                                                // This fan mirrors the other: frame 18 fires angles
                                                // 28 to 31, and each later volley steps down by 4
                                                // until angles 0 to 3 at frame 46.
                                                int angle = 28 - (frame & 63) + 18;
                                                for (int i = angle; i < angle + 4; i++) {
                                                    spawnProjectile(
                                                        3,
                                                        pieces[10].posX + 8,
                                                        pieces[10].posY + 30,
                                                        i,
                                                        8,
                                                        1);
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }

                for (int i = 0; i < coreFormOffsets.length >> 1; i++) {
                    pieces[i + 10].posX = bossSprite.posX + coreFormOffsets[i << 1] + offsetX[i];
                    pieces[i + 10].posY = bossSprite.posY + coreFormOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 5: {
                if (frame < 31) {
                    spawnEffect(
                        0,
                        bossSprite.getCenterX(),
                        bossSprite.getCenterY(),
                        -3 + (randomByte() >> 5),
                        -3 + (randomByte() >> 5));
                } else if (frame == 34) {
                    for (int i = 10; i <= 15; i++) {
                        pieces[i].frameCount = 0;
                    }
                    bossSprite.frameCount = -1;
                    spawnEffect(2, bossSprite.getCenterX(), bossSprite.getCenterY(), 0, 0);
                } else if (frame == 37) {
                    phase = 5;
                    frame = 0;
                    bossSprite.dx = bossSprite.dy = 0;
                    startDialog(10);
                }
                break;
            }
        }
    }

    private void updateCoreBossPhases() {
        if (phase == 1) {
            // There is no hit check while the boss is in the jump state 2.
            if (bossState != 2) {
                steerWithinBounds(bossSprite, 45, 110, 15, 40);
            }

            updateCoreBossPattern();
        } else if (phase == 5) {
            // Phase 5 lasts one tick: pool 2 is emptied and phase 8 starts the exit.
            controlsActive = false;
            poolCounts[2] = 0;
            phase = 8;
            stateTicks = 0;
        }
        // frame advances after the script, so a reset to 0 inside it means the next state first
        // runs with frame 1.
        frame++;
    }

    private void updateBossFight() {
        if (phase == 0) {
            // dx and dy are set again on every entry tick, so the boss always descends 4 per frame
            // until its stage threshold.
            bossSprite.dx = 0;
            bossSprite.dy = 4;
            switch (stageTypes[stageIndex]) {
                case 0:
                    bossSprite.move();
                    updateHeadBossPattern();

                    // The entry threshold is posY 0 for stage type 0 and 15 for types 1 and 2.
                    if (bossSprite.posY >= 0) {
                        phase = 1;
                        bossSprite.dy = 0;
                        bossSprite.dx = 1;
                        bossState = 0;
                        frame = 0;
                    }
                    break;

                case 1:
                    bossSprite.move();
                    updateArmBossPattern();

                    if (bossSprite.posY >= 15) {
                        phase = 1;
                        bossSprite.dy = 1;
                        bossSprite.dx = 1;
                        bossState = 3;
                        frame = 0;
                    }
                    break;

                case 2:
                    bossSprite.move();
                    // On this path the pattern runs in state 0 and frame is not advanced.
                    updateCoreBossPattern();

                    if (bossSprite.posY >= 15) {
                        phase = 1;
                        bossSprite.dy = -1;
                        bossSprite.dx = 1;
                        bossState = 0;
                        frame = 0;
                        startDialog(7);
                    }
                    break;
            }
        } else {
            if (phase == 8) {
                controlsActive = false;

                if (stageTypes[stageIndex] == 0 || stageTypes[stageIndex] == 5) {
                    // random.nextInt() % 12 keeps the sign of nextInt, so each offset is -11 to
                    // 11.
                    spawnEffect(
                        0,
                        bossSprite.getCenterX() + random.nextInt() % 12,
                        bossSprite.getCenterY() + random.nextInt() % 12,
                        0,
                        6);
                }

                // The player climbs 8 per frame until off screen, and then state 13 takes over.
                if (player.isOffScreen()) {
                    state = 13;
                } else {
                    player.dy = -8;
                    player.dx = 0;
                    player.move();
                    if (shieldLevel == 2) {
                        updateShield();
                    }
                }
            } else {
                switch (stageTypes[stageIndex]) {
                    case 0:
                        updateHeadBossPhases();
                        break;

                    case 1:
                        updateArmBossPhases();
                        break;

                    case 2:
                        updateCoreBossPhases();
                        break;
                }
            }
        }
    }

    /**
     * Updates the boss pattern
     */
    private void updateHeadBossPattern() {
        Sprite[] s = this.sprites[7];
        s[ 11].nextFrame();
        s[ 12].nextFrame();
        this.updateDrifts(s, this.poolCounts[7]);
        // Each boss attack is a 64-frame script, with count running 0..63. For example, frame 130
        // gives count 2.
        int count = this.frame & 0x3F;
        // The pattern is chosen once per cycle, at count 1. bossPattern[0] keeps it for counts 2..63 and
        // count 0, so a cycle always ends the pattern it started.
        if( count == 1 ) {
            int r = this.randomByte();
            // These are bands of 50. Pattern 4 takes every value from 200 up.
            if( r < 50 ) {
                this.bossPattern[0] = 0;
            } else if( r < 100 ) {
                this.bossPattern[0] = 1;
            } else if( r < 150 ) {
                this.bossPattern[0] = 2;
            } else if( r < 200 ) {
                this.bossPattern[0] = 3;
            } else {
                this.bossPattern[0] = 4;
            }
        }
        switch( this.bossPattern[0] ) {
        case 0:
            if( count == 1 ) {
                this.setDrift( s[ 1], 1, 0, 2, 4 );
                this.setDrift( s[ 2], 2, 0, 2, 4 );
                this.setDrift( s[ 3], 3, 0, 2, 4 );
                this.setDrift( s[ 6], 6, 0, -3, 5 );
                this.setDrift( s[ 10], 10, 0, -3, 5 );
            } else if( count == 3 ) {
                s[ 9].sequenceIndex = 1;
            } else if( count == 5 ) {
                s[ 4].sequenceIndex = 0;
                s[ 5].sequenceIndex = 0;
            } else if( count >= 10 && count <= 15 ) {
                if( count == 12 || count == 13 ) {
                    s[ 2].sequenceIndex = 2;
                    s[ 3].sequenceIndex = 2;
                } else {
                    s[ 2].sequenceIndex = 1;
                    s[ 3].sequenceIndex = 1;
                }
            } else if( count == 16 ) {
                s[ 2].sequenceIndex = 0;
                s[ 3].sequenceIndex = 0;
                this.spawnLaser( s[ 1].getCenterX(), s[ 2].getCenterY(), 0, 0, 8, 20, 2 );
            } else if( count == 46 ) {
                // Counts 46 and 47 pass the opposite values of count 1, so the parts moved at
                // count 1 head back before the cycle ends.
                this.setDrift( s[ 6], 6, 0, 3, 5 );
                this.setDrift( s[ 10], 10, 0, 3, 5 );
            } else if( count == 47 ) {
                this.setDrift( s[ 1], 1, 0, -2, 4 );
                this.setDrift( s[ 2], 2, 0, -2, 4 );
                this.setDrift( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 49 ) {
                s[ 9].sequenceIndex = 0;
            } else if( count > 53 ) {
                // The body holds still until count 53, while the parts are out.
                this.bossSprite.move();
            }
            break;
        case 1:
            if( count == 1 ) {
                this.setDrift( s[ 7], 7, -2, 0, 5 );
                this.setDrift( s[ 8], 8, 2, 0, 5 );
            } else if( count == 7 ) {
                this.spawnLaser( s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 0, 0, 8, 16, 0 );
                this.spawnLaser( s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 0, 0, 8, 16, 0 );
            } else if( count >= 22 && count <= 28 ) {
                // Shift binds looser than minus, so "count - 22 << 1" is (count - 22) * 2. At
                // count 22 the left pair aims at 15 and 14 and the right pair at 1 and 2. At count
                // 28 they aim at 3, 2, 13 and 14, so the two fans sweep in mirror.
                this.spawnProjectile( 3, s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 15 - ( count - 22 << 1 ), 5, 1 );
                this.spawnProjectile( 3, s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 14 - ( count - 22 << 1 ), 5, 0 );
                this.spawnProjectile( 3, s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 1 + ( count - 22 << 1 ), 5, 1 );
                this.spawnProjectile( 3, s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 2 + ( count - 22 << 1 ), 5, 0 );
            } else if( count == 29 ) {
                this.setDrift( s[ 7], 7, 2, 0, 5 );
                this.setDrift( s[ 8], 8, -2, 0, 5 );
            } else if( count > 29 ) {
                this.bossSprite.move();
            }
            break;
        case 2:
            if( count == 1 ) {
                s[ 2].sequenceIndex = 1;
                s[ 3].sequenceIndex = 1;
            } else if( count == 3 ) {
                s[ 2].sequenceIndex = 2;
                s[ 3].sequenceIndex = 2;
            } else if( count == 7 ) {
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 8, 30, 0 );
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 12, 30, 0 );
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 4, 30, 0 );
            } else if( count >= 9 && count <= 31 ) {
                // Shifting right by 4 maps a value 0..255 onto one of 16 directions, the same
                // range the rings at counts 34 and 38 use.
                this.spawnProjectile( 3, s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, this.randomByte() >> 4, 10, 0 );
            } else if( count == 47 ) {
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 8, 20, 0 );
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 2, 0, 8, 20, 0 );
                this.spawnLaser( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, -2, 0, 8, 20, 0 );
            } else if( count == 50 ) {
                s[ 2].sequenceIndex = 1;
                s[ 3].sequenceIndex = 1;
            } else if( count == 52 ) {
                s[ 2].sequenceIndex = 0;
                s[ 3].sequenceIndex = 0;
            } else if( count > 52 ) {
                this.bossSprite.move();
            }
            break;
        case 3:
            if( count == 1 ) {
                this.setDrift( s[ 1], 1, 0, 2, 4 );
                this.setDrift( s[ 2], 2, 0, 2, 4 );
                this.setDrift( s[ 3], 3, 0, 2, 4 );
                this.setDrift( s[ 6], 6, 0, -3, 5 );
                this.setDrift( s[ 10], 10, 0, -3, 5 );
            } else if( count == 3 ) {
                s[ 9].sequenceIndex = 1;
            } else if( count == 5 ) {
                s[ 4].sequenceIndex = 0;
                s[ 5].sequenceIndex = 0;
            } else if( count >= 15 && count < 47 ) {
                if( ( count & 3 ) == 0 ) {
                    // Volleys fire at counts 16, 20, ... 44, where index runs 0..7. Indexes 0..3
                    // fire from the left gun and turn one step per volley. Indexes 4..7 fire from
                    // the right gun with 3 - (index - 4) = 3, 2, 1, 0, turning back. Adding i << 2
                    // spreads each volley over 8 directions four steps apart.
                    int index = count - 16 >> 2;
                    if( index < 4 ) {
                        for( int i = 0; i < 8; ++i ) {
                            this.spawnProjectile(3, this.bossSprite.posX + 10, this.bossSprite.posY + 14, index + (i << 2), 6, 1);
                        }
                    } else {
                        for( int i = 0; i < 8; ++i ) {
                            this.spawnProjectile( 3, this.bossSprite.posX + 30, this.bossSprite.posY + 14, 3 - ( index - 4 ) + ( i << 2 ), 6, 1 );
                        }
                    }
                }
            } else if( count == 53 ) {
                this.setDrift( s[ 6], 6, 0, 3, 5 );
                this.setDrift( s[ 10], 10, 0, 3, 5 );
            } else if( count == 54 ) {
                this.setDrift( s[ 1], 1, 0, -2, 4 );
                this.setDrift( s[ 2], 2, 0, -2, 4 );
                this.setDrift( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 56 ) {
                s[ 9].sequenceIndex = 0;
            } else if( count > 53 ) {
                this.bossSprite.move();
            }
            break;
        case 4:
            if( count == 1 ) {
                this.setDrift( s[ 1], 1, 0, 2, 4 );
                this.setDrift( s[ 2], 2, 0, 2, 4 );
                this.setDrift( s[ 3], 3, 0, 2, 4 );
                this.setDrift( s[ 6], 6, 0, -3, 5 );
                this.setDrift( s[ 10], 10, 0, -3, 5 );
            } else if( count == 3 ) {
                s[ 9].sequenceIndex = 1;
            } else if( count == 5 ) {
                s[ 4].sequenceIndex = 0;
                s[ 5].sequenceIndex = 0;
            } else if( count == 7 ) {
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
                s[ 3].sequenceIndex = 1;
                s[ 2].sequenceIndex = 1;
            } else if( count == 9 ) {
                s[ 3].sequenceIndex = 2;
                s[ 2].sequenceIndex = 2;
                s[ 6].sequenceIndex = 1;
            } else if( count >= 15 && count < 31 ) {
                this.spawnProjectile( 3, s[ 6].posX + 4, s[ 6].posY + 10, this.randomByte() >> 4, 6, 0 );
                this.spawnProjectile( 3, s[ 6].posX + 20, s[ 6].posY + 10, this.randomByte() >> 4, 6, 0 );
            } else if( count == 34 ) {
                for( int i = 0; i < 16; i += 2 ) {
                    this.spawnProjectile( 3, s[ 6].posX + 4, s[ 6].posY + 6, i, 8, 1 );
                }
            } else if( count == 38 ) {
                for( int i = 1; i < 16; i += 2 ) {
                    this.spawnProjectile( 3, s[ 6].posX + 20, s[ 6].posY + 6, i, 8, 1 );
                }
            } else if( count == 40 ) {
                s[ 3].sequenceIndex = 1;
                s[ 2].sequenceIndex = 1;
                s[ 6].sequenceIndex = 0;
            } else if( count == 42 ) {
                s[ 4].sequenceIndex = 0;
                s[ 5].sequenceIndex = 0;
                s[ 3].sequenceIndex = 0;
                s[ 2].sequenceIndex = 0;
            } else if( count == 45 ) {
                this.setDrift( s[ 6], 6, 0, 3, 5 );
                this.setDrift( s[ 10], 10, 0, 3, 5 );
            } else if( count == 46 ) {
                this.setDrift( s[ 1], 1, 0, -2, 4 );
                this.setDrift( s[ 2], 2, 0, -2, 4 );
                this.setDrift( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 48 ) {
                s[ 9].sequenceIndex = 0;
            } else {
                this.bossSprite.move();
            }
            break;
        }
        // Part 0 is never placed here. Part i sits at the body position plus the pair
        // headPartOffsets[2i], headPartOffsets[2i+1] plus its offset. Part 3, for example, reads headPartOffsets[6]
        // and headPartOffsets[7].
        for( int i = 1; i < this.poolCounts[7]; ++i ) {
            s[ i].posX = this.bossSprite.posX + this.headPartOffsets[i << 1] + this.offsetX[i];
            s[ i].posY = this.bossSprite.posY + this.headPartOffsets[( i << 1 ) + 1] + this.offsetY[i];
        }
    }

    /**
     * Check for collisions and respond to them
     */
    private void updateCollisions() {
        // Walked from the end, so removing entry i does not shift an unvisited shot into a slot
        // already passed.
        for( int i = this.poolCounts[3] - 1; i >= 0; --i ) {
            Sprite p = this.sprites[3][i];
            // A shot of this type turns into the next type at animation frame 2 and drops effect 5
            // below itself.
            if( p.frameIndex == GameCanvas.shotTypeBase + 0 && p.getCurrentFrame() == 2 ) {
                p.setFrame(GameCanvas.shotTypeBase + 0 + 1, p.getCenterX(), p.getCenterY(), p.dx, p.dy, p.frameCount );
                this.spawnEffect( 5, p.getCenterX(), p.getCenterY() + p.height, p.dx, p.dy );
            }
            if( p.frameIndex != GameCanvas.shotTypeBase + 6 ) {
                p.nextFrame();
            }
            p.move();
            if( !p.isOffScreen() ) {
                boolean hit = false;
                for( int j = this.poolCounts[1] - 1; j >= 0; --j ) {
                    Sprite e = this.sprites[1][j];
                    if( p.collidesWith( e ) ) {
                        // The shot's frameCount is subtracted from the target's. A enemyTypeBase +
                        // 1 target whose register 1 is 0 takes no damage, but it still consumes
                        // the shot.
                        if( e.frameIndex != GameCanvas.enemyTypeBase + 1 || e.getRegister( 1 ) != 0 ) {
                            e.frameCount -= p.frameCount;
                        }
                        GameCanvas.startHitFlash( e );
                        if (this.effectsLevel > 0) {
                            this.spawnEffect(7, p.getCenterX(), p.getCenterY(), e.dx, e.dy);
                        }
                        // A shot hits at most one target. Pools are tried in the order 1, 10, 6
                        // and then the boss pool 7.
                        this.removeSprite( 3, i );
                        hit = true;
                        break;
                    }
                }
                if( !hit ) {
                    for( int j = this.poolCounts[10] - 1; j >= 0; --j ) {
                        Sprite e = this.sprites[10][j];
                        // Targets of type enemyTypeBase + 30 let shots pass through.
                        if( e.frameIndex != GameCanvas.enemyTypeBase + 30 ) {
                            if( p.collidesWith( e ) ) {
                                e.frameCount -= p.frameCount;
                                GameCanvas.startHitFlash( e );
                                if (this.effectsLevel > 0) {
                                    this.spawnEffect(7, p.getCenterX(), p.getCenterY(), e.dx, e.dy);
                                }
                                this.removeSprite( 3, i );
                                hit = true;
                                break;
                            }
                        }
                    }
                }
                if( !hit ) {
                    for( int j = this.poolCounts[6] - 1; j >= 0; --j ) {
                        Sprite e = this.sprites[6][j];
                        if( p.collidesWith( e ) ) {
                            e.frameCount -= p.frameCount;
                            if (this.effectsLevel > 0) {
                                this.spawnEffect(7, p.getCenterX(), p.getCenterY(), e.dx, e.dy);
                            }
                            this.removeSprite( 3, i );
                            hit = true;
                            break;
                        }
                    }
                }
                // Boss parts count only while state is 12 and while their frameCount is above 0.
                if( !hit && this.state == 12 ) {
                    for( int j = this.poolCounts[7] - 1; j >= 0; --j ) {
                        Sprite e = this.sprites[7][j];
                        if( p.collidesWith( e ) && e.frameCount > 0 ) {
                            this.damageBoss( j, p.frameCount );
                            if (this.effectsLevel > 0) {
                                this.spawnEffect(7, p.getCenterX(), p.getCenterY(), 0, 0);
                            }
                            this.removeSprite( 3, i );
                            break;
                        }
                    }
                }
            } else {
                this.removeSprite( 3, i );
            }
        }
        for( int i = this.poolCounts[2] - 1; i >= 0; --i ) {
            Sprite p = this.sprites[2][i];
            p.nextFrame();
            // Register 4 selects straight motion (0) or rotating motion, whose mode is held in
            // register 6.
            if( p.getRegister( 4 ) == 0 ) {
                p.move();
            } else {
                p.applyRotation();
                switch( p.getRegister( 6 ) ) {
                case 3:
                    if( ( p.getRegister( 5 ) & 0xF ) <= 7 ) {
                        p.incrementRegister( 1 );
                    } else {
                        p.decrementRegister( 1 );
                    }
                    break;
                case 1:
                    // Once register 5 reaches 10, the current position is written into registers 2
                    // and 3, and registers 6 and 5 are given 0.
                    if( p.getRegister( 1 ) > 3 && p.getRegister( 5 ) >= 10 ) {
                        p.exchangeRegister( 2, p.posX );
                        p.exchangeRegister( 3, p.posY );
                        p.exchangeRegister( 1, 3 );
                        p.exchangeRegister( 6, 0 );
                        p.exchangeRegister( 5, 0 );
                    }
                    break;
                case 2:
                    if( p.getRegister( 1 ) < 10 && p.getRegister( 5 ) >= 10 ) {
                        p.exchangeRegister( 2, p.posX );
                        p.exchangeRegister( 3, p.posY );
                        p.exchangeRegister( 1, 10 );
                        p.exchangeRegister( 6, 0 );
                        p.exchangeRegister( 5, 0 );
                    }
                    break;
                }
                p.incrementRegister( 5 );
            }
            if( p.isOffScreen() ) {
                this.removeSprite( 2, i );
            } else if( this.cooldown <= 0 && this.actionTimer <= 0 && p.collidesWith( this.player ) && this.player.frameCount > 0 ) {
                this.player.frameCount = 0;
                this.removeSprite(2, i);
            }
        }
    }

    /**
     * Updates the laser beams and kills the player when one of them touches him
     */
    private void updateLasers() {
        for (int i = this.poolCounts[11] - 1; i >= 0; --i) {
            Sprite p = this.sprites[11][i];
            p.move();
            // The value from laserWidths is used as the beam width.
            int size = this.laserWidths[p.getRegister( 6 )];
            // A beam only harms once register 5 passes 8, so it can be seen before it hurts.
            if( this.cooldown <= 0 && this.actionTimer <= 0 && this.player.frameCount > 0 && p.getRegister( 5 ) > 8 ) {
                switch( p.getRegister( 0 ) ) {
                // Register 0 gives the direction. 0 reaches from the top edge down to posY, and 8
                // from posY to y = 208. 12 reaches from x = 0 to posX, and 4 from posX to x = 176.
                // A width of 10 at posX 50 covers x 45 to 54.
                case 0:
                    if( this.player.intersectsRect( p.posX - (size >> 1), 0, size, p.posY ) ) {
                        this.player.frameCount = 0;
                    }
                    break;
                case 8:
                    if( this.player.intersectsRect( p.posX - (size >> 1), p.posY, size, 208 - p.posY ) ) {
                        this.player.frameCount = 0;
                    }
                    break;
                case 12:
                    if( this.player.intersectsRect( 0, p.posY - (size >> 1), p.posX - 0, size ) ) {
                        this.player.frameCount = 0;
                    }
                    break;
                case 4:
                    if( this.player.intersectsRect( p.posX, p.posY - (size >> 1), 176 - p.posX, size ) ) {
                        this.player.frameCount = 0;
                    }
                    break;
                }
            }
            p.incrementRegister( 5 );
            // Register 5 counts the beam's age, and register 1 is its lifetime.
            if( p.getRegister( 5 ) >= p.getRegister( 1 ) ) {
                this.removeSprite( 11, i );
            }
        }
    }

    /**
     * Spawn sprites according to data
     */
    private void spawnFromScript() {
        // A spawn record is the command char, whose high byte is the type, plus four more chars.
        // The second holds modeBits, the third and fourth the position, and the fifth reg4 in its
        // high byte, dx in its low nibble and dy in bits 4..7. scriptIndex is left on the next
        // entry's time value.
        int c = this.stageScript[this.scriptIndex] >>> 8;
        ++this.scriptIndex;
        int modeBits = this.stageScript[this.scriptIndex] & 0xFF;
        ++this.scriptIndex;
        // The short cast lets values of 0x8000 and up become negative, so sprites can start beyond
        // the left or top edge.
        short posX = (short) this.stageScript[this.scriptIndex];
        ++this.scriptIndex;
        short posY = (short) this.stageScript[this.scriptIndex];
        ++this.scriptIndex;
        int reg4 = this.stageScript[this.scriptIndex] >>> 8;
        int dx = this.stageScript[this.scriptIndex] & 0xF;
        int dy = this.stageScript[this.scriptIndex] >>> 4 & 0xF;
        ++this.scriptIndex;
        // The base strength comes per stage and type. Difficulty 0 halves it but never below 1,
        // and difficulty 2 doubles it. For example 5 becomes 2 or 10, and 1 stays 1 on difficulty
        // 0.
        int power = this.spawnHitPoints[this.stageIndex][c];
        if (this.difficulty == 0) {
            power >>= 1;
            if (power == 0) {
                power = 1;
            }
        } else if (this.difficulty == 2) {
            power <<= 1;
        }
        switch( this.spawnPools[c] ) {
        case 0:
            Sprite p;
            if( ( p = this.spawnEnemyGroup(this.spawnTypes[c], power, posX, posY, dx, dy)) != null ) {
                p.manipulationIndex = modeBits >>> 4 & 7;
                p.exchangeRegister( 0, modeBits & 0xF );
                p.exchangeRegister( 2, 0 );
                p.exchangeRegister( 1, 0 );
                p.exchangeRegister( 3, 0 );
                p.exchangeRegister( 4, reg4 );
                // The parts are taken from the last used slot, so this relies on the spawn having
                // just filled slot poolCounts[10] - 1.
                Sprite[] parts = this.groupParts[this.poolCounts[10] - 1];
                for( int i = 0; i < this.spawnParts[c].length; ++i ) {
                    this.placeSprite( this.spawnParts[c][i], posX, posY, parts[i] );
                }
                switch( c ) {
                case 1:
                    parts[3].manipulationIndex = 1;
                    parts[5].manipulationIndex = 1;
                    parts[7].manipulationIndex = 1;
                    parts[7].frameCount = -1;
                    parts[6].frameCount = -1;
                    parts[5].frameCount = -1;
                    parts[4].frameCount = -1;
                    break;
                case 8:
                    parts[0].posX = p.posX - 1;
                    parts[0].posY = p.posY + 27;
                    // Moving the body to x = -100 leaves only part 0 on screen.
                    p.posX = -100;
                    break;
                case 7:
                    parts[0].posY += 20;
                    break;
                case 3:
                    p.posX = -100;
                    parts[0].posY = p.posY + 35;
                    break;
                case 4:
                    parts[0].posX += 3;
                    parts[0].posY += 8;
                    parts[0].frameCount = -1;
                    break;
                }
            }
            break;
        case 1:
            Sprite shot;
            if( ( shot = this.spawnEnemy(this.spawnTypes[c], power, posX, posY, dx, dy)) != null ) {
                shot.manipulationIndex = modeBits >>> 4 & 7;
                shot.exchangeRegister( 0, modeBits & 0xF );
                shot.exchangeRegister( 2, 0 );
                shot.exchangeRegister( 1, 0 );
                shot.exchangeRegister( 3, 0 );
                shot.exchangeRegister( 4, reg4 );
                Sprite[] shotParts = this.enemyParts[this.poolCounts[1] - 1];
                for( int i = 0; i < this.spawnParts[c].length; ++i ) {
                    this.placeSprite( this.spawnParts[c][i], posX, posY, shotParts[i] );
                }
                switch( c ) {
                case 0:
                    shotParts[0].posX += 8;
                    shotParts[0].posY += 10;
                    break;
                case 2:
                    shotParts[1].manipulationIndex = 1;
                    break;
                }
            }
            break;
        }
    }

    /**
     * Spawn sprites at the correct time
     */
    private void stepScript() {
        ++this.stageTicks;
        this.scriptTime -= this.scrollSpeed;
        // Nothing more is read once fewer than two chars remain.
        if (this.scriptIndex >= this.stageScript.length - 1) {
            return;
        }
        // Each script entry is a time value followed by a command char. Every entry whose time is
        // not above scriptTime runs in this same tick. scriptTime falls by scrollSpeed each tick.
        while(this.stageScript[this.scriptIndex] <= this.scriptTime){
            ++this.scriptIndex;
            char c = this.stageScript[this.scriptIndex];
            // low byte is the command: 1 changes the scroll speed, 2 spawns sprites
            switch( c & 0xFF ) {
            case 2:
                this.spawnFromScript();
                continue;
            case 1:
                // The high byte picks a row of four bytes in scrollSpeeds, and only the first two are
                // read. A high byte of 3 reads scrollSpeeds[12] into scrollSpeedX and scrollSpeeds[13] into
                // scrollSpeed.
                int speedRow = this.stageScript[this.scriptIndex] >>> 8;
                speedRow <<= 2;
                ++this.scriptIndex;
                this.scrollSpeedX = this.scrollSpeeds[speedRow];
                this.scrollSpeed = this.scrollSpeeds[speedRow + 1];
                continue;
            }
        }
    }

    // Lays out word-wrapped text from line firstLine and draws the lines that fit in height;
    // "$" followed by a letter switches the colour. With measure set, line starts and colour marks are recorded.
    private final void drawWrappedText(final char[] text, int end, final int firstLine, final int x, final int y, final int maxWidth, final int height, final boolean measure) {
        // The measure pass stores the following. lineStarts[i] gets the offset where line i starts
        // and lineStarts[lineCount] the end. lineCount gets their count. colorMarks gets
        // (offset, colour) pairs, with their count in the last slot. textLength gets the text length,
        // which drawText uses as its cache key.
        int pos;
        int lineStart;
        if (measure) {
            this.textLength = end;
            pos = 0;
            lineStart = 0;
        } else {
            // The draw pass starts at the recorded start of firstLine, so the same text must have
            // been measured first.
            lineStart = pos = this.lineStarts[firstLine];
        }
        int lineWidth = 0;
        final int maxLines = height / this.lineHeight;
        this.visibleRows = maxLines;
        int line = measure ? 0 : firstLine;
        if (!measure) {
            // Drawing stops at the start of the first line below the window, capped at the line
            // count. Example: with 20 lines, firstLine 5 and 8 rows fitting, it stops at the start
            // of line 13.
            end = Math.min(this.lineStarts[Math.min(this.lineCount, firstLine + Math.min(this.lineCount, maxLines))], end);
            // Every colour mark before the start offset is replayed so the first visible line uses
            // the colour in force there; the last mark applied wins.
            for (int mark = 0; mark < this.colorMarks[this.colorMarks.length - 1] && pos > this.colorMarks[mark << 1]; ++mark) {
                this.graphics.setColor(this.colorMarks[(mark << 1) + 1]);
            }
        } else {
            this.lineStarts[0] = 0;
            this.colorMarks[this.colorMarks.length - 1] = 0;
        }
        int atLineStart = 1;
        int checkWord = 1;
        while (pos < end) {
            final int lineY = y + this.lineHeight * (line - firstLine);
            final char ch = text[pos];
            // Looks ahead over the next word. If it would overflow a line that already holds text,
            // the line breaks before the word instead of inside it.
            if (checkWord != 0) {
                int wordWidth = lineWidth;
                int wordEnd = pos;
                while (wordEnd < end && wordWidth <= maxWidth) {
                    if (text[wordEnd] != ' ' && text[wordEnd] != '\n') {
                        wordWidth += this.font.charWidth(text[wordEnd]);
                        ++wordEnd;
                        continue;
                    }
                    checkWord = 0;
                    if (wordWidth > 0) {
                        atLineStart = 0;
                    }
                    break;
                }
                if (wordWidth > maxWidth && atLineStart == 0) {
                    if (line >= firstLine && line < firstLine + maxLines && pos > lineStart) {
                        this.graphics.drawChars(text, lineStart, pos - lineStart, x, lineY, 0);
                    }
                    ++line;
                    if (measure) {
                        this.lineStarts[line] = pos;
                    }
                    lineWidth = 0;
                    lineStart = pos;
                    atLineStart = 1;
                    checkWord = 1;
                    continue;
                }
            }
            if (ch == '\n') {
                if (line >= firstLine && line < firstLine + maxLines && pos > lineStart) {
                    this.graphics.drawChars(text, lineStart, pos - lineStart, x, lineY, 0);
                }
                ++line;
                ++pos;
                if (measure) {
                    this.lineStarts[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                checkWord = 1;
                continue;
            }
            if (ch == '$') {
                ++pos;
                // "$" must be followed by a lowercase letter: 'a' selects textColors[0]. Neither
                // character is drawn or counted in the width. A "$" as the last character reads
                // past the array.
                this.graphics.setColor(this.textColors[text[pos] - 97]);
                lineStart = pos + 1;
                if (measure) {
                    this.colorMarks[this.colorMarks[this.colorMarks.length - 1] << 1] = pos;
                    this.colorMarks[(this.colorMarks[this.colorMarks.length - 1] << 1) + 1] = this.textColors[text[pos] - 97];
                    this.colorMarks[this.colorMarks.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    // Spaces at the start of a line are skipped and add no width.
                    if (atLineStart != 0) {
                        ++lineStart;
                        lineWidth -= this.font.charWidth(ch);
                    }
                    checkWord = 1;
                }
                lineWidth += this.font.charWidth(ch);
            }
            // A word wider than maxWidth on its own is broken by character here. pos is not
            // advanced, so the overflowing character begins the next line.
            if (lineWidth > maxWidth) {
                if (line >= firstLine && line < firstLine + maxLines) {
                    this.graphics.drawChars(text, lineStart, pos - lineStart, x, lineY, 0);
                }
                ++line;
                if (measure) {
                    this.lineStarts[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                continue;
            }
            ++pos;
        }
        // Flushes the last partial line so that lineStarts[lineCount] marks the end of the text.
        if (pos > lineStart) {
            if (line >= firstLine && line < firstLine + maxLines) {
                this.graphics.drawChars(text, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
            }
            ++line;
            if (measure) {
                this.lineStarts[line] = pos;
            }
        }
        if (measure) {
            this.lineCount = line;
        }
    }

    private final void drawText(final String s, final int firstLine, final int x, final int y, final int maxWidth, final int height) {
        final char[] text = s.toCharArray();
        final int length = text.length;
        // Layout is recomputed only when the text differs from the last one
        final boolean measure = this.textLength != length || length > 10 && this.textPrefix.compareTo(s.substring(0, 10)) != 0;
        // Equal-length texts whose first 10 characters match, or any equal-length text of 10
        // characters or fewer, reuse the old layout. When the length differs textPrefix is never
        // read, so it may still be null before the first long text.
        if (measure && length > 10) {
            this.textPrefix = s.substring(0, 10);
        }
        this.drawWrappedText(text, length, firstLine, x, y, maxWidth, height, measure);
    }

    /**
     * "/mu" holds 14 entries, each a 2-byte little-endian length followed by that many bytes of
     * image data. The buffer is reused and only grown for a larger entry. On error the remaining
     * entries stay null.
     */
    private void loadMenuImages() {
        this.menuImages = new Image[14];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/mu");
            byte[] data = null;
            for (int i = 0; i < 14; ++i) {
                final short size = readShort(resourceAsStream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(resourceAsStream).readFully(data, 0, size);
                this.menuImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same format with 20 entries. hudImages must already be allocated. Errors are swallowed
     * silently, leaving later entries null.
     */
    private void loadHudImages() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/ui");
            byte[] data = null;
            for (int i = 0; i < 20; ++i) {
                final short size = readShort(resourceAsStream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(resourceAsStream).readFully(data, 0, size);
                this.hudImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Same format with 9 entries into dialogImages, which must already be allocated.
     */
    private void loadDialogImages() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/dlg");
            byte[] data = null;
            for (int i = 0; i < 9; ++i) {
                final short size = readShort(resourceAsStream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(resourceAsStream).readFully(data, 0, size);
                this.dialogImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Same format with 8 entries into selectImages, which must already be allocated.
     */
    private void loadSelectImages() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/sel");
            byte[] data = null;
            for (int i = 0; i < 8; ++i) {
                final short size = readShort(resourceAsStream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(resourceAsStream).readFully(data, 0, size);
                this.selectImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. The result is signed, so lengths above 32767
     * come out negative.
     */
    private static short readShort(final InputStream in) throws IOException {
        return (short) ((in.read() & 0xFF) | (in.read() << 8 & 0xFF00));
    }

    /**
     * Little-endian 32-bit value, low byte first.
     */
    private static int readInt(final InputStream in) throws IOException {
        return (in.read() & 0xFF) | (in.read() << 8 & 0xFF00) | (in.read() << 16 & 0xFF0000) | (in.read() << 24 & 0xFF000000);
    }

    /**
     * Copies this stage's entry from every per-stage table, so stage must index all of them. One
     * catch covers the whole method, so a failure part-way leaves the stage partly set up.
     */
    private final void loadStage(int stage) {
        this.charging = false;
        this.fireLatched = false;
        try {
            this.stageIndex = stage;
            this.backgroundColor = this.backgroundColors[this.stageIndex];
            this.retryCount = this.angles[this.stageIndex];
            this.overlayColumns = this.overlayColumnCounts[this.stageIndex];
            this.overlayTiles = this.stageOverlayTiles[this.stageIndex];
            this.overlayManipulations = this.stageOverlayManipulations[this.stageIndex];
            this.mapColumns = this.mapColumnCounts[this.stageIndex];
            this.mapRows = this.mapRowCounts[this.stageIndex];
            this.baseTiles = this.stageBaseTiles[this.stageIndex];
            this.baseManipulations = this.stageBaseManipulations[this.stageIndex];
            this.stageScript = this.stageScripts[this.stageIndex];
            this.scriptIndex = 0;
            this.scriptTime = 0;
            this.viewX = 0;
            // The view starts at the map bottom: mapRows rows of 16 px minus the 208-px screen.
            // Example: 100 rows gives 1392.
            this.viewY = (this.mapRows << 4) - 208;
            this.driftX = 0;
            this.driftY = (this.mapRows << 4) - 208;
            this.ringRowY = 0;
            // The newest buffered row sits 224 px (14 rows) above the map end, matching the ring
            // that the full refill builds.
            this.bufferedRowY = (this.mapRows << 4) - 224;
            this.controlsActive = true;
            this.player.frameCount = 1;
            this.player.setCenter(88, 168);
            this.clearPools();
            this.stageTicks = 0;
            this.cooldown = 80;
            this.startMusic();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/t");
            this.loadTiles(resourceAsStream, this.tileBanks[stage]);
            resourceAsStream.close();
            if (this.stageIndex == 2) {
                this.hitCooldown = -1;
            }
            // Forces a full refill of the back buffer on the next drawScrollingMap, after the tile
            // rows are loaded.
            this.redrawTiles = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateScroll() {
        // In normal play, or in state 12 on a stage whose type is negative, the scroll positions
        // advance by their velocities each tick.
        if (this.state != 12 || this.stageTypes[this.stageIndex] < 0) {
            this.viewX += this.scrollSpeedX;
            this.viewY += this.scrollSpeed;
            this.driftX += this.driftSpeedX;
            this.driftY += this.driftSpeedY;
            // The map scrolls toward its top. Once the view top reaches the first tile row, state
            // 12 is entered exactly once.
            if (this.viewY > this.tileSize || this.state == 12) {
                return;
            }
            if (this.stageTypes[this.stageIndex] >= 0) {
                this.state = 12;
                this.initBoss(0);
                this.scrollShift = 0;
            } else {
                this.state = 12;
                this.phase = 8;
                this.stateTicks = 0;
            }
        } else if (this.bossScrollShifts[this.stageTypes[this.stageIndex]] && this.phase < 5) {
            this.scrollShift += 4;
            if (this.scrollShift >= 16) {
                this.scrollShift = 0;
            }
        }
    }

    /**
     * The back buffer is a ring of 14 tile rows of 16 px (224 px) covering the 208-px screen.
     * viewY is the view top in map pixels, bufferedRowY the map y of the newest buffered row, and
     * ringRowY that row's y inside the buffer.
     */
    private final void drawScrollingMap() {
        try {
            if (this.redrawTiles) {
                this.redrawTiles = false;
                this.mapGraphics.setColor(this.backgroundColor);
                // A full refill starts one row above the view: ((viewY - scrollSpeed) / 16 - 1)
                // * mapColumns tiles, where mapColumns is tiles per map row. The 14 x 11 grid assumes
                // tileSize is 16, matching the << 4 positions.
                int tile = ((this.viewY - this.scrollSpeed >> 4) - 1) * this.mapColumns;
                for (int row = 0; row < 14; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        final int base = this.baseTiles[tile] & 0xFF;
                        if (base == 0) {
                            this.mapGraphics.fillRect(col << 4, row << 4, this.tileSize, this.tileSize);
                        } else {
                            // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. Each tile is a 16x16
                            // pixel array with scan length 16, and baseManipulations gives its
                            // manipulation. The base layer is drawn opaque and the overlay with
                            // transparency. Tile 0 is a plain fill in the backgroundColor colour.
                            this.mapDirectGraphics.drawPixels(this.tilePixels[base], false, 0, 16, col << 4, row << 4, this.tileSize, this.tileSize, this.baseManipulations[tile], 4444);
                        }
                        final int overlay;
                        if (0 != (overlay = (this.overlayTiles[tile] & 0xFF))) {
                            this.mapDirectGraphics.drawPixels(this.tilePixels[overlay], true, 0, 16, col << 4, row << 4, this.tileSize, this.tileSize, this.overlayManipulations[tile], 4444);
                        }
                        ++tile;
                    }
                }
            }
            // At most one new row is drawn per call, so the view must not climb more than one tile
            // between calls or buffered rows fall behind.
            if (this.viewY <= this.bufferedRowY) {
                this.bufferedRowY -= this.tileSize;
                this.mapGraphics.setColor(this.backgroundColor);
                int tile = (this.bufferedRowY >> 4) * this.mapColumns;
                this.ringRowY -= this.tileSize;
                if (this.ringRowY < 0) {
                    // Wraps the ring: stepping up from row 0 lands on row 13 (13 * 16 = 208).
                    this.ringRowY = 13 * this.tileSize;
                }
                // A negative tile index means the row lies above the map start, so that buffer
                // slot keeps its old contents.
                if (tile >= 0) {
                    final int tileY = this.ringRowY;
                    for (int col = 0; col < 11; ++col) {
                        final int base = this.baseTiles[tile] & 0xFF;
                        if (base == 0) {
                            this.mapGraphics.fillRect(col << 4, tileY, this.tileSize, this.tileSize);
                        } else {
                            this.mapDirectGraphics.drawPixels(this.tilePixels[base], false, 0, 16, col << 4, tileY, this.tileSize, this.tileSize, this.baseManipulations[tile], 4444);
                        }
                        final int overlay;
                        if (0 != (overlay = (this.overlayTiles[tile] & 0xFF))) {
                            this.mapDirectGraphics.drawPixels(this.tilePixels[overlay], true, 0, 16, col << 4, tileY, this.tileSize, this.tileSize, this.overlayManipulations[tile], 4444);
                        }
                        ++tile;
                    }
                }
            }
            this.graphics.setClip(0, 0, 176, 208);
            if (this.state == 12) {
                // Two copies 224 px apart hide the ring's seam. For example, with ringRowY 32 and
                // viewY 5 px below bufferedRowY, the copies land at y -37 and 187. In state 12,
                // scrollShift (0..12) shifts both copies.
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.ringRowY - this.viewY + this.bufferedRowY + this.scrollShift, 0);
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.ringRowY - this.viewY + this.bufferedRowY + 224 + this.scrollShift, 0);
            } else {
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.ringRowY - this.viewY + this.bufferedRowY, 0);
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.ringRowY - this.viewY + this.bufferedRowY + 224, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawStageSelect() {
        this.clearBackground();
        this.drawEffects();
        if (!this.animating) {
            return;
        }
        this.drawHeading(0);
        for (int i = 0; i < 4; ++i) {
            // Stages below unlockedStages are selectable and the one under the cursor is highlighted.
            // The rest are drawn in a third colour.
            if (i < this.unlockedStages) {
                this.graphics.setColor(11609931);
                if (i == this.cursorIndex) {
                    this.graphics.setColor(16761145);
                }
            } else {
                this.graphics.setColor(7937847);
            }
            this.drawAlignedString("Stage " + (i + 1), 88, 50 + 20 * i, 1);
        }
    }

    /**
     * Draws a shadow 2 px down-right, then the outer panel, an inner panel inset 3 px, and a
     * circle at the left end where drawNameEntry places the rank number.
     */
    private void drawPanel(final int x, final int y) {
        this.graphics.setColor(12874);
        this.graphics.fillRoundRect(x + 2, y + 2, 152, this.panelHeight - 2, 20, 20);
        this.graphics.setColor(16761145);
        this.graphics.fillRoundRect(x, y, 152, this.panelHeight - 2, 20, 20);
        this.graphics.setColor(7937847);
        this.graphics.fillRoundRect(x + 3, y + 1, 146, this.panelHeight - 4, 16, 16);
        this.graphics.setColor(11609931);
        this.graphics.fillArc(x + 3, y + 1, this.panelHeight - 4, this.panelHeight - 4, 0, 360);
    }

    private void drawNameEntry(final boolean entering) {
        this.graphics.setClip(0, 0, 176, 208);
        this.clearBackground();
        this.drawEffects();
        if (!this.animating) {
            return;
        }
        this.drawHeading(1);
        this.graphics.drawImage(this.menuImages[11], 176 - this.menuImages[11].getWidth(), 5, 0);
        // menuImages[12] is a column of 9-px labels; the 40x9 clip shows the one for table
        // cursorIndex.
        this.graphics.setClip(121, 11, 40, 9);
        this.graphics.drawImage(this.menuImages[12], 121, 11 - 9 * this.cursorIndex, 0);
        this.graphics.setClip(0, 0, 176, 208);
        // Arrows appear only when another table exists on that side; tables run 0..3.
        if (this.cursorIndex > 0) {
            this.graphics.drawImage(this.menuImages[13], 109, 12, 0);
        }
        if (this.cursorIndex < 3) {
            this.drawManipulated(this.menuImages[13], 159, 12, 1);
        }
        for (int i = 0; i < 6; ++i) {
            this.drawPanel(11, 42 + this.rowSpacing * i);
            this.drawNumber(i + 1, 18, 42 + this.rowSpacing * i + 5);
        }
        this.graphics.setColor(16777215);
        for (int j = 0; j < 6; ++j) {
            // The selectedSlot row is drawn afterwards, so selectedSlot must be a valid index into
            // the row.
            if (j != this.selectedSlot) {
                this.graphics.drawString(this.highScoreNames[this.cursorIndex][j], 45, 45 + this.rowSpacing * j, 0);
                this.drawNumberAligned(this.highScores[this.cursorIndex][j], 156, 45 + this.rowSpacing * j + this.fontHeight - 8, true);
            }
        }
        if (entering) {
            // Blinks: the row is visible for 8 of every 16 frames.
            if ((this.blinkCounter & 0xF) < 8) {
                this.graphics.drawString("Enter your name", 45, 45 + this.rowSpacing * this.selectedSlot, 0);
                this.drawNumberAligned(this.highScores[this.cursorIndex][this.selectedSlot], 156, 45 + this.rowSpacing * this.selectedSlot + this.fontHeight - 8, true);
            }
        }
        else {
            this.graphics.drawString(this.highScoreNames[this.cursorIndex][this.selectedSlot], 45, 45 + this.rowSpacing * this.selectedSlot, 0);
            this.drawNumberAligned(this.highScores[this.cursorIndex][this.selectedSlot], 156, 45 + this.rowSpacing * this.selectedSlot + this.fontHeight - 8, true);
        }
    }

    /**
     * screenState selects the screen. Any non-zero transitionType draws a transition on top of
     * whichever screen is shown.
     */
    private void drawCurrentScreen() {
        switch (this.screenState) {
            case 0: {
                if (this.splashImage != null && this.splashTicks != 0) {
                    if (this.splashIndex == 2) {
                        this.graphics.setColor(0);
                    }
                    else {
                        this.graphics.setColor(16777215);
                    }
                    this.graphics.fillRect(0, 0, 176, 208);
                    // Subtraction binds before >>, so this centres the image at (176 - width) / 2.
                    this.graphics.drawImage(this.splashImage, 176 - this.splashImage.getWidth() >> 1, 208 - this.splashImage.getHeight() >> 1, 0);
                    break;
                }
                break;
            }
            case 1: {
                if (this.menuImages[0] != null) {
                    this.renderTitle();
                    break;
                }
                break;
            }
            case 8: {
                this.drawStory(false, "Copyright: \nSample Studio Inc.\n\nProgram\uff1aAlex Doe\nDesign\uff1aSam Roe\nGraphics\uff1aKim Poe");
                this.drawBottomButtons(0, 1);
                break;
            }
            case 3:
            case 12: {
                // Layers are drawn back to front, so reordering the drawPool calls changes what
                // covers what. The graphics state is restored before the buttons are drawn.
                final int[] savedState = this.saveGraphicsState();
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 176, 208);
                this.drawScrollingMap();
                this.drawPool(10);
                this.drawPool(9);
                this.drawParticles(1);
                this.drawHud();
                this.drawPool(1);
                if (this.screenState == 12) {
                    this.drawBeams();
                }
                this.drawPool(6);
                this.drawPool(3);
                this.drawPool(8);
                this.drawPool(2);
                this.drawLasers();
                this.drawPlayer();
                this.drawPool(5);
                this.drawPool(4);
                this.drawParticles(0);
                this.restoreGraphicsState(savedState);
                if (this.screenState == 3 && this.stageTicks <= 12) {
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.setColor(0);
                    // Bars close in from top and bottom. stageTicks 12 gives 0 px, 6 gives 52 px,
                    // and 0 gives 104 px, half of 208, so the screen is fully black.
                    final int fade = (12 - this.stageTicks) * 104 / 12;
                    this.graphics.fillRect(0, 0, 176, fade);
                    this.graphics.fillRect(0, 208 - fade, 176, fade);
                }
                this.drawBottomButtons(0, -1);
                break;
            }
            case STATE_DIALOG: {
                this.drawScrollingMap();
                this.drawPool(10);
                this.drawHud();
                this.drawPool(1);
                // stackDepth > 0 guards against reading stateStack[-1]. Beams show only while the last
                // buffered entry is 12.
                if (this.stackDepth > 0 && this.stateStack[this.stackDepth - 1] == 12) {
                    this.drawBeams();
                }
                this.drawPlayer();
                this.drawDialog();
                this.drawBottomButtons(0, 1);
                break;
            }
            case 2: {
                this.renderMainMenu();
                this.drawBottomButtons(0, 1);
                break;
            }
            case STATE_PAUSE_MENU: {
                this.renderOptionMenu();
                this.drawBottomButtons(0, 1);
                break;
            }
            case 9: {
                this.drawStory(true, "Story:\nIt's 1 thound years after the Allien attack. During these years againist alliens, Magic-Wing hero learned how to fly in the air and many wonderful magic. Some day, Magic-Wing hero was flying in the air, then he felt in the saint hill,So he fly down to find problem.\n\nGuide:\nThere are 4 stages in this game. Auto fire (stop when charging power). Player can get shields during the game and he can only bear 1 hit without shields.\n\nControl:\nLeft soft key:Game Menu\nD-pad:move\nNum 1/3:charge power on/off\nNum 7/9 Magic power up/down\nNum 5:Power release\nkey #/*:teleport(item required)");
                this.drawBottomButtons(0, 1);
                break;
            }
            case 13: {
                if (this.stateTicks <= 16) {
                    // stateTicks 0..16 maps to a bar height of 0..104; stateTicks 8 gives 52.
                    final int fade = 104 * this.stateTicks / 16;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 176, fade);
                    this.graphics.fillRect(0, 208 - fade, 176, fade);
                    break;
                }
                break;
            }
            case 16: {
                this.drawEndingScreen(false);
                this.drawBottomButtons(0, -1);
                break;
            }
            case 14: {
                this.drawEndingScreen(true);
                this.drawBottomButtons(0, -1);
                break;
            }
            case 22: {
                this.drawPowerGrid();
                break;
            }
            case 63: {
                this.drawStageSelect();
                this.drawBottomButtons(0, 1);
                break;
            }
            case 62: {
                this.drawStageSelect();
                this.drawBottomButtons(0, 1);
                break;
            }
            case 65: {
                this.drawNameEntry(true);
                this.drawBottomButtons(0, 1);
                break;
            }
            case 64: {
                this.drawNameEntry(false);
                this.drawBottomButtons(0, 1);
                break;
            }
            case 20: {
                this.drawMenu(true);
                this.drawBottomButtons(0, 1);
                break;
            }
            case 19: {
                this.drawMenu(false);
                this.drawBottomButtons(0, 1);
                break;
            }
        }
        if (this.transitionType != 0) {
            this.drawTransition();
        }
    }

    private void drawStory(final boolean story, final String text) {
        this.clearBackground();
        this.drawEffects();
        if (this.animating) {
            this.drawHeading(story ? 3 : 4);
            this.drawButton(14, 36, 149, 160);
            this.graphics.setColor(63423);
            this.drawText(text, this.scrollLine, 20, 40, 140, 150);
            this.drawProgressBar();
        }
    }

    public final void keyPressed(final int lastKey) {
        this.lastKey = lastKey;
        // -1..-4 are FullCanvas arrow codes and 50/56/52/54 are keypad 2/8/4/6. keys holds up,
        // down, left and right, in that order.
        switch (this.lastKey) {
            case -1:
            case 50: {
                this.keys[0] = true;
                break;
            }
            case -2:
            case 56: {
                this.keys[1] = true;
                break;
            }
            case -3:
            case 52: {
                this.keys[2] = true;
                break;
            }
            case -4:
            case 54: {
                this.keys[3] = true;
                break;
            }
            // Keypad 1 and 3 toggle charging, only in states 3 and 12. Switching it on requires
            // fireLatched to be clear and controlsActive set.
            case 49:
            case 51: {
                if (this.state != 3) {
                    if (this.state != 12) {
                        break;
                    }
                }
                if (this.charging) {
                    this.charging = false;
                    break;
                }
                if (!this.fireLatched && this.controlsActive) {
                    this.charging = true;
                    break;
                }
                break;
            }
        }
        this.keyCode = lastKey;
    }

    public final void keyReleased(final int releasedKey) {
        switch (releasedKey) {
            case -1:
            case 50: {
                this.keys[0] = false;
                break;
            }
            case -2:
            case 56: {
                this.keys[1] = false;
                break;
            }
            case -3:
            case 52: {
                this.keys[2] = false;
                // Releasing left or right also resets sideHoldTicks.
                this.sideHoldTicks = 0;
                break;
            }
            case -4:
            case 54: {
                this.keys[3] = false;
                this.sideHoldTicks = 0;
                break;
            }
        }
        // Set on every key release, whichever key it was.
        this.keyWasReleased = true;
    }

    /**
     * hudImages[19] is a strip of 8x8 cells with digit d at x = 8*d. Each digit is drawn shifted left
     * by its cell and clipped to a single cell. Example: the '4' in 42 is drawn at x - 32. -1
     * shows the cell at x 80. Other negative values are not supported, since '-' yields a negative
     * cell.
     */
    private void drawNumber(final int value, final int x, final int y) {
        if (value == -1) {
            this.graphics.setClip(x, y, 8, 8);
            this.graphics.drawImage(this.hudImages[19], x - 80, y, 0);
            this.graphics.setClip(0, 0, 176, 208);
            return;
        }
        final String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); ++i) {
            final int digit = digits.charAt(i) - '0';
            this.graphics.setClip(x + i * 8, y, 8, 8);
            this.graphics.drawImage(this.hudImages[19], x + (i - digit) * 8, y, 0);
        }
        this.graphics.setClip(0, 0, 176, 208);
    }

    private void drawNumberAligned(final int value, int x, final int y, final boolean rightAligned) {
        final String digits = Integer.toString(value);
        if (rightAligned) {
            // Treats x as the right edge, 8 px per digit.
            x -= 8 * digits.length();
        }
        this.drawNumber(value, x, y);
    }

    private void addScore(int value) {
        // Caps the value at 8 digits.
        if (value > 99999999) {
            value = 99999999;
        }
        // Every 80000 points adds one to the counter
        if (value > this.score && this.score / 80000 < value / 80000) {
            ++this.lives;
        }
        this.score = value;
    }

    private void addBonus(final int points) {
        // Adds points plus 100 per difficulty level. Example: difficulty 2 and points 50 add 250.
        this.addScore(this.score + points + 100 * this.difficulty);
    }

    private void drawHealthBar() {
        int health = 0;
        switch (stageTypes[stageIndex]) {
            case -1:
                // Stage type -1 has no health bar.
                return;
            case 0:
                health = bossSprite.frameCount;
                break;
            case 1:
                // Boss states not listed leave health at 0, drawing an empty bar.
                switch (bossState) {
                    case 0:
                        health = bossSprite.frameCount;
                        break;
                    case 2:
                        health = sprites[7][8].frameCount;
                        break;
                }
                break;
            case 2:
                switch (bossState) {
                    case 0:
                        health = sprites[7][1].frameCount;
                        break;
                    case 4:
                        health = sprites[7][10].frameCount;
                        break;
                }
                break;
        }

        // Scales health to 0..65 px; 30 of 60 gives 32. bossMaxHealth must not be zero.
        health = 65 * health / bossMaxHealth;
        graphics.setColor(16754690);
        graphics.drawRect(54, 3, 66, 2);
        graphics.setColor(2171169);
        graphics.fillRect(55, 4, 65, 1);
        graphics.setColor(4784124);
        graphics.fillRect(55, 4, health, 1);
    }

    private void drawHud() {
        graphics.drawImage(hudImages[0], 2, 5, 0);
        drawNumber(-1, 24, 6);
        drawNumber(lives - 1, 34, 6);
        graphics.drawImage(hudImages[1], 176 - hudImages[1].getWidth(), 7, 0);
        drawNumberAligned(score, 172, 6, true);
        graphics.drawImage(hudImages[2], 2, 187, 0);
        if (magicPoints > 0) {
            // Clip width equals magicPoints, revealing that many pixels of hudImages[4].
            graphics.setClip(36, 193, 20 * magicPoints / 20, 4);
            graphics.drawImage(hudImages[4], 36, 193, 0);
            // Each clipped draw restores the full 176x208 clip for the draws after it.
            graphics.setClip(0, 0, 176, 208);
        }

        if (magicLevel > 0) {
            graphics.setColor(850651);
            // Dashes are 7 px apart; the marker x equals the start of dash chosenMagic − 1.
            for (int i = 0; i < magicLevel; ++i) {
                graphics.drawLine(33 + 7 * i, 202, 38 + 7 * i, 202);
            }
            graphics.drawImage(hudImages[6], 26 + 7 * chosenMagic, 204, 0);

            graphics.drawImage(hudImages[7], 57, 185, 0);
            graphics.setClip(94, 189, 12, 12);
            // hudImages[8] is a strip of 12 px frames; the 12x12 clip shows frame chosenMagic − 1.
            graphics.drawImage(hudImages[8], 106 - 12 * chosenMagic, 189, 0);
            graphics.setClip(0, 0, 176, 208);
        }
        if (charging) {
            drawPortrait();
        }
        if (state == 12) {
            drawHealthBar();
        }
        if (powerUps[1]) {
            graphics.drawImage(hudImages[5], 21, 180, 0);
            drawNumber(-1, 35, 181);
            drawNumber(2, 42, 181);
        }
        // While actionTimer is positive, the banner shows on three of every four counts.
        if (actionTimer > 0 && (actionTimer & 3) < 3) {
            graphics.setClip(61, 184, 115, 13);
            // hudImages[12] holds 115 px frames; attackType picks one through the clip.
            graphics.drawImage(hudImages[12], 61 - attackType * 115, 184, 0);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    private void drawPortrait() {
        graphics.setClip(2, 162 + 1, 28, 40);
        // hudImages[3] holds 28 px frames picked by portraitFrame.
        graphics.drawImage(hudImages[3], 2 - portraitFrame * 28, 162 + 1, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawBottomButtons(int left, int right) {
        graphics.setClip(0, 0, 176, 208);
        // 0 draws hudImages[9], 1 draws hudImages[10], any other value leaves that corner empty; both
        // sit 2 px in from the bottom corners.
        if (left == 0) {
            graphics.drawImage(hudImages[9], 2, 208 - hudImages[9].getHeight() - 2, 0);
        } else if (left == 1) {
            graphics.drawImage(hudImages[10], 2, 208 - hudImages[10].getHeight() - 2, 0);
        }

        if (right == 1) {
            graphics.drawImage(hudImages[10], 176 - hudImages[10].getWidth() - 2, 208 - hudImages[10].getHeight() - 2, 0);
        } else if (right == 0) {
            graphics.drawImage(hudImages[9], 176 - hudImages[9].getWidth() - 2, 208 - hudImages[9].getHeight() - 2, 0);
        }
    }

    public final void paint(Graphics target) {
        graphics = target;
        if (state == 3) {
            // mapDirectGraphics is refreshed from mapGraphics only while state is 3.
            mapDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (loadingShown) {
            drawLoadingScreen();
        } else {
            drawCurrentScreen();
        }
        // graphics and directGraphics are valid only during paint; the drawing helpers that use
        // them must not run outside it.
        directGraphics = null;
        graphics = null;
    }

    private void drawMenu(boolean extended) {
        clearBackground();
        drawEffects();
        if (animating) {
            drawHeading(2);
            // The third row, showing difficulty, appears only in extended mode.
            for (int item = 0; item < (extended ? 3 : 2); ++item) {
                graphics.setColor(11609931);
                if (item == cursorIndex) {
                    graphics.setColor(16761145);
                }
                drawAlignedString((new StringBuffer()).append(optionLabels[item]).append(":").toString(), 88, 40 + 20 * item, 2);
                // Each row picks its value label from soundOn, effectsLevel or difficulty;
                // optionValues[item] must cover those indices.
                int valueIndex = 0;
                switch (item) {
                    case 0:
                        valueIndex = soundOn ? 1 : 0;
                        break;
                    case 1:
                        valueIndex = effectsLevel;
                        break;
                    case 2:
                        valueIndex = difficulty;
                        break;
                }

                graphics.drawString(optionValues[item][valueIndex], 98, 40 + 20 * item, 0);
            }
        }
    }

    private final void loadSpriteTypes(InputStream in) throws Exception {
        enemyTypeBase = 5;
        short typeCount;
        // typeCount sizes every per-type array and must cover clippedFrameCount plus the three extra
        // counts read later.
        framePixels = new short[typeCount = readShort(in)][];
        frameWidths = new short[typeCount];
        frameHeights = new short[typeCount];
        stripWidths = new short[typeCount];
        animatedTypes = new boolean[typeCount];
        clippedFrameCount = readShort(in);
        frameClips = new int[clippedFrameCount * 4];

        for (int index = 0; index < clippedFrameCount; ++index) {
            // Offsets are multiples of 16, so each type picks one 16-colour bank; nibble 0 is
            // transparent, leaving entries 1..15 of the bank.
            int paletteOffset = in.read() << 4;
            int altPaletteOffset;
            // 255 marks a type with one palette; any other value is a second bank and doubles the
            // row width.
            if ((altPaletteOffset = in.read()) == 255) {
                animatedTypes[index] = false;
            } else {
                animatedTypes[index] = true;
                altPaletteOffset <<= 4; //*16
            }

            short frameWidth = readShort(in);
            // Bounds are stored unsigned, 0..255.
            frameClips[index * 4 + 0] = in.read() & 0xff;
            frameClips[index * 4 + 1] = in.read() & 0xff;
            frameClips[index * 4 + 2] = in.read() & 0xff;
            frameClips[index * 4 + 3] = in.read() & 0xff;
            short width = readShort(in);
            short height = readShort(in);
            // stripWidths holds the row stride in pixels: width, doubled for two-palette types.
            // Width 10 gives stride 20.
            stripWidths[index] = (short) (width * (animatedTypes[index] ? 2 : 1));
            frameWidths[index] = frameWidth;
            frameHeights[index] = height;
            short[] pixels = new short[width * height * (animatedTypes[index] ? 2 : 1)];

            readPixelRows(in, pixels, paletteOffset, altPaletteOffset, (short) 0, nibblePalette, width, height, animatedTypes[index]);
            framePixels[index] = pixels;
        }
        int[] extraCounts = new int[3];
        for (int group = 0; group < 3; ++group) {
            extraCounts[group] = readShort(in);
        }

        // Extra types follow the clippedFrameCount main types in the same arrays.
        int slot = clippedFrameCount;
        for (int group = 0; group < 3; ++group) {
            for (int n = 0; n < extraCounts[group]; ++n) {
                int paletteOffset = in.read() << 4;
                short frameWidth = readShort(in);
                short width = readShort(in);
                short height = readShort(in);
                stripWidths[slot] = width;
                frameWidths[slot] = frameWidth;
                frameHeights[slot] = height;
                short[] pixels = new short[width * height];

                readPixelRows(in, pixels, paletteOffset, 0, (short) 0, nibblePalette,
                          width, height, false);
                framePixels[slot] = pixels;
                ++slot;
            }
        }

        // Group boundaries: group 0 spans [clippedFrameCount, shotTypeBase), group 1 [shotTypeBase, pelletTypeBase),
        // group 2 starts at pelletTypeBase. Counts 10, 3 and 4 give shotTypeBase 13 and pelletTypeBase 17.
        shotTypeBase = clippedFrameCount + extraCounts[0];
        pelletTypeBase = shotTypeBase + extraCounts[1];
    }

    private final void loadSpriteSet(int set, InputStream in) {
        try {
            short count = readShort(in); // number of sprites

            bankPixels[set] = new short[count][]; //sprites
            bankFrameWidths[set] = new short[count];
            bankFrameHeights[set] = new short[count]; //height
            bankStripWidths[set] = new short[count];
            bankFrameClips[set] = new int[count * 4];
            int doubled;
            short[] pixels;
            int frame;

            for (frame = 0; frame < count; ++frame) {
                int paletteOffset = (in.read() & 0xFF) << 4; //*16

                int altPaletteOffset;
                if ((altPaletteOffset = in.read()) == 255) {
                    doubled = 0;
                } else {
                    doubled = 1;
                    altPaletteOffset <<= 4; //*16
                }

                int frameWidth = in.read() & 0xff;
                // The byte cast keeps these signed, so values 128..255 become -128..-1, unlike the
                // unsigned frameClips in loadSpriteTypes.
                bankFrameClips[set][frame * 4 + 0] = (byte) (in.read() & 0xff);

                bankFrameClips[set][frame * 4 + 1] = (byte) (in.read() & 0xff);
                bankFrameClips[set][frame * 4 + 2] = (byte) (in.read() & 0xff);
                bankFrameClips[set][frame * 4 + 3] = (byte) (in.read() & 0xff);
                // Width and height are single bytes here, where loadSpriteTypes reads them as
                // shorts.
                int width = in.read() & 0xff;
                int height = in.read() & 0xff;

                bankStripWidths[set][frame] = (short) (width * (doubled != 0 ? 2 : 1));

                // frameWidth and height are also narrowed through byte, so values above 127 are stored
                // negative.
                bankFrameWidths[set][frame] = (byte) frameWidth;
                bankFrameHeights[set][frame] = (byte) height;
                pixels = new short[width * height * (doubled != 0 ? 2 : 1)];

                byte transparent = 0;
                readPixelRows(in, pixels, paletteOffset, altPaletteOffset, transparent, nibblePalette, width,
                          height, doubled != 0);
                bankPixels[set][frame] = pixels;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Expands 4-bit packed pixels into colours; in doubled mode each row is followed by a copy using the second palette.
    private static void readPixelRows(InputStream in, short[] pixels, int paletteOffset, int altPaletteOffset, short transparent, short[] colors, int width, int height, boolean doubled) throws IOException {
        int col;
        int packed;
        int low;
        int high;
        if (doubled) {
            for (int row = 0; row < height; ++row) {
                // Each output row is 2 × width wide, left half from the first bank, right half
                // from the second. Width 4: row 1 starts at 8, column 2 lands at 10 and its copy
                // at 14.
                for (col = 0; col < width; col += 2) {
                    packed = in.read() & 255;
                    // Nibble 0 is transparent in both copies.
                    if ((low = packed & 15) != 0) {
                        pixels[row * width * 2 + col] = colors[paletteOffset + low];
                        pixels[row * width * 2 + col + width] = colors[altPaletteOffset + low];
                    } else {
                        pixels[row * width * 2 + col] = transparent;
                        pixels[row * width * 2 + col + width] = transparent;
                    }

                    if ((high = packed >> 4 & 15) != 0) {
                        pixels[row * width * 2 + col + 1] = colors[paletteOffset + high];
                        pixels[row * width * 2 + col + 1 + width] = colors[altPaletteOffset + high];
                    } else {
                        pixels[row * width * 2 + col + 1] = transparent;
                        pixels[row * width * 2 + col + 1 + width] = transparent;
                    }
                }
            }
        } else {
            // Single-palette data is one continuous run, two pixels per byte with the low nibble
            // first; pixels.length must be even or the last write overruns.
            for (col = 0; col < pixels.length; col += 2) {
                if ((low = (packed = in.read() & 255) & 15) != 0) {
                    pixels[col] = colors[paletteOffset + low];
                } else {
                    pixels[col] = transparent;
                }

                if ((high = packed >> 4 & 15) != 0) {
                    pixels[col + 1] = colors[paletteOffset + high];
                } else {
                    pixels[col + 1] = transparent;
                }
            }
        }
    }

    private static void decodeRowPixels(byte[] packedRow, short[] pixels, int paletteOffset, short transparent,
                                        short[] colors) throws IOException {
        // Row colours always come from 512 entries past the given offset.
        paletteOffset += 8 * 64;

        for (int i = 0; i < 256; i += 2) {
            int low;
            if ((low = packedRow[i >> 1] & 255 & 15) != 0) {
                pixels[i] = colors[paletteOffset + low];
            } else {
                pixels[i] = transparent;
            }

            int high;
            if ((high = packedRow[i >> 1] >> 4 & 15) != 0) {
                pixels[i + 1] = colors[paletteOffset + high];
            } else {
                pixels[i + 1] = transparent;
            }
        }
    }

    private final void loadTiles(InputStream in, byte[] paletteIndices) throws Exception {
        // The old table is released before the new one is allocated, so both are never held at
        // once.
        tilePixels = null;
        Thread.sleep(20L);
        tilePixels = new short[130][];

        for (int row = 0; row < 130; ++row) {
            short[] pixels = new short[256];
            // Only the first 128 bytes are filled; each holds two 4-bit pixels, giving the 256
            // pixels of a row.
            byte[] packedRow = new byte[256];

            for (int i = 0; i < 128; ++i) {
                packedRow[i] = (byte) in.read();
            }

            // Rows with a negative palette index are read but not decoded, leaving a null entry in
            // tilePixels.
            if (paletteIndices[row] >= 0) {
                // The index is shifted to a 16-entry bank and masked to 0..240, so with the 512
                // added in decodeRowPixels, row colours come from entries 513..767 of
                // nibblePalette. Transparent pixels take the 12-bit colour packed from backgroundColor.
                decodeRowPixels(packedRow, pixels, ((paletteIndices[row] << 4) & 255),
                    (short) (packColor444(backgroundColor) & 0xFFF), nibblePalette);
                tilePixels[row] = pixels;
            }
        }
    }

    public final void run() {
        state = 0;
        gameRunning = true;

        try {
            while (gameRunning) {
                long frameStart = System.currentTimeMillis();
                // screenState holds the state from before this frame's updateState call.
                screenState = state;
                blinkCounter++;
                updateState();
                repaint();
                // serviceRepaints blocks until paint has run, so each frame is fully drawn before
                // the wait starts.
                serviceRepaints();

                // Busy-waits until 70 ms have passed since the frame began, capping the loop at
                // about 14 frames a second; a frame that takes longer is followed by the next one
                // at once.
                while (System.currentTimeMillis() - frameStart < 70L) {
                    ;
                }
            }

            // Reached only when gameRunning is cleared; an exception leaves through the catch without
            // calling exitApp.
            CApp.exitApp();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Steps the loading progress up to the given percentage, repainting after each step.
    private final void advanceLoading(int target) {
        // A target at or below the current progress does nothing; progress never moves backwards.
        while (loadingPercent < target) {
            ++loadingPercent;
            // loadingShown makes paint draw the loading screen; each percent is painted before the next.
            loadingShown = true;
            repaint();
            serviceRepaints();
        }

        // Only an exact 100 ends the loading display and resets progress for the next load.
        if (loadingPercent == 100) {
            loadingPercent = 0;
            loadingShown = false;
        }

    }

    private final void drawLoadingScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);

        graphics.setColor(16777215);
        graphics.drawRoundRect(36, 99, 104, 6, 5, 5);
        // Progress 0..100 maps directly to bar pixels, which fit inside the 104-wide outline
        // starting 2 px in.
        int barWidth = loadingPercent * 100 / 100;
        graphics.setColor(16711680);
        graphics.fillRect(38, 101, barWidth, 4);
        graphics.setColor(16777215);
        drawAlignedString((new StringBuffer()).append("loading..").append(loadingPercent).append("%").toString(), 88, 109,
            1);
    }

    // Reduces a 24-bit RGB colour to 4 bits per channel.
    private static short packColor444(int color) {
        // Example: 0xFF336699 packs to 0x369; alpha bits are dropped.
        return (short) (((color & 0xf00000) >> 12) | ((color & 0xf000) >> 8)
            | ((color & 0xf0) >> 4) | ((color & 0xf000) >> 16));
    }

    private final void loadResources() {
        try {
            int set;
            for (set = 0; set < 4; ++set) {
                System.gc();
                InputStream in = getClass().getResourceAsStream((new StringBuffer()).append("/s").append(set).toString());
                // Alpha is forced to opaque; the colour is kept in both backgroundColors and backgroundColor.
                backgroundColors[set] = backgroundColor = (readInt(in))
                    | 0xFF000000;
                angles[set] = readShort(in);
                overlayColumnCounts[set] = readShort(in);
                overlayRowCounts[set] = readShort(in);
                int width = overlayColumnCounts[set];
                stageOverlayTiles[set] = new byte[width * overlayRowCounts[set]];
                stageOverlayManipulations[set] = new short[width * overlayRowCounts[set]];

                int row;
                int col;
                int packed;
                // Two passes over the grid: first one tile index byte per cell, then one byte per
                // cell whose low nibble picks a manipulation and whose high nibble is recorded
                // against that tile index.
                for (row = 0; row < overlayRowCounts[set]; ++row) {
                    for (col = 0; col < overlayColumnCounts[set]; ++col) {
                        stageOverlayTiles[set][row * width + col] = (byte) in
                            .read();
                    }
                }

                for (row = 0; row < overlayRowCounts[set]; ++row) {
                    for (col = 0; col < overlayColumnCounts[set]; ++col) {
                        packed = in.read();
                        stageOverlayManipulations[set][row * width + col] = (short) manipulations[packed & 15];
                        // tileBanks[set] is indexed by the unsigned tile byte, so it needs 256
                        // entries; when a tile index repeats, the last cell's nibble wins.
                        tileBanks[set][stageOverlayTiles[set][row * width + col] & 255] = (byte) (packed >> 4 & 15);
                    }
                }

                mapColumnCounts[set] = readShort(in);
                mapRowCounts[set] = readShort(in);
                int columns = mapColumnCounts[set];
                stageBaseTiles[set] = new byte[columns * mapRowCounts[set]];
                stageBaseManipulations[set] = new short[columns * mapRowCounts[set]];

                for (row = 0; row < mapRowCounts[set]; ++row) {
                    for (col = 0; col < mapColumnCounts[set]; ++col) {
                        stageBaseTiles[set][row * columns + col] = (byte) in.read();
                    }
                }

                // Same layout as the first grid, writing into the same tileBanks table.
                for (row = 0; row < mapRowCounts[set]; ++row) {
                    for (col = 0; col < mapColumnCounts[set]; ++col) {
                        packed = in.read();
                        stageBaseManipulations[set][row * columns + col] = (short) manipulations[packed & 15];
                        tileBanks[set][stageBaseTiles[set][row * columns + col] & 255] = (byte) (packed >> 4 & 15);
                    }
                }

                int scriptLength = readShort(in);
                stageScripts[set] = new char[scriptLength];

                for (int i = 0; i < scriptLength; ++i) {
                    stageScripts[set][i] = (char) readShort(in);
                }

                in.close();
                // Progress after each set: 71, 77, 83, 89.
                this.advanceLoading(71 + set * 6);
            }

            for (set = 0; set < 3; ++set) {
                // With progress already at least 89, this step does not move the bar; only the 90
                // + set steps do.
                this.advanceLoading(80 + set);
                InputStream in = getClass().getResourceAsStream((new StringBuffer()).append("/b").append(set).toString());
                this.advanceLoading(90 + set);

                loadSpriteSet(set, in);

                in.close();
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawLasers() {
        for (int index = 0; index < poolCounts[11]; ++index) {
            Sprite sprite;
            int flags;
            int style;
            // Register 5 below 8 gives the plain styles 0 and 1; 8 and above give the beam styles
            // 2 and 3. Bit 0 picks within each pair.
            if (((flags = (sprite = sprites[11][index]).getRegister(5)) < 8)) {
                style = flags & 1;
            } else {
                style = 2 + (flags & 1);
            }

            // The laserWidths entry is passed as the marker size.
            drawIndicator(sprite.posX, sprite.posY, sprite.getRegister(0), laserWidths[sprite.getRegister(6)],
                style);
        }
    }

    // Draws a round marker; styles above 1 add a beam towards the screen edge (0 up, 4 right, 8 down, 12 left).
    private void drawIndicator(int x, int y, int direction, int size, int style) {
        switch (direction) {
            case 0:
                if (style <= 1) {
                    if (style == 0) {
                        // Style 0 halves the marker size.
                        size >>= 1;
                    }

                    graphics.setColor(16449535);
                    graphics.fillArc(x - (size >> 1), y - size, size, size, 0,
                        359);
                } else {
                    graphics.setColor(23039);
                    graphics.fillArc(x - (size >> 1), y - size, size, size, 0,
                        359);
                    // Three nested layers, each narrower: beam insets of style − 1, 2 and 3 px per
                    // side. Size 12, style 2 gives beams 10, 8 and 6 px wide; with style 3 the
                    // outer and middle beams coincide.
                    graphics.fillRect(x - (size >> 1) + (style - 1), 0,
                        size - ((style - 1) << 1), y - (size >> 1));
                    graphics.setColor(65535);
                    graphics.fillArc(x - (size >> 1) + 1, y - size, size - 2,
                        size - 2, 0, 359);
                    graphics.fillRect(x - (size >> 1) + 2, 0, size - 4, y - (size >> 1));
                    graphics.setColor(16449535);
                    graphics.fillArc(x - (size >> 1) + 2, y - size, size - 4,
                        size - 4, 0, 359);
                    graphics.fillRect(x - (size >> 1) + 3, 0, size - 6, y - (size >> 1));
                }

                return;
            case 4:
                if (style <= 1) {
                    if (style == 0) {
                        size >>= 1;
                    }

                    graphics.setColor(16449535);
                    graphics.fillArc(x, y - (size >> 1), size, size, 0, 359);
                } else {
                    graphics.setColor(23039);
                    graphics.fillArc(x, y - (size >> 1), size, size, 0, 359);
                    graphics.fillRect(x + (size >> 1), y - (size >> 1) + (style - 1),
                        176 - x, size - ((style - 1) << 1));
                    graphics.setColor(65535);
                    graphics.fillArc(x + 1, y - (size >> 1) + 1, size - 2,
                        size - 2, 0, 359);
                    graphics.fillRect(x + (size >> 1), y - (size >> 1) + 2, 176 - x,
                        size - 4);
                    graphics.setColor(16449535);
                    graphics.fillArc(x + 2, y - (size >> 1) + 2, size - 4,
                        size - 4, 0, 359);
                    graphics.fillRect(x + (size >> 1), y - (size >> 1) + 3, 176 - x,
                        size - 6);
                }

                return;
            case 8:
                if (style <= 1) {
                    if (style == 0) {
                        size >>= 1;
                    }

                    graphics.setColor(16449535);
                    graphics.fillArc(x - (size >> 1), y, size, size, 0, 359);
                } else {
                    graphics.setColor(23039);
                    graphics.fillArc(x - (size >> 1), y, size, size, 0, 359);
                    // The beam runs from below the disc to the bottom edge at 208.
                    graphics.fillRect(x - (size >> 1) + (style - 1),
                        0 + y + (size >> 1), size - ((style - 1) << 1),
                        208 - y - (size >> 1));
                    graphics.setColor(65535);
                    graphics.fillArc(x - (size >> 1) + 1, y, size - 2,
                        size - 2, 0, 359);
                    graphics.fillRect(x - (size >> 1) + 2, 0 + y + (size >> 1), size - 4,
                        208 - y - (size >> 1));
                    graphics.setColor(16449535);
                    graphics.fillArc(x - (size >> 1) + 2, y, size - 4, size - 4,
                        0, 359);
                    graphics.fillRect(x - (size >> 1) + 3, 0 + y + (size >> 1), size - 6,
                        208 - y - (size >> 1));
                }

                return;
            case 12:
                if (style <= 1) {
                    if (style == 0) {
                        size >>= 1;
                    }

                    graphics.setColor(16449535);
                    graphics.fillArc(x - size, y - (size >> 1), size, size, 0, 359);
                } else {
                    graphics.setColor(23039);
                    graphics.fillArc(x - size, y - (size >> 1), size, size, 0, 359);
                    // The beam runs from the left edge to the disc.
                    graphics.fillRect(0, y - (size >> 1) + (style - 1), x - (size >> 1),
                        size - ((style - 1) << 1));
                    graphics.setColor(65535);
                    graphics.fillArc(x - size, y - (size >> 1) + 1, size - 2,
                        size - 2, 0, 359);
                    graphics.fillRect(0, y - (size >> 1) + 2, x - (size >> 1), size - 4);
                    graphics.setColor(16449535);
                    graphics.fillArc(x - size, y - (size >> 1) + 2, size - 4,
                        size - 4, 0, 359);
                    graphics.fillRect(0, y - (size >> 1) + 3, x - (size >> 1), size - 6);
                }

                return;
            // Any direction other than 0, 4, 8 or 12 draws nothing.
            default:
        }
    }

    private void spawnParticle() {
        if (particleCount < 5) {
            // At most 5 particles. Each keeps a fall speed in particleSpeed and a draw layer in
            // particleLayer.
            particleX[particleCount] = (randomByte() >> 1) + 60 - 50;
            particleY[particleCount] = -54;
            particleImage[particleCount] = randomByte() % 3;
            particleSpeed[particleCount] = (randomByte() >> 6) + 2;
            // In state 12 on stage type 2, every particle goes to layer 0.
            if (state == 12 && stageTypes[stageIndex] == 2) {
                particleLayer[particleCount] = 0;
            } else {
                particleLayer[particleCount] = randomByte() >> 7;
            }
            particleCount++;
        }
    }

    private void updateParticles() {
        for (int i = particleCount - 1; i >= 0; --i) {
            particleY[i] += particleSpeed[i];
            // A particle below the screen is replaced by the last one in the list
            if (particleY[i] > 208) {
                particleCount--;
                particleX[i] = particleX[particleCount];
                particleY[i] = particleY[particleCount];
                particleSpeed[i] = particleSpeed[particleCount];
                particleImage[i] = particleImage[particleCount];
                particleLayer[i] = particleLayer[particleCount];
            }
        }
    }

    private void drawParticles(int layer) {
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < particleCount; ++i) {
            if (particleLayer[i] == layer) {
                graphics.drawImage(hudImages[13 + particleImage[i]], particleX[i], particleY[i], 0);
            }
        }
    }

    private static void startHitFlash(Sprite sprite) {
        // Only animated types in the first half of their sequence move to the matching frame in
        // the second half; endHitFlash undoes the shift once register 2 exceeds register 5.
        if (animatedTypes[sprite.frameIndex] && sprite.getCurrentFrame() < sprite.frameSequence.length >> 1) {
            sprite.sequenceIndex += sprite.frameSequence.length >> 1;
            sprite.exchangeRegister(5, sprite.getRegister(2));
        }
    }

    private static void endHitFlash(Sprite sprite) {
        if (sprite.getRegister(2) > sprite.getRegister(5)) {
            sprite.sequenceIndex -= sprite.frameSequence.length >> 1;
        }
    }

    private void addEffect(Image image, int type, int duration, int x, int y, int targetX, int targetY) {
        // Effects past the tenth are dropped silently.
        if (effectCount >= MAX_EFFECTS) {
            return;
        }
        effectImages[effectCount] = image;
        effectType[effectCount] = type;
        this.effectTime[effectCount] = 0;
        this.effectDuration[effectCount] = duration;
        this.effectX[effectCount] = x;
        this.effectY[effectCount] = y;
        this.effectTargetX[effectCount] = targetX;
        this.effectTargetY[effectCount] = targetY;
        effectCount++;
    }

    private void setEffect(int index, int type, int duration, int x, int y, int targetX, int targetY) {
        // Only a live slot is restarted; its image is kept.
        if (index >= effectCount) {
            return;
        }
        effectType[index] = type;
        effectTime[index] = 0;
        effectDuration[index] = duration;
        effectX[index] = x;
        effectY[index] = y;
        effectTargetX[index] = targetX;
        effectTargetY[index] = targetY;
    }

    private void updateEffects() {
        for (int i = effectCount - 1; i >= 0; --i) {
            switch (effectType[i]) {
                case EFFECT_ANIM:
                    if (effectTime[i] < effectDuration[i]) {
                        int span = effectDuration[i] - effectTime[i];
                        // effectTargetX and effectTargetY hold the target x and y here. Each step covers
                        // the remaining distance divided by the remaining ticks, so the last step
                        // lands exactly on the target. Example: x -20 to 0 over 5 ticks gives -16,
                        // -12, -8, -4, 0.
                        effectX[i] += (effectTargetX[i] - effectX[i]) / span;
                        effectY[i] += (effectTargetY[i] - effectY[i]) / span;
                        ++effectTime[i];
                    }
                    break;
                case EFFECT_WIPE:
                case EFFECT_ZOOM:
                    if (effectTime[i] < effectDuration[i]) {
                        ++effectTime[i];
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void trimEffects(int count) {
        if (count >= effectCount) {
            return;
        }
        for (int i = count; i < effectCount; ++i) {
            // Released images are cleared so the dropped slots hold no references.
            effectImages[i] = null;
        }
        effectCount = count;
    }

    private void drawEffects() {
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < effectCount; ++i) {
            switch (effectType[i]) {
                case EFFECT_WIPE:
                    // The visible width grows linearly from 0 to the full image width over the
                    // duration.
                    graphics.setClip(effectX[i], effectY[i], effectImages[i].getWidth() * effectTime[i] / effectDuration[i], effectImages[i].getHeight());
                    break;
                case EFFECT_ZOOM:
                    // Scale is 8-bit fixed point, 0 to 256 over the effect. The clip shrinks
                    // toward the image centre. Example: width 40 at half time gives w 20, so the
                    // clip starts 10 px in and is 20 px wide; at the end the width is 0. Duration
                    // must be above zero.
                    int scale = (effectTime[i] << 8) / effectDuration[i];
                    int w = effectImages[i].getWidth() * scale >> 8;
                    int h = effectImages[i].getHeight() * scale >> 8;
                    graphics.setClip(effectX[i] + (w >> 1), effectY[i] + (h >> 1), effectImages[i].getWidth() - w, effectImages[i].getHeight() - h);
                    break;
                default:
            }
            graphics.drawImage(effectImages[i], effectX[i], effectY[i], 0);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    private void resetWaves() {
        for (int i = 0; i < 12; ++i) {
            this.waveHeights[i] = 0;
            this.waveSpeeds[i] = 12;
        }
    }

    private void updateWaves() {
        for (int i = 0; i < 12; ++i) {
            this.waveHeights[i] += this.waveSpeeds[i];
            // Each of the 12 columns bounces at the top (107) and bottom (0). It also turns when
            // falling below 40 and at random, which makes the levels jitter.
            if (this.waveHeights[i] >= 107 || waveHeights[i] < 0 || (waveHeights[i] <= 40 && waveSpeeds[i] < 0) || randomByte() < 20) {
                this.waveSpeeds[i] *= -1;
            }

        }
    }

    private void drawWaves() {
        for (int i = 0; i < 12; ++i) {
            // Column i is 7 px wide at x 9 + 7i and is revealed upward from y 186 by its level.
            // Columns 3 to 7 use the second image.
            graphics.setClip(9 + 7 * i, 186 - this.waveHeights[i], 7, this.waveHeights[i]);
            graphics.drawImage(this.menuImages[(i >= 3 && i <= 7 ? 1 : 0) + 9], 9 + 7 * i, 79, 0);
        }

        graphics.setClip(0, 0, 176, 208);
    }

    private void drawAlignedString(String text, int x, int y, int align) {
        int stringWidth = font.stringWidth(text);
        switch (align) {
            case 1:
                // Align 1 centres on x, align 2 right-aligns; anything else draws from x.
                x -= stringWidth >> 1;
                break;
            case 2:
                x -= stringWidth;
                break;
            default:
        }
        graphics.drawString(text, x, y, 0);
    }

    private void drawButton(int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w - 1, h - 1);
        graphics.setColor(57278);
        graphics.drawRect(x, y, w - 1, h - 1);
        // DirectGraphics takes ARGB: this is 0xFF00DFBE, the outline colour 57278 with full alpha.
        this.directGraphics.fillTriangle(x + w - 2, y + h - 1, x + w - 2, y + h - 1 - 7, x + w - 2 - 7, y + h - 1, -16719938);
    }

    private void addMagicPoints(int amount) {
        magicPoints += amount;
        // Every 20 points raise the level, up to 4; at the top the points stop at 19
        while (magicPoints >= 20) {
            // Example: points 15 at level 2 plus 30 gives 45, then 25 at level 3, then 5 at level
            // 4. chosenMagic always mirrors the level.
            if (magicLevel < 4) {
                magicPoints -= 20;
                chosenMagic = ++magicLevel;
                continue;
            }
            magicPoints = 19;
        }
    }

    private void startDialog(int dialog) {
        pushState(STATE_DIALOG);
        dialogNumber = dialog;
        dialogLine = 0;
        scrollLine = 0;
        dialogState = 0;
        // Start fully off screen; updateDialog counts this down to 0 to slide the banner in.
        dialogSlide = 12;
    }

    private void updateDialog() {
        switch (dialogState) {
            case 0:
                if (--dialogSlide == 0) {
                    dialogState = 1;
                }
                break;
            case 1:
                // -6 is FullCanvas.KEY_SOFTKEY1; it opens the pause menu over the dialog.
                if (keyCode == -6) {
                    stopMusic();
                    cursorIndex = 0;
                    trimEffects(0);
                    stateTicks = 0;
                    pushState(STATE_PAUSE_MENU);
                } else if (keyCode != 0) {
                    // Any other key adds dialogPageLines to scrollLine. The page turns once scrollLine
                    // reaches lineCount; on the last line the index stays on it and the banner
                    // slides out.
                    scrollLine += dialogPageLines;
                    if (scrollLine >= lineCount) {
                        if (++dialogLine >= dialogLines[dialogNumber].length) {
                            dialogLine--;
                            dialogState = 2;
                        }
                        scrollLine = 0;
                    }
                }
                break;
            case 2:
                if (++dialogSlide == 12) {
                    popState();
                    // Only dialog 0 is followed by a fade and a 5-tick wait.
                    if (dialogNumber == 0) {
                        startFadeIn();
                        startTimedWait(FADE_WAIT_TICKS);
                    }
                }
                break;
        }
    }

    private void drawDialog() {
        // dialogSlide doubles as the slide counter: 12 puts the banner top at 203, below the screen,
        // and 0 at 107.
        drawBanner(0, 107 + (dialogSlide << 3));
        if (dialogState == 1) {
            // dialogTable rows hold pairs (portrait image, side). Side 0 draws the portrait at the
            // left edge, any other value at the right edge. Its bottom rests on the banner top at
            // 107.
            int x = dialogTable[dialogNumber][(dialogLine << 1) + 1] == 0 ? 0 : 176 - dialogImages[dialogTable[dialogNumber][dialogLine << 1]].getWidth();
            graphics.drawImage(dialogImages[dialogTable[dialogNumber][dialogLine << 1]], x, 107 - dialogImages[dialogTable[dialogNumber][dialogLine << 1]].getHeight(), 0);
            graphics.setColor(9830399);
            drawText(dialogLines[dialogNumber][dialogLine], scrollLine, 8, 115, 160, 56);
            if (dialogTable[dialogNumber][(dialogLine << 1) + 1] == 0) {
                graphics.drawImage(dialogImages[6], 50, 95, 0);
            } else {
                drawManipulated(dialogImages[6], 116, 95, 1);
            }
        }
    }

    private void drawBanner(int x, int y) {
        graphics.setColor(2566465);
        graphics.fillRect(x, y, 176, 72);
        int bannerTop = y + 72 - dialogImages[7].getHeight();
        graphics.drawImage(dialogImages[8], x, y, 0);
        drawManipulated(dialogImages[8], x + 176 - dialogImages[8].getWidth(), y, 1);
        graphics.drawImage(dialogImages[7], x + 176 - dialogImages[8].getWidth() - dialogImages[7].getWidth(), y, 0);
        drawManipulated(dialogImages[7], x + 176 - dialogImages[8].getWidth() - dialogImages[7].getWidth(), bannerTop, 2);

        for (int xi = x + dialogImages[8].getWidth(); xi < 176 + x - dialogImages[8].getWidth() - dialogImages[7].getWidth(); xi += dialogImages[7].getWidth()) {
            graphics.drawImage(dialogImages[7], xi, y, 0);
            drawManipulated(dialogImages[7], xi, bannerTop, 2);
        }
    }

    private void addBorder(boolean visible) {
        // Adds slots 0 to 4 in a fixed order; slideBorderOut and slideBorderIn address them by
        // these indices.
        addEffect(menuImages[1], EFFECT_ANIM, 5, -menuImages[1].getWidth(), 0, 0, 0);
        addEffect(menuImages[0], EFFECT_ANIM, 5, 0, -menuImages[0].getHeight(), 0, 2);
        addEffect(menuImages[3], EFFECT_ANIM, 5, 176, 208 - menuImages[3].getHeight(), 176 - menuImages[3].getWidth(), 208 - menuImages[3].getHeight());
        addEffect(menuImages[2], EFFECT_ANIM, 5, 176 - menuImages[2].getWidth(), 208, 176 - menuImages[2].getWidth(), 208 - menuImages[2].getHeight());
        if (visible) {
            addEffect(menuImages[4], EFFECT_ANIM, 5, -menuImages[4].getWidth(), 2, 0, 2);
        }
    }

    private void slideBorderOut(boolean visible) {
        // Slides the border pieces already in slots 0 to 4 back off screen. setEffect ignores
        // slots that do not exist.
        setEffect(0, EFFECT_ANIM, 5, 0, 0, -menuImages[1].getWidth(), 0);
        setEffect(1, EFFECT_ANIM, 5, 0, 2, 0, -menuImages[0].getHeight());
        setEffect(2, EFFECT_ANIM, 5, 176 - menuImages[3].getWidth(), 208 - menuImages[3].getHeight(),
                176, 208 - menuImages[3].getHeight());
        setEffect(3, EFFECT_ANIM, 5, 176 - menuImages[2].getWidth(), 208 - menuImages[2].getHeight(),
                176 - menuImages[2].getWidth(), 208);
        if (visible) {
            // Reads slot 4 of effectImages, which must still hold menuImages[4] as placed by
            // addBorder.
            setEffect(4, EFFECT_ANIM, 5, 0, 2, -effectImages[4].getWidth(), 2);
        }

    }

    private void slideBorderIn(boolean visible) {
        // Replays the slide-in of addBorder on the existing slots, without adding new effects.
        setEffect(0, EFFECT_ANIM, 5, -menuImages[1].getWidth(), 0, 0, 0);
        setEffect(1, EFFECT_ANIM, 5, 0, -menuImages[0].getHeight(), 0, 2);
        setEffect(2, EFFECT_ANIM, 5, 176, 208 - menuImages[3].getHeight(), 176 - menuImages[3].getWidth(), 208 - menuImages[3].getHeight());
        setEffect(3, EFFECT_ANIM, 5, 176 - menuImages[2].getWidth(), 208, 176 - menuImages[2].getWidth(), 208 - menuImages[2].getHeight());
        if (visible) {
            setEffect(4, EFFECT_ANIM, 5, -effectImages[4].getWidth(), 2, 0, 2);
        }
    }

    /**
     * Each overlap costs both sides one frameCount. A ball can hit several targets in one call.
     * Spark effects appear only while effectsLevel is above zero.
     */
    private void checkCollisions(Sprite ball) {
        int index;
        Sprite other;
        for (index = poolCounts[1] - 1; index >= 0; --index) {
            if (ball.collidesWith(other = sprites[1][index])) {
                // Type enemyTypeBase + 1 with register 1 at zero spends itself without harming pool
                // 1.
                if (ball.frameIndex != enemyTypeBase + 1 || ball.getRegister(1) != 0) {
                    other.frameCount--;
                }
                ball.frameCount--;
                startHitFlash(other);
                if (effectsLevel > 0) {
                    spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                }
            }
        }

        for (index = poolCounts[10] - 1; index >= 0; --index) {
            // Type enemyTypeBase + 30 in pool 10 is never hit.
            if ((other = sprites[10][index]).frameIndex != enemyTypeBase + 30 && ball.collidesWith(other)) {
                other.frameCount--;
                ball.frameCount--;
                startHitFlash(other);
                if (effectsLevel > 0) {
                    spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                }
            }
        }

        for (index = poolCounts[6] - 1; index >= 0; --index) {
            other = sprites[6][index];
            if (ball.collidesWith(other)) {
                other.frameCount--;
                ball.frameCount--;
                if (effectsLevel > 0) {
                    spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                }
            }
        }

        if (state == 12) {
            // Pool 7 is checked only in state 12, and only for members whose frameCount is still
            // above zero.
            for (index = poolCounts[7] - 1; index >= 0; --index) {
                other = sprites[7][index];
                if (ball.collidesWith(other) && other.frameCount > 0) {
                    ball.frameCount--;
                    damageBoss(index, 1);
                    if (effectsLevel > 0) {
                        spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                    }
                }
            }

        }
    }

    private void drawProgressBar() {
        graphics.setColor(0);
        graphics.drawLine(17, 37, 17, 194);
        graphics.setColor(10250529);
        graphics.fillRect(15, 37, 3, 158);
        if (lineCount > visibleRows) {
            graphics.setColor(13024883);
            // 40448 is 158 * 256, so barHeight is track pixels per row in 8-bit fixed point.
            // Example: 20 rows and 5 visible give 2022, a 39 px thumb; at scrollLine 3 its top is 37
            // + 23 = 60.
            int barHeight = 40448 / lineCount;
            // On the last page the thumb is pinned to the track bottom at 195, so rounding leaves
            // no gap below it.
            if (scrollLine + visibleRows == lineCount) {
                graphics.fillRect(15, 195 - (barHeight * visibleRows >> 8), 3, barHeight * visibleRows >> 8);
            } else {
                graphics.fillRect(15, 37 + (barHeight * scrollLine >> 8), 3, barHeight * visibleRows >> 8);
            }
        }
    }

    private void updatePowerGrid() {
        if (gridTicks == 0) {
            // The player first rises 5 px per tick until its centre reaches y 104.
            if (player.getCenterY() <= 104) {
                gridTicks++;
                for (int i = 0; i < 6; i++) {
                    // Each button takes four ints in buttonRects: start x, start y, target x,
                    // target y. The 32 x 20 hit box sits at the target.
                    addEffect(selectImages[0], EFFECT_ANIM, 5, buttonRects[i << 2], buttonRects[(i << 2) + 1], buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3]);
                }
            } else {
                player.posY -= 5;
            }
        } else {
            // After the 5-tick slide-in, gridTicks is past 6 and the buttons accept the player.
            if (gridTicks > 6) {
                controlsActive = true;
            }
            if (!buttonTaken) {
                for (int i = 0; i < 6; i++) {
                    if (player.intersectsRect(buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3], 32, 20)) {
                        buttonTaken = true;
                        if (i < 3) {
                            // Choosing the current attack mode again raises weaponLevel, capped
                            // at 2.
                            if (weapon == i && ++weaponLevel > 2) {
                                weaponLevel = 2;
                            }
                            weapon = i;
                        } else {
                            powerUps[i - 3] = true;
                            if (i == 3 && ++shieldLevel > 2) {
                                shieldLevel = 2;
                            }
                        }
                        // Reset to 0 and raised to 1 at the end of this call. Next tick the
                        // buttons slide back to their start points.
                        gridTicks = 0;
                        controlsActive = false;
                    }
                }
            } else if (gridTicks == 1) {
                for (int i = 0; i < 6; ++i) {
                    setEffect(i, EFFECT_ANIM, 5, buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3], buttonRects[i << 2], buttonRects[(i << 2) + 1]);
                }
            } else if (gridTicks > 6) {
                // Once the player has flown off the top, the state and position saved before the
                // menu come back and a fade-out starts.
                if (player.isOffScreen()) {
                    trimEffects(0);
                    popState();
                    if (this.scrollSpeed == 0) {
                        scrollSpeed = savedScrollSpeed;
                    }
                    cooldown = 40;
                    controlsActive = true;
                    player.setPosition(savedPlayerX, savedPlayerY);
                    poolCounts[4] = 0;
                    startFadeOut();
                } else {
                    player.posY -= 5;
                }
            }
            gridTicks++;
        }
        updatePlayer();
    }

    private void drawPowerGrid() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(65280);
        // Both line sets shift by blinkCounter mod 16, so the grid appears to scroll.
        for (int i = blinkCounter & 0xf; i < 208; i += 16) {
            graphics.drawLine(0, i, 176, 208 - i);
        }
        for (int i = blinkCounter & 0xf; i < 176; i += 16) {
            graphics.drawLine(i, 0, 176 - i, 208);
        }

        drawEffects();
        if (gridTicks > 6 && !buttonTaken) {
            int phase = blinkCounter & 3;
            for (int j = 0; j < 6; ++j) {
                drawPlayerSprite(buttonRects[(j << 2) + 2] + 16, buttonRects[(j << 2) + 3] + 13, phase);
                graphics.drawImage(selectImages[j + 1], buttonRects[(j << 2) + 2] + (32 - selectImages[j + 1].getWidth() >> 1), buttonRects[(j << 2) + 3] + 10 - selectImages[j + 1].getHeight() - (phase >> 1), 0);
            }
        }
        if (!blinkVisible) {
            blinkVisible = true;
        }
        drawPlayer();
    }

    private void drawPlayerSprite(int x, int y, int frame) {
        graphics.setClip(x - 14, y - 42, 28, 42);
        // The sheet holds 28 x 42 frames side by side; the clip shows only the chosen frame.
        graphics.drawImage(selectImages[7], x - 14 - frame * 28, y - 42, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    private void startFadeIn() {
        transitionType = 1;
        transitionTicks = 5;
    }

    private void startFadeOut() {
        transitionType = 2;
        transitionTicks = 5;
    }

    private void drawTransition() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        switch (transitionType) {
            case 1:
                if (transitionTicks == 0) {
                    graphics.fillRect(0, 0, 176, 208);
                    return;
                }
                for (int angle = 0; angle < 360; angle += 20) {
                    // 18 sectors, one every 20 degrees, each 4 degrees wider per step, until
                    // transitionTicks 0 fills the screen. The 352 px circle is centred on (88, 104)
                    // and reaches all screen corners.
                    graphics.fillArc(-88, -72, 352, 352, angle, (5 - transitionTicks) * 4);
                }
                break;
            case 2:
                // Sectors start covering the whole 20-degree gap at transitionTicks 4 and narrow to 4
                // degrees at 0.
                for (int angle = (4 - transitionTicks) * 4; angle < 360; angle += 20) {
                    graphics.fillArc(-88, -72, 352, 352, angle, (transitionTicks + 1) * 4);
                }
                break;
            default:
        }
    }

    private void startTimedWait(int ticks) {
        // waitTicks counts the ticks the stacked return state waits before it pops back.
        pushState(STATE_TIMED_WAIT);
        waitTicks = ticks;
    }

    private void startMusic() {
        if (soundOn) {
            try {
                // Each stage plays "/<stageIndex>.mid", looped forever. Any failure is printed and
                // the game runs without music.
                musicStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(stageIndex).append(".mid").toString());
                midiPlayer = Manager.createPlayer(musicStream, "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopMusic() {
        // With no music playing, midiPlayer is null; the resulting exception is caught and
        // printed.
        try {
            midiPlayer.stop();
            Thread.sleep(10L);
            midiPlayer.close();
            Thread.sleep(10L);
            musicStream.close();
            midiPlayer = null;
            musicStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawHeading(int index) {
        // headingPieces holds pairs (offset, width) into the strip menuImages[7]; the chosen piece
        // is centred on x 44.
        graphics.setClip(44 - (headingPieces[(index << 1) + 1] >> 1), 3, headingPieces[(index << 1) + 1], 17);
        graphics.drawImage(menuImages[7], 44 - (headingPieces[(index << 1) + 1] >> 1) - headingPieces[index << 1], 3, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    public final void commandAction(Command command, Displayable displayable) {
        playerName = nameField.getString();
        // An empty entry is saved as "NoName".
        if (playerName.compareTo("") == 0) {
            playerName = "NoName";
        }

        highScoreNames[difficulty][selectedSlot] = playerName;
        state = 64;
        scrollLine = 0;
        cursorIndex = difficulty;
        Display.getDisplay(CApp.instance).setCurrent(this);
    }

    public final void hideNotify() {
        // Key releases are missed while hidden, so every key is cleared to keep none stuck down.
        for (int i = 0; i <= 3; i++) {
            keys[i] = false;
        }

        stopMusic();
        // Hiding during states 3, 12 or 21 (dialog) opens the pause menu.
        if (state == 3 || state == 12 || state == STATE_DIALOG) {
            cursorIndex = 0;
            stateTicks = 0;
            pushState(STATE_PAUSE_MENU);
        }
    }

    public final void showNotify() {
        // Only state 22 restarts music on return; every other state stays silent.
        if (state == 22) {
            startMusic();
        }
    }

    private void updateCannonAi(Sprite sprite, int slot)
    {
        Sprite[] sprites = groupParts[slot];
        int mode = sprite.getRegister(0);
        int timer = sprite.getRegister(3);
        switch(mode)
        {
        default:
            break;

        case 0:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 1:
                if(timer == 0)
                {
                    // The attack starts by hiding the trailing parts with -1 and snapping the body
                    // next to a stopped head.
                    sprites[2].frameCount = -1;
                    sprites[1].frameCount = -1;
                    sprite.posX = sprites[0].posX + 4;
                    sprite.posY = sprites[0].posY - 1;
                    sprites[0].dx = sprites[0].dy = 0;
                }
                // The counter is read before this tick's increment. 0..3 show frames 0..3, 4..9
                // alternate 2 and 3, and 10..19 alternate 4 and 5 and fire on each odd count (five
                // shots). 20 restores the parts, 21..23 show frames 2, 1, 0, and 24 ends the
                // attack.
                if(timer < 4)
                    sprite.sequenceIndex = timer;
                else
                if(timer < 10)
                    sprite.sequenceIndex = 2 + (timer & 1);
                else
                if(timer < 20)
                {
                    sprite.sequenceIndex = 4 + (timer & 1);
                    if((timer & 1) == 1)
                        spawnAimedShot(3, sprite.getCenterX(), sprite.getCenterY(), 6);
                } else
                if(timer == 20)
                {
                    // The trailing parts come back with 100, centred on the head so the chain
                    // re-forms from there.
                    sprites[1].frameCount = 100;
                    sprites[2].frameCount = 100;
                    sprites[2].setCenter(sprites[0].getCenterX(), sprites[0].getCenterY());
                    sprites[1].setCenter(sprites[0].getCenterX(), sprites[0].getCenterY());
                } else
                if(timer < 24)
                    sprite.sequenceIndex = 23 - timer;
                else
                if(timer == 24)
                {
                    // Parking at x = -100 exempts this sprite from the off-screen cull in
                    // updateEnemyGroup. Clearing registers 3 and 1 sends it back to wandering.
                    sprite.posX = -100;
                    sprite.exchangeRegister(3, 0);
                    sprite.exchangeRegister(1, 0);
                }
                // While attacking, body and head drift with the scroll instead of wandering.
                sprite.posY -= scrollSpeed;
                sprites[0].posY -= scrollSpeed;
                sprite.incrementRegister(3);
                break;

            case 0:
                // the trailing parts follow the head
                sprites[2].setCenter(sprites[1].getCenterX(), sprites[1].getCenterY());
                // Part 2 is set first, so it takes part 1's previous spot. Each link lags one
                // frame behind the one ahead.
                sprites[1].setCenter(sprites[0].getCenterX(), sprites[0].getCenterY());
                // A zero velocity means a new one is drawn, heading back toward 88. Minus applies
                // before the shift, so (-r) >> 4 is at least -1 for any nonzero r. r >> 4 is 0 for
                // r below 16, and a 0 result is drawn again next frame.
                if(sprites[0].dy == 0)
                    if(sprites[0].posY > 88)
                        sprites[0].dy = -randomByte() >> 4;
                    else
                        sprites[0].dy = randomByte() >> 4;
                if(sprites[0].dy > 0 && sprites[0].posY > 168 || sprites[0].dy < 0 && sprites[0].posY < 20)
                    sprites[0].dy = 0;
                if(sprites[0].dx == 0)
                    if(sprites[0].posX > 88)
                        sprites[0].dx = -randomByte() >> 4;
                    else
                        sprites[0].dx = randomByte() >> 4;
                if(sprites[0].dx > 0 && sprites[0].posX > 136 || sprites[0].dx < 0 && sprites[0].posX < 20)
                    sprites[0].dx = 0;
                sprites[0].move();
                // A draw below 10 switches to the attack sequence with its counter restarted.
                if(randomByte() >= 10)
                    break;
                sprite.exchangeRegister(1, 1);
                sprite.exchangeRegister(3, 0);
                break;
            }
            break;
        }
    }

    private void updateShooterAi(Sprite sprite)
    {
        int mode = sprite.getRegister(0);
        int timer = sprite.getRegister(3);
        switch(mode)
        {
        default:
            break;

        case 0:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 0:
                if(sprite.dy != 0)
                {
                    if(sprite.dy > 0)
                    {
                        // Moving down cycles frames 0..2 forward and moving up runs them backward.
                        // Horizontal moves use 2..5 the same way.
                        if((sprite.sequenceIndex = sprite.sequenceIndex + 1) > 2)
                            sprite.sequenceIndex = 0;
                    } else
                    if((sprite.sequenceIndex = sprite.sequenceIndex - 1) < 0)
                        sprite.sequenceIndex = 2;
                } else
                if(sprite.dx != 0)
                {
                    if(sprite.dx > 0)
                    {
                        if((sprite.sequenceIndex = sprite.sequenceIndex + 1) > 5)
                            sprite.sequenceIndex = 2;
                    } else
                    if((sprite.sequenceIndex = sprite.sequenceIndex - 1) < 2)
                        sprite.sequenceIndex = 5;
                } else
                if(randomByte() < 128)
                    sprite.dx = 4;
                else
                    sprite.dy = 4;
                if(sprite.posX < 10 || sprite.posX > 166 - sprite.width)
                    sprite.dx = -sprite.dx;
                if(sprite.posY < 10)
                    sprite.dy = Math.abs(sprite.dy);
                else
                if(sprite.posY > 198 - sprite.height)
                    sprite.dy = -Math.abs(sprite.dy);
                sprite.move();
                // A draw below 8 stops the sprite and starts the firing mode.
                if(randomByte() >= 8)
                    break;
                sprite.exchangeRegister(3, 0);
                sprite.exchangeRegister(1, 1);
                sprite.dx = sprite.dy = 0;
                break;

            case 1:
                if(timer == 0)
                    sprite.sequenceIndex = 0;
                else
                if(timer == 4)
                {
                    int i;

                    // each random bit fires in one direction
                    if(((i = randomByte()) & 1) != 0)
                        spawnLaser(sprite.getCenterX(), sprite.posY, 0, 0, 0, 20, 0);
                    if((i & 2) != 0)
                        spawnLaser(sprite.getCenterX(), sprite.posY + sprite.height, 0, 0, 8, 20, 0);
                    if((i & 4) != 0)
                        spawnLaser(sprite.posX, sprite.getCenterY(), 0, 0, 12, 20, 0);
                    if((i & 8) != 0)
                        spawnLaser(sprite.posX + sprite.width, sprite.getCenterY(), 0, 0, 4, 20, 0);
                    else
                    if((i & 0xf) == 0)
                        sprite.exchangeRegister(3, 100);
                }
                sprite.incrementRegister(3);
                // The attack lasts 25 ticks, counts 0..24, and then returns to roaming.
                if(sprite.getRegister(3) >= 25)
                {
                    sprite.exchangeRegister(3, 0);
                    sprite.exchangeRegister(1, 0);
                }
                break;
            }
            break;
        }
    }

    private void updateWalkerAi(Sprite sprite)
    {
        int mode = sprite.getRegister(0);
        int phase = sprite.getRegister(2);
        int timer = sprite.getRegister(3);
        switch(mode)
        {
        default:
            break;

        case 0:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 0:
                // A 10-pixel dead zone around the player's x stops jitter when the two are lined
                // up.
                if(sprite.posX < player.posX - 10)
                    sprite.dx = 1;
                else
                if(sprite.posX > player.posX + 10)
                    sprite.dx = -1;
                if(sprite.posY > 80)
                    sprite.dy = -1;
                else
                if(sprite.posY < 10)
                    sprite.dy = 2;
                sprite.move();
                if(randomByte() >= 8)
                    break;
                sprite.exchangeRegister(3, 0);
                sprite.exchangeRegister(1, 1);
                break;

            case 1:
                if(timer == 4)
                    spawnLaser(sprite.getCenterX(), sprite.posY + sprite.height - 3, 0, 0, 8, 10, 0);
                sprite.incrementRegister(3);
                if(sprite.getRegister(3) >= 15)
                {
                    sprite.exchangeRegister(3, 0);
                    sprite.exchangeRegister(1, 0);
                }
                break;
            }
            break;

        case 1:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 0:
                // Register 2 is the age counter bumped by the caller, so this runs only on the
                // first tick. It switches to row 6 and drops horizontal speed while pinned near x
                // = -3.
                if(phase == 0)
                {
                    sprite.manipulationIndex = 6;
                    sprite.dx = 0;
                }
                if(sprite.posX < -3)
                    sprite.posX++;
                else
                if(sprite.posX > -3)
                    sprite.posX--;
                if(sprite.posY < 10)
                    sprite.dy = 2;
                else
                if(sprite.posY > 168)
                    sprite.dy = -1;
                // dy must not stay 0, or the sprite would stall between the bounds.
                if(sprite.dy == 0)
                    sprite.dy = -1;
                sprite.move();
                if(randomByte() >= 8)
                    break;
                sprite.exchangeRegister(3, 0);
                sprite.exchangeRegister(1, 1);
                break;

            case 1:
                if(timer == 4)
                    spawnLaser(sprite.posX + sprite.height - 3, sprite.posY + (sprite.width >> 1), 0, 0, 4, 12, 0);
                sprite.incrementRegister(3);
                if(sprite.getRegister(3) >= 17)
                {
                    sprite.exchangeRegister(3, 0);
                    sprite.exchangeRegister(1, 0);
                }
                break;
            }
            break;

        case 2:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 0:
                if(phase == 0)
                {
                    sprite.manipulationIndex = 5;
                    sprite.dx = 0;
                }
                // The sprite is pinned to x = 179 - height, the counterpart of the -3 used by
                // variant 1.
                if(sprite.posX < 179 - sprite.height)
                    sprite.posX++;
                else
                if(sprite.posX > 179 - sprite.height)
                    sprite.posX--;
                if(sprite.posY < 10)
                    sprite.dy = 2;
                else
                if(sprite.posY > 168)
                    sprite.dy = -1;
                if(sprite.dy == 0)
                    sprite.dy = -1;
                sprite.move();
                if(randomByte() >= 8)
                    break;
                sprite.exchangeRegister(3, 0);
                sprite.exchangeRegister(1, 1);
                break;

            case 1:
                if(timer == 4)
                    spawnLaser(sprite.posX + 3, sprite.posY + (sprite.width >> 1), 0, 0, 12, 12, 0);
                sprite.incrementRegister(3);
                if(sprite.getRegister(3) >= 17)
                {
                    sprite.exchangeRegister(3, 0);
                    sprite.exchangeRegister(1, 0);
                }
                break;
            }
            break;
        }
    }

    private static void updateIdleAi(Sprite sprite)
    {
        switch(sprite.getRegister(0))
        {
        case 0:
            // Only value 0 in register 0 moves and animates the sprite. Other values leave it
            // still.
            sprite.move();
            sprite.nextFrame();
            break;
        }
    }

    private void checkPlayerHit(Sprite sprite, int slot)
    {
        Sprite[] sprites = groupParts[slot];
        sprite.posY -= scrollSpeed;
        sprites[0].posX = sprite.posX + 17;
        sprites[0].posY = sprite.posY + 16;
        sprites[0].nextFrame();
        // At y 104 the scroll stops. The old speed is kept in savedScrollSpeed so a later hit can
        // restore it.
        if(sprite.posY >= 104 && scrollSpeed != 0)
        {
            savedScrollSpeed = scrollSpeed;
            scrollSpeed = 0;
        }
        if(sprites[0].collidesWith(player) && !dying)
        {
            // -100 lets updateEnemyGroup remove this sprite without a bonus.
            sprite.frameCount = -100;
            if(difficulty == 3)
            {
                addMagicPoints(20);
                if(scrollSpeed == 0)
                    scrollSpeed = savedScrollSpeed;
            } else
            {
                pushState(22);
                gridTicks = 0;
                trimEffects(0);
                // savedPlayerX and savedPlayerY keep the player's position from before the move below
                // the screen to (88, 208 + height).
                savedPlayerX = player.posX;
                savedPlayerY = player.posY;
                player.setCenter(88, 208 + player.height);
                player.sequenceIndex = 0;
                if(shieldLevel == 2)
                    updateShield();
                if(charging)
                {
                    auraSprite.setCenter(player.getCenterX(), player.posY);
                    auraSprite.nextFrame();
                }
                exhaustSprite.setCenter(player.getCenterX(), player.posY + player.height);
                exhaustSprite.nextFrame();
                cooldown = 0;
                blinkVisible = true;
                controlsActive = false;
                buttonTaken = false;
                startDialog(0);
            }
        }
    }

    private void updateBurstAi(Sprite sprite)
    {
        int mode = sprite.getRegister(0);
        int phase = sprite.getRegister(2);
        sprite.posY -= scrollSpeed;
        // Register 2 is bumped by the caller each tick. For 35 ticks the sprite blinks between
        // frames 0 and 1, then shows frame 2, fires at 37 and resets at 39 so the cycle repeats.
        if(phase < 35)
        {
            sprite.sequenceIndex = phase & 1;
            return;
        }
        sprite.sequenceIndex = 2;
        switch(mode)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
            if(phase == 37)
            {
                // Minus binds tighter than shift, so the step is 1 << (2 - mode). Mode 0 steps by
                // 4 and fires 4 shots, mode 1 fires 8, and mode 2 fires all 16. Each shot reads a
                // dx,dy pair from shotVelocities, so indices up to 31 are read.
                for(int i = 0; i < 16; i += 1 << 2 - mode)
                    spawnShot(3, sprite.posX + 10, sprite.posY + 3, shotVelocities[i << 1], shotVelocities[(i << 1) + 1]);

                break;
            }
            if(phase == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 3:
            if(phase == 37)
            {
                for(int j = 0; j < 32; j++)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, j, 6, 1);

                break;
            }
            if(phase == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 4:
            if(phase == 37)
            {
                for(int k = 0; k < 32; k++)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, k, 6, (k & 1) == 0 ? 1 : 2);

                break;
            }
            if(phase == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 5:
            if(phase == 37)
            {
                // Every other of the 32 directions gives a 16-shot ring with 4 at tick 37 and a
                // second ring with 8 at tick 42. The reset comes at 44 here.
                for(int l = 0; l < 32; l += 2)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, l, 4, 0);

                break;
            }
            if(phase == 42)
            {
                for(int angle = 0; angle < 32; angle += 2)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, angle, 8, 0);

                break;
            }
            if(phase == 44)
                sprite.exchangeRegister(2, 0);
            break;
        }
    }

    private void updateEnemies()
    {
        // The pool is walked from the end, so removing entry i leaves the lower, not yet visited
        // entries in place.
        for(int i = poolCounts[1] - 1; i >= 0; i--)
        {
            Sprite sprite = sprites[1][i];
            if(animatedTypes[sprite.frameIndex] && sprite.sequenceIndex >= sprite.frameSequence.length >> 1)
                endHitFlash(sprite);
            // No contact while actionTimer or cooldown runs. On contact the enemy loses the
            // player's frameCount, which is then zeroed.
            if(actionTimer <= 0 && player.frameCount > 0 && cooldown <= 0 && sprite.collidesWith(player))
            {
                sprite.frameCount -= player.frameCount;
                player.frameCount = 0;
            }
            if(sprite.frameCount <= 0)
            {
                // Any target slot aimed at this sprite is pointed back at the player, so no slot
                // keeps a removed sprite.
                if(targeted[i])
                {
                    releaseTargets(sprite);
                }
                targeted[i] = false;
                // bodyScores is indexed from enemyTypeBase, so frameIndex must not be below it.
                addBonus(bodyScores[sprite.frameIndex - enemyTypeBase]);
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx, sprite.dy);
                if(randomByte() < 40)
                    spawnPellet(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx < 0 ? sprite.dx >> 1 : -2, 3);
                removeSprite(1, i);
            } else
            if(sprite.isOffScreen() && sprite.getRegister(2) > 25)
            {
                releaseTargets(sprite);
                targeted[i] = false;
                removeSprite(1, i);
            }
            else
            {
                switch(sprite.frameIndex - enemyTypeBase)
                {
                case 1:
                    updateTurretAi(sprite, i);
                    break;

                case 27:
                    updateShooterAi(sprite);
                    break;

                case 28:
                    updateWalkerAi(sprite);
                    break;

                case 29:
                    updateIdleAi(sprite);
                    break;

                case 15:
                    updateSniperAi(sprite);
                    break;

                case 8:
                    updateHeadAi(sprite, i);
                    break;
                }
                sprite.incrementRegister(2);
            }
        }

    }

    private void updateEnemyGroup()
    {
        for(int i = poolCounts[10] - 1; i >= 0; i--)
        {
            Sprite sprite = sprites[10][i];
            if(animatedTypes[sprite.frameIndex] && sprite.sequenceIndex >= sprite.frameSequence.length >> 1)
                endHitFlash(sprite);
            int j = sprite.frameIndex - enemyTypeBase;
            if(sprite.frameCount <= 0)
            {
                if(targeted[i])
                {
                    releaseTargets(sprite);
                }
                targeted[i] = false;
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx, sprite.dy);
                // -100 marks a sprite removed without a reward
                if(sprite.frameCount != -100)
                {
                    addBonus(bodyScores[sprite.frameIndex - enemyTypeBase]);
                    if(randomByte() < 128)
                        spawnPellet(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx < 0 ? sprite.dx >> 1 : -2, 3);
                }
                removeSprite(10, i);
            } else
            if(sprite.isOffScreen() && sprite.getRegister(2) > 25 && sprite.posX != -100)
                sprite.frameCount = -100;
            else
            {
                switch(j)
                {
                case 23:
                    updateCannonAi(sprite, i);
                    break;

                case 30:
                    checkPlayerHit(sprite, i);
                    break;

                case 2:
                    updateBossAi(sprite, i);
                    break;

                case 16:
                    updateBurstAi(sprite);
                    break;

                case 13:
                    updateGunnerAi(sprite, i);
                    break;

                case 21:
                    updateSatelliteAi(sprite, i);
                    break;

                case 11:
                    updateArmAi(sprite, i);
                    break;

                case 17:
                    updateShieldAi(sprite, i);
                    break;
                }
                sprite.incrementRegister(2);
            }
        }

    }

    private void updateBullets()
    {
        for(int i = poolCounts[6] - 1; i >= 0; i--)
        {
            Sprite sprite;
            // Off-screen bullets vanish without debris. Only hits or spent bullets spawn it.
            if((sprite = sprites[6][i]).isOffScreen())
            {
                removeSprite(6, i);
            } else
            {
                // A hit zeroes both the bullet's and the player's frameCount.
                if(actionTimer <= 0 && cooldown <= 0 && sprite.collidesWith(player) && player.frameCount > 0)
                {
                    sprite.frameCount = 0;
                    player.frameCount = 0;
                }
                if(sprite.frameCount <= 0)
                {
                    spawnAt(0, sprite);
                    removeSprite(6, i);
                } else
                {
                    sprite.nextFrame();
                    sprite.move();
                }
            }
        }
    }

    private void clearDriftTimers()
    {
        for(int i = 0; i < driftTimers.length; i++)
            driftTimers[i] = offsetX[i] = offsetY[i] = 0;

    }

    private void setDrift(Sprite sprite, int index, int velX, int velY, int ticks)
    {
        sprite.dx = velX;
        sprite.dy = velY;
        driftTimers[index] = ticks;
    }

    private void updateDrifts(Sprite parts[], int count)
    {
        for(int j = 0; j < count; j++)
        {
            if(driftTimers[j] <= 0)
                continue;
            driftTimers[j]--;
            // Offsets gather velocity only while the timer runs, e.g. dx 2 for 5 ticks adds 10.
            offsetX[j] += parts[j].dx;
            offsetY[j] += parts[j].dy;
        }

    }

    private void initBoss(int newPhase)
    {
        phase = newPhase;
        bossState = 0;
        poolCounts[7] = 0;
        // poolCounts[7] is cleared first so parts refill from slot 0. bossPartHitPoints rows must be at
        // least as long as the matching bossPartFrames rows.
        for(int j = 0; j < bossPartFrames[stageTypes[stageIndex]].length; j++)
            addBossPart(bossPartFrames[stageTypes[stageIndex]][j], bossPartHitPoints[stageTypes[stageIndex]][j]);

        Sprite[] parts = sprites[7];
        // The fixed indices below need at least 13, 14 and 15 parts for types 0, 1 and 2.
        switch(stageTypes[stageIndex])
        {
        case 0:
            parts[3].manipulationIndex = 1;
            parts[5].manipulationIndex = 1;
            parts[8].manipulationIndex = 1;
            parts[12].manipulationIndex = 1;
            parts[4].sequenceIndex = 1;
            parts[5].sequenceIndex = 1;
            // Centring one height above y 0 puts the boss fully off screen at the start.
            bossSprite.setCenter(88, -bossSprite.height);
            bossMaxHealth = bossHealth[0][0];
            break;

        case 1:
            parts[3].manipulationIndex = 1;
            parts[5].manipulationIndex = 1;
            parts[11].manipulationIndex = 1;
            parts[13].manipulationIndex = 1;
            bossSprite.setCenter(88, -bossSprite.height);
            bossMaxHealth = bossHealth[1][0];
            break;

        case 2:
            parts[5].manipulationIndex = 1;
            parts[7].manipulationIndex = 1;
            parts[12].manipulationIndex = 1;
            parts[14].manipulationIndex = 1;
            bossSprite.setCenter(88, -bossSprite.height);
            bossMaxHealth = bossHealth[2][0];
            break;
        }
        clearDriftTimers();
        frame = 0;
    }

    private void addBossPart(int frame, int hitPoints)
    {
        // Pool 7 holds at most 27 parts, and further calls are ignored. As an example, hitPoints 20 at
        // difficulty 2 becomes 30.
        if(poolCounts[7] < 27)
        {
            // positive values scale with difficulty
            sprites[7][poolCounts[7]].setFrameFromBank(frame, 0, 0, 0, 0, hitPoints <= 0 ? hitPoints : hitPoints + difficulty * 5, stageTypes[stageIndex]);
            sprites[7][poolCounts[7]].manipulationIndex = 0;
            poolCounts[7]++;
        }
    }

    private void damageBossHead(int partIndex, int damage)
    {
        Sprite[] parts;
        Sprite sprite = (parts = sprites[7])[partIndex];
        sprite.frameCount -= damage;
        // Every hit scores 10, including the one that destroys it.
        addBonus(10);
        if(sprite.frameCount <= 0)
        {
            for(int k = 0; k < poolCounts[7]; k++)
                parts[k].frameCount = -1;

            spawnAt(0, sprite);
            // Phase 5 runs the destruction sequence after every part is set to -1.
            phase = 5;
            frame = 0;
            bossSprite.dy = bossSprite.dx = 0;
        }
    }

    private void damageBossArm(int partIndex, int damage)
    {
        Sprite[] parts;
        Sprite sprite = (parts = sprites[7])[partIndex];
        sprite.frameCount -= damage;
        addBonus(10);
        // The first destroyed arm moves to state 1 and restarts the drift timers. A later one
        // moves to state 4 and stops the boss.
        if(sprite.frameCount <= 0)
            if(bossState == 0)
            {
                bossState = 1;
                frame = 0;
                clearDriftTimers();
                sprite.frameCount = -1;
            } else
            {
                sprite.frameCount = -1;
                spawnAt(0, sprite);
                bossState = 4;
                frame = 0;
                bossSprite.dy = bossSprite.dx = 0;
            }
    }

    private void damageBossCore(int partIndex, int damage)
    {
        Sprite[] parts;
        Sprite sprite = (parts = sprites[7])[partIndex];
        sprite.frameCount -= damage;
        addBonus(10);
        if(sprite.frameCount <= 0)
        {
            // In states 1 to 3 a core at or below zero changes nothing.
            switch(bossState)
            {
            case 0:
                sprite.frameCount = -1;
                bossState = 1;
                frame = 0;
                return;

            case 1:
                return;

            case 2:
            default:
                return;

            case 3:
                return;

            case 4:
                sprite.frameCount = -1;
                bossState = 5;
                frame = 0;
                break;
            }
        }
    }

    private void damageBoss(int partIndex, int damage)
    {
        // No further damage lands once the destruction sequence has started.
        if(phase == 5)
            return;
        switch(stageTypes[stageIndex])
        {
        case 0:
            damageBossHead(0, damage);
            break;

        case 1:
            // A hit with partIndex 0 deals half, e.g. 7 becomes 3.
            if(partIndex == 0)
                damage >>= 1;
            // Only states 0 and 2 take damage, on part 0 and part 8 respectively.
            if(bossState == 0)
                damageBossArm(0, damage);
            else
            if(bossState == 2)
                damageBossArm(8, damage);
            break;

        case 2:
            // Only states 0 and 4 take damage, on parts 1 and 10.
            switch(bossState)
            {
            case 0:
                damageBossCore(1, damage);
                break;

            case 1:
            case 2:
            case 3:
            default:
                break;

            case 4:
                damageBossCore(10, damage);
                break;
            }
            break;
        }
    }

    private void updateHeadBossPhases()
    {
        if(phase == 1)
        {
            steerWithinBounds(bossSprite, 40, 96, 30, 70);
            updateHeadBossPattern();
            frame++;
        } else
        if(phase == 5)
        {
            // boss destroyed: explosions around it, parts drift off
            controlsActive = false;
            // Pool 2 is emptied on every tick while the destruction plays.
            poolCounts[2] = 0;
            // nextInt can return a negative value and Java's % keeps the sign, so each offset
            // falls in -11..11 around the boss centre.
            spawnEffect(0, bossSprite.getCenterX() + (random.nextInt() % 12), bossSprite.getCenterY() + (random.nextInt() % 12), 0, 6);
            // After about 30 frames of explosions, phase 8 follows.
            if(frame > 30)
            {
                phase = 8;
                stateTicks = 0;
            }
            Sprite[] parts = sprites[7];
            // Part 0 stays put. Each other part sits at the boss position plus its headPartOffsets pair
            // and drift offset, so headPartOffsets needs two entries per part.
            for(int i = 1; i < poolCounts[7]; i++)
            {
                parts[i].posX = bossSprite.posX + headPartOffsets[i << 1] + offsetX[i];
                parts[i].posY = bossSprite.posY + headPartOffsets[(i << 1) + 1] + offsetY[i];
            }

            frame++;
        }
    }
}
