import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keys = new boolean[4];    // State of direction keys
    private Image backBuffer;                   // Scrolling background image
    private int state;                          // Game state
    private int frameCounter;
    private Graphics graphics;                  // Back graphics
    private Graphics screenGraphics;            // Graphics for drawing map tiles
    private DirectGraphics directGraphics2;
    /**
     * Font.getFont(32, 0, 8) requests FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);     // Font to draw text
    private final int fontHeight = font.getHeight();
    private int lastKey;                        // Value of last key pressed
    private int keyCode;
    private boolean paused;
    private int level;
    private int stageIndex;
    private byte[] buffer;
    private int keyState;
    private final Form mainForm;
    private String playerName;
    private TextField nameField;
    private Command okCommand;
    private boolean menuActive;
    private Random random;
    private int reserved;
    private int attackType;
    private int cameraX;
    private int difficulty;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private int hudMode;
    private int introType;
    private Image levelImage;
    private boolean paused2;
    private int animTimer;
    private int visibleRows;
    private boolean animating;
    private int cheatIndex;
    private boolean chargeOn;
    private int[][] highScores;
    private String[][] highScoreNames;
    private int selectedSlot;
    private Sprite[][] enemyBalls;
    private Sprite[][] bonusBalls;
    private Sprite player;
    private int cooldown;
    private int bonusTimer;
    private int phase;
    public final byte[] saveData;
    private char[] charBuffer;
    private int charIndex;
    private int countdown;
    private int frameIndex;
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
    private int cursorIndex;
    private byte elementType;
    private final int buttonHeight;
    private final int buttonSpacing;
    private int hitCooldown;
    private int textScrollLine;
    private boolean autoFire;
    private boolean fireLatched;
    public static final int[] valueTable;
    private int dirX;
    private int dirY;
    public static short[][][] spriteFrames;
    public static short[][] spriteParts;
    private int blinkCounter;
    private int frameTicks;
    public static short[] spriteOffsets;
    private short[][] fontRows;
    public static short[][] spriteClips;
    public static short[] spriteClipOffsets;
    private char[][] glyphs;
    private byte[][] frameData;
    private byte[][] frameMasks;
    private short[][] glyphColors;
    private short[][] altFrames;
    private int[] levelTimesA;
    private int[] blockWidths;
    private int[] levelCounts;
    private int[] angles;
    private int[] levelOffsetsB;
    public byte[][] levelData;
    private int pendingActions;

    // Lays out word-wrapped text from line firstLine and draws the lines that fit in height;
    // "$" followed by a letter switches the colour. With measure set, line starts and colour marks are recorded.
    private final void drawWrappedText(final char[] text, int end, final int firstLine, final int x, final int y, final int maxWidth, final int height, final boolean measure) {
        // The measure pass stores the following. colorTable[i] gets the offset where line i starts
        // and colorTable[lineCount] the end. animTimer gets the line count. colorMarks gets
        // (offset, colour) pairs, with their count in the last slot. score gets the text length,
        // which drawText uses as its cache key.
        int pos;
        int lineStart;
        if (measure) {
            this.score = end;
            pos = 0;
            lineStart = 0;
        } else {
            // The draw pass starts at the recorded start of firstLine, so the same text must have
            // been measured first.
            lineStart = pos = this.colorTable[firstLine];
        }
        int lineWidth = 0;
        final int maxLines = height / this.lineHeight;
        this.visibleRows = maxLines;
        int line = measure ? 0 : firstLine;
        if (!measure) {
            // Drawing stops at the start of the first line below the window, capped at the line
            // count. Example: with 20 lines, firstLine 5 and 8 rows fitting, it stops at the start
            // of line 13.
            end = Math.min(this.colorTable[Math.min(this.animTimer, firstLine + Math.min(this.animTimer, maxLines))], end);
            // Every colour mark before the start offset is replayed so the first visible line uses
            // the colour in force there; the last mark applied wins.
            for (int mark = 0; mark < this.colorMarks[this.colorMarks.length - 1] && pos > this.colorMarks[mark << 1]; ++mark) {
                this.graphics.setColor(this.colorMarks[(mark << 1) + 1]);
            }
        } else {
            this.colorTable[0] = 0;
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
                        this.colorTable[line] = pos;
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
                    this.colorTable[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                checkWord = 1;
                continue;
            }
            if (ch == '$') {
                ++pos;
                // "$" must be followed by a lowercase letter: 'a' selects colorTable2[0]. Neither
                // character is drawn or counted in the width. A "$" as the last character reads
                // past the array.
                this.graphics.setColor(this.colorTable2[text[pos] - 97]);
                lineStart = pos + 1;
                if (measure) {
                    this.colorMarks[this.colorMarks[this.colorMarks.length - 1] << 1] = pos;
                    this.colorMarks[(this.colorMarks[this.colorMarks.length - 1] << 1) + 1] = this.colorTable2[text[pos] - 97];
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
                    this.colorTable[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                continue;
            }
            ++pos;
        }
        // Flushes the last partial line so that colorTable[lineCount] marks the end of the text.
        if (pos > lineStart) {
            if (line >= firstLine && line < firstLine + maxLines) {
                this.graphics.drawChars(text, lineStart, pos - lineStart, x, y + this.lineHeight * (line - firstLine), 0);
            }
            ++line;
            if (measure) {
                this.colorTable[line] = pos;
            }
        }
        if (measure) {
            this.animTimer = line;
        }
    }

    private final void drawText(final String s, final int firstLine, final int x, final int y, final int maxWidth, final int height) {
        final char[] text = s.toCharArray();
        final int length = text.length;
        // Layout is recomputed only when the text differs from the last one
        final boolean measure = this.score != length || length > 10 && this.bannerText.compareTo(s.substring(0, 10)) != 0;
        // Equal-length texts whose first 10 characters match, or any equal-length text of 10
        // characters or fewer, reuse the old layout. When the length differs bannerText is never
        // read, so it may still be null before the first long text.
        if (measure && length > 10) {
            this.bannerText = s.substring(0, 10);
        }
        this.drawWrappedText(text, length, firstLine, x, y, maxWidth, height, measure);
    }

    /**
     * "/mu" holds 14 entries, each a 2-byte little-endian length followed by that many bytes of
     * image data. The buffer is reused and only grown for a larger entry. On error the remaining
     * entries stay null.
     */
    private void loadMenuImages() {
        this.borderImages = new Image[14];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/mu");
            byte[] array = null;
            for (int i = 0; i < 14; ++i) {
                final short short1 = readShort(resourceAsStream);
                if (array == null || array.length < short1) {
                    array = new byte[short1];
                }
                resourceAsStream.read(array, 0, short1);
                this.borderImages[i] = Image.createImage(array, 0, short1);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same format with 20 entries. images must already be allocated. Errors are swallowed
     * silently, leaving later entries null.
     */
    private void loadHudImages() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/ui");
            byte[] array = null;
            for (int i = 0; i < 20; ++i) {
                final short short1 = readShort(resourceAsStream);
                if (array == null || array.length < short1) {
                    array = new byte[short1];
                }
                resourceAsStream.read(array, 0, short1);
                this.images[i] = Image.createImage(array, 0, short1);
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
            byte[] array = null;
            for (int i = 0; i < 9; ++i) {
                final short short1 = readShort(resourceAsStream);
                if (array == null || array.length < short1) {
                    array = new byte[short1];
                }
                resourceAsStream.read(array, 0, short1);
                this.dialogImages[i] = Image.createImage(array, 0, short1);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Same format with 8 entries into fontSheets, which must already be allocated.
     */
    private void loadSelectImages() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/sel");
            byte[] array = null;
            for (int i = 0; i < 8; ++i) {
                final short short1 = readShort(resourceAsStream);
                if (array == null || array.length < short1) {
                    array = new byte[short1];
                }
                resourceAsStream.read(array, 0, short1);
                this.fontSheets[i] = Image.createImage(array, 0, short1);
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
        this.autoFire = false;
        this.fireLatched = false;
        try {
            this.stageIndex = stage;
            this.cameraX = this.levelOffsetsB[this.stageIndex];
            this.retryCount = this.angles[this.stageIndex];
            this.hitCount = this.blockWidths[this.stageIndex];
            this.colBytes = this.frameMasks[this.stageIndex];
            this.colShorts = this.altFrames[this.stageIndex];
            this.lastKey2 = this.levelTimesA[this.stageIndex];
            this.lastAction = this.levelCounts[this.stageIndex];
            this.rowBytes = this.frameData[this.stageIndex];
            this.rowShorts = this.glyphColors[this.stageIndex];
            this.charBuffer = this.glyphs[this.stageIndex];
            this.charIndex = 0;
            this.frameIndex = 0;
            this.missCount = 0;
            // The view starts at the map bottom: lastAction rows of 16 px minus the 208-px screen.
            // Example: 100 rows gives 1392.
            this.hiScore = (this.lastAction << 4) - 208;
            this.combo = 0;
            this.driftY = (this.lastAction << 4) - 208;
            this.sfxVolume = 0;
            // The newest buffered row sits 224 px (14 rows) above the map end, matching the ring
            // that the full refill builds.
            this.musicVolume = (this.lastAction << 4) - 224;
            this.paused2 = true;
            this.player.frameCount = 1;
            this.player.setCenter(88, 168);
            this.clearAnimFrames();
            this.countdown = 0;
            this.cooldown = 80;
            this.startMusic();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/t");
            this.readPixelRowsFor(resourceAsStream, this.levelData[stage]);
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

    private void updateBoss() {
        // In normal play, or in state 12 on a stage whose type is negative, the scroll positions
        // advance by their velocities each tick.
        if (this.state != 12 || this.stageTypes[this.stageIndex] < 0) {
            this.missCount += this.ammo;
            this.hiScore += this.scrollSpeed;
            this.combo += this.accelX;
            this.driftY += this.accelY;
            // The map scrolls toward its top. Once the view top reaches the first tile row, state
            // 12 is entered exactly once.
            if (this.hiScore > this.tileSize || this.state == 12) {
                return;
            }
            if (this.stageTypes[this.stageIndex] >= 0) {
                this.state = 12;
                this.initLevel(0);
                this.cursorX = 0;
            } else {
                this.state = 12;
                this.phase = 8;
            }
        } else if (this.flagSet[this.stageTypes[this.stageIndex]] && this.phase < 5) {
            this.cursorX += 4;
            if (this.cursorX >= 16) {
                this.cursorX = 0;
            }
        }
    }

    /**
     * The back buffer is a ring of 14 tile rows of 16 px (224 px) covering the 208-px screen.
     * hiScore is the view top in map pixels, musicVolume the map y of the newest buffered row, and
     * sfxVolume that row's y inside the buffer.
     */
    private final void drawScrollingMap() {
        try {
            if (this.redrawTiles) {
                this.redrawTiles = false;
                this.screenGraphics.setColor(this.cameraX);
                // A full refill starts one row above the view: ((hiScore - scrollSpeed) / 16 - 1)
                // * lastKey2 tiles, where lastKey2 is tiles per map row. The 14 x 11 grid assumes
                // tileSize is 16, matching the << 4 positions.
                int tile = ((this.hiScore - this.scrollSpeed >> 4) - 1) * this.lastKey2;
                for (int row = 0; row < 14; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        final int base = this.rowBytes[tile] & 0xFF;
                        if (base == 0) {
                            this.screenGraphics.fillRect(col << 4, row << 4, this.tileSize, this.tileSize);
                        } else {
                            // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. Each tile is a 16x16
                            // pixel array with scan length 16, and rowShorts gives its
                            // manipulation. The base layer is drawn opaque and the overlay with
                            // transparency. Tile 0 is a plain fill in the cameraX colour.
                            this.directGraphics2.drawPixels(this.fontRows[base], false, 0, 16, col << 4, row << 4, this.tileSize, this.tileSize, this.rowShorts[tile], 4444);
                        }
                        final int overlay;
                        if (0 != (overlay = (this.colBytes[tile] & 0xFF))) {
                            this.directGraphics2.drawPixels(this.fontRows[overlay], true, 0, 16, col << 4, row << 4, this.tileSize, this.tileSize, this.colShorts[tile], 4444);
                        }
                        ++tile;
                    }
                }
            }
            // At most one new row is drawn per call, so the view must not climb more than one tile
            // between calls or buffered rows fall behind.
            if (this.hiScore <= this.musicVolume) {
                this.musicVolume -= this.tileSize;
                this.screenGraphics.setColor(this.cameraX);
                int tile = (this.musicVolume >> 4) * this.lastKey2;
                this.sfxVolume -= this.tileSize;
                if (this.sfxVolume < 0) {
                    // Wraps the ring: stepping up from row 0 lands on row 13 (13 * 16 = 208).
                    this.sfxVolume = 13 * this.tileSize;
                }
                // A negative tile index means the row lies above the map start, so that buffer
                // slot keeps its old contents.
                if (tile >= 0) {
                    final int tileY = this.sfxVolume;
                    for (int col = 0; col < 11; ++col) {
                        final int base = this.rowBytes[tile] & 0xFF;
                        if (base == 0) {
                            this.screenGraphics.fillRect(col << 4, tileY, this.tileSize, this.tileSize);
                        } else {
                            this.directGraphics2.drawPixels(this.fontRows[base], false, 0, 16, col << 4, tileY, this.tileSize, this.tileSize, this.rowShorts[tile], 4444);
                        }
                        final int overlay;
                        if (0 != (overlay = (this.colBytes[tile] & 0xFF))) {
                            this.directGraphics2.drawPixels(this.fontRows[overlay], true, 0, 16, col << 4, tileY, this.tileSize, this.tileSize, this.colShorts[tile], 4444);
                        }
                        ++tile;
                    }
                }
            }
            this.graphics.setClip(0, 0, 176, 208);
            if (this.state == 12) {
                // Two copies 224 px apart hide the ring's seam. For example, with sfxVolume 32 and
                // hiScore 5 px below musicVolume, the copies land at y -37 and 187. In state 12,
                // cursorX (0..12) shifts both copies.
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.sfxVolume - this.hiScore + this.musicVolume + this.cursorX, 0);
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.sfxVolume - this.hiScore + this.musicVolume + 224 + this.cursorX, 0);
            } else {
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.sfxVolume - this.hiScore + this.musicVolume, 0);
                this.graphics.drawImage(this.backBuffer, 0, 0 - this.sfxVolume - this.hiScore + this.musicVolume + 224, 0);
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
        this.drawNumberBox(0);
        for (int i = 0; i < 4; ++i) {
            // Stages below elementType are selectable and the one under the cursor is highlighted.
            // The rest are drawn in a third colour.
            if (i < this.elementType) {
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
    private void drawPanel(final int n, final int n2) {
        this.graphics.setColor(12874);
        this.graphics.fillRoundRect(n + 2, n2 + 2, 152, this.buttonHeight - 2, 20, 20);
        this.graphics.setColor(16761145);
        this.graphics.fillRoundRect(n, n2, 152, this.buttonHeight - 2, 20, 20);
        this.graphics.setColor(7937847);
        this.graphics.fillRoundRect(n + 3, n2 + 1, 146, this.buttonHeight - 4, 16, 16);
        this.graphics.setColor(11609931);
        this.graphics.fillArc(n + 3, n2 + 1, this.buttonHeight - 4, this.buttonHeight - 4, 0, 360);
    }

    private void drawNameEntry(final boolean b) {
        this.graphics.setClip(0, 0, 176, 208);
        this.clearBackground();
        this.drawEffects();
        if (!this.animating) {
            return;
        }
        this.drawNumberBox(1);
        this.graphics.drawImage(this.borderImages[11], 176 - this.borderImages[11].getWidth(), 5, 0);
        // borderImages[12] is a column of 9-px labels; the 40x9 clip shows the one for table
        // cursorIndex.
        this.graphics.setClip(121, 11, 40, 9);
        this.graphics.drawImage(this.borderImages[12], 121, 11 - 9 * this.cursorIndex, 0);
        this.graphics.setClip(0, 0, 176, 208);
        // Arrows appear only when another table exists on that side; tables run 0..3.
        if (this.cursorIndex > 0) {
            this.graphics.drawImage(this.borderImages[13], 109, 12, 0);
        }
        if (this.cursorIndex < 3) {
            this.drawAnchored(this.borderImages[13], 159, 12, 1);
        }
        for (int i = 0; i < 6; ++i) {
            this.drawPanel(11, 42 + this.buttonSpacing * i);
            this.drawNumber(i + 1, 18, 42 + this.buttonSpacing * i + 5);
        }
        this.graphics.setColor(16777215);
        for (int j = 0; j < 6; ++j) {
            // The selectedSlot row is drawn afterwards, so selectedSlot must be a valid index into
            // the row.
            if (j != this.selectedSlot) {
                this.graphics.drawString(this.highScoreNames[this.cursorIndex][j], 45, 45 + this.buttonSpacing * j, 0);
                this.drawNumberAligned(this.highScores[this.cursorIndex][j], 156, 45 + this.buttonSpacing * j + this.fontHeight - 8, true);
            }
        }
        if (b) {
            // Blinks: the row is visible for 8 of every 16 frames.
            if ((this.blinkCounter & 0xF) < 8) {
                this.graphics.drawString("Enter your name", 45, 45 + this.buttonSpacing * this.selectedSlot, 0);
                this.drawNumberAligned(this.highScores[this.cursorIndex][this.selectedSlot], 156, 45 + this.buttonSpacing * this.selectedSlot + this.fontHeight - 8, true);
            }
        }
        else {
            this.graphics.drawString(this.highScoreNames[this.cursorIndex][this.selectedSlot], 45, 45 + this.buttonSpacing * this.selectedSlot, 0);
            this.drawNumberAligned(this.highScores[this.cursorIndex][this.selectedSlot], 156, 45 + this.buttonSpacing * this.selectedSlot + this.fontHeight - 8, true);
        }
    }

    /**
     * frameCounter selects the screen. Any non-zero pendingActions draws a transition on top of
     * whichever screen is shown.
     */
    private void drawCurrentScreen() {
        switch (this.frameCounter) {
            case 0: {
                if (this.levelImage != null && this.introType != 0) {
                    if (this.hudMode == 2) {
                        this.graphics.setColor(0);
                    }
                    else {
                        this.graphics.setColor(16777215);
                    }
                    this.graphics.fillRect(0, 0, 176, 208);
                    // Subtraction binds before >>, so this centres the image at (176 - width) / 2.
                    this.graphics.drawImage(this.levelImage, 176 - this.levelImage.getWidth() >> 1, 208 - this.levelImage.getHeight() >> 1, 0);
                    break;
                }
                break;
            }
            case 1: {
                if (this.borderImages[0] != null) {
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
                if (this.frameCounter == 12) {
                    this.drawBeams();
                }
                this.drawPool(6);
                this.drawPool(3);
                this.drawPool(8);
                this.drawPool(2);
                this.drawCircles();
                this.drawPlayer();
                this.drawPool(5);
                this.drawPool(4);
                this.drawParticles(0);
                this.restoreGraphicsState(savedState);
                if (this.frameCounter == 3 && this.countdown <= 12) {
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.setColor(0);
                    // Bars close in from top and bottom. countdown 12 gives 0 px, 6 gives 52 px,
                    // and 0 gives 104 px, half of 208, so the screen is fully black.
                    final int fade = (12 - this.countdown) * 104 / 12;
                    this.graphics.fillRect(0, 0, 176, fade);
                    this.graphics.fillRect(0, 208 - fade, 176, fade);
                }
                this.drawBottomButtons(0, -1);
                break;
            }
            case 21: {
                this.drawScrollingMap();
                this.drawPool(10);
                this.drawHud();
                this.drawPool(1);
                // keyState > 0 guards against reading buffer[-1]. Beams show only while the last
                // buffered entry is 12.
                if (this.keyState > 0 && this.buffer[this.keyState - 1] == 12) {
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
            case 7: {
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
                if (this.level <= 16) {
                    // level 0..16 maps to a bar height of 0..104; level 8 gives 52.
                    final int fade = 104 * this.level / 16;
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
                this.renderFrame();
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
        if (this.pendingActions != 0) {
            this.drawTransition();
        }
    }

    private void drawStory(final boolean story, final String text) {
        this.clearBackground();
        this.drawEffects();
        if (this.animating) {
            this.drawNumberBox(story ? 3 : 4);
            this.drawFrameBox(14, 36, 149, 160);
            this.graphics.setColor(63423);
            this.drawText(text, this.textScrollLine, 20, 40, 140, 150);
            this.drawScrollBar();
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
            // Keypad 1 and 3 toggle autoFire, only in states 3 and 12. Switching it on requires
            // fireLatched to be clear and paused2 set.
            case 49:
            case 51: {
                if (this.state != 3) {
                    if (this.state != 12) {
                        break;
                    }
                }
                if (this.autoFire) {
                    this.autoFire = false;
                    break;
                }
                if (!this.fireLatched && this.paused2) {
                    this.autoFire = true;
                    break;
                }
                break;
            }
        }
        this.keyCode = lastKey;
    }

    public final void keyReleased(final int n) {
        switch (n) {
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
                // Releasing left or right also resets bonusTimer.
                this.bonusTimer = 0;
                break;
            }
            case -4:
            case 54: {
                this.keys[3] = false;
                this.bonusTimer = 0;
                break;
            }
        }
        // Set on every key release, whichever key it was.
        this.paused = true;
    }

    /**
     * images[19] is a strip of 8x8 cells with digit d at x = 8*d. Each digit is drawn shifted left
     * by its cell and clipped to a single cell. Example: the '4' in 42 is drawn at x - 32. -1
     * shows the cell at x 80. Other negative values are not supported, since '-' yields a negative
     * cell.
     */
    private void drawNumber(final int n, final int n2, final int n3) {
        if (n == -1) {
            this.graphics.setClip(n2, n3, 8, 8);
            this.graphics.drawImage(this.images[19], n2 - 80, n3, 0);
            this.graphics.setClip(0, 0, 176, 208);
            return;
        }
        final String string = Integer.toString(n);
        for (int i = 0; i < string.length(); ++i) {
            final int digit = string.charAt(i) - '0';
            this.graphics.setClip(n2 + i * 8, n3, 8, 8);
            this.graphics.drawImage(this.images[19], n2 + (i - digit) * 8, n3, 0);
        }
        this.graphics.setClip(0, 0, 176, 208);
    }

    private void drawNumberAligned(final int n, int n2, final int n3, final boolean b) {
        final String string = Integer.toString(n);
        if (b) {
            // Treats n2 as the right edge, 8 px per digit.
            n2 -= 8 * string.length();
        }
        this.drawNumber(n, n2, n3);
    }

    private void addScore(int value) {
        // Caps the value at 8 digits.
        if (value > 99999999) {
            value = 99999999;
        }
        // Every 80000 points adds one to the counter
        if (value > this.dirX && this.dirX / 80000 < value / 80000) {
            ++this.dirY;
        }
        this.dirX = value;
    }

    private void addBonus(final int n) {
        // Adds n plus 100 per difficulty level. Example: difficulty 2 and n 50 add 250.
        this.addScore(this.dirX + n + 100 * this.difficulty);
    }
}
