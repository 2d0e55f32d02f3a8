import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MagicTest {

    /**
     * Scans only the first poolCounts[pool] slots, the live part of the pool, and matches the
     * sprite type held in frameIndex.
     */
    private static boolean inPool(int pool, int type) {
        Sprite[] sprites = ((Sprite[][]) Game.get("sprites"))[pool];
        int count = ((int[]) Game.get("poolCounts"))[pool];
        for (int i = 0; i < count; ++i) {
            if (sprites[i].frameIndex == type) {
                return true;
            }
        }
        return false;
    }

    /** Releases magic of the given level with key 5 and waits for its attack to end. */
    private static void release(int stateTicks, Game.Condition during) {
        // Set between ticks so no update runs against half-written state.
        Game.between(() -> {
            Game.set("magicLevel", 4);
            Game.set("chosenMagic", stateTicks);
        });
        Game.key(53);
        // Releasing chosen magic n spends n of the four stored levels and sets attackType to n -
        // 1: for n = 3, magicLevel drops from 4 to 1 and attackType is 2.
        assertEquals(stateTicks - 1, Game.intField("attackType"));
        assertEquals(4 - stateTicks, Game.intField("magicLevel"));
        Game.waitFor(during, 3000);
        // Waiting for actionTimer 0 lets the next release start from idle.
        Game.waitFor(() -> Game.intField("actionTimer") == 0, 10000);
    }

    @Test
    public void chargingBuildsMagicLevelsThatKeyFiveReleasesAsFourAttacks() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        // Key 49 starts charging and key 51 stops it, as the asserts show.
        Game.key(49);
        assertTrue((Boolean) Game.get("charging"));
        // Charging adds a magic point every 8 ticks; 20 points make a level.
        Game.between(() -> Game.set("magicPoints", 19));
        Game.waitFor(() -> Game.intField("magicLevel") == 1, 2000);
        // The chosen magic follows the new level up to 1.
        assertEquals(1, Game.intField("chosenMagic"));
        Game.key(51);
        assertFalse((Boolean) Game.get("charging"));

        Game.between(() -> {
            Game.set("magicLevel", 4);
            Game.set("chosenMagic", 4);
        });
        Game.key(55);
        assertEquals(3, Game.intField("chosenMagic"));
        // From 3, two presses of 57 end on 1.
        Game.key(57);
        Game.key(57);
        assertEquals(1, Game.intField("chosenMagic"));

        // Each level is released on its own, from four stored levels.
        // Level 1: a stream of shots that turn into the next shot type.
        release(1, () -> inPool(3, GameCanvas.shotTypeBase));
        // Level 2: blasts rising from the player.
        release(2, () -> inPool(4, GameCanvas.clippedFrameCount + 6));
        // Level 3: an aura around the player, then a shield level.
        release(3, () -> inPool(4, GameCanvas.clippedFrameCount + 3));
        // The shield level comes from the level-3 release alone.
        assertEquals(1, Game.intField("shieldLevel"));
        // Level 4: clears enemy shots, wears enemies down and rains decorations.
        release(4, () -> inPool(4, GameCanvas.clippedFrameCount + 11) || inPool(4, GameCanvas.clippedFrameCount + 12)
                || inPool(4, GameCanvas.clippedFrameCount + 13) || inPool(4, GameCanvas.clippedFrameCount + 14));
    }
}
