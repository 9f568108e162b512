/*
 * Holds one string-array resource id in a static field for other code.
 */
package appres;

public abstract class StringArrays {
    public static int languages = R.array.languages;
}
