/*
 * Carries the outcome of a bookings load: the list and any error. Both are set once in the
 * constructor and then only read. BookingsFragment treats a null list as nothing to show.
 */
package com.veldaria.vint.events;

import com.veldaria.vint.model.Bookable;

import java.util.List;

public class BookingsLoadedEvent {
    private List<Bookable> bookings;
    private Throwable error;

    public Throwable getError() {
        return error;
    }

    public BookingsLoadedEvent(List<Bookable> bookings, Throwable error){
        this.bookings = bookings;
        this.error = error;
    }

    public List<Bookable> getBookings() {
        return bookings;
    }
}
