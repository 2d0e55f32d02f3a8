import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
    implements Runnable, CommandListener {
    private int state;
    private int frameCounter;
    private Graphics graphics; // graphics
    private Graphics screenGraphics;
    private DirectGraphics directGraphics; // direct graphics
    private DirectGraphics directGraphics2;
    private final Font font = Font.getFont(32, 0, 8); // font
    private int stageIndex;
    private boolean running;
    private int attackType;
    private int cameraX;
    private int difficulty;
    private int difficulty2;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private int viewX;
    private int viewY;
    private Image offscreenImage;
    private int effectTimer;
    private boolean menuActive;
    private Sprite[][] sprites;
    private int[] poolCounts;
    private Sprite bossSprite2;
    private int actionTimer;
    private final int[] circleColors;
    public final byte[] saveData;
    private int bossState;
    public int currentLevel;
    private String message;
    private Image[] images;
    private final int[] stageTypes;
    private int cursorIndex; // cursor
    private boolean portraitShown;
    public static final int[] palette;
    private int dirX;
    private int dirY;
    private int healthMax;
    private int blinkFrame;
    private boolean soundOn;
    private final String[] menuLabels2;
    private final String[][] menuValues;
    public static short[][][] spriteFrames;
    public static short[][] frameOffsetX;
    public static short[][] tileRows;
    public static short[][] frameData2;
    public static int[][] costTable;
    private int blinkCounter;
    private int cursorIndex2;
    private boolean fired;
    private static short[] nibblePalette; //local palette
    public static short[] anchorX;
    public static short[] anchorY;
    private short[][] fontRows;
    public static short[][] typePixels;
    public static short[] curveTable;
    public static int[] bounds;
    public static boolean[] animatedTypes;
    private char[][] glyphs;
    private byte[][] frameData;
    private byte[][] frameMasks;
    private short[][] glyphColors;
    private short[][] altFrames; //colors
    private int[] levelTimesA;
    private int[] blockWidths;
    private int[] levelCounts;
    private int[] blockRows;
    private int[] angles;
    private int[] levelOffsetsB;
    public byte[][] levelData;
    private int dialogIndex;
    private int available;
    private int dialogSpeed;
    private boolean[] buttonHeld;

    private void drawHealthBar() {
        int health = 0;
        switch (stageTypes[stageIndex]) {
            case -1:
                // Stage type -1 has no health bar.
                return;
            case 0:
                health = bossSprite2.bonusCount;
                break;
            case 1:
                // Boss states not listed leave health at 0, drawing an empty bar.
                switch (bossState) {
                    case 0:
                        health = bossSprite2.bonusCount;
                        break;
                    case 2:
                        health = sprites[7][8].bonusCount;
                        break;
                }
                break;
            case 2:
                switch (bossState) {
                    case 0:
                        health = sprites[7][1].bonusCount;
                        break;
                    case 4:
                        health = sprites[7][10].bonusCount;
                        break;
                }
                break;
        }

        // Scales health to 0..65 px; 30 of 60 gives 32. healthMax must not be zero.
        health = 65 * health / healthMax;
        graphics.setColor(16754690);
        graphics.drawRect(54, 3, 66, 2);
        graphics.setColor(2171169);
        graphics.fillRect(55, 4, 65, 1);
        graphics.setColor(4784124);
        graphics.fillRect(55, 4, health, 1);
    }

    private void drawHud() {
        graphics.drawImage(images[0], 2, 5, 0);
        drawNumber(-1, 24, 6);
        drawNumber(dirY - 1, 34, 6);
        graphics.drawImage(images[1], 176 - images[1].getWidth(), 7, 0);
        drawNumberAligned(dirX, 172, 6, true);
        graphics.drawImage(images[2], 2, 187, 0);
        if (dialogIndex > 0) {
            // Clip width equals dialogIndex, revealing that many pixels of images[4].
            graphics.setClip(36, 193, 20 * dialogIndex / 20, 4);
            graphics.drawImage(images[4], 36, 193, 0);
            // Each clipped draw restores the full 176x208 clip for the draws after it.
            graphics.setClip(0, 0, 176, 208);
        }

        if (available > 0) {
            graphics.setColor(850651);
            // Dashes are 7 px apart; the marker x equals the start of dash dialogSpeed − 1.
            for (int i = 0; i < available; ++i) {
                graphics.drawLine(33 + 7 * i, 202, 38 + 7 * i, 202);
            }
            graphics.drawImage(images[6], 26 + 7 * dialogSpeed, 204, 0);

            graphics.drawImage(images[7], 57, 185, 0);
            graphics.setClip(94, 189, 12, 12);
            // images[8] is a strip of 12 px frames; the 12x12 clip shows frame dialogSpeed − 1.
            graphics.drawImage(images[8], 106 - 12 * dialogSpeed, 189, 0);
            graphics.setClip(0, 0, 176, 208);
        }
        if (portraitShown) {
            drawPortrait();
        }
        if (state == 12) {
            drawHealthBar();
        }
        if (buttonHeld[1]) {
            graphics.drawImage(images[5], 21, 180, 0);
            drawNumber(-1, 35, 181);
            drawNumber(2, 42, 181);
        }
        // While actionTimer is positive, the banner shows on three of every four counts.
        if (actionTimer > 0 && (actionTimer & 3) < 3) {
            graphics.setClip(61, 184, 115, 13);
            // images[12] holds 115 px frames; attackType picks one through the clip.
            graphics.drawImage(images[12], 61 - attackType * 115, 184, 0);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    private void drawPortrait() {
        graphics.setClip(2, 162 + 1, 28, 40);
        // images[3] holds 28 px frames picked by blinkFrame.
        graphics.drawImage(images[3], 2 - blinkFrame * 28, 162 + 1, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawBottomButtons(int left, int right) {
        graphics.setClip(0, 0, 176, 208);
        // 0 draws images[9], 1 draws images[10], any other value leaves that corner empty; both
        // sit 2 px in from the bottom corners.
        if (left == 0) {
            graphics.drawImage(images[9], 2, 208 - images[9].getHeight() - 2, 0);
        } else if (left == 1) {
            graphics.drawImage(images[10], 2, 208 - images[10].getHeight() - 2, 0);
        }

        if (right == 1) {
            graphics.drawImage(images[10], 176 - images[10].getWidth() - 2, 208 - images[10].getHeight() - 2, 0);
        } else if (right == 0) {
            graphics.drawImage(images[9], 176 - images[9].getWidth() - 2, 208 - images[9].getHeight() - 2, 0);
        }
    }

    public final void paint(Graphics target) {
        graphics = target;
        if (state == 3) {
            // directGraphics2 is refreshed from screenGraphics only while state is 3.
            directGraphics2 = DirectUtils.getDirectGraphics(screenGraphics);
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (fired) {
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
        if (menuActive) {
            drawNumberBox(2);
            // The third row, showing difficulty, appears only in extended mode.
            for (int item = 0; item < (extended ? 3 : 2); ++item) {
                graphics.setColor(11609931);
                if (item == cursorIndex) {
                    graphics.setColor(16761145);
                }
                drawAlignedString((new StringBuffer()).append(menuLabels2[item]).append(":").toString(), 88, 40 + 20 * item, 2);
                // Each row picks its value label from soundOn, difficulty2 or difficulty;
                // menuValues[item] must cover those indices.
                int valueIndex = 0;
                switch (item) {
                    case 0:
                        valueIndex = soundOn ? 1 : 0;
                        break;
                    case 1:
                        valueIndex = difficulty2;
                        break;
                    case 2:
                        valueIndex = difficulty;
                        break;
                }

                graphics.drawString(menuValues[item][valueIndex], 98, 40 + 20 * item, 0);
            }
        }
    }

    private final void loadLevelData(InputStream in) throws Exception {
        ballTypeBase = 5;
        short typeCount;
        // typeCount sizes every per-type array and must cover bonusCount plus the three extra
        // counts read later.
        typePixels = new short[typeCount = readShort(in)][];
        anchorX = new short[typeCount];
        anchorY = new short[typeCount];
        curveTable = new short[typeCount];
        animatedTypes = new boolean[typeCount];
        bonusCount = readShort(in);
        bounds = new int[bonusCount * 4];

        for (int index = 0; index < bonusCount; ++index) {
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

            short anchor = readShort(in);
            // Bounds are stored unsigned, 0..255.
            bounds[index * 4 + 0] = in.read() & 0xff;
            bounds[index * 4 + 1] = in.read() & 0xff;
            bounds[index * 4 + 2] = in.read() & 0xff;
            bounds[index * 4 + 3] = in.read() & 0xff;
            short width = readShort(in);
            short height = readShort(in);
            // curveTable holds the row stride in pixels: width, doubled for two-palette types.
            // Width 10 gives stride 20.
            curveTable[index] = (short) (width * (animatedTypes[index] ? 2 : 1));
            anchorX[index] = anchor;
            anchorY[index] = height;
            short[] pixels = new short[width * height * (animatedTypes[index] ? 2 : 1)];

            readPixelRows(in, pixels, paletteOffset, altPaletteOffset, (short) 0, nibblePalette, width, height, animatedTypes[index]);
            typePixels[index] = pixels;
        }
        int[] extraCounts = new int[3];
        for (int group = 0; group < 3; ++group) {
            extraCounts[group] = readShort(in);
        }

        // Extra types follow the bonusCount main types in the same arrays.
        int slot = bonusCount;
        for (int group = 0; group < 3; ++group) {
            for (int n = 0; n < extraCounts[group]; ++n) {
                int paletteOffset = in.read() << 4;
                short anchor = readShort(in);
                short width = readShort(in);
                short height = readShort(in);
                curveTable[slot] = width;
                anchorX[slot] = anchor;
                anchorY[slot] = height;
                short[] pixels = new short[width * height];

                readPixelRows(in, pixels, paletteOffset, 0, (short) 0, nibblePalette,
                          width, height, false);
                typePixels[slot] = pixels;
                ++slot;
            }
        }

        // Group boundaries: group 0 spans [bonusCount, bombCount), group 1 [bombCount, fadeLevel),
        // group 2 starts at fadeLevel. Counts 10, 3 and 4 give bombCount 13 and fadeLevel 17.
        bombCount = bonusCount + extraCounts[0];
        fadeLevel = bombCount + extraCounts[1];
    }

    private final void loadSpriteSet(int set, InputStream in) {
        try {
            short count = readShort(in); // number of sprites

            spriteFrames[set] = new short[count][]; //sprites
            frameOffsetX[set] = new short[count];
            tileRows[set] = new short[count]; //height
            frameData2[set] = new short[count];
            costTable[set] = new int[count * 4];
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

                int offset = in.read() & 0xff;
                // The byte cast keeps these signed, so values 128..255 become -128..-1, unlike the
                // unsigned bounds in loadLevelData.
                costTable[set][frame * 4 + 0] = (byte) (in.read() & 0xff);

                costTable[set][frame * 4 + 1] = (byte) (in.read() & 0xff);
                costTable[set][frame * 4 + 2] = (byte) (in.read() & 0xff);
                costTable[set][frame * 4 + 3] = (byte) (in.read() & 0xff);
                // Width and height are single bytes here, where loadLevelData reads them as
                // shorts.
                int width = in.read() & 0xff;
                int height = in.read() & 0xff;

                frameData2[set][frame] = (short) (width * (doubled != 0 ? 2 : 1));

                // offset and height are also narrowed through byte, so values above 127 are stored
                // negative.
                frameOffsetX[set][frame] = (byte) offset;
                tileRows[set][frame] = (byte) height;
                pixels = new short[width * height * (doubled != 0 ? 2 : 1)];

                byte transparent = 0;
                readPixelRows(in, pixels, paletteOffset, altPaletteOffset, transparent, nibblePalette, width,
                          height, doubled != 0);
                spriteFrames[set][frame] = pixels;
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

    private final void loadRowTable(InputStream in, byte[] paletteIndices) throws Exception {
        // The old table is released before the new one is allocated, so both are never held at
        // once.
        fontRows = null;
        Thread.sleep(20L);
        fontRows = new short[130][];

        for (int row = 0; row < 130; ++row) {
            short[] pixels = new short[256];
            // Only the first 128 bytes are filled; each holds two 4-bit pixels, giving the 256
            // pixels of a row.
            byte[] packedRow = new byte[256];

            for (int i = 0; i < 128; ++i) {
                packedRow[i] = (byte) in.read();
            }

            // Rows with a negative palette index are read but not decoded, leaving a null entry in
            // fontRows.
            if (paletteIndices[row] >= 0) {
                // The index is shifted to a 16-entry bank and masked to 0..240, so with the 512
                // added in decodeRowPixels, row colours come from entries 513..767 of
                // nibblePalette. Transparent pixels take the 12-bit colour packed from cameraX.
                decodeRowPixels(packedRow, pixels, ((paletteIndices[row] << 4) & 255),
                    (short) (packColor444(cameraX) & 0xFFF), nibblePalette);
                fontRows[row] = pixels;
            }
        }
    }

    public final void run() {
        state = 0;
        running = true;

        try {
            while (running) {
                long frameStart = System.currentTimeMillis();
                // frameCounter holds the state from before this frame's updateState call.
                frameCounter = state;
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

            // Reached only when running is cleared; an exception leaves through the catch without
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
        while (cursorIndex2 < target) {
            ++cursorIndex2;
            // fired makes paint draw the loading screen; each percent is painted before the next.
            fired = true;
            repaint();
            serviceRepaints();
        }

        // Only an exact 100 ends the loading display and resets progress for the next load.
        if (cursorIndex2 == 100) {
            cursorIndex2 = 0;
            fired = false;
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
        int barWidth = cursorIndex2 * 100 / 100;
        graphics.setColor(16711680);
        graphics.fillRect(38, 101, barWidth, 4);
        graphics.setColor(16777215);
        drawAlignedString((new StringBuffer()).append("loading..").append(cursorIndex2).append("%").toString(), 88, 109,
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
                // Alpha is forced to opaque; the colour is kept in both levelOffsetsB and cameraX.
                levelOffsetsB[set] = cameraX = (readInt(in))
                    | 0xFF000000;
                angles[set] = readShort(in);
                blockWidths[set] = readShort(in);
                blockRows[set] = readShort(in);
                int width = blockWidths[set];
                frameMasks[set] = new byte[width * blockRows[set]];
                altFrames[set] = new short[width * blockRows[set]];

                int row;
                int col;
                int packed;
                // Two passes over the grid: first one tile index byte per cell, then one byte per
                // cell whose low nibble picks a palette colour and whose high nibble is recorded
                // against that tile index.
                for (row = 0; row < blockRows[set]; ++row) {
                    for (col = 0; col < blockWidths[set]; ++col) {
                        frameMasks[set][row * width + col] = (byte) in
                            .read();
                    }
                }

                for (row = 0; row < blockRows[set]; ++row) {
                    for (col = 0; col < blockWidths[set]; ++col) {
                        packed = in.read();
                        altFrames[set][row * width + col] = (short) palette[packed & 15];
                        // levelData[set] is indexed by the unsigned tile byte, so it needs 256
                        // entries; when a tile index repeats, the last cell's nibble wins.
                        levelData[set][frameMasks[set][row * width + col] & 255] = (byte) (packed >> 4 & 15);
                    }
                }

                levelTimesA[set] = readShort(in);
                levelCounts[set] = readShort(in);
                int frameWidth = levelTimesA[set];
                frameData[set] = new byte[frameWidth * levelCounts[set]];
                glyphColors[set] = new short[frameWidth * levelCounts[set]];

                for (row = 0; row < levelCounts[set]; ++row) {
                    for (col = 0; col < levelTimesA[set]; ++col) {
                        frameData[set][row * frameWidth + col] = (byte) in.read();
                    }
                }

                // Same layout as the first grid, writing into the same levelData table.
                for (row = 0; row < levelCounts[set]; ++row) {
                    for (col = 0; col < levelTimesA[set]; ++col) {
                        packed = in.read();
                        glyphColors[set][row * frameWidth + col] = (short) palette[packed & 15];
                        levelData[set][frameData[set][row * frameWidth + col] & 255] = (byte) (packed >> 4 & 15);
                    }
                }

                int glyphCount = readShort(in);
                glyphs[set] = new char[glyphCount];

                for (int i = 0; i < glyphCount; ++i) {
                    glyphs[set][i] = (char) readShort(in);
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

    private void drawCircles() {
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

            // The circleColors entry is passed as the marker size.
            drawIndicator(sprite.posX, sprite.posY, sprite.getRegister(0), circleColors[sprite.getRegister(6)],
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
}
