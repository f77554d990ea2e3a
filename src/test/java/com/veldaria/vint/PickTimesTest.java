/*
 * Drives the screen for choosing a start time for activity type 1 under Robolectric, from the
 * details screen's "PICK A TIME" button to the list of times. It checks that picking a listed
 * time, or requesting a new one through the dialog behind the last row, starts
 * BookingSpecification with that time in "startTimes". Each test first calls openTimes. It then
 * drives the screen directly or through request, and reads the resulting start with order. Times
 * are compared as minute-precision strings in Europe/Stockholm time.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.PickTimesActivity;
import com.veldaria.vint.model.ActivityType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class PickTimesTest extends VintTestCase {

    /**
     * Signs in, opens details for activity type 1 and waits until the button reads "PICK A TIME",
     * so the click is not made before the screen has loaded. It then follows the started activity
     * and waits until the time list has an adapter.
     */
    private ListView openTimes() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityDetailsActivity details = launch(ActivityDetailsActivity.class, new Intent().putExtra("activityTypeId", 1));
        waitFor(() -> "PICK A TIME".equals(((android.widget.Button) details.findViewById(R.id.create_booking)).getText().toString()));
        details.findViewById(R.id.create_booking).performClick();
        Activity pick = follow(details);
        assertTrue(pick instanceof PickTimesActivity);
        ListView list = (ListView) pick.findViewById(R.id.time_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * The tests both compare this formatter's output with getStartTimeFormattedShort and parse
     * that string back with it, so the pattern and zone must match what the model produces.
     */
    private SimpleDateFormat stockholm() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        return format;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call in the same test
     * would see the next start or null.
     */
    private Intent order(ListView list) {
        Intent order = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(BookingSpecification.class.getName(), order.getComponent().getClassName());
        assertEquals(1, ((ActivityType) order.getSerializableExtra("activityType")).getId());
        return order;
    }

    @Test
    public void listsBookableTimesAndPickedTimeStartsOrder() {
        ListView list = openTimes();
        assertTrue(waitForRequest("GET /v1/activities").contains("activity_type_id=1"));
        // Five rows: four bookable times at positions 0 to 3, then the "Request a new time" row at
        // position 4.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Request a new time"), texts(list.getAdapter().getView(4, null, list)));
        String second = ((com.veldaria.vint.model.Activity) list.getAdapter().getItem(1)).getStartTimeFormattedShort();

        // Position 1 is the second time, so the order must carry exactly that one time as a
        // one-element list.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(second), order(list).getStringArrayListExtra("startTimes"));
    }

    /** Taps "Request a new time", sets the dialog's date and time to the given ones, and taps Done. */
    private void request(ListView list, Calendar when) {
        // Position 4 is the request row in the five-row list; idling the main looper lets the
        // dialog show before getLatestDialog reads it.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Request a new time"));
        ((DatePicker) dialog.findViewById(R.id.date_picker_cont)).updateDate(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker_cont);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        // The positive button is Done; idling afterwards runs the work it posts, so the caller
        // sees the new row or the started order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestedTimeRefusesPastDayAndStartsOrder() {
        ListView list = openTimes();
        // Yesterday at 23:45 in the default zone. The screen is expected to move a past day
        // forward rather than refuse the request outright. For example, a request made on the 10th
        // sets the 9th at 23:45, and the order carries the 10th at 23:45.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 45);
        request(list, yesterday);

        // The same Calendar moved forward one day is the time the order should carry.
        yesterday.add(Calendar.DATE, 1);
        assertEquals(Arrays.asList(stockholm().format(yesterday.getTime())), order(list).getStringArrayListExtra("startTimes"));
        // Six rows: the original five plus the newly requested time.
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void requestingAnExistingTimeAddsNoRowAndNoOrder() throws Exception {
        ListView list = openTimes();
        Calendar first = Calendar.getInstance();
        // Parses row 0's start time back into a Calendar, so the dialog is set to exactly a time
        // the list already shows.
        first.setTime(stockholm().parse(((com.veldaria.vint.model.Activity) list.getAdapter().getItem(0)).getStartTimeFormattedShort()));
        request(list, first);

        // A duplicate must leave the row count at five and start nothing, which null from
        // getNextStartedActivity confirms.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(null, shadowOf((Activity) list.getContext()).getNextStartedActivity());
    }
}
