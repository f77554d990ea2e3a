/*
 * Shows an action's banner: a title, a description, an optional call-to-action button, a light or
 * dark theme, a background image and a close button. The view is its own Picasso Target. The image
 * is loaded once after the first layout, at the view's measured size, and arrives in
 * onBitmapLoaded, where it becomes the header container's background. setAction reads the banner
 * map, wires the buttons and records a shown event. The close button dismisses the action and
 * notifies an optional ActionBannerCallback.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.util.VintLinker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

public class UpcomingActionView extends LinearLayout implements Target {
	
	/**
	 * Read by the layout listener and the click handlers; null until setAction runs.
	 */
	private Action action;
	private ActionBannerCallback callback;
	
	public UpcomingActionView(Context context, int layoutId) {
		super(context);
		
		initialize(context, layoutId);
	}

 	public void initialize(final Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        
        // As soon as we know this view's dimensions
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	// The listener removes itself on its first call so the image loads only once; the
            	// removal method was renamed at Jelly Bean, hence the version check.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            		getViewTreeObserver().removeOnGlobalLayoutListener(this);
            	} else {
            		getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	}
            	
            	// setAction must have run before the first layout pass, because this one-time
            	// check skips the load when action is null or the banner has no image.
            	if (action != null && action.getBanner().get("image") != null) {
		            VintApplication.picasso()
		            .load(action.getBanner().get("image").toString())
		            .resize(getWidth(), getHeight())
		            .centerCrop()
		            .into(UpcomingActionView.this);
            	}
            }
        });
	}
 	
 	/**
 	 * The banner map needs title, description and theme entries, each read with toString; cta is
 	 * optional, and when it is present, target supplies the link the button opens.
 	 */
 	public void setAction(final Action action) {
 		this.action = action;
 		final HashMap<String, Object> banner = action.getBanner();
 		TextView title = (TextView) findViewById(R.id.header_title);
 		title.setText(banner.get("title").toString());
        
 		TextView description = (TextView) findViewById(R.id.header_description);
        description.setText(banner.get("description").toString());
        
        Object cta = banner.get("cta");
        final Button ctaButton = (Button) findViewById(R.id.header_cta);
        
        Boolean hasCTA = cta != null;
        if (hasCTA) {
        	ctaButton.setText(banner.get("cta").toString());
        }
        
        // Only the exact value light gives the pale background with dark text; any other theme
        // gets the dark background with white text.
        if (banner.get("theme").toString().equals("light")) {
        	setBackgroundColor(Color.parseColor("#eff2f2"));
        	title.setTextColor(getResources().getColor(R.color.vintDarkGrayColor));
        	description.setTextColor(getResources().getColor(R.color.vintDarkGrayColor));
        } else {
        	setBackgroundColor(getResources().getColor(R.color.vintDarkGrayColor));
        	title.setTextColor(Color.WHITE);
        	description.setTextColor(Color.WHITE);
        }
        
        if (hasCTA) {
        	ctaButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			Event.track("Upcoming Banner Clicked", action.getTrackables());
        			Bundle opts = new Bundle();
					opts.putString("origin", "Upcoming Action");
					VintLinker linker = new VintLinker(getContext());
					linker.handleUrl(Uri.parse(banner.get("target").toString()), opts);
        		}
        	});
        }
        
        else {
        	// Without a call to action, the description takes over the freed space and is centred.
        	ctaButton.setVisibility(View.GONE);
        	description.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        	description.setGravity(Gravity.CENTER);
        }
        
        findViewById(R.id.header_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Event.track("Upcoming Banner Hidden", action.getTrackables());
				action.dismiss();
				if (callback != null) {
					callback.dismissed();
				}
			}
		});
        
        // Recorded again on every setAction call.
        Event.track("Upcoming Banner Shown", action.getTrackables());
 	}
 	
 	public void setCallback(ActionBannerCallback callback) {
 		this.callback = callback;
 	}
 	
 	public interface ActionBannerCallback {
 		public void dismissed();
 	}

	/**
	 * A failed load leaves the background that the theme set.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// setBackground exists only from Jelly Bean on; older devices use setBackgroundDrawable
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
		    findViewById(R.id.header_container).setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
		    findViewById(R.id.header_container).setBackground(new BitmapDrawable(getResources(), bitmap));
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
