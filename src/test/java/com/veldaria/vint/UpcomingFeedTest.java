/*
 * Exercises the feed list and its filter panel. It covers loading pages of suggestions under day
 * headers, pull to refresh, paging on scroll, row contents and opening details. It then covers the
 * toolbar's drawer button, choosing filters, the empty state and clearing the filters. Where no
 * public hook exists, the tests reach into views and singletons with ReflectionHelpers, for
 * example the location client's context and the refresh layout's listener. suggestionsAfter slices
 * the server's request list at a count taken before an action, so only the requests that action
 * caused are inspected. settle stands in for drawn frames so the drawer's slide can finish.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.QuestionsActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.adapters.UpcomingAdapter;
import com.veldaria.vint.model.Feature;
import com.veldaria.vint.util.LocationManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UpcomingFeedTest extends VintTestCase {

    @Test
    public void feedShowsDayGroupsRowsPagesRefreshesAndOpensDetails() {
        // The device stands at Sergels torg (on the context the app's location client holds).
        RuntimeEnvironment.getApplication();
        // The location service is taken from the context held by the app's location client, so the
        // last known location is set on the same service the app reads.
        Context device = ReflectionHelpers.getField(ReflectionHelpers.getField(LocationManager.getInstance(), "mLocationClient"), "context");
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3293);
        here.setLongitude(18.0686);
        // Set before launch, so the first suggestions load can use this position and rows can show
        // distances.
        shadowOf((android.location.LocationManager) device.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);

        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        // Consuming the walkthrough here keeps it from being taken for the details screen later.
        shadowOf(upcoming).getNextStartedActivity(); // the first launch's walkthrough
        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        UpcomingAdapter adapter = (UpcomingAdapter) list.getAdapter();
        // Only one row fits the screen, so the second page (cursor 6) is asked for at once.
        waitFor(() -> adapter.getCount() == 12);
        assertTrue(texts(list).contains("Today"));

        // Pull to refresh reloads the first page.
        int before = server.requests().size();
        // Calls the refresh layout's listener directly, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(upcoming.findViewById(R.id.list_container), "mListener").onRefresh();
        // Both pages are fetched again and the count comes back to 12 instead of growing, so the
        // refresh replaces the rows. The first of the two requests has no cursor.
        waitFor(() -> suggestionsAfter(before).size() == 2 && adapter.getCount() == 12);
        assertFalse(suggestionsAfter(before).get(0).contains("after="));

        // Scrolling to the end asks for the page after 12.
        list.setSelection(11);
        // Selecting row 11, the last of the 12 loaded, asks for the page after cursor 12.
        waitForRequest("GET /v2/suggestions?after=12");
        waitFor(() -> adapter.getCount() > 12);
        list.setSelection(adapter.getCount() - 1);
        waitFor(() -> true);
        // The header text for seven days ahead, in the app's time zone and a US locale: short
        // weekday, short month and a two-digit day.
        String inAWeek = LocalDate.now(ZoneId.of("Europe/Stockholm")).plusDays(7).format(DateTimeFormatter.ofPattern("EEE, MMM dd", Locale.US));
        assertTrue(texts(list).contains(inAWeek));

        // Tomorrow's sold-out kettlebell class: price, spots, distance, six bookers' pictures.
        int row = 0;
        while (!adapter.getItem(row).getActivity().getTitle().equals("Kettlebell Strength")) row++;
        list.setSelection(row);
        waitFor(() -> true);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Sold out", "Kettlebell Strength", "with Erik Lund", "200 kr", "1461 yd", "Tomorrow")));
        // List children are counted from the first visible row, so the adapter position is shifted
        // by getFirstVisiblePosition.
        View rowView = list.getListChildAt(row - list.getFirstVisiblePosition());
        assertEquals(6, ((ViewGroup) rowView.findViewById(R.id.bookersImg)).getChildCount());

        list.getWrappedList().performItemClick(rowView, row, 0);
        Activity details = follow(upcoming);
        assertTrue(details instanceof ActivityDetailsActivity);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Kettlebell Strength"));
    }

    @Test
    public void filtersReloadWithDayAndTimeShowEmptyStateAndClear() {
        // The first launch loads the feature flags, and waiting for tailor makes sure they are in
        // place before the second launch.
        launch(UpcomingActivitiesActivity.class, new Intent()); // an earlier visit keeps the feature flags
        waitFor(() -> Feature.hasFeature("tailor"));
        // Discards the screen the first launch started from the application.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The toolbar's own button shows the drawer icon and opens and closes the drawer.
        View home = ReflectionHelpers.getField(upcoming.toolbar, "mNavButtonView");
        DrawerLayout drawer = (DrawerLayout) upcoming.findViewById(R.id.drawer_layout);
        assertEquals(R.drawable.ic_drawer_white, shadowOf(upcoming.toolbar.getNavigationIcon()).getCreatedFromResId());
        home.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        View panel = upcoming.findViewById(R.id.filter_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Nothing is planned early in the morning three days from now.
        String day = LocalDate.now(ZoneId.of("Europe/Stockholm")).plusDays(3).getDayOfWeek().name().toLowerCase();
        panel.findViewWithTag(day).performClick();
        panel.findViewWithTag("evening").performClick();
        // A second click on evening turns it off again. The request check below confirms that
        // evening is not sent.
        panel.findViewWithTag("evening").performClick();
        panel.findViewWithTag("early").performClick();
        // Done applies the panel's choices and reloads the feed with them.
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The query must list time_of_day first and day_of_week second, with only the early slot
        // left.
        String filtered = waitForRequest("GET /v2/suggestions?time_of_day=early&day_of_week=" + day);
        assertFalse(filtered.contains("evening"));
        View empty = upcoming.findViewById(R.id.no_sessions_container);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(Arrays.asList("No matching sessions were posted by our instructors yet.", "Tailor a workout"), texts(empty));
        // While filters apply, the filter action shows its active icon.
        assertEquals(R.drawable.ic_filter_list_white_active, shadowOf(upcoming.toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId());
        upcoming.findViewById(R.id.tailor_button).performClick();
        assertEquals(QuestionsActivity.class.getName(), shadowOf(upcoming).getNextStartedActivity().getComponent().getClassName());

        // In the panel the same button shows a delete icon; it clears the filters and reloads
        // without them, and the closed panel gives the drawer icon back.
        int before = server.requests().size();
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // Reopening the panel swaps the navigation icon. Idling lets that change land before the
        // icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_delete_white, shadowOf(upcoming.toolbar.getNavigationIcon()).getCreatedFromResId());
        home.performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Neither time_of_day nor day_of_week may appear in the first suggestions request after
        // clearing.
        assertFalse(suggestionsAfter(before).get(0).contains("_of_"));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(R.drawable.ic_filter_list_white, shadowOf(upcoming.toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_drawer_white, shadowOf(upcoming.toolbar.getNavigationIcon()).getCreatedFromResId());
        home.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Runs the drawer's slide as drawn frames would; Robolectric draws none. */
    private static void settle(DrawerLayout drawer) {
        // Fifty frames of 20 ms make one second of looper time. Each computeScroll advances the
        // drawer's slide by one step.
        for (int frame = 0; frame < 50; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The suggestions requests the server got after the given count of requests. */
    private List<String> suggestionsAfter(int count) {
        List<String> requests = server.requests();
        List<String> found = new ArrayList<>();
        // The slice runs from the given count to the end, so a count above the current size
        // throws.
        for (String request : requests.subList(count, requests.size())) {
            if (request.startsWith("GET /v2/suggestions")) found.add(request);
        }
        return found;
    }
}
