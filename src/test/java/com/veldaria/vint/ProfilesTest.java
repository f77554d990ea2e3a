/*
 * Robolectric tests of profiles: reaching a profile from an activity's bookers strip, which
 * profiles offer a contact button, and an instructor adding an activity of a private type from
 * their own profile. find searches the view tree for a view of a given class. header waits for a
 * ProfileHeaderView and returns it. profileOf loads a user with User.getById and opens that user's
 * profile. Two tests change the default time zone, and restoreZone puts back the zone captured
 * when the test instance was made, so later tests are unaffected.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.ProfileActivity;
import com.veldaria.vint.activities.UserListActivity;
import com.veldaria.vint.model.User;
import com.veldaria.vint.views.ProfileHeaderView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfilesTest extends VintTestCase {

    /**
     * JUnit creates a new instance for each test method, so this holds the zone in force before
     * that test changed anything.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Depth-first and pre-order: it returns the view itself if it matches, otherwise the first
     * match among the children in child order, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ProfileHeaderView header(ProfileActivity profile) {
        // The search runs once inside the wait condition and again to return the view, since the
        // lambda cannot hand its result out.
        waitFor(() -> find(profile.getWindow().getDecorView(), ProfileHeaderView.class) != null);
        return find(profile.getWindow().getDecorView(), ProfileHeaderView.class);
    }

    private ProfileActivity profileOf(int id) {
        // A one-element array lets the callback store the user, because a local captured by a
        // lambda must be effectively final. The error argument is not read, so only a non-null
        // result ends the wait.
        User[] user = new User[1];
        User.getById(id, (result, error) -> user[0] = result);
        waitFor(() -> user[0] != null);
        return launch(ProfileActivity.class, new Intent().putExtra("user", user[0]));
    }

    @Test
    public void bookersStripOpensTheUsersAndAProfileWithContact() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityDetailsActivity details = launch(ActivityDetailsActivity.class, new Intent().putExtra("activityId", 1));
        View strip = details.findViewById(R.id.bookers_img);
        // Clicking before both booker images exist could open a shorter list; the list below is
        // expected to hold the same two users.
        waitFor(() -> ((ViewGroup) strip).getChildCount() == 2);
        strip.performClick();
        UserListActivity users = (UserListActivity) follow(details);
        assertEquals("Booked users", users.getSupportActionBar().getTitle());
        ListView list = (ListView) users.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Bo Ek"), texts(list.getAdapter().getView(0, null, list)));

        // Row 0 is "Bo Ek"; his header's button is expected to name only the first name, "Contact
        // Bo".
        list.performItemClick(null, 0, 0);
        ProfileHeaderView header = header((ProfileActivity) follow(users));
        assertTrue(texts(header).contains("Bo Ek"));
        waitFor(() -> header.findViewById(R.id.contact_user).getVisibility() == View.VISIBLE);
        assertEquals("Contact Bo", ((TextView) header.findViewById(R.id.contact_user)).getText().toString());
    }

    @Test
    public void contactIsOfferedToInstructorsButNotToOtherStrangers() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ProfileHeaderView frida = header(profileOf(9));
        // One of the two requests for user 9 is profileOf's own getById, so a count of two means
        // the opened screen made one more request of its own.
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /v1/users/9?")).count() == 2);
        ProfileHeaderView coach = header(profileOf(11));
        waitFor(() -> coach.findViewById(R.id.contact_user).getVisibility() == View.VISIBLE);
        assertEquals("Contact Kim", ((TextView) coach.findViewById(R.id.contact_user)).getText().toString());
        // by now Frida's answer came back too
        assertEquals(View.GONE, frida.findViewById(R.id.contact_user).getVisibility());
    }

    /** Signs in as Erik and, from his own profile, adds his private coaching tomorrow at 07:30. */
    private ProfileActivity addPrivateCoaching() {
        RuntimeEnvironment.getApplication();
        signIn("erik@example.com");
        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        ProfileHeaderView header = header(profile);
        View add = header.findViewById(R.id.add_activity);
        // The add button starts hidden and is waited for before the click, so the click lands on a
        // shown button.
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();

        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // The label is checked before clickOnItem(2), so a reordered list fails here instead of
        // silently adding another type.
        assertEquals("Private Strength Coaching (private)", types.getListView().getAdapter().getItem(2));
        shadowOf(types).clickOnItem(2);
        // The time picker comes up as a DialogFragment tagged "timePicker", and may not exist
        // right after the click.
        waitFor(() -> profile.getFragmentManager().findFragmentByTag("timePicker") != null);
        DialogFragment picker = (DialogFragment) profile.getFragmentManager().findFragmentByTag("timePicker");
        TimePicker time = (TimePicker) picker.getDialog().findViewById(R.id.time_picker_cont);
        // These calls set 07:30; the date is left as the picker started it, which the test below
        // relies on.
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return profile;
    }

    @Test
    public void instructorAddsAnActivityFromOwnProfile() {
        // Set before the flow begins, so the picker's starting day is computed in Stockholm time
        // like the expected string below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        ProfileActivity profile = addPrivateCoaching();

        // the picker starts tomorrow at the next full hour, so after 23:00 on the day after
        String tomorrow = LocalDateTime.now(ZoneId.of("Europe/Stockholm")).plusDays(1).plusHours(1).toLocalDate() + "T07:30";
        String created = waitForRequest("POST /v1/activities");
        // Type 5 is the private coaching picked at index 2; the start time is sent as a local date
        // and time with no offset. The whole body is the failure message.
        assertTrue(created, created.contains("\"activity_type_id\":5") && created.contains("\"start_time\":\"" + tomorrow + "\""));
        waitFor(() -> "activity created!".equals(ShadowToast.getTextOfLatestToast()));
        // A successful creation is expected to close the profile screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void addingAnActivityOfAnotherZoneLeavesTheDeviceZone() {
        // Starts from New York time and checks that, after an activity is created, the default
        // zone is still New York, so the flow must not leave its own zone set for the whole
        // process.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        addPrivateCoaching();
        waitFor(() -> "activity created!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("America/New_York", TimeZone.getDefault().getID());
    }
}
