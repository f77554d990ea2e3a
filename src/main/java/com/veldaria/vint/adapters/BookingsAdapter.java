/*
 * Feeds a sticky-header list of bookings, optionally led by a profile header row. When showHeader
 * is true, position 0 is the ProfileHeaderView and each later position p maps to bookings[p - 1].
 * getHeaderId and getHeaderView group the remaining rows by calendar day, except that incoming
 * booking requests for the user share one "Booking requests" header. The context field is captured
 * in getView and reused by getHeaderView for position 0.
 */
package com.veldaria.vint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Bookable;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.DateFormatter;
import com.veldaria.vint.views.BookableView;
import com.veldaria.vint.views.ProfileHeaderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BookingsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<Bookable> bookings;
    private Context context;
    boolean showHeader;
    User user;
    Boolean isMe;

    public BookingsAdapter(ArrayList<Bookable> bookings, User user, Boolean isMe, boolean showHeader) {
        this.bookings = bookings;
        this.user = user;
        this.isMe = isMe;
        this.showHeader = showHeader;
    }

    /**
     * Does not call notifyDataSetChanged itself, so the list redraws only when told to.
     */
    public void setBookings(List<Bookable> bookings) {
        this.bookings = bookings;
    }

    @Override
    public int getCount() {
        // isMe is unboxed here and must not be null. With 5 bookings and a header this gives 6.
        // When isMe is false the count is 1, which is the header row alone if showHeader is set.
        if (isMe) {
            return bookings.size() + (showHeader ? 1 : 0);
        }
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return getBooking(position);
    }

    public Bookable getBooking(int position) {
        // With showHeader true, position 3 reads index 2.
        return bookings.get(position - (showHeader ? 1 : 0));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        context = parent.getContext();

        if (position == 0 && showHeader) {
            // A reused header view is not rebound, since the user is fixed for this adapter.
            if (!(convertView instanceof ProfileHeaderView)) {
                row = new ProfileHeaderView(context, R.layout.profile_header_view, user);
            }
        } else {
            Bookable item = getBooking(position);

            if (!(convertView instanceof BookableView)) {
                // A new view is built with the item, while a recycled one is reloaded with it.
                row = new BookableView(context, R.layout.booking_row, item);
            } else {
                ((BookableView) row).loadBookable(item);
            }
        }

        return row;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View headerView;

        if (position == 0 && showHeader) {
            // An empty Space serves as the sticky header above the profile row, so no title
            // appears there.
            headerView = new Space(context);
        }
        else {
            headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_header, parent, false);
            Bookable item = getBooking(position);

            String title;
            // If the booking is an incoming request for this user, set title to
            // "Booking requests"
            if (user != null && (item instanceof BookingRequest) && ((BookingRequest) item).incomingFor(user)) {
                title = "Booking requests";
            }
            else {
                title = DateFormatter.calendarDate.format(item.getStartTime());
            }
            ((TextView) headerView.findViewById(R.id.upcoming_header_title)).setText(title);
        }

        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        long id;
        if (position == 0 && showHeader) {
            id = 0;
        }
        else {
            Bookable item = getBooking(position);
            if (user != null && (item instanceof BookingRequest) && ((BookingRequest)item).incomingFor(user)) {
                id = 1;
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(item.getStartTime());
                // MONTH is zero-based. Year Y, month index M and day D give Y*10000 + M*100 + D,
                // which is unique per day because M and D are both below 100. For real years this
                // never equals the ids 0 and 1 used above.
                id = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            }
        }

        return id;
    }
}
