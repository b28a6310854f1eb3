/*
 * Checks the rules under the job tests on paths those tests do not take. TileGrid is tested on its
 * own instances for terrain decoding and flags, and the game is driven through GameHost for moves
 * past a unit and for experience limits and level-ups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, where no job test takes their path. */
public class GameRulesTest {

    @Test
    public void tileGridDecodesTerrainAndKeepsBlockedFlags() {
        TileGrid grid = new TileGrid();
        grid.reset();
        // After reset, a cell holds -1, which means no unit. Decoding returns the terrain code,
        // and cells that decode to 3 or 2 here get the flag 100 while a 1 gets 0.
        assertEquals(-1, grid.getTile(3, 3));
        assertEquals(3, grid.decodeTile(0, 0, 1));
        assertEquals(2, grid.decodeTile(6, 0, 1));
        assertEquals(1, grid.decodeTile(4, 0, 1));
        assertEquals(0, grid.decodeTile(7, 4, 1));
        assertEquals(100, grid.getFlag(0, 0));
        assertEquals(100, grid.getFlag(6, 0));
        assertEquals(0, grid.getFlag(4, 0));
        // For all 256 cells of the 16 by 16 map, tables 6 to 8 must decode just as tables 1 to 3
        // do.
        for (int k = 0; k < 256; k++) {
            for (int table = 1; table <= 3; table++) {
                assertEquals(grid.decodeTile(k % 16, k / 16, table), grid.decodeTile(k % 16, k / 16, table + 5));
            }
        }
        TileGrid fresh = new TileGrid();
        fresh.reset();
        assertEquals(1, fresh.decodeTile(0, 0, 9));
        assertEquals(0, fresh.getFlag(0, 0));
        // setFlag(4,0,0) and setFlag(5,0,7) must read back 1 and 2. clearFlags clears those flags
        // but keeps the flag 100 on (0,0).
        grid.setFlag(4, 0, 0);
        grid.setFlag(5, 0, 7);
        assertEquals(1, grid.getFlag(4, 0));
        assertEquals(2, grid.getFlag(5, 0));
        grid.clearFlags();
        assertEquals(0, grid.getFlag(4, 0));
        assertEquals(0, grid.getFlag(5, 0));
        assertEquals(100, grid.getFlag(0, 0));
    }

    @Test
    public void moveIsRefusedThroughAUnitAndTakenAroundIt() {
        GameHost game = GameHost.onHeroMap().selectHero(6, 6);
        // (6,3) is refused because the path is blocked by hero 1 at (6,4). (5,4) is reached by
        // going around, and hero 1 stays in its cell.
        game.moveCursor(6, 3).press(53);
        assertEquals(100, game.subPhase());
        game.moveTo(5, 4);
        assertEquals(5, game.unit(0).col);
        assertEquals(4, game.unit(0).row);
        assertEquals(1, TileGrid.instance.getTile(6, 4));
    }

    @Test
    public void experienceIsBoundedAndLevelsRiseAtOneHundred() {
        GameHost game = GameHost.onHeroMap().endTurn();
        game.unit(6).brushValue = 49 << 8;
        game.unit(6).hp = 1;
        game.selectHero(6, 4).moveTo(7, 3).attack(8, 3).waitFor(300, 100);
        assertFalse(game.unit(6).active);
        // A kill on an enemy forced to level 49 gives hero 1 20+50 experience.
        assertEquals(256 + 20 + 50, game.unit(1).brushValue);
        game.unit(0).brushValue = 256 + 95;
        int hp = game.unit(8).hp;
        game.selectHero(6, 6).moveTo(8, 6).attack(9, 6).waitFor(300, 100);
        assertTrue(game.unit(8).hp < hp);
        // Hero 0 starts at 95 experience, and one hit takes it past 100: it becomes level 2 with 0
        // experience, 190 HP and 48 MP.
        assertEquals(2 << 8, game.unit(0).brushValue);
        assertEquals(160 + 2 * 15, game.unit(0).hp);
        assertEquals(40 + 2 * 4, game.unit(0).mp);
    }
}
