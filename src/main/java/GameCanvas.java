import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that also serves as the Runnable and the command listener. It holds the game
 * data, the drawing surfaces and a small state stack driven by pushState and popState.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable, CommandListener {

    /**
     * Only four key flags exist, so any index outside 0 to 3 throws.
     */
    private boolean[] keys = new boolean[4];
    private final int[] durations = {60, 110, 80, 120};

    private Image backBuffer;
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private Graphics screenGraphics;
    private DirectGraphics directGraphics;
    private DirectGraphics directGraphics2;
    /**
     * By the MIDP constants this asks for the proportional face (32), plain style (0) and small
     * size (8).
     */
    private final Font font = Font.getFont(32, 0, 8);
    /**
     * Field initializers run in declaration order, so this line must stay below font. Moved above
     * it, font would still be null here and construction would fail.
     */
    private final int fontHeight = font.getHeight();
    private int lastKey;
    private int keyCode;
    private boolean paused;
    private int level;
    private int stageIndex;
    /**
     * Besides any other use, this array is the stack for pushState and popState, with keyState as
     * its depth.
     */
    private byte[] buffer;
    private int keyState;
    private final Form mainForm;
    private String playerName;
    private TextField nameField;
    private Command okCommand;
    private boolean menuActive;
    private Random random;
    private int scratch1;
    private int attackType;
    private int cameraX;
    private int difficulty;
    private int difficulty2;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private int hudMode;
    private int introType;
    private Image levelImage;
    private boolean paused2;
    private final String[] menuLabels;
    private final String[] menuHints;
    private int animTimer;
    private int visibleRows;
    private int selection;
    private boolean animating;
    private final int[] cheatCode;
    private int cheatIndex;
    private boolean chargeOn;
    private int[][] highScores;
    private String[][] highScoreNames;
    private int selectedSlot;
    private Sprite[][] sprites;
    private Sprite[][] enemyBalls;
    private Sprite[][] bonusBalls;
    private int[] poolCounts;
    private Sprite player;
    private Sprite menuSprite1;
    private Sprite bossSprite;
    private Sprite helperSprite;
    private Sprite deathSprite;
    private Sprite bossSprite2;
    private boolean blinkVisible;
    private final int[][] hitTable;
    private int actionTimer;
    private int cooldown;
    private int comboCount;
    private int bonusTimer;
    private boolean dying;
    private int deathTimer;
    private final int[] jumpOffsets;
    private final int[] circleColors;
    private final int[] damageTable;
    private final int[] heights;
    private int bonusCounter;
    private int attackMode;
    private final int[] frameDelays;
    private final int[][] spawnTable;
    private final int[] animIndex;
    private final int[][] hitboxes;
    private final byte[] animFrames;
    private int bulletCount;
    private int enemyCount;
    private byte[][] powerTable;
    private short[] dropTable;
    private int phase;
    private final int[][] formationTypes;
    private final int[][] bonusValues;
    private final int[][] attackTable;
    private int frame;
    private int[] flashTimers;
    private int[] offsetX;
    private int[] offsetY;
    private final int[] baseOffsets;
    private final int[] childOffsets;
    public final byte[] saveData;
    private final int[] bodyOffsets;
    private final int[] dropOffsets;
    private final int[] hpTable;
    private final int[] dropRates;
    private int[] items;
    private int bossState;
    private char[] charBuffer;
    private int charIndex;
    private int countdown;
    private final int[] flagsTable;
    private final byte[] packedA;
    private final byte[] itemIds;
    private final byte[][] enemyDrops;
    private int frameIndex;
    private final byte[] animTable;
    public int score;
    private String bannerText;
    private final int lineHeight;
    private int[] colorTable;
    private final int[] colorTable2;
    private int[] colorMarks;
    private Image[] borderImages;
    private Image[] images;
    private Image[] dialogImages;
    private Image[] fontSheets;
    private InputStream dataStream;
    private Player midiPlayer;
    private int retryCount;
    private int sfxVolume;
    private int musicVolume;
    private boolean redrawTiles;
    private final int[] stageTypes;
    private final boolean[] flagSet;
    private int cursorX;
    private int tileSize;
    private byte[] rowBytes;
    private short[] rowShorts;
    private byte[] colBytes;
    private short[] colShorts;
    private int lastKey2;
    private int lastAction;
    private int hitCount;
    private int missCount;
    private int hiScore;
    private int combo;
    private int driftY;
    private int ammo;
    private int scrollSpeed;
    private int accelX;
    private int accelY;
    private int continueSlot;
    private int cursorIndex;
    private byte elementType;
    private int elementIndex;
    private final int buttonHeight;
    private final int buttonSpacing;
    private int hitCooldown;
    private int elapsed;
    private boolean autoFire;
    private boolean fireLatched;
    /**
     * final fixes only the reference. Any class can still overwrite the entries, and the change is
     * seen by every instance.
     */
    public static final int[] palette = new int[]{0, 8192, 16384, 24576, 8462, 270, 90, 8282};
    private int dirX;
    private int dirY;
    private int formationIndex;
    private int blinkFrame;
    private boolean soundOn;
    private final String[] menuLabels2;
    private final String[][] menuValues;
    /**
     * Each of these static tables has three slots whose inner arrays stay null until assigned.
     * Reading one before that throws.
     */
    public static short[][][] spriteFrames = new short[3][][];
    public static short[][] frameOffsetX = new short[3][];
    public static short[][] tileRows = new short[3][];
    public static short[][] frameData2 = new short[3][];
    public static int[][] costTable = new int[3][];
    private int blinkCounter;
    private int cursorIndex2;
    private boolean fired;
    private static short[] nibblePalette;
    public static short[] anchorX;
    public static short[] anchorY;
    private short[][] fontRows;
    public static short[][] bulletTable;
    public static short[] curveTable;
    public static int[] bounds;
    public static boolean[] animatedTypes;
    private Sprite[] targets;
    private int[] blockerLimits;
    private boolean[] seen;
    private char[][] glyphs;
    private byte[][] frameData;
    private byte[][] frameMasks;
    private short[][] glyphColors;
    private short[][] altFrames;
    private int[] levelTimesA;
    private int[] blockWidths;
    private int[] levelCounts;
    private int[] blockRows;
    private int[] angles;
    private int[] levelOffsetsB;
    public byte[][] levelData;
    private int optionTimer;
    private int[] actorX;
    private int[] actorY;
    private int[] actorDir;
    private int[] actorFrame;
    private int[] actorState;
    private int effectCount;
    private int[] effectType;
    private int[] effectTime;
    private int[] effectDuration;
    private int[] effectX;
    private int[] effectY;
    private int[] colorRed;
    private int[] colorGreen;
    private Image[] effectImages;
    private int[] effectX2;
    private int[] effectY2;
    private final byte[][] dialogTable;
    private final String[][] dialogLines;
    private int dialogIndex;
    private int available;
    private int dialogSpeed;
    private int dialogState;
    private int dialogIndex2;
    private int bulletSpeed;
    private int fireCooldown;
    private int hitFlash;
    private final int[] buttonRects;
    private boolean buttonHit;
    private boolean[] buttonHeld;
    private int doneCount;
    private int pendingActions;
    private int actionCount;
    private final int[] digitWidths;

    static {
        // Quarter-wave table (0..256) built here but never stored.
        short[] sineTable = new short[65];
        // Index 0 keeps the default 0. The 65 entries split 0 to 90 degrees into 64 steps scaled
        // by 256, so entry 32 (45 degrees) is 181, about 256 × 0.7071.
        sineTable[1] = 6;
        sineTable[2] = 12;
        sineTable[3] = 18;
        sineTable[4] = 25;
        sineTable[5] = 31;
        sineTable[6] = 37;
        sineTable[7] = 43;
        sineTable[8] = 49;
        sineTable[9] = 56;
        sineTable[10] = 62;
        sineTable[11] = 68;
        sineTable[12] = 74;
        sineTable[13] = 80;
        sineTable[14] = 86;
        sineTable[15] = 92;
        sineTable[16] = 97;
        sineTable[17] = 103;
        sineTable[18] = 109;
        sineTable[19] = 115;
        sineTable[20] = 120;
        sineTable[21] = 126;
        sineTable[22] = 131;
        sineTable[23] = 136;
        sineTable[24] = 142;
        sineTable[25] = 147;
        sineTable[26] = 152;
        sineTable[27] = 157;
        sineTable[28] = 162;
        sineTable[29] = 167;
        sineTable[30] = 171;
        sineTable[31] = 176;
        sineTable[32] = 181;
        sineTable[33] = 185;
        sineTable[34] = 189;
        sineTable[35] = 193;
        sineTable[36] = 197;
        sineTable[37] = 201;
        sineTable[38] = 205;
        sineTable[39] = 209;
        sineTable[40] = 212;
        sineTable[41] = 216;
        sineTable[42] = 219;
        sineTable[43] = 222;
        sineTable[44] = 225;
        sineTable[45] = 228;
        sineTable[46] = 231;
        sineTable[47] = 234;
        sineTable[48] = 236;
        sineTable[49] = 238;
        sineTable[50] = 241;
        sineTable[51] = 243;
        sineTable[52] = 244;
        sineTable[53] = 246;
        sineTable[54] = 248;
        sineTable[55] = 249;
        sineTable[56] = 251;
        sineTable[57] = 252;
        sineTable[58] = 253;
        sineTable[59] = 254;
        sineTable[60] = 254;
        sineTable[61] = 255;
        sineTable[62] = 255;
        sineTable[63] = 255;
        sineTable[64] = 256;
    }

    /**
     * Saves the current state on the stack held in buffer, using keyState as its depth, then
     * switches to newState. buffer must already be allocated. A push at depth buffer.length throws
     * before keyState or state change. The state is narrowed to a byte, so only values from -128
     * to 127 come back unchanged from popState; 200, for example, would return as -56.
     */
    private void pushState(int newState) {
        // Store first, then advance, so keyState always names the next free slot and the top entry
        // is at keyState - 1.
        buffer[keyState] = (byte) this.state;
        keyState++;
        this.state = newState;
    }

    /**
     * Undoes the latest pushState. Every pop must pair with an earlier push. At depth 0 the index
     * becomes -1 and the access throws, and keyState is still left at -1.
     */
    private void popState() {
        keyState--;
        state = buffer[keyState];
    }
}
