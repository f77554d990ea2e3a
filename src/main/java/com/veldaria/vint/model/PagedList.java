package com.veldaria.vint.model;

import java.util.ArrayList;

/**
 * A page of results with the server's cursors around it. A null next cursor means no more pages.
 */
public class PagedList<T> extends ArrayList<T> {
    private String nextCursor;
    private String previousCursor;

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public String getPreviousCursor() {
        return previousCursor;
    }

    public void setPreviousCursor(String previousCursor) {
        this.previousCursor = previousCursor;
    }
}
