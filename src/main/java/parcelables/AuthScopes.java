package parcelables;

public abstract class AuthScopes {

    /**
     * Pairs the given values with the fixed label "Auth". A call with no arguments passes an empty
     * array.
     */
    public static B3.a_2 of(String... values) {
        return new B3.a_2("Auth", values);
    }

}
