/*
 * Exercises the check-in screen end to end. It signs in, takes the first pending action's intent
 * to open check-in for activity 15, toggles attendees by tapping rows, and saves with the done
 * item. It then reads the stored check-in back, and finally checks that a refused save shows a
 * toast.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.veldaria.vint.activities.CheckinActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.Checkin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CheckinTest extends VintTestCase {

    @Test
    public void tapsToggleAttendanceAndDoneStoresIt() {
        RuntimeEnvironment.getApplication();
        signIn("checkin@example.com");
        final List<Action> actions = new ArrayList<>();
        Action.getActions((result, error) -> actions.addAll(result));
        waitFor(() -> !actions.isEmpty());
        // The first action's intent opens check-in for activity 15, which the following request
        // confirms.
        Intent intent = actions.get(0).getIntent(RuntimeEnvironment.getApplication());
        CheckinActivity checkin = launch(CheckinActivity.class, intent);
        waitForRequest("GET /v1/activities/15/checkin");
        ListView list = (ListView) checkin.findViewById(R.id.client_list);
        waitFor(() -> list.getOnItemClickListener() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(texts(checkin.findViewById(R.id.title)).get(0).startsWith("Park Bootcamp @ "));

        // Row 2 is tapped twice, so it ends where it started. Only row 0 changes, and the saved
        // body must carry user 4 as attending and user 6 as not.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 2, 2);
        shadowOf(checkin).clickMenuItem(R.id.action_done);
        String body = waitForRequest("PUT /v1/activities/15/checkin");
        assertTrue(body, body.contains("{\"attending\":true,\"user_id\":4}") && body.contains("{\"attending\":false,\"user_id\":6}"));
        assertTrue(checkin.isFinishing());

        final Checkin[] stored = new Checkin[1];
        Checkin.getCheckin(15, (result, error) -> stored[0] = result);
        waitFor(() -> stored[0] != null);
        // The ids of attending attendees are summed into one number, which is expected to be 4,
        // the id of the attendee the taps left attending.
        int attending = 0;
        for (Checkin.Attendee a : stored[0].getAttendees()) attending += a.isAttending() ? a.getUser().getId() : 0;
        assertEquals(4, attending);

        // a save that the server refuses, as the session ended meanwhile, says so
        CheckinActivity again = launch(CheckinActivity.class, intent);
        waitFor(() -> ((ListView) again.findViewById(R.id.client_list)).getOnItemClickListener() != null);
        // Swapping in this token makes the server refuse the save.
        ApiClient.setAuthToken("token-ended");
        shadowOf(again).clickMenuItem(R.id.action_done);
        waitFor(() -> "Unable to save attendance".equals(ShadowToast.getTextOfLatestToast()));
    }
}
