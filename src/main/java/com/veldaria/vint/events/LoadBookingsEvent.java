/*
 * Carries no data; BookingsFragment posts it on the bus to request bookings.
 */
package com.veldaria.vint.events;

public class LoadBookingsEvent {

    public LoadBookingsEvent(){
    }
}
