/*
 * Runs the game from its start to state 1 and checks each loaded resource: every image pack entry,
 * 63 frame pixel arrays, 16 arrays in each of three banks and every stage script. It then checks
 * that the main menu has seven labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashesLoadingAndTitleLeadToTheMainMenu() {
        Game.start();
        // Loading all resources is allowed up to 20 seconds.
        Game.waitFor(() -> Game.state() == 1, 20000);
        // Every resource file loaded: image packs, sprite types, boss banks and stages.
        for (String pack : new String[]{"menuImages", "hudImages", "dialogImages", "selectImages"}) {
            for (Object image : (Object[]) Game.get(pack)) {
                assertNotNull(pack, image);
            }
        }
        assertEquals(63, GameCanvas.framePixels.length);
        for (int bank = 0; bank < 3; ++bank) {
            assertEquals(16, GameCanvas.bankPixels[bank].length);
        }
        for (Object script : (Object[]) Game.get("stageScripts")) {
            assertNotNull(script);
        }
        Game.toMenu();
        assertEquals(2, Game.state());
        assertEquals(7, ((String[]) Game.get("menuLabels")).length);
    }
}
