/*
 * Plays stage 2's boss fight on the running game loop: the test opens stage select with two stages
 * unlocked, starts stage index 1, skips to the map top, then steers the player under the boss with
 * the D-pad until shots land. Hit points are cut to 1 between ticks to keep each form short, and
 * each dialog is paged through with fire.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTypeOneTest {

    @Test
    public void stageTwosBossTalksFreezesPlayAndFightsInTwoForms() {
        Game.toMenu();
        // As CheatTest shows, cheatOn gives the next game 99 lives.
        Game.set("cheatOn", true);
        Game.startStage(2, 1);
        Game.skipToStageTop();
        Sprite[] parts = ((Sprite[][]) Game.get("sprites"))[7];
        Sprite body = parts[0];
        Game.waitFor(() -> Game.state() == 21, 10000);
        // The dialog freezes play while its banner slides up.
        int frame = Game.intField("frame");
        int x = body.posX;
        Game.waitFor(() -> Game.intField("dialogState") == 1, 2000);
        assertEquals(0, Game.intField("dialogSlide"));
        assertEquals(frame, Game.intField("frame"));
        assertEquals(x, body.posX);
        assertEquals(0, Game.intField("dialogLine"));
        // The left soft key opens the pause menu over the dialog; resume returns to it.
        Game.key(Game.SOFT_LEFT);
        // stateTicks above 6 waits out the pause menu's opening before the right soft key resumes.
        Game.waitFor(() -> Game.state() == 7 && Game.intField("stateTicks") > 6, 3000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 21, 3000);
        Game.key(Game.FIRE);
        assertEquals(1, Game.intField("dialogLine"));
        Game.dialog(1);
        assertEquals(12, Game.state());

        // First form: the body (part 0) takes the damage.
        int health = body.frameCount;
        // The target follows the body's x at a fixed y of 170; the first drop in frameCount proves
        // a hit landed.
        Game.flyTo(() -> new int[]{body.getCenterX(), 170}, () -> body.frameCount < health, 10000);
        Game.between(() -> body.frameCount = 1);
        Game.flyTo(() -> new int[]{body.getCenterX(), 170}, () -> Game.intField("bossState") == 1, 5000);
        Game.dialog(2);
        // Second form: part 8, with its own hit points.
        Sprite core = parts[8];
        assertEquals(2, Game.intField("bossState"));
        // bossHealth[1][1] is the second form's starting points, so the core starts full.
        assertEquals(((int[][]) Game.get("bossHealth"))[1][1], core.frameCount);
        Game.between(() -> core.frameCount = 1);
        Game.flyTo(() -> new int[]{core.getCenterX(), 170}, () -> Game.intField("bossState") == 4, 10000);
        Game.dialog(3);
        Game.waitFor(() -> Game.state() == 13, 5000);
        Game.waitFor(() -> Game.state() == 3, 5000);
        assertEquals(2, Game.intField("stageIndex"));
    }
}
