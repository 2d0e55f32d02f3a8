/*
 * Drives the main menu with key presses and checks that the cursor wraps both ways across its
 * seven rows, and that row 1 starts stage 0 with three lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorWrapsAndStagesStartsANewGameWhileOnlyStageOneIsOpen() {
        Game.toMenu();
        Game.key(Game.UP);
        assertEquals(6, Game.intField("cursorIndex"));
        Game.key(Game.DOWN);
        assertEquals(0, Game.intField("cursorIndex"));
        Game.key(Game.DOWN);
        // With only stage one open, the left soft key on row 1 starts a game rather than opening a
        // list.
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 3, 3000);
        assertEquals(0, Game.intField("stageIndex"));
        assertEquals(3, Game.intField("lives"));
    }
}
