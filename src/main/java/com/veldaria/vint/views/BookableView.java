/*
 * Renders one Bookable as a list row: the constructor inflates the given layout and caches its
 * child views, then loadBookable fills them according to the Bookable's runtime type. Requests
 * show a coloured status line, while bookings and activities show spots left, an indicator colour
 * and booker faces. Tapping the row opens the matching detail screen through VintLinker.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityRequest;
import com.veldaria.vint.model.Bookable;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;

public class BookableView extends RelativeLayout {

    TextView title;
    TextView status;
    TextView spotsLeft;
    TextView time;
    UsersRowView bookers;
    RelativeLayout rowLayout;
    View indicator;
    Context context;

    /**
     * The layout resource must contain every id looked up in initialize, since loadBookable uses
     * those views at once without null checks.
     */
    public BookableView(Context context, int resourceId, final Bookable bookable) {
        super(context);
        this.context = context;
        initialize(context, resourceId);
        loadBookable(bookable);
    }

    public void initialize(Context context, int resourceId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resourceId, this);

        title = (TextView) findViewById(R.id.title);
        status = (TextView) findViewById(R.id.status);
        spotsLeft = (TextView) findViewById(R.id.spots_left);
        bookers = (UsersRowView) findViewById(R.id.bookers);
        rowLayout = (RelativeLayout) findViewById(R.id.rl);
        time = (TextView) findViewById(R.id.time);
        indicator = findViewById(R.id.indicator);
    }

    public void loadBookable(final Bookable bookable) {

        // The runtime type picks the showBookingDetails overload, so each kind of Bookable opens
        // its own detail flow; a Bookable of any other type makes the tap do nothing.
        rowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VintLinker linker = new VintLinker(context);
                if (bookable instanceof Booking) {
                    linker.showBookingDetails((Booking) bookable);
                } else if (bookable instanceof BookingRequest) {
                    linker.showBookingDetails((BookingRequest) bookable);
                } else if (bookable instanceof Activity) {
                    linker.showBookingDetails((Activity) bookable);
                } else if (bookable instanceof ActivityRequest) {
                    linker.showBookingDetails((ActivityRequest) bookable);
                }
            }
        });

        title.setText(bookable.getActivityType().getTitle());
        time.setText(bookable.getTimeFormattedShort());

        if (bookable instanceof ActivityRequest) {
            status.setText("Awaiting bookings details");
            status.setTextColor(context.getResources().getColor(R.color.vintYellow));
            status.setBackgroundResource(R.color.vintLightYellow);
            indicator.setBackgroundResource(R.color.vintLightYellow);

            // A request has no spot count or bookers yet, so both rows are removed from the
            // layout.
            spotsLeft.setVisibility(View.GONE);
            bookers.setVisibility(View.GONE);
        } else if (bookable instanceof BookingRequest) {
            // With no signed-in user, or for a request the user sent, the row falls through to the
            // yellow "awaiting reply" state; only an incoming request gets the pink state.
            User currentUser = User.getMe();
            if (currentUser != null && ((BookingRequest) bookable).incomingFor(currentUser)) {
                status.setText("Pending booking request");
                status.setTextColor(context.getResources().getColor(R.color.vintPink));
                status.setBackgroundResource(R.color.vintLightPink);
                indicator.setBackgroundResource(R.color.vintLightPink);
            } else {
                status.setText("Request sent. Awaiting reply!");
                status.setTextColor(context.getResources().getColor(R.color.vintYellow));
                status.setBackgroundResource(R.color.vintLightYellow);
                indicator.setBackgroundResource(R.color.vintLightYellow);
            }

            status.setVisibility(View.VISIBLE);
            spotsLeft.setVisibility(View.GONE);
            bookers.setVisibility(View.GONE);
        } else {
            // Anything reaching this branch is treated as a Booking or an Activity; any other
            // Bookable type would fail the cast to Activity below.
            status.setVisibility(View.GONE);
            Activity activity;
            // A Booking takes its details from its own Activity and is always marked green, while
            // a bare Activity is blue once anyone has booked it and gray otherwise, so
            // getBookedUsers() of 0 gives gray.
            if (bookable instanceof Booking) {
                activity = ((Booking) bookable).getActivity();
                indicator.setBackgroundResource(R.color.vintLightGreen);
            } else {
                activity = (Activity) bookable;
                if (activity.getBookedUsers() > 0) {
                    indicator.setBackgroundResource(R.color.vintLightBlue);
                } else {
                    indicator.setBackgroundResource(R.color.lightGrayColor);
                }
            }

            spotsLeft.setText(activity.getSpotsFormatted());
            spotsLeft.setVisibility(View.VISIBLE);

            ArrayList<User> bookerFaces = activity.getBookers();
            // An empty booker list hides the faces row instead of leaving a blank strip.
            if (bookerFaces.size() > 0) {
                bookers.setVisibility(View.VISIBLE);
                bookers.setUsers(bookerFaces, R.id.fragment_bookings);
            } else {
                bookers.setVisibility(View.GONE);
            }
        }
    }
}
