/*
 * Runs one launcher start end to end. The package's launch intent must resolve to
 * UpcomingActivitiesActivity, and a last known GPS fix is set first. The first launch must post an
 * "App launched" event, open the walkthrough over the feed, fill the feed and ask for suggestions
 * near that fix. A second launch starts nothing, and after sign-in a LoadBookingsEvent on the bus
 * reaches the server.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.activities.WalkthroughActivity;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.LoadBookingsEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AppStartTest extends VintTestCase {

    @Test
    public void launcherShowsWalkthroughOnceOverTheFeed() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldaria.vint");
        assertEquals(UpcomingActivitiesActivity.class.getName(), launch.getComponent().getClassName());
        // The GPS provider's last fix is set to 59.33, 18.06, and the suggestions request must
        // carry that latitude in ll.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, launch);
        // Matches the start of the JSON body that follows the request line.
        waitFor(() -> server.requests().toString().contains("POST /v1/events\n{\"event\":{\"name\":\"App launched\""));
        Activity walkthrough = follow(upcoming);
        assertTrue(walkthrough instanceof WalkthroughActivity);

        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        // Feed data arrives asynchronously, so the wait lasts until the adapter has rows.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertTrue(waitForRequest("GET /v2/suggestions").contains("ll=59.33"));

        UpcomingActivitiesActivity again = launch(UpcomingActivitiesActivity.class, launch);
        // The walkthrough is shown only on the first launch.
        assertEquals(null, shadowOf(again).getNextStartedActivity());

        // The application put ApiService on the bus: a bookings load reaches the server.
        signIn("anna@example.com");
        BusProvider.getInstance().post(new LoadBookingsEvent());
        waitForRequest("GET /v1/users/me/bookings");
    }
}
