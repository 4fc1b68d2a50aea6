package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts the forum stand-in on a free port, points the app's config at it, and runs tasks. */
public abstract class ForumTestSupport {
    protected static final String DATA = "stubs/forum/forumserver/forum-data.txt";
    protected ForumServer server;
    protected ApplicationContext app;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void startForum() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = new ForumServer(0, dataFile());
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.configManager.config.ForumUrl = "http://127.0.0.1:" + server.port();
    }

    protected String dataFile() throws Exception {
        return DATA;
    }

    @After
    public void stopForum() {
        server.stop();
        executor.shutdownNow();
    }

    /** Runs the background tasks and what they post to the UI thread until nothing is left. */
    protected void settle() {
        for (int i = 0; i < 5; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
