/*
 * Base screen for the forum lists. onCreate builds a ListView in code, then LoadTask opens a
 * session if none is held and calls the subclass's load off the UI thread. onPostExecute takes the
 * reply back on the UI thread and either adds its lines to the adapter or shows a toast.
 * Subclasses only choose which list load fetches.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.booking.flights.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountSession;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ErrorLogger;

import java.util.List;

/**
 * A plain list of what one forum call returns for the intent's ARG_MODULE_ID, loaded in the
 * background after logging in when no session is held; a refusal shows the forum's message.
 */
public abstract class ForumListActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Without the extra the id is 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        setContentView(list);
        // The task starts on every creation, so a recreated screen loads its list again.
        new LoadTask().execute();
    }

    protected abstract AccountSession.Response<List<String>> load() throws Exception;

    private final class LoadTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground() {
            try {
                // This checks AccountSession's token, not the account's user. A guest session
                // counts too, so an open session is reused without a new login.
                if (!appContext.accountSession.isSignedIn()) {
                    appContext.accountSession.login(moduleId);
                }
                return load();
            } catch (Exception e) {
                ErrorLogger.log(e);
                // Any failure, whether network or JSON, becomes null, which onPostExecute shows as
                // the unreachable message.
                return null;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            AccountSession.Response<List<String>> response = (AccountSession.Response<List<String>>) result;
            if (response != null && response.success) {
                // On success, data holds the reply's items. For example, items ["alice","bob"]
                // adds two rows.
                adapter.addAll(response.data);
            } else {
                Toast.makeText(ForumListActivity.this, response == null ? getString(R.string.forum_unreachable) : response.message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
