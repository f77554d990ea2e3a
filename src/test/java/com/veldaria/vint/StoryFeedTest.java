package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.FeedActivity;
import com.veldaria.vint.activities.StoryActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.activities.UserListActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.Story;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StoryFeedTest extends VintTestCase {

    private FeedActivity openFeed() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        FeedActivity feed = launch(FeedActivity.class, new Intent());
        ListView list = (ListView) feed.findViewById(R.id.feed_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        return feed;
    }

    private static View row(FeedActivity feed, int position) {
        ListView list = (ListView) feed.findViewById(R.id.feed_list);
        // Passing no view to reuse makes the adapter build a row from its current data; clicks act
        // on that returned view, and later asserts read the same view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.likes)).getText().toString();
    }

    /** The story as the server now has it, read through the app's own call. */
    private Story stored(int id) {
        Story[] story = new Story[1];
        // A one-element array lets the callback store the story, because a captured local must be
        // effectively final; only a non-null result ends the wait.
        Story.getById(id, (result, error) -> story[0] = result);
        waitFor(() -> story[0] != null);
        return story[0];
    }

    @Test
    public void feedShowsStoriesAndLikesChangeTheCountOnTheServer() {
        FeedActivity feed = openFeed();
        View bo = row(feed, 0);
        assertTrue(texts(bo).contains("Bo Ek just finished Morning Yoga Flow with Erik!"));
        assertEquals("2", likes(bo));
        // The count changes from 2 to 3 at once, before the request is awaited, and the server's
        // count is checked only after the POST arrives.
        bo.findViewById(R.id.heart_container).performClick();
        assertEquals("3", likes(bo));
        waitForRequest("POST /v1/stories/1/likes");
        assertEquals(3, stored(1).getLikeCount());

        View carl = row(feed, 2);
        assertEquals("3", likes(carl));
        // Story 3 is already liked by the user, so the same tap unlikes it, lowering 3 to 2 and
        // sending a DELETE.
        carl.findViewById(R.id.heart_container).performClick();
        assertEquals("2", likes(carl));
        waitForRequest("DELETE /v1/stories/3/likes");
        assertEquals(2, stored(3).getLikeCount());
        assertFalse(stored(3).isLikedByMe());

        // own story: delete instead of like; someone else's unlikable story: neither
        View own = row(feed, 1);
        // Position 1 holds the user's own story and position 3 holds Sofia's.
        assertEquals(View.GONE, own.findViewById(R.id.heart_container).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.delete_button).getVisibility());
        View sofia = row(feed, 3);
        assertEquals(View.GONE, sofia.findViewById(R.id.heart_container).getVisibility());
        assertEquals(View.GONE, sofia.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void ownStoryIsDeletedOnlyAfterConfirmation() {
        FeedActivity feed = openFeed();
        View own = row(feed, 1);
        own.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this story?", shadowOf(dialog).getMessage());
        // Cancelling must leave the list at four rows and send no delete.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(4, ((ListView) feed.findViewById(R.id.feed_list)).getAdapter().getCount());

        own.findViewById(R.id.delete_button).performClick();
        // Confirming deletes story 2, the story at position 1, after which Carl's story moves up
        // from position 2 to position 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequest("DELETE /v1/stories/2");
        assertEquals(3, ((ListView) feed.findViewById(R.id.feed_list)).getAdapter().getCount());
        assertTrue(texts(row(feed, 1)).contains("Carl Holm set a new personal best at Kettlebell Strength."));
    }

    @Test
    public void likeCountOpensTheLikers() {
        FeedActivity feed = openFeed();
        // Row 3's story cannot be liked, so tapping its line below the story starts nothing; row
        // 2, with three likes, opens the likers list.
        row(feed, 3).findViewById(R.id.sub_information).performClick();
        assertNull(shadowOf(feed).getNextStartedActivity());

        row(feed, 2).findViewById(R.id.sub_information).performClick();
        UserListActivity likers = (UserListActivity) follow(feed);
        assertEquals("Likers", likers.getSupportActionBar().getTitle());
        ListView list = (ListView) likers.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Bo Ek is expected second in the list of three likers.
        assertEquals("Bo Ek", texts(list.getAdapter().getView(1, null, list)).get(0));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void refreshThatFailsSaysSo() throws Exception {
        FeedActivity feed = openFeed();
        ApiClient.setAuthToken("token-ended"); // the session ended meanwhile
        pull(feed);
        waitFor(() -> "Unable to refresh feed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh keeps the four stories already shown.
        assertEquals(4, ((ListView) feed.findViewById(R.id.feed_list)).getAdapter().getCount());
    }

    @Test
    public void tappingAStoryFollowsItsLink() {
        FeedActivity feed = openFeed();
        ((ListView) feed.findViewById(R.id.feed_list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(feed).getNextStartedActivity();
        assertEquals(ActivityDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("activityTypeId", 0));
        assertEquals("Feed", opened.getStringExtra("origin"));
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /v1/events")
                && r.contains("\"Story link followed\"") && r.contains("\"Story id\":1")));
    }

    @Test
    public void storyLinkOpensTheStoryScreen() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("vint://stories/3")));
        Intent next;
        // The deep-linked screen may start other activities first; each call consumes one start
        // until the StoryActivity intent comes up.
        do {
            next = shadowOf(upcoming).getNextStartedActivity();
        } while (!StoryActivity.class.getName().equals(next.getComponent().getClassName()));
        StoryActivity story = launch(StoryActivity.class, next);
        ViewGroup container = (ViewGroup) story.findViewById(R.id.story_container);
        // The story is shown as the single child of the container once loaded.
        waitFor(() -> container.getChildCount() == 1);
        assertTrue(texts(container).contains("Carl Holm set a new personal best at Kettlebell Strength."));

        // Story id 99 is expected not to exist, and the screen closes itself.
        StoryActivity gone = launch(StoryActivity.class, new Intent().putExtra("storyId", 99));
        waitFor(gone::isFinishing);
    }
}
