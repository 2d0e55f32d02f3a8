import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
    implements Runnable, CommandListener
{
    private int state;
    private int frameCounter;
    private Graphics graphics;
    private Graphics screenGraphics;
    private DirectGraphics directGraphics;
    private boolean paused;
    private int level;
    private int stageIndex;
    private Random random;
    private int overlayMode;
    private int difficulty;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private boolean paused2;
    private Sprite sprites[][];
    private Sprite[][] bonusBalls;
    private int poolCounts[];
    private Sprite player;
    private Sprite bossSprite;
    private Sprite helperSprite;
    private Sprite bossSprite2;
    private boolean blinkVisible;
    private int actionTimer;
    private int cooldown;
    private boolean dying;
    private int bulletCount;
    private int enemyCount;
    private short[] dropTable;
    private int phase;
    private final int[][] formationTypes;
    private final int[][] bonusValues;
    private final int[][] attackTable;
    private int frame;
    private int flashTimers[];
    private int[] offsetX;
    private int[] offsetY;
    public final byte[] saveData;
    private final int[] dropRates;
    private int bossState;
    public int score;
    private final int[] stageTypes;
    private int scrollSpeed;
    private int continueSlot;
    private boolean autoFire;
    public static final int[] palette;
    private int formationIndex;
    public static short[][][] spriteFrames;
    public static short[][] frameOffsetX;
    public static short[][] tileRows;
    public static short[][] dialogFrames;
    public static int[][] costTable;
    public static boolean[] animatedTypes;
    private Sprite[] targets;
    private boolean[] seen;
    private boolean buttonHit;
    private int doneCount;

    private void updateCannonAi(Sprite sprite, int i)
    {
        Sprite[] sprites = bonusBalls[i];
        int registerValue = sprite.getRegister(0);
        int registerValue1 = sprite.getRegister(3);
        switch(registerValue)
        {
        default:
            break;

        case 0:
            switch(sprite.getRegister(1))
            {
            default:
                break;

            case 1:
                if(registerValue1 == 0)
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
                if(registerValue1 < 4)
                    sprite.exchangeIndex = registerValue1;
                else
                if(registerValue1 < 10)
                    sprite.exchangeIndex = 2 + (registerValue1 & 1);
                else
                if(registerValue1 < 20)
                {
                    sprite.exchangeIndex = 4 + (registerValue1 & 1);
                    if((registerValue1 & 1) == 1)
                        spawnOwned(3, sprite.getCenterX(), sprite.getCenterY(), 6);
                } else
                if(registerValue1 == 20)
                {
                    // The trailing parts come back with 100, centred on the head so the chain
                    // re-forms from there.
                    sprites[1].frameCount = 100;
                    sprites[2].frameCount = 100;
                    sprites[2].setCenter(sprites[0].getCenterX(), sprites[0].getCenterY());
                    sprites[1].setCenter(sprites[0].getCenterX(), sprites[0].getCenterY());
                } else
                if(registerValue1 < 24)
                    sprite.exchangeIndex = 23 - registerValue1;
                else
                if(registerValue1 == 24)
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
        int registerValue = sprite.getRegister(0);
        int registerValue1 = sprite.getRegister(3);
        switch(registerValue)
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
                        if((sprite.exchangeIndex = sprite.exchangeIndex + 1) > 2)
                            sprite.exchangeIndex = 0;
                    } else
                    if((sprite.exchangeIndex = sprite.exchangeIndex - 1) < 0)
                        sprite.exchangeIndex = 2;
                } else
                if(sprite.dx != 0)
                {
                    if(sprite.dx > 0)
                    {
                        if((sprite.exchangeIndex = sprite.exchangeIndex + 1) > 5)
                            sprite.exchangeIndex = 2;
                    } else
                    if((sprite.exchangeIndex = sprite.exchangeIndex - 1) < 2)
                        sprite.exchangeIndex = 5;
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
                if(registerValue1 == 0)
                    sprite.exchangeIndex = 0;
                else
                if(registerValue1 == 4)
                {
                    int i;

                    // each random bit fires in one direction
                    if(((i = randomByte()) & 1) != 0)
                        spawnParticle(sprite.getCenterX(), sprite.posY, 0, 0, 0, 20, 0);
                    if((i & 2) != 0)
                        spawnParticle(sprite.getCenterX(), sprite.posY + sprite.height, 0, 0, 8, 20, 0);
                    if((i & 4) != 0)
                        spawnParticle(sprite.posX, sprite.getCenterY(), 0, 0, 12, 20, 0);
                    if((i & 8) != 0)
                        spawnParticle(sprite.posX + sprite.width, sprite.getCenterY(), 0, 0, 4, 20, 0);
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
        int registerValue = sprite.getRegister(0);
        int registerValue2 = sprite.getRegister(2);
        int registerValue1 = sprite.getRegister(3);
        switch(registerValue)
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
                if(registerValue1 == 4)
                    spawnParticle(sprite.getCenterX(), sprite.posY + sprite.height - 3, 0, 0, 8, 10, 0);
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
                if(registerValue2 == 0)
                {
                    sprite.tileRowsFrame = 6;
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
                if(registerValue1 == 4)
                    spawnParticle(sprite.posX + sprite.height - 3, sprite.posY + (sprite.width >> 1), 0, 0, 4, 12, 0);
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
                if(registerValue2 == 0)
                {
                    sprite.tileRowsFrame = 5;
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
                if(registerValue1 == 4)
                    spawnParticle(sprite.posX + 3, sprite.posY + (sprite.width >> 1), 0, 0, 12, 12, 0);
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

    private void checkPlayerHit(Sprite sprite, int i)
    {
        Sprite[] sprites = bonusBalls[i];
        sprite.posY -= scrollSpeed;
        sprites[0].posX = sprite.posX + 17;
        sprites[0].posY = sprite.posY + 16;
        sprites[0].nextFrame();
        // At y 104 the scroll stops. The old speed is kept in continueSlot so a later hit can
        // restore it.
        if(sprite.posY >= 104 && scrollSpeed != 0)
        {
            continueSlot = scrollSpeed;
            scrollSpeed = 0;
        }
        if(sprites[0].collidesWith(player) && !dying)
        {
            // -100 lets updateEnemyGroup remove this sprite without a bonus.
            sprite.frameCount = -100;
            if(difficulty == 3)
            {
                addDialogProgress(20);
                if(scrollSpeed == 0)
                    scrollSpeed = continueSlot;
            } else
            {
                pushState(22);
                doneCount = 0;
                trimEffects(0);
                // bulletCount and enemyCount keep the player's position from before the move below
                // the screen to (88, 208 + height).
                bulletCount = player.posX;
                enemyCount = player.posY;
                player.setCenter(88, 208 + player.height);
                player.exchangeIndex = 0;
                if(overlayMode == 2)
                    updateOverlay();
                if(autoFire)
                {
                    helperSprite.setCenter(player.getCenterX(), player.posY);
                    helperSprite.nextFrame();
                }
                bossSprite.setCenter(player.getCenterX(), player.posY + player.height);
                bossSprite.nextFrame();
                cooldown = 0;
                blinkVisible = true;
                paused2 = false;
                buttonHit = false;
                startDialog(0);
            }
        }
    }

    private void updateEffect(Sprite sprite)
    {
        int registerValue = sprite.getRegister(0);
        int registerValue1 = sprite.getRegister(2);
        sprite.posY -= scrollSpeed;
        // Register 2 is bumped by the caller each tick. For 35 ticks the sprite blinks between
        // frames 0 and 1, then shows frame 2, fires at 37 and resets at 39 so the cycle repeats.
        if(registerValue1 < 35)
        {
            sprite.exchangeIndex = registerValue1 & 1;
            return;
        }
        sprite.exchangeIndex = 2;
        switch(registerValue)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
            if(registerValue1 == 37)
            {
                // Minus binds tighter than shift, so the step is 1 << (2 - type). Type 0 steps by
                // 4 and fires 4 shots, type 1 fires 8, and type 2 fires all 16. Each shot reads a
                // dx,dy pair from saveData, so indices up to 31 are read.
                for(int i = 0; i < 16; i += 1 << 2 - registerValue)
                    spawnShot(3, sprite.posX + 10, sprite.posY + 3, saveData[i << 1], saveData[(i << 1) + 1]);

                break;
            }
            if(registerValue1 == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 3:
            if(registerValue1 == 37)
            {
                for(int j = 0; j < 32; j++)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, j, 6, 1);

                break;
            }
            if(registerValue1 == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 4:
            if(registerValue1 == 37)
            {
                for(int k = 0; k < 32; k++)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, k, 6, (k & 1) == 0 ? 1 : 2);

                break;
            }
            if(registerValue1 == 39)
                sprite.exchangeRegister(2, 0);
            break;

        case 5:
            if(registerValue1 == 37)
            {
                // Every other of the 32 directions gives a 16-shot ring with 4 at tick 37 and a
                // second ring with 8 at tick 42. The reset comes at 44 here.
                for(int l = 0; l < 32; l += 2)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, l, 4, 0);

                break;
            }
            if(registerValue1 == 42)
            {
                for(int i1 = 0; i1 < 32; i1 += 2)
                    spawnProjectile(3, sprite.posX + 10, sprite.posY + 3, i1, 8, 0);

                break;
            }
            if(registerValue1 == 44)
                sprite.exchangeRegister(2, 0);
            break;
        }
    }

    private void updateEnemies3()
    {
        // The pool is walked from the end, so removing entry i leaves the lower, not yet visited
        // entries in place.
        for(int i = poolCounts[1] - 1; i >= 0; i--)
        {
            Sprite sprite = sprites[1][i];
            if(animatedTypes[sprite.frameIndex] && sprite.exchangeIndex >= sprite.frameSequence.length >> 1)
                unwrapBall(sprite);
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
                if(seen[i])
                {
                    for(int j = 0; j < poolCounts[8]; j++)
                        if(targets[j] == sprite)
                            targets[j] = player;

                }
                seen[i] = false;
                // dropTable is indexed from ballTypeBase, so frameIndex must not be below it.
                addBonus(dropTable[sprite.frameIndex - ballTypeBase]);
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx, sprite.dy);
                if(randomByte() < 40)
                    spawnPellet(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx < 0 ? sprite.dx >> 1 : -2, 3);
                removeSprite(1, i);
            } else
            if(sprite.isOffScreen() && sprite.getRegister(2) > 25)
                removeSprite(1, i);
            else
            {
                switch(sprite.frameIndex - ballTypeBase)
                {
                case 1:
                    updateTrooperAi(sprite, i);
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
                    updateDiverAi(sprite, i);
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
            if(animatedTypes[sprite.frameIndex] && sprite.exchangeIndex >= sprite.frameSequence.length >> 1)
                unwrapBall(sprite);
            int j = sprite.frameIndex - ballTypeBase;
            if(sprite.frameCount <= 0)
            {
                if(seen[i])
                {
                    for(int k = 0; k < poolCounts[8]; k++)
                        if(targets[k] == sprite)
                            targets[k] = player;

                }
                seen[i] = false;
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), sprite.dx, sprite.dy);
                // -100 marks a sprite removed without a reward
                if(sprite.frameCount != -100)
                {
                    addBonus(dropTable[sprite.frameIndex - ballTypeBase]);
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
                    updateTurretAi(sprite, i);
                    break;

                case 16:
                    updateEffect(sprite);
                    break;

                case 13:
                    updateSweeperAi(sprite, i);
                    break;

                case 21:
                    updateSpinnerAi(sprite, i);
                    break;

                case 11:
                    updateChargerAi(sprite, i);
                    break;

                case 17:
                    updateStrafeAi(sprite, i);
                    break;
                }
                sprite.incrementRegister(2);
            }
        }

    }

    private void updateBullets2()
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
                    spawnDebris(0, sprite);
                    removeSprite(6, i);
                } else
                {
                    sprite.nextFrame();
                    sprite.move();
                }
            }
        }
    }

    private void clearFlashTimers()
    {
        for(int i = 0; i < flashTimers.length; i++)
            flashTimers[i] = offsetX[i] = offsetY[i] = 0;

    }

    private void setVelocityFlash(Sprite sprite, int i, int j, int k, int l)
    {
        sprite.dx = j;
        sprite.dy = k;
        flashTimers[i] = l;
    }

    private void updateFlashTimers(Sprite sprite[], int i)
    {
        for(int j = 0; j < i; j++)
        {
            if(flashTimers[j] <= 0)
                continue;
            flashTimers[j]--;
            // Offsets gather velocity only while the timer runs, e.g. dx 2 for 5 ticks adds 10.
            offsetX[j] += sprite[j].dx;
            offsetY[j] += sprite[j].dy;
        }

    }

    private void initLevel(int newPhase)
    {
        phase = newPhase;
        bossState = 0;
        poolCounts[7] = 0;
        // poolCounts[7] is cleared first so parts refill from slot 0. attackTable rows must be at
        // least as long as the matching formationTypes rows.
        for(int j = 0; j < formationTypes[stageTypes[stageIndex]].length; j++)
            addBossPart(formationTypes[stageTypes[stageIndex]][j], attackTable[stageTypes[stageIndex]][j]);

        Sprite[] sprites1 = sprites[7];
        // The fixed indices below need at least 13, 14 and 15 parts for types 0, 1 and 2.
        switch(stageTypes[stageIndex])
        {
        case 0:
            sprites1[3].tileRowsFrame = 1;
            sprites1[5].tileRowsFrame = 1;
            sprites1[8].tileRowsFrame = 1;
            sprites1[12].tileRowsFrame = 1;
            sprites1[4].exchangeIndex = 1;
            sprites1[5].exchangeIndex = 1;
            // Centring one height above y 0 puts the boss fully off screen at the start.
            bossSprite2.setCenter(88, -bossSprite2.height);
            formationIndex = bonusValues[0][0];
            break;

        case 1:
            sprites1[3].tileRowsFrame = 1;
            sprites1[5].tileRowsFrame = 1;
            sprites1[11].tileRowsFrame = 1;
            sprites1[13].tileRowsFrame = 1;
            bossSprite2.setCenter(88, -bossSprite2.height);
            formationIndex = bonusValues[1][0];
            break;

        case 2:
            sprites1[5].tileRowsFrame = 1;
            sprites1[7].tileRowsFrame = 1;
            sprites1[12].tileRowsFrame = 1;
            sprites1[14].tileRowsFrame = 1;
            bossSprite2.setCenter(88, -bossSprite2.height);
            formationIndex = bonusValues[2][0];
            break;
        }
        clearFlashTimers();
        frame = 0;
    }

    private void addBossPart(int i, int j)
    {
        // Pool 7 holds at most 27 parts, and further calls are ignored. As an example, j 20 at
        // difficulty 2 becomes 30.
        if(poolCounts[7] < 27)
        {
            // positive values scale with difficulty
            sprites[7][poolCounts[7]].init(i, 0, 0, 0, 0, j <= 0 ? j : j + difficulty * 5, stageTypes[stageIndex]);
            sprites[7][poolCounts[7]].tileRowsFrame = 0;
            poolCounts[7]++;
        }
    }

    private void damageBossHead(int i, int j)
    {
        Sprite[] sprites1;
        Sprite sprite = (sprites1 = sprites[7])[i];
        sprite.frameCount -= j;
        // Every hit scores 10, including the one that destroys it.
        addBonus(10);
        if(sprite.frameCount <= 0)
        {
            for(int k = 0; k < poolCounts[7]; k++)
                sprites1[k].frameCount = -1;

            spawnDebris(0, sprite);
            // Phase 5 runs the destruction sequence after every part is set to -1.
            phase = 5;
            frame = 0;
            bossSprite2.dy = bossSprite2.dx = 0;
        }
    }

    private void damageBossArm(int i, int j)
    {
        Sprite[] sprites1;
        Sprite sprite = (sprites1 = sprites[7])[i];
        sprite.frameCount -= j;
        addBonus(10);
        // The first destroyed arm moves to state 1 and restarts the drift timers. A later one
        // moves to state 4 and stops the boss.
        if(sprite.frameCount <= 0)
            if(bossState == 0)
            {
                bossState = 1;
                frame = 0;
                clearFlashTimers();
                sprite.frameCount = -1;
            } else
            {
                sprite.frameCount = -1;
                spawnDebris(0, sprite);
                bossState = 4;
                frame = 0;
                bossSprite2.dy = bossSprite2.dx = 0;
            }
    }

    private void damageBossCore(int i, int j)
    {
        Sprite[] sprites1;
        Sprite sprite = (sprites1 = sprites[7])[i];
        sprite.frameCount -= j;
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

    private void damageBoss(int i, int j)
    {
        // No further damage lands once the destruction sequence has started.
        if(phase == 5)
            return;
        switch(stageTypes[stageIndex])
        {
        case 0:
            damageBossHead(0, j);
            break;

        case 1:
            // A hit with i 0 deals half, e.g. 7 becomes 3.
            if(i == 0)
                j >>= 1;
            // Only states 0 and 2 take damage, on part 0 and part 8 respectively.
            if(bossState == 0)
                damageBossArm(0, j);
            else
            if(bossState == 2)
                damageBossArm(8, j);
            break;

        case 2:
            // Only states 0 and 4 take damage, on parts 1 and 10.
            switch(bossState)
            {
            case 0:
                damageBossCore(1, j);
                break;

            case 1:
            case 2:
            case 3:
            default:
                break;

            case 4:
                damageBossCore(10, j);
                break;
            }
            break;
        }
    }

    private void updateBossStage()
    {
        if(phase == 1)
        {
            moveBossInArea(bossSprite2, 40, 96, 30, 70);
            updateBoss();
            frame++;
        } else
        if(phase == 5)
        {
            // boss destroyed: explosions around it, parts drift off
            paused2 = false;
            // Pool 2 is emptied on every tick while the destruction plays.
            poolCounts[2] = 0;
            // nextInt can return a negative value and Java's % keeps the sign, so each offset
            // falls in -11..11 around the boss centre.
            spawnEffect(0, bossSprite2.getCenterX() + (random.nextInt() % 12), bossSprite2.getCenterY() + (random.nextInt() % 12), 0, 6);
            // After about 30 frames of explosions, phase 8 follows.
            if(frame > 30)
            {
                phase = 8;
                level = 0;
            }
            Sprite[] sprites1 = sprites[7];
            // Part 0 stays put. Each other part sits at the boss position plus its dropRates pair
            // and drift offset, so dropRates needs two entries per part.
            for(int i = 1; i < poolCounts[7]; i++)
            {
                sprites1[i].posX = bossSprite2.posX + dropRates[i << 1] + offsetX[i];
                sprites1[i].posY = bossSprite2.posY + dropRates[(i << 1) + 1] + offsetY[i];
            }

            frame++;
        }
    }

}
