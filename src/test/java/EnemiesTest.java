/*
 * Checks enemies two ways: on the live loop, stage 1's first two spawns are drifters, and shooting
 * one adds its bodyScores value plus 100 and leaves an explosion frame in pool 4; from the loaded
 * tables alone, every spawn command in every stage script names one of a fixed set of kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

public class EnemiesTest {

    @Test
    public void theStageScriptSpawnsEnemiesThatDieWithAnExplosionAndScore() {
        Game.toMenu();
        Game.newGame();
        int[] pools = (int[]) Game.get("poolCounts");
        Sprite[] enemies = ((Sprite[][]) Game.get("sprites"))[1];
        Game.waitFor(() -> pools[1] == 2, 5000);
        // Two drifters, type 29, enter at x 40 and 136.
        assertEquals(GameCanvas.enemyTypeBase + 29, enemies[0].frameIndex);
        assertEquals(GameCanvas.enemyTypeBase + 29, enemies[1].frameIndex);
        // 88 is halfway between the entries at 40 and 136.
        Sprite left = enemies[0].getCenterX() < 88 ? enemies[0] : enemies[1];
        Game.flyTo(() -> new int[]{left.getCenterX(), 170}, () -> Game.intField("score") > 0, 8000);
        // A drifter is worth its bodyScores points plus 100 per difficulty level.
        short[] scores = (short[]) Game.get("bodyScores");
        // bodyScores is indexed by type without enemyTypeBase.
        assertEquals(scores[29] + 100, Game.intField("score"));
        Sprite[] effects = ((Sprite[][]) Game.get("sprites"))[4];
        boolean explosion = false;
        for (int i = 0; i < pools[4]; ++i) {
            explosion |= effects[i].frameIndex == GameCanvas.clippedFrameCount;
        }
        assertTrue(explosion);
    }

    @Test
    public void everyEnemyKindTheAiKnowsIsSpawnedBySomeStage() {
        Game.start();
        Game.waitFor(() -> Game.state() >= 1, 20000);
        char[][] scripts = (char[][]) Game.get("stageScripts");
        byte[] bodies = (byte[]) Game.get("spawnTypes");
        int[] pools = (int[]) Game.get("spawnPools");
        Set<String> kinds = new TreeSet<>();
        for (char[] script : scripts) {
            int i = 0;
            // A script is read as pairs of chars up to a 0xFFFF end mark; a command whose low byte
            // is 2 is a spawn taking 6 chars, and its high byte indexes spawnTypes and spawnPools.
            while (script[i] != 0xFFFF) {
                int command = script[i + 1];
                if ((command & 0xFF) == 2) {
                    // A spawnPools entry of 0 is labelled 10:, any other 1:; the TreeSet sorts the
                    // labels as strings, so 10:2 comes after 10:17.
                    kinds.add((pools[command >> 8] == 0 ? "10:" : "1:") + bodies[command >> 8]);
                    i += 6;
                } else {
                    i += 2;
                }
            }
        }
        assertEquals("[10:11, 10:13, 10:16, 10:17, 10:2, 10:21, 10:23, 10:30, 1:1, 1:15, 1:27, 1:28, 1:29, 1:8]",
                kinds.toString());
    }
}
