/*
 * Creates a Logger tagged "Auth" with the given values as its components.
 */
package parcelables;

import com.google.android.gms.common.logging.Logger;

public abstract class AuthScopes {

    public static Logger of(String... values) {
        return new Logger("Auth", values);
    }

}
