package parcelables;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable account entry. Field ids 1 to 4 must stay in step with AccountInfoCreator.
 */
public class AccountInfo extends z3.a_2 {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new AccountInfoCreator();
    String name;
    Account account;
    int priority;
    final int version;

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
        int header = z3.c_2.a(dest);
        // Ids 1 to 4 here map to the cases read in AccountInfoCreator.
        z3.c_2.t(dest, 1, this.version);
        z3.c_2.t(dest, 2, this.priority);
        z3.c_2.E(dest, 3, this.name, false);
        z3.c_2.C(dest, 4, this.account, flags, false);
        z3.c_2.b(dest, header);
    }
}
