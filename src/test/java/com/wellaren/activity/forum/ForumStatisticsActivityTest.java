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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsActivityTest extends ForumTestSupport {
    @Override
    protected String dataFile() throws Exception {
        // 1,200 more posts, so that a figure shows its digits grouped.
        File file = File.createTempFile("forum", ".txt");
        Files.copy(Paths.get(DATA), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < 1200; i++) {
            posts.append("post|2|bob|Reply ").append(i).append('\n');
        }
        Files.write(file.toPath(), posts.toString().getBytes(), StandardOpenOption.APPEND);
        return file.getPath();
    }

    private ForumStatisticsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void showsTheForumsFigures() {
        ForumStatisticsActivity activity = start();
        ViewGroup card = activity.findViewById(R.id.card_statistics_stats);
        assertEquals(Arrays.asList("Statistics", "Threads", "2", "Posts", "1,203", "Members", "3", "Members who posted", "2",
                "Online", "1", "Guests online", "1"), texts(card));
        card.getChildAt(2).performClick();
        assertEquals("1,203", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void refusalShowsEmptyViewAndMessage() {
        app.accountSession.getAccount(1).session = "expired";
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("No session", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forumDownShowsEmptyView() {
        server.stop();
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
    }
}
