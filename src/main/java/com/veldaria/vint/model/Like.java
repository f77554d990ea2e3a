/*
 * Holds the user who gave a like, as read from the server.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;

public class Like implements VintModel {
    @Expose
    private User user;

    @Override
    public String getRootName() {
        return "like";
    }

    public User getUser() {
        return user;
    }
}
