class TileBrush {

    public boolean dirty;
    public int value;
    public int brushType;
    public int brushValue;
    public int extra;
    public int col;
    public int row;
    public int steps;

    public TileBrush() {
    }

    /**
     * Writes value i at column j, row k. TileGrid must be constructed and reset first.
     */
    public void paint(int i, int j, int k, int l) {
        dirty = true;
        col = j;
        row = k;
        steps = l;
        TileGrid.instance.setTile(j, k, i);
    }

    public void configure(int k, int l, int i1, int j1, int k1, int l1) {
        brushType = l;
        brushValue = l1;
        paint(k, i1, j1, k1);
    }
}
