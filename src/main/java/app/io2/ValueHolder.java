/*
 * Mutable box around one object, with EMPTY as a shared null instance whose setValue throws;
 * unlike ParcelableValueHolder it has no Parcel support or typed accessors.
 */
package app.io2;

public class ValueHolder {
    public static final ValueHolder EMPTY = new ValueHolder((Object)null) {
        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("Yu can't set any value to an already NULL instance");
        }
    };
    Object value;

    public ValueHolder() {
        this((Object) null);
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public Object setValue(Object value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        // An empty holder returns null here, not the string "null".
        return value == null ? null : value.toString();
    }
}
