/*
 * Checks that the MIDP # key (35) and * key (42) jump the player to the right and left screen
 * edges only once powerUps[2] is set. Each jump starts a cooldown that must end before the next
 * jump.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeleportTest {

    @Test
    public void withTheItemHashAndStarJumpToTheScreenEdgesAndBlink() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        Sprite player = Game.player();
        Game.waitFor(() -> Game.intField("cooldown") == 0, 8000);
        int x = player.posX;
        Game.key(35);
        assertEquals(x, player.posX);
        Game.between(() -> ((boolean[]) Game.get("powerUps"))[2] = true);
        Game.key(35);
        assertEquals(176 - player.width, player.posX);
        assertTrue(Game.intField("cooldown") > 0);
        Game.waitFor(() -> Game.intField("cooldown") == 0, 3000);
        Game.key(42);
        assertEquals(0, player.posX);
    }
}
