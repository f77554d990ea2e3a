/*
 * Request body that carries an activity type id and a start time string; the constructor fills
 * those two and leaves rootName null.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;

public class BreakdownActivity {
    @Expose
    private int activityTypeId;

    @Expose
    private String startTime;

    @Expose
    private String rootName;

    public BreakdownActivity(int activityTypeId, String startTime) {
        this.activityTypeId = activityTypeId;
        this.startTime = startTime;
    }
}
