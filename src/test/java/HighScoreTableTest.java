/*
 * Opens the high score tables, entry 2, where cursorIndex picks a difficulty from 0 to 3; presses
 * past either end keep it there, and fire returns to the menu with the cursor on 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTableTest {

    @Test
    public void tablesFollowLeftAndRightWithinTheFourDifficultiesAndFireCloses() {
        Game.toMenu();
        Game.choose(2);
        Game.opened(64);
        // The table of the current difficulty (Normal) comes first.
        assertEquals(1, Game.intField("cursorIndex"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals(0, Game.intField("cursorIndex"));
        for (int i = 0; i < 4; ++i) {
            Game.key(Game.RIGHT);
        }
        assertEquals(3, Game.intField("cursorIndex"));
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 2, 3000);
        assertEquals(2, Game.intField("cursorIndex"));
    }
}
