/*
 * Rebuilds an ItemListHolder from a safe-parcel object whose id 1 is a version and id 2 a typed
 * list of ItemRecord. Unknown ids are skipped, and ensureAtEnd checks the reader stopped at the
 * object's end.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null when id 2 is absent, and the ItemListHolder constructor's checkNotNull then
        // throws.
        ArrayList items = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    // Each list element is rebuilt through ItemRecord.CREATOR, which is
                    // ItemCreator.
                    items = SafeParcelReader.createTypedList(parcel, header, ItemRecord.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ItemListHolder(version, items);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemListHolder[i];
    }
}
