package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.activities.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AppStartTest extends VintTestCase {

    @Test
    public void launcherShowsWalkthroughOnceOverTheFeed() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldaria.vint");
        assertEquals(UpcomingActivitiesActivity.class.getName(), launch.getComponent().getClassName());

        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, launch);
        waitForRequest("POST /v1/events");
        Activity walkthrough = follow(upcoming);
        assertTrue(walkthrough instanceof WalkthroughActivity);

        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertTrue(server.requests().toString(), server.requests().toString().contains("GET /v2/suggestions"));

        UpcomingActivitiesActivity again = launch(UpcomingActivitiesActivity.class, launch);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
