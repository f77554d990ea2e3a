/*
 * Reacts to taps on map markers by finding the suggestion whose id matches the marker title,
 * showing that suggestion's activity in a sliding info panel, and swapping marker icons so that
 * only the latest tapped marker looks active. The constructor resolves the panel's title, subtitle
 * and instructor image views once. onMarkerClick then drives showActivity, which first hides a
 * visible panel with an animation and then refills it and slides it back in. selectedMarker is the
 * one piece of state kept between taps.
 */
package com.veldaria.vint.listeners;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.Suggestion;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;

public class ActivityMarkerListener implements GoogleMap.OnMarkerClickListener {
    private ImageView instructorImage;
    private TextView title;
    private TextView subtitle;
    private View containerView;
    private ArrayList<Suggestion> suggestions;
    private Context context;

    private Marker selectedMarker;

    public ActivityMarkerListener(Context context, ArrayList<Suggestion> suggestions, View containerView) {
        this.suggestions = suggestions;
        this.containerView = containerView;
        this.context = context;

        // The three child views are looked up once here, so containerView must already contain
        // these ids when the listener is built.
        title = (TextView) containerView.findViewById(R.id.map_activity_title);
        subtitle = (TextView) containerView.findViewById(R.id.map_activity_subtitle);
        instructorImage = (ImageView) containerView.findViewById(R.id.map_instructor_image);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Suggestion suggestion = null;

        // The loop does not stop at a match, so if several suggestions share an id, the last one
        // in the list wins.
        for (Suggestion s : suggestions) {
            // The marker title holds the suggestion id
            if (marker.getTitle().equals(Integer.toString(s.getId()))) {
                suggestion = s;
            }
        }

        // Returning true consumes the tap, so the map skips its default camera move and info
        // window. False is returned only for markers that have no matching suggestion.
        boolean result = false;
        if (suggestion != null) {
            showActivity(suggestion.getActivity());

            BitmapDescriptor selectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_active);
            BitmapDescriptor deselectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon);

            // Only the previously selected marker is reset to the plain icon. If that marker can
            // no longer be updated, setIcon throws IllegalArgumentException and the stale
            // reference is dropped before the new marker takes its place.
            try {
                if (selectedMarker != null) {
                    selectedMarker.setIcon(deselectedIcon);
                }
            } catch (IllegalArgumentException e) {
                selectedMarker = null;
            }

            marker.setIcon(selectedIcon);
            selectedMarker = marker;

            result = true;
        }

        return result;
    }

    private void showActivity(final Activity activity) {
        // A panel that is already showing first slides up. When that animation ends, the panel is
        // set to GONE and showActivity runs again; this time it takes the else branch, fills the
        // views and slides the panel back down.
        if (containerView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    containerView.setVisibility(View.GONE);
                    showActivity(activity);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            containerView.startAnimation(animation);
        } else {
            title.setText(activity.getActivityType().getTitle());

            // With a hidden price the subtitle is only the instructor name; otherwise it reads as
            // the name, a bullet, then the formatted price.
            if (activity.getActivityType().isPriceHidden()) {
                subtitle.setText(activity.getActivityType().getInstructor().getName());
            } else {
                subtitle.setText(activity.getActivityType().getInstructor().getName() + " • " + activity.getActivityType().getPriceFormatted());
            }

            VintApplication.picasso().load(activity.getActivityType().getInstructor().getPicture()).fit().transform(new CircleTransformer()).centerCrop().into(instructorImage);

            // The click listener is replaced on each fill, so tapping the panel opens the details
            // of the activity shown last.
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new VintLinker(context).showActivityDetails(activity.getActivityType(), "Map");
                }
            });

            showView();
        }
    }

    private void showView() {
        containerView.setVisibility(View.VISIBLE);
        containerView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down_top));
    }
}
