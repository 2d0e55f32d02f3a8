import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PelletTest {

    @Test
    public void aPointPelletScoresAndBurstsIntoMagicPellets() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        Sprite player = Game.player();
        // The point pellet is spawned between ticks, right on the player, so the next ticks pick
        // it up.
        Game.between(() -> Game.call(Game.canvas, "spawnPellet", 0, player.getCenterX(), player.getCenterY(), 0, 0));
        Game.tick();
        Game.tick();
        // 200 points plus 100 for difficulty Normal.
        assertEquals(300, Game.intField("score"));
        // The burst lands four magic pellets on the player: 2 magic points and 300 points each.
        Game.waitFor(() -> Game.intField("magicPoints") == 8, 2000);
        // 1500 = 300 for the point pellet + 4 × 300, with 8 = 4 × 2 magic points.
        assertEquals(1500, Game.intField("score"));
    }
}
