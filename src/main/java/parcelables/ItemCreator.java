package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an ItemRecord from a parcel.
 */
public final class ItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = z3.b_2.M(parcel);
        int version = 0;
        int firstInt = 0;
        int secondInt = 0;
        long longValue = 0;
        String firstString = null;
        String secondString = null;
        // Fields are matched by id, not by position. A field that is absent keeps its default of 0
        // or null.
        while (parcel.dataPosition() < end) {
            int header = z3.b_2.D(parcel);
            switch (z3.b_2.w(header)) {
                case 1:
                    version = z3.b_2.F(parcel, header);
                    break;
                case 2:
                    longValue = z3.b_2.H(parcel, header);
                    break;
                case 3:
                    firstString = z3.b_2.q(parcel, header);
                    break;
                case 4:
                    firstInt = z3.b_2.F(parcel, header);
                    break;
                case 5:
                    secondInt = z3.b_2.F(parcel, header);
                    break;
                case 6:
                    secondString = z3.b_2.q(parcel, header);
                    break;
                default:
                    z3.b_2.L(parcel, header);
                    break;
            }
        }
        z3.b_2.v(parcel, end);
        // Ids 1 to 6 map in order onto the constructor arguments: version, long, string, int, int,
        // string.
        return new ItemRecord(version, longValue, firstString, firstInt, secondInt, secondString);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemRecord[i];
    }
}
