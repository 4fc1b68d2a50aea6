/*
 * Checks two rules directly, without the UI: the contrast colour choice, and AccountSession's
 * handling of a refused sign-in against the ForumServer that ForumTestSupport starts for each
 * test.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.wellaren.manager.AccountSession;
import com.wellaren.util.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest extends ForumTestSupport {
    @Test
    public void contrastColourIsWhiteOnDarkAndBlackOnLight() {
        // 21, 101 and 192 weigh to about 87.5, which is under 128, so white.
        assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.parseColor("#1565C0")));
        // 255, 235 and 59 weigh to about 220.9, so black.
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.parseColor("#FFEB3B")));
    }

    @Test
    public void wrongPasswordIsRefusedAndOpensNoSession() throws Exception {
        AccountSession session = app.accountSession;
        AccountSession.Response<Object> response = session.signIn("alice", "wrong");
        assertFalse(response.success);
        assertEquals("Wrong user name or password", response.message);
        assertFalse(session.isSignedIn());
        // With no session held, the user request is refused, so the account's user stays null.
        session.loadUser(1);
        assertNull(session.getAccount(1).user);
        assertTrue(session.signIn("alice", "wonderland").success);
        session.loadUser(1);
        assertEquals("alice", session.getAccount(1).user.userName);
    }
}
