/*
 * Checks the capsule in stage 1's script: after scriptTime skips ahead, the test finds the capsule
 * body in pool 10, sees scrolling stop, flies onto its part, pages dialog 0 and picks button 1 on
 * the power-up screen, state 22. Scrolling then resumes, seen as viewY falling below its stopped
 * value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CapsuleTest {

    /**
     * Set by capsuleFound and read by the flight target.
     */
    private static Sprite capsule;

    private static boolean capsuleFound() {
        int[] pools = (int[]) Game.get("poolCounts");
        Sprite[] bodies = ((Sprite[][]) Game.get("sprites"))[10];
        for (int i = 0; i < pools[10]; ++i) {
            // Body i of pool 10 matches groupParts[i], whose part 0 is the one the player flies
            // onto.
            if (bodies[i].frameIndex == GameCanvas.enemyTypeBase + 30) {
                capsule = ((Sprite[][]) Game.get("groupParts"))[i][0];
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCapsuleStopsTheScrollAndTouchingItOpensThePowerUpScreen() {
        Game.toMenu();
        Game.set("cheatOn", true);
        Game.newGame();
        // Skip ahead in stage 1's script to just before its capsule.
        Game.between(() -> Game.set("scriptTime", 290));
        Game.waitFor(CapsuleTest::capsuleFound, 3000);
        Game.waitFor(() -> Game.intField("scrollSpeed") == 0, 5000);
        int scrolled = Game.intField("viewY");
        // viewY unchanged after 300 ms shows the scroll stays stopped rather than lagging a tick.
        Game.sleep(300);
        assertEquals(scrolled, Game.intField("viewY"));
        Game.flyTo(() -> new int[]{capsule.getCenterX(), capsule.getCenterY()}, () -> Game.state() == 21, 5000);
        // Dialog 0, then the power-up screen.
        Game.waitFor(() -> Game.intField("dialogState") == 1, 2000);
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.state() == 22, 3000);
        Game.waitFor(() -> (Boolean) Game.get("controlsActive"), 3000);
        int[] buttons = (int[]) Game.get("buttonRects");
        // Button 1: the spread weapon.
        Game.flyTo(() -> new int[]{buttons[6] + 16, buttons[7] + 10}, () -> (Boolean) Game.get("buttonTaken"), 5000);
        assertEquals(1, Game.intField("weapon"));
        Game.waitFor(() -> Game.state() == 3, 5000);
        Game.waitFor(() -> Game.intField("viewY") < scrolled, 2000);
    }
}
