/*
 * Drives the account card on MainActivity against ForumServer. Its rows open the sign-in and
 * sign-up forms for a result, the profile screen, or the sign-out dialog. Robolectric only records
 * started activities, so openForm builds the form from the recorded intent, submits it, and hands
 * the result back to MainActivity itself.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.booking.flights.R;
import com.wellaren.ForumTestSupport;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountCardTest extends ForumTestSupport {
    private static ViewGroup accountCard(Activity activity) {
        return activity.findViewById(R.id.card_account);
    }

    /** Taps the row, fills the form it opens with each pair in turn, and hands its result back. */
    private Activity openForm(MainActivity activity, String row, int requestCode, Class<? extends Activity> form, String... pairs) {
        // The click must start an activity for a result, and its request code must be one that
        // MainActivity.onActivityResult accepts.
        clickRow(accountCard(activity), row);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The form is built from the very intent MainActivity sent, so it sees the same
        // ARG_MODULE_ID extra.
        Activity formActivity = Robolectric.buildActivity(form, started.intent).setup().get();
        // Each pair is one submit; for example, ("Bob","pw","","") gives two attempts on the same
        // form. settle runs each task and its toast before the next attempt.
        for (int i = 0; i < pairs.length; i += 2) {
            ((EditText) formActivity.findViewById(R.id.user_name)).setText(pairs[i]);
            ((EditText) formActivity.findViewById(R.id.password)).setText(pairs[i + 1]);
            formActivity.findViewById(R.id.submit).performClick();
            settle();
        }
        // Only a form that called finish hands its result on. A refused form stays open, and
        // MainActivity is left unchanged.
        if (formActivity.isFinishing()) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(formActivity).getResultCode(), null);
            // This settle runs the reload that onActivityResult started.
            settle();
        }
        return formActivity;
    }

    @Test
    public void signInRefusesWrongPasswordThenSignsIn() {
        MainActivity activity = start(null, null);
        // Request code 3 belongs to sign-in.
        Activity form = openForm(activity, "Sign in", 3, ForumSignInActivity.class, "alice", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A refused sign-in stores nothing.
        assertNull(app.credentialStore.getUserName(app.accountSession.getAccount(1)));
        form = openForm(activity, "Sign in", 3, ForumSignInActivity.class, "alice", "wonderland");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // After success the card shows the user name followed by the member rows.
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(accountCard(activity)));
    }

    @Test
    public void signUpIsOfferedOnlyWhenEnabled() throws Exception {
        // The forum restarts with the flag off before the screen starts, so the card has no Sign
        // up row.
        startForum("setting|signUpEnabled|0");
        assertEquals(Arrays.asList("Account", "Sign in"), texts(accountCard(start(null, null))));
    }

    @Test
    public void signUpRefusesTakenNameAndSignsInANewOne() {
        MainActivity activity = start(null, null);
        // Two refused attempts, a taken name and then empty fields, each show one toast.
        Activity form = openForm(activity, "Sign up", 7, ForumSignUpActivity.class, "Bob", "pw", "", "");
        assertEquals("User name and password are required", ShadowToast.getTextOfLatestToast());
        // The count includes both refusals, and the latest text is the second one's.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(form.isFinishing());
        // Request code 7 belongs to sign-up, and success stores the new name.
        openForm(activity, "Sign up", 7, ForumSignUpActivity.class, "dave", "pw");
        assertEquals("dave", app.credentialStore.getUserName(app.accountSession.getAccount(1)));
        assertEquals(Arrays.asList("dave", "Messages", "Conversations", "Profile", "Sign out"), texts(accountCard(activity)));
    }

    @Test
    public void profileRowOpensTheMembersProfile() {
        clickRow(accountCard(start("alice", "wonderland")), "Profile");
        // The profile opens with a plain startActivity, so its intent is read from the
        // application's started intents, not as a result.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", intent.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutAsksThenEndsTheSession() throws Exception {
        MainActivity activity = start("alice", "wonderland");
        ForumAccount account = app.accountSession.getAccount(1);
        clickRow(accountCard(activity), "Sign out");
        // The negative button keeps the session and the stored credentials.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("wonderland", app.credentialStore.getPassword(account));
        assertEquals("alice", texts(accountCard(activity)).get(0));

        clickRow(accountCard(activity), "Sign out");
        // The positive button signs out and removes the stored name and password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app.credentialStore.getUserName(account));
        assertNull(app.credentialStore.getPassword(account));
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(accountCard(activity)));
        ForumStatistics statistics = app.accountSession.getStatistics(1).data;
        // With no member signed in, every online session counted is a guest, so guestOnline equals
        // totalOnline.
        assertEquals(statistics.guestOnline, statistics.totalOnline);
    }
}
