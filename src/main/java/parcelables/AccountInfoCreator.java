package parcelables;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AccountInfo from the fields written by AccountInfo.writeToParcel.
 */
public final class AccountInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = z3.b_2.M(parcel);
        int version = 0;
        int priority = 0;
        String name = null;
        Account account = null;
        while (parcel.dataPosition() < end) {
            int header = z3.b_2.D(parcel);
            switch (z3.b_2.w(header)) {
                case 1:
                    version = z3.b_2.F(parcel, header);
                    break;
                case 2:
                    priority = z3.b_2.F(parcel, header);
                    break;
                case 3:
                    name = z3.b_2.q(parcel, header);
                    break;
                case 4:
                    // Field 4 is read with Account.CREATOR.
                    account = (Account) z3.b_2.p(parcel, header, Account.CREATOR);
                    break;
                default:
                    z3.b_2.L(parcel, header);
                    break;
            }
        }
        z3.b_2.v(parcel, end);
        // When field 4 is absent but a name was read, the constructor builds a "com.google"
        // account from that name.
        return new AccountInfo(version, priority, name, account);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AccountInfo[i];
    }
}
