/*
 * Opens help, entry 4, and checks scrollLine stays at 0 on up, steps by one on down and stops at
 * lineCount minus visibleRows; then it opens about, entry 5, closes it with the right soft key and
 * finds the cursor back on 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpScrollsByLinesWithinItsTextAndAboutClosesOnAKey() {
        Game.toMenu();
        Game.choose(4);
        Game.opened(9);
        Game.key(Game.UP);
        assertEquals(0, Game.intField("scrollLine"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.intField("scrollLine"));
        int lastTop = Game.intField("lineCount") - Game.intField("visibleRows");
        assertTrue(lastTop > 1);
        // Two presses past the last top show the clamp.
        for (int i = 0; i < lastTop + 2; ++i) {
            Game.key(Game.DOWN);
        }
        assertEquals(lastTop, Game.intField("scrollLine"));
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 2, 3000);

        Game.choose(5);
        Game.opened(8);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 2, 3000);
        assertEquals(5, Game.intField("cursorIndex"));
    }
}
