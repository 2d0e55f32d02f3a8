/*
 * Types keys 49, 51, 55 and 57 on the main menu to turn cheatOn on, then checks the next new game
 * starts with 99 lives and clears the flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    @Test
    public void theCheatCodeOnTheMenuGivesTheNextGameNinetyNineLives() {
        Game.toMenu();
        for (int code : new int[]{49, 51, 55, 57}) {
            Game.key(code);
        }
        assertTrue((Boolean) Game.get("cheatOn"));
        Game.newGame();
        assertEquals(99, Game.intField("lives"));
        assertFalse((Boolean) Game.get("cheatOn"));
    }
}
