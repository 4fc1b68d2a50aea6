/*
 * Sign-in form. A button click reads both fields on the UI thread and starts SignInTask, which
 * calls submit in the background; when the forum accepts, the task stores the credentials and
 * loads the user. onPostExecute then either finishes with RESULT_OK, which MainActivity takes as
 * its cue to reload, or shows a toast. Subclasses change only what submit sends.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.booking.flights.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountSession;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the intent's ARG_MODULE_ID. On success the name and password are stored, the user
 * is loaded and the result is RESULT_OK; a refusal shows the forum's message and the form stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_sign_in);
        Button submit = (Button) findViewById(R.id.submit);
        // The button carries the activity's title, so its label follows whatever title the
        // activity has.
        submit.setText(getTitle());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Views may only be touched on the UI thread, so the texts are read here and
                // doInBackground works from these copies.
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    /** Sends the form to the forum. */
    protected AccountSession.Response<Object> submit(String userName, String password) throws Exception {
        return appContext.accountSession.signIn(userName, password);
    }

    private final class SignInTask extends BaseAsyncTask {
        private final String userName;
        private final String password;

        SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                // Module 0 is used when the extra is missing.
                long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
                ForumAccount account = appContext.accountSession.getAccount(moduleId);
                // signIn clears the held session before it posts, so a refusal leaves no session
                // open.
                AccountSession.Response<Object> response = submit(userName, password);
                // Credentials are stored only after the forum accepts them, so a refused attempt
                // keeps whatever was stored before. loadUser runs last because it needs the
                // session this sign-in opened.
                if (response.success) {
                    appContext.credentialStore.setUserName(account, userName);
                    appContext.credentialStore.setPassword(account, password);
                    appContext.accountSession.loadUser(moduleId);
                }
                return response;
            } catch (Exception e) {
                ErrorLogger.log(e);
                // Exceptions become null, which is shown as the unreachable message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            AccountSession.Response<?> response = (AccountSession.Response<?>) result;
            if (response != null && response.success) {
                // MainActivity reloads its account screen on RESULT_OK for request codes 3 and 7.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, response == null ? getString(R.string.forum_unreachable) : response.message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
