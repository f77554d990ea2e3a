/*
 * Tests for the navigation drawer of UpcomingActivitiesActivity. They check that the header row
 * changes from a sign-in prompt to the user's name and email, that the inbox row shows an unread
 * count fetched with the auth token, and that each drawer position either starts its screen or
 * starts nothing.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.veldaria.vint.activities.FeedActivity;
import com.veldaria.vint.activities.InboxActivity;
import com.veldaria.vint.activities.ProfileActivity;
import com.veldaria.vint.activities.SearchActivity;
import com.veldaria.vint.activities.SettingsActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawerTest extends VintTestCase {

    @Test
    public void signedOutHeaderOpensSignInAndThenShowsTheUser() {
        // Launching with ACTION_MAIN while signed out also starts another activity first. It is
        // consumed here so later reads do not see it.
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(upcoming).getNextStartedActivity(); // the walkthrough
        ListView drawer = (ListView) upcoming.findViewById(R.id.left_drawer);
        // Row 0 of the drawer is the header, and its texts are compared as one list string.
        assertEquals("[Hey there, stranger!, Tap image to sign in]", texts(drawer.getChildAt(0)).toString());

        signInFromDrawerHeader(upcoming, "anna@example.com");

        assertEquals("[Anna Berg, anna@example.com]", texts(drawer.getChildAt(0)).toString());
        // After sign-in the header also loads the user's image from the server.
        waitForRequest("GET /images/users/1");
    }

    @Test
    public void rowsOpenTheirScreensAndInboxShowsTheUnreadCount() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) upcoming.findViewById(R.id.left_drawer);
        // Row 4 is the inbox row. The test waits until its view, built fresh from the adapter,
        // shows the unread count next to the label.
        waitFor(() -> texts(drawer.getAdapter().getView(4, null, drawer)).toString().equals("[Inbox, 2]"));
        assertTrue(waitForRequest("GET /v2/state").contains("auth_token="));

        // Index position-1 holds the expected screen for each drawer position, and null means the
        // tap starts nothing. For example, position 1 maps to opens[0], which is null, and
        // position 4 maps to opens[3], InboxActivity.
        Class<?>[] opens = {null, SearchActivity.class, FeedActivity.class, InboxActivity.class, ProfileActivity.class, null, SettingsActivity.class};
        for (int position = 1; position <= opens.length; position++) {
            drawer.performItemClick(null, position, position);
            // Each read consumes the intent, so a tap is only compared with what that tap started.
            Intent started = shadowOf(upcoming).getNextStartedActivity();
            assertEquals(opens[position - 1] == null ? null : opens[position - 1].getName(),
                    started == null ? null : started.getComponent().getClassName());
        }
    }
}
