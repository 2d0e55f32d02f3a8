/*
 * Starts a new game and checks that stage 0 begins near the map bottom with three lives and no
 * score. The player must blink on and off while cooldown is above 2, then stay visible once it
 * reaches 0 while the view scrolls up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageStartTest {

    @Test
    public void aNewGameScrollsStageOneUpFromItsBottomWhileThePlayerBlinks() {
        Game.toMenu();
        Game.newGame();
        assertEquals(0, Game.intField("stageIndex"));
        int rows = Game.intField("mapRows");
        // The view top starts one screen above the map bottom.
        assertTrue((rows << 4) - 208 - Game.intField("viewY") < 20);
        assertEquals(3, Game.intField("lives"));
        assertEquals(0, Game.intField("score"));
        boolean shown = false;
        boolean hidden = false;
        while (Game.intField("cooldown") > 2) {
            Game.tick();
            boolean visible = (Boolean) Game.get("blinkVisible");
            shown |= visible;
            hidden |= !visible;
        }
        assertTrue(shown && hidden);
        Game.waitFor(() -> Game.intField("cooldown") == 0, 1000);
        Game.tick();
        assertTrue((Boolean) Game.get("blinkVisible"));
        // By then the view has moved more than 100 px up.
        assertTrue(Game.intField("viewY") < (rows << 4) - 208 - 100);
    }
}
