/*
 * Holds a version and a required list of items and writes them as safe-parcel fields 1 and 2.
 * ItemListCreator reads the same ids, so the two must change together.
 */
package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import java.util.List;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ItemListHolder extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ItemListHolder> CREATOR = new ItemListCreator();
    final List items;
    final int version;

    ItemListHolder(int version, List list) {
        this.version = version;
        // A null list throws NullPointerException, so every holder has a non-null items list.
        this.items = Preconditions.checkNotNull(list);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        // With writeNull false, the list is written as field 2 for ItemListCreator to rebuild
        // through ItemRecord.CREATOR.
        SafeParcelWriter.writeTypedList(dest, 2, this.items, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
