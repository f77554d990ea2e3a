/*
 * Checks the feed's map view. Markers are built from the loaded suggestions, and a marker opens a
 * card. Moving the camera reloads the feed for the visible area, and that area then shows as a
 * location filter in the list view. A hidden price must stay off both the list row and the card.
 * Views are switched through onOptionsItemSelected with fake menu items, and markers are picked by
 * exact coordinates.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.Suggestion;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UpcomingMapTest extends VintTestCase {

    @Test
    public void mapShowsOneMarkerPerTypeOpensCardsAndFiltersByArea() {
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        shadowOf(upcoming).getNextStartedActivity(); // the first launch's walkthrough
        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        waitFor(() -> list.getAdapter().getCount() == 12);

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        // The map comes from the map fragment that switching to the map view puts in map_view.
        GoogleMap map = ((MapFragment) upcoming.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
        // Twelve loaded sessions of six public activity types.
        assertEquals(6, map.getMarkers().size());

        Marker yoga = null;
        for (Marker marker : map.getMarkers()) {
            // Exact latitude comparison picks the marker. If several match, the last one found
            // wins.
            if (marker.getPosition().latitude == 59.315) yoga = marker;
        }
        assertTrue(map.clickMarker(yoga));
        View card = upcoming.findViewById(R.id.map_activity);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card joins the instructor and the price with a bullet.
        assertEquals("[Morning Yoga Flow, Erik Lund • 150 kr]", texts(card).toString());
        card.performClick();
        Intent details = shadowOf(upcoming).getNextStartedActivity();
        // The started details intent carries the marker's activity type, here id 1.
        assertEquals(1, ((ActivityType) details.getSerializableExtra("activityType")).getId());

        // Zooming in on Iron Studio leaves only its kettlebell sessions, and one marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.34, 18.058), 16));
        // The camera move sends a suggestions request by location that also carries max_distance.
        String request = waitForRequest("GET /v2/suggestions?location=59.33");
        assertTrue(request, request.contains("max_distance="));
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Only two sessions remain, and they share one type, so a single marker is left.
        assertEquals(1, map.getMarkers().size());
        assertEquals(18.058, map.getMarkers().get(0).getPosition().longitude, 0);

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_list));
        // Going back to the list rebuilds the toolbar menu, so the test waits until the filter
        // item exists again.
        waitFor(() -> upcoming.toolbar.getMenu().findItem(R.id.action_filter) != null);
        // The map area now counts as a location filter, which marks the filter icon as active.
        assertEquals("Selected location", ((TextView) upcoming.findViewById(R.id.filter_location)).getText().toString());
        assertEquals(R.drawable.ic_filter_list_white_active, shadowOf(upcoming.toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId());
        assertTrue(texts(list).contains("Kettlebell Strength"));
    }

    @Test
    public void hiddenPriceStaysOffTheRowAndTheMapCard() {
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        StickyListHeadersListView list = (StickyListHeadersListView) upcoming.findViewById(R.id.listView_upcoming_activities);
        waitFor(() -> list.getAdapter().getCount() == 12);
        int row = 0;
        while (!((Suggestion) list.getAdapter().getItem(row)).getActivity().getTitle().equals("Hill Intervals")) row++;
        list.setSelection(row);
        waitFor(() -> true);
        View rowView = list.getListChildAt(row - list.getFirstVisiblePosition());
        assertTrue(texts(rowView).contains("Hill Intervals"));
        // The price view is gone from this row rather than empty.
        assertEquals(View.GONE, rowView.findViewById(R.id.passPrice).getVisibility());

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        GoogleMap map = ((MapFragment) upcoming.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
        for (Marker marker : map.getMarkers()) {
            // Clicks the marker at this latitude. The card then shows only the title and the
            // instructor, with no price.
            if (marker.getPosition().latitude == 59.321) map.clickMarker(marker);
        }
        assertEquals("[Hill Intervals, Sofia Nyström]", texts(upcoming.findViewById(R.id.map_activity)).toString());
    }
}
