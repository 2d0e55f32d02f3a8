/*
 * Puts enemy shots on the player on the live loop: a hit first takes a shield level and starts a
 * cooldown near 80, then costs a life and respawns the player at 88, 178; a pellet taking the
 * score past 80000 adds a life; and a hit on the last life leads to state 16, then state 65, with
 * the score first in table 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitsTest {

    /** Puts an enemy shot on the player and waits for the hit to be taken. */
    private static void shoot() {
        // Waiting for cooldown 0 and no dying makes sure the next shot can count.
        Game.waitFor(() -> Game.intField("cooldown") == 0 && !(Boolean) Game.get("dying"), 10000);
        Sprite player = Game.player();
        Game.between(() -> Game.call(Game.canvas, "spawnShot", 3, player.getCenterX(), player.getCenterY(), 0, 0));
        Game.waitFor(() -> Game.intField("cooldown") > 0 || (Boolean) Game.get("dying"), 2000);
    }

    @Test
    public void hitsTakeAShieldOrALifeAndTheLastLifeEndsTheGame() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        Game.between(() -> Game.set("shieldLevel", 1));
        shoot();
        assertEquals(0, Game.intField("shieldLevel"));
        assertEquals(3, Game.intField("lives"));
        // The delta of 2 allows for ticks passed before the read.
        assertEquals(80, Game.intField("cooldown"), 2);

        shoot();
        Game.waitFor(() -> Game.intField("lives") == 2, 5000);
        Sprite player = Game.player();
        assertEquals(88, player.getCenterX());
        assertEquals(178, player.getCenterY());
        assertTrue(Game.intField("cooldown") > 70);

        // A pellet pushes the score past 80000: one more life.
        Game.between(() -> Game.set("score", 79900));
        Game.between(() -> Game.call(Game.canvas, "spawnPellet", 1, player.getCenterX(), player.getCenterY(), 0, 0));
        Game.waitFor(() -> Game.intField("lives") == 3, 2000);

        Game.between(() -> Game.set("lives", 1));
        shoot();
        Game.waitFor(() -> Game.state() == 16, 8000);
        Game.sleep(300);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 65, 3000);
        assertEquals(Game.intField("score"), ((int[][]) Game.get("highScores"))[1][0]);
    }
}
