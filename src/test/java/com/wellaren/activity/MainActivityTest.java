/*
 * Starts MainActivity through ForumTestSupport's start, given a user name and password or two
 * nulls for a guest, and reads the account and forum cards as text lists. It checks the rows each
 * kind of visitor gets, the dark background the config selects, and when the account card is
 * rebuilt. A rebuild shows by identity: the CardViewNative holding a different Card object means
 * the fragment made a new card.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.booking.flights.R;
import com.wellaren.ForumTestSupport;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ForumTestSupport {
    @Test
    public void startShowsBothCardsSignedOut() {
        MainActivity activity = start(null, null);
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void darkConfigGivesDarkLayout() {
        // Set before start so the value is already in place when the activity and its fragment are
        // created.
        app.configManager.config.PrimaryBgColor = "DARK";
        MainActivity activity = start(null, null);
        View root = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // Reads the first fragment's root view, and the cast fails unless its background is a
        // plain ColorDrawable.
        assertEquals(0xFF263238, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void storedCredentialsSignIn() {
        MainActivity activity = start("alice", "wonderland");
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"),
                texts(activity.findViewById(R.id.card_account)));
    }

    @Test
    public void refreshAndResult111Reload() {
        MainActivity activity = start(null, null);
        CardViewNative card = activity.findViewById(R.id.card_account);
        Card first = card.getCard();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertNotSame(first, card.getCard());
        Card second = card.getCard();
        // Request code 5 must leave the same Card in place, while 111 below must replace it; the
        // result code is 0 both times, so only the request code decides.
        activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(5, 0, null);
        settle();
        assertSame(second, card.getCard());
        activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
        settle();
        assertNotSame(second, card.getCard());
    }
}
