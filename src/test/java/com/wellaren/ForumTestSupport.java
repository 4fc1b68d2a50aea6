/*
 * Shared setup for the Robolectric tests. Each test gets a fresh ForumServer on a free port, fed
 * with a temporary copy of the data file, and the app's ForumUrl is pointed at it. Background
 * tasks go to a paused executor, so nothing runs until settle; this lets tests decide when network
 * calls happen. start, clickRow and texts drive the screens and read them.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the forum stand-in on a free port, points the app's config at it, and runs tasks. */
public abstract class ForumTestSupport {
    private static final String DATA = "stubs/forum/forumserver/forum-data.txt";
    protected ForumServer server;
    protected ApplicationContext app;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // The override must be in place before any activity starts a task, or that task would run
        // on the real executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        startForum();
    }

    /** (Re)starts the stand-in on the shipped data with these lines added, and points the app at it. */
    protected void startForum(String... extraLines) throws Exception {
        if (server != null) {
            server.stop();
        }
        // The data path is relative to the working directory, and readAllLines throws if the file
        // is missing.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(DATA)));
        lines.addAll(Arrays.asList(extraLines));
        // A temporary copy takes the extra lines, for example "setting|signUpEnabled|0", so the
        // data file itself is never changed.
        File file = File.createTempFile("forum", ".txt");
        Files.write(file.toPath(), lines);
        // Port 0 lets the system choose a free port, and port() reports the one chosen.
        server = new ForumServer(0, file.getPath());
        // The app read its config at startup; replacing ForumUrl still works because
        // AccountSession reads it on every call.
        app.configManager.config.ForumUrl = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopForum() {
        server.stop();
        // shutdownNow drops any tasks still queued when the test ends.
        executor.shutdownNow();
    }

    /** Starts MainActivity with this stored name and password and lets its load finish. */
    protected MainActivity start(String userName, String password) {
        // Null name and password remove the stored values, so the screen then loads as a guest.
        ForumAccount account = app.accountSession.getAccount(1);
        app.credentialStore.setUserName(account, userName);
        app.credentialStore.setPassword(account, password);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Taps the card's row that shows this label. */
    protected static void clickRow(ViewGroup card, String label) {
        for (int i = 0; i < card.getChildCount(); i++) {
            // A row matches when any text in its subtree equals the label exactly, and only the
            // first match is clicked.
            if (texts(card.getChildAt(i)).contains(label)) {
                card.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label + " is not in " + texts(card));
    }

    /** Runs the background tasks and what they post to the UI thread until nothing is left. */
    protected void settle() {
        // A round's UI-thread work can start further tasks, which the next round runs; five rounds
        // cover such chains.
        for (int i = 0; i < 5; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews with text count. EditTexts and Buttons are included because they
        // extend TextView, and hidden rows drop out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Each view comes before its children, and children are visited in order, so the list
        // follows the layout tree's order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
