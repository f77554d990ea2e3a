/*
 * A chat message mapped by Gson through Expose. Id, author and creation time are read from JSON
 * but never written, so a message built from text alone serializes just its text. The two
 * formatters render createdAt through shared formats from DateFormatter, and equality compares ids
 * only.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message implements VintModel {
    /**
     * serialize = false keeps the field out of outgoing JSON while it is still read from
     * responses.
     */
    @Expose(serialize = false)
    private int id;

    @Expose
    private String text;

    @Expose(serialize = false)
    private User user;

    @Expose(serialize = false)
    private Date createdAt;

    /**
     * For outgoing messages: id stays 0, and user and createdAt stay null until a response fills
     * them.
     */
    public Message(String text) {
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getRootName() {
        return "message";
    }

    /**
     * The shared formats may carry an activity's zone, so the device zone is set before each use.
     */
    public String getTimeFormatted() {
        SimpleDateFormat format = DateFormatter.timeShort;
        format.setTimeZone(TimeZone.getDefault());
        // Needs createdAt, which a message built from text alone does not have.
        return format.format(createdAt);
    }

    public String getDateFormatted() {
        SimpleDateFormat format = DateFormatter.dateShort;
        format.setTimeZone(TimeZone.getDefault());
        return format.format(createdAt);
    }

    @Override
    public boolean equals(Object o) {
        // Two messages not yet saved both have id 0 and so count as equal.
        return (o instanceof Message) && (((Message) o).getId() == id);
    }
}
