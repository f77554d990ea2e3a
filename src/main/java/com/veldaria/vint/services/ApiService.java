/*
 * Answers a LoadBookingsEvent from the bus by starting three or four list requests at once and
 * merging their results into one list of Bookable items. A shared one-element counter tallies
 * finished requests, whether they failed or not. The callback that brings the counter up to the
 * expected total posts a BookingsLoadedEvent with the merged list and a null error.
 */
package com.veldaria.vint.services;

import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.api.VintApi;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.BookingsLoadedEvent;
import com.veldaria.vint.events.LoadBookingsEvent;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityRequest;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Bookable;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * A service that handles calls to the Vint api
 */
public class ApiService {
    protected VintApi api;
    protected Bus bus;

    public ApiService(){
        api = ApiClient.getVintApiClient();
        bus = BusProvider.getInstance();
    }

    @Subscribe
    public void onLoadBookings(LoadBookingsEvent event){
        final User user = User.getMe();
        // One-element array so the anonymous callbacks can increment a shared count; each
        // completion adds one.
        final int[] results = {0};
        int expectedResults;

        // Instructors also fetch their own activities, so they wait for four responses; everyone
        // else, including no logged-in user, waits for three.
        if(user != null && user.hasRole("instructor")){
            expectedResults = 4;
        }else{
            expectedResults = 3;
        }

        // Effectively final copy, because the anonymous callbacks below read it.
        final int expectedCount = expectedResults;
        final ArrayList<Bookable> bookables = new ArrayList<>();

        Booking.getBookings(new ApiCallback<ArrayList<Booking>>() {
            @Override
            public void complete(ArrayList<Booking> response, Throwable e) {
                results[0]++;
                // A failed request still counts toward the total, so the event goes out with
                // whatever the other requests returned.
                if(e == null){
                    bookables.addAll(response);
                }

                // For example, a non-instructor's three requests can finish in any order, and the
                // third completion posts the event with results[0] at 3.
                if(results[0] >= expectedCount){
                    bus.post(new BookingsLoadedEvent(bookables, null));
                }
            }
        });

        BookingRequest.getBookingRequests(new ApiCallback<ArrayList<BookingRequest>>() {
            @Override
            public void complete(ArrayList<BookingRequest> response, Throwable e) {
                results[0]++;
                if(e == null){
                    bookables.addAll(response);
                }

                if(results[0] >= expectedCount){
                    bus.post(new BookingsLoadedEvent(bookables, null));
                }
            }
        });

        if(expectedResults == 4){
            Activity.getByInstructor(User.getMe().getId(), new ApiCallback<ArrayList<Activity>>() {
                @Override
                public void complete(ArrayList<Activity> response, Throwable e) {
                    results[0]++;
                    if(e == null){
                        bookables.addAll(response);
                    }

                    if(results[0] >= expectedCount){
                        bus.post(new BookingsLoadedEvent(bookables, null));
                    }
                }
            });
        }

        // Without a logged-in user, activity requests are asked for with user id 0.
        ActivityRequest.getActivityRequests(user == null ? 0 : user.getId(), new ApiCallback<ArrayList<ActivityRequest>>() {
            @Override
            public void complete(ArrayList<ActivityRequest> response, Throwable e) {
                results[0]++;
                if(e == null){
                    bookables.addAll(response);
                }

                if(results[0] >= expectedCount){
                    bus.post(new BookingsLoadedEvent(bookables, null));
                }
            }
        });
    }
}
