/**
 * A tile change that a script made: the level, the tile's column and row, and the state (the
 * thousands of the tile value). GameState keeps them so they outlive the level and the save.
 */
public final class CellState {
    public int level;
    public int col;
    public int row;
    public int state;

    public CellState(int level, int col, int row, int state) {
        this.level = level;
        this.col = col;
        this.row = row;
        this.state = state;
    }
}
