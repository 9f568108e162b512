package matrix;

/**
 * A table of numbers read by (row, column).
 */
public class Matrix {
    final Number[][] values;

    public Matrix(Number[][] values) {
        this.values = values;
    }

    public Number get(int row, int column) {
        return values[row][column];
    }
}
