/*
 * Plays stage 1's boss on the live loop: it checks each part is built from bank 0's frame widths
 * and the hit-point table, that part 0 is both the boss sprite and the health bar's scale, that
 * the boss moves and its attacks fill shot pools, and that once the core falls phase runs to 8 and
 * the stage clears to state 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTypeZeroTest {

    @Test
    public void stageOnesBossIsBuiltFromItsBankFightsTakesHitsAndExplodes() {
        Game.toMenu();
        Game.set("cheatOn", true);
        Game.newGame();
        Game.skipToStageTop();
        Sprite[] parts = ((Sprite[][]) Game.get("sprites"))[7];
        int[] types = ((int[][]) Game.get("bossPartFrames"))[0];
        int[] hitPoints = ((int[][]) Game.get("bossPartHitPoints"))[0];
        assertEquals(types.length, ((int[]) Game.get("poolCounts"))[7]);
        for (int i = 0; i < types.length; ++i) {
            assertEquals(GameCanvas.bankFrameWidths[0][types[i]], parts[i].width);
            // A positive table value shows 5 more points, so 20 becomes 25; zero or negative
            // values are kept as they are.
            assertEquals(hitPoints[i] > 0 ? hitPoints[i] + 5 : hitPoints[i], parts[i].frameCount);
        }
        Sprite core = parts[0];
        assertSame(core, Game.get("bossSprite"));
        // The health bar's full scale.
        assertEquals(((int[][]) Game.get("bossHealth"))[0][0], Game.intField("bossMaxHealth"));
        Game.waitFor(() -> Game.intField("phase") == 1, 5000);
        int x = core.posX;
        int y = core.posY;
        int health = core.frameCount;
        int[] pools = (int[]) Game.get("poolCounts");
        boolean[] attacked = {false};
        Game.flyTo(() -> {
            // Any sprite in pools 2, 6 or 11 during the approach counts as an attack.
            attacked[0] |= pools[2] + pools[6] + pools[11] > 0;
            return new int[]{core.getCenterX(), 170};
        }, () -> Game.intField("frame") > 70 && core.frameCount < health, 15000);
        assertTrue(attacked[0]);
        assertTrue(core.posX != x || core.posY != y);
        Game.between(() -> core.frameCount = 1);
        Game.flyTo(() -> new int[]{core.getCenterX(), 170}, () -> Game.intField("phase") == 5, 5000);
        Game.waitFor(() -> Game.intField("phase") == 8, 5000);
        Game.waitFor(() -> Game.state() == 13, 5000);
    }
}
