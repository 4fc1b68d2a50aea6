/*
 * Loads the "search" list and sends ARG_SEARCH_QUERY as the query parameter. A missing extra is
 * null, so call sends no query pair.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountSession;

import java.util.List;

/** The threads whose title or posts hold the intent's ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumListActivity {
    @Override
    protected AccountSession.Response<List<String>> load() throws Exception {
        return appContext.accountSession.getList(moduleId, "search", "query", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
