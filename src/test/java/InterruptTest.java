/*
 * Pauses CApp through the emulator's MIDlet access during play and checks the pause menu, state 7,
 * opens, the music player is released and the held right key is cleared; two ticks after a restart
 * the pause menu is still up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InterruptTest {

    @Test
    public void pausingTheMidletInPlayOpensThePauseMenuAndStopsTheMusic() throws Exception {
        Game.toMenu();
        Game.newGame();
        assertNotNull(Game.get("midiPlayer"));
        Game.canvas.keyPressed(Game.RIGHT);
        // What the emulator window does when it is minimised and restored.
        MIDletAccess host = MIDletBridge.getMIDletAccess(CApp.instance);
        host.pauseApp();
        assertEquals(7, Game.state());
        assertNull(Game.get("midiPlayer"));
        assertFalse(((boolean[]) Game.get("keys"))[3]);
        host.startApp();
        Game.tick();
        Game.tick();
        assertEquals(7, Game.state());
    }
}
