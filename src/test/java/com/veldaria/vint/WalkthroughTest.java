/*
 * Drives the walkthrough screen against the in-memory server: paging, the page-view event, the
 * terms link, the skip button, a page count that changes with the default time zone, and the
 * sign-in button, whose Facebook account is set through com.facebook.Session.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.veldaria.vint.activities.WalkthroughActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.User;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class WalkthroughTest extends VintTestCase {

    /**
     * Clears the Facebook account that the sign-in test sets, so no later test starts with one.
     */
    @After
    public void noFacebookAccount() {
        com.facebook.Session.setAccount(null);
    }

    @Test
    public void pagesTermsAndSkip() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is set before launch and restored in finally even when an assertion fails; New
        // York gives four pages here, Stockholm three in the next test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            WalkthroughActivity walkthrough = launch(WalkthroughActivity.class, new Intent());
            ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.pager);
            assertEquals(4, pager.getAdapter().getCount());
            assertTrue(texts(pager).contains("Tailored workouts"));
            pager.setCurrentItem(1, false);
            // Pages count from zero, so the second page is logged as page 1. The match runs over
            // the raw JSON of all recorded request bodies, and waitFor gives the event call ten
            // seconds.
            waitFor(() -> server.requests().toString().contains("Walkthrough viewed page\",\"properties\":{\"page\":1}"));
            assertTrue(texts(pager).contains("Unlimited access"));

            // The link is a URLSpan inside the spanned text; its onClick starts a view intent,
            // which the shadow records instead of opening anything.
            TextView terms = (TextView) walkthrough.findViewById(R.id.tos_link);
            ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].onClick(terms);
            assertEquals("https://www.fitloop.example/terms?chromeless=true",
                    shadowOf(walkthrough).getNextStartedActivity().getDataString());

            walkthrough.findViewById(R.id.skip_button).performClick();
            assertTrue(walkthrough.isFinishing());
            assertEquals(null, ApiClient.getAuthToken());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pagesLeaveOutThePriceWhereTheZoneIsNotWestOfGreenwich() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            ViewPager pager = (ViewPager) launch(WalkthroughActivity.class, new Intent()).findViewById(R.id.pager);
            assertEquals(3, pager.getAdapter().getCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void facebookButtonSignsInAndCloses() {
        WalkthroughActivity walkthrough = launch(WalkthroughActivity.class, new Intent());
        walkthrough.findViewById(R.id.signin_button).performClick();
        assertFalse(walkthrough.isFinishing());
        assertFalse(server.requests().toString().contains("POST /v1/sessions"));

        // The server reads a facebook_access_token as the account's email and creates the user
        // when none matches, so the test needs no seeded Facebook user.
        com.facebook.Session.setAccount("anna@example.com");
        walkthrough.findViewById(R.id.signin_button).performClick();
        waitFor(() -> walkthrough.isFinishing());

        assertTrue(waitForRequest("POST /v1/sessions").contains("\"facebook_access_token\":\"anna@example.com\""));
        assertEquals(Activity.RESULT_OK, shadowOf(walkthrough).getResultCode());
        assertEquals("anna@example.com", User.getMe().getEmail());
        assertTrue(ApiClient.isSignedIn());
    }
}
