/*
 * Fills the shared list screen with the forum's "messages" list for the held session, one line for
 * each message.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountSession;

import java.util.List;

/** The signed-in member's private messages: sender and subject. */
public class ForumMessageActivity extends ForumListActivity {
    @Override
    protected AccountSession.Response<List<String>> load() throws Exception {
        return appContext.accountSession.getList(moduleId, "messages");
    }
}
