/*
 * Ends games with chosen scores by quitting from the pause menu, then fills table 1 of the high
 * scores through the LCDUI name form or the right soft key. endGameWith leaves the game in state
 * 65, the ranking screen. enterName switches the display to the form, sets the text field, fires
 * the OK command and follows the game back to the main menu. Each new score pushes lower entries
 * down, so the slot checks depend on the order of the three games.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class NameEntryTest {

    /** Plays a game that ends with the given score, quitting from the pause menu. */
    private static void endGameWith(int score) {
        Game.newGame();
        Game.set("score", score);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 7 && Game.intField("stateTicks") > 6, 3000);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        // A ranking score leads to state 65, where the name is asked for.
        Game.opened(65);
    }

    /** Opens the name form with the left soft key and confirms it with the given text. */
    private static void enterName(String name) {
        Display display = Display.getDisplay(CApp.instance);
        Form form = (Form) Game.get("nameForm");
        Game.tick();
        Game.canvas.keyPressed(Game.SOFT_LEFT);
        Game.waitFor(() -> display.getCurrent() == form, 3000);
        Game.canvas.keyReleased(Game.SOFT_LEFT);
        ((TextField) Game.get("nameField")).setString(name);
        // Calling commandAction with the OK command acts as the OK press; the state is already 64
        // when it returns.
        Game.canvas.commandAction((Command) Game.get("okCommand"), form);
        assertEquals(64, Game.state());
        Game.waitFor(() -> display.getCurrent() == Game.canvas, 3000);
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 2, 3000);
    }

    @Test
    public void aRankingScoreAsksForANameThroughTheFormOrKeepsPlayer() throws Exception {
        Game.toMenu();
        String[] names = ((String[][]) Game.get("highScoreNames"))[1];
        int[] scores = ((int[][]) Game.get("highScores"))[1];

        endGameWith(5000);
        // The first score takes slot 0.
        assertEquals(0, Game.intField("selectedSlot"));
        enterName("ACE");
        assertEquals("ACE", names[0]);
        assertEquals(5000, scores[0]);

        // The right soft key keeps "Player" and saves the table.
        endGameWith(7000);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(64, Game.state());
        assertEquals("Player", names[0]);
        assertEquals("ACE", names[1]);
        // The record starts with an int, a boolean and two ints, which OptionsTest and
        // StageClearTest read as effectsLevel, soundOn, difficulty and unlockedStages.
        DataInputStream record = Game.saved();
        record.readInt();
        record.readBoolean();
        record.readInt();
        record.readInt();
        // Skips the six name and score pairs of table 0, so the next pair is slot 0 of table 1.
        for (int i = 0; i < 6; ++i) {
            record.readUTF();
            record.readInt();
        }
        assertEquals("Player", record.readUTF());
        assertEquals(7000, record.readInt());
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 2, 3000);

        // An empty name is stored as "NoName".
        endGameWith(6000);
        // 6000 falls between 7000 and 5000, so it takes slot 1, and an empty name is stored as
        // NoName.
        assertEquals(1, Game.intField("selectedSlot"));
        enterName("");
        assertEquals("NoName", names[1]);
    }
}
