/*
 * Rebuilds an ItemRecord from a safe-parcel object. It reads each field header until the end
 * position recorded in the object header, and each field id picks one target value. Ids 1, 4 and 5
 * are ints, 2 is a long, and 3 and 6 are strings; unknown ids are skipped so newer writers remain
 * readable. Absent fields keep 0 or null, and the values are passed to the constructor in field-id
 * order.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int firstInt = 0;
        int secondInt = 0;
        long longValue = 0;
        String firstString = null;
        String secondString = null;
        // Stops at the object's end rather than the parcel's, so data after this object is left
        // for the caller.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    longValue = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    firstString = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    secondString = SafeParcelReader.createString(parcel, header);
                    break;
                // Unknown ids are skipped by their encoded size instead of failing the read.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws when reading overran the recorded end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Example: a parcel holding only ids 1 and 3 yields longValue 0, both ints 0 and
        // secondString null.
        return new ItemRecord(version, longValue, firstString, firstInt, secondInt, secondString);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemRecord[i];
    }
}
