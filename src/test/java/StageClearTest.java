/*
 * Starts the third stage, jumps the scroll to the map top and follows the fly-off: phase 8, the
 * player leaving the screen, state 13 for at least 16 ticks, then stage play again. The next stage
 * must be unlocked and saved as the fourth int of the record, and its script and map row count
 * must be loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

public class StageClearTest {

    @Test
    public void atTheTopOfAStageThePlayerFliesOffAndTheNextStageUnlocksAndLoads() throws Exception {
        Game.toMenu();
        // Stage 3 has no boss: its map top leads straight to the fly-off.
        Game.startStage(3, 2);
        Sprite player = Game.player();
        Game.skipToStageTop();
        assertEquals(8, Game.intField("phase"));
        Game.waitFor(() -> player.isOffScreen(), 3000);
        Game.waitFor(() -> Game.state() == 13, 1000);
        int ticks = Game.intField("blinkCounter");
        Game.waitFor(() -> Game.state() == 3, 5000);
        // The bars close over 16 ticks before the next stage.
        assertTrue(Game.intField("blinkCounter") - ticks >= 16);
        assertEquals((byte) 4, Game.get("unlockedStages"));
        // The fourth int, after effectsLevel, soundOn and difficulty, is the unlocked stage count.
        DataInputStream record = Game.saved();
        record.readInt();
        record.readBoolean();
        record.readInt();
        assertEquals(4, record.readInt());
        assertEquals(3, Game.intField("stageIndex"));
        assertSame(((char[][]) Game.get("stageScripts"))[3], Game.get("stageScript"));
        assertEquals(((int[]) Game.get("mapRowCounts"))[3], Game.intField("mapRows"));
    }
}
