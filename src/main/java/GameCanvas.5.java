import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private Graphics screenGraphics;
    private DirectGraphics directGraphics2;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int level;
    private Random random;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private boolean paused2;
    private Sprite[][] sprites;
    private int[] poolCounts;
    private Sprite player;
    private Sprite bossSprite2;
    private int phase;
    private final int[][] bonusValues;
    private int frame;
    private int[] offsetX;
    private int[] offsetY;
    private final int[] baseOffsets;
    private final int[] childOffsets;
    private int[] items;
    private int bossState;
    public int score;
    public static final int[] palette;
    public static short[][][] spriteFrames;
    public static short[][] tileRows;
    public static int[][] costTable;


    // Drives the boss sprites held in pool 7 according to the current boss state.
    private void updateScene() {
        Sprite[] pool = sprites[7];
        updateFlashTimers(pool, poolCounts[7]);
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
                    this.items[0] = roll < 40 ? 0 : (roll < 90 ? 1 : (roll < 140 ? 2 : (roll < 180 ? 3 : (roll < 225 ? 4 : 5))));
                }

                switch(this.items[0]) {
                    case 0:
                        if (timer >= 1 && timer <= 6) {
                            // Shift binds looser than addition, so this is (timer+1)>>1: timers
                            // 1..6 give 1,1,2,2,3,3. Line 120 steps back 2,2,1,1,0,0 over timers
                            // 40..45.
                            pool[1].sequenceIndex = timer + 1 >> 1;
                        } else if (timer == 8) {
                            this.spawnParticle(pool[1].getCenterX(), pool[1].getCenterY(), 0, 0, 8, 30, 1);
                        } else if (timer >= 40 && timer <= 45) {
                            pool[1].sequenceIndex = 2 - (timer - 40 >> 1);
                        } else if (timer > 45) {
                            this.bossSprite2.move();
                        }
                        break;
                    case 1:
                        if (timer > 0 && timer <= 47 && (timer & 3) == 0) {
                            Sprite shot;
                            // Directions cycle with timer: 4 gives index 1, 8 gives 2, 12 gives 3,
                            // and 16 gives 0, repeating until 44.
                            switch((timer & 15) >> 2) {
                                case 0:
                                    // spawnFlash can return null, so the palette is set only when
                                    // a shot was made.
                                    if ((shot = this.spawnFlash(7, pool[7].getCenterX(), pool[7].getCenterY(), 0, 6)) != null) {
                                        shot.paletteIndex = 0;
                                    }
                                    break;
                                case 1:
                                    if ((shot = this.spawnFlash(7, pool[7].getCenterX(), pool[7].getCenterY(), -6, 0)) != null) {
                                        shot.paletteIndex = 5;
                                    }
                                    break;
                                case 2:
                                    if ((shot = this.spawnFlash(7, pool[7].getCenterX(), pool[7].getCenterY(), 0, -6)) != null) {
                                        shot.paletteIndex = 2;
                                    }
                                    break;
                                case 3:
                                    if ((shot = this.spawnFlash(7, pool[7].getCenterX(), pool[7].getCenterY(), 6, 0)) != null) {
                                        shot.paletteIndex = 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (timer == 50) {
                            Sprite shot;

                            for(int index = 0; index < 3; index++) {
                                if ((shot = this.spawnFlash(7, pool[7].getCenterX(), pool[7].getCenterY(), -3 + 3 * index, 6)) != null) {
                                    shot.paletteIndex = 0;
                                }
                            }
                        } else {
                            // Every pattern-1 frame that fires nothing moves the body, including
                            // the three frames in each four between shots.
                            this.bossSprite2.move();
                        }
                        break;
                    case 2:
                        if (timer == 3) {
                            this.spawnParticle(pool[1].posX + 5, pool[1].posY + 22, 0, 0, 8, 26, 0);
                            this.spawnParticle(pool[1].posX + 14, pool[1].posY + 22, 0, 0, 8, 26, 0);
                        } else if (timer > 48) {
                            this.bossSprite2.move();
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
                            this.setVelocityFlash(pool[2], 2, -6, 9, 10);
                            this.setVelocityFlash(pool[3], 3, 6, 9, 10);
                            this.setVelocityFlash(pool[4], 4, -6, -6, 10);
                            this.setVelocityFlash(pool[5], 5, 6, -6, 10);
                        } else if (timer == 27) {
                            this.setVelocityFlash(pool[2], 2, 6, -9, 10);
                            this.setVelocityFlash(pool[3], 3, -6, -9, 10);
                            this.setVelocityFlash(pool[4], 4, 6, 6, 10);
                            this.setVelocityFlash(pool[5], 5, -6, 6, 10);
                        } else if (timer > 47) {
                            this.bossSprite2.move();
                        }
                        break;
                    case 5:
                        if (timer == 1) {
                            this.setVelocityFlash(pool[1], 1, 0, -4, 8);
                            this.setVelocityFlash(pool[2], 2, 2, -3, 11);
                            this.setVelocityFlash(pool[3], 3, -2, -3, 11);
                            this.setVelocityFlash(pool[4], 4, 2, 2, 11);
                            this.setVelocityFlash(pool[5], 5, -2, 2, 11);
                        } else if (timer >= 16 && timer <= 25) {
                            this.bossSprite2.aimAt(this.player, 8);
                            this.bossSprite2.move();
                        } else if (timer == 27) {
                            this.setVelocityFlash(pool[1], 1, 0, 4, 8);
                            this.setVelocityFlash(pool[2], 2, -2, 3, 11);
                            this.setVelocityFlash(pool[3], 3, 2, 3, 11);
                            this.setVelocityFlash(pool[4], 4, -2, -2, 11);
                            this.setVelocityFlash(pool[5], 5, 2, -2, 11);
                        } else if (timer > 32) {
                            this.bossSprite2.move();
                        }
                        break;
                    default:
                        break;
                }

                // baseOffsets holds x,y pairs. The loop skips pair 0 and the last pair, so pool[0]
                // and the last listed part are not placed here.
                for(int index = 1; index < (this.baseOffsets.length >> 1) - 1; index++) {
                    pool[index].posX = this.bossSprite2.posX + this.baseOffsets[index << 1] + this.offsetX[index];
                    pool[index].posY = this.bossSprite2.posY + this.baseOffsets[(index << 1) + 1] + this.offsetY[index];
                }
            } else if (this.bossState == 1) {
                if (this.frame < 33) {
                    // Parts are placed on the body only up to frame 32.
                    for(int index = 1; index < (this.baseOffsets.length >> 1) - 1; index++) {
                        pool[index].posX = this.bossSprite2.posX + this.baseOffsets[index << 1] + this.offsetX[index];
                        pool[index].posY = this.bossSprite2.posY + this.baseOffsets[(index << 1) + 1] + this.offsetY[index];
                    }
                }

                if (this.frame == 1) {
                    this.setVelocityFlash(pool[1], 1, 0, -4, 8);
                    this.setVelocityFlash(pool[2], 2, 2, -3, 11);
                    this.setVelocityFlash(pool[3], 3, -2, -3, 11);
                    this.setVelocityFlash(pool[4], 4, 2, 2, 11);
                    this.setVelocityFlash(pool[5], 5, -2, 2, 11);
                    pool[7].frameCount = 0;
                } else if (this.frame == 30) {
                    for(int index = 1; index < 6; index++) {
                        pool[index].frameCount = 0;
                    }

                    pool[8].frameCount = -1;
                    this.setVelocityFlash(pool[8], 8, 0, 6, 8);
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

                    pool[8].frameCount = this.bonusValues[1][1];
                    pool[9].frameCount = -1;
                    pool[12].frameCount = pool[13].frameCount = 10;
                    // frame is not reset here, so the first reroll in state 2 comes at frame 65.
                    // Until then items[0] keeps the last state-0 pattern, and values 3 to 5 match
                    // no case there.
                    this.bossState = 2;
                    this.startDialog(2);
                    clearFlashTimers();
                    // Children are placed once here so they sit on pool[8] before the first
                    // state-2 call.
                    for(int index = 1; index < this.childOffsets.length >> 1; index++) {
                        pool[index + 8].posX = pool[8].posX + this.childOffsets[index << 1] + this.offsetX[index];
                        pool[index + 8].posY = pool[8].posY + this.childOffsets[(index << 1) + 1] + this.offsetY[index];
                    }
                }
            } else if (this.bossState == 2) {
                // The body copies the steering velocity from bossSprite2, then bossSprite2 is
                // snapped back onto pool[8]. In this form the wander from steerWithinBounds
                // therefore moves pool[8], and bossSprite2 only tracks it.
                pool[8].dx = this.bossSprite2.dx;
                pool[8].dy = this.bossSprite2.dy;
                this.bossSprite2.posX = pool[8].posX;
                this.bossSprite2.posY = pool[8].posY;

                for(int index = 9; index <= 13; index++) {
                    pool[index].nextFrame();
                }

                if ((timer = this.frame & 63) == 1) {
                    int roll = randomByte();
                    // Thresholds 80 and 170 weight the three second-form patterns.
                    this.items[0] = roll < 80 ? 0 : (roll < 170 ? 1 : 2);
                }

                switch(this.items[0]) {
                    case 0:
                        pool[8].move();
                        if (timer == 1) {
                            pool[11].frameCount = pool[10].frameCount = 10;
                            pool[13].frameCount = pool[12].frameCount = 0;
                            pool[8].sequenceIndex = 1;
                            this.setVelocityFlash(pool[9], 9, 0, -7, 1);
                        } else if (timer == 53) {
                            pool[11].frameCount = pool[10].frameCount = 0;
                            pool[13].frameCount = pool[12].frameCount = 10;
                            pool[8].sequenceIndex = 0;
                            this.setVelocityFlash(pool[9], 9, 0, 7, 1);
                        }
                        break;
                    case 1:
                        if (timer == 1) {
                            this.spawnParticle(pool[8].getCenterX(), pool[8].getCenterY(), 0, 0, 8, 30, 2);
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
                for(int index = 1; index < this.childOffsets.length >> 1; index++) {
                    pool[index + 8].posX = pool[8].posX + this.childOffsets[index << 1] + this.offsetX[index];
                    pool[index + 8].posY = pool[8].posY + this.childOffsets[(index << 1) + 1] + this.offsetY[index];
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
    private void tick() {
        if (this.phase == 1) {
            // Phase 1 keeps the body inside x 45..110, y 15..40 before the parts are placed
            // relative to it.
            this.steerWithinBounds(this.bossSprite2, 45, 110, 15, 40);
            this.updateScene();
        } else if (this.phase == 5) {
            this.paused2 = false;
            // These are cleared on every phase-5 tick, not just once.
            this.poolCounts[2] = 0;
            // For the first 25 frames the body holds still; after that it rises with dy -1 and
            // drags the parts along through updateScene.
            if (this.frame > 25) {
                this.bossSprite2.dy = -1;
                this.bossSprite2.dx = 0;
                this.bossSprite2.move();
                this.updateScene();
                if (this.bossSprite2.posY < -45) {
                    this.phase = 8;
                    this.level = 0;
                }

                // random.nextInt() can be negative, and Java's % keeps the dividend's sign, so
                // each offset lies in -11..11.
                this.spawnEffect(0, this.bossSprite2.getCenterX() + this.random.nextInt() % 12, this.bossSprite2.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        // The counter advances after the update, so a state that resets frame to 0 sees frame 1 on
        // its next call. That is why the setup steps key on frame 1.
        ++this.frame;
    }

}
