/*
 * Stores the name and password in the private "forum_credentials" preferences, under keys built
 * from the module id, for example "userName_1" and "password_1" for module 1. apply updates the
 * in-memory values at once and writes to disk in the background, so a get straight after a set
 * sees the new value.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/**
 * Keeps a forum module's user name and password; setting null removes the stored value.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumAccount account) {
        return preferences.getString("userName_" + account.moduleId, null);
    }

    public void setUserName(ForumAccount account, String userName) {
        preferences.edit().putString("userName_" + account.moduleId, userName).apply();
    }

    public String getPassword(ForumAccount account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setPassword(ForumAccount account, String password) {
        preferences.edit().putString("password_" + account.moduleId, password).apply();
    }
}
