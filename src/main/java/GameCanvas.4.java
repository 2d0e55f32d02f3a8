import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private final int[] durations = {60, 110, 80, 120};
    private Image backBuffer;
    public static int ballTypeBase;
    public static int effectTypeBase;
    public static int bonusCount;
    public static int typeOffset;
    private Sprite[][] sprites;
    private Sprite[][] enemyBalls;
    private Sprite[][] bonusBalls;
    /**
     * Live count per pool; slots below it in the matching sprites row are in use.
     */
    private int[] poolCounts;
    private Sprite player;
    private int actionTimer;
    private final int[] damageTable;
    /**
     * (x, y) pairs per direction, scaled by multiplier/16 in spawnShot and spawnEffect.
     */
    private final int[] heights;
    /**
     * Two entries per direction, a base frame and a palette index, read in updateFrameState.
     */
    private final int[] frameDelays;
    private final int[][] spawnTable;
    private final int[] animIndex;
    private final int[][] hitboxes;

    /** Byte lookup tables. */
    private final byte[] animFrames;
    /**
     * Read as x,y velocity pairs for enemy shots.
     */
    public final byte[] partOffsets;
    private final byte[][] enemyDrops;
    public int score;
    private int scrollSpeed;
    private boolean autoFire;
    public static final int[] palette;
    public static short[][][] spriteFrames;
    public static short[][] frameOffsetX;
    public static short[][] tileRows;
    public static short[][] frameData2;
    public static int[][] costTable;
    private int blinkCounter;
    public static boolean[] animatedTypes;
    private boolean[] buttonHeld;

    private final Sprite spawnBullet(int itemKey, int originX, int originY, int velX, int velY) {
        // Pool 3 has 40 slots; a full pool yields null.
        if (this.poolCounts[3] >= 40) {
            return null;
        }
        Sprite sprite = this.sprites[3][this.poolCounts[3]];
        sprite.frameIndex = bonusCount + itemKey;
        sprite.setFrame(bonusCount + itemKey, originX, originY, velX, velY, this.damageTable[itemKey]);
        int[] iArr = this.poolCounts;
        iArr[3] = iArr[3] + 1;
        // Holding button 1 doubles the frameCount given by setFrame; in updateBullets that field
        // is the countdown before a sprite expires.
        if (this.buttonHeld[1]) {
            sprite.frameCount <<= 1;
        }
        return sprite;
    }

    /** Spawn a projectile with given parameters. */
    private final Sprite spawnShot(int itemKey, int shotType, int originX, int originY, int dirIndex, int multiplier) {
        // Slots below poolCounts[1] are live and the next one is taken at that index. When all 22
        // are used nothing spawns and null is returned, so callers must allow for null.
        if (this.poolCounts[1] >= 22) {
            return null;
        }
        Sprite sprite = this.sprites[1][this.poolCounts[1]];
        // Velocity is the (x, y) pair at 2*dirIndex in heights, times multiplier, divided by 16.
        // An entry of 16 with multiplier 8 gives a component of 8.
        sprite.setFrame(ballTypeBase + itemKey, originX, originY, (this.heights[dirIndex * 2] * multiplier) >> 4, (this.heights[(dirIndex * 2) + 1] * multiplier) >> 4, shotType);
        sprite.direction = sprite.computeDirection();
        int[] iArr = this.poolCounts;
        iArr[1] = iArr[1] + 1;
        return sprite;
    }

    /** Spawn a sprite from the pool with given parameters. */
    private final Sprite spawnEffect(int itemKey, int shotType, int originX, int originY, int dirIndex, int multiplier) {
        // Same pool rule as spawnShot, with 10 slots in pool 10.
        if (this.poolCounts[10] >= 10) {
            return null;
        }
        Sprite sprite = this.sprites[10][this.poolCounts[10]];
        sprite.setFrame(ballTypeBase + itemKey, originX, originY, (this.heights[dirIndex * 2] * multiplier) >> 4, (this.heights[(dirIndex * 2) + 1] * multiplier) >> 4, shotType);
        sprite.direction = sprite.computeDirection();
        int[] iArr = this.poolCounts;
        iArr[10] = iArr[10] + 1;
        return sprite;
    }

    /**
     * Positions a caller-supplied sprite with zero velocity and 100 in the last setFrame slot; no
     * pool count changes.
     */
    private static void placeSprite(int itemKey, int originX, int originY, Sprite sprite) {
        sprite.setFrame(ballTypeBase + itemKey, originX, originY, 0, 0, 100);
        sprite.direction = sprite.computeDirection();
    }

    private void updateBullets() {
        Sprite sprite;
        // Walks pool 4 from the last live slot down, since slots are removed during the pass.
        for (int i = this.poolCounts[4] - 1; i >= 0; i--) {
            sprite = this.sprites[4][i];
            if (sprite.frameIndex == effectTypeBase + 6) {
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
                if (sprite.frameIndex == effectTypeBase + 1) {
                    checkCollisions(sprite);
                } else {
                    // Types +11 to +14 drift without expiring while posX stays above -50; past
                    // that they fall through to the countdown.
                    if (sprite.frameIndex >= effectTypeBase + 11 && sprite.frameIndex < (effectTypeBase + 11) + 4 && sprite.posX > -50) {
                        sprite.move();
                        sprite.nextFrame();
                        continue;
                    }
                    // Type +3 stays centred on the player, and its countdown is frozen while
                    // actionTimer is positive.
                    if (sprite.frameIndex == effectTypeBase + 3 && this.actionTimer > 0) {
                        sprite.nextFrame();
                        sprite.setCenter(this.player.getCenterX(), this.player.getCenterY());
                        checkCollisions(sprite);
                        continue;
                    }
                }
                // frameCount holds the remaining ticks; at zero most types are removed, with the
                // exceptions below.
                if (sprite.frameCount <= 0) {
                    if (sprite.frameIndex == effectTypeBase + 10) {
                        // Type +10 bursts into four pellets at the middles of its left, right, top
                        // and bottom edges, each inheriting its velocity.
                        spawnPellet(1, sprite.posX, sprite.getCenterY(), sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.posX + sprite.width, sprite.getCenterY(), sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.getCenterX(), sprite.posY, sprite.dx, sprite.dy);
                        spawnPellet(1, sprite.getCenterX(), sprite.posY + sprite.height, sprite.dx, sprite.dy);
                    } else if (sprite.frameIndex == effectTypeBase + 3 + 1) {
                        spawnSpriteEffect(3, this.player);
                    } else if (sprite.frameIndex == effectTypeBase + 5 && !sprite.isOffScreen()) {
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
     * Update enemies 2.
     */
    private void updateEnemies2() {
        for (int i = this.poolCounts[5] - 1; i >= 0; i--) {
            Sprite sprite = this.sprites[5][i];
            int elementIndex = sprite.frameIndex - typeOffset;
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
                // With autoFire on, type 0 bursts at once and type 1 re-aims at the player every
                // tick with speed 9 + (randomByte() >> 6).
                if (autoFire) {
                    switch (elementIndex) {
                        case 0:
                            spawnSpriteEffect(10, sprite);
                            removeSprite(5, i);
                            break;
                        case 1:
                            sprite.aimAt(this.player, 9 + (randomByte() >> 6));
                            break;
                    }
                }
                // Touching the player scores 200 for either type before the type-specific effect,
                // and the sprite is removed in both cases.
                if (sprite.intersectsRect(this.player.posX, this.player.posY, this.player.width, this.player.height)) {
                    addScore(200);
                    switch (elementIndex) {
                        case 0:
                            spawnSpriteEffect(10, sprite);
                            break;
                        case 1:
                            spawnSpriteEffect(9, this.player);
                            addDialogProgress(2);
                            break;
                    }
                    removeSprite(5, i);
                } else {
                    // Only type 1 leaves a particle trail, and only on ticks it survives.
                    if (elementIndex == 1) {
                        spawnParticle(8, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                    }
                    sprite.move();
                    sprite.nextFrame();
                }
            }
        }
    }

    private void updateFrameState(Sprite sprite) {
        // Register 0 selects the movement mode and register 2 is the phase; this method reads the
        // phase but never advances it.
        int mode = sprite.getRegister(0);
        int phase = sprite.getRegister(2);
        sprite.move();
        if (animatedTypes[sprite.frameIndex] && sprite.sequenceIndex >= (sprite.frameSequence.length >> 1)) {
            // frameDelays holds two entries per direction, a base frame and a palette index. The
            // sequence index is base*2 plus the phase parity, so the sprite alternates two frames.
            // Animated types already in the second half of frameSequence stay there: base 3, odd
            // phase, length 20 gives 3*2 + 1 + 10 = 17.
            sprite.sequenceIndex = ((this.frameDelays[sprite.direction << 1] << 1) + (phase & 1)) + (sprite.frameSequence.length >> 1);
        } else {
            sprite.sequenceIndex = (this.frameDelays[sprite.direction << 1] << 1) + (phase & 1);
        }
        sprite.paletteIndex = this.frameDelays[(sprite.direction << 1) + 1];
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
            spawnOwned(3, sprite.getCenterX(), sprite.getCenterY(), 5);
        }
    }

    private void placeTurretParts(int y, int type, int cx, int cy) {
        Sprite[] sprites = this.enemyBalls[type];
        // Parts 0 and 1 sit 14 px left and 15 px right of cx, both y below cy.
        sprites[0].posX = cx - 14;
        sprites[0].posY = cy + y;
        sprites[1].posX = cx + 15;
        sprites[1].posY = cy + y;
    }

    /**
     * Update turret ai.
     */
    private void updateTurretAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.enemyBalls[type];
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
                        placeTurretParts(this.spawnTable[1][0], type, sprite.posX, sprite.posY);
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

    private void updateBossAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.bonusBalls[type];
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
                        placeBossParts(this.animIndex, type, sprite.posX, sprite.posY);
                        for (i = 0; i < 4; i++) {
                            sprites[i].nextFrame();
                        }
                        sprites[3].paletteIndex = 1;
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
                        placeBossParts(this.animIndex, type, sprite.posX, sprite.posY);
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
                        placeBossParts(this.animIndex, type, sprite.posX, sprite.posY);
                        for (i = 0; i < 4; i++) {
                            sprites[i].nextFrame();
                        }
                        sprites[3].paletteIndex = 1;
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
                        placeBossParts(this.animIndex, type, sprite.posX, sprite.posY);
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
    private void placeBossParts(int[] offsets, int type, int cx, int cy) {
        Sprite[] partSprites = this.bonusBalls[type];
        // The part count comes from enemyDrops[1].length. offsets must hold an x,y pair and
        // bonusBalls[type] a sprite for each part.
        for (int i = 0; i < this.enemyDrops[1].length; i++) {
            partSprites[i].posX = cx + offsets[i << 1];
            partSprites[i].posY = cy + offsets[(i << 1) + 1];
        }
    }

    /**
     * Update head ai.
     */
    private void updateHeadAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.enemyBalls[type];
        int phase = sprite.getRegister(3);
        switch (mode) {
            case 0:
                switch (sprite.getRegister(1)) {
                    case 0:
                        clampBox(sprite, 10, 136, 20, 104);
                        sprite.move();
                        sprites[0].nextFrame();
                        sprites[1].nextFrame();
                        sprites[1].paletteIndex = 1;
                        // The body rises an extra 1 px per tick while part 0 shows frame 2 or
                        // later.
                        if (sprites[0].getCurrentFrame() >= 2) {
                            sprite.posY--;
                        }
                        if (phase >= 35) {
                            sprites[2].nextFrame();
                            // At phase 39 fires seven shots, taking velocity pairs 1..7 from
                            // partOffsets; pair 0 is skipped.
                            if (phase == 39) {
                                for (int i = 1; i < 8; i++) {
                                    spawnEnemyShot(3, sprite.getCenterX(), sprite.posY + sprite.height, this.partOffsets[i << 1], this.partOffsets[(i << 1) + 1]);
                                }
                            }
                        }
                        // The hitboxes row is chosen by part 0's current frame and must hold six
                        // values, x,y for each of three parts.
                        placeTowerParts(this.hitboxes[sprites[0].getCurrentFrame()], type, sprite.posX, sprite.posY);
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

    private void placeTowerParts(int[] offsets, int type, int cx, int cy) {
        Sprite[] sprites = this.enemyBalls[type];
        for (int i = 0; i < 3; i++) {
            sprites[i].posX = cx + offsets[i << 1];
            sprites[i].posY = cy + offsets[(i << 1) + 1];
        }
    }

    /**
     * Update arm ai.
     */
    private void updateArmAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.bonusBalls[type];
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
                                spawnOwned(3, sprite.posX + 9, sprite.posY + 16, 6);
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
    private void updateGunnerAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.bonusBalls[type];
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
                            // i steps 0, 4, 8, 12, so the four shots use partOffsets pairs 0, 4, 8
                            // and 12, entries up to index 25.
                            for (int i = 0; i < 16; i += 4) {
                                spawnEnemyShot(3, sprites[0].posX + 12, sprites[0].posY + 9, this.partOffsets[i << 1], this.partOffsets[(i << 1) + 1]);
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

    private void updateShieldAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        // Register 2 is the phase here; it is advanced elsewhere and this method resets it at 45.
        int phase = sprite.getRegister(2);
        Sprite[] sprites = this.bonusBalls[type];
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
                placeChain(sprite.posX + 9, sprite.posY, sprites[6].posX + 4, sprites[6].posY, type);
                return;
            default:
                return;
        }
    }

    /** Lays out the chain links between the turret and the ball. */
    private void placeChain(int turretX, int turretY, int ballX, int ballY, int type) {
        int i;
        int i2 = turretX - ballX;
        int i3 = ballY - turretY;
        Sprite[] sprites = this.bonusBalls[type];
        for (i = 1; i < 6; i++) {
            // Link k (i = 1..5) sits i*42/256 of the way from the ball toward the turret, so links
            // 5..1 span about 16% to 82% of the horizontal gap; with a 100 px gap, i = 3 gives
            // (126*100)>>8 = 49. Slots 6 (the ball) and 0 are placed by updateShieldAi.
            sprites[6 - i].posX = ballX + (((i * 42) * i2) >> 8);
        }
        boolean goingUp;
        // When the ball hangs no more than 65 px below the turret point, the chain sags in a loop.
        // Links climb 15 px at a time from the ball and, once they pass topY, reflect about it and
        // descend. With i3 = 35, topY = turretY - 20.
        if (i3 <= 65) {
            int startY = ballY;
            int topY = turretY - ((75 - i3) >> 1);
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
            // Longer drops use a straight line: ((i3 + 10)*i*51) >> 8 is about a fifth of (i3 +
            // 10) per link, so i3 = 90 puts link 1 (i = 5) 99 px above the ball.
            sprites[6 - i].posY = ballY - ((((i3 + 10) * i) * 51) >> 8);
        }
    }

    private void updateSatelliteAi(Sprite sprite, int type) {
        int mode = sprite.getRegister(0);
        Sprite[] sprites = this.bonusBalls[type];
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
}
