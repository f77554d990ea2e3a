/*
 * Shows the detail screen for one scheduled session, or for a session type when no time is chosen.
 * It takes the objects from the intent, or fetches them by id and fills the screen when the
 * request returns. It fills in the title, ratings, photo pager, description, instructor panel, map
 * and booking buttons. setData is the hub: fetchData and getActivityType call it again with
 * triggerFetch false after a server load, and that pass also loads the reviews. Booking starts
 * either an OrderController or a time picker opened with request code
 * BookingConfirmation.CONFIRMATION_RESULT_KEY, and onActivityResult hands results to the pending
 * order and reloads on success. The progress dialog shown in onCreate is dismissed on every
 * completed load or failure path.
 */
package com.veldaria.vint.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.fragments.InstructorPageFragment;
import com.veldaria.vint.listeners.ShareActivityClickListener;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.OrderController;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.Photo;
import com.veldaria.vint.model.Rating;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.transformer.OverlayTransformer;
import com.veldaria.vint.util.VintLinker;
import com.veldaria.vint.views.PagedScrollView;
import com.veldaria.vint.views.UsersRowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityDetailsActivity extends DrawerActivity  {
    /**
     * An id of 0 means unknown; fetchData chooses its request by which id is non-zero.
     */
    private int activityId;
    private int activityTypeId;
    private Activity activity;
    private ActivityType activityType;
    /**
     * Null until BookActivityClickListener starts an order; kept so onActivityResult can forward
     * results to it.
     */
    private OrderController order;
    /**
     * Read from the intent and passed on unchanged to the order and to the time picker.
     */
    private String origin;
    ProgressDialog loading;
    MapFragment mapFragment;
    TextView title;
    TextView subtitle;
    TextView description;
    TextView descriptionLong;
    TextView imageIndex;
    RatingBar ratingBar;
    TextView ratingCount;
    RatingBar ratingBar2;
    TextView ratingCount2;
    ImageView shareIcon;
    TextView spotsLeft;
    TextView timeBig;
    UsersRowView bookersImg;
    TextView instructorName;
    ImageView instructorImg;
    ImageView arrow;
    Button contact;
    Button bookingBtn;
    Button bookLaterBtn;
    TextView location;
    /**
     * Stays null until showRating runs; showAllReviews checks for that before opening the review
     * list.
     */
    PagedList<Rating> ratings;
    LinearLayout images;
    /**
     * Set when a signed-out user taps the contact button and is sent to the login screen.
     */
    boolean startConversationFromLogin = false;
    /**
     * The filled and hollow circles that bulletString joins into the photo page indicator.
     */
    String fullBullet = "\u25CF";
    String emptyBullet = "\u25CB";


    /**
     * Scratch state for loadBody: a default TextPaint used to measure when truncating, and the
     * working strings.
     */
    TextPaint textPaint;
    String text;
    String ellip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VintApplication.trackView("Activity");

        // The dialog stays up until setData finishes or a fetch callback dismisses it or closes
        // the screen.
        loading = new ProgressDialog(this);
        loading.setMessage("Loading...");
        loading.show();

        // init must run first, because setData reads the activity and activityType fields that
        // init fills from the intent.
        init();
        setData(true);

        setAsChildView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_activity_details;
    }

    private void init(){
        images = (LinearLayout)findViewById(R.id.activity_type_images);

        title = (TextView)findViewById(R.id.title);
        subtitle = (TextView)findViewById(R.id.subtitle);
        ratingBar = (RatingBar)findViewById(R.id.rating_bar);
        ratingCount = (TextView)findViewById(R.id.rating_count);
        ratingBar2 = (RatingBar)findViewById(R.id.rating_bar_2);
        ratingCount2 = (TextView)findViewById(R.id.rating_count_2);
        shareIcon = (ImageView)findViewById(R.id.share_icon);
        imageIndex = (TextView)findViewById(R.id.image_index);

        bookingBtn = (Button)findViewById(R.id.create_booking);
        bookLaterBtn = (Button)findViewById(R.id.book_later);
        // Hidden until loadActivitySpecific finds a bookable session.
        bookLaterBtn.setVisibility(View.GONE);

        timeBig = (TextView)findViewById(R.id.time_big);

        bookersImg = (UsersRowView)findViewById(R.id.bookers_img);
        spotsLeft = (TextView)findViewById(R.id.spots_left);

        // The booker avatars, start time and free spots only apply to a concrete session, so
        // loadActivitySpecific reveals them.
        bookersImg.setVisibility(View.GONE);
        timeBig.setVisibility(View.GONE);
        spotsLeft.setVisibility(View.GONE);

        description = (TextView)findViewById(R.id.description);
        descriptionLong = (TextView)findViewById(R.id.description_long);

        instructorImg = (ImageView)findViewById(R.id.instructor_img);
        instructorName = (TextView)findViewById(R.id.instructor_name);

        arrow = (ImageView)findViewById(R.id.arrow);
        contact = (Button)findViewById(R.id.contact_instructor);

        location = (TextView)findViewById(R.id.location);

        // Either extra may be absent; setData picks the load path by which ones arrived.
        activity = (Activity)getIntent().getSerializableExtra("activity");
        activityType = (ActivityType)getIntent().getSerializableExtra("activityType");
        origin = getIntent().getStringExtra("origin");

        textPaint = new TextPaint();

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.activity_map));
    }

    private void loadMap() {
        // Initialises the Maps classes before the map is used.
        MapsInitializer.initialize(this);
        // getMap can return null when the map isn't ready; in that case the whole setup below is
        // skipped.
        GoogleMap map = mapFragment.getMap();
        final double latitude = activityType.getLocationLatitude();
        final double longitude = activityType.getLocationLongitude();
        final LatLng locationCoordinates = new LatLng(latitude, longitude);
        // %s formats each double with Double.toString, so latitude 52.5 and longitude 13.4 give
        // "q=loc:52.5+13.4" at zoom 15.
        final String mapsUrl = String.format("http://maps.google.com/maps?z=15&q=loc:%s+%s", latitude, longitude);

        if (map != null) {
            // setData can run twice (before and after the refresh), so clearing first keeps a
            // single marker.
            map.clear();
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.addMarker(new MarkerOptions()
                    .position(locationCoordinates));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    locationCoordinates, 15f));
            map.getUiSettings().setZoomControlsEnabled(false);
            // With scroll gestures and zoom controls off, the small map acts as a button, and a
            // tap opens the full maps link.
            map.getUiSettings().setScrollGesturesEnabled(false);

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent googleMaps = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mapsUrl));
                    startActivity(googleMaps);
                }
            });
            
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Intent googleMaps = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mapsUrl));
                    startActivity(googleMaps);
                    // Returning false also keeps the map's default marker handling, alongside the
                    // external intent.
                    return false;
                }
            });
        }
    }

    private void loadTitle(){
        title.setText(activityType.getTitle());
        // Builds two lines: "<category> with <instructor>", then the formatted capacity and
        // duration separated by a bullet.
        subtitle.setText(activityType.getCategory().getName()
                + " with "
                + activityType.getInstructor().getName() + "\n"
                + activityType.getMaxUsersFormatted() +
                "  \u2022  " +
                activityType.getDurationFormatted());
        // Tints layer 2 of each bar's progress drawable, the filled-star layer, yellow; both bars
        // show the same instructor rating.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.vintYellowColor), PorterDuff.Mode.SRC_ATOP);
        stars = (LayerDrawable)ratingBar2.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.vintYellowColor), PorterDuff.Mode.SRC_ATOP);
        // Both bars only display a rating; the user can't change them.
        ratingBar.setIsIndicator(true);
        ratingBar2.setIsIndicator(true);

        // With no ratings the bars are disabled and the count labels keep their layout text;
        // otherwise each shows, for example, " (12)".
        if(activityType.getInstructor().getRatingCount() == 0) {
            ratingBar.setEnabled(false);
            ratingBar2.setEnabled(false);
        }
        else {
            ratingBar.setRating(activityType.getInstructor().getRating());
            ratingBar2.setRating(activityType.getInstructor().getRating());

            ratingCount.setText(" (" + activityType.getInstructor().getRatingCount() + ")");
            ratingCount2.setText(" (" + activityType.getInstructor().getRatingCount() + ")");
        }

        this.loadActivityTypeImages(activityType.getPhotos());

        // The share icon is set up only when the type has a web URL.
        if(activityType.getWebUrl() != null) {
            Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_share);
            shareIcon.setImageDrawable(icon);
            shareIcon.setOnClickListener(new ShareActivityClickListener(this, activity, activityType));
        }

    }

    private void loadBody(){
        // Everything below, including the instructor panel, contact button and location, is filled
        // only when the type has a description.
        if(activityType.getDescription() != null){
            text = activityType.getDescription();
            descriptionLong.setText(activityType.getDescription());
            // Over 300 characters, the short view is cut to fit 1000 px in the default paint and
            // ends with a "read full" marker. The long view gets a "close" marker.
            if(text.length() > 300){
                ellip = (String) TextUtils.ellipsize(activityType.getDescription(), textPaint, 1000,
                        TextUtils.TruncateAt.END);
                text = ellip + "\n \u25BC read full description";
                descriptionLong.setText(activityType.getDescription() + "\n \u25B2 close full description");
            }
            // The short text is shown first and the long one hidden; a tap on either swaps them
            // through toggleText.
            description.setText(text);
            descriptionLong.setVisibility(View.GONE);
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleText(description, descriptionLong);
                }
            });
            descriptionLong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleText(description, descriptionLong);
                }
            });

            String urlImg = activityType.getInstructor().getPicture();
            // The instructor photo is optional and, when present, is cropped into a circle.
            if(urlImg != null){
                VintApplication.picasso().load(urlImg).fit().transform(new CircleTransformer()).centerCrop().into(instructorImg);
            }
            instructorName.setText(activityType.getInstructor().getName());

            RelativeLayout instructorDiv = (RelativeLayout)findViewById(R.id.instructor_div);
            // Tapping the instructor block stacks InstructorPageFragment over the screen.
            instructorDiv.setOnClickListener(new InstructorPageClickListener(activityType.getInstructor()));

            text = activityType.getInstructor().getDescription();
            if(text != null && text.length() > 300){
                text = (String) TextUtils.ellipsize(activityType.getInstructor().getDescription(), textPaint,1000,
                        TextUtils.TruncateAt.END);
            }
            arrow.setVisibility(View.VISIBLE);
            Drawable chevron = getResources().getDrawable(R.drawable.ic_chevron_right);
            chevron.setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
            arrow.setImageDrawable(chevron);

            // The button reads "ASK <FIRST NAME> A QUESTION", because the whole string, name
            // included, is uppercased.
            String contactText = "ask " + activityType.getInstructor().getFirstName() + " a question";
            contact.setText(contactText.toUpperCase());
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadInstructorConversation();
                }
            });
            location.setText(activityType.getLocationFormatted());
        }
    }

    private void loadActivitySpecific(){
        timeBig.setText(activity.getStartTimeFormatted());
        // With no bookers yet, the avatar row stays hidden; otherwise loadBookers shows it first.
        if(activity.getBookedUsers() == 0){
            // Free spots are max minus booked, so 8 places with 3 booked shows "5/8 spots left".
            spotsLeft.setText(activity.getMaxUsers() - activity.getBookedUsers() + "/" + activity.getMaxUsers() + " spots left");
            // A bookable session gets a primary button that starts an order and a secondary one
            // that opens the time picker.
            if(activity.getIsBookable()){
                bookingBtn.setText("BOOK THIS ACTIVITY");
                if(!activityType.isPriceHidden()){
                    // Unless the price is hidden, it is appended, as in "BOOK THIS ACTIVITY | "
                    // followed by the formatted price.
                    bookingBtn.setText(bookingBtn.getText() + " | " + activityType.getPriceFormatted());
                }
                bookLaterBtn.setText("BOOK ANOTHER TIME");
                bookLaterBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
                bookLaterBtn.setVisibility(View.VISIBLE);
                bookingBtn.setOnClickListener(new BookActivityClickListener(activity));
            }
            else {
                bookingBtn.setText("BOOK ANOTHER TIME");
                bookingBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
                bookLaterBtn.setVisibility(View.GONE);
            }

        }
        else {
            loadBookers();
            // A full session shows SOLD OUT and sends the primary button to the time picker; the
            // secondary button is left as it was.
            if(activity.getMaxUsers() == activity.getBookedUsers()){
                spotsLeft.setText("SOLD OUT");
                bookingBtn.setText("BOOK ANOTHER TIME");
                bookingBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
            }
            else {
                spotsLeft.setText(activity.getMaxUsers() - activity.getBookedUsers() + "/" + activity.getMaxUsers() + " spots left");
                if(activity.getIsBookable()) {
                    bookingBtn.setText("BOOK THIS ACTIVITY");
                    if (!activityType.isPriceHidden()) {
                        bookingBtn.setText(bookingBtn.getText() + " | " + activityType.getPriceFormatted());
                    }
                    bookingBtn.setOnClickListener(new BookActivityClickListener(activity));

                    bookLaterBtn.setText("BOOK ANOTHER TIME");
                    bookLaterBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
                    bookLaterBtn.setVisibility(View.VISIBLE);
                }
                else {
                    bookingBtn.setText("BOOK ANOTHER TIME");
                    bookingBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
                    bookLaterBtn.setVisibility(View.GONE);
                }
            }
        }

        timeBig.setVisibility(View.VISIBLE);
        spotsLeft.setVisibility(View.VISIBLE);
    }

    private void loadInstructorConversation() {
        // Signed-in users go straight to a conversation with the instructor; others get the login
        // screen and the flag is set.
        if (ApiClient.isSignedIn()) {
            new VintLinker(this).showConversation(activityType.getInstructor());
        } else {
            startConversationFromLogin = true;
            new VintLinker(this).showLogin(true);
        }
    }

    private void loadBookers(){
        bookersImg.setVisibility(View.VISIBLE);
        // Passes the root container id, the same one the instructor fragment is added into.
        bookersImg.setUsers(activity.getBookers(), R.id.activity_detail);
    }

    private void toggleText(TextView first, TextView last){
        // Each view flips on its own, so a pair that starts with one shown and one hidden stays
        // swapped after each tap. isShown also depends on the views' parents.
        first.setVisibility(first.isShown() ? View.GONE : View.VISIBLE);
        last.setVisibility(last.isShown() ? View.GONE : View.VISIBLE);
    }

    private void loadActivityTypeImages(ArrayList<Photo> images){
        LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linf.inflate(R.layout.user_picture, this.images, false);
        // Clearing first keeps a second pass through setData from adding the photos twice.
        this.images.removeAllViews();
        // Each photo is full screen width and 220 dp tall, so at density 2.0 it is 440 px high and
        // fills one page of the pager.
        final float scale = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;

        int i = 0;
        for ( Photo image: images ) {
            String urlImg = image.getThumbnail();
            ImageView img = new ImageView(this);

            VintApplication.picasso().load(urlImg).fit().centerCrop().transform(new OverlayTransformer()).into(img);

            this.images.addView(img, i++, new ViewGroup.LayoutParams(width, (int) (220 * scale)));
        }
        // The indicator starts on the first photo; the pager's listener moves the filled bullet as
        // pages change.
        imageIndex.setText(bulletString(0, images.size()));
        final PagedScrollView hsv = (PagedScrollView)this.findViewById(R.id.images_scroll_view);
        hsv.setTotalPages(images.size());
        hsv.setPagedScrollViewListener(new PagedScrollView.PagedScrollViewListener() {

            @Override
            public void didChangePage(int pageNumber, int totalPages) {
                imageIndex.setText(bulletString(pageNumber, totalPages));
            }
        });
    }

    /**
     * Builds one bullet per page, each followed by a space, after a leading space. Index 1 of 3
     * gives " ○ ● ○ ", an index out of range marks none, and size 0 gives " ".
     */
    public String bulletString(int index, int size){
        String bullets = " ";
        for(int i = 0; i < size; i++){
            if(i == index) {
                bullets += fullBullet + " ";
            }
            else {
                bullets += emptyBullet + " ";
            }

        }
        return bullets;
    }

    private void setData(boolean triggerFetch){
        // With neither object in the intent, the ids come from the extras (default 0) and the
        // screen is filled only in the fetch callback.
        if(activity == null && activityType == null){
            activityId = getIntent().getIntExtra("activityId", 0);
            activityTypeId = getIntent().getIntExtra("activityTypeId", 0);
            fetchData();
        }
        else {

            if(activity != null){
                // The session's own type replaces any type passed in the intent.
                activityType = activity.getActivityType();
                activityId = activity.getId();
                loadActivitySpecific();
                // On the first call a fresh copy is fetched; its callback calls setData(false), so
                // the refresh happens once and does not loop.
                if(triggerFetch){
                    fetchData();
                }
            }
            else {
                activityTypeId = activityType.getId();
                // With only a type and no time, the main button opens the time picker.
                bookingBtn.setText("PICK A TIME");
                bookingBtn.setOnClickListener(new ListActivitiesClickListener(activityType));
                if(triggerFetch) getActivityType();
            }

            // The same map is reused, so the second event carries both the type id and the session
            // id.
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("Activity type id", activityType.getId());
            Event.track("Activity type viewed", properties);
            if(activity != null) {
                properties.put("Activity id", activity.getId());
                Event.track("Activity viewed", properties);
            }

            loadTitle();
            loadBody();
            loadMap();
            // Reviews are loaded only on the pass after a server fetch, so they are requested once
            // per load.
            if(!triggerFetch) loadRatings();

            loading.dismiss();
        }
    }

    private void fetchData(){
        // The session id takes priority, then the type id; with neither, the dialog is dismissed
        // and the screen closes.
        if(activityId != 0) {
            Activity.getById(activityId, new ApiCallback<Activity>() {
                @Override
                public void complete(Activity result, Throwable e) {
                    if (e == null) {
                        activity = result;
                        // Success re-enters setData with no further fetch; any error closes the
                        // screen.
                        setData(false);
                    } else {
                        loading.dismiss();
                        finish();
                    }
                }
            });
        }
        else if(activityTypeId != 0) {
            getActivityType();
        }
        else {
            loading.dismiss();
            finish();
        }
    }

    private void getActivityType(){
        ActivityType.getById(activityTypeId, new ApiCallback<ActivityType>() {
            @Override
            public void complete(ActivityType result, Throwable e) {
                // The dialog is dismissed before the result is checked; a null result counts as
                // failure, the same as an error.
                loading.dismiss();
                if (e == null && result != null) {
                    activityType = result;
                    setData(false);
                } else {
                    finish();
                }
            }
        });
    }

    private void loadRatings(){
        // Errors are ignored; the preview appears only when a non-null list comes back.
        Rating.getReviews(activityType.getId(), null, null, new ApiCallback<PagedList<Rating>>() {
            @Override
            public void complete(PagedList<Rating> result, Throwable e) {
                if(result != null){
                    showRating(result);
                }
            }
        });
    }

    private void showRating(PagedList<Rating> ratings){
        this.ratings = ratings;
        TextView ratingText = (TextView)findViewById(R.id.rating_preview);
        ratingText.setVisibility(View.VISIBLE);
        // With no reviews, the text depends on whether the instructor has ratings without comments
        // or no ratings at all.
        if(ratings.size() == 0){
            if(activityType.getInstructor().getRatingCount() > 0){
                ratingText.setText(activityType.getInstructor().getRatingCount() + " ratings, but no reviews yet");
            } else {
                ratingText.setText("(not enough ratings)");
            }
        } else {
            // The first review is previewed with the reviewer's photo, bold first name and time.
            // "all reviews" appears only when there is more than one.
            Rating rating = ratings.get(0);
            ratingText.setText(rating.getComment());

            View v = findViewById(R.id.rating_profile_container);
            v.setVisibility(View.VISIBLE);

            VintApplication.picasso().load(rating.getUser().getPicture()).fit().transform(new CircleTransformer()).centerCrop()
                    .into((ImageView) findViewById(R.id.rater_profile_image));
            ((TextView) findViewById(R.id.rater_user_name)).setText(Html.fromHtml("<b>" + rating.getUser().getFirstName() + ",</b> " + rating.getTimeFormatted()));

            // if more than one, show "all reviews >" caption
            if (ratings.size() > 1) {
                findViewById(R.id.all_reviews).setVisibility(View.VISIBLE);
            }
        }
    }

    public void showAllReviews(View v) {
        // Does nothing until reviews have loaded and at least one exists.
        if(ratings == null || ratings.size() == 0) return;
        Intent intent = new Intent(this, ReviewsActivity.class);
        intent.putExtra("ratings", ratings);
        // The next cursor is passed along so the review list can continue paging from where this
        // page stopped.
        intent.putExtra("cursor", ratings.getNextCursor());
        intent.putExtra("activityTypeId", activityType.getId());
        startActivity(intent, false);
    }

    /**
     * The pending order sees every result first. Request code 7 is the time picker started by
     * ListActivitiesClickListener. On RESULT_OK the screen reloads from the
     * server. Any other result for that request pops the top fragment, if one is stacked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (order != null) {
            order.onActivityResult(this, requestCode, resultCode, data);
        }
        if (requestCode == BookingConfirmation.CONFIRMATION_RESULT_KEY && resultCode == RESULT_OK) {
            loading.setMessage("Loading...");
            loading.show();
            fetchData();
        } else if(requestCode == BookingConfirmation.CONFIRMATION_RESULT_KEY && getFragmentManager().getBackStackEntryCount() > 0){
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Keeps the session it was bound to and starts an order for its type with that one start time
     * in short form. The order is saved in the field so onActivityResult can forward results to
     * it.
     */
    public class BookActivityClickListener implements View.OnClickListener{
        Activity activity;

        BookActivityClickListener(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ArrayList<String> startTimes = new ArrayList<String>();
            startTimes.add(activity.getStartTimeFormattedShort());

            order = new OrderController(view.getContext(),
                    activity.getActivityType(), startTimes, origin);
            order.startOrder();
        }
    }

    /**
     * Opens PickTimesActivity with the type and origin, using the request code that
     * onActivityResult checks to reload or pop a fragment.
     */
    public class ListActivitiesClickListener implements View.OnClickListener{
        ActivityType activityType;

        public ListActivitiesClickListener(ActivityType activityType){
            this.activityType = activityType;
        }

        @Override
        public void onClick(View view) {
            Bundle extras = new Bundle();
            extras.putSerializable("activityType", activityType);
            extras.putString("origin", origin);
            Intent intent = new Intent(ActivityDetailsActivity.this, PickTimesActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, BookingConfirmation.CONFIRMATION_RESULT_KEY);
        }
    }

    /**
     * The bundle is filled from the screen's current activityType, not from the instructor field
     * stored here.
     */
    public class InstructorPageClickListener implements View.OnClickListener{
        User instructor;

        public InstructorPageClickListener(User instructor){
            this.instructor = instructor;
        }

        @Override
        public void onClick(View view) {
            Fragment instrFrag = new InstructorPageFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("instructor", activityType.getInstructor());
            instrFrag.setArguments(bundle);

            // inflate fragment on top of current layout
            FragmentManager fm = getFragmentManager();
            // The fragment is added to the back stack, so Back removes it, and so does a non-OK
            // picker result in onActivityResult.
            fm.beginTransaction()
                    .add(R.id.activity_detail, instrFrag)
                    .addToBackStack(null).commit();
        }
    }
}
