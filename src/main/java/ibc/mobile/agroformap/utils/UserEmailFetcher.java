package ibc.mobile.agroformap.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Looks up the device user's e-mail address from the accounts on the device.
 */
public final class UserEmailFetcher {

    private UserEmailFetcher() {
    }

    /**
     * The name of the first Google account, which is its e-mail address, or null when the app
     * sees none (no account, or no permission to list them).
     */
    public static String getEmail(Context context) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }
}
