/*
 * Loads the "profile" list and sends the intent's ARG_USER_ID as userId. When the extra is missing
 * its value is null, so call leaves the userId pair out of the request.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountSession;

import java.util.List;

/** The profile of the intent's ARG_USER_ID: the name, then the member's figures. */
public class ForumProfileActivity extends ForumListActivity {
    @Override
    protected AccountSession.Response<List<String>> load() throws Exception {
        return appContext.accountSession.getList(moduleId, "profile", "userId", getIntent().getStringExtra("ARG_USER_ID"));
    }
}
