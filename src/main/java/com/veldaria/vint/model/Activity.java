/*
 * Models a scheduled session of an activity type, with its time, capacity, bookers and web link,
 * plus static calls that fetch sessions by id, by type or by instructor. Times are formatted and
 * compared in the time zone of the linked ActivityType, so activityType must be set before any
 * time method is used. Instances are either filled by Gson from exposed fields or built from a
 * start time and a type for create. The same object also carries local selection and compact flags
 * for the UI.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class Activity implements VintModel, Bookable {
    @Expose
    private int id;
    @Expose
    public Date startTime;
    @Expose
    private Date endTime;
    @Expose
    private int maxUsers;
    @Expose
    private int bookedUsers;
    @Expose
    private String webUrl;
    @Expose
    private boolean isBookable;
    private boolean isCompact;
    @Expose
    private ArrayList<User> bookers = new ArrayList<>();
    @Expose
    private ActivityType activityType;
    private boolean isSelected;

    public Activity(Date startTime, ActivityType activityType) {
        this.startTime = startTime;
        this.activityType = activityType;
    }

    public static void getById(int id, ApiCallback<Activity> callback) {
        ApiClient.getVintApiClient().getActivity(id, new ApiCallbackWrapper<>(callback));
    }

    public static void getByActivityTypeId(int id, ApiCallback<ArrayList<Activity>> callback) {
        ApiClient.getVintApiClient().getActivitiesFromType(id, new ApiCallbackWrapper<>(callback));
    }

    public static void getByInstructor(int id, ApiCallback<ArrayList<Activity>> callback) {
        ApiClient.getVintApiClient().getActivitiesByInstructorId(id, true, new ApiCallbackWrapper<>(callback));
    }

    public int getId() {
        return id;
    }

    /**
     * Returns midnight of the start day in the activity's time zone, not the exact start. The raw
     * time is still available in the public startTime field.
     */
    @Override
    public Date getStartTime() {
        return getCalendarForDate(startTime).getTime();
    }

    public int getMaxUsers() {
        return maxUsers;
    }
    public int getBookedUsers() {
        return bookedUsers;
    }
    public String getWebUrl() {
        return webUrl;
    }
    public boolean getIsBookable() {
        return isBookable;
    }
    @Override
    public ActivityType getActivityType() {
        return activityType;
    }
    public ArrayList<User> getBookers() {
        return bookers;
    }

    @Override
    public String toString() {
        return webUrl;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isCompact() {
        return isCompact;
    }

    public void setCompact(boolean isCompact) {
        this.isCompact = isCompact;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * forceDelete is not used. The callback gets true on success, or false together with the
     * error.
     */
    @Override
    public void cancel(boolean forceDelete, final ApiCallback<Boolean> callback) {
        ApiClient.getVintApiClient().cancelActivity(id, new Callback<Activity>() {

            @Override
            public void success(Activity activity, Response response) {
                callback.complete(true, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(false, error);
            }
        });
    }

    /**
     * Compares the end time with the current moment, so endTime must be set. A session that has
     * started but not yet ended counts as current.
     */
    @Override
    public boolean isCurrent() {
        return endTime.after(new Date());
    }

    public void reschedule(ApiCallback<Activity> callback) {
        ApiClient.getVintApiClient().rescheduleActivity(id, this, new ApiCallbackWrapper<>(callback));
    }

    /**
     * Posts a body of the form {"activity": {"activity_type_id": id, "start_time": short-formatted
     * start}}. The server's reply is passed on through the wrapped callback.
     */
    public void create(ApiCallback<Activity> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("activity_type_id", activityType.getId());
        params.put("start_time", getStartTimeFormattedShort());

        HashMap<String, Object> activity = new HashMap<>();
        activity.put("activity", params);

        ApiClient.getVintApiClient().createActivity(activity, new ApiCallbackWrapper<>(callback));
    }

    @Override
    public String getRootName() {
        return "activity";
    }

    public String getStartTimeFormatted() {
        // The shared DateFormatter instance is given the activity's time zone before it formats
        // the start time.
        SimpleDateFormat startFormat = DateFormatter.dateFormat;
        startFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        return startFormat.format(startTime);
    }

    @Override
    public String getTimeFormatted() {
        return getStartTimeFormatted();
    }

    @Override
    public String getTimeFormattedShort() {
        SimpleDateFormat startFormat = DateFormatter.timeShort;
        startFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        return startFormat.format(startTime);
    }

    public String getStartTimeFormattedShort() {
        SimpleDateFormat startFormat = DateFormatter.dateFormatShort;
        startFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        return startFormat.format(startTime);
    }

    /**
     * Counts whole-day steps from the current moment until it reaches midnight of the start day.
     * Take now as Monday 10:00 and a session on Wednesday at 18:00: the target is Wednesday 00:00,
     * Tuesday 10:00 is still before it, Wednesday 10:00 is not, so the result is 2. A session
     * later today, or one in the past, gives 0.
     */
    public int daysUntilSession() {
        Calendar sDate = Calendar.getInstance(TimeZone.getTimeZone(activityType.getTimeZone()));
        Calendar eDate = getCalendarForDate(startTime);

        int daysBetween = 0;

        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }

        return daysBetween;
    }

    public String getDaysUntilSessionFormatted() {
        String s;

        int days = daysUntilSession();

        // Counts of 0 and 1 become words. Any other count shows the weekday, month and day of the
        // start in the activity's time zone.
        if (days == 0) {
            s = "Today";
        } else if (days == 1) {
            s = "Tomorrow";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
            s = dateFormat.format(startTime);
        }

        return s;
    }

    public boolean isFullyBooked() {
        return bookedUsers == maxUsers;
    }

    public String getSpotsFormatted() {
        // With maxUsers 10 and bookedUsers 7 this yields "3/10 spots left"; equal counts give
        // "Sold out".
        return isFullyBooked() ? "Sold out" : Integer.toString(maxUsers - bookedUsers) + "/" + Integer.toString(maxUsers) + " spots left";
    }

    public String getTitle() {
        return activityType.getTitle();
    }

    public String getSubtitle() {
        return "with " + activityType.getInstructor().getName();
    }

    public boolean hasBookings() {
        return getBookers().size() > 0;
    }

    /**
     * Builds a calendar in the activity's time zone and clears the time of day, so dates built
     * here compare by date only.
     */
    private Calendar getCalendarForDate(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.getActivityType().getTimeZone()));
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }
}
