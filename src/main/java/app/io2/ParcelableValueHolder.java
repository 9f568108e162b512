/*
 * Holds one arbitrary object and lets it cross a Parcel. It writes the value's runtime class as a
 * Serializable, followed by the value encoded as JSON with JsonConverter; the Parcel constructor
 * reads the two back in that same order and decodes the JSON into that class. Typed accessors
 * return the value only when it is an instance of the requested class. EMPTY is a shared null
 * holder whose setValue throws.
 */
package app.io2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import json.JsonConverter;

public class ParcelableValueHolder implements Parcelable {

    /**
     * This instance is shared across callers, so setValue is blocked to keep its value null; other
     * instances keep the plain setter.
     */
    public static final ParcelableValueHolder EMPTY= new ParcelableValueHolder(((Object)null)) {

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("Yu can't set any value to an already NULL instance");
        }

    };


    public static final Creator<ParcelableValueHolder> CREATOR = new Creator<ParcelableValueHolder>() {
        @Override
        public ParcelableValueHolder createFromParcel(Parcel in) {
            return new ParcelableValueHolder(in);
        }

        @Override
        public ParcelableValueHolder[] newArray(int size) {
            return new ParcelableValueHolder[size];
        }
    };

    Object value;

    public ParcelableValueHolder() {
        this((Object) null);
    }

    public ParcelableValueHolder(Object value) {
        this.value = value;
    }

    protected ParcelableValueHolder(Parcel in) {
        // An empty Parcel or a null class leaves the value null, matching what writeToParcel emits
        // for a null value.
        if (in!=null && in.dataSize()>0) {
            JsonConverter converter =
                    new JsonConverter();
            Class classCast = (Class) in.readSerializable();
            if (classCast != null)
                this.value = converter.fromJson(in.readString(), classCast);
        }
    }

    /**
     * isAssignableFrom lets subclasses and interface implementations match, so a holder of an
     * ArrayList answers true for List.
     */
    public boolean holdsInstanceOf(Class cast){
        return this.value!=null && cast !=null && cast.isAssignableFrom(value.getClass());
    }

    public Object getValue() {
        return value==null ? null :value;
    }

    /**
     * The value as the given type, or null when it is null or of another type.
     */
    public <T> T getAs(Class<T> type) {
        return holdsInstanceOf(type) ? type.cast(value) : null;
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
        return value == null ? null : value.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // A null value writes a null class, which the reading constructor takes as empty.
        if (this.value!=null) {
            JsonConverter converter =
                    new JsonConverter();
            dest.writeSerializable(this.value.getClass());
            dest.writeString(converter.toJson(this.value));
        } else {
            dest.writeSerializable(null);
        }
    }

    public <V> V getIfInstanceOf(Class<V> cast){
        if (cast!=null && this.value!=null && cast.isAssignableFrom(value.getClass()))
            return (V) getValue();

        return null;
    }

    /**
     * A null cast throws inside the try and falls back to alt, as does a value of another type.
     */
    public <V> V getIfAssignableOr(Class<V> cast,V alt){
        try {
            if (this.value != null && cast.isAssignableFrom(this.value.getClass()))
                return (V) getValue();
        }catch (Exception ignored){}

        return alt;
    }

    /**
     * The class does not override equals, so the first check is reference identity or both null;
     * otherwise two non-null holders match when their values are equal.
     */
    public static boolean valuesEqual(ParcelableValueHolder lParcelableValueHolder,ParcelableValueHolder rParcelableValueHolder){
        return Objects.equals(lParcelableValueHolder,rParcelableValueHolder) ||
                (lParcelableValueHolder!=null && rParcelableValueHolder!=null && Objects.equals(lParcelableValueHolder.getValue(),rParcelableValueHolder.getValue()));
    }

    public static boolean isNullOrEmpty(ParcelableValueHolder parcelableValueHolder) {
        return null==parcelableValueHolder || parcelableValueHolder.isEmpty();
    }

    public static ParcelableValueHolder of(Object value){
        return new ParcelableValueHolder(value);
    }
}
