/*
 * Chooses exit from the main menu with difficulty 3 and checks the loop stops, since blinkCounter
 * no longer moves, the emulator drops CApp as its current MIDlet, and the saved settings record
 * holds difficulty 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() throws Exception {
        Game.toMenu();
        Game.set("difficulty", 3);
        Game.key(Game.UP);
        Game.canvas.keyPressed(Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CApp.instance, 3000);
        // blinkCounter moves each tick, so an unchanged value after 300 ms means the loop ended.
        int ticks = Game.intField("blinkCounter");
        Game.sleep(300);
        assertFalse((Boolean) Game.get("gameRunning"));
        assertEquals(ticks, Game.intField("blinkCounter"));
        assertNotSame(CApp.instance, MIDletBridge.getCurrentMIDlet());
        // Settings were saved on the way out: effects level, sound, then difficulty.
        DataInputStream record = Game.saved();
        record.readInt();
        record.readBoolean();
        assertEquals(3, record.readInt());
    }
}
