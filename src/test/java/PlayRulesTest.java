/*
 * Calls stage-play methods of a GameCanvas by reflection and checks their effect on the sprite
 * pools and counters. The canvas is loaded once for the class, and before each test the pools are
 * cleared and difficulty is set to 1. pool and sprite read one pool's count and entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that stage play rests on, on a loaded canvas of its own that no loop runs. */
public class PlayRulesTest {

    private static GameCanvas game;

    @BeforeClass
    public static void load() {
        game = Game.loadedCanvas();
    }

    @Before
    public void emptyPools() {
        Game.call(game, "clearPools");
        Game.set(game, "difficulty", 1);
    }

    private static int pool(int index) {
        return ((int[]) Game.get(game, "poolCounts"))[index];
    }

    private static Sprite sprite(int pool, int index) {
        return ((Sprite[][]) Game.get(game, "sprites"))[pool][index];
    }

    @Test
    public void theStageScriptRunsEachEntryWhenTheScrollReachesItsTime() {
        // Speed preset 2 at time 0; two drifters (command 12) at time 10; the end.
        Game.set(game, "stageScript", new char[]{0, 0x0201, 10, 0x0C02, 0, 40, 0xFFF8, 0x0028,
            10, 0x0C02, 0, 136, 0xFFF8, 0x0028, 0xFFFF});
        Game.set(game, "scriptIndex", 0);
        Game.set(game, "scriptTime", 0);
        Game.set(game, "scrollSpeed", 0);
        Game.set(game, "stageIndex", 0);
        // The first step runs the time-0 entry, so scroll preset 2 gives scrollSpeed -4 and
        // nothing spawns.
        Game.call(game, "stepScript");
        assertEquals(-4, Game.get(game, "scrollSpeed"));
        assertEquals(0, pool(1));
        // Two more steps leave the pool empty, and the fourth runs both time-10 entries together.
        Game.call(game, "stepScript");
        Game.call(game, "stepScript");
        assertEquals(0, pool(1));
        Game.call(game, "stepScript");
        assertEquals(2, pool(1));
        // Index 1 is the drifter with x 136. frameCount holds its hit points, taken from
        // spawnHitPoints for stage 0 and command 12.
        Sprite drifter = sprite(1, 1);
        assertEquals(GameCanvas.enemyTypeBase + 29, drifter.frameIndex);
        assertEquals(136, drifter.getCenterX());
        assertEquals(-8, drifter.getCenterY());
        assertEquals(0, drifter.dx);
        assertEquals(2, drifter.dy);
        assertEquals(((byte[][]) Game.get(game, "spawnHitPoints"))[0][12], drifter.frameCount);
        // After the end marker, scriptIndex rests at 14, the position of 0xFFFF, and no enemy is
        // added.
        Game.call(game, "stepScript");
        assertEquals(14, Game.get(game, "scriptIndex"));
        assertEquals(2, pool(1));
    }

    @Test
    public void aShotTakesItsDamageOffWhatItHitsButATurretOnTheMoveShrugsItOff() {
        // Both enemies spawn with 5 hit points, held in frameCount, and a type 5 shot is placed on
        // each.
        Sprite drifter = (Sprite) Game.call(game, "spawnEnemy", 29, 5, 88, 100, 0, 0);
        Sprite turret = (Sprite) Game.call(game, "spawnEnemy", 1, 5, 40, 100, 0, 0);
        Game.call(game, "spawnPlayerShot", 5, 88, 100, 0, 0);
        Game.call(game, "spawnPlayerShot", 5, 40, 100, 0, 0);
        // Both shots are used up, but only the drifter loses shotDamage[5]; the type 1 turret
        // keeps all 5.
        Game.call(game, "updateCollisions");
        assertEquals(0, pool(3));
        assertEquals(5 - ((int[]) Game.get(game, "shotDamage"))[5], drifter.frameCount);
        assertEquals(5, turret.frameCount);
    }

    @Test
    public void aBeamWarnsForEightTicksThenHurtsThePlayerInItsPath() {
        Sprite player = (Sprite) Game.get(game, "player");
        // One hit point, so a single hit shows as 0.
        player.frameCount = 1;
        Game.set(game, "cooldown", 0);
        // A beam from the top edge down toward the player's column, living 20 ticks.
        Game.call(game, "spawnLaser", player.getCenterX(), 0, 0, 0, 8, 20, 1);
        // Nine updates, ticks 0 to 8, cover the 8-tick warning; the tenth is the first that hurts.
        for (int tick = 0; tick <= 8; ++tick) {
            Game.call(game, "updateLasers");
        }
        assertEquals(1, player.frameCount);
        Game.call(game, "updateLasers");
        assertEquals(0, player.frameCount);
    }

    @Test
    public void every80000PointsAddALifeAndTheScoreStopsAtEightDigits() {
        Game.set(game, "score", 79000);
        Game.set(game, "lives", 3);
        Game.call(game, "addScore", 80000);
        assertEquals(4, Game.get(game, "lives"));
        Game.call(game, "addScore", 159999);
        assertEquals(4, Game.get(game, "lives"));
        Game.call(game, "addScore", 160000);
        assertEquals(5, Game.get(game, "lives"));
        Game.set(game, "difficulty", 2);
        Game.call(game, "addBonus", 50);
        assertEquals(160250, Game.get(game, "score"));
        // The score caps at 99999999, the largest eight-digit value.
        Game.call(game, "addScore", 200000000);
        assertEquals(99999999, Game.get(game, "score"));
    }

    @Test
    public void twentyMagicPointsMakeALevelUpToFour() {
        // 15 + 30 = 45 points make two levels of 20, lifting level 2 to 4 with 5 left, and
        // chosenMagic follows the new level. At level 4, 5 + 40 stops at 19, one short of a level.
        Game.set(game, "magicPoints", 15);
        Game.set(game, "magicLevel", 2);
        Game.call(game, "addMagicPoints", 30);
        assertEquals(4, Game.get(game, "magicLevel"));
        assertEquals(4, Game.get(game, "chosenMagic"));
        assertEquals(5, Game.get(game, "magicPoints"));
        Game.call(game, "addMagicPoints", 40);
        assertEquals(4, Game.get(game, "magicLevel"));
        assertEquals(19, Game.get(game, "magicPoints"));
    }

    @Test
    public void whileChargingAPelletOnThePlayerBurstsOnceAndTheOtherPelletStays() {
        Sprite player = (Sprite) Game.get(game, "player");
        // Type 1 lies at 20, 20, away from the player, and type 0 lies on the player's centre;
        // after one charging update only the type 1 pellet is left in pool 5.
        Game.call(game, "spawnPellet", 1, 20, 20, 0, 0);
        Game.call(game, "spawnPellet", 0, player.getCenterX(), player.getCenterY(), 0, 0);
        Game.set(game, "charging", true);
        Game.call(game, "updatePellets");
        Game.set(game, "charging", false);
        assertEquals(1, pool(5));
        assertEquals(GameCanvas.pelletTypeBase + 1, sprite(5, 0).frameIndex);
    }

    @Test
    public void aFullPoolSpawnsNothingExceptAnExplosionOverTheNewestEffect() {
        // The spawn counts give the capacities: 22 enemies, 10 groups, 40 player shots and 55
        // effects, and one more returns null. A type 10 effect still spawns into the full effect
        // pool and the count stays 55, so it takes an existing entry.
        for (int i = 0; i < 22; ++i) {
            assertNotNull(Game.call(game, "spawnEnemy", 29, 1, 88, 100, 0, 0));
        }
        assertNull(Game.call(game, "spawnEnemy", 29, 1, 88, 100, 0, 0));
        for (int i = 0; i < 10; ++i) {
            assertNotNull(Game.call(game, "spawnEnemyGroup", 16, 1, 88, 100, 0, 0));
        }
        assertNull(Game.call(game, "spawnEnemyGroup", 16, 1, 88, 100, 0, 0));
        for (int i = 0; i < 40; ++i) {
            assertNotNull(Game.call(game, "spawnPlayerShot", 5, 88, 100, 0, 0));
        }
        assertNull(Game.call(game, "spawnPlayerShot", 5, 88, 100, 0, 0));
        for (int i = 0; i < 55; ++i) {
            assertNotNull(Game.call(game, "spawnEffect", 0, 88, 100, 0, 0));
        }
        assertNull(Game.call(game, "spawnEffect", 0, 88, 100, 0, 0));
        assertNotNull(Game.call(game, "spawnEffect", 10, 88, 100, 0, 0));
        assertEquals(55, pool(4));
    }
}
