package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import java.util.List;

/**
 * Parcelable wrapper around a list of ItemRecord entries, read back by ItemListCreator.
 */
public class ItemListHolder extends z3.a_2 {
    public static final Parcelable.Creator<ItemListHolder> CREATOR = new ItemListCreator();
    final List items;
    final int version;

    ItemListHolder(int version, List list) {
        this.version = version;
        this.items = (List) s_2.l(list);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = z3.c_2.a(dest);
        // Id 1 is the version and id 2 the items, matching ItemListCreator.
        z3.c_2.t(dest, 1, this.version);
        z3.c_2.I(dest, 2, this.items, false);
        z3.c_2.b(dest, header);
    }
}
