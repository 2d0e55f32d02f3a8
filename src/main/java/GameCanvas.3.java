import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keys = new boolean[4];
    /**
     * Duration in ticks of special attacks 0 to 3.
     */
    private final int[] durations = new int[]{60, 110, 80, 120};
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private int keyCode;
    private int level;
    private int stageIndex;
    private int powerLevel;
    private int attackType;
    private int difficulty;
    private int difficulty2;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private boolean paused2;
    private boolean animating;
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
    private boolean blinkVisible;
    private final int[][] hitTable;
    private int actionTimer;
    private int cooldown;
    private int comboCount;
    private int bonusTimer;
    private boolean dying;
    private int deathTimer;
    private final int[] jumpOffsets;
    private final int[] damageTable;
    private int bonusCounter;
    private int attackMode;
    private int phase;
    private int frame;
    public final byte[] resourceBytes;
    private int[] items;
    private int bossState;
    private final byte[] itemIds;
    public int loadStep;
    private final int[] stageTypes;
    private int cursorIndex;
    private byte elementType;
    private boolean autoFire;
    private boolean fireLatched;
    public static final int[] constants;
    private int dirX;
    private int dirY;
    private boolean soundOn;
    public static short[][][] frameLayouts;
    public static short[][] frameRects;
    public static short[][] frameOffsets;
    public static short[][] frameExtents;
    public static int[][] frameColors;
    private int blinkCounter;
    public static short[] anchorX;
    public static short[] anchorY;
    public static short[][] moduleRects;
    public static short[] moduleCounts;
    public static int[] moduleColors;
    public static boolean[] moduleFlags;
    private Sprite[] targets;
    private int[] blockerLimits;
    private boolean[] seen;
    public byte[][] stageMaps;
    private int available;
    private int dialogSpeed;
    private boolean[] buttonHeld;

    /**
     * dirX is the score being entered. It must beat an entry strictly to take its slot, so ties
     * rank below older scores. The lowest entry of the 6 drops off, and the name at the new slot
     * still holds the old occupant's name.
     */
    private final void insertHighScore() {
        for (int slot = 0; slot < 6; ++slot) {
            if (this.dirX > this.highScores[this.difficulty][slot]) {
                // shift lower entries down to make room
                for (int below = 5; below > slot; --below) {
                    this.highScores[this.difficulty][below] = this.highScores[this.difficulty][below - 1];
                    this.highScoreNames[this.difficulty][below] = this.highScoreNames[this.difficulty][below - 1];
                }

                this.highScores[this.difficulty][slot] = this.dirX;
                this.selectedSlot = slot;
                this.state = 65;
                this.frameCounter = 65;
                this.cursorIndex = this.difficulty;
                this.animating = false;
                this.level = -1;
                return;
            }
        }

        this.state = 2;
        this.frameCounter = 2;
        this.cursorIndex = 1;
    }

    private void saveHighScores() {
        try {
            // The store is opened without creating it and record 1 is overwritten, so both must
            // already exist. Any failure loses the save without notice.
            RecordStore store = RecordStore.openRecordStore("hs_stg", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(this.difficulty2);
            out.writeBoolean(this.soundOn);
            out.writeInt(this.difficulty);
            out.writeInt(this.elementType);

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
                parts = this.enemyBalls[index];
                this.enemyBalls[index] = this.enemyBalls[this.poolCounts[pool]];
                this.enemyBalls[this.poolCounts[pool]] = parts;
            } else if (pool == 10) {
                parts = this.bonusBalls[index];
                this.bonusBalls[index] = this.bonusBalls[this.poolCounts[pool]];
                this.bonusBalls[this.poolCounts[pool]] = parts;
            }

        }
    }

    private void drawPool(int pool) {
        int index;
        if (pool == 10) {
            for (index = this.poolCounts[pool] - 1; index >= 0; --index) {
                // Types base+13 and base+17 draw their parts on top of the body; all others draw
                // the parts underneath. Parts with a negative frameCount are hidden.
                if (this.sprites[pool][index].frameIndex != ballTypeBase + 13 && this.sprites[pool][index].frameIndex != ballTypeBase + 17) {
                    for (int part = 0; part < this.itemIds[this.sprites[pool][index].frameIndex - ballTypeBase]; ++part) {
                        if (this.bonusBalls[index][part].frameCount >= 0) {
                            this.bonusBalls[index][part].paint(this.directGraphics);
                        }
                    }

                    this.sprites[pool][index].paint(this.directGraphics);
                } else {
                    this.sprites[pool][index].paint(this.directGraphics);

                    for (int part = 0; part < this.itemIds[this.sprites[pool][index].frameIndex - ballTypeBase]; ++part) {
                        if (this.bonusBalls[index][part].frameCount >= 0) {
                            this.bonusBalls[index][part].paint(this.directGraphics);
                        }
                    }
                }
            }
        } else if (pool == 1) {
            for (index = this.poolCounts[pool] - 1; index >= 0; --index) {
                for (int part = 0; part < this.itemIds[this.sprites[pool][index].frameIndex - ballTypeBase]; ++part) {
                    if (this.enemyBalls[index][part].frameCount >= 0) {
                        this.enemyBalls[index][part].paint(this.directGraphics);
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
            if (this.autoFire) {
                this.helperSprite.paint(this.directGraphics);
            }

            this.bossSprite.paint(this.directGraphics);
            this.player.paint(this.directGraphics);
            if (this.powerLevel == 2) {
                this.menuSprite1.paint(this.directGraphics);
            }
        }
    }

    private void drawBeams() {
        if (this.stageTypes[this.stageIndex] < 0) {
            return;
        }
        if (this.stageTypes[this.stageIndex] == 2 && this.bossState == 0 && this.items[0] == 1) {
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

        // hitTable lists, per stage type, which boss parts to draw and in what order. Each is
        // drawn from the palette bank for that stage type.
        for (int i = 0; i < this.hitTable[this.stageTypes[this.stageIndex]].length; ++i) {
            if (this.sprites[7][this.hitTable[this.stageTypes[this.stageIndex]][i]].frameCount != 0) {
                this.sprites[7][this.hitTable[this.stageTypes[this.stageIndex]][i]].paintFromBank(this.directGraphics, this.stageTypes[this.stageIndex]);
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
            (effect = this.sprites[4][this.poolCounts[4]]).setFrame(bonusCount + type, x, y, dx, dy, 0);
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
            this.sprites[5][this.poolCounts[5]].setFrame(type + fadeLevel, x, y, dx, dy, 0);
            ++this.poolCounts[5];
        }

    }

    /**
     * frameCount doubles as the player's hit state: zero or less means hit, and -10000 or less
     * means game over. In that state comboCount, set to 24 below, counts down the frames before
     * the fade.
     */
    private void updatePlayer() {
        if (this.player.frameCount <= -10000) {
            --this.comboCount;
            if (this.comboCount <= 0) {
                this.state = 16;
                this.startFadeIn();
                this.scheduleState(12);
            }
            return;
        }

        if (this.dying) {
            ++this.deathTimer;
            this.player.posY += 10;
            if (this.player.isOffScreen()) {
                // dirY is the remaining lives. The final life takes the else branch, which parks
                // the player off-screen at x -100 and stops input.
                if (this.dirY > 1) {
                    if (this.difficulty == 3) {
                        this.addDialogProgress(20);
                    }

                    for (int i = 0; i < this.buttonHeld.length; ++i) {
                        this.buttonHeld[i] = false;
                    }

                    // On respawn the player gets 80 invulnerable ticks, and enemy shots in pool 2
                    // are cleared. Every live boss part takes 3 damage, or, outside the boss
                    // state, every pool 1 enemy loses one point.
                    this.dying = false;
                    --this.dirY;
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
                    this.paused2 = false;
                    this.comboCount = 24;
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
            if (this.powerLevel > 0) {
                --this.powerLevel;
                this.cooldown = 80;
                this.player.frameCount = 1;
            } else {
                this.dying = true;
                this.autoFire = false;
                this.fireLatched = false;
                this.player.frameCount = 1;
                this.actionTimer = 0;
            }
        }

        this.player.sequenceIndex = 0;
        if (this.paused2) {
            switch (this.keyCode) {
                case -6:
                    if (this.state != 22) {
                        this.stopMusic();
                        this.cursorIndex = 0;
                        this.trimEffects(0);
                        this.level = 0;
                        this.pushState(7);
                    }
                    break;
                case 35:
                    // The edge jumps also set a 20-tick cooldown, which blinks the player and
                    // blocks boss contact just like respawn invulnerability.
                    if (this.buttonHeld[2] && this.cooldown == 0) {
                        this.player.posX = 176 - this.player.width;
                        this.cooldown = 20;
                    }
                    break;
                case 42:
                    if (this.buttonHeld[2] && this.cooldown == 0) {
                        this.player.posX = 0;
                        this.cooldown = 20;
                    }
                    break;
                case 53:
                    // dialogSpeed is the chosen special attack, from 1 to available. Its cost
                    // equals its number, and it selects durations[dialogSpeed - 1]. For example,
                    // with available 3, choosing 2 sets attackType 1, leaves available at 1,
                    // resets the choice to 1 and runs for 110 ticks.
                    if (this.dirY > 0 && this.dialogSpeed > 0 && this.dialogSpeed <= this.available && this.actionTimer <= 0) {
                        this.attackType = this.dialogSpeed - 1;
                        this.available -= this.dialogSpeed;
                        this.dialogSpeed = Math.max(this.available, 1);
                        this.actionTimer = this.durations[this.attackType];
                        if (this.autoFire) {
                            this.autoFire = false;
                            this.fireLatched = false;
                        }
                    }
                    break;
                case 55:
                    // Wraps downward to the highest affordable choice. When available is 0 the
                    // choice sits at 1 and the fire key does nothing.
                    if (--this.dialogSpeed < 1) {
                        this.dialogSpeed = Math.max(this.available, 1);
                    }
                    break;
                case 57:
                    if (++this.dialogSpeed > this.available) {
                        this.dialogSpeed = 1;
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
                if (++this.bonusTimer > 4) {
                    this.player.sequenceIndex = 2;
                } else {
                    this.player.sequenceIndex = 1;
                }

                this.player.paletteIndex = 1;
            } else if (this.keys[3]) {
                if (this.player.posX + this.player.width < 171) {
                    this.player.posX += 6;
                }

                if (++this.bonusTimer > 4) {
                    this.player.sequenceIndex = 2;
                } else {
                    this.player.sequenceIndex = 1;
                }

                this.player.paletteIndex = 0;
            }

            // Normal fire happens only on even ticks, and never during auto fire, state 22,
            // difficulty 3 or boss phase 8.
            if ((this.state != 12 || this.phase != 8) && (this.blinkCounter & 1) == 0 && !this.autoFire && this.state != 22 && this.difficulty != 3) {
                Sprite shot;
                switch (this.attackMode) {
                    case 0:
                        if ((this.blinkCounter & 3) == 0) {
                            // The target is found before the missile spawns, then stored in the
                            // targets slot of the newest pool 8 entry. With bonusCounter 2 a pair
                            // fires every 4 ticks, with 1 a single missile every 4 ticks, and with
                            // 0 one every 8 ticks.
                            if (this.bonusCounter == 2) {
                                Sprite leftTarget = this.findNearestTarget(this.player);
                                this.spawnEnemy(2, this.player.posX, this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = leftTarget;
                                Sprite rightTarget = this.findNearestTarget(this.player);
                                this.spawnEnemy(2, this.player.posX + this.player.width, this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = rightTarget;
                            } else if (this.bonusCounter == 1 || (this.blinkCounter & 7) == 0) {
                                Sprite target = this.findNearestTarget(this.player);
                                this.spawnEnemy(2, this.player.getCenterX(), this.player.posY, 0, -8);
                                this.targets[this.poolCounts[8] - 1] = target;
                            }
                        }
                        break;
                    case 1:
                        // Spread shot: 3, 5 or 7 bullets for bonusCounter 0, 1 or 2. The side
                        // pairs mirror each other through paletteIndex.
                        if ((this.blinkCounter & 3) == 0) {
                            this.spawnBullet(6, this.player.getCenterX(), this.player.posY, 0, -24);
                            (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, 6, -22)).sequenceIndex = 1;
                            shot.paletteIndex = 0;
                            (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, -6, -22)).sequenceIndex = 1;
                            shot.paletteIndex = 1;
                            if (this.bonusCounter > 0) {
                                (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, 12, -20)).sequenceIndex = 2;
                                shot.paletteIndex = 0;
                                (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, -12, -20)).sequenceIndex = 2;
                                shot.paletteIndex = 1;
                                if (this.bonusCounter > 1) {
                                    (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, 16, -16)).sequenceIndex = 3;
                                    shot.paletteIndex = 0;
                                    (shot = this.spawnBullet(6, this.player.getCenterX(), this.player.posY, -16, -16)).sequenceIndex = 3;
                                    shot.paletteIndex = 1;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (this.bonusCounter == 0) {
                            if ((this.blinkCounter & 3) == 0) {
                                this.spawnBullet(5, this.player.getCenterX(), this.player.posY, 0, -28);
                            }
                        } else if (this.bonusCounter == 2 || (this.blinkCounter & 3) == 0) {
                            this.spawnBullet(5, this.player.posX, this.player.posY, 0, -28);
                            this.spawnBullet(5, this.player.posX + this.player.width, this.player.posY, 0, -28);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (this.powerLevel == 2) {
            this.updateOverlay();
        }

        if (this.autoFire) {
            this.helperSprite.setCenter(this.player.getCenterX(), this.player.posY);
            this.helperSprite.nextFrame();
        }

        this.bossSprite.setCenter(this.player.getCenterX(), this.player.posY + this.player.height);
        this.bossSprite.nextFrame();
        this.spawnEffect(1, this.bossSprite.getCenterX() - 1 + (this.randomByte() >> 6), this.bossSprite.getCenterY(), 0, 6);
        // Must come after every sequenceIndex assignment above: power level 1 uses the second set
        // of five poses.
        if (this.powerLevel == 1) {
            this.player.sequenceIndex += 5;
        }
    }

    private void updateOverlay() {
        this.menuSprite1.sequenceIndex = this.player.getCurrentFrame();
        this.menuSprite1.paletteIndex = this.player.paletteIndex;
        // jumpOffsets holds x,y pairs per pose, and the left-facing poses are 5 entries further
        // on. For example, pose 2 facing left gives offsetIndex 7, which reads jumpOffsets[14] and
        // [15].
        int offsetIndex = this.menuSprite1.getCurrentFrame() + (this.menuSprite1.paletteIndex == 1 ? 5 : 0);
        this.menuSprite1.posX = this.player.posX + this.jumpOffsets[offsetIndex << 1];
        this.menuSprite1.posY = this.player.posY + this.jumpOffsets[(offsetIndex << 1) + 1];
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
                    this.spawnBullet(0, this.player.getCenterX(), this.player.posY, 0, -12);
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
                    ++this.powerLevel;
                    if (this.powerLevel > 2) {
                        this.powerLevel = 2;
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
                    if (this.sprites[10][i].frameIndex != ballTypeBase + 30) {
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
            (shot = this.sprites[2][this.poolCounts[2]]).setFrame(bombCount + type, x, y, dx, dy, 1);
            short width = anchorX[bombCount + type];
            short height = anchorY[bombCount + type];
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
            (shot = this.sprites[2][this.poolCounts[2]]).setFrame(bombCount + type, x, y, 0, 0, 1);
            short width = anchorX[bombCount + type];
            short height = anchorY[bombCount + type];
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
     * Reuses whatever frame the pooled sprite already has, and adds nothing once 10 particles are
     * active.
     */
    private void spawnParticle(int x, int y, int dx, int dy, int vx, int vy, int param) {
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

    private final Sprite spawnFlash(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[6] < 24) {
            Sprite flash;
            (flash = this.sprites[6][this.poolCounts[6]]).setFrame(bombCount + type, x, y, dx, dy, 1);
            short width = anchorX[bombCount + type];
            short height = anchorY[bombCount + type];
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
            if ((candidate = this.sprites[10][index]).frameIndex != ballTypeBase + 30 && !candidate.isOffScreen() && (distance = source.distanceSquaredTo(candidate)) < bestDistance) {
                bestDistance = distance;
                nearest = candidate;
                bestIndex = index;
            }
        }

        if (nearest == null) {
            nearest = this.player;
        } else {
            // seen is indexed by the slot number alone, so pool 1 and pool 10 entries with the
            // same index share a flag.
            this.seen[bestIndex] = true;
        }

        return nearest;
    }

    private final Sprite spawnEnemy(int type, int x, int y, int dx, int dy) {
        if (this.poolCounts[8] < 18) {
            Sprite missile;
            (missile = this.sprites[8][this.poolCounts[8]]).setFrame(bombCount + type, x, y, dx, dy, this.damageTable[type]);
            short width = anchorX[bombCount + type];
            short height = anchorY[bombCount + type];
            missile.setClip(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
            missile.computeDirection();
            if (this.buttonHeld[1]) {
                missile.frameCount <<= 1;
            }

            ++this.poolCounts[8];
            return missile;
        } else {
            return null;
        }
    }

    private void updateEnemies() {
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
                            if (enemy.frameIndex != ballTypeBase + 1 || enemy.getRegister(1) != 0) {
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
                        if ((bonus = this.sprites[10][other]).frameIndex != ballTypeBase + 30 && missile.collidesWith(bonus) && bonus.frameCount > 0) {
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

    private final Sprite spawnOwned(int type, int x, int y, int direction) {
        Sprite shot;
        if ((shot = this.spawnShot(type, x, y, 0, 0)) != null) {
            // A higher difficulty raises the aim parameter. Returns null when the shot pool is
            // full.
            shot.aimAt(this.player, direction + this.difficulty);
        }

        return shot;
    }
}
