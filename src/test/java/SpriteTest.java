import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Sprite's placement, direction and collision rules over the type tables GameCanvas loads. */
public class SpriteTest {

    @Before
    public void types() {
        // Type 0: 16x16 frames in a 64 px strip with a hit box inset by 4; type 1: 8x8, no box.
        GameCanvas.frameWidths = new short[]{16, 8};
        GameCanvas.frameHeights = new short[]{16, 8};
        GameCanvas.stripWidths = new short[]{64, 8};
        GameCanvas.frameClips = new int[]{4, 4, 8, 8};
        GameCanvas.clippedFrameCount = 1;
    }

    private static Sprite sprite(int type, int centerX, int centerY, int dx, int dy) {
        Sprite s = new Sprite(new int[6]);
        s.setFrame(type, centerX, centerY, dx, dy, 1);
        return s;
    }

    @Test
    public void setFramePlacesByCentreAndTakesTheTypesFramesAndHitBox() {
        Sprite s = sprite(0, 50, 60, 0, 0);
        // Placed by centre: 50 − 16/2 = 42 and 60 − 16/2 = 52.
        assertEquals(42, s.posX);
        assertEquals(52, s.posY);
        // 64 / 16 = 4 frames in the strip.
        assertEquals(4, s.frameSequence.length);
        // Only types below clippedFrameCount have a hit box: the 8x8 shot is hit over its whole frame.
        assertTrue(s.intersectsRect(46, 56, 1, 1));
        assertFalse(s.intersectsRect(42, 52, 1, 1));
        assertTrue(sprite(1, 50, 60, 0, 0).intersectsRect(46, 56, 1, 1));
    }

    @Test
    public void directionsRunClockwiseFromUp() {
        Sprite s = sprite(1, 50, 50, 0, 0);
        // Sixteen directions: right is 4, down is 8, up-left is 14, and a target on the same
        // centre gives 12.
        assertEquals(4, s.directionTo(sprite(1, 90, 50, 0, 0)));
        assertEquals(8, s.directionTo(sprite(1, 50, 90, 0, 0)));
        assertEquals(14, s.directionTo(sprite(1, 10, 10, 0, 0)));
        assertEquals(12, s.directionTo(sprite(1, 50, 50, 0, 0)));
        s.setDirection(2, 4);
        // Direction 2 at speed 4 gives dx 2 and dy −3.
        assertEquals(2, s.dx);
        assertEquals(-3, s.dy);
        s.setDirection(-4, 8);
        // −4 wraps to 12.
        assertEquals(12, s.direction);
        // A velocity of (−3, 3) sets direction 10.
        assertEquals(10, sprite(1, 0, 0, -3, 3).direction);
    }

    @Test
    public void aMirroredTargetIsHitOnItsMirroredBox() {
        Sprite target = sprite(0, 50, 50, 0, 0);
        // The box is the left 4 columns: 42..45 for a target at x 42.
        target.setClip(0, 0, 4, 16);
        Sprite shot = sprite(1, 46, 50, 0, 0);
        assertTrue(shot.collidesWith(target));
        // Mirrored, the box moves to 42 + 16 − 4 = 54..57; the shot's frame at 42..49 misses it,
        // while one centred at 58 (54..61) hits.
        target.manipulationIndex = 1;
        assertFalse(shot.collidesWith(target));
        shot.setCenter(58, 50);
        assertTrue(shot.collidesWith(target));
    }
}
