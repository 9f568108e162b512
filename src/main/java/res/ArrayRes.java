/*
 * Holds the id of the difficulties array resource in a static field.
 */
package res;

public abstract class ArrayRes {
    public static int difficulties = R.array.difficulties;
}
