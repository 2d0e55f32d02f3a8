import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    private boolean[] keys = new boolean[4];
    
    private final int[] durations = { 60, 110, 80, 120 };
    
    private Image backBuffer;
    
    private int state;
    
    private int frameCounter;
    
    private Graphics graphics;
    
    private Graphics screenGraphics;
    
    private DirectGraphics directGraphics;
    
    private final int fontHeight = font.getHeight();
    
    private int lastKey;
    
    private int keyCode;
    
    private boolean paused;
    
    private int level;
    
    private int stageIndex;
    
    private int keyState;
    
    private final Form mainForm;
    
    private String playerName;
    
    private TextField nameField;
    
    private Command okCommand;
    
    private boolean menuActive;
    
    private Random random;
    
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
    
    /**
     * Key codes that must be entered in order on the main menu. cheatIndex counts how many have
     * matched so far.
     */
    private final int[] cheatCode;
    
    private int cheatIndex;
    
    private boolean chargeOn;
    
    /**
     * High scores: 4 difficulty tables of 6 slots each, indexed [difficulty][slot].
     */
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
    
    private int actionTimer;
    
    private int comboCount;
    
    private int bonusCounter;
    
    private int attackMode;
    
    public final byte[] saveData;
    
    public int score;
    
    private Image[] borderImages;
    
    private int cursorIndex;
    
    private byte elementType;
    
    private int elementIndex;
    
    private int hitCooldown;
    
    private int elapsed;
    
    private boolean autoFire;
    
    public static final int[] palette;
    
    private int dirX;
    
    private int dirY;
    
    private int blinkFrame;
    
    private boolean soundOn;
    
    public static short[][][] spriteFrames;
    
    public static short[][] frameOffsetX;
    
    public static short[][] tileRows;
    
    public static short[][] frameData2;
    
    public static int[][] costTable;
    
    private int blinkCounter;
    
    private static short[] nibblePalette;
    
    public static short[] anchorX;
    
    public static short[] anchorY;
    
    public static int[] bounds;
    
    public byte[][] levelData;
    
    private int optionTimer;
    
    private Image[] effectImages;
    
    private int dialogIndex;
    
    private int available;
    
    private int dialogSpeed;
    
    private int pendingActions;
    
    private int actionCount;
    
    /**
     * Empties pools 1..11. Pool 0 keeps its five fixed sprites.
     */
    private void clearAnimFrames()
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
        this.screenGraphics = this.backBuffer.getGraphics();
        for (int index = 0; index < 4; ++index)
        {
            this.keys[index] = false;
        }
        this.hudMode = 0;
        (this.random = new Random()).setSeed(System.currentTimeMillis());
        this.advanceLoading(0);
        this.difficulty = 1;
        this.soundOn = true;
        this.loadSaveData();
        // Pool sizes are fixed here. enemyBalls has one row per slot of pool 1 (22), and
        // bonusBalls one row per slot of pool 10 (10). Changing either pool size needs the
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
        this.enemyBalls = new Sprite[22][5];
        this.bonusBalls = new Sprite[10][8];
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
                            this.enemyBalls[slot][part] = new Sprite(new int[6]);
                        }
                    }
                    else if (type == 10)
                    {
                        for (int part = 0; part < 8; ++part)
                        {
                            this.bonusBalls[slot][part] = new Sprite(new int[6]);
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
            // 768 palette entries are read in order before the level data from the same stream, so
            // the stream position depends on this count.
            GameCanvas.nibblePalette = new short[768];
            // each palette entry is stored with its alpha bits forced on
            for (int pixel = 0; pixel < 768; ++pixel)
            {
                GameCanvas.nibblePalette[pixel] = (short)(packColor444(this.readInt(resourceAsStream)) | 0xF000);
            }
            this.loadLevelData(resourceAsStream);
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
            this.player = this.sprites[7][0];
            this.menuSprite1 = this.sprites[0][0];
            this.bossSprite = this.sprites[0][1];
            this.helperSprite = this.sprites[0][2];
            this.deathSprite = this.sprites[0][3];
            this.bossSprite2 = this.sprites[0][4];
            this.menuSprite1.setFrame(0, 88, 178, 0, 0, 1);
            // Each pause adds 100 ms, 500 ms in total, to loading.
            Thread.sleep(100L);
            this.bossSprite.setFrame(1, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.helperSprite.setFrame(2, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.deathSprite.setFrame(3, 88, 178, 0, 0, 1);
            Thread.sleep(100L);
            this.bossSprite2.setFrame(4, 88, 178, 0, 0, 1);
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
        this.dirX = 0;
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
     * The value taken from palette is passed as the drawImage manipulation argument. The image
     * itself is always anchored with 0, top-left.
     */
    private void drawAnchored(final Image image, final int x, final int y, final int anchor)
    {
        this.directGraphics.drawImage(image, x, y, 0, GameCanvas.palette[anchor]);
    }
    
    private void renderTitle()
    {
        this.clearBackground();
        if (this.level >= 15 && !this.animating)
        {
            this.drawPortrait();
        }
        this.drawEffects();
        // The prompt is shown on 3 of every 8 ticks, when level & 7 is 0, 1 or 2.
        if (this.level >= 15 && (this.level & 0x7) < 3 && !this.animating)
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
            this.graphics.drawImage(this.borderImages[8], 0, row, 0);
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
        if (this.level > 5)
        {
            this.drawPortrait();
        }
        this.drawEffects();
        if (this.level > 5)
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
        if (this.level > 5)
        {
            this.drawPortrait();
        }
        this.drawEffects();
        if (this.level > 5)
        {
            this.drawButton(92, 13, 75, 185);
            this.graphics.setColor(4885664);
            for (int item = 0; item < 5; ++item)
            {
                this.drawAlignedString(this.menuHints[item], 129, 35 + 20 * item, 1);
            }
            this.graphics.setColor(16761145);
            this.drawAlignedString(this.menuHints[this.cursorIndex], 129, 35 + 20 * this.cursorIndex, 1);
        }
    }
    
    /**
     * level is set to -1 so the main menu's opening steps run at level 0 on its first counted
     * tick.
     */
    private final void enterMainMenu()
    {
        this.state = 2;
        this.frameCounter = 2;
        this.trimEffects(0);
        this.level = -1;
        this.cursorIndex = 0;
        this.insertHighScore();
        this.stopMusic();
    }
    
    /**
     * Advances the screen numbered by state by one tick. Many screens use level as a tick counter
     * that the case increments at its end. Setting level to -1 before that increment makes the
     * next tick start at 0 and replay the screen's opening steps.
     */
    private void updateState()
    {
        switch (this.state)
        {
            // Intro: each splash image /l0.png.. is shown for 20 ticks, fading out at tick 1 and
            // in at tick 15. After the third image (hudMode 2) the game loads and the title
            // starts.
            case 0:
            {
                ++this.introType;
                if (this.introType == 20)
                {
                    if (this.hudMode >= 2)
                    {
                        this.levelImage = null;
                        this.initGame();
                        this.state = 1;
                        this.level = 0;
                        this.resetWaves();
                        break;
                    }
                    ++this.hudMode;
                    this.levelImage = null;
                }
                if (this.introType == 1)
                {
                    this.startFadeOut();
                }
                else if (this.introType == 15)
                {
                    this.startFadeIn();
                }
                if (this.levelImage == null)
                {
                    try
                    {
                        // If the image fails to load, levelImage stays null and the load is
                        // retried on the next tick.
                        this.levelImage = Image.createImage(new StringBuffer().append("/l").append(this.hudMode).append(".png").toString());
                        this.introType = 0;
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
                if (this.level == 0)
                {
                    this.drawBorder(false);
                }
                else if (this.level == 5)
                {
                    this.addEffect(this.borderImages[5], 2, 8, 2, 20, 0, 0);
                }
                else if (this.level == 14)
                {
                    this.addEffect(this.borderImages[6], 0, 1, 80, 12, 0, 0);
                }
                // Any key from level 15 on starts the exit slide once, because animating blocks a
                // second trigger. Level is forced back to 15, so the title always leaves when
                // level passes 20, about five ticks later.
                if (this.level >= 15 && this.keyCode != 0 && !this.animating)
                {
                    this.level = 15;
                    this.animating = true;
                    this.queueBorder(false);
                    this.setEffect(4, 1, 5, 2, 20, -this.effectImages[4].getWidth(), 20);
                    this.setEffect(5, 3, 5, 80, 12, 0, 0);
                }
                ++this.level;
                if (this.level > 20 && this.animating)
                {
                    this.trimEffects(0);
                    this.cursorIndex = 0;
                    this.state = 2;
                    this.level = 0;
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
                            // chargeOn is consumed by the next new game or stage select, which
                            // picks 99 instead of 3 for dirY and then clears it. The full sequence
                            // therefore affects only one game.
                            this.chargeOn = true;
                        }
                    }
                    else
                    {
                        this.cheatIndex = 0;
                    }
                }
                if (this.level == 0)
                {
                    this.drawBorder(true);
                    this.addEffect(this.borderImages[5], 1, 5, -this.borderImages[5].getWidth(), 20, 2, 20);
                }
                else if (this.level > 5)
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
                        if (this.elementType == 1 && this.cursorIndex == 1)
                        {
                            this.cursorIndex = 0;
                        }
                        switch (this.cursorIndex)
                        {
                            case 0:
                            {
                                this.clearAnimFrames();
                                this.stageIndex = 0;
                                this.actionTimer = 0;
                                this.bonusCounter = 0;
                                this.attackMode = 2;
                                this.dirX = 0;
                                this.dirY = (this.chargeOn ? 99 : 3);
                                this.chargeOn = false;
                                this.levelImage = null;
                                this.state = 15;
                                this.frameCounter = 15;
                                this.cursorIndex = 0;
                                this.level = 0;
                                this.dialogIndex = 0;
                                this.available = 0;
                                this.dialogSpeed = 0;
                                break;
                            }
                            case 1:
                            {
                                this.clearAnimFrames();
                                this.actionTimer = 0;
                                this.bonusCounter = 0;
                                this.attackMode = 2;
                                this.dirX = 0;
                                this.dirY = (this.chargeOn ? 99 : 3);
                                this.chargeOn = false;
                                // Stage select opens with the cursor on the highest unlocked
                                // stage, elementType - 1.
                                this.state = 62;
                                this.frameCounter = 62;
                                this.cursorIndex = this.elementType - 1;
                                this.animating = false;
                                this.level = -1;
                                this.dialogIndex = 0;
                                this.available = 0;
                                this.dialogSpeed = 0;
                                break;
                            }
                            case 2:
                            {
                                this.state = 64;
                                this.frameCounter = 64;
                                this.cursorIndex = this.difficulty;
                                this.animating = false;
                                this.level = -1;
                                break;
                            }
                            case 3:
                            {
                                this.pushState(20);
                                this.frameCounter = 20;
                                this.cursorIndex = 0;
                                this.animating = false;
                                this.level = -1;
                                break;
                            }
                            case 4:
                            {
                                this.pushState(9);
                                this.frameCounter = 9;
                                this.elapsed = 0;
                                this.animating = false;
                                this.level = -1;
                                break;
                            }
                            case 5:
                            {
                                this.pushState(8);
                                this.frameCounter = 8;
                                this.elapsed = 0;
                                this.animating = false;
                                this.level = -1;
                                break;
                            }
                            // Saves and then clears menuActive.
                            case 6:
                            {
                                this.saveHighScores();
                                this.menuActive = false;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                    }
                }
                ++this.level;
                break;
            }
            // randomByte is 0..255, so on difficulty2 2 a particle spawns on about 10 of every 256
            // ticks.
            case 3:
            {
                if (this.difficulty2 == 2 && this.randomByte() < 10)
                {
                    this.spawnParticle();
                }
            }
            // falls through: stage play shares the update below
            case 12:
            {
                if (this.autoFire)
                {
                    ++this.blinkFrame;
                    if (this.blinkFrame > 3)
                    {
                        this.blinkFrame = 0;
                    }
                    if ((this.blinkCounter & 0x7) == 0x0)
                    {
                        this.addDialogProgress(1);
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
                this.updateItems();
                this.updateEnemies();
                this.updateBullets();
                this.updateEnemies2();
                this.updateEnemies3();
                this.updateObjects();
                if (this.state == 12)
                {
                    this.runStageScript();
                    if (this.hitCooldown > 0)
                    {
                        --this.hitCooldown;
                    }
                }
                this.updateBullets2();
                this.updateParticles();
                break;
            }
            case 7:
            {
                this.updateEffects();
                this.updateWaves();
                if (this.level == 0)
                {
                    this.drawBorder(true);
                    this.addEffect(this.borderImages[5], 1, 5, -this.borderImages[5].getWidth(), 20, 2, 20);
                }
                else if (this.level > 5)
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
                                this.level = -1;
                                this.animating = false;
                                break;
                            }
                            case 2:
                            {
                                this.pushState(9);
                                this.elapsed = 0;
                                this.level = -1;
                                this.animating = false;
                                break;
                            }
                            case 3:
                            {
                                this.pushState(8);
                                this.elapsed = 0;
                                this.level = -1;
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
                ++this.level;
                break;
            }
            // The screen-open timeline is shared by states 8/9, 19, 20, 62 and 64. At level 0 the
            // border is queued and the panel slides in, at 6 the mirrored border is queued, and at
            // 12 input is enabled. Input is accepted from the 13th tick on.
            case 8:
            case 9:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.level == 0)
                    {
                        this.queueBorder(true);
                        this.setEffect(5, 1, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.level == 6)
                    {
                        this.queueBorderMirrored(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.level == 25)
                    {
                        this.trimEffects(0);
                        this.popState();
                        this.level = -1;
                    }
                    ++this.level;
                    break;
                }
                if (this.keyCode == -2)
                {
                    // Scrolling is limited to 0..visibleRows - selection, so the last page stays
                    // full.
                    if (this.elapsed < this.visibleRows - this.selection)
                    {
                        ++this.elapsed;
                    }
                    break;
                }
                if (this.keyCode == -1)
                {
                    if (this.elapsed > 0)
                    {
                        --this.elapsed;
                    }
                    break;
                }
                if (this.keyCode != 0)
                {
                    // A closing key jumps to level 20 with input off. The timeline then runs
                    // 20..24 and closes at 25, six ticks after the key.
                    this.queueBorder(true);
                    this.level = 20;
                    this.animating = false;
                    break;
                }
                break;
            }
            // After a stage is cleared, state 13 waits 16 ticks before unlocking and advancing.
            case 13:
            {
                if (this.level < 16)
                {
                    ++this.level;
                    break;
                }
                // elementType is the number of unlocked stages. Clearing stage index s raises it
                // to s + 2 when it is not already higher. For example, clearing stage 0 with
                // elementType 1 unlocks stage 1. Clearing the last stage (index 3) adds nothing
                // and leads to the ending.
                if (this.elementType <= this.stageIndex + 1 && this.stageIndex < 3)
                {
                    this.elementType = (byte)(this.stageIndex + 2);
                    this.saveHighScores();
                }
                this.stopMusic();
                if (this.stageIndex == 3)
                {
                    this.state = 14;
                    this.sprites[1][0].frameCount = 0;
                    this.elementIndex = 0;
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
                // The ending scroll keeps going until elementIndex reaches the larger of the text
                // height (visibleRows * fontHeight) and 208. When no rows were laid out it runs
                // without limit.
                if ((this.elementIndex < this.visibleRows * this.fontHeight || this.elementIndex < 208) && this.visibleRows > 0)
                {
                    ++this.elementIndex;
                }
                else if (this.visibleRows <= 0)
                {
                    ++this.elementIndex;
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
                if (this.elementIndex < 100)
                {
                    ++this.elementIndex;
                    break;
                }
                break;
            }
            // comboCount counts down once per tick. The fade starts at 5, and at 0 or below the
            // game-over screen takes over. The decrement still runs on that last tick.
            case 17:
            case 18:
            {
                if (this.comboCount == 5)
                {
                    this.startFadeIn();
                }
                else if (this.comboCount <= 0)
                {
                    this.state = 16;
                    this.elementIndex = 0;
                }
                --this.comboCount;
                break;
            }
            case 19:
            {
                this.updateEffects();
                if (!this.animating)
                {
                    if (this.level == 0)
                    {
                        this.queueBorder(true);
                        this.setEffect(5, 1, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.level == 6)
                    {
                        this.queueBorderMirrored(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.level == 25)
                    {
                        // Leaving options saves the settings and returns to the pause menu with
                        // the cursor on its options entry, index 1.
                        this.trimEffects(0);
                        this.popState();
                        this.cursorIndex = 1;
                        this.saveHighScores();
                        this.level = -1;
                    }
                    ++this.level;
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
                                // difficulty2 wraps within 0..2. optionTimer is restarted on every
                                // change.
                                --this.difficulty2;
                                if (this.difficulty2 < 0)
                                {
                                    this.difficulty2 = 2;
                                }
                                this.optionTimer = 0;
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
                                ++this.difficulty2;
                                if (this.difficulty2 > 2)
                                {
                                    this.difficulty2 = 0;
                                }
                                this.optionTimer = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -6:
                    case -7:
                    {
                        this.queueBorder(true);
                        this.level = 20;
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
                    if (this.level == 0)
                    {
                        this.queueBorder(true);
                        this.setEffect(5, 1, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.level == 6)
                    {
                        this.queueBorderMirrored(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.level == 25)
                    {
                        // Leaving this options screen saves and puts the main menu cursor back on
                        // its entry, index 3.
                        this.trimEffects(0);
                        this.popState();
                        this.saveHighScores();
                        this.cursorIndex = 3;
                        this.level = -1;
                    }
                    ++this.level;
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
                                --this.difficulty2;
                                if (this.difficulty2 < 0)
                                {
                                    this.difficulty2 = 2;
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
                                ++this.difficulty2;
                                if (this.difficulty2 > 2)
                                {
                                    this.difficulty2 = 0;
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
                        this.queueBorder(true);
                        this.level = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            case 21:
            {
                this.updateInfoScreen();
                break;
            }
            case 22:
            {
                this.updateEffects();
                this.updateMenu();
                break;
            }
            // Short timed screen: it returns to the previous state when animTimer runs out.
            case 23:
            {
                --this.animTimer;
                if (this.animTimer <= 0)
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
                    if (this.level == 0)
                    {
                        this.queueBorder(true);
                        this.setEffect(5, 1, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.level == 6)
                    {
                        this.queueBorderMirrored(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.level == 25)
                    {
                        this.trimEffects(0);
                        this.state = 2;
                        this.frameCounter = 2;
                        this.cursorIndex = 1;
                        this.level = -1;
                    }
                    ++this.level;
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
                        // The stage cursor stays within 0..elementType - 1, the unlocked stages.
                        if (this.cursorIndex < this.elementType - 1)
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
                        this.queueBorder(true);
                        this.level = 20;
                        this.animating = false;
                        break;
                    }
                }
                break;
            }
            // Chosen stage restarts from stageIndex. The list scroll stays within 0..visibleRows -
            // 1.
            case 63:
            {
                if (this.elementIndex < 100)
                {
                    ++this.elementIndex;
                }
                switch (this.keyCode)
                {
                    case -1:
                    {
                        if (this.elapsed > 0)
                        {
                            --this.elapsed;
                            break;
                        }
                        break;
                    }
                    case -2:
                    {
                        if (this.elapsed < this.visibleRows - 1)
                        {
                            ++this.elapsed;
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
                    if (this.level == 0)
                    {
                        this.queueBorder(true);
                        this.setEffect(5, 1, 5, 2, 20, -this.effectImages[5].getWidth(), 20);
                    }
                    else if (this.level == 6)
                    {
                        this.queueBorderMirrored(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    else if (this.level == 25)
                    {
                        this.trimEffects(0);
                        this.state = 2;
                        this.frameCounter = 2;
                        this.cursorIndex = 2;
                        this.level = -1;
                    }
                    ++this.level;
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
                        this.queueBorder(true);
                        this.level = 20;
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
                    if (this.level == 6)
                    {
                        this.drawBorder(true);
                    }
                    else if (this.level == 12)
                    {
                        this.animating = true;
                    }
                    ++this.level;
                    break;
                }
                switch (this.keyCode)
                {
                    // The left soft key opens the name form, prefilled with the last name.
                    case -6:
                    {
                        this.nameField.setString(this.playerName);
                        Display.getDisplay(CApp.instance).setCurrent(this.mainForm);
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
        // actionCount counts down once per tick. pendingActions is cleared only on a tick where
        // the count is already 0.
        if (this.actionCount > 0)
        {
            --this.actionCount;
        }
        else
        {
            this.pendingActions = 0;
        }
        // keyCode holds one press for exactly one tick. Clearing it here stops a single press from
        // moving a cursor or confirming twice.
        this.keyCode = 0;
        // When paused was set during the tick, lastKey is also dropped, so a held key does not
        // carry over past the pause.
        if (this.paused)
        {
            this.lastKey = 0;
            this.paused = false;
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
            // The text starts at y = 208 - elementIndex. State 14 increments elementIndex once per
            // tick, so the text scrolls up one pixel per tick from the bottom edge. At
            // elementIndex 208 its top line reaches y 0.
            this.drawText("Who is the guy behind the controlled girls? Can Magic-Wing hero beat it ? All answers are in <Magic-Wing 2 ep2>..", 0, 8, 208 - this.elementIndex, 160, 1000);
            return;
        }
        this.drawAlignedString("Game Over", 88, 104, 1);
    }
    
    /**
     * Reads settings and high scores from record 1 of "hs_stg". The read order is the record
     * layout: int difficulty2, boolean soundOn, int difficulty, int elementType, then 4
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
                this.difficulty2 = dataIn.readInt();
                this.soundOn = dataIn.readBoolean();
                this.difficulty = dataIn.readInt();
                // elementType is stored as a full int but kept as a byte. Values above 127 would
                // wrap.
                this.elementType = (byte)dataIn.readInt();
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
                this.difficulty2 = 2;
                this.soundOn = true;
                this.difficulty = 1;
                this.elementType = 1;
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
}
