/*
 * Exercises the booking screens against the test server's fixed users. The tests cover the
 * profile's day-grouped and past bookings, a late cancellation, accepting and rejecting requests
 * as an instructor, contact options for a workout starting now, the booking actions, and
 * rescheduling across zones. The helpers lay out the sticky list to read its rows as text, tap a
 * row by its text and follow the BookingActivity it starts. They also read the server's JSON
 * directly to check what was stored.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldaria.vint.activities.BookingActivity;
import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.PickTimesActivity;
import com.veldaria.vint.activities.ProfileActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.User;

import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class BookingsTest extends VintTestCase {

    @Before
    public void marketTimeZone() {
        // Formatted times in the assertions depend on the default zone, so each test starts from
        // the same one; the rescheduling test changes it partway through.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
    }

    private static ListView list(android.app.Activity profile) {
        // The sticky list wraps a plain ListView whose children are WrapperViews, each holding an
        // optional header and the item.
        return ((StickyListHeadersListView) profile.findViewById(R.id.listView_bookings)).getWrappedList();
    }

    /** Lays the profile's list out and gives each shown row as "[header] | [row texts]". */
    private static List<String> rows(android.app.Activity profile) {
        ListView list = list(profile);
        // An exact 480 by 8000 size is tall enough for every row to become a child; a shorter list
        // would create only the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            WrapperView w = row instanceof WrapperView ? (WrapperView) row : null;
            // Children that are not WrapperViews give their texts alone, and WrapperViews without
            // a header leave out the prefix.
            rows.add(w == null ? texts(row).toString() : (w.hasHeader() ? texts(w.getHeader()) + " | " : "") + texts(w.getItem()));
        }
        return rows;
    }

    private ProfileActivity profile(String email) {
        RuntimeEnvironment.getApplication();
        signIn(email);
        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        // The bookings fill the list asynchronously, so the wait lasts until it holds more than
        // two entries.
        waitFor(() -> list(profile).getCount() > 2);
        return profile;
    }

    /** Taps the profile's row that shows this text and opens the booking details it started. */
    private BookingActivity details(ProfileActivity profile, String rowText) {
        List<String> rows = rows(profile);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(rowText)) {
                ((WrapperView) list(profile).getChildAt(i)).getItem().findViewById(R.id.rl).performClick();
                return (BookingActivity) follow(profile);
            }
        }
        // Lists the rows that were found, to show what was there instead.
        throw new AssertionError(rowText + " not in " + rows);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void tapYes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the button posted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String api(String path) throws Exception {
        // The \A delimiter makes next return the whole response body; the app is bypassed and the
        // server is asked directly.
        return new Scanner(new URL("http://127.0.0.1:3000" + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void profileListsBookingsAndRequestsUnderDayHeadersAndPastBookingsBehindTheirButton() {
        ProfileActivity profile = profile("anna@example.com");
        List<String> rows = rows(profile);
        // Row 0 is not checked; rows 1 to 4 are bookings and requests, and the last row is the
        // past bookings entry.
        assertEquals(rows.toString(), 6, rows.size());
        // A header made of a three-letter weekday, a three-letter month and a two-digit day, then
        // the separator.
        String day = "\\[\\w{3}, \\w{3} \\d{2}\\] \\| ";
        assertTrue(rows.get(1).matches(day + "\\[Morning Yoga Flow, \\d\\d:\\d\\d [AP]M, 7/8 spots left\\]"));
        assertTrue(rows.get(2).matches(day + "\\[Power Yoga, 10:00 AM, Request sent. Awaiting reply!\\]"));
        assertTrue(rows.get(3).matches(day + "\\[Power Yoga, 12:00 PM, 8/10 spots left\\]"));
        assertTrue(rows.get(4).matches(day + "\\[Tailored workout: Running, Strength, 06:00 PM, Awaiting bookings details\\]"));
        // This row has no header prefix.
        assertEquals("[Past bookings]", rows.get(5));

        // Past bookings replace the list and show two rows.
        profile.findViewById(R.id.past_bookings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = rows(profile);
        assertEquals(rows.toString(), 2, rows.size());
        // Only the spot count is left open here.
        assertTrue(rows.get(0).matches(day + "\\[Morning Yoga Flow, 07:00 AM, \\d+/8 spots left\\]"));
        assertTrue(rows.get(1).matches(day + "\\[Sunset Run Club, 07:30 PM, \\d+/12 spots left\\]"));
        // Back pops the fragment, as the platform's Activity.onBackPressed does (Robolectric's only finishes).
        assertTrue(profile.getFragmentManager().popBackStackImmediate());
        // After the pop, the same six rows are back.
        assertEquals(6, rows(profile).size());
    }

    @Test
    public void profileRecreatedAfterVisitingPastBookingsStillShowsCurrentBookingsOnce() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        // Uses a controller rather than launch so the activity can be recreated below.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup();
        waitFor(() -> list(controller.get()).getCount() > 2);
        List<String> shown = rows(controller.get());
        controller.get().findViewById(R.id.past_bookings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getFragmentManager().popBackStackImmediate());

        // as on a rotation: the restored profile list keeps its own arguments
        controller.recreate();
        waitFor(() -> list(controller.get()).getCount() > 2);
        // The rows match those before the visit, and the container holds a single child rather
        // than a second list.
        assertEquals(shown, rows(controller.get()));
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.profile_container)).getChildCount());
    }

    @Test
    public void lateCancellationIsRefusedByTheServerAndForcedOnRetry() throws Exception {
        // The 7/8 row is the first booking.
        BookingActivity booking = details(profile("anna@example.com"), "7/8 spots left");
        booking.findViewById(R.id.cancel_booking).performClick();
        assertEquals("Are you sure you want to cancel this session?", shadowOf(dialog()).getMessage().toString());
        AlertDialog confirm = dialog();
        tapYes();
        // The server's refusal brings up a second dialog, so the wait is for any dialog other than
        // the confirmation.
        waitFor(() -> dialog() != confirm);
        assertEquals("This workout starts in less than 24 hours and will not be refunded. Cancel anyway?", shadowOf(dialog()).getMessage().toString());
        // The screen stays open while the warning asks again.
        assertFalse(booking.isFinishing());
        tapYes();
        waitFor(booking::isFinishing);
        // The retry repeats the delete with force=true, and the booking for activity 3 is then
        // gone from the user's list on the server.
        assertTrue(server.requests().toString().contains("DELETE /v1/users/me/bookings/3?force=true"));
        assertFalse(api("/v1/users/me/bookings?auth_token=token-anna").contains("/activities/3\""));
    }

    @Test
    public void instructorAcceptsOneRequestAndRejectsAnotherWithAMessage() throws Exception {
        ProfileActivity profile = profile("erik@example.com");
        List<String> rows = rows(profile);
        // This instructor's profile leads with booking requests under their own header; the second
        // request follows under the same header.
        assertEquals("[Booking requests] | [Kettlebell Strength, 07:00 AM, Pending booking request]", rows.get(1));
        assertEquals("[Private Strength Coaching, 03:00 PM, Pending booking request]", rows.get(2));

        BookingActivity request = details(profile, "Kettlebell Strength, 07:00 AM");
        request.findViewById(R.id.accept_request).performClick();
        waitFor(request::isFinishing);
        // Accepting books the requester, so that activity type's listing now shows one booked
        // user.
        assertTrue(api("/v1/activities?activity_type_id=3").contains("\"booked_users\":1,"));

        request = details(profile, "Private Strength Coaching");
        request.findViewById(R.id.reject_request).performClick();
        // The reject dialog's view is the message field.
        EditText message = (EditText) shadowOf(dialog()).getView();
        message.setText("Sorry, ful");
        // With the ten-character text the positive button stays disabled; eleven characters enable
        // it.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        message.setText("Sorry, full");
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        tapYes();
        waitFor(request::isFinishing);
        assertEquals("Booking request rejected", ShadowToast.getTextOfLatestToast());
        // No requests remain, and the rejection text reaches a conversation on the server.
        assertEquals("{\"booking_requests\":[]}", api("/v1/booking_requests?auth_token=token-erik"));
        assertTrue(api("/v2/conversations?auth_token=token-carl").contains("Sorry, full"));
    }

    @Test
    public void workoutStartingNowOffersToCallOrMessageTheInstructor() {
        RuntimeEnvironment.getApplication();
        signIn("carl@example.com");
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent());
        // A one-element array lets the lambda store each started intent.
        Intent[] next = new Intent[1];
        do {
            // Earlier started activities are taken and skipped until one opens BookingActivity.
            waitFor(() -> (next[0] = shadowOf(upcoming).getNextStartedActivity()) != null);
        } while (!next[0].getComponent().getClassName().equals(BookingActivity.class.getName()));
        BookingActivity booking = launch(BookingActivity.class, next[0]);

        booking.findViewById(R.id.contact_instructor).performClick();
        // Item 0 is the call option: a call intent to the instructor's number.
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> (next[0] = shadowOf(booking).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, next[0].getAction());
        assertEquals("tel:+46701000011", next[0].getDataString());

        booking.findViewById(R.id.contact_instructor).performClick();
        // Item 1 opens a conversation whose first user is the instructor.
        shadowOf(dialog()).clickOnItem(1);
        Intent conversation = shadowOf(booking).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("Kim", ((User[]) conversation.getSerializableExtra("users"))[0].getFirstName());
    }

    @Test
    public void bookingOffersToMessageParticipantsInviteFriendsAndBookAgain() {
        // The 8/10 row is the noon Power Yoga booking.
        BookingActivity booking = details(profile("anna@example.com"), "8/10 spots left");
        booking.findViewById(R.id.message_participants).performClick();
        Intent conversation = shadowOf(booking).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2, ((User[]) conversation.getSerializableExtra("users")).length);

        booking.findViewById(R.id.invite_friends).performClick();
        // The share goes through a chooser, whose EXTRA_INTENT holds the share intent with the
        // text.
        Intent share = shadowOf(booking).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("for Power Yoga on "));

        booking.findViewById(R.id.book_again).performClick();
        // Book again starts PickTimesActivity for a result and passes the same activity type, id
        // 4.
        Intent pick = shadowOf(booking).getNextStartedActivityForResult().intent;
        assertEquals(PickTimesActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(4, ((ActivityType) pick.getSerializableExtra("activityType")).getId());
    }

    @Test
    public void instructorReschedulesTheirActivityToAnotherDayAtTheSameTime() throws Exception {
        BookingActivity booking = details(profile("erik@example.com"), "Morning Yoga Flow, 07:00 AM, 8/8");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // a device in another zone than the type's
        booking.findViewById(R.id.reschedule_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker starts at the activity's hour, 7, even though the device zone has changed.
        assertEquals(7, (int) ((TimePicker) dialog().findViewById(R.id.time_picker_cont)).getCurrentHour());
        DatePicker date = (DatePicker) dialog().findViewById(R.id.date_picker_cont);
        // Moves to the next day and keeps the time.
        date.updateDate(date.getYear(), date.getMonth(), date.getDayOfMonth() + 1);
        tapYes();

        waitForRequest("PUT /v1/activities/7");
        // Saving starts a fresh BookingActivity, which is followed here.
        BookingActivity again = (BookingActivity) follow(booking);
        String shown = ((TextView) again.findViewById(R.id.start_time)).getText().toString();
        // The shown start ends with the picked two-digit day and the unchanged 07:00 AM.
        assertTrue(shown, shown.endsWith(String.format("%02d, 07:00 AM", date.getDayOfMonth())));
        Matcher start = Pattern.compile("\"start_time\":\"([^\"]+)\"").matcher(api("/v1/activities/7"));
        start.find();
        // The stored start, read back in the device zone, falls on the picked day at 07:00.
        ZonedDateTime at = OffsetDateTime.parse(start.group(1)).atZoneSameInstant(ZoneId.systemDefault());
        assertEquals(date.getDayOfMonth() + " 07:00", at.getDayOfMonth() + " " + at.toLocalTime());
        // The app left the device zone as the test set it.
        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
    }
}
