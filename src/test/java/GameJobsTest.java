/*
 * Drives each job the way a player would, with key presses sent through GameHost, and checks the
 * canvas and its units through reflection. Most tests reach their starting point through atMenu or
 * onHeroMap, wait for a phase and step pair after each group of keys, and then edit unit fields
 * directly to force a case such as a kill, a level-up or a defeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each on a fresh MIDlet driven by keys as the phone sends them. */
public class GameJobsTest {

    @Test
    public void splashScreensPassToTheMainMenuWithTheTitleTone() {
        // start sends no keys, so the splash must move on to the menu, phase 51, by itself within
        // waitFor's 20-second limit.
        GameHost game = GameHost.start();
        assertEquals(17, game.phase());
        game.waitFor(51);
        // In the Sound stub, a state of 0 is SOUND_PLAYING, so the title tone has to be started by
        // the time the menu shows.
        assertEquals(0, ((Sound) GameHost.field(game.canvas, "sound")).getState());
    }

    @Test
    public void mainMenuWrapsAndDigitsPickEntries() {
        GameHost game = GameHost.atMenu();
        // The menu starts at choice 0, so UP wraps it to 4. The two DOWN presses then go 4 to 0 to
        // 1. The digit keys 3, 5 and 1 (codes 51, 53, 49) each pick entry n-1.
        game.press(GameHost.UP);
        assertEquals(4, game.intField("choice"));
        game.press(GameHost.DOWN, GameHost.DOWN);
        assertEquals(1, game.intField("choice"));
        game.press(51);
        assertEquals(2, game.intField("choice"));
        game.press(53);
        assertEquals(4, game.intField("choice"));
        game.press(49);
        assertEquals(0, game.intField("choice"));
    }

    @Test
    public void helpPagesTurnAndWrapBothWays() {
        GameHost game = GameHost.atMenu();
        // Key 3 picks the help entry and the left soft key opens it as phase 60.
        game.press(51, GameHost.LEFT_SOFT).waitFor(60);
        game.press(GameHost.LEFT_SOFT, GameHost.DOWN);
        assertEquals(2, game.intField("pageIndex"));
        // Eight pages wrap: six more DOWN presses take page 2 to 8, which wraps to 0, and UP from
        // 0 wraps back to 7.
        for (int k = 0; k < 6; k++) {
            game.press(GameHost.DOWN);
        }
        assertEquals(0, game.intField("pageIndex"));
        game.press(GameHost.UP);
        assertEquals(7, game.intField("pageIndex"));
        game.press(GameHost.UP);
        assertEquals(6, game.intField("pageIndex"));
        game.press(GameHost.RIGHT_SOFT).waitFor(51);
    }

    @Test
    public void aboutScreenStepsAndReturns() {
        GameHost game = GameHost.atMenu();
        // Key 4 picks the about entry. Its pages then cycle from step 0 to 1 to 2 and back to 0 on
        // SELECT, until the right soft key leaves.
        game.press(52, GameHost.LEFT_SOFT).waitFor(1600, 0);
        game.press(GameHost.SELECT).waitFor(1600, 1);
        game.press(GameHost.SELECT).waitFor(1600, 2);
        game.press(GameHost.SELECT).waitFor(1600, 0);
        game.press(GameHost.RIGHT_SOFT).waitFor(51);
    }

    @Test
    public void exitEndsTheMidlet() {
        GameHost game = GameHost.atMenu();
        // The MIDlet is taken before key 5 and the soft key choose exit, so the wait can tell a
        // destroyed MIDlet from the same one.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.press(53, GameHost.LEFT_SOFT);
        GameHost.waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(game.canvas, GameHost.currentCanvas());
    }

    @Test
    public void newGamePlaysStageOneScriptIntoTheHeroMap() {
        GameHost game = GameHost.atMenu();
        game.press(GameHost.LEFT_SOFT).waitFor(1600, 301);
        assertEquals(1, game.intField("stage"));
        game.press(GameHost.SELECT).waitFor(1600, 302);
        game.press(GameHost.SELECT).waitFor(1600, 303);
        // pressUntil keys through the script up to step 324. One more SELECT ends it at 1600/100,
        // and two more reach the stage menu and then the hero map.
        game.pressUntil(GameHost.SELECT, 324).press(GameHost.SELECT).waitFor(1600, 100);
        game.press(GameHost.SELECT).waitFor(1600, 105);
        game.press(GameHost.SELECT).waitFor(300, 100);
        // The expected cell of each of the 13 units, by index. The empty entries 4 and 5 must be
        // inactive, and the grid must hold each active unit's index at its cell.
        int[][] cells = {{6, 6}, {6, 4}, {4, 5}, {5, 7}, {}, {}, {11, 2}, {12, 4}, {12, 6}, {14, 5}, {14, 7}, {12, 8}, {14, 9}};
        for (int k = 0; k < 13; k++) {
            assertEquals(cells[k].length > 0, game.unit(k).active);
            if (cells[k].length > 0) {
                assertEquals(k, TileGrid.instance.getTile(cells[k][0], cells[k][1]));
            }
        }
        assertEquals(175, game.unit(0).hp);
        assertEquals(44, game.unit(0).mp);
        assertEquals(144, game.unit(2).hp);
        assertEquals(66, game.unit(2).mp);
    }

    @Test
    public void heroMoveIsBoundedUndoneAndWaitMarksTheHero() {
        GameHost game = GameHost.onHeroMap().selectHero(6, 6);
        // Moves that are not allowed, to (11,6) or (7,7), leave the step at 100 and the hero at
        // column 6. An allowed move to (8,6) writes the hero's index 0 into the grid.
        game.moveCursor(11, 6).press(53);
        assertEquals(100, game.subPhase());
        game.moveCursor(7, 7).press(53);
        assertEquals(100, game.subPhase());
        assertEquals(6, game.unit(0).col);
        game.moveCursor(8, 6).press(53).waitFor(500, 0);
        assertEquals(8, game.unit(0).col);
        assertEquals(0, TileGrid.instance.getTile(8, 6));
        // HASH from the action menu undoes the move: the hero goes back to column 6 and (8,6)
        // reads -1 again.
        game.press(GameHost.HASH).waitFor(300, 100);
        assertEquals(6, game.unit(0).col);
        assertEquals(-1, TileGrid.instance.getTile(8, 6));
        game.selectHero(6, 6).moveTo(6, 8).press(53).waitFor(300, 100);
        assertEquals(8, game.unit(0).row);
        // Only the hero that waited, hero 0, gets the low bits of steps set to 1. Hero 1, which
        // has not acted, stays at 0.
        assertEquals(1, game.unit(0).steps & 3);
        assertEquals(0, game.unit(1).steps & 3);
    }

    @Test
    public void meleeDamagesWithinRangeAndRemovesTheFallen() {
        // endTurn runs first so the enemies act once. Hero 1 then moves to (7,3), beside enemy 6
        // at (8,3), so the strike is in range.
        GameHost game = GameHost.onHeroMap().endTurn();
        int hp = game.unit(6).hp;
        game.selectHero(6, 4).moveTo(7, 3).attack(8, 3).waitFor(300, 100);
        int hit = hp - game.unit(6).hp;
        // (165-13)/8 is 19 and (165-13)/6 is 25, so one hit must take 19 to 24 HP.
        assertTrue("damage " + hit, hit >= (165 - 13) / 8 && hit < (165 - 13) / 6);
        // brushValue keeps the level in the high byte and experience in the low byte: 256+9 is
        // level 1 with 9 experience from one hit.
        assertEquals(256 + 9, game.unit(1).brushValue);
        game.unit(6).hp = 1;
        game.selectHero(6, 6).moveTo(8, 4).attack(8, 3).waitFor(300, 100);
        assertFalse(game.unit(6).active);
        assertEquals(-1, TileGrid.instance.getTile(8, 3));
        // With 1 HP left, enemy 6 falls to hero 0's blow. It must leave the grid, and the kill
        // adds 15 on top of the 9 that a hit gives.
        assertEquals(256 + 9 + 15, game.unit(0).brushValue);
    }

    @Test
    public void skillsFollowLevelAndMpAndTheHealIsCapped() {
        GameHost game = GameHost.onHeroMap().endTurn();
        // RIGHT then 5 in the action menu opens the skill list at choice 1, and confirming moves
        // on to targeting at step 600.
        game.selectHero(6, 4).moveTo(7, 3).press(GameHost.RIGHT, 53).waitFor(500, 510);
        assertEquals(1, game.intField("choice"));
        int hp = game.unit(6).hp;
        game.press(53).waitFor(500, 600);
        game.moveCursor(8, 3).press(53).waitFor(300, 100);
        assertEquals(44 - 10, game.unit(1).mp);
        int hit = hp - game.unit(6).hp;
        // A skill hit costs 10 MP and must fall from (152/8)*2=38 up to but not including
        // (152/5)*2=60.
        assertTrue("damage " + hit, hit >= (165 - 13) / 8 * 2 && hit < (165 - 13) / 5 * 2);
        game.unit(0).mp = 9;
        // With 9 MP, less than the 10 a skill costs, the skill step 505 passes back to the action
        // menu at 500/0 with no skill list.
        game.selectHero(6, 6).moveTo(6, 6).press(GameHost.RIGHT, 53).waitFor(500, 505);
        game.waitFor(500, 0);
        game.press(GameHost.HASH).waitFor(300, 100);
        game.unit(2).brushValue = 3 << 8;
        game.unit(2).hp = 120;
        game.selectHero(4, 5).moveTo(4, 5).press(GameHost.RIGHT, 53).waitFor(500, 510);
        assertEquals(2, game.intField("choice"));
        game.press(GameHost.DOWN, 53).waitFor(500, 700);
        game.press(GameHost.LEFT_SOFT).waitFor(300, 100);
        // Hero 2 is forced to level 3 at 120 HP. The heal, picked with DOWN from choice 2, must
        // stop at the cap 130+3*14=172 and cost 10 MP.
        assertEquals(130 + 3 * 14, game.unit(2).hp);
        assertEquals(66 - 10, game.unit(2).mp);
    }

    @Test
    public void endTurnLetsEnemiesCloseInAndFightThenHandsBack() {
        GameHost game = GameHost.onHeroMap().selectHero(6, 6).moveTo(10, 6).press(53).waitFor(300, 100);
        int[] before = new int[13];
        for (int k = 6; k < 13; k++) {
            // Each enemy's Manhattan distance to hero 0 at (10,6) before the turn. After the turn,
            // none may be farther from the hero's current cell.
            before[k] = Math.abs(game.unit(k).col - 10) + Math.abs(game.unit(k).row - 6);
        }
        game.endTurn();
        assertTrue(game.unit(0).hp < 175);
        for (int k = 6; k < 13; k++) {
            int distance = Math.abs(game.unit(k).col - game.unit(0).col) + Math.abs(game.unit(k).row - game.unit(0).row);
            assertTrue("enemy " + k, distance <= before[k]);
        }
        // After the enemy turn every unit's low step bits are cleared, so the heroes can act
        // again.
        for (int k = 0; k < 13; k++) {
            assertEquals(0, game.unit(k).steps & 3);
        }
    }

    @Test
    public void lastEnemyDownWinsAndNoHeroLeftLoses() {
        GameHost game = GameHost.onHeroMap();
        // Units 7 to 12 are removed, so enemy 6 is the last one. Killing it must carry the game
        // into stage 2's script at 1600/400.
        for (int k = 7; k < 13; k++) {
            game.remove(k);
        }
        game.endTurn();
        game.unit(6).hp = 1;
        game.selectHero(6, 4).moveTo(7, 3).attack(8, 3).waitFor(1600, 400);
        assertEquals(2, game.intField("stage"));
        game = GameHost.onHeroMap();
        // With heroes 1 to 3 removed and hero 0 at 1 HP, the enemy turn ends the game at 1500/100.
        // SELECT restarts stage 1, and hero 1 is back at (6,4).
        for (int k = 1; k < 4; k++) {
            game.remove(k);
        }
        game.unit(0).hp = 1;
        game.selectHero(6, 6).moveTo(10, 6).press(53).waitFor(1500, 100);
        game.press(GameHost.SELECT).waitFor(1600, 301);
        assertEquals(1, game.intField("stage"));
        assertEquals(1, TileGrid.instance.getTile(6, 4));
    }

    @Test
    public void saveWritesStageAndHeroesAndNoReturnsToTheMenu() throws Exception {
        GameHost game = GameHost.atMenu();
        game.press(GameHost.LEFT_SOFT).waitFor(1600, 301);
        game.toStageMenu();
        // 0x0214 is level 2 with 20 experience, so the record must read stage 1, then heroes 0, 1
        // and 3 at 256 and hero 2 at bytes 2, 20.
        game.unit(2).brushValue = 0x0214;
        game.press(GameHost.DOWN, GameHost.SELECT).waitFor(1600, 120);
        game.press(GameHost.LEFT_SOFT).waitFor(1600, 105);
        RecordStore store = RecordStore.openRecordStore("samkukji2", false);
        assertEquals("[0, 1, 1, 0, 1, 0, 2, 20, 1, 0]", java.util.Arrays.toString(store.getRecord(1)));
        store.closeRecordStore();
        // The hero is changed before key 2 reopens save, and DOWN then the soft key picks no. The
        // record must match the first save byte for byte.
        game.unit(2).brushValue = 0x0300;
        game.press(50, GameHost.SELECT).waitFor(1600, 120);
        game.press(GameHost.DOWN, GameHost.LEFT_SOFT).waitFor(1600, 105);
        store = RecordStore.openRecordStore("samkukji2", false);
        assertEquals("[0, 1, 1, 0, 1, 0, 2, 20, 1, 0]", java.util.Arrays.toString(store.getRecord(1)));
        store.closeRecordStore();
    }

    @Test
    public void loadFromMenusStartsTheSavedStage() throws Exception {
        GameHost game = GameHost.atMenu();
        // With no record in the store yet, load from the main menu starts stage 1 at level 1, that
        // is, brushValue 256.
        game.press(50, GameHost.LEFT_SOFT).waitFor(1600, 301);
        assertEquals(256, game.unit(0).brushValue);
        game.toStageMenu();
        GameHost.writeSave(4, 0x0305, 0x0200, 0x0100, 0x0100);
        game.press(51, GameHost.SELECT).waitFor(1600, 130);
        game.press(GameHost.LEFT_SOFT).waitFor(1600, 600);
        assertEquals(4, game.intField("stage"));
        assertEquals(0x0305, game.unit(0).brushValue);
        // Loading 0x0305 sets hero 0 to level 3, with HP 160+3*15=205.
        assertEquals(160 + 3 * 15, game.unit(0).hp);
        game.press(GameHost.RIGHT_SOFT).waitFor(51);
        GameHost.writeSave(2, 0x0100, 0x0402, 0x0100, 0x0100);
        game.press(50, GameHost.LEFT_SOFT).waitFor(1600, 400);
        assertEquals(2, game.intField("stage"));
        assertEquals(0x0402, game.unit(1).brushValue);
    }

    @Test
    public void pauseMenuResumesShowsHelpRestartsAndLeaves() {
        GameHost game = GameHost.onHeroMap();
        // The left soft key on the map opens the pause menu, phase 1700, and the right soft key
        // resumes. Three left soft presses end in pause help on page 1.
        game.press(GameHost.LEFT_SOFT).waitFor(1700);
        game.press(GameHost.RIGHT_SOFT).waitFor(300, 100);
        game.press(GameHost.LEFT_SOFT, GameHost.LEFT_SOFT, GameHost.LEFT_SOFT);
        assertTrue((Boolean) GameHost.field(game.canvas, "showingPauseHelp"));
        assertEquals(1, game.intField("pageIndex"));
        game.press(GameHost.RIGHT_SOFT).waitFor(300, 100);
        game.selectHero(6, 6).moveTo(8, 6).press(53).waitFor(300, 100);
        game.press(GameHost.LEFT_SOFT).waitFor(1700);
        // DOWN then the soft key restarts the stage script: hero 0, moved earlier to (8,6), is
        // back on (6,6). Key 3 with the soft key leaves to the main menu.
        game.press(GameHost.DOWN, GameHost.LEFT_SOFT).waitFor(1600, 301);
        assertEquals(0, TileGrid.instance.getTile(6, 6));
        game.toStageMenu();
        game.press(GameHost.SELECT).waitFor(300, 100);
        game.press(GameHost.LEFT_SOFT).waitFor(1700);
        game.press(51, GameHost.LEFT_SOFT).waitFor(51);
    }

    @Test
    public void stageSixSavePlaysItsScriptAndStageNineEndsTheStory() throws Exception {
        GameHost game = GameHost.atMenu();
        GameHost.writeSave(6, 0x0500, 0x0500, 0x0500, 0x0500);
        // A stage 6 save loads into its own script, from step 800 to 816. A stage 9 save goes to
        // step 1100, and two SELECTs from there return to the main menu.
        game.press(50, GameHost.LEFT_SOFT).waitFor(1600, 800);
        game.pressUntil(GameHost.SELECT, 816).press(GameHost.SELECT).waitFor(1600, 100);
        game.press(GameHost.SELECT).waitFor(1600, 105);
        game.press(GameHost.SELECT).waitFor(300, 100);
        game.press(GameHost.LEFT_SOFT).waitFor(1700);
        game.press(51, GameHost.LEFT_SOFT).waitFor(51);
        GameHost.writeSave(9, 0x0500, 0x0500, 0x0500, 0x0500);
        game.press(50, GameHost.LEFT_SOFT).waitFor(1600, 1100);
        game.press(GameHost.SELECT).waitFor(1600, 1101);
        game.press(GameHost.SELECT).waitFor(51);
    }
}
