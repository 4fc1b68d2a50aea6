/*
 * Checks which rows the forum card offers under the member-list settings, and that account and
 * forum rows open list screens filled from the test forum's data. forumCard starts the forum with
 * one extra data line and then MainActivity. open taps a row and hands the started intent to list,
 * which builds that activity, waits for its load and reads its ListView adapter as strings.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.booking.flights.R;
import com.wellaren.ForumTestSupport;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest extends ForumTestSupport {
    private List<String> forumCard(String userName, String password, String setting) throws Exception {
        startForum(setting);
        return texts(start(userName, password).findViewById(R.id.card_forum));
    }

    /** Taps the row and returns what the screen it opens lists. */
    private List<String> open(MainActivity activity, int card, String row) throws Exception {
        // Robolectric records the activity a tap starts instead of showing it, so
        // getNextStartedActivity returns the intent the row sent.
        clickRow((ViewGroup) activity.findViewById(card), row);
        return list(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private List<String> list(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The class named by the intent's component is built with that same intent, so it sees the
        // extras the tapped row set.
        ListAdapter adapter = ((ListView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.list)).getAdapter();
        // The adapter is taken before settle and read after it, so the screen must fill that same
        // adapter once its reply arrives.
        settle();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to String, so an adapter holding other objects throws
            // ClassCastException here.
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void guestSeesNoPeopleWithoutTheGuestFlag() throws Exception {
        // A guest with guestMemberList at 0 is refused the member list by the server, and the card
        // must then leave out People.
        assertEquals(Arrays.asList("Forum", "Statistics"), forumCard(null, null, "setting|guestMemberList|0"));
    }

    @Test
    public void memberSeesPeopleWithoutTheGuestFlag() throws Exception {
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), forumCard("alice", "wonderland", "setting|guestMemberList|0"));
    }

    @Test
    public void disabledMemberListHidesPeopleFromMembers() throws Exception {
        // memberListDisabled at 1 refuses the member list to everyone, so even a signed-in member
        // loses the row.
        assertEquals(Arrays.asList("Forum", "Statistics"), forumCard("alice", "wonderland", "setting|memberListDisabled|1"));
    }

    @Test
    public void rowsOpenScreensListingTheForumsData() throws Exception {
        MainActivity activity = start("alice", "wonderland");
        assertEquals(Arrays.asList("alice", "bob", "carol"), open(activity, R.id.card_forum, "People"));
        // The server joins a message record's fields after the recipient with ": ", which gives
        // rows such as "bob: Lunch on Friday?".
        assertEquals(Arrays.asList("bob: Lunch on Friday?", "carol: Trip photos"), open(activity, R.id.card_account, "Messages"));
        assertEquals(Arrays.asList("Planning the meetup", "Forum rules"), open(activity, R.id.card_account, "Conversations"));
        // Profile counts alice's posts and the threads whose first listed post is hers, and both
        // are 2 in the test data.
        assertEquals(Arrays.asList("alice", "Posts: 2", "Threads started: 2"), open(activity, R.id.card_account, "Profile"));
        Intent search = new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "zzz");
        // "zzz" matches no thread title and no post text, so the screen lists nothing.
        assertEquals(Arrays.asList(), list(search));
    }

    @Test
    public void searchItemSubmitsToTheSearchScreenForAMember() throws Exception {
        app.accountSession.signIn("alice", "wonderland");
        app.accountSession.loadUser(1);
        MainActivity activity = start("alice", "wonderland");
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment.searchItem.isVisible());
        fragment.searchItem.expandActionView();
        ((SearchView) fragment.searchItem.getActionView()).setQuery("FORUM", true);
        assertFalse(fragment.searchItem.isActionViewExpanded());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("FORUM", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // The server lowercases both sides, so "FORUM" matches, and titles come in the order of
        // the thread records.
        assertEquals(Arrays.asList("Welcome to the forum", "Cheap flights to Rome"), list(intent));
    }

    @Test
    public void guestAskingForMessagesIsRefused() throws Exception {
        // A guest is refused messages: the screen lists nothing and shows the server's refusal as
        // a toast.
        assertEquals(Arrays.asList(), list(new Intent(app, ForumMessageActivity.class).putExtra("ARG_MODULE_ID", 1L)));
        assertEquals("Sign in to see your messages", ShadowToast.getTextOfLatestToast());
    }
}
