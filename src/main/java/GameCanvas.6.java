import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private int state;
    private DirectGraphics directGraphics;
    private DirectGraphics directGraphics2;
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    private int lastKey;
    private int keyCode;
    private boolean paused;
    private int level;
    private int stageIndex;
    private Random random;
    private int mode;
    public static int ballTypeBase;
    public static int bonusCount;
    public static int bombCount;
    public static int fadeLevel;
    private boolean paused2;
    private Sprite[][] sprites;
    private int[] poolCounts;
    private Sprite player;
    private Sprite bossSprite2;
    private final byte[] animFrames;
    private int phase;
    private final int[][] bonusValues;
    private int frame;
    private int[] offsetX;
    private int[] offsetY;
    public final byte[] unitRows;
    private final int[] bodyOffsets;
    private final int[] dropOffsets;
    private final int[] hpTable;
    private int[] items;
    private int bossState;
    public int score;
    private final int[] stageTypes;
    public static final int[] palette;
    private int formationIndex;
    public static short[][][] spriteFrames;
    public static short[][] tileRows;
    public static int[][] costTable;
    public static boolean[] animatedTypes;

    private void runSceneScript() {
        Sprite[] pieces = sprites[7];
        updateFlashTimers(pieces, poolCounts[7]);

        switch (bossState) {
            case 0: {
                pieces[4].update();
                pieces[5].update();

                // pick the attack pattern at the start of each 64-frame cycle
                switch (frame & 63) {
                    case 1: {
                        // The thresholds split the roll into four equal ranges of 64, one per
                        // pattern. The pattern is kept in items[0] until frame 1 of the next
                        // cycle.
                        int roll = randomByte();
                        if (roll < 64) {
                            items[0] = 0;
                        } else if (roll < 128) {
                            items[0] = 1;
                        } else if (roll < 192) {
                            items[0] = 2;
                        } else {
                            items[0] = 3;
                        }
                        break;
                    }
                }

                switch (items[0]) {
                    case 0:
                        bossSprite2.move();
                        // During the first 48 frames, piece 9 runs an 8-frame loop: it restarts at
                        // 1, steps at 2 and stops at 4, where a shot leaves its centre. That gives
                        // six shots per cycle.
                        if ((frame & 63) < 48) {
                            switch (frame & 7) {
                                case 1:
                                    pieces[9].frameCount = -1;
                                    pieces[9].sequenceIndex = 0;
                                    break;
                                case 2:
                                    pieces[9].update();
                                    break;
                                case 4:
                                    pieces[9].frameCount = 0;
                                    spawnShot(8, pieces[9].getCenterX(), pieces[9].getCenterY(), 0, 25);
                                    break;
                            }
                        }
                        break;

                    case 1:
                        switch (frame & 63) {
                            case 1:
                                setVelocityFlash(pieces[6], 6, -18, -18, 5);
                                setVelocityFlash(pieces[7], 7, 18, -18, 5);
                                break;
                            case 8:
                                // The boss does not move in this pattern. These offsets therefore
                                // put piece 6 at x 176 and piece 7 at x -16, both at y 100, once
                                // the loop at the end of this case adds the boss position and body
                                // offsets back.
                                offsetX[6] = 176 - bossSprite2.posX - bodyOffsets[12];
                                offsetY[6] = 100 - bossSprite2.posY - bodyOffsets[13];
                                offsetX[7] = -16 - bossSprite2.posX - bodyOffsets[14];
                                offsetY[7] = 100 - bossSprite2.posY - bodyOffsets[15];
                                setVelocityFlash(pieces[6], 6, -4, -4, 4);
                                setVelocityFlash(pieces[7], 7, 4, -4, 4);
                                pieces[6].paletteIndex = 2;
                                pieces[7].paletteIndex = 3;
                                break;
                            default:
                                // In frames 16 to 55, the pieces move diagonally on each frame
                                // that is 0 mod 16 and move back 4 frames later. After 4 more
                                // frames each piece goes up or down on its own coin flip.
                                if ((frame & 63) > 15 && (frame & 63) < 56) {
                                    if ((frame & 15) == 0) {
                                        setVelocityFlash(pieces[6], 6, -22, 22, 4);
                                        setVelocityFlash(pieces[7], 7, 22, 22, 4);
                                    } else if ((frame & 15) == 4) {
                                        setVelocityFlash(pieces[6], 6, 22, -22, 4);
                                        setVelocityFlash(pieces[7], 7, -22, -22, 4);
                                    } else if ((frame & 15) == 8) {
                                        if (randomByte() < 128) {
                                            setVelocityFlash(pieces[6], 6, 0, 4, 5);
                                        } else {
                                            setVelocityFlash(pieces[6], 6, 0, -4, 5);
                                        }

                                        if (randomByte() < 128) {
                                            setVelocityFlash(pieces[7], 7, 0, 4, 5);
                                        } else {
                                            setVelocityFlash(pieces[7], 7, 0, -4, 5);
                                        }
                                    }
                                } else if ((frame & 63) == 56) {
                                    setVelocityFlash(pieces[6], 6, 8, 8, 1);
                                    setVelocityFlash(pieces[7], 7, -8, 8, 1);
                                } else if ((frame & 63) == 57) {
                                    // This measures from piece 2 the same way as frame 8: piece 6
                                    // goes 102 left of and 92 above it, and piece 7 goes 127 right
                                    // of it.
                                    offsetX[6] = pieces[2].posX - 12 - 90 - bossSprite2.posX - bodyOffsets[12];
                                    offsetY[6] = pieces[2].posY - 2 - 90 - bossSprite2.posY - bodyOffsets[13];
                                    offsetX[7] = pieces[2].posX + 37 + 90
                                        - bossSprite2.posX
                                        - bodyOffsets[14];
                                    offsetY[7] = pieces[2].posY - 2 - 90 - bossSprite2.posY - bodyOffsets[15];
                                    setVelocityFlash(pieces[6], 6, 18, 18, 5);
                                    setVelocityFlash(pieces[7], 7, -18, 18, 5);
                                    pieces[6].paletteIndex = 0;
                                    pieces[7].paletteIndex = 1;
                                }
                                break;
                        }
                        break;

                    case 2:
                        bossSprite2.move();
                        if ((frame & 63) == 3) {
                            // The boss fires two rings of 32 projectiles per cycle, at frames 3
                            // and 35, from x offsets 7 and 13. The last argument alternates 1 for
                            // even indices and 2 for odd ones.
                            for (int i = 0; i < 32; i++) {
                                spawnProjectile(3, pieces[1].posX + 7, pieces[1].posY + 13, i, 6, (i & 1) == 0 ? 1 : 2);
                            }
                        } else if ((frame & 63) == 35) {
                            for (int i = 0; i < 32; i++) {
                                spawnProjectile(3, pieces[1].posX + 13, pieces[1].posY + 13, i, 6, (i & 1) == 0 ? 1 : 2);
                            }
                        }
                        break;

                    case 3:
                        bossSprite2.move();
                        if ((frame & 63) <= 31) {
                            spawnProjectile(3, pieces[1].posX + 7, pieces[1].posY + 13, frame & 63, 6, 1);
                        } else {
                            // The angle index climbs from 0 to 31 over the first half of the
                            // cycle. Through 63 minus the frame it runs back from 31 to 0 in the
                            // second half.
                            spawnProjectile(3, pieces[1].posX + 13, pieces[1].posY + 13, 63 - (frame & 63), 6, 1);
                        }
                        break;
                }

                // Every frame, pieces 1 up to half the bodyOffsets length minus one are rebuilt
                // from the boss position, their bodyOffsets x,y pair and offsetX/offsetY. A piece
                // moves only when one of these changes, and piece 0 is not placed here.
                for (int i = 1; i < bodyOffsets.length >> 1; i++) {
                    pieces[i].posX = bossSprite2.posX + bodyOffsets[i << 1] + offsetX[i];
                    pieces[i].posY = bossSprite2.posY + bodyOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 1: {
                if (frame < 31) {
                    // Debris comes from the boss centre for the first 31 frames. If randomByte
                    // gives 0 to 255, the shift by 5 yields 0 to 7, so each velocity is -3 to 4.
                    spawnEffect(
                        0,
                        bossSprite2.getCenterX(),
                        bossSprite2.getCenterY(),
                        -3 + (randomByte() >> 5),
                        -3 + (randomByte() >> 5));
                } else if (frame == 33) {
                    for (int i = 1; i <= 7; i++) {
                        pieces[i].frameCount = 0;
                    }
                    pieces[9].frameCount = 0;
                    startBossAnim(2, bossSprite2);
                } else if (frame == 34) {
                    bossSprite2.frameCount = -1;
                    bossSprite2.sequenceIndex = 3;
                } else if (frame > 34 && frame < 42) {
                    // Frames 35 to 41 switch sequence every frame, so the sprite blinks before
                    // settling on 0 at frame 42.
                    bossSprite2.sequenceIndex = (frame & 1) == 0 ? 0 : 3;
                } else if (frame == 42) {
                    bossSprite2.sequenceIndex = 0;
                } else if (frame == 52) {
                    bossState = 2;
                    frame = 0;
                    startDialog(8);
                }
                break;
            }

            case 2: {
                switch (frame & 31) {
                    case 0:
                        bossSprite2.dy = 6;
                        break;
                    default:
                        if ((frame & 31) < 26) {
                            // dy grows by 3 before it is added. From a reset of 6 the boss falls
                            // 9, 12, up to 81 over frames 1 to 25, which is 1125 in total.
                            bossSprite2.dy += 3;
                            bossSprite2.posY += bossSprite2.dy;

                            if ((frame & 31) == 2) {
                                bossSprite2.sequenceIndex = 1;
                            } else if ((frame & 31) == 3) {
                                bossSprite2.sequenceIndex = 2;
                            } else if ((frame & 31) == 4) {
                                bossSprite2.sequenceIndex = 3;
                                pieces[8].frameCount = 10;
                            } else if ((frame & 31) == 5) {
                                bossSprite2.frameCount = 0;
                                spawnEffect(2, bossSprite2.getCenterX(), bossSprite2.getCenterY(), 0, 0);
                            }
                        } else if ((frame & 31) == 26) {
                            // The boss reappears centred on the player's x at y 30. Frames 27 to
                            // 31 then blink it between sequences 0 and 3.
                            bossSprite2.setCenter(player.getCenterX(), 30);
                            spawnEffect(2, bossSprite2.getCenterX(), bossSprite2.getCenterY(), 0, 0);
                            bossSprite2.frameCount = 10;
                            bossSprite2.sequenceIndex = 3;
                            pieces[8].frameCount = 0;
                        } else {
                            bossSprite2.sequenceIndex = (frame & 1) == 1 ? 0 : 3;

                            // This is tested only in frames 27 to 31 of each 32-frame jump, so
                            // frame 255 ends the state after the eighth jump.
                            if (frame >= 255) {
                                bossState = 3;
                                frame = 0;
                                startDialog(9);
                            }
                        }
                        break;
                }

                // While the boss jumps, only piece 8 follows it. The other body pieces had
                // frameCount cleared at frame 33 of state 1.
                for (int i = 8; i < 9; i++) {
                    pieces[i].posX = bossSprite2.posX + bodyOffsets[i << 1] + offsetX[i];
                    pieces[i].posY = bossSprite2.posY + bodyOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 3: {
                if (frame == 1) {
                    pieces[13].frameCount = -1;
                    pieces[14].frameCount = -1;
                } else if (frame == 4) {
                    pieces[13].sequenceIndex = 1;
                    pieces[14].sequenceIndex = 1;
                } else if (frame == 7) {
                    pieces[13].sequenceIndex = 2;
                    pieces[14].sequenceIndex = 2;
                } else if (frame == 10) {
                    pieces[13].frameCount = 0;
                    pieces[14].frameCount = 0;
                    pieces[11].frameCount = -1;
                    pieces[12].frameCount = -1;
                    pieces[10].frameCount = bonusValues[2][1];
                    pieces[15].frameCount = -1;
                    bossSprite2.frameCount = 0;
                    spawnEffect(2, bossSprite2.getCenterX(), bossSprite2.getCenterY(), 0, 0);
                    bossState = 4;
                    frame = 0;
                    formationIndex = bonusValues[2][1];
                }

                for (int i = 0; i < dropOffsets.length >> 1; i++) {
                    // Offsets are read at index i, not i + 10, so these pieces share
                    // offsetX/offsetY slots from 0 upward with the pieces placed in state 0.
                    pieces[i + 10].posX = bossSprite2.posX + dropOffsets[i << 1] + offsetX[i];
                    pieces[i + 10].posY = bossSprite2.posY + dropOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 4: {
                bossSprite2.move();
                if ((frame & 1) == 0) {
                    int index = (frame & 7) >> 1;
                    pieces[11].sequenceIndex = index;
                    pieces[12].sequenceIndex = index;
                    pieces[15].sequenceIndex = animFrames[index];
                    pieces[10].sequenceIndex = animFrames[index];

                    if (index == 0) {
                        // Over the four even frames of an 8-frame cycle the boss moves -3, +1, +1,
                        // +1. The bob nets to zero and adds no drift on top of move().
                        bossSprite2.posY -= 3;
                    } else {
                        bossSprite2.posY++;
                    }
                }

                switch (frame & 63) {
                    default:
                        if ((frame & 63) == 1) {
                            if (randomByte() < 128) {
                                items[0] = 0;
                            } else {
                                items[0] = 1;
                            }
                        }

                        switch (items[0]) {
                            case 0:
                                // Volleys fall on frames 16, 24, 32 and 40 of the cycle, four in
                                // all.
                                if ((frame & 63) >= 16 && (frame & 63) < 48) {
                                    switch (frame & 7) {
                                        default:
                                            if ((frame & 7) == 0) {
                                                Sprite projectile = null;
                                                // Each x,y pair in hpTable gives one shot from piece
                                                // 11 and one from piece 12. On piece 12 the x is
                                                // measured from its right edge, so the two sides
                                                // mirror each other.
                                                for (int i = 0; i < hpTable.length >> 1; i++) {
                                                    if ((projectile = spawnFlash(
                                                            4,
                                                            pieces[11].posX + hpTable[i << 1],
                                                            pieces[11].posY + hpTable[(i << 1) + 1],
                                                            0,
                                                            0))
                                                        != null) {
                                                        // spawnFlash can return null, and only a shot that
                                                        // came back non-null is aimed.
                                                        projectile.aimAt(player, 6);
                                                    }

                                                    if ((projectile = spawnFlash(
                                                            4,
                                                            pieces[12].posX + pieces[12].width - hpTable[i << 1],
                                                            pieces[12].posY + hpTable[(i << 1) + 1],
                                                            0,
                                                            0))
                                                        != null) {
                                                        projectile.aimAt(player, 6);
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 1:
                                if ((frame & 63) >= 16 && (frame & 63) < 48) {
                                    switch (frame & 3) {
                                        default:
                                            if ((frame & 3) == 0) {
                                                // Frame 16 of the cycle fires angles 0 to 3, and
                                                // each volley climbs by 4 until angles 28 to 31 at
                                                // frame 44.
                                                int angle = (frame & 63) - 16;
                                                for (int i = angle; i < angle + 4; i++) {
                                                    spawnProjectile(
                                                        3,
                                                        pieces[10].posX + 8,
                                                        pieces[10].posY + 30,
                                                        i,
                                                        8,
                                                        1);
                                                }
                                            } else if ((frame & 3) == 2) {
                                                // This fan mirrors the other: frame 18 fires angles
                                                // 28 to 31, and each later volley steps down by 4
                                                // until angles 0 to 3 at frame 46.
                                                int angle = 28 - (frame & 63) + 18;
                                                for (int i = angle; i < angle + 4; i++) {
                                                    spawnProjectile(
                                                        3,
                                                        pieces[10].posX + 8,
                                                        pieces[10].posY + 30,
                                                        i,
                                                        8,
                                                        1);
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }

                for (int i = 0; i < dropOffsets.length >> 1; i++) {
                    pieces[i + 10].posX = bossSprite2.posX + dropOffsets[i << 1] + offsetX[i];
                    pieces[i + 10].posY = bossSprite2.posY + dropOffsets[(i << 1) + 1] + offsetY[i];
                }
                break;
            }

            case 5: {
                if (frame < 31) {
                    spawnEffect(
                        0,
                        bossSprite2.getCenterX(),
                        bossSprite2.getCenterY(),
                        -3 + (randomByte() >> 5),
                        -3 + (randomByte() >> 5));
                } else if (frame == 34) {
                    for (int i = 10; i <= 15; i++) {
                        pieces[i].frameCount = 0;
                    }
                    bossSprite2.frameCount = -1;
                    spawnEffect(2, bossSprite2.getCenterX(), bossSprite2.getCenterY(), 0, 0);
                } else if (frame == 37) {
                    phase = 5;
                    frame = 0;
                    bossSprite2.dx = bossSprite2.dy = 0;
                    startDialog(10);
                }
                break;
            }
        }
    }

    private void advanceTick() {
        if (phase == 1) {
            // There is no hit check while the boss is in the jump state 2.
            if (bossState != 2) {
                checkBossHit(bossSprite2, 45, 110, 15, 40);
            }

            runSceneScript();
        } else if (phase == 5) {
            // Phase 5 lasts one tick: pool 2 is emptied and phase 8 starts the exit.
            paused2 = false;
            poolCounts[2] = 0;
            phase = 8;
            level = 0;
        }
        // frame advances after the script, so a reset to 0 inside it means the next state first
        // runs with frame 1.
        frame++;
    }

    private void runStageScript() {
        if (phase == 0) {
            // dx and dy are set again on every entry tick, so the boss always descends 4 per frame
            // until its stage threshold.
            bossSprite2.dx = 0;
            bossSprite2.dy = 4;
            switch (stageTypes[stageIndex]) {
                case 0:
                    bossSprite2.move();
                    updateBossStage();

                    // The entry threshold is posY 0 for stage type 0 and 15 for types 1 and 2.
                    if (bossSprite2.posY >= 0) {
                        phase = 1;
                        bossSprite2.dy = 0;
                        bossSprite2.dx = 1;
                        bossState = 0;
                        frame = 0;
                    }
                    break;

                case 1:
                    bossSprite2.move();
                    updateScene();

                    if (bossSprite2.posY >= 15) {
                        phase = 1;
                        bossSprite2.dy = 1;
                        bossSprite2.dx = 1;
                        bossState = 3;
                        frame = 0;
                    }
                    break;

                case 2:
                    bossSprite2.move();
                    // On this path the scene script runs in state 0 and frame is not advanced.
                    runSceneScript();

                    if (bossSprite2.posY >= 15) {
                        phase = 1;
                        bossSprite2.dy = -1;
                        bossSprite2.dx = 1;
                        bossState = 0;
                        frame = 0;
                        startDialog(7);
                    }
                    break;
            }
        } else {
            if (phase == 8) {
                paused2 = false;

                if (stageTypes[stageIndex] == 0 || stageTypes[stageIndex] == 5) {
                    // random.nextInt() % 12 keeps the sign of nextInt, so each offset is -11 to
                    // 11.
                    spawnEffect(
                        0,
                        bossSprite2.getCenterX() + random.nextInt() % 12,
                        bossSprite2.getCenterY() + random.nextInt() % 12,
                        0,
                        6);
                }

                // The player climbs 8 per frame until off screen, and then state 13 takes over.
                if (player.isOffScreen()) {
                    state = 13;
                } else {
                    player.dy = -8;
                    player.dx = 0;
                    player.move();
                    if (mode == 2) {
                        updateOverlay();
                    }
                }
            } else {
                switch (stageTypes[stageIndex]) {
                    case 0:
                        updateBoss();
                        break;

                    case 1:
                        tick();
                        break;

                    case 2:
                        advanceTick();
                        break;
                }
            }
        }
    }
}
