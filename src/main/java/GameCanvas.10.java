import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private static final int MAX_EFFECTS = 10;
    private static final int EFFECT_ANIM = 1;
    private static final int EFFECT_WIPE = 2;
    private static final int EFFECT_ZOOM = 3;

    private static final int STATE_PENDING_STATE_AFTER_FADE = 5;
    private static final int STATE_TITLE_INTRO = 7;
    private static final int STATE_DIALOG = 21;
    private static final int STATE_STACKED_RETURN = 23;

    // ---------------- Vars / subsystems ----------------
    private boolean[] keys = new boolean[4];
    private int state;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private final Font font = Font.getFont(32, 0, 8);
    private int keyCode;
    private int level;
    private int stageIndex; // current stage
    private String playerName;
    private TextField nameField;
    private int rankCount;
    private int difficulty;
    private int difficulty2;
    public static int ballTypeBase; // base ball type
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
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
    private boolean blinkVisible;
    private int cooldown;
    private int bonusCounter;
    private int attackMode;
    private int bulletCount;
    private int enemyCount;
    public final byte[] saveData;
    public int score;
    private Image[] borderImages; // Borders
    private Image[] images;
    private Image[] dialogImages;
    private Image[] fontSheets;
    private InputStream dataStream;
    private Player midiPlayer;
    private final int[] stageTypes;
    private int scrollSpeed;
    private int continueSlot;
    private int cursorIndex;
    private int elapsed;
    public static final int[] palette;
    private boolean soundOn;
    public static short[][][] spriteFrames;
    public static short[][] frameOffsetX;
    public static short[][] tileRows;
    public static short[][] frameData2;
    public static int[][] costTable;
    private int blinkCounter;
    public static short[] anchorX;
    public static short[] anchorY;
    public static short[][] bulletTable;
    public static int[] bounds;
    public static boolean[] animatedTypes;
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

    private void spawnParticle() {
        if (optionTimer < 5) {
            // At most 5 particles. Each keeps a fall speed in actorFrame and a draw layer in
            // actorState.
            actorX[optionTimer] = (randomByte() >> 1) + 60 - 50;
            actorY[optionTimer] = -54;
            actorDir[optionTimer] = randomByte() % 3;
            actorFrame[optionTimer] = (randomByte() >> 6) + 2;
            // In state 12 on stage type 2, every particle goes to layer 0.
            if (state == 12 && stageTypes[stageIndex] == 2) {
                actorState[optionTimer] = 0;
            } else {
                actorState[optionTimer] = randomByte() >> 7;
            }
            optionTimer++;
        }
    }

    private void updateParticles() {
        for (int i = optionTimer - 1; i >= 0; --i) {
            actorY[i] += actorFrame[i];
            // A particle below the screen is replaced by the last one in the list
            if (actorY[i] > 208) {
                optionTimer--;
                actorX[i] = actorX[optionTimer];
                actorY[i] = actorY[optionTimer];
                actorFrame[i] = actorFrame[optionTimer];
                actorDir[i] = actorDir[optionTimer];
                actorState[i] = actorState[optionTimer];
            }
        }
    }

    private void drawParticles(int layer) {
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < optionTimer; ++i) {
            if (actorState[i] == layer) {
                graphics.drawImage(images[13 + actorDir[i]], actorX[i], actorY[i], 0);
            }
        }
    }

    private static void wrapBall(Sprite ball) {
        // Only animated types in the first half of their sequence move to the matching frame in
        // the second half; unwrapBall undoes the shift once register 2 exceeds register 5.
        if (animatedTypes[ball.frameIndex] && ball.getCurrentFrame() < ball.frameSequence.length >> 1) {
            ball.sequenceIndex += ball.frameSequence.length >> 1;
            ball.exchangeRegister(5, ball.getRegister(2));
        }
    }

    private static void unwrapBall(Sprite ball) {
        if (ball.getRegister(2) > ball.getRegister(5)) {
            ball.sequenceIndex -= ball.frameSequence.length >> 1;
        }
    }

    private void addEffect(Image image, int type, int duration, int x, int y, int colorRed, int colorGreen) {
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
        this.colorRed[effectCount] = colorRed;
        this.colorGreen[effectCount] = colorGreen;
        effectCount++;
    }

    private void setEffect(int index, int type, int duration, int x, int y, int red, int green) {
        // Only a live slot is restarted; its image is kept.
        if (index >= effectCount) {
            return;
        }
        effectType[index] = type;
        effectTime[index] = 0;
        effectDuration[index] = duration;
        effectX[index] = x;
        effectY[index] = y;
        colorRed[index] = red;
        colorGreen[index] = green;
    }

    private void updateEffects() {
        for (int i = effectCount - 1; i >= 0; --i) {
            switch (effectType[i]) {
                case EFFECT_ANIM:
                    if (effectTime[i] < effectDuration[i]) {
                        int span = effectDuration[i] - effectTime[i];
                        // colorRed and colorGreen hold the target x and y here. Each step covers
                        // the remaining distance divided by the remaining ticks, so the last step
                        // lands exactly on the target. Example: x -20 to 0 over 5 ticks gives -16,
                        // -12, -8, -4, 0.
                        effectX[i] += (colorRed[i] - effectX[i]) / span;
                        effectY[i] += (colorGreen[i] - effectY[i]) / span;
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
            this.effectX2[i] = 0;
            this.effectY2[i] = 12;
        }
    }

    private void updateWaves() {
        for (int i = 0; i < 12; ++i) {
            this.effectX2[i] += this.effectY2[i];
            // Each of the 12 columns bounces at the top (107) and bottom (0). It also turns when
            // falling below 40 and at random, which makes the levels jitter.
            if (this.effectX2[i] >= 107 || effectX2[i] < 0 || (effectX2[i] <= 40 && effectY2[i] < 0) || randomByte() < 20) {
                this.effectY2[i] *= -1;
            }

        }
    }

    private void drawWaves() {
        for (int i = 0; i < 12; ++i) {
            // Column i is 7 px wide at x 9 + 7i and is revealed upward from y 186 by its level.
            // Columns 3 to 7 use the second image.
            graphics.setClip(9 + 7 * i, 186 - this.effectX2[i], 7, this.effectX2[i]);
            graphics.drawImage(this.borderImages[(i >= 3 && i <= 7 ? 1 : 0) + 9], 9 + 7 * i, 79, 0);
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

    private void addDialogProgress(int amount) {
        dialogIndex += amount;
        // Every 20 points raise the level, up to 4; at the top the points stop at 19
        while (dialogIndex >= 20) {
            // Example: points 15 at level 2 plus 30 gives 45, then 25 at level 3, then 5 at level
            // 4. dialogSpeed always mirrors the level.
            if (available < 4) {
                dialogIndex -= 20;
                dialogSpeed = ++available;
                continue;
            }
            dialogIndex = 19;
        }
    }

    private void startDialog(int dialog) {
        pushState(STATE_DIALOG);
        dialogIndex2 = dialog;
        bulletSpeed = 0;
        elapsed = 0;
        dialogState = 0;
        // Start fully off screen; updateDialog counts this down to 0 to slide the banner in.
        hitFlash = 12;
    }

    private void updateDialog() {
        switch (dialogState) {
            case 0:
                if (--hitFlash == 0) {
                    dialogState = 1;
                }
                break;
            case 1:
                // -6 is FullCanvas.KEY_SOFTKEY1; it skips the whole dialog and goes back to the
                // title intro.
                if (keyCode == -6) {
                    stopMusic();
                    cursorIndex = 0;
                    trimEffects(0);
                    level = 0;
                    pushState(STATE_TITLE_INTRO);
                } else if (keyCode != 0) {
                    // Any other key adds fireCooldown to elapsed. The page turns once elapsed
                    // reaches animTimer; on the last line the index stays on it and the banner
                    // slides out.
                    elapsed += fireCooldown;
                    if (elapsed >= animTimer) {
                        if (++bulletSpeed >= dialogLines[dialogIndex2].length) {
                            bulletSpeed--;
                            dialogState = 2;
                        }
                        elapsed = 0;
                    }
                }
                break;
            case 2:
                if (++hitFlash == 12) {
                    popState();
                    // Only dialog 0 is followed by a fade and a deferred switch to state 5.
                    if (dialogIndex2 == 0) {
                        startFadeIn();
                        scheduleState(STATE_PENDING_STATE_AFTER_FADE);
                    }
                }
                break;
        }
    }

    private void drawDialog() {
        // hitFlash doubles as the slide counter: 12 puts the banner top at 203, below the screen,
        // and 0 at 107.
        drawBanner(0, 107 + (hitFlash << 3));
        if (dialogState == 1) {
            // dialogTable rows hold pairs (portrait image, side). Side 0 draws the portrait at the
            // left edge, any other value at the right edge. Its bottom rests on the banner top at
            // 107.
            int x = dialogTable[dialogIndex2][(bulletSpeed << 1) + 1] == 0 ? 0 : 176 - dialogImages[dialogTable[dialogIndex2][bulletSpeed << 1]].getWidth();
            graphics.drawImage(dialogImages[dialogTable[dialogIndex2][bulletSpeed << 1]], x, 107 - dialogImages[dialogTable[dialogIndex2][bulletSpeed << 1]].getHeight(), 0);
            graphics.setColor(9830399);
            drawText(dialogLines[dialogIndex2][bulletSpeed], elapsed, 8, 115, 160, 56);
            if (dialogTable[dialogIndex2][(bulletSpeed << 1) + 1] == 0) {
                graphics.drawImage(dialogImages[6], 50, 95, 0);
            } else {
                drawAnchored(dialogImages[6], 116, 95, 1);
            }
        }
    }

    private void drawBanner(int x, int y) {
        graphics.setColor(2566465);
        graphics.fillRect(x, y, 176, 72);
        int bannerTop = y + 72 - dialogImages[7].getHeight();
        graphics.drawImage(dialogImages[8], x, y, 0);
        drawAnchored(dialogImages[8], x + 176 - dialogImages[8].getWidth(), y, 1);
        graphics.drawImage(dialogImages[7], x + 176 - dialogImages[8].getWidth() - dialogImages[7].getWidth(), y, 0);
        drawAnchored(dialogImages[7], x + 176 - dialogImages[8].getWidth() - dialogImages[7].getWidth(), bannerTop, 2);

        for (int xi = x + dialogImages[8].getWidth(); xi < 176 + x - dialogImages[8].getWidth() - dialogImages[7].getWidth(); xi += dialogImages[7].getWidth()) {
            graphics.drawImage(dialogImages[7], xi, y, 0);
            drawAnchored(dialogImages[7], xi, bannerTop, 2);
        }
    }

    private void drawBorder(boolean visible) {
        // Adds slots 0 to 4 in a fixed order; queueBorder and queueBorderMirrored address them by
        // these indices.
        addEffect(borderImages[1], EFFECT_ANIM, 5, -borderImages[1].getWidth(), 0, 0, 0);
        addEffect(borderImages[0], EFFECT_ANIM, 5, 0, -borderImages[0].getHeight(), 0, 2);
        addEffect(borderImages[3], EFFECT_ANIM, 5, 176, 208 - borderImages[3].getHeight(), 176 - borderImages[3].getWidth(), 208 - borderImages[3].getHeight());
        addEffect(borderImages[2], EFFECT_ANIM, 5, 176 - borderImages[2].getWidth(), 208, 176 - borderImages[2].getWidth(), 208 - borderImages[2].getHeight());
        if (visible) {
            addEffect(borderImages[4], EFFECT_ANIM, 5, -borderImages[4].getWidth(), 2, 0, 2);
        }
    }

    private void queueBorder(boolean visible) {
        // Slides the border pieces already in slots 0 to 4 back off screen. setEffect ignores
        // slots that do not exist.
        setEffect(0, EFFECT_ANIM, 5, 0, 0, -borderImages[1].getWidth(), 0);
        setEffect(1, EFFECT_ANIM, 5, 0, 2, 0, -borderImages[0].getHeight());
        setEffect(2, EFFECT_ANIM, 5, 176 - borderImages[3].getWidth(), 208 - borderImages[3].getHeight(),
                176, 208 - borderImages[3].getHeight());
        setEffect(3, EFFECT_ANIM, 5, 176 - borderImages[2].getWidth(), 208 - borderImages[2].getHeight(),
                176 - borderImages[2].getWidth(), 208);
        if (visible) {
            // Reads slot 4 of effectImages, which must still hold borderImages[4] as placed by
            // drawBorder.
            setEffect(4, EFFECT_ANIM, 5, 0, 2, -effectImages[4].getWidth(), 2);
        }

    }

    private void queueBorderMirrored(boolean visible) {
        // Replays the slide-in of drawBorder on the existing slots, without adding new effects.
        setEffect(0, EFFECT_ANIM, 5, -borderImages[1].getWidth(), 0, 0, 0);
        setEffect(1, EFFECT_ANIM, 5, 0, -borderImages[0].getHeight(), 0, 2);
        setEffect(2, EFFECT_ANIM, 5, 176, 208 - borderImages[3].getHeight(), 176 - borderImages[3].getWidth(), 208 - borderImages[3].getHeight());
        setEffect(3, EFFECT_ANIM, 5, 176 - borderImages[2].getWidth(), 208, 176 - borderImages[2].getWidth(), 208 - borderImages[2].getHeight());
        if (visible) {
            setEffect(4, EFFECT_ANIM, 5, -effectImages[4].getWidth(), 2, 0, 2);
        }
    }

    /**
     * Each overlap costs both sides one frameCount. A ball can hit several targets in one call.
     * Spark effects appear only while difficulty2 is above zero.
     */
    private void checkCollisions(Sprite ball) {
        int index;
        Sprite other;
        for (index = poolCounts[1] - 1; index >= 0; --index) {
            if (ball.collidesWith(other = sprites[1][index])) {
                // Type ballTypeBase + 1 with register 1 at zero spends itself without harming pool
                // 1.
                if (ball.frameIndex != ballTypeBase + 1 || ball.getRegister(1) != 0) {
                    other.frameCount--;
                }
                ball.frameCount--;
                wrapBall(other);
                if (difficulty2 > 0) {
                    spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                }
            }
        }

        for (index = poolCounts[10] - 1; index >= 0; --index) {
            // Type ballTypeBase + 30 in pool 10 is never hit.
            if ((other = sprites[10][index]).frameIndex != ballTypeBase + 30 && ball.collidesWith(other)) {
                other.frameCount--;
                ball.frameCount--;
                wrapBall(other);
                if (difficulty2 > 0) {
                    spawnEffect(7, ball.getCenterX(), ball.getCenterY(), other.dx, other.dy);
                }
            }
        }

        for (index = poolCounts[6] - 1; index >= 0; --index) {
            other = sprites[6][index];
            if (ball.collidesWith(other)) {
                other.frameCount--;
                ball.frameCount--;
                if (difficulty2 > 0) {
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
                    if (difficulty2 > 0) {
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
        if (animTimer > visibleRows) {
            graphics.setColor(13024883);
            // 40448 is 158 * 256, so barHeight is track pixels per row in 8-bit fixed point.
            // Example: 20 rows and 5 visible give 2022, a 39 px thumb; at elapsed 3 its top is 37
            // + 23 = 60.
            int barHeight = 40448 / animTimer;
            // On the last page the thumb is pinned to the track bottom at 195, so rounding leaves
            // no gap below it.
            if (elapsed + visibleRows == animTimer) {
                graphics.fillRect(15, 195 - (barHeight * visibleRows >> 8), 3, barHeight * visibleRows >> 8);
            } else {
                graphics.fillRect(15, 37 + (barHeight * elapsed >> 8), 3, barHeight * visibleRows >> 8);
            }
        }
    }

    private void updateMenu() {
        if (doneCount == 0) {
            // The player first rises 5 px per tick until its centre reaches y 104.
            if (player.getCenterY() <= 104) {
                doneCount++;
                for (int i = 0; i < 6; i++) {
                    // Each button takes four ints in buttonRects: start x, start y, target x,
                    // target y. The 32 x 20 hit box sits at the target.
                    addEffect(fontSheets[0], EFFECT_ANIM, 5, buttonRects[i << 2], buttonRects[(i << 2) + 1], buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3]);
                }
            } else {
                player.posY -= 5;
            }
        } else {
            // After the 5-tick slide-in, doneCount is past 6 and the buttons accept the player.
            if (doneCount > 6) {
                paused2 = true;
            }
            if (!buttonHit) {
                for (int i = 0; i < 6; i++) {
                    if (player.intersectsRect(buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3], 32, 20)) {
                        buttonHit = true;
                        if (i < 3) {
                            // Choosing the current attack mode again raises bonusCounter, capped
                            // at 2.
                            if (attackMode == i && ++bonusCounter > 2) {
                                bonusCounter = 2;
                            }
                            attackMode = i;
                        } else {
                            buttonHeld[i - 3] = true;
                            if (i == 3 && ++rankCount > 2) {
                                rankCount = 2;
                            }
                        }
                        // Reset to 0 and raised to 1 at the end of this call. Next tick the
                        // buttons slide back to their start points.
                        doneCount = 0;
                        paused2 = false;
                    }
                }
            } else if (doneCount == 1) {
                for (int i = 0; i < 6; ++i) {
                    setEffect(i, EFFECT_ANIM, 5, buttonRects[(i << 2) + 2], buttonRects[(i << 2) + 3], buttonRects[i << 2], buttonRects[(i << 2) + 1]);
                }
            } else if (doneCount > 6) {
                // Once the player has flown off the top, the state and position saved before the
                // menu come back and a fade-out starts.
                if (player.isOffScreen()) {
                    trimEffects(0);
                    popState();
                    if (this.scrollSpeed == 0) {
                        scrollSpeed = continueSlot;
                    }
                    cooldown = 40;
                    paused2 = true;
                    player.setPosition(bulletCount, enemyCount);
                    poolCounts[4] = 0;
                    startFadeOut();
                } else {
                    player.posY -= 5;
                }
            }
            doneCount++;
        }
        updatePlayer();
    }

    private void renderFrame() {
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
        if (doneCount > 6 && !buttonHit) {
            int phase = blinkCounter & 3;
            for (int j = 0; j < 6; ++j) {
                drawPlayerSprite(buttonRects[(j << 2) + 2] + 16, buttonRects[(j << 2) + 3] + 13, phase);
                graphics.drawImage(fontSheets[j + 1], buttonRects[(j << 2) + 2] + (32 - fontSheets[j + 1].getWidth() >> 1), buttonRects[(j << 2) + 3] + 10 - fontSheets[j + 1].getHeight() - (phase >> 1), 0);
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
        graphics.drawImage(fontSheets[7], x - 14 - frame * 28, y - 42, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    private void startFadeIn() {
        pendingActions = 1;
        actionCount = 5;
    }

    private void startFadeOut() {
        pendingActions = 2;
        actionCount = 5;
    }

    private void drawTransition() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        switch (pendingActions) {
            case 1:
                if (actionCount == 0) {
                    graphics.fillRect(0, 0, 176, 208);
                    return;
                }
                for (int angle = 0; angle < 360; angle += 20) {
                    // 18 sectors, one every 20 degrees, each 4 degrees wider per step, until
                    // actionCount 0 fills the screen. The 352 px circle is centred on (88, 104)
                    // and reaches all screen corners.
                    graphics.fillArc(-88, -72, 352, 352, angle, (5 - actionCount) * 4);
                }
                break;
            case 2:
                // Sectors start covering the whole 20-degree gap at actionCount 4 and narrow to 4
                // degrees at 0.
                for (int angle = (4 - actionCount) * 4; angle < 360; angle += 20) {
                    graphics.fillArc(-88, -72, 352, 352, angle, (actionCount + 1) * 4);
                }
                break;
            default:
        }
    }

    private void scheduleState(int nextState) {
        // selection keeps the state to enter when the stacked return state finishes.
        pushState(STATE_STACKED_RETURN);
        selection = nextState;
    }

    private void startMusic() {
        if (soundOn) {
            try {
                // Each stage plays "/<stageIndex>.mid", looped forever. Any failure is printed and
                // the game runs without music.
                dataStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(stageIndex).append(".mid").toString());
                midiPlayer = Manager.createPlayer(dataStream, "audio/midi");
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
            dataStream.close();
            midiPlayer = null;
            dataStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawNumberBox(int index) {
        // digitWidths holds pairs (offset, width) into the strip borderImages[7]; the chosen piece
        // is centred on x 44.
        graphics.setClip(44 - (digitWidths[(index << 1) + 1] >> 1), 3, digitWidths[(index << 1) + 1], 17);
        graphics.drawImage(borderImages[7], 44 - (digitWidths[(index << 1) + 1] >> 1) - digitWidths[index << 1], 3, 0);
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
        elapsed = 0;
        cursorIndex = difficulty;
        Display.getDisplay(CApp.instance).setCurrent(this);
    }

    public final void hideNotify() {
        // Key releases are missed while hidden, so every key is cleared to keep none stuck down.
        for (int i = 0; i <= 3; i++) {
            keys[i] = false;
        }

        stopMusic();
        // Hiding during states 3, 12 or 21 (dialog) drops the player back to the title intro.
        if (state == 3 || state == 12 || state == 21) {
            cursorIndex = 0;
            level = 0;
            pushState(STATE_TITLE_INTRO);
        }
    }

    public final void showNotify() {
        // Only state 22 restarts music on return; every other state stays silent.
        if (state == 22) {
            startMusic();
        }
    }
}
