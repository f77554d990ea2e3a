/*
 * Shows a user's bookings in a sticky-header list, in one of two modes. In normal mode, bookings
 * are requested over the Otto bus and split into current and past. In past mode, a list handed in
 * through the "bookings" argument is shown as is. onResume registers on the bus and calls
 * refreshPage. onBookingsLoaded then splits and sorts the reply, shows the current bookings and
 * adds footers. The past-bookings footer button opens a new instance of this fragment in past
 * mode. The view is built once and reused whenever the view is recreated.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.adapters.BookingsAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.BookingsLoadedEvent;
import com.veldaria.vint.events.DataUpdatedEvent;
import com.veldaria.vint.events.LoadBookingsEvent;
import com.veldaria.vint.model.Bookable;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BookingsFragment extends Fragment{

    BookingsAdapter adapter;
    Boolean isMe;
    StickyListHeadersListView listview;
    User user;

    View view;
    ArrayList<Bookable> currentBookings = new ArrayList<>();
    ArrayList<Bookable> pastBookings = new ArrayList<>();
    boolean showingPastBookings;
    /**
     * Events reach this fragment only between onResume and onPause, so a reply that arrives while
     * paused is not delivered here.
     */
    Bus bus = BusProvider.getInstance();

    public BookingsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VintApplication.trackView("Bookings");
        // Arguments are read only for the first view; later calls reuse both the view and the
        // adapter.
        if(view != null){
            return view;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            isMe = bundle.getBoolean("isMe");
            user = (User) bundle.getSerializable("user");
            ArrayList<Bookable> bookings = (ArrayList<Bookable>) getArguments().getSerializable("bookings");
            // A "bookings" argument switches on past mode: the list replaces pastBookings, and the
            // adapter gets false as its last flag.
            if(bookings != null){
                showingPastBookings = true;
                pastBookings = bookings;
            }
        }

        view = inflater.inflate(R.layout.fragment_bookings, container, false);
        listview = (StickyListHeadersListView) view.findViewById(R.id.listView_bookings);
        // The adapter starts empty and receives data only through setBookings.
        adapter = new BookingsAdapter(new ArrayList<Bookable>(), user, isMe, !showingPastBookings);
        listview.setAdapter(adapter);

        return view;
    }

    public void loadBookings(){
        bus.post(new LoadBookingsEvent());
    }

    private void refreshPage() {
        // Only a signed-in user's own profile, outside past mode, requests a fresh load. Past mode
        // shows the handed-in list instead. Any other case loads nothing.
        if(ApiClient.isSignedIn() && isMe && !showingPastBookings){
            loadBookings();
        }
        else if(showingPastBookings){
            setBookings(pastBookings);
        }
    }

    @Subscribe
    public void onBookingsLoaded(BookingsLoadedEvent event){
        // Both lists are cleared first, because sortBookings appends to them and repeated loads
        // would otherwise duplicate entries.
        pastBookings.clear();
        currentBookings.clear();
        // DataUpdatedEvent is posted before the result is checked, so listeners are notified after
        // a failed load as well.
        bus.post(new DataUpdatedEvent());

        // A null list adds no footers and leaves the adapter untouched. An empty list skips
        // sorting, but footers are still added.
        if( event.getBookings()!= null){
            if(event.getBookings().size() > 0){
                sortBookings(event.getBookings());
                setBookings(currentBookings);
            }
            setFooterView();
        }
    }

    private void setBookings(ArrayList<Bookable> bookings){
        adapter.setBookings(bookings);
        adapter.notifyDataSetChanged();
    }

    private void setFooterView(){
        // Footers are added only on the first load that reaches this check. Later loads do not
        // change them, so a past-bookings button appears only if that first load had past
        // bookings.
        if(listview.getFooterViewsCount() <= 0){

            // With no current bookings, the bookings_header_view layout is placed below the list
            // as a footer.
            if(currentBookings.size() == 0){
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View headerView = inflater.inflate(R.layout.bookings_header_view, null, false);
                listview.addFooterView(headerView);
            }

            if(pastBookings.size() > 0 ){
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.bookings_footer_view, null, false);
                listview.addFooterView(footerView);
                footerView.findViewById(R.id.past_bookings_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle(getArguments());
                        // A copy of this fragment's arguments, so isMe and user carry over and only
                        // the new fragment starts in past mode, with its own list.
                        bundle.putSerializable("bookings", new ArrayList<>(pastBookings));
                        BookingsFragment bookingsFragment = new BookingsFragment();
                        bookingsFragment.setArguments(bundle);
                        // Because the transaction goes on the back stack, Back returns from the
                        // past list to this one.
                        getFragmentManager().beginTransaction().replace(R.id.profile_container, bookingsFragment).addToBackStack(null).commit();
                    }
                });
            }
        }
    }

    /**
     * Each booking is appended to currentBookings or pastBookings according to isCurrent. The
     * caller must clear both lists beforehand.
     */
    private void sortBookings(List<Bookable> bookings) {
        for(Bookable booking: bookings){
            if(booking.isCurrent()){
                currentBookings.add(booking);
            }
            else{
                pastBookings.add(booking);
            }
        }

        // Current bookings are ordered with booking requests incoming for me first and the rest by
        // ascending start time. For example, an incoming request starting at 18:00 sorts before an
        // ordinary booking at 10:00, while two incoming requests are compared by start time.
        Collections.sort(currentBookings, new Comparator<Bookable>() {
            // The signed-in user is looked up once, when the comparator is created, and reused for
            // every comparison.
            User me = User.getMe();
            @Override
            public int compare(Bookable lhs, Bookable rhs) {
                if(lhs instanceof BookingRequest && ((BookingRequest) lhs).incomingFor(me) && (!(rhs instanceof BookingRequest) || !((BookingRequest) rhs).incomingFor(me))){
                    return -1;
                }
                else if(rhs instanceof BookingRequest && ((BookingRequest) rhs).incomingFor(me) && (!(lhs instanceof BookingRequest) || !((BookingRequest) lhs).incomingFor(me))){
                    return 1;
                }
                return lhs.getStartTime().compareTo(rhs.getStartTime());
            }
        });

        // Past bookings are ordered newest first, by descending start time.
        Collections.sort(pastBookings, new Comparator<Bookable>() {
            public int compare(Bookable lhs, Bookable rhs) {
                return rhs.getStartTime().compareTo(lhs.getStartTime());
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Registration comes before refreshPage, so a reply posted while the load request is being
        // handled can already reach onBookingsLoaded.
        bus.register(this);
        refreshPage();
    }

    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained view is detached from its old parent so onCreateView can return it again.
        if(view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }
}
