/*
 * Plural resource ids, held in static fields for other code to read.
 */
package app.resources2;

public abstract class PluralIds {
    public static int imported_qcm_count = R.plurals.imported_qcm_count;
    public static int upload_count = R.plurals.upload_count;
}
