/*
 * Drives the search screen under Robolectric against the test API server. It covers browsing
 * categories into activity types, opening a type's details, typing queries and clearing them,
 * recreating the screen, and a categories response that fails. The list and click helpers wrap the
 * two steps every test repeats: waiting until a list view exists and has an adapter, then clicking
 * a row and draining the main looper so the click's work runs before the next assertion. Each test
 * checks the screen's text through texts and the requests the server saw through waitForRequest,
 * so the expected strings follow the server's fixture data.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.SearchActivity;
import com.veldaria.vint.model.ActivityType;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

public class BrowseSearchTest extends VintTestCase {

    /**
     * Polls until the view with this id exists and has an adapter. The one-element array lets the
     * lambda hand the view back out, since a lambda cannot assign a local. The cast comes after
     * the null check, so a view that is not there yet keeps the wait going instead of throwing.
     */
    private ListView list(SearchActivity search, int id) {
        View[] found = new View[1];
        waitFor(() -> {
            found[0] = search.findViewById(id);
            return found[0] != null && ((ListView) found[0]).getAdapter() != null;
        });
        return (ListView) found[0];
    }

    /**
     * A fresh row from the adapter stands in for the clicked view, and the position doubles as the
     * row id. Idling the main looper runs whatever the click posted, such as a fragment change or
     * an activity start, before the caller looks.
     */
    private void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void categoryListsItsTypesAndEmptyCategorySaysSo() {
        SearchActivity search = launch(SearchActivity.class, new Intent());
        ListView categories = list(search, android.R.id.list);
        waitForRequest("GET /v1/categories");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            names.addAll(texts(categories.getAdapter().getView(i, null, categories)));
        }
        // One text per category row, in the order the server lists them.
        assertEquals(Arrays.asList("Yoga", "Running", "Strength", "Dance"), names);

        // Row 0 is Yoga, whose category id 1 shows up in the next request's query.
        click(categories, 0);
        ListView types = list(search, R.id.activity_type_list);
        waitForRequest("GET /v1/activity_types?category_id=1");
        // The adapter can be set before the response fills it, so the wait is on the row count and
        // not only on the adapter.
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
        // A browse row shows three lines: the title, the instructor, and price with spots and
        // length.
        assertEquals(Arrays.asList("Morning Yoga Flow", "with Erik Lund", "150 kr, 8 spots, 60 min"),
                texts(types.getAdapter().getView(0, null, types)));
        click(types, 1);
        // Robolectric records the started intent instead of opening the screen, so the chosen type
        // is read back from its serialized "activityType" extra.
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Power Yoga", ((ActivityType) details.getSerializableExtra("activityType")).getTitle());

        // Back returns from the types list to the categories, and the same categories list view is
        // clicked again. Row 3 is Dance, whose empty answer shows the message inside the search
        // container.
        search.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(categories, 3);
        waitFor(() -> texts(search.findViewById(R.id.search_container))
                .contains("No activities at the moment, try again later!"));
    }

    @Test
    public void recreatedSearchShowsOneBrowseListAndAnAnswerAfterLeavingIsKept() {
        // setup takes the activity through create, start and resume, and recreate then rebuilds it
        // as a rotation would.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
        controller.recreate();
        SearchActivity search = controller.get();
        list(search, android.R.id.list);
        // The rebuilt screen must hold exactly one browse list, not the old one plus a new one.
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.search_content)).getChildCount());

        ((SearchView) search.findViewById(R.id.search_text)).setQuery("run", true);
        // The query is submitted, then the screen is paused, stopped and has its state saved. The
        // search answer must still be on the back stack as its single entry.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> search.getFragmentManager().getBackStackEntryCount() == 1);
    }

    @Test
    public void failedCategoryLoadClosesTheLoadingDialogAndSaysSo() throws Exception {
        // the server's categories are broken, so it answers their request with an error
        Field db = ApiServer.class.getDeclaredField("db");
        // The server's private db field is reached by reflection and changed before the launch, so
        // the very first categories request already meets the broken value.
        db.setAccessible(true);
        ((JsonObject) db.get(server)).addProperty("categories", "broken");
        launch(SearchActivity.class, new Intent());
        waitForRequest("GET /v1/categories");
        // The loading dialog must be dismissed on failure as well as on success.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals("Unable to load categories", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeRowReusedForAnInstructorWithoutPictureShowsTheDefaultPicture() {
        SearchActivity search = launch(SearchActivity.class, new Intent());
        click(list(search, android.R.id.list), 0);
        ListView types = list(search, R.id.activity_type_list);
        // This waits on laid-out child views rather than on the adapter count, because the test
        // needs the real row views.
        waitFor(() -> types.getChildCount() == 2);
        // Erik's row shows his picture; Sofia has none
        ImageView picture = (ImageView) types.getChildAt(0).findViewById(R.id.instructor_img);
        // Picasso hands its finished loads over in batches, a fifth of a second apart
        waitFor(() -> {
            // Each poll moves the paused main looper's clock forward by 200 ms. Without that,
            // Picasso's delayed hand-over would never run and the drawable would stay null.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return picture.getDrawable() != null;
        });
        // Sofia's row is built by passing Erik's row as the view to reuse, so the adapter rebinds
        // that same ImageView. It has to put the default picture in place, or Erik's picture would
        // stay.
        types.getAdapter().getView(1, types.getChildAt(0), types);
        assertEquals(R.drawable.default_user, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchListsMatchesSaysNoResultsAndClearingShowsBrowse() {
        SearchActivity search = launch(SearchActivity.class, new Intent());
        list(search, android.R.id.list);
        SearchView box = (SearchView) search.findViewById(R.id.search_text);

        // Passing true submits the query, which sends the q= request.
        box.setQuery("run", true);
        waitForRequest("GET /v1/activity_types?q=run");
        ListView types = list(search, R.id.activity_type_list);
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
        assertEquals("Hill Intervals", texts(types.getAdapter().getView(1, null, types)).get(0));
        // Unlike the browse row earlier, this row's third line starts at the spots, with no price
        // part.
        assertEquals("8 spots, 40 min", texts(types.getAdapter().getView(1, null, types)).get(2));
        click(types, 0);
        assertEquals("Sunset Run Club", ((ActivityType) shadowOf(search).getNextStartedActivity()
                .getSerializableExtra("activityType")).getTitle());

        // A query with no matches shows "No results" and must hide the browse list, so Yoga is
        // gone.
        box.setQuery("zumba", true);
        waitFor(() -> texts(search.findViewById(android.R.id.content)).contains("No results"));
        assertTrue(!texts(search.findViewById(android.R.id.content)).contains("Yoga"));

        // Clearing the query without submitting must pop the search answer, leaving an empty back
        // stack and the browse list visible again.
        box.setQuery("", false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!texts(search.findViewById(android.R.id.content)).contains("No results"));
        assertEquals(0, search.getFragmentManager().getBackStackEntryCount());
        assertTrue(texts(search.findViewById(android.R.id.content)).contains("Yoga"));
    }
}
