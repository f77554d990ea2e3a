/*
 * Shows the user's feed of upcoming activity suggestions as a paged, pull-to-refresh list, with an
 * optional map and a filter panel for days, times of day and a map-chosen area. Every reload goes
 * through loadSuggestions, which turns the filter fields into request parameters and refreshes the
 * shared upcomingItems list. The adapter, the map markers and the marker click listener all read
 * that same list. The flags showingFilters and showingMap decide which menu, title and home icon
 * onCreateOptionsMenu builds, so each change to them is followed by invalidateOptionsMenu. On
 * resume the launching intent is handled once, pending takeovers and actions are fetched, and push
 * registration runs in the background.
 */
package com.veldaria.vint.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.adapters.UpcomingAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.api.ApiError;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.AppActivatedEvent;
import com.veldaria.vint.listeners.ActivityMarkerListener;
import com.veldaria.vint.listeners.InfiniteScrollListener;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.Feature;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.State;
import com.veldaria.vint.model.Suggestion;
import com.veldaria.vint.model.Takeover;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.LocationManager;
import com.veldaria.vint.util.VintLinker;
import com.veldaria.vint.views.ActivityMarker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.ConversionListener;
import com.tapstream.sdk.Tapstream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UpcomingActivitiesActivity extends DrawerActivity {

    /**
     * Holds the feed and its paging cursor. A null next cursor means the next load fetches the
     * first page, so every full reload clears the cursor first.
     */
    private PagedList<Suggestion> upcomingItems = new PagedList<Suggestion>();
    private UpcomingAdapter adapter;
    private StickyListHeadersListView listView;

    private TextView message;
    private LinearLayout noSessionsContainer;
    private Button tailorButton;

    private MixpanelAPI mixpanel;
    private Handler handler;
    private Runnable runnable;
    /**
     * Counts Mixpanel notification checks so that checkMixpanelNotifications stops after five.
     */
    private int mixpanelCheckCount = 0;

    private RelativeLayout filters;
    /**
     * While true the filter panel is open and the menu shows filter actions. Any menu item not
     * otherwise matched then clears all filters.
     */
    private boolean showingFilters;

    private boolean showingMap;
    // Set by the one retry after an unauthorized answer, cleared by the next load that succeeds.
    private boolean retriedUnauthorized;
    private SwipeRefreshLayout swipeRefresh;

    private MapFragment mapFragment;

    /**
     * Search radius in meters, sent as max_distance. It is derived from the visible map width and
     * is reset to zero when filters are cleared.
     */
    private float filteredLocationDistance;
    /**
     * Center of the chosen map area. Null means no location filter, and it also lets showMap move
     * the camera to the device location.
     */
    private LatLng filteredLocation;
    /**
     * Day and time tags toggled in the filter panel. They are sent comma-joined and only take
     * effect on the next load.
     */
    private ArrayList<String> filteredDays = new ArrayList<String>();
    private ArrayList<String> filteredTimes = new ArrayList<String>();

    /**
     * Created lazily by RegisterBackground and kept for later registrations.
     */
    GoogleCloudMessaging gcm;
    String registrationId;

    private Bus bus = BusProvider.getInstance();

    /**
     * Map markers currently shown for the feed. addMarkers keeps this list in step with
     * upcomingItems so markers are neither duplicated nor left behind.
     */
    private ArrayList<ActivityMarker> markers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VintApplication.trackView("Upcoming activities");

        setTitle(R.string.title_activity_upcoming_activities);

        User user = User.getMe();
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        if (user != null) {
            mixpanel.identify(Integer.toString(user.getId()));
            mixpanel.getPeople().identify(Integer.toString(user.getId()));
        }
        checkMixpanelNotifications();

        setupTapstream();

        SharedPreferences prefs = VintApplication.getPrefs();
        // The walkthrough shows only for a signed-out user who has never seen it. The flag is
        // written before the walkthrough starts, so a later create skips it; every other launch
        // goes to the signup prompt instead.
        if (!prefs.getBoolean("shown-walkthrough", false) && !ApiClient.isSignedIn()) {

            prefs.edit().putBoolean("shown-walkthrough", true).apply();
            Intent intent = new Intent(this, WalkthroughActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        } else {
            User.promptForSignup(this);
        }

        filters = (RelativeLayout) findViewById(R.id.filter_container);
        message = (TextView) findViewById(R.id.message);
        noSessionsContainer = (LinearLayout) findViewById(R.id.no_sessions_container);
        tailorButton = (Button) findViewById(R.id.tailor_button);

        adapter = new UpcomingAdapter(this, R.layout.activity_row, upcomingItems, getFragmentManager());

        listView = (StickyListHeadersListView) findViewById(R.id.listView_upcoming_activities);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The banner row inserted by addFcBanner carries no activity, so clicking it opens
                // the contact screen instead of activity details.
                if (adapter.getItem(position).getType().equals("call_from_fc_banner")) {

                    showContactView();

                } else {

                    String origin = "Upcoming";
                    if (hasFilters()) origin = "Upcoming (filtered)";
                    new VintLinker(UpcomingActivitiesActivity.this).showActivityDetails(adapter.getItem(position).getActivity(), origin);
                }
            }
        });
        listView.setOnScrollListener(new InfiniteScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // Pull-to-refresh is enabled only when the list is at its very top: the first
                // visible item is index 0 and its top edge is not scrolled above the list.
                // Example: item 0 visible with top at -20 keeps refresh disabled.
                int top = (listView.getListChildCount() == 0) ? 0 : listView.getListChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && top >= 0);
            }

            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                boolean loading = false;
                // Returning false when no cursor remains tells the infinite-scroll listener that
                // no load is running.
                if (upcomingItems.getNextCursor() != null) {
                    loadSuggestions();
                    loading = true;
                }
                return loading;
            }
        });

        // swipeRefresh must be assigned before the loadSuggestions call below, which posts to it.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.list_container);
        swipeRefresh.setColorSchemeResources(R.color.loading_color_1,
                R.color.loading_color_2,
                R.color.loading_color_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cursor makes the reload fetch the first page, so isFirstPage in
                // loadSuggestions is true and the banner is added again.
                upcomingItems.setNextCursor(null);
                listView.smoothScrollToPosition(0);
                loadSuggestions();
            }
        });

        // Load the suggestion feed
        loadSuggestions();

        // Tint the chevron arrow
        Drawable drawable = getResources().getDrawable(R.drawable.ic_chevron_right);
        drawable.setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
        ((ImageView)findViewById(R.id.arrow)).setImageDrawable(drawable);

        setEmptyText();

        // Setup map
        if (checkPlayServices()) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
            MapsInitializer.initialize(this);

        } else {
            findViewById(R.id.map_button).setVisibility(View.GONE);
        }

        // Setup 24 or 12h times
        if (!DateFormat.is24HourFormat(this))
            set12hourTimes();
    }

    private void set12hourTimes() {
        ((TextView)findViewById(R.id.label_early)).setText("6-8am");
        ((TextView)findViewById(R.id.label_morning)).setText("8-11am");
        ((TextView)findViewById(R.id.label_lunch)).setText("11-2pm");
        ((TextView)findViewById(R.id.label_afternoon)).setText("2-6pm");
        ((TextView)findViewById(R.id.label_evening)).setText("6-10pm");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Starts from the drawer icon each time, and the branches below override it per state.
        drawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(null);

        // Three states are built: filter panel open (with or without the map), map alone, or plain
        // list. With both panel and map open, the home icon is cleared so the delete icon does not
        // show over the map.
        if (showingFilters) {

            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_delete_white);

            getMenuInflater().inflate(R.menu.menu_upcoming_filters, menu);

            if (showingMap) {
                getSupportActionBar().setHomeAsUpIndicator(null);
            }

            if (showingMap) {
                setTitle("Zoom to select area");
            } else {
                setTitle("Filter activities");
            }
        } else if (showingMap) {

            setTitle("Zoom to select area");
            getMenuInflater().inflate(R.menu.menu_upcoming_map, menu);

        } else {

            setTitle("Activities");
            getMenuInflater().inflate(R.menu.menu_upcoming_activities, menu);

            MenuItem filterButton = menu.findItem(R.id.action_filter);
            // Change filter button color if filters are active
            if (hasFilters()) {
                filterButton.setIcon(getResources().getDrawable(R.drawable.ic_filter_list_white_active));
            } else {
                filterButton.setIcon(getResources().getDrawable(R.drawable.ic_filter_list_white));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_filter) {

            showFilters();

        } else if (item.getItemId() == R.id.action_done) {

            // Done with the map open only closes the map, keeping the area it showed as the
            // location filter. Done on the filter panel closes it and reloads.
            if (showingMap) {

                hideMap();

            } else {

                applyFilters(null);
            }

        } else if (item.getItemId() == R.id.action_map) {

            showMap(null);

        } else if (item.getItemId() == R.id.action_list) {

            hideMap();

        } else if (showingFilters) {

            clearFilters();

        } else {

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Takes a View so a layout button can call it directly. It closes the panel, resets to the
     * first page and reloads using the current filter fields.
     */
    public void applyFilters(View button) {

        hideFilters();
        upcomingItems.setNextCursor(null);
        loadSuggestions();

    }

    /**
     * Empties every filter, including the radius, then reloads the first page unfiltered.
     */
    public void clearFilters() {

        filteredDays.clear();
        filteredLocation = null;
        filteredLocationDistance = 0;
        filteredTimes.clear();

        applyFilters(null);
    }

    private void showFilters() {

        showingFilters = true;
        filters.setVisibility(View.VISIBLE);

        filters.startAnimation(AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_down_top));

        invalidateOptionsMenu();
    }

    private void hideFilters() {

        showingFilters = false;
        // The panel is set to GONE only after the slide-up ends, so it stays visible while it
        // animates out.
        Animation anim = AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_up_top);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                filters.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        filters.startAnimation(anim);

        invalidateOptionsMenu();
    }

    private boolean hasFilters() {
        // A radius on its own does not count; the location filter is active only while
        // filteredLocation is set.
        return (filteredDays.size() > 0 || filteredTimes.size() > 0 || filteredLocation != null);
    }

    /**
     * Closes the map and stores its visible area as the location filter, but does not reload. The
     * filter panel's location text changes to "Selected location".
     */
    public void hideMap() {
        showingMap = false;

        final View mapContainer = findViewById(R.id.map_container);
        Animation animation;
        // A map opened from the filter panel slides back down; one opened from the menu slides up
        // to the top.
        if (showingFilters) {
            animation = AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_down);
        } else {
            animation = AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_up_top);
        }
        mapContainer.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mapContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        GoogleMap map = mapFragment.getMap();
        VisibleRegion vr = map.getProjection().getVisibleRegion();

        // The radius is the distance from the center to the left edge at the same latitude, about
        // half the visible width. Example: a view 8 km wide gives about 4000 meters. Unlike the
        // camera listener in showMap, no 0.9 factor is applied here.
        double left = vr.latLngBounds.southwest.longitude;
        Location middleLeftLocation = new Location("centerleft");
        middleLeftLocation.setLatitude(vr.latLngBounds.getCenter().latitude);
        middleLeftLocation.setLongitude(left);

        Location center = new Location("center");
        center.setLatitude(vr.latLngBounds.getCenter().latitude);
        center.setLongitude(vr.latLngBounds.getCenter().longitude);

        filteredLocationDistance = center.distanceTo(middleLeftLocation);
        filteredLocation = vr.latLngBounds.getCenter();

        ((TextView)findViewById(R.id.filter_location)).setText("Selected location");
        invalidateOptionsMenu();
    }

    /**
     * button is null when called from the menu, which slides the map down from the top. Otherwise
     * it was opened from the filter panel and slides up.
     */
    public void showMap(View button) {

        showingMap = true;

        final View mapContainer = findViewById(R.id.map_container);
        mapContainer.setVisibility(View.VISIBLE);

        if (button == null) {
            mapContainer.startAnimation(AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_down_top));
        } else {
            mapContainer.startAnimation(AnimationUtils.loadAnimation(UpcomingActivitiesActivity.this, R.anim.slide_up));
        }

        // Relies on mapFragment, which is only set when Play services were available in onCreate;
        // otherwise the map button was hidden.
        final GoogleMap map = mapFragment.getMap();
        map.setMyLocationEnabled(true);

        // The marker listener is given the shared upcomingItems list, so it sees each reload
        // without being recreated.
        map.setOnMarkerClickListener(new ActivityMarkerListener(this, upcomingItems, findViewById(R.id.map_activity)));

        Location loc = LocationManager.getInstance().getLastLocation();

        // The camera moves to the last known device location at zoom 13 only when no area was
        // chosen earlier, so an existing filter area stays in view.
        if (loc != null && filteredLocation == null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13));
        }

        invalidateOptionsMenu();

        // Each camera move turns the new visible area into the filter and reloads from the first
        // page, so the list follows the map while it is open.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                VisibleRegion vr = map.getProjection().getVisibleRegion();

                double left = vr.latLngBounds.southwest.longitude;
                Location middleLeftLocation = new Location("centerleft");
                middleLeftLocation.setLatitude(vr.latLngBounds.getCenter().latitude);
                middleLeftLocation.setLongitude(left);

                Location center = new Location("center");
                center.setLatitude(vr.latLngBounds.getCenter().latitude);
                center.setLongitude(vr.latLngBounds.getCenter().longitude);

                // Same half-width radius, cut to 90 percent. Example: 8 km wide gives 4000 meters,
                // sent as 3600.
                filteredLocationDistance = center.distanceTo(middleLeftLocation) * 0.9f;
                filteredLocation = vr.latLngBounds.getCenter();

                upcomingItems.setNextCursor(null);
                loadSuggestions();
            }
        });

        // Adding markers
        addMarkers();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upcoming_activities;
    }

    /**
     * Reads Tapstream conversion data. The first deep link seen is saved as referral_url and never
     * replaced, and the whole payload is tracked as an event. If the hits array or any nested
     * field is missing, the JSONException is caught and both steps are skipped.
     */
    private void setupTapstream() {
        Config config = new Config();
        Tapstream.create(getApplication(), "YOUR_TAPSTREAM_ACCOUNT", "YOUR_TAPSTREAM_SECRET", config);

        Tapstream.getInstance().getConversionData(new ConversionListener() {
            @Override
            public void conversionData(String data) {
                if (data != null) {
                    try {
                        final JSONObject jsonData = new JSONObject(data);
                        HashMap<String, Object> map = new HashMap<String, Object>() {{ put("data", jsonData); }};

                        // Takes the deep link from the custom parameters of the first hit only.
                        String referrerUrl = jsonData.getJSONArray("hits").getJSONObject(0).getJSONObject("custom_parameters").getString("__deeplink");

                        if (referrerUrl != null) {
                            SharedPreferences sp = VintApplication.getPrefs();
                            String currentCampaign = sp.getString("referral_url", null);
                            if (currentCampaign == null) {
                                sp.edit().putString("referral_url", referrerUrl).apply();
                            }
                        }

                        Event.track("Tapstream", map);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checks once right away and then every 500 ms. Runs happen at 0, 500, 1000, 1500 and 2000 ms;
     * the count then reaches 5, so there are five checks in all.
     */
    private void checkMixpanelNotifications() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                mixpanelCheckCount++;
                mixpanel.getPeople().showNotificationIfAvailable(UpcomingActivitiesActivity.this);
                if (mixpanelCheckCount < 5) {
                    handler.postDelayed(runnable, 500);
                }
            }
        };

        handler.post(runnable);
    }

    @Override
    public void onNewIntent(Intent intent){
        // Stores the new intent so that the following onResume handles it through handleIntent.
        this.setIntent(intent);
    }

    /**
     * Clears the banner first, so a banner no longer returned disappears. Each upcoming_banner
     * action sets the banner, so the last one wins. Of the other actions, only the first that
     * yields a non-null intent is launched.
     */
    private void askForActions() {
        Action.getActions(new ApiCallback<ArrayList<Action>>() {
            @Override
            public void complete(ArrayList<Action> response, Throwable error) {
                if (error == null) {

                    boolean shownAction = false;
                    setUpcomingAction(null);

                    for (Action action : response) {
                        if (action.getType().equals("upcoming_banner")) {
                            setUpcomingAction(action);
                        } else if (!shownAction) {
                            Intent intent = action.getIntent(UpcomingActivitiesActivity.this);
                            if (intent != null) {
                                startActivity(intent, true);
                                shownAction = true;
                            }
                        }
                    }

                }
            }
        });
    }

    private void getPendingTakeover() {

        // Opens the takeover screen whenever a takeover is returned, without checking error, and
        // marks it seen after launching.
        Takeover.getPendingTakeover(new ApiCallback<Takeover>() {
            @Override
            public void complete(Takeover response, Throwable error) {
                if (response != null) {
                    Intent intent = new Intent(UpcomingActivitiesActivity.this, NotificationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("takeover", response);
                    startActivity(intent);

                    response.markAsSeen();
                }
            }
        });
    }

    /**
     * The message count is updated whether or not the state request failed.
     */
    public void fetchState() {
        State.getState(new ApiCallback() {
            @Override
            public void complete(Object response, Throwable error) {
                updateMessageCount();
            }
        });
    }

    @Override
    protected void onResume() {

        // Registered here and unregistered in onPause, so appActivated events arrive only while
        // this screen is in the foreground.
        bus.register(this);

        // ShowDeprecatedDialog uses the most recently resumed instance. It does nothing if no
        // instance has resumed yet, or if that one was destroyed.
        currentContext = this;

        // Runs on every resume, so the contact screen can launch as soon as its conditions are
        // met.
        tryShowContactView();

        super.onResume();

        // handleIntent sets the intent to null. This block of tracking, takeover, actions and
        // intent handling therefore runs once per create or new intent, not on every resume.
        if (getIntent() != null) {

            HashMap<String,Object> props = new HashMap<>();

            if (checkPlayServices()) {
                props.put("Google Play Services Version", getResources().getInteger(R.integer.google_play_services_version));
            }

            Event.track("App activated", props);

            getPendingTakeover();
            askForActions();
            handleIntent();
        }
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A destroyed instance can't show the deprecation dialog, and isn't kept for it.
        if (currentContext == this) {
            currentContext = null;
        }
        super.onDestroy();
    }

    @Subscribe
    public void appActivated(AppActivatedEvent event) {
        // Refreshes state and reloads the feed from the first page whenever the app becomes
        // active.
        fetchState();
        upcomingItems.setNextCursor(null);
        loadSuggestions();
    }

    public void handleIntent() {

        // Intents relaunched from the recents list are skipped so a push or deep link is not
        // handled twice. Clearing the intent afterwards, either way, stops later resumes from
        // repeating it.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                boolean fromGcm = bundle.getBoolean("fromGcm", false);

                if (fromGcm)
                    Event.track("Opened app from push notification");
            }

            if (getIntent().getData() != null) {
                VintLinker linker = new VintLinker(this);
                linker.handleUrl(getIntent().getData(), bundle);
            }
        }
        setIntent(null);

        // Push registration repeats each time an intent is handled while the user is signed in.
        if (ApiClient.isSignedIn()) {
            if (checkPlayServices()) {
                new RegisterBackground().execute();
            }
        }
    }

    /**
     * Loads the first page when the cursor is null, or the next page otherwise. Results land in
     * upcomingItems, which the callback reads instead of response.
     */
    public void loadSuggestions() {

        noSessionsContainer.setVisibility(View.GONE);

        // Posted to the view's queue rather than called directly; the callback turns it off again
        // on success or failure.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        // Only set filters become parameters. Example: day tags A and B with a location give
        // day_of_week "A,B", location "lat,lng" and max_distance as a float string in meters.
        HashMap<String, String> filterParams = new HashMap<String, String>();
        if (filteredDays.size() > 0) filterParams.put("day_of_week", TextUtils.join(",", filteredDays));
        if (filteredTimes.size() > 0) filterParams.put("time_of_day", TextUtils.join(",", filteredTimes));
        if (filteredLocation != null) {
            filterParams.put("location", filteredLocation.latitude + "," + filteredLocation.longitude);
            filterParams.put("max_distance", Float.toString(filteredLocationDistance));
        }

        // Read before the request. Only fresh loads, which cleared the cursor, add the banner and
        // scroll to the top.
        final boolean isFirstPage = upcomingItems.getNextCursor() == null;

        Suggestion.getAll(upcomingItems, filterParams, new ApiCallback<PagedList<Suggestion>>() {
            @Override
            public void complete(PagedList<Suggestion> response, Throwable error) {
                swipeRefresh.setRefreshing(false);

                if (error == null) {
                    // A success re-arms the single unauthorized retry.
                    retriedUnauthorized = false;

                    // The empty-state view shows when the shared list is still empty after the
                    // load.
                    if (upcomingItems.size() == 0) { noSessionsContainer.setVisibility(View.VISIBLE); }

                    adapter.notifyDataSetChanged();

                    if (isFirstPage) {
                        addFcBanner();
                        if (hasFilters()) listView.smoothScrollToPosition(0);
                    }

                    if (showingMap) {
                        addMarkers();
                    }

                } else {

                    // Retry once when the request was rejected as unauthorized
                    if (!retriedUnauthorized && error.getCause() != null && error.getCause() instanceof ApiError && ((ApiError) error.getCause()).getErrorCode().equals("Unauthorized")) {
                        retriedUnauthorized = true;
                        loadSuggestions();
                    } else {
                        Toast.makeText(UpcomingActivitiesActivity.this, "Unable to refresh feed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The adapter decides where the banner row appears; notifying redraws the list with or without
     * it.
     */
    public void setUpcomingAction(Action upcomingAction) {
        adapter.setUpcomingAction(upcomingAction);
        adapter.notifyDataSetChanged();
    }

    private void setEmptyText() {

        // Without the "tailor" feature the empty-state text suggests broadening the search and the
        // tailor button is hidden. With the feature, the layout's defaults stay.
        if (!Feature.hasFeature("tailor")) {

            message.setText("No matching sessions were posted by our instructors yet. Try broadening your search.");
            tailorButton.setVisibility(View.GONE);

        }
    }

    /**
     * Public and taking a View so the tailor button in the layout can call it.
     */
    public void showTailor(View view) {
        Intent intent = new Intent(this, QuestionsActivity.class);
        startActivity(intent, true);
    }

    /**
     * Syncs markers with the feed: markers whose item left upcomingItems are removed from the map,
     * and each activity_suggestion without a marker gets one. Matching uses removeAll, retainAll
     * and contains across ActivityMarker and Suggestion, so it depends on how those classes define
     * equality.
     */
    public void addMarkers() {
        // Does nothing while the map is not ready.
        if (mapFragment.getMap() != null) {
            List<ActivityMarker> removals = (List<ActivityMarker>) markers.clone();
            removals.removeAll(upcomingItems);
            markers.retainAll(upcomingItems);

            for (Iterator<ActivityMarker> it = removals.iterator(); it.hasNext(); ) {
                ActivityMarker marker = it.next();
                marker.getMarker().remove();
                markers.remove(marker);
            }

            for (Iterator<Suggestion> it = upcomingItems.iterator(); it.hasNext(); ) {
                Suggestion item = it.next();
                if (item.getType().equals("activity_suggestion") && !markers.contains(item)) {
                    // Each marker is placed at the activity type's coordinates and titled with the
                    // suggestion id as text. It is recorded under the activity type id.
                    LatLng pos = new LatLng(item.getActivityType().getLocationLatitude(), item.getActivityType().getLocationLongitude());
                    String title = Integer.toString(item.getId());
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon);
                    Marker marker = mapFragment.getMap().addMarker(new MarkerOptions().position(pos).title(title).icon(icon));
                    markers.add(new ActivityMarker(item.getActivityType().getId(), marker));

                }
            }
        }
    }

    private void addFcBanner() {
        // At least five items are needed so that index 5 is valid. With exactly five the banner
        // goes last; with twenty it becomes the sixth row. It is only called for first pages.
        if (upcomingItems.size() > 4 && Feature.hasFeature("call_from_fc")) {
            Suggestion s = new Suggestion("call_from_fc_banner");
            upcomingItems.add(5, s);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static so that ShowDeprecatedDialog can reach a live screen from code that holds no
     * activity.
     */
    protected static UpcomingActivitiesActivity currentContext;

    /**
     * May be called from any thread, because the dialog is built on the UI thread of the stored
     * instance. OK opens url with ACTION_VIEW.
     */
    public static void ShowDeprecatedDialog(final String url) {
        if (currentContext != null) {
            currentContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(currentContext)
                            .setTitle("Update")
                            .setMessage("We have to update Vint")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    currentContext.startActivity(intent, true);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Returns true only when Play services are available. A user-recoverable problem returns false
     * and leaves the screen open; any other problem also finishes the activity. Because onCreate,
     * onResume and handleIntent all call it, the screen can close from any of them.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                return false;
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void setupReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The screen stays open signed out; its own resume registers it on the bus again.
                updateDrawer();
            }
        };
    }

    /**
     * Called from the day and time icons in the layout. Each icon's tag is the filter value it
     * toggles.
     */
    public void toggleDay(View view) {
        toggleView(filteredDays, (ImageView)view);
    }

    public void toggleTime(View view) {
        toggleView(filteredTimes, (ImageView)view);
    }

    /**
     * Adds or removes the tag and tints the icon to match. Example: tapping the same icon twice
     * removes its tag and clears the tint. Nothing reloads until applyFilters runs.
     */
    private void toggleView(List<String> filterList, ImageView view) {
        String tag = view.getTag().toString();
        if (filterList.contains(tag)) {
            filterList.remove(tag);
            view.clearColorFilter();
        } else {
            filterList.add(tag);
            view.setColorFilter(getResources().getColor(R.color.vintPrimaryColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Registers for push messages off the main thread. An IOException is logged and no token is
     * saved.
     */
    class RegisterBackground extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            Context context = VintApplication.getAppContext();

            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            try {
                registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                Log.d("Vint", "Got registration token");
                saveRegistrationId(registrationId);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * The token is attached only while User.getMe returns a user.
         */
        private void saveRegistrationId(final String registrationId) {

            User user = User.getMe();
            if (user != null) {
                user.addPushToken(registrationId);
            }
        }
    }

    /**
     * Shows the contact screen at most once automatically: the feature must be on,
     * viewed_activities must be three or more, and shown_fc_call must be unset.
     */
    public void tryShowContactView() {
        SharedPreferences prefs = VintApplication.getPrefs();
        if (Feature.hasFeature("call_from_fc") && prefs.getInt("viewed_activities", 0) > 2 && !prefs.getBoolean("shown_fc_call", false)) {

            showContactView();
        }
    }

    /**
     * Also reached from the banner row. Either path sets shown_fc_call, so tryShowContactView
     * never opens the screen afterwards.
     */
    public void showContactView() {

        SharedPreferences prefs = VintApplication.getPrefs();

        Event.track("Contact request shown");

        Intent intent = new Intent(this, ContactActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, 0);

        prefs.edit().putBoolean("shown_fc_call", true).apply();
    }
}
