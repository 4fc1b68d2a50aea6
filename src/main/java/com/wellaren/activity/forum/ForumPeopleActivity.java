/*
 * Fills the shared list screen with the forum's "members" list, one line for each member, through
 * AccountSession.getList.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountSession;

import java.util.List;

/** The forum's members. */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    protected AccountSession.Response<List<String>> load() throws Exception {
        return appContext.accountSession.getList(moduleId, "members");
    }
}
