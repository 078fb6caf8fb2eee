/*
 * Tests LoginActivity through Flow.signIn. A wrong password must end in the refused toast with no
 * activity started. The right one must start HomeActivity and store the account in preferences and
 * in f8.h.m.
 */
package com.calretec.plume4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void aWrongPasswordIsRefusedAndStaysOnTheScreen() throws Exception {
        LoginActivity login = Flow.signIn("demo", "wrong");
        // The refusal arrives asynchronously, so the test waits for a toast before comparing its
        // text.
        Flow.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(com.nova4k.app.R.string.refused), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theRightPasswordStoresTheAccountAndOpensHome() throws Exception {
        LoginActivity login = Flow.signIn("demo", "demo123");
        Flow.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Flow.started(login, HomeActivity.class);
        // The M3UPreferences entry is keyed by the server's address, and its value is compared
        // exactly.
        assertEquals("1893456000", login.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).getString("http://127.0.0.1:8089", ""));
        assertEquals("demo", f8.h.m);
        // Only the "token-" prefix is checked, so the rest of the token may vary.
        assertTrue(login.getSharedPreferences("plume-panel-art-session", Context.MODE_PRIVATE).getString("token", "").startsWith("token-"));
    }
}
