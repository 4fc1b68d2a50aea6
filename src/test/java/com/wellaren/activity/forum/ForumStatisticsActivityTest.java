/*
 * Opens ForumStatisticsActivity for module 1 against the test forum from ForumTestSupport and
 * checks the statistics card's label and figure rows and the toast a row tap gives. It also checks
 * that the empty view shows when the server refuses the request or isn't running.
 */
package com.wellaren.activity.forum;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.booking.flights.R;
import com.wellaren.ForumTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsActivityTest extends ForumTestSupport {
    private ForumStatisticsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void showsTheForumsFigures() throws Exception {
        // 1200 added posts give 1,203 in all, so the data file already holds three; the expected
        // text shows the count with a grouping comma.
        String[] posts = new String[1200];
        for (int i = 0; i < posts.length; i++) {
            posts[i] = "post|2|bob|Reply " + i;
        }
        startForum(posts);
        ForumStatisticsActivity activity = start();
        ViewGroup card = activity.findViewById(R.id.card_statistics_stats);
        assertEquals(Arrays.asList("Statistics", "Threads", "2", "Posts", "1,203", "Members", "3", "Members who posted", "2",
                "Online", "1", "Guests online", "1"), texts(card));
        // Child 0 is the header, so child 2 is the Posts row, and its tap toasts that row's
        // figure.
        card.getChildAt(2).performClick();
        assertEquals("1,203", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void refusalShowsEmptyViewAndMessage() {
        // Replacing account 1's session with "expired" turns the statistics request into a
        // refusal, and its message, "No session", reaches a toast.
        app.accountSession.getAccount(1).session = "expired";
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("No session", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forumDownShowsEmptyView() {
        // With the server stopped there is no reply at all, yet the screen must fall back to the
        // same empty view as for a refusal.
        server.stop();
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
    }
}
