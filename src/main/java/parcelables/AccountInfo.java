/*
 * Holds an account entry — version, priority, name and an Account — that travels through a Parcel
 * in safe-parcel form. writeToParcel emits field ids 1 to 4, and AccountInfoCreator reads the same
 * ids back through this constructor.
 */
package parcelables;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class AccountInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new AccountInfoCreator();
    String name;
    Account account;
    int priority;
    final int version;

    /**
     * Example: name "a" with a null account gives Account("a", "com.google"). A null or empty name
     * with a null account leaves account null.
     */
    AccountInfo(int version, int priority, String name, Account account) {
        this.version = version;
        this.priority = priority;
        this.name = name;
        // without an account, one is built from the name
        if (account == null && !TextUtils.isEmpty(name))
            this.account = new Account(name, "com.google");
        else
            this.account = account;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeInt(dest, 2, this.priority);
        // With writeNull false, a null name or account is omitted from the parcel, and the reader
        // keeps its null default.
        SafeParcelWriter.writeString(dest, 3, this.name, false);
        SafeParcelWriter.writeParcelable(dest, 4, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
