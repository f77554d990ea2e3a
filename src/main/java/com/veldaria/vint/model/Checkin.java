/*
 * Holds the attendance list for one activity. getCheckin loads it by activity id, callers flip
 * each Attendee's attending flag, and postAttendance sends the list back under the same activity
 * id. The Expose flags decide which fields are read from the server and which are sent to it.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

public class Checkin implements VintModel {

    @Expose
    ArrayList<Attendee> attendees;

    /**
     * Read from the server but never sent; postAttendance uses it only to address the request.
     */
    @Expose(serialize=false)
    int activityId;

    public class Attendee {

        @Expose
        private boolean attending;

        /**
         * user is read but never sent, while userId is sent but never read, so setUserId must be
         * called on each attendee before posting or that attendee goes out as 0.
         */
        @Expose(serialize = false)
        private User user;

        @Expose(deserialize = false)
        private int userId;

        public User getUser() {
            return user;
        }

        public boolean isAttending() {
            return attending;
        }

        public void setAttending(boolean attending) {
            this.attending = attending;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }
    }

    public ArrayList<Attendee> getAttendees() {
        return attendees;
    }

    @Override
    public String getRootName() {
        return "checkin";
    }

    public static void getCheckin(int activityId, ApiCallback<Checkin> callback) {
        ApiClient.getVintApiClient().getCheckin(activityId, new ApiCallbackWrapper<Checkin>(callback));
    }

    /**
     * The callback gets the saved checkin, or the error when the attendance was not saved.
     */
    public void postAttendance(ApiCallback<Checkin> callback) {
        ApiClient.getVintApiClient().updateCheckin(activityId, this, new ApiCallbackWrapper<Checkin>(callback));
    }
}
