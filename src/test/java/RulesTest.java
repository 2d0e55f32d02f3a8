import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The state stack and the high-score ranking, on a canvas of its own that no loop runs. */
public class RulesTest {

    @Test
    public void pushAndPopReturnStatesInReverseAndTrackTheDepth() {
        Game.start();
        GameCanvas game = new GameCanvas();
        Game.set(game, "state", 3);
        // pushState keeps the current state and switches to the new one: 3 is kept, then 7.
        Game.call(game, "pushState", 7);
        Game.call(game, "pushState", 19);
        assertEquals(2, Game.get(game, "stackDepth"));
        Game.call(game, "popState");
        assertEquals(7, Game.get(game, "state"));
        Game.call(game, "popState");
        assertEquals(3, Game.get(game, "state"));
        assertEquals(0, Game.get(game, "stackDepth"));
        // Game.call reports a thrown exception as an AssertionError whose cause is the original
        // one.
        try {
            Game.call(game, "popState");
            fail("a pop with nothing pushed");
        } catch (AssertionError e) {
            // With nothing pushed, the pop reads below the stack array.
            assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }

    @Test
    public void aScoreTakesTheFirstRowItBeatsAndTheRowsBelowMoveDown() {
        Game.start();
        GameCanvas game = new GameCanvas();
        int[] table = ((int[][]) Game.get(game, "highScores"))[1];
        String[] names = ((String[][]) Game.get(game, "highScoreNames"))[1];
        int[] scores = {900, 700, 500, 300, 200, 100};
        for (int i = 0; i < 6; ++i) {
            table[i] = scores[i];
            names[i] = "N" + i;
        }
        Game.set(game, "difficulty", 1);
        // A tie ranks below the older score.
        Game.set(game, "score", 500);
        Game.call(game, "insertHighScore");
        // A ranking score opens state 65 for the name.
        assertEquals(65, Game.get(game, "state"));
        assertEquals(3, Game.get(game, "selectedSlot"));
        assertEquals(500, table[3]);
        assertEquals(300, table[4]);
        assertEquals(200, table[5]);
        assertEquals("N3", names[4]);
        // A score that beats no row leaves the table alone and goes to the main menu.
        Game.set(game, "score", 200);
        Game.call(game, "insertHighScore");
        assertEquals(2, Game.get(game, "state"));
        assertEquals(200, table[5]);
    }
}
