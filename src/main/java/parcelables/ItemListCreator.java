package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = z3.b_2.M(parcel);
        // Stays null when field 2 is absent, and is passed on as null.
        ArrayList items = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = z3.b_2.D(parcel);
            switch (z3.b_2.w(header)) {
                case 1:
                    version = z3.b_2.F(parcel, header);
                    break;
                case 2:
                    // Each element is rebuilt with ItemRecord.CREATOR.
                    items = z3.b_2.u(parcel, header, ItemRecord.CREATOR);
                    break;
                default:
                    z3.b_2.L(parcel, header);
                    break;
            }
        }
        z3.b_2.v(parcel, end);
        return new ItemListHolder(version, items);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemListHolder[i];
    }
}
