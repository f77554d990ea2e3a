/*
 * Tests the settings screen and signing out. row waits for the settings list to fill and returns
 * the CheckBox whose text equals the given name, or null if no CheckBox matches. The first test
 * toggles "News and offers" and reopens the screen to see the value the server kept. The second
 * signs out from settings while the upcoming screen is paused and the inbox is open. It expects
 * settings and inbox to finish, the session and current user to be cleared, and the upcoming
 * screen to remain and reload suggestions when an AppActivatedEvent is posted.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldaria.vint.activities.InboxActivity;
import com.veldaria.vint.activities.SettingsActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.AppActivatedEvent;
import com.veldaria.vint.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends VintTestCase {

    private CheckBox row(SettingsActivity settings, String name) {
        LinearLayout list = (LinearLayout) settings.findViewById(R.id.settings_list);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only CheckBox children are compared, so section headings in the same layout are
            // skipped; the text must match exactly.
            if (list.getChildAt(i) instanceof CheckBox && ((CheckBox) list.getChildAt(i)).getText().equals(name)) {
                return (CheckBox) list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void settingsBySectionAndAToggleTheServerKeeps() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        CheckBox news = row(settings, "News and offers");
        String shown = texts(settings.findViewById(R.id.settings_list)).toString();
        // texts lists the texts in layout order, so each heading is followed by its own rows, as
        // in "Email, News and offers".
        assertTrue(shown, shown.contains("Notifications, New messages, Workout reminders"));
        assertTrue(shown, shown.contains("Email, News and offers"));
        assertFalse(news.isChecked());

        news.performClick();
        waitForRequest("PUT /v1/users/me/settings/email_news");
        // A freshly launched screen reads the settings again, so a checked box shows that the
        // toggled value came back from the server.
        assertTrue(row(launch(SettingsActivity.class, new Intent()), "News and offers").isChecked());
    }

    @Test
    public void signOutClosesTheDrawerScreensAndTheFeedGoesOnWorking() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityController<UpcomingActivitiesActivity> upcoming =
                Robolectric.buildActivity(UpcomingActivitiesActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitForRequest("GET /v2/suggestions");
        // Paused so that it sits behind the inbox and settings screens while they are open.
        upcoming.pause();
        InboxActivity inbox = launch(InboxActivity.class, new Intent());
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());

        // Read before signing out, because the session's DELETE path carries this token and
        // sign-out clears the session.
        String token = ApiClient.getAuthToken();
        settings.findViewById(R.id.sign_out_button).performClick();
        waitForRequest("DELETE /v1/sessions/" + token);
        waitFor(() -> settings.isFinishing() && inbox.isFinishing());
        assertFalse(ApiClient.isSignedIn());
        assertNull(User.getMe());
        // Only the inbox and settings screens are expected to close; the feed screen stays.
        assertFalse(upcoming.get().isFinishing());

        upcoming.resume();
        ListView drawer = (ListView) upcoming.get().findViewById(R.id.left_drawer);
        // The drawer's first row greets a signed-out user.
        assertEquals("Hey there, stranger!", texts(drawer.getChildAt(0)).get(0));
        // Splitting on the request text gives one more piece than the number of matches. For
        // example, two earlier loads give length 3, and the wait ends only once a third load makes
        // it larger.
        int loads = server.requests().toString().split("GET /v2/suggestions").length;
        BusProvider.getInstance().post(new AppActivatedEvent());
        waitFor(() -> server.requests().toString().split("GET /v2/suggestions").length > loads);
    }
}
