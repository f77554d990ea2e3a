package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldaria.vint.activities.RatingActivity;
import com.veldaria.vint.activities.RatingCompletedActivity;
import com.veldaria.vint.model.Action;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RatingTest extends VintTestCase {

    /** Opens the screen of the user's action with this id, as the upcoming screen does. */
    private RatingActivity open(int actionId) {
        RuntimeEnvironment.getApplication();
        signIn("rating@example.com");
        final List<Action> actions = new ArrayList<>();
        Action.getActions((result, error) -> actions.addAll(result));
        waitFor(() -> !actions.isEmpty());
        for (Action action : actions) {
            if (action.getId() == actionId) {
                return launch(RatingActivity.class, action.getIntent(RuntimeEnvironment.getApplication()));
            }
        }
        throw new AssertionError("no action " + actionId);
    }

    private void rate(RatingActivity rating, int stars, String comment) {
        assertNull(rating.toolbar.getMenu().findItem(R.id.action_done));
        ((ViewGroup) rating.findViewById(R.id.stars)).getChildAt(stars - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, rating.findViewById(R.id.rating_comment).getVisibility());
        ((EditText) rating.findViewById(R.id.rating_comment)).setText(comment);
        rating.onOptionsItemSelected(rating.toolbar.getMenu().findItem(R.id.action_done));
    }

    @Test
    public void fourStarsSendTheRatingAndOfferTheInvitation() {
        RatingActivity rating = open(1);
        assertTrue(texts(rating.findViewById(R.id.rating_activity_info)).containsAll(List.of("Morning Yoga Flow", "with Erik Lund")));
        assertEquals(View.GONE, rating.findViewById(R.id.rating_comment).getVisibility());
        rate(rating, 4, "Lovely class");

        String body = waitForRequest("POST /v2/ratings");
        assertTrue(body, body.contains("\"score\":4") && body.contains("\"comment\":\"Lovely class\""));
        Activity completed = follow(rating);
        assertTrue(completed instanceof RatingCompletedActivity);
        assertTrue(texts(completed.findViewById(android.R.id.content)).contains("RITA10"));
        completed.findViewById(R.id.cta_button).performClick();
        Intent chooser = shadowOf(completed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void fewerThanFourStarsCloseAndSkipSendsNoScore() {
        RatingActivity rating = open(1);
        rate(rating, 3, "");
        assertTrue(waitForRequest("POST /v2/ratings").contains("\"score\":3"));
        assertTrue(rating.isFinishing());
        assertNull(shadowOf(rating).getNextStartedActivity());

        RatingActivity other = open(6);
        ((ViewGroup) other.findViewById(R.id.stars)).getChildAt(4).performClick();
        other.findViewById(R.id.skip).performClick();
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("POST /v2/ratings")).count() == 2);
        String body = server.requests().stream().filter(r -> r.startsWith("POST /v2/ratings")).reduce((a, b) -> b).get();
        assertTrue(body, body.contains("\"comment\":\"Workout didn\\u0027t happen\"") && !body.contains("score"));
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void highRatingConfirmsTheSuggestedOrder() {
        RatingActivity rating = open(6);
        rate(rating, 5, "");
        Activity completed = follow(rating);
        List<String> shown = texts(completed.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.contains("Sunset Run Club again?") && shown.contains("Confirm Appointment"));
        completed.findViewById(R.id.cta_button).performClick();
        String body = waitForRequest("POST /v1/orders");
        assertTrue(body, body.contains("\"origin\":\"Rating\"") && body.contains("start_time"));
        waitFor(() -> "Order completed!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(completed.findViewById(R.id.cta_button).isEnabled());
    }
}
