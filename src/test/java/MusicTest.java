/*
 * Starts a stage and checks that a MIDI player is started with its stream held, that the pause
 * menu releases the player, that quitting to the main menu leaves none, and that with soundOn
 * false a new game creates no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class MusicTest {

    @Test
    public void aStageLoopsItsTuneWhileSoundIsOnAndTheMenuStopsIt() {
        Game.toMenu();
        Game.newGame();
        Player player = (Player) Game.get("midiPlayer");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        assertNotNull(Game.get("musicStream"));
        // Pause menu, then quit to the main menu: the music stops.
        Game.key(Game.SOFT_LEFT);
        // The pause menu is state 7; the player is already null by the time it is shown.
        Game.waitFor(() -> Game.state() == 7 && Game.intField("stateTicks") > 6, 3000);
        assertNull(Game.get("midiPlayer"));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 2, 3000);
        assertNull(Game.get("midiPlayer"));
        // With sound off a new stage plays nothing.
        Game.set("soundOn", false);
        Game.newGame();
        assertNull(Game.get("midiPlayer"));
    }
}
