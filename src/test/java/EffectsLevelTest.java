/*
 * Checks effectsLevel on the live loop: at the starting level particles appear and hits on a
 * spawned enemy show the spark frame; after effectsLevel is set to 0 both die out and stay gone
 * for 40 ticks.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectsLevelTest {

    private static boolean sparks() {
        Sprite[] effects = ((Sprite[][]) Game.get("sprites"))[4];
        int count = ((int[]) Game.get("poolCounts"))[4];
        for (int i = 0; i < count; ++i) {
            // clippedFrameCount + 7 is the frame these tests read as a spark.
            if (effects[i].frameIndex == GameCanvas.clippedFrameCount + 7) {
                return true;
            }
        }
        return false;
    }

    /** Puts a tough drifter right above the player, into its fire. */
    private static void target() {
        Sprite player = Game.player();
        // Spawns type 29, the drifter EnemiesTest meets first, at the player's x and 30 pixels
        // above its top.
        Game.between(() -> Game.call(Game.canvas, "spawnEnemy", 29, 100, player.getCenterX(), player.posY - 30, 0, 0));
    }

    @Test
    public void levelTwoDropsParticlesAndAnyLevelAboveZeroSparksOnHits() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        Game.waitFor(() -> Game.intField("particleCount") > 0, 10000);
        target();
        Game.waitFor(EffectsLevelTest::sparks, 3000);

        Game.between(() -> Game.set("effectsLevel", 0));
        // The long wait lets effects already on screen finish before the 40 checked ticks.
        Game.waitFor(() -> Game.intField("particleCount") == 0 && !sparks(), 20000);
        for (int i = 0; i < 40; ++i) {
            Game.tick();
            assertFalse(sparks());
            assertTrue(Game.intField("particleCount") == 0);
        }
    }
}
