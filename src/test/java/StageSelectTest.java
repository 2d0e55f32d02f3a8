/*
 * With two stages open, opens the stage list (state 62) from main menu row 1 and checks that the
 * cursor stays on open rows. The right soft key must return to the main menu cursor on row 1, and
 * fire in a reopened list starts the chosen stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest {

    @Test
    public void onlyOpenStagesCanBeChosenAndFireStartsTheChosenOne() {
        Game.toMenu();
        Game.set("unlockedStages", (byte) 2);
        Game.choose(1);
        Game.opened(62);
        // The list opens on the highest open stage and cannot move onto a locked one.
        assertEquals(1, Game.intField("cursorIndex"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.intField("cursorIndex"));
        Game.key(Game.UP);
        // Up twice from row 1 stops at row 0 and does not wrap to a locked row.
        Game.key(Game.UP);
        assertEquals(0, Game.intField("cursorIndex"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 2 && Game.intField("stateTicks") > 6, 3000);
        assertEquals(1, Game.intField("cursorIndex"));
        Game.key(Game.FIRE);
        // The reopened list again starts on row 1, so fire starts stage index 1.
        Game.opened(62);
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 3, 3000);
        assertEquals(1, Game.intField("stageIndex"));
        assertEquals(((char[][]) Game.get("stageScripts"))[1], Game.get("stageScript"));
    }
}
