/*
 * Hands out one cached instance per account number and reads the signed-in user's id from a
 * preferences file named for that account.
 */
package org.telegram.messenger;

import android.content.Context;
import android.util.SparseArray;

/**
 * One instance per account; the signed-in user is kept in that account's SharedPreferences.
 */
public class UserConfig {

    /**
     * Keyed by account number; entries are never removed, so an account keeps the same instance
     * for the life of the process.
     */
    private static final SparseArray<UserConfig> instances = new SparseArray<>();

    private final int currentAccount;

    private UserConfig(int currentAccount) {
        this.currentAccount = currentAccount;
    }

    /**
     * Synchronized, so two threads asking for a new account at once cannot each create and store
     * their own instance.
     */
    public static synchronized UserConfig getInstance(int currentAccount) {
        if (instances.get(currentAccount) == null) {
            instances.put(currentAccount, new UserConfig(currentAccount));
        }
        return instances.get(currentAccount);
    }

    /**
     * 0 when nobody is signed in on this account.
     */
    public long getClientUserId() {
        // For account 0 this reads the file userconfig0 under the key clientUserId; the upload
        // test writes 42 there to sign a user in.
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + currentAccount,
                Context.MODE_PRIVATE).getLong("clientUserId", 0);
    }
}
