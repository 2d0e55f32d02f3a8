/*
 * Moves the player with the d-pad and keys 2 and 4 against the screen edges, then switches weapon
 * fields between ticks and watches the pools for each weapon's shots. The shot helper scans the
 * live part of pool 3 for one shot type with a given horizontal speed. Homing missiles are looked
 * for in pool 8 instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveAndFireTest {

    private static boolean shot(int type, int dx) {
        Sprite[] shots = ((Sprite[][]) Game.get("sprites"))[3];
        int count = ((int[]) Game.get("poolCounts"))[3];
        // The scan is bounded by the pool count, not the array length.
        for (int i = 0; i < count; ++i) {
            if (shots[i].frameIndex == GameCanvas.shotTypeBase + type && shots[i].dx == dx) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDpadAndKeypadMoveWithinTheScreenAndEachWeaponFiresByItself() {
        Game.toMenu();
        Game.newGame();
        Game.quietStage();
        Sprite player = Game.player();
        // Holding right past the 171 mark for five more ticks checks that the player is held
        // inside the 176 px width.
        Game.hold(Game.RIGHT, () -> player.posX + player.width >= 171, 3000);
        int ticks = Game.intField("blinkCounter");
        Game.hold(Game.RIGHT, () -> Game.intField("blinkCounter") > ticks + 5, 2000);
        assertTrue(player.posX + player.width <= 176);
        int x = player.posX;
        // 52 and 50 are the MIDP key codes for 4 and 2, which move left and up.
        Game.hold(52, () -> player.posX < x - 20, 2000);
        Game.hold(50, () -> player.posY < 100, 3000);
        Game.hold(Game.UP, () -> player.posY <= 6, 3000);
        // One tick after reaching the top, posY must still be above 0.
        Game.tick();
        assertTrue(player.posY > 0);

        // Straight shots, then the spread of 3, 5 or 7, then homing missiles.
        Game.waitFor(() -> shot(5, 0), 1000);
        Game.between(() -> Game.set("weapon", 1));
        // Weapon 1 at its starting level fires side shots with a dx of plus and minus 6 but none
        // at 12; at weapon level 2 they reach plus and minus 16.
        Game.waitFor(() -> shot(6, 6) && shot(6, -6), 1000);
        assertTrue(!shot(6, 12));
        Game.between(() -> Game.set("weaponLevel", 2));
        Game.waitFor(() -> shot(6, 16) && shot(6, -16), 1000);
        Game.between(() -> Game.set("weapon", 0));
        Game.waitFor(() -> ((int[]) Game.get("poolCounts"))[8] > 0, 1000);
        assertEquals(GameCanvas.shotTypeBase + 2, ((Sprite[][]) Game.get("sprites"))[8][0].frameIndex);
    }
}
