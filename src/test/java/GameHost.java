import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts robot in MicroEmulator's headless host, sends keys through the host's display access
 * and reads the game's state.
 */
class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = 35;

    GameCanvas canvas;

    /** A fresh MIDlet with an empty record store. */
    static GameHost start() {
        Object before = currentCanvas();
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "robot"});
        GameHost host = new GameHost();
        waitUntil("the game canvas is shown", () -> currentCanvas() instanceof GameCanvas && currentCanvas() != before);
        host.canvas = (GameCanvas) currentCanvas();
        return host;
    }

    /** A fresh MIDlet, keyed past the splash and logo screens to the main menu. */
    static GameHost atMenu() {
        GameHost host = start();
        waitUntil("the main menu", () -> {
            int phase = host.phase();
            if (phase == 17 || phase == -17 || phase == 50) {
                host.display().keyPressed(SELECT);
            }
            return phase == 51;
        }, 50);
        return host;
    }

    /** New game from the main menu, keyed through stage 1's script to the hero map. */
    static GameHost onHeroMap() {
        GameHost host = atMenu();
        host.press(LEFT_SOFT).waitFor(1600, 301);
        host.toStageMenu().press(SELECT).waitFor(300, 100);
        return host;
    }

    /** Keys through the chapter script to the fight/save/load menu. */
    GameHost toStageMenu() {
        return pressUntil(SELECT, 100).press(SELECT).waitFor(1600, 105);
    }

    static Object currentCanvas() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Queues the keys and waits until the host has handled them. */
    GameHost press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
        }
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        try {
            handled.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** Presses key until the cutscene reaches step subPhase. */
    GameHost pressUntil(int key, int subPhase) {
        waitUntil("step " + subPhase, () -> {
            if (subPhase() != subPhase) {
                display().keyPressed(key);
            }
            return subPhase() == subPhase;
        }, 120);
        return this;
    }

    GameHost waitFor(int phase, int subPhase) {
        return waitForState("phase " + phase + "/" + subPhase, () -> phase() == phase && subPhase() == subPhase);
    }

    GameHost waitFor(int phase) {
        return waitForState("phase " + phase, () -> phase() == phase);
    }

    private GameHost waitForState(String what, BooleanSupplier reached) {
        try {
            waitUntil(what, reached);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", at " + phase() + "/" + subPhase());
        }
        return this;
    }

    int phase() {
        return intField("phase");
    }

    int subPhase() {
        return intField("subPhase");
    }

    int intField(String name) {
        return ((Number) field(canvas, name)).intValue();
    }

    TileBrush unit(int index) {
        return ((TileBrush[]) field(canvas, "units"))[index];
    }

    TileBrush cursor() {
        return (TileBrush) field(canvas, "cursor");
    }

    /** Moves the cursor to (col,row) with the arrow keys, letting each scroll repaint. */
    GameHost moveCursor(int col, int row) {
        while (cursor().col != col || cursor().row != row) {
            int beforeCol = cursor().col;
            int beforeRow = cursor().row;
            if (beforeCol != col) {
                press(beforeCol < col ? RIGHT : LEFT);
            } else {
                press(beforeRow < row ? DOWN : UP);
            }
            waitUntil("the cursor to move", () -> (cursor().col != beforeCol || cursor().row != beforeRow)
                    && !(phase() == 300 && subPhase() == 30) && !(phase() == 400 && subPhase() == 50));
        }
        return this;
    }

    /** Selects the hero at (col,row) on the hero map; the move step follows. */
    GameHost selectHero(int col, int row) {
        moveCursor(col, row).waitFor(300, 100);
        return press(53).waitFor(400, 100);
    }

    /** Moves the selected hero to (col,row); the action menu follows. */
    GameHost moveTo(int col, int row) {
        return moveCursor(col, row).press(53).waitFor(500, 0);
    }

    /** From the action menu, strikes the unit at (col,row). */
    GameHost attack(int col, int row) {
        press(LEFT, 53).waitFor(500, 200);
        return moveCursor(col, row).press(53);
    }

    /** Ends the hero turn and waits until the enemies have acted. */
    GameHost endTurn() {
        press(HASH).waitFor(300, 20).display().keyPressed(LEFT_SOFT);
        waitUntil("the enemy turn", () -> phase() != 300);
        return waitFor(300, 100);
    }

    /** Takes a unit off the board, as a defeat does. */
    GameHost remove(int index) {
        unit(index).active = false;
        TileGrid.instance.clearTile(unit(index).col, unit(index).row);
        return this;
    }

    /** Writes record 1 of the store as saveGame lays it out: stage, then heroes 0-3. */
    static void writeSave(int stage, int... brushValues) throws Exception {
        RecordStore store = RecordStore.openRecordStore("samkukji2", true);
        byte[] bytes = new byte[10];
        int[] words = {stage, brushValues[0], brushValues[1], brushValues[2], brushValues[3]};
        for (int k = 0; k < 5; k++) {
            bytes[2 * k] = (byte) (words[k] >> 8);
            bytes[2 * k + 1] = (byte) words[k];
        }
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, 10);
        } else {
            store.setRecord(1, bytes, 0, 10);
        }
        store.closeRecordStore();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 10);
    }

    static void waitUntil(String what, BooleanSupplier condition, long stepMillis) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(stepMillis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
