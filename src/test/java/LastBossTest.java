/*
 * Plays the last stage on the live loop with four stages unlocked: a long speech pages by
 * dialogPageLines before moving on, the core, part 1, is hit until bossState 1, dialogs 8 and 9
 * pass, the last form, part 10, is cut to 1 point, and after dialog 10 state 14 scrolls
 * endingOffset until the left soft key leads to state 65.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastBossTest {

    @Test
    public void theLastBossFightsThroughItsFormsAndItsDefeatShowsTheEnding() {
        Game.toMenu();
        Game.set("cheatOn", true);
        Game.startStage(4, 3);
        Game.skipToStageTop();
        Game.waitFor(() -> Game.state() == 21 && Game.intField("dialogState") == 1, 10000);
        // Its first speech is longer than the box: fire turns a page of dialogPageLines lines first.
        Game.key(Game.FIRE);
        assertEquals(0, Game.intField("dialogLine"));
        assertEquals(Game.intField("dialogPageLines"), Game.intField("scrollLine"));
        Game.key(Game.FIRE);
        assertEquals(1, Game.intField("dialogLine"));
        Game.dialog(7);

        Sprite[] parts = ((Sprite[][]) Game.get("sprites"))[7];
        Sprite core = parts[1];
        int health = core.frameCount;
        Game.flyTo(() -> new int[]{core.getCenterX(), 170}, () -> core.frameCount < health, 10000);
        Game.between(() -> core.frameCount = 1);
        Game.flyTo(() -> new int[]{core.getCenterX(), 170}, () -> Game.intField("bossState") == 1, 5000);
        Game.dialog(8);
        // Eight jumps at the player, then the last form: part 10.
        Game.dialog(9);
        Game.waitFor(() -> Game.intField("bossState") == 4, 3000);
        Sprite last = parts[10];
        // bossHealth[2][1] is the last form's starting points.
        assertEquals(((int[][]) Game.get("bossHealth"))[2][1], last.frameCount);
        Game.between(() -> last.frameCount = 1);
        Game.flyTo(() -> new int[]{last.getCenterX(), 170}, () -> Game.intField("bossState") == 5, 10000);
        Game.dialog(10);
        Game.waitFor(() -> Game.state() == 14, 10000);
        int scrolled = Game.intField("endingOffset");
        Game.sleep(500);
        // endingOffset rising over 500 ms with no key shows the ending scrolls on its own.
        assertTrue(Game.intField("endingOffset") > scrolled);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 65, 3000);
    }
}
