/**
 * Stores a brush's grid position, step count, type and value, and writes a tile into the shared
 * TileGrid instance. configure records type and value, then delegates to paint, which marks the
 * brush active, records col, row and steps, and sets the cell.
 */
class TileBrush {

    public boolean active;
    public int hp;
    public int brushType;
    public int brushValue;
    public int mp;
    public int col;
    public int row;
    public int steps;

    public TileBrush() {
    }

    /**
     * Writes tile at (col, row). TileGrid must be constructed and reset first.
     */
    public void paint(int tile, int col, int row, int steps) {
        active = true;
        this.col = col;
        this.row = row;
        this.steps = steps;
        TileGrid.instance.setTile(col, row, tile);
    }

    public void configure(int tile, int brushType, int col, int row, int steps, int brushValue) {
        this.brushType = brushType;
        this.brushValue = brushValue;
        paint(tile, col, row, steps);
    }
}
