package layouts;

/**
 * How a list page lays out its rows: the row layout, and the number of columns (1 or less: a
 * plain list).
 */
public class GridConfig {
    public final int layout;
    public final int columns;

    public GridConfig(int layout, int columns) {
        this.layout = layout;
        this.columns = columns;
    }
}
