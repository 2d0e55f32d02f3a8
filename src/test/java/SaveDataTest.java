/*
 * Checks that the first start in a JVM keeps the defaults, and that a record written by one
 * GameCanvas comes back in another. The first canvas loads the record before it sets any field,
 * then saveHighScores writes the settings and tables, and a fresh canvas's loadSaveData reads them
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void aFirstStartBeginsFromTheDefaultsAndTheRecordComesBackOnTheNextStart() {
        Game.toMenu();
        // The store is new in this JVM: settings and tables start from the defaults.
        assertEquals(2, Game.intField("effectsLevel"));
        assertTrue((Boolean) Game.get("soundOn"));
        assertEquals(1, Game.intField("difficulty"));
        assertEquals((byte) 1, Game.get("unlockedStages"));
        assertEquals("NoName", ((String[][]) Game.get("highScoreNames"))[3][5]);

        // The second canvas reads back what the first one writes, so both use one store; only the
        // settings and table 2, slot 4 change.
        GameCanvas first = new GameCanvas();
        Game.call(first, "loadSaveData");
        Game.set(first, "effectsLevel", 1);
        Game.set(first, "soundOn", false);
        Game.set(first, "difficulty", 3);
        Game.set(first, "unlockedStages", (byte) 4);
        ((String[][]) Game.get(first, "highScoreNames"))[2][4] = "ACE";
        ((int[][]) Game.get(first, "highScores"))[2][4] = 1234;
        // saveHighScores writes the settings as well as the tables, because the next canvas finds
        // both.
        Game.call(first, "saveHighScores");

        GameCanvas next = new GameCanvas();
        Game.call(next, "loadSaveData");
        assertEquals(1, Game.get(next, "effectsLevel"));
        assertEquals(false, Game.get(next, "soundOn"));
        assertEquals(3, Game.get(next, "difficulty"));
        assertEquals((byte) 4, Game.get(next, "unlockedStages"));
        assertArrayEquals((String[]) ((String[][]) Game.get(first, "highScoreNames"))[2],
                ((String[][]) Game.get(next, "highScoreNames"))[2]);
        assertEquals(1234, ((int[][]) Game.get(next, "highScores"))[2][4]);
    }
}
