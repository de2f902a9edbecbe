/*
 * Keeps the logged-in account in memory only, with null meaning nobody is logged in; the transient
 * field is left out of Java serialisation.
 */
package ph.com.telvanix.smac.core;

import android.content.Context;

import androidx.annotation.Nullable;

import ph.com.telvanix.smac.core.data.SmacAccount;

public class SmacAccountManager {
    @Nullable
    private transient SmacAccount mLoggedInAccount;


    SmacAccountManager(Context context) {
    }

    @Nullable
    public SmacAccount getLoggedInAccount() {
        return mLoggedInAccount;
    }

    public void setLoggedInAccount(@Nullable SmacAccount account) {
        mLoggedInAccount = account;
    }
}
