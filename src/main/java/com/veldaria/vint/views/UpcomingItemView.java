/*
 * Fills a row view, built from a caller-chosen layout, with one upcoming activity taken from a
 * Suggestion. The spots badge is colored by booking state, and the activity type supplies
 * distance, category icon and name, price and a header image. The bookers go to a UsersRowView.
 * The constructor runs initialize, which looks up the child views that setSuggestion relies on.
 * setSuggestion may be called again on the same view, since every call rewrites each text, image
 * and price visibility.
 */
package com.veldaria.vint.views;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.Photo;
import com.veldaria.vint.model.Suggestion;
import com.veldaria.vint.transformer.OverlayTransformer;

public class UpcomingItemView extends RelativeLayout {
    Context context;
    TextView spotsLeft, title, distance, instructor, subtitle, passPrice;
    ImageView imageView;
    ImageView categoryImg;
    LayoutInflater inflater;
    UsersRowView bookersImg;

    public UpcomingItemView(Context context, int layoutId) {
        super(context);
        initialize(context, layoutId);
    }

    /**
     * The inflated layout must contain every id looked up here: findViewById returns null for a
     * missing one, and setSuggestion would then fail on that view.
     */
    public void initialize(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        this.context = context;
        title = (TextView) findViewById(R.id.title);
        instructor = (TextView) findViewById(R.id.instructor);
        subtitle = (TextView) findViewById(R.id.subtitle);
        passPrice = (TextView) findViewById(R.id.passPrice);
        spotsLeft = (TextView) findViewById(R.id.spots_left);
        distance = (TextView) findViewById(R.id.distance);
        imageView = (ImageView)findViewById(R.id.imageView);
        categoryImg = (ImageView) findViewById(R.id.category_img);
        bookersImg = (UsersRowView) findViewById(R.id.bookersImg);
    }

    public void setSuggestion(final Suggestion suggestion, FragmentManager fragmentManager) {
        Activity activity = suggestion.getActivity();
        Drawable backgroundDrawable;
        // Order matters: a fully booked activity stays light gray even if it has bookings, orange
        // means only partly booked, and dark gray means no bookings.
        if (activity.isFullyBooked()) {
            backgroundDrawable = getResources()
                    .getDrawable(R.drawable.bow_rounded_corners_lightgray);
        } else if (activity.hasBookings()) {
            backgroundDrawable = getResources()
                    .getDrawable(R.drawable.box_rounded_corners_orange);
        } else {
            backgroundDrawable = getResources()
                    .getDrawable(R.drawable.box_rounded_corners_darkgray);
        }
        spotsLeft.setText((activity.getSpotsFormatted()));
        // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spotsLeft.setBackground(backgroundDrawable);
        } else {
            spotsLeft.setBackgroundDrawable(backgroundDrawable);
        }
        distance.setText(activity.getActivityType().getCurrentDistanceFormatted());
        title.setText(activity.getTitle());
        instructor.setText(activity.getSubtitle());
        VintApplication.picasso()
                .load(activity.getActivityType().getCategory().getIcon())
                .fit().centerCrop()
                .into(categoryImg);
        subtitle.setText(activity.getActivityType().getCategory().getName()
                + " - " + activity.getStartTimeFormatted());

        // The price shows only when a formatted price exists and is not hidden; otherwise GONE
        // removes it from the layout instead of leaving blank space.
        if (activity.getActivityType().getPriceFormatted() != null &&
                !activity.getActivityType().isPriceHidden()) {
            passPrice.setVisibility(View.VISIBLE);
            passPrice.setText(activity.getActivityType().getPriceFormatted());
        } else {
            passPrice.setVisibility(View.GONE);
        }
        // With an empty photo list the cover URL is used unchanged.
        String urlImg = activity.getActivityType().getCover();
        if (activity.getActivityType().getPhotos().size() > 0) {
            // Prefer the first photo's thumbnail over the cover image
            Photo photo = activity.getActivityType().getPhotos().get(0);
            urlImg = photo.getThumbnail();
        }

        // The image is loaded at full screen width and 220dp tall, for example 440 pixels at
        // density 2.0; centerCrop trims the overflow so the picture is not stretched.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        float scale = getContext().getResources().getDisplayMetrics().density;
        int imageHeight = (int)(220 * scale);
        VintApplication.picasso()
                .load(urlImg)
                .resize(screenWidth, imageHeight)
                .centerCrop()
                .transform(new OverlayTransformer())
                .into(imageView);

        // Passing the bookers makes the row rebuild its pictures for this activity.
        bookersImg.setUsers(activity.getBookers(),
                R.id.activity_upcoming_activities);
    }

}
