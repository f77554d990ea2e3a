/*
 * Builds list rows for activity types. Each row shows the instructor's picture cropped to a
 * circle, the title, "with" plus the instructor's name, and a line with spots, duration and,
 * unless hidden, price. Rows are inflated from the layout id given to the constructor and reused
 * when the list passes a convertView. The view lookups are redone on every getView call rather
 * than cached per row.
 */
package com.veldaria.vint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.ArrayList;

public class ActivityTypeListAdapter extends BaseAdapter {
	private final ArrayList<ActivityType> activityTypes;
	private final int rowCellId;
	private ActivityType currentActivityType;
	/**
	 * These fields point only at the views of the row most recently bound by getView, so they
	 * don't describe any particular row outside that call.
	 */
	TextView title;
	TextView subtitle;
	TextView info;
	ImageView instructorImg;

	public ActivityTypeListAdapter(int cellLayoutId, ArrayList<ActivityType> activityTypes) {
		this.rowCellId = cellLayoutId;
		this.activityTypes = activityTypes;
	}

	@Override
	public int getCount() {
    	return activityTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return getActivityType(position);
	}

    public ActivityType getActivityType(int position) {
    	return activityTypes.get(position);
    }

	@Override
	public long getItemId(int position) {
    	// The id is just the position, so ids change when the list changes.
    	return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (convertView == null)
        {
        	LayoutInflater inflater = (LayoutInflater) parent.getContext()
        	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);        	
            row = inflater.inflate(rowCellId, parent, false);
        } 
        
        currentActivityType = activityTypes.get(position);
        
        title = (TextView) row.findViewById(R.id.title);
        subtitle = (TextView) row.findViewById(R.id.subtitle);
        info = (TextView) row.findViewById(R.id.info);
        instructorImg = (ImageView) row.findViewById(R.id.instructor_img);

        // getInstructor is called twice here and must not return null, because both the picture
        // and the name depend on it.
        String urlImg = currentActivityType.getInstructor().getPicture();
        // When the picture URL is null, a reused row drops the load it had and shows the layout's
        // default picture again.
        if (urlImg != null)
        {
            VintApplication.picasso()
                .load(urlImg)
                .fit()
                .centerCrop()
                .transform(new CircleTransformer())
                .into(instructorImg);
        }
        else
        {
            VintApplication.picasso().cancelRequest(instructorImg);
            instructorImg.setImageResource(R.drawable.default_user);
        }

        title.setText(currentActivityType.getTitle());
        subtitle.setText("with " + currentActivityType.getInstructor().getName());
        // For 8 spots and a formatted duration D this gives "8 spots, D". With a visible price P,
        // the line becomes "P, 8 spots, D".
        info.setText(currentActivityType.getMaxUsers() + " spots, " + currentActivityType.getDurationFormatted());
        if (!currentActivityType.isPriceHidden()) {
            info.setText(currentActivityType.getPriceFormatted() + ", " + info.getText());
        }

        return row;
	}
}
