/*
 * Keeps a 16 by 16 map as two 256-byte arrays, tile values and per-cell flags, both indexed col +
 * row * 16, plus four image slots for drawing. The constructor registers itself as the static
 * instance, but the arrays stay null until reset allocates them, so reset must run before any get,
 * set, clear or decode call. decodeTile reads a 2-bit cell from one of five constant packed
 * tables, remembers it for drawTile, and flags cells holding 2 or 3 with 100, a mark that
 * clearFlags keeps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileGrid {

    private int lastTile;
    public static TileGrid instance;
    private static final int[] packedTable1 = {
        65369, 22527, 22357, 21885, 21845, 25941, 21845, 21845,
        22932, 21844, 21844, 21844, 21844, 5461, 21782, 46421,
        38231, 62805, 21845, 21925, 21844, 5461, 21844, 5973,
        21844, 21589, 22868, 21593, 22357, 21844, 38229, 26965};
    private static final int[] packedTable2 = {
        997, 21504, 341, 16384, 341, 1370, 1365, 21847,
        21856, 21845, 38208, 1365, 21760, 80, 21760, 0,
        20480, 1, 16, 5, 1366, 5, 1364, 5,
        5460, 5, 5456, 89, 21760, 341, 21760, 21845};
    private static final int[] packedTable3 = {
        62805, 1375, 62805, 1365, 62805, 1365, 62824, 1367,
        62816, 1365, 38208, 341, 54528, 85, 54528, 21,
        53248, 21, 16, 5, 1360, 5, 1364, 22,
        5460, 86, 5460, 1365, 54612, 5461, 54612, 5461};
    private static final int[] packedTable4 = {
        53501, 20485, 16437, 21505, 16389, 21505, 21, 21504,
        21, 23040, 21, 20480, 149, 20480, 661, 20480,
        85, 22016, 597, 22144, 85, 21504, 85, 21504,
        149, 21504, 49173, 21506, 16405, 20481, 20485, 16389};
    private static final int[] packedTable5 = {
        53503, 20480, 16437, 21504, 16389, 21504, 21, 21504,
        21, 22528, 165, 26624, 1429, 21761, 38229, 21845,
        21926, 38230, 5461, 42324, 85, 21760, 85, 21504,
        149, 21504, 49173, 21507, 16405, 20481, 36869, 16385};
    private byte[] tiles;
    private byte[] flags;
    public Image images[];

    public TileGrid() {
        instance = this;
        images = new Image[4];
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        tiles = null;
        flags = null;
    }

    public int getTile(int col, int row) {
        return tiles[col + row * 16];
    }

    public void clearFlags() {
        // Flag 100 comes only from decodeTile, so this resets the 1 and 2 written by setFlag and
        // keeps decoded marks.
        for (int i = 0; i < 256; i++) {
            if (flags[i] != 100) {
                flags[i] = 0;
            }
        }
    }

    public int getFlag(int col, int row) {
        return flags[row * 16 + col];
    }

    public void clearTile(int col, int row) {
        tiles[col + row * 16] = -1;
    }

    public void setTile(int col, int row, int tile) {
        tiles[col + row * 16] = (byte) tile;
    }

    public void setFlag(int col, int row, int kind) {
        // Any nonzero kind stores 2.
        if (kind == 0) {
            flags[col + row * 16] = 1;
        } else {
            flags[col + row * 16] = 2;
        }
    }

    /**
     * Arrays are allocated on the first call only and refilled on every call, tiles with -1 and
     * flags with 0.
     */
    public void reset() {
        if (tiles == null) {
            tiles = new byte[256];
        }
        if (flags == null) {
            flags = new byte[256];
        }
        for (int i = 0; i < 256; i++) {
            tiles[i] = -1;
            flags[i] = 0;
        }
    }

    /**
     * The image's bottom centre lands at (x, y + 10).
     */
    public void drawTile(int x, int y, Graphics g) {
        // Uses the image picked by the most recent decodeTile.
        g.drawImage(images[lastTile], x, y + 10, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // Each table word packs eight 2-bit cells, most significant pair first.
    public int decodeTile(int col, int row, int table) {
        int index = row * 16 + col;
        int wordIndex = index / 8;
        // bitPair runs 1 to 8, so the shift 16 - 2 * bitPair runs 14 down to 0; for col 3, row 2
        // the index is 35, word 4, bitPair 4, shift 8.
        int bitPair = index % 8 + 1;
        int tileValue;
        // Tables 6, 7 and 8 reuse tables 1, 2 and 3; any other value returns 1 without touching
        // lastTile or flags.
        switch (table) {
            case 1:
            case 6:
                // By precedence this is (word >> (16 - 2 * bitPair)) & 3, leaving a value from 0
                // to 3.
                tileValue = packedTable1[wordIndex] >> 16 - 2 * bitPair & 3;
                break;

            case 2:
            case 7:
                tileValue = packedTable2[wordIndex] >> 16 - 2 * bitPair & 3;
                break;

            case 3:
            case 8:
                tileValue = packedTable3[wordIndex] >> 16 - 2 * bitPair & 3;
                break;

            case 4:
                tileValue = packedTable4[wordIndex] >> 16 - 2 * bitPair & 3;
                break;

            case 5:
                tileValue = packedTable5[wordIndex] >> 16 - 2 * bitPair & 3;
                break;

            default:
                return 1;
        }
        lastTile = tileValue;
        if (tileValue > 1) {
            flags[col + row * 16] = 100;
        }
        return tileValue;
    }
}
