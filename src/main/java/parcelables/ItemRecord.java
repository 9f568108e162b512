/*
 * Carries six fixed values and writes them as one safe-parcel object; the CREATOR turns such a
 * parcel back into a record.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * One entry of an ItemListHolder, read back by ItemCreator.
 */
public class ItemRecord extends AbstractSafeParcelable {
    /**
     * Android looks up this static field to read the class from a parcel, so what it reads must
     * match what writeToParcel writes.
     */
    public static final Parcelable.Creator<ItemRecord> CREATOR = new ItemCreator();
    final int version;
    final long longValue;
    final String firstString;
    final int firstInt;
    final int secondInt;
    final String secondString;

    ItemRecord(int version, long longValue, String firstString, int firstInt, int secondInt, String secondString) {
        this.version = version;
        this.longValue = longValue;
        this.firstString = firstString;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.secondString = secondString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginObjectHeader reserves room for the object's length and returns its position;
        // finishObjectHeader fills that length in, so the two calls must enclose every field
        // write.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        // Ids 1 to 6 in the order ItemCreator reads them.
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeLong(dest, 2, this.longValue);
        // With false, a null string is left out of the parcel rather than written as a null field.
        SafeParcelWriter.writeString(dest, 3, this.firstString, false);
        SafeParcelWriter.writeInt(dest, 4, this.firstInt);
        SafeParcelWriter.writeInt(dest, 5, this.secondInt);
        SafeParcelWriter.writeString(dest, 6, this.secondString, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
