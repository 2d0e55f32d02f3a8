/*
 * Checks boss damage and stage-clear rules by calling private GameCanvas methods directly, through
 * Game's reflection helpers, on one canvas that Game.loadedCanvas builds and no game loop ticks,
 * so each call's effect can be read back at once. All tests share that canvas and its fields, so
 * each test first sets the fields it relies on, such as stageIndex through boss, or state and
 * stateTicks before updateState.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boss damage per type and the unlock on stage clear, on a loaded canvas that no loop runs. */
public class BossRulesTest {

    private static GameCanvas game;

    @BeforeClass
    public static void load() {
        // One canvas serves every test in the class; difficulty 0 is set once here, and no test
        // sets it again.
        game = Game.loadedCanvas();
        Game.set(game, "difficulty", 0);
    }

    /** Builds the boss of the given stage and returns its parts. */
    private static Sprite[] boss(int stage) {
        Game.set(game, "stageIndex", stage);
        // initBoss runs after stageIndex is set, so it builds that stage's boss, whose parts are
        // then read from sprite pool 7.
        Game.call(game, "initBoss", 1);
        return ((Sprite[][]) Game.get(game, "sprites"))[7];
    }

    private static int bossState() {
        return (Integer) Game.get(game, "bossState");
    }

    @Test
    public void everyHitOnTheFirstBossWearsDownItsCoreUntilAllPartsFall() {
        Sprite[] parts = boss(0);
        // The test treats a part's frameCount as its remaining hit points, so the core's starting
        // value is the damage it takes to bring it down.
        int core = parts[0].frameCount;
        // damageBoss takes a part index and an amount; a hit of 3 aimed at part 5 still comes off
        // part 0, so a core of 20 would drop to 17.
        Game.call(game, "damageBoss", 5, 3);
        assertEquals(core - 3, parts[0].frameCount);
        // A hit of the full starting value is at least what is left, so the core falls and phase
        // becomes 5.
        Game.call(game, "damageBoss", 5, core);
        assertEquals(5, Game.get(game, "phase"));
        for (int i = 0; i < ((int[]) Game.get(game, "poolCounts"))[7]; ++i) {
            assertEquals(-1, parts[i].frameCount);
        }
        // Once it explodes, hits do nothing.
        Game.call(game, "damageBoss", 0, 3);
        assertEquals(-1, parts[0].frameCount);
    }

    @Test
    public void theSecondBossTakesHalfOnItsBodyAndOnlyInItsTwoFightingStates() {
        Sprite[] parts = boss(1);
        int body = parts[0].frameCount;
        // A hit of 4 on part 0 and another of 4 on part 3 take 6 off in all, so one of the two
        // counts at half, 2 instead of 4.
        Game.call(game, "damageBoss", 0, 4);
        Game.call(game, "damageBoss", 3, 4);
        assertEquals(body - 6, parts[0].frameCount);
        Game.call(game, "damageBoss", 3, body);
        assertEquals(1, bossState());
        // In bossState 1 the body reads -1 after a further hit, so it is out of the fight in that
        // state.
        Game.call(game, "damageBoss", 3, 4);
        assertEquals(-1, parts[0].frameCount);
        // bossState 2 is set by hand with part 8 at 5 points; a hit of 5 aimed at part 9 empties
        // it and moves bossState to 4.
        Game.set(game, "bossState", 2);
        parts[8].frameCount = 5;
        Game.call(game, "damageBoss", 9, 5);
        assertEquals(4, bossState());
    }

    @Test
    public void theLastBossTakesHitsOnItsCoreThenOnItsLastForm() {
        Sprite[] parts = boss(3);
        // On this boss the core's points sit in part 1, not part 0, and a hit aimed at part 0
        // comes off it.
        int core = parts[1].frameCount;
        Game.call(game, "damageBoss", 0, 2);
        assertEquals(core - 2, parts[1].frameCount);
        Game.call(game, "damageBoss", 0, core);
        assertEquals(1, bossState());
        // With bossState 4 and part 10 at 3 points, a hit of 3 aimed at part 12 ends the last form
        // and bossState becomes 5.
        Game.set(game, "bossState", 4);
        parts[10].frameCount = 3;
        Game.call(game, "damageBoss", 12, 3);
        assertEquals(5, bossState());
    }

    @Test
    public void clearingAStageUnlocksTheNextOnceAndTheLastLeadsToTheEnding() {
        // unlockedStages counts open stages, so 3 means stages 1 to 3; state 13 and stateTicks 16
        // are set so that one updateState call handles the clear.
        Game.set(game, "unlockedStages", (byte) 3);
        Game.set(game, "stageIndex", 0);
        Game.set(game, "state", 13);
        Game.set(game, "stateTicks", 16);
        Game.call(game, "updateState");
        // Clearing stage 1 again keeps stages 1 to 3 open and goes on to stage 2.
        assertEquals((byte) 3, Game.get(game, "unlockedStages"));
        assertEquals(1, Game.get(game, "stageIndex"));
        Game.set(game, "stageIndex", 2);
        Game.set(game, "state", 13);
        Game.call(game, "updateState");
        // Clearing stage index 2 raises the count from 3 to 4.
        assertEquals((byte) 4, Game.get(game, "unlockedStages"));
        // Cleared again from the stage the last call moved on to, the game reaches state 14 and
        // the count stays at 4.
        Game.set(game, "state", 13);
        Game.call(game, "updateState");
        assertEquals(14, Game.get(game, "state"));
        assertEquals((byte) 4, Game.get(game, "unlockedStages"));
    }
}
