/*
 * Rebuilds AccountInfo from a safe-parcel object by reading field headers until the object's end
 * position. Each known id 1 to 4 sets one value, and unknown ids are skipped. Fields absent from
 * the parcel keep 0 or null. The constructor then builds an account from the name when none was
 * read.
 */
package parcelables;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the absolute end position of this object, which bounds the
        // loop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int priority = 0;
        String name = null;
        Account account = null;
        // Fields may arrive in any order; a repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    priority = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws when reading overran the recorded end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountInfo(version, priority, name, account);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AccountInfo[i];
    }
}
