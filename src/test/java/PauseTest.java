/*
 * Walks every pause menu row: options (state 19), two screens opened as states 9 and 8, resume
 * with the right soft key, and quit. pauseMenu waits for state 7 with stateTicks above 6, and each
 * step waits for it before sending menu keys. After the quit, the state stack must be empty and
 * the main menu labels present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseTest {

    private static void pauseMenu() {
        Game.waitFor(() -> Game.state() == 7 && Game.intField("stateTicks") > 6, 3000);
    }

    @Test
    public void thePauseMenuResumesOpensItsScreensAndQuits() {
        Game.toMenu();
        Game.newGame();
        Game.key(Game.SOFT_LEFT);
        pauseMenu();
        // Options from the pause menu has two rows: up and down only switch between them.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.opened(19);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(0, Game.intField("cursorIndex"));
        Game.key(Game.LEFT);
        assertEquals(false, Game.get("soundOn"));
        Game.key(Game.SOFT_RIGHT);
        pauseMenu();
        // Back from options, the cursor is still on row 1, the options row.
        assertEquals(1, Game.intField("cursorIndex"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Row 2 opens state 9 and row 3 opens state 8, and fire closes each one.
        Game.opened(9);
        Game.key(Game.FIRE);
        pauseMenu();
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.opened(8);
        Game.key(Game.FIRE);
        pauseMenu();
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 3, 3000);
        Game.key(Game.SOFT_LEFT);
        pauseMenu();
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        // A score of 0 ranks nowhere, so quitting leads straight to the main menu.
        Game.waitFor(() -> Game.state() == 2, 3000);
        assertEquals(0, Game.intField("stackDepth"));
        assertNotNull(Game.get("menuLabels"));
    }
}
