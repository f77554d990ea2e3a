/*
 * Checks what the launcher feed screen sets off around its requests. These are a forced-update
 * dialog once the app reports an outdated version, a contact screen offered after viewed
 * activities and from a feed banner, referral and analytics identity handed on at sign-in, and an
 * App closed event after time in the background. Tests build the feed through startFeed and move
 * the main looper by hand with idle and idleFor. They read what the server received through sent
 * and waitForRequest. Process-wide state changed by a test, such as the cached User-Agent and the
 * conversion data, is reset after each test.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.tapstream.sdk.Tapstream;
import com.veldaria.vint.activities.ContactActivity;
import com.veldaria.vint.activities.InboxActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.Feature;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Forced update, the contact prompt and the tracking hooks of the launcher screen. */
public class TrackingTest extends VintTestCase {

    /**
     * Set by startFeed, so a test must start the feed before reading it.
     */
    private Application app;

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards lets work posted
     * during those steps run before the test goes on.
     */
    private ActivityController<UpcomingActivitiesActivity> startFeed() {
        app = RuntimeEnvironment.getApplication();
        ActivityController<UpcomingActivitiesActivity> feed = Robolectric.buildActivity(UpcomingActivitiesActivity.class,
                new Intent(app, UpcomingActivitiesActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return feed;
    }

    /**
     * Searches the string form of the whole request list, so the text can match anywhere in any
     * request, bodies included.
     */
    private boolean sent(String text) {
        return server.requests().toString().contains(text);
    }

    /** The app builds its User-Agent once per process; after a version change it is built afresh. */
    @After
    public void forgetUserAgent() throws Exception {
        // Clears the static field by reflection, so the next request builds the User-Agent from
        // the current version name. The outdated test also calls this mid-test, right after
        // changing the version.
        Field userAgent = ApiClient.class.getDeclaredField("userAgent");
        userAgent.setAccessible(true);
        userAgent.set(null, null);
        // Clearing conversion data keeps a deeplink set by one test from reaching a later sign-in.
        Tapstream.setConversionData(null);
    }

    @Test
    public void outdatedVersionGetsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityController<UpcomingActivitiesActivity> feed = startFeed();
        waitFor(() -> sent("GET /v1/actions"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Lowers the installed version name to 0.9. Dropping the cached User-Agent right after
        // makes the next requests report it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        forgetUserAgent();
        feed.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed.resume();
        // The dialog appears only after the feed is resumed with the lowered version.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("We have to update Vint", shadowOf(dialog).getMessage().toString());

        // The neutral button is the one that opens the store link.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(feed.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://vint.example/update"), store.getData());

        // once the feed is gone, the next outdated answer opens no dialog on it
        feed.pause().stop().destroy();
        launch(InboxActivity.class, new Intent());
        waitFor(() -> "Unable to load messages".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Puts the version name back to 1.0 for the tests that follow.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    }

    @Test
    public void contactScreenOpensOnceAfterThreeViewedActivitiesAndFromTheFeedBanner() {
        RuntimeEnvironment.getApplication();
        signIn("contact@example.com");
        ActivityController<UpcomingActivitiesActivity> feed = startFeed();
        StickyListHeadersListView list = (StickyListHeadersListView) feed.get().findViewById(R.id.listView_upcoming_activities);
        // Needs at least three rows to click and the call_from_fc flag to be loaded before
        // counting viewed activities.
        waitFor(() -> list.getAdapter().getCount() > 2 && Feature.hasFeature("call_from_fc"));

        // Each pass checks that nothing has been started yet, opens one row, follows its screen
        // and pauses and resumes the feed. After the third pass the next started screen is the
        // contact screen.
        for (int row = 0; row < 3; row++) {
            assertNull(shadowOf(feed.get()).getNextStartedActivity());
            list.getWrappedList().performItemClick(null, row, 0);
            follow(feed.get());
            feed.pause().resume();
        }
        ContactActivity contact = (ContactActivity) follow(feed.get());
        contact.findViewById(R.id.send_button).performClick();
        waitFor(() -> "Unable to send".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Sending with an empty number shows the error text in a dialog and leaves the contact
        // screen open.
        assertEquals("phone number can't be blank\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(contact.isFinishing());
        ((EditText) contact.findViewById(R.id.phone_number)).setText("+46 70 123 45 67");
        contact.findViewById(R.id.send_button).performClick();
        // The request body must be exactly this JSON, holding the number as typed, spaces
        // included.
        waitFor(() -> sent("{\"contact_request\":{\"phone_number\":\"+46 70 123 45 67\"}}"));
        waitFor(contact::isFinishing);

        UpcomingActivitiesActivity again = startFeed().get();
        StickyListHeadersListView banner = (StickyListHeadersListView) again.findViewById(R.id.listView_upcoming_activities);
        // Row 5 of a fresh feed is the banner that leads to the contact screen. The count check
        // keeps getView(5) in range.
        waitFor(() -> banner.getAdapter().getCount() > 5
                && texts(banner.getAdapter().getView(5, null, banner)).contains("Not sure what to book? Tap to get in touch"));
        assertNull(shadowOf(again).getNextStartedActivity());
        banner.getWrappedList().performItemClick(null, 5, 0);
        assertEquals(ContactActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mixpanelKnowsTheUserAndTapstreamLinkGoesWithTheNextSignInOnly() {
        // The first start captures this deeplink. The second start, with another deeplink, does
        // not replace it. So the first sign-in sends activity_types/2 and the second sends no
        // referral_url at all.
        Tapstream.setConversionData("{\"hits\":[{\"custom_parameters\":{\"__deeplink\":\"vint://activity_types/2\"}}]}");
        startFeed();
        Tapstream.setConversionData("{\"hits\":[{\"custom_parameters\":{\"__deeplink\":\"vint://activity_types/5\"}}]}");
        startFeed();
        signIn("anna@example.com");
        assertTrue(waitForRequest("POST /v1/sessions").contains("\"referral_url\":\"vint://activity_types/2\""));
        signIn("anna@example.com");
        assertFalse(waitForRequest("POST /v1/sessions").contains("referral_url"));

        startFeed();
        // After sign-in and a new feed start, both the event identity and the people identity are
        // the user id 1.
        assertEquals("1", MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getDistinctId());
        assertEquals("1", MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getPeople().getDistinctId());
    }

    @Test
    public void appClosedIsTrackedOnceTheAppStaysInTheBackgroundForTwoSeconds() {
        ActivityController<UpcomingActivitiesActivity> feed = startFeed();
        // One second in the background followed by a resume must not count as closing. Only the
        // later two-second pause sends App closed.
        feed.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        feed.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String closed = waitForRequest("POST /v1/events\n{\"event\":{\"name\":\"App closed\"");
        // The event body carries two session-length properties, each in seconds or minutes with an
        // integer value.
        assertTrue(closed, closed.matches("(?s).*\"Session length in (seconds|minutes)\":\\d+.*\"Session length in (seconds|minutes)\":\\d+.*"));
        // Splitting on the phrase gives one more piece than it has occurrences, so length minus 1
        // counts the events, and it must be exactly one.
        assertEquals(1, server.requests().toString().split("App closed").length - 1);
    }
}
