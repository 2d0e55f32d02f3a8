/*
 * Opens options from main menu row 3 and walks its rows with the d-pad. Right turns sound off and
 * moves effectsLevel to 0, up twice from row 1 wraps to row 2, and left twice takes difficulty
 * round to 3. Closing with the right soft key saves them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import org.junit.Test;

public class OptionsTest {

    @Test
    public void rowsChangeAndWrapAndClosingSaves() throws Exception {
        Game.toMenu();
        Game.choose(3);
        Game.opened(20);
        Game.key(Game.RIGHT);
        assertFalse((Boolean) Game.get("soundOn"));
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertEquals(0, Game.intField("effectsLevel"));
        Game.key(Game.UP);
        Game.key(Game.UP);
        assertEquals(2, Game.intField("cursorIndex"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals(3, Game.intField("difficulty"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 2, 3000);
        // The closing tick sets the cursor after it saves, so let that tick end first.
        Game.tick();
        assertEquals(3, Game.intField("cursorIndex"));
        // The record holds effectsLevel, soundOn and difficulty first, in that order.
        DataInputStream record = Game.saved();
        assertEquals(0, record.readInt());
        assertFalse(record.readBoolean());
        assertEquals(3, record.readInt());
    }
}
