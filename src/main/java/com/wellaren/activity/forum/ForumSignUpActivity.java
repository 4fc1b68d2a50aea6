/*
 * Registers first, and only an accepted registration goes on to the inherited sign-in. A refused
 * registration returns the register reply itself, so its message reaches the toast.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountSession;

/** The sign-in form for a new member: registers the name and password, then signs in with them. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected AccountSession.Response<Object> submit(String userName, String password) throws Exception {
        AccountSession.Response<Object> response = appContext.accountSession.register(userName, password);
        return response.success ? super.submit(userName, password) : response;
    }
}
