import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private int state;
    private boolean paused;
    private int level;
    private int stageIndex;
    private byte[] buffer;
    private int keyState;
    private int difficulty;
    private int difficulty2;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private Sprite[][] sprites;
    private Sprite[][] enemyBalls;
    private Sprite[][] bonusBalls;
    private int[] poolCounts;
    private Sprite player;
    private Sprite bossSprite2;
    private int actionTimer;
    private int cooldown;
    private final int[] circleColors;
    private byte[][] powerTable;
    private int frame;
    private int[] offsetX;
    private int[] offsetY;
    public final byte[] saveData;
    private final int[] dropRates;
    private int[] items;
    private char[] charBuffer;
    private int charIndex;
    private int countdown;
    private final int[] flagsTable;
    private final byte[] packedA;
    private final byte[][] enemyDrops;
    private int frameIndex;
    private final byte[] animTable;
    public int score;
    private int ammo;
    private int scrollSpeed;
    public static final int[] palette;
    public static short[][][] spriteFrames;
    public static short[][] tileRows;
    public static int[][] costTable;

    /**
     * Updates the boss pattern
     */
    private void updateBoss() {
        Sprite[] s = this.sprites[7];
        s[ 11].nextFrame();
        s[ 12].nextFrame();
        this.updateFlashTimers(s, this.poolCounts[7]);
        // Each boss attack is a 64-frame script, with count running 0..63. For example, frame 130
        // gives count 2.
        int count = this.frame & 0x3F;
        // The pattern is chosen once per cycle, at count 1. items[0] keeps it for counts 2..63 and
        // count 0, so a cycle always ends the pattern it started.
        if( count == 1 ) {
            int r = this.randomByte();
            // These are bands of 50. Pattern 4 takes every value from 200 up.
            if( r < 50 ) {
                this.items[0] = 0;
            } else if( r < 100 ) {
                this.items[0] = 1;
            } else if( r < 150 ) {
                this.items[0] = 2;
            } else if( r < 200 ) {
                this.items[0] = 3;
            } else {
                this.items[0] = 4;
            }
        }
        switch( this.items[0] ) {
        case 0:
            if( count == 1 ) {
                this.setVelocityFlash( s[ 1], 1, 0, 2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, 2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, 2, 4 );
                this.setVelocityFlash( s[ 6], 6, 0, -3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, -3, 5 );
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
                this.spawnParticle( s[ 1].getCenterX(), s[ 2].getCenterY(), 0, 0, 8, 20, 2 );
            } else if( count == 46 ) {
                // Counts 46 and 47 pass the opposite values of count 1, so the parts moved at
                // count 1 head back before the cycle ends.
                this.setVelocityFlash( s[ 6], 6, 0, 3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, 3, 5 );
            } else if( count == 47 ) {
                this.setVelocityFlash( s[ 1], 1, 0, -2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, -2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 49 ) {
                s[ 9].sequenceIndex = 0;
            } else if( count > 53 ) {
                // The body holds still until count 53, while the parts are out.
                this.bossSprite2.move();
            }
            break;
        case 1:
            if( count == 1 ) {
                this.setVelocityFlash( s[ 7], 7, -2, 0, 5 );
                this.setVelocityFlash( s[ 8], 8, 2, 0, 5 );
            } else if( count == 7 ) {
                this.spawnParticle( s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 0, 0, 8, 16, 0 );
                this.spawnParticle( s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 0, 0, 8, 16, 0 );
            } else if( count >= 22 && count <= 28 ) {
                // Shift binds looser than minus, so "count - 22 << 1" is (count - 22) * 2. At
                // count 22 the left pair aims at 15 and 14 and the right pair at 1 and 2. At count
                // 28 they aim at 3, 2, 13 and 14, so the two fans sweep in mirror.
                this.spawnProjectile( 3, s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 15 - ( count - 22 << 1 ), 5, 1 );
                this.spawnProjectile( 3, s[ 7].posX + 5, s[ 7].posY + s[ 7].height, 14 - ( count - 22 << 1 ), 5, 0 );
                this.spawnProjectile( 3, s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 1 + ( count - 22 << 1 ), 5, 1 );
                this.spawnProjectile( 3, s[ 8].posX + s[ 8].width - 5, s[ 8].posY + s[ 7].height, 2 + ( count - 22 << 1 ), 5, 0 );
            } else if( count == 29 ) {
                this.setVelocityFlash( s[ 7], 7, 2, 0, 5 );
                this.setVelocityFlash( s[ 8], 8, -2, 0, 5 );
            } else if( count > 29 ) {
                this.bossSprite2.move();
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
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 8, 30, 0 );
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 12, 30, 0 );
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 4, 30, 0 );
            } else if( count >= 9 && count <= 31 ) {
                // Shifting right by 4 maps a value 0..255 onto one of 16 directions, the same
                // range the rings at counts 34 and 38 use.
                this.spawnProjectile( 3, s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, this.randomByte() >> 4, 10, 0 );
            } else if( count == 47 ) {
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 0, 2, 8, 20, 0 );
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, 2, 0, 8, 20, 0 );
                this.spawnParticle( s[ 10].getCenterX(), s[ 10].posY + s[ 10].height, -2, 0, 8, 20, 0 );
            } else if( count == 50 ) {
                s[ 2].sequenceIndex = 1;
                s[ 3].sequenceIndex = 1;
            } else if( count == 52 ) {
                s[ 2].sequenceIndex = 0;
                s[ 3].sequenceIndex = 0;
            } else if( count > 52 ) {
                this.bossSprite2.move();
            }
            break;
        case 3:
            if( count == 1 ) {
                this.setVelocityFlash( s[ 1], 1, 0, 2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, 2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, 2, 4 );
                this.setVelocityFlash( s[ 6], 6, 0, -3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, -3, 5 );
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
                            this.spawnProjectile(3, this.bossSprite2.posX + 10, this.bossSprite2.posY + 14, index + (i << 2), 6, 1);
                        }
                    } else {
                        for( int i = 0; i < 8; ++i ) {
                            this.spawnProjectile( 3, this.bossSprite2.posX + 30, this.bossSprite2.posY + 14, 3 - ( index - 4 ) + ( i << 2 ), 6, 1 );
                        }
                    }
                }
            } else if( count == 53 ) {
                this.setVelocityFlash( s[ 6], 6, 0, 3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, 3, 5 );
            } else if( count == 54 ) {
                this.setVelocityFlash( s[ 1], 1, 0, -2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, -2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 56 ) {
                s[ 9].sequenceIndex = 0;
            } else if( count > 53 ) {
                this.bossSprite2.move();
            }
            break;
        case 4:
            if( count == 1 ) {
                this.setVelocityFlash( s[ 1], 1, 0, 2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, 2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, 2, 4 );
                this.setVelocityFlash( s[ 6], 6, 0, -3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, -3, 5 );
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
                this.setVelocityFlash( s[ 6], 6, 0, 3, 5 );
                this.setVelocityFlash( s[ 10], 10, 0, 3, 5 );
            } else if( count == 46 ) {
                this.setVelocityFlash( s[ 1], 1, 0, -2, 4 );
                this.setVelocityFlash( s[ 2], 2, 0, -2, 4 );
                this.setVelocityFlash( s[ 3], 3, 0, -2, 4 );
                s[ 4].sequenceIndex = 1;
                s[ 5].sequenceIndex = 1;
            } else if( count == 48 ) {
                s[ 9].sequenceIndex = 0;
            } else {
                this.bossSprite2.move();
            }
            break;
        }
        // Part 0 is never placed here. Part i sits at the body position plus the pair
        // dropRates[2i], dropRates[2i+1] plus its offset. Part 3, for example, reads dropRates[6]
        // and dropRates[7].
        for( int i = 1; i < this.poolCounts[7]; ++i ) {
            s[ i].posX = this.bossSprite2.posX + this.dropRates[i << 1] + this.offsetX[i];
            s[ i].posY = this.bossSprite2.posY + this.dropRates[( i << 1 ) + 1] + this.offsetY[i];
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
            if( p.frameIndex == GameCanvas.bombCount + 0 && p.getCurrentFrame() == 2 ) {
                p.setFrame(GameCanvas.bombCount + 0 + 1, p.getCenterX(), p.getCenterY(), p.dx, p.dy, p.frameCount );
                this.spawnEffect( 5, p.getCenterX(), p.getCenterY() + p.height, p.dx, p.dy );
            }
            if( p.frameIndex != GameCanvas.bombCount + 6 ) {
                p.nextFrame();
            }
            p.move();
            if( !p.isOffScreen() ) {
                boolean hit = false;
                for( int j = this.poolCounts[1] - 1; j >= 0; --j ) {
                    Sprite e = this.sprites[1][j];
                    if( p.collidesWith( e ) ) {
                        // The shot's frameCount is subtracted from the target's. A ballTypeBase +
                        // 1 target whose register 1 is 0 takes no damage, but it still consumes
                        // the shot.
                        if( e.frameIndex != GameCanvas.ballTypeBase + 1 || e.getRegister( 1 ) != 0 ) {
                            e.frameCount -= p.frameCount;
                        }
                        GameCanvas.wrapBall( e );
                        if (this.difficulty2 > 0) {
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
                        // Targets of type ballTypeBase + 30 let shots pass through.
                        if( e.frameIndex != GameCanvas.ballTypeBase + 30 ) {
                            if( p.collidesWith( e ) ) {
                                e.frameCount -= p.frameCount;
                                GameCanvas.wrapBall( e );
                                if (this.difficulty2 > 0) {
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
                            if (this.difficulty2 > 0) {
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
                            if (this.difficulty2 > 0) {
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
                    p.exchangeRegister( 1, 3 );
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
    private void updateItems() {
        for (int i = this.poolCounts[11] - 1; i >= 0; --i) {
            Sprite p = this.sprites[11][i];
            p.move();
            // The value from circleColors is used as the beam width.
            int size = this.circleColors[p.getRegister( 6 )];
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
        // The second holds misc2, the third and fourth the position, and the fifth reg4 in its
        // high byte, dx in its low nibble and dy in bits 4..7. charIndex is left on the next
        // entry's time value.
        int c = this.charBuffer[this.charIndex] >>> 8;
        ++this.charIndex;
        int misc2 = this.charBuffer[this.charIndex] & 0xFF;
        ++this.charIndex;
        // The short cast lets values of 0x8000 and up become negative, so sprites can start beyond
        // the left or top edge.
        short posX = (short) this.charBuffer[this.charIndex];
        ++this.charIndex;
        short posY = (short) this.charBuffer[this.charIndex];
        ++this.charIndex;
        int reg4 = this.charBuffer[this.charIndex] >>> 8;
        int dx = this.charBuffer[this.charIndex] & 0xF;
        int dy = this.charBuffer[this.charIndex] >>> 4 & 0xF;
        ++this.charIndex;
        // The base strength comes per stage and type. Difficulty 0 halves it but never below 1,
        // and difficulty 2 doubles it. For example 5 becomes 2 or 10, and 1 stays 1 on difficulty
        // 0.
        int power = this.powerTable[this.stageIndex][c];
        if (this.difficulty == 0) {
            power >>= 1;
            if (power == 0) {
                power = 1;
            }
        } else if (this.difficulty == 2) {
            power <<= 1;
        }
        switch( this.flagsTable[c] ) {
        case 0:
            Sprite p;
            if( ( p = this.spawnBonusBall(this.packedA[c], power, posX, posY, dx, dy)) != null ) {
                p.paletteIndex = misc2 >>> 4 & 7;
                p.exchangeRegister( 0, misc2 & 0xF );
                p.exchangeRegister( 2, 0 );
                p.exchangeRegister( 1, 0 );
                p.exchangeRegister( 3, 0 );
                p.exchangeRegister( 4, reg4 );
                // The parts are taken from the last used slot, so this relies on the spawn having
                // just filled slot poolCounts[10] - 1.
                Sprite[] parts = this.bonusBalls[this.poolCounts[10] - 1];
                for( int i = 0; i < this.enemyDrops[c].length; ++i ) {
                    this.placePart( this.enemyDrops[c][i], posX, posY, parts[i] );
                }
                switch( c ) {
                case 1:
                    parts[3].paletteIndex = 1;
                    parts[5].paletteIndex = 1;
                    parts[7].paletteIndex = 1;
                    Sprite part4 = parts[4];
                    Sprite part5 = parts[5];
                    Sprite part6 = parts[6];
                    parts[7].frameCount = -1;
                    part6.frameCount = -1;
                    part5.frameCount = -1;
                    part4.frameCount = -1;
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
            if( ( shot = this.spawnShot(this.packedA[c], power, posX, posY, dx, dy)) != null ) {
                shot.paletteIndex = misc2 >>> 4 & 7;
                shot.exchangeRegister( 0, misc2 & 0xF );
                shot.exchangeRegister( 2, 0 );
                shot.exchangeRegister( 1, 0 );
                shot.exchangeRegister( 3, 0 );
                shot.exchangeRegister( 4, reg4 );
                Sprite[] shotParts = this.enemyBalls[this.poolCounts[1] - 1];
                for( int i = 0; i < this.enemyDrops[c].length; ++i ) {
                    this.placePart( this.enemyDrops[c][i], posX, posY, shotParts[i] );
                }
                switch( c ) {
                case 0:
                    shotParts[0].posX += 8;
                    shotParts[0].posY += 10;
                    break;
                case 2:
                    shotParts[1].paletteIndex = 1;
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
        ++this.countdown;
        this.frameIndex -= this.scrollSpeed;
        // Nothing more is read once fewer than two chars remain.
        if (this.charIndex >= this.charBuffer.length - 1) {
            return;
        }
        // Each script entry is a time value followed by a command char. Every entry whose time is
        // not above frameIndex runs in this same tick. frameIndex falls by scrollSpeed each tick.
        while(this.charBuffer[this.charIndex] <= this.frameIndex){
            ++this.charIndex;
            char c = this.charBuffer[this.charIndex];
            // low byte is the command: 1 changes the scroll speed, 2 spawns sprites
            switch( c & 0xFF ) {
            case 2:
                this.spawnFromScript();
                continue;
            case 1:
                // The high byte picks a row of four bytes in animTable, and only the first two are
                // read. A high byte of 3 reads animTable[12] into ammo and animTable[13] into
                // scrollSpeed.
                int tmp = this.charBuffer[this.charIndex] >>> 8;
                tmp <<= 2;
                ++this.charIndex;
                this.ammo = this.animTable[tmp];
                this.scrollSpeed = this.animTable[tmp + 1];
                continue;
            }
        }
    }
}
