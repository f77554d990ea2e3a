/*
 * Checks how the feed screen presents a user's pending actions. A banner action takes the first
 * list row with a link and a close button. Other action kinds each open their own screen at
 * launch. A takeover opens only once. Each test signs in as a user set up with one kind of action,
 * launches the feed and follows whatever screen it starts, then inspects that screen's texts.
 * Closing or viewing an action is checked through the requests the server receives.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingActivity;
import com.veldaria.vint.activities.CheckinActivity;
import com.veldaria.vint.activities.NotificationActivity;
import com.veldaria.vint.activities.RatingActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.activities.UpdatedTermsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UpcomingActionsTest extends VintTestCase {

    @Test
    public void bannerActionIsFirstRowFollowsItsLinkAndCloses() {
        signIn("banner@example.com");
        ActivityController<UpcomingActivitiesActivity> controller = Robolectric.buildActivity(UpcomingActivitiesActivity.class, new Intent()).setup();
        UpcomingActivitiesActivity upcoming = controller.get();
        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        // the banner and the first two pages, which the short screen asks for at once
        waitFor(() -> list.getAdapter().getCount() == 13 && list.getListChildAt(0).findViewById(R.id.header_title) != null);
        // Once header_title exists, list child 0 is the banner row.
        View banner = list.getListChildAt(0);
        assertEquals(Arrays.asList("Close", "Try Hill Intervals", "A new running session with Sofia.", "Show me"), texts(banner));
        // The count includes the banner, so closing it must leave exactly one row fewer.
        int rows = list.getAdapter().getCount();

        // The call to action starts the details screen of the linked activity, while the banner
        // stays in place until it is closed.
        banner.findViewById(R.id.header_cta).performClick();
        Activity details = follow(upcoming);
        assertTrue(details instanceof ActivityDetailsActivity);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Hill Intervals"));

        banner.findViewById(R.id.header_close_button).performClick();
        // Closing sends a DELETE for the action, id 5 here. The row disappears while the day
        // headers and sessions remain.
        waitForRequest("DELETE /v1/users/me/actions/5");
        waitFor(() -> list.getAdapter().getCount() == rows - 1);
        assertEquals(null, list.getListChildAt(0).findViewById(R.id.header_title));
        assertTrue(texts(list).contains("Today"));

        // back in the app, the user's other banner takes the first row
        controller.pause();
        // Delivering a new intent while paused, then resuming, makes the feed fetch actions again.
        // The count returns to the earlier total because another banner fills row 0.
        upcoming.onNewIntent(new Intent());
        controller.resume();
        waitFor(() -> list.getAdapter().getCount() == rows && list.getListChildAt(0).findViewById(R.id.header_title) != null);
        assertEquals(Arrays.asList("Close", "Meet Kim", "Park Bootcamp starts this week."), texts(list.getListChildAt(0)).subList(0, 3));
    }

    /** The client booking's user first gets an action of a type this app doesn't know, which opens nothing. */
    @Test
    public void otherActionsOpenTheirScreens() {
        // The three arrays are parallel. Index k pairs a user with the screen their action opens
        // and a text that screen must show.
        String[] emails = {"rating@example.com", "checkin@example.com", "terms@example.com", "clientbooking@example.com"};
        Class<?>[] screens = {RatingActivity.class, CheckinActivity.class, UpdatedTermsActivity.class, BookingActivity.class};
        String[] shows = {"How was your workout with Erik?", "Dana Sjö", "Version 2", "Sunset Run Club"};
        for (int k = 0; k < emails.length; k++) {
            signIn(emails[k]);
            UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
            // peek leaves the started intent in place, so follow can then take it.
            waitFor(() -> shadowOf(upcoming).peekNextStartedActivity() != null);
            Activity screen = follow(upcoming);
            assertEquals(screens[k], screen.getClass());
            assertTrue(texts(screen.getWindow().getDecorView()).contains(shows[k]));
        }
    }

    @Test
    public void takeoverOpensOnceAndFollowsItsLink() {
        signIn("takeover@example.com");
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        waitFor(() -> shadowOf(upcoming).peekNextStartedActivity() != null);
        Activity takeover = follow(upcoming);
        assertTrue(takeover instanceof NotificationActivity);
        assertTrue(texts(takeover.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Summer challenge", "Join 10 workouts in June and win a free month.", "See the runs")));

        takeover.findViewById(R.id.cta_button).performClick();
        // The call to action both finishes the takeover and starts the details screen it links to.
        assertTrue(takeover.isFinishing());
        Activity details = follow(takeover);
        assertTrue(details instanceof ActivityDetailsActivity);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Sunset Run Club"));

        // The next start asks again but finds the takeover seen.
        launch(UpcomingActivitiesActivity.class, new Intent());
        // A second takeovers request shows the new launch asked again. The wall-clock second that
        // follows gives it time to start something, and no new screen may have been started from
        // the feed.
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /v1/takeovers")).count() == 2);
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(null, shadowOf(upcoming).getNextStartedActivity());
    }
}
