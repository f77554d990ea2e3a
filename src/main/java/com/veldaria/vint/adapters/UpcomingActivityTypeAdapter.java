/*
 * Lists the given activities, each with its formatted start time and a line of remaining spots,
 * followed by one extra "Request a new time" row at the end. Rows come in two view types, and the
 * request row is the last position. In multi-select mode rows show a checkbox tinted by the
 * activity's selection state, otherwise a chevron. Each call inflates a new row and stores its
 * views in fields that later calls overwrite.
 */
package com.veldaria.vint.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Activity;

import java.util.ArrayList;

public class UpcomingActivityTypeAdapter extends BaseAdapter {
    /**
     * Android needs view type ids from 0 to getViewTypeCount() minus 1, which here means 0 and 1.
     */
    private final int TYPE_SIMPLE = 0;
    private final int TYPE_REQUEST = 1;

    private final ArrayList<Activity> activities;
    private final int rowCellId;

    private boolean multiSelect;

    TextView title;
    TextView subtitle;
    ImageView checkbox;
    ImageView chevron;

    private Context context;
    private Activity currentActivity;


    public UpcomingActivityTypeAdapter(int rowCellId, ArrayList<Activity> activities, boolean multiSelect) {
        this.rowCellId = rowCellId;
        this.activities = activities;
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        // One extra row for the request entry, so 3 activities give 4 rows: positions 0 to 2 are
        // activities and 3 is the request row.
        return activities.size() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        // With 3 activities, i = 3 gives 3 + 1 == 4 == getCount(), so only that last position
        // returns TYPE_REQUEST.
        return (i + 1 == getCount()) ? TYPE_REQUEST : TYPE_SIMPLE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return getActivity(i);
    }

    public Activity getActivity(int index) {
        // The last position has no activity, so the index must stay below activities.size().
        return activities.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(rowCellId, parent, false);

        title = (TextView) rowView.findViewById(R.id.time_header);
        subtitle = (TextView) rowView.findViewById(R.id.time_subheader);
        checkbox = (ImageView) rowView.findViewById(R.id.time_checked);
        chevron = (ImageView) rowView.findViewById(R.id.continue_arrow);

        if (getItemViewType(i) == TYPE_REQUEST) {
            if (multiSelect) {
                // INVISIBLE keeps the checkbox's space in multi-select mode, while GONE removes it
                // in single-select mode.
                checkbox.setVisibility(View.INVISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }
            subtitle.setVisibility(View.GONE);

            title.setText("Request a new time");
        } else {
            // The field is set here, but its value is read only within this call.
            currentActivity = activities.get(i);

            if (multiSelect) {
                checkbox.setVisibility(View.VISIBLE);
                chevron.setVisibility(View.GONE);

                if (currentActivity.getIsSelected()) {
                    checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.select_box_selected));
                    checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.vintGreenColor), PorterDuff.Mode.SRC_ATOP);
                } else {
                    checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.select_box_default));
                    checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                checkbox.setVisibility(View.GONE);
                chevron.setVisibility(View.VISIBLE);

                chevron.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chevron_right));
                chevron.getDrawable().setColorFilter(context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
            }

            // Set the time
            title.setText(currentActivity.getStartTimeFormatted());

            // Set the subtitle
            subtitle.setVisibility(View.VISIBLE);
            // A positive maximum gives a spots line: a maximum of 5 with 3 booked shows "2/5 spots
            // left", and a maximum of 1 with 0 booked shows "1/1 spot left", because the plural
            // follows the maximum rather than the number left.
            if (currentActivity.getMaxUsers() > 0) {
                subtitle.setText(String.format("%s/%s spot%s left",
                        currentActivity.getMaxUsers() - currentActivity.getBookedUsers(),
                        currentActivity.getMaxUsers(),
                        (currentActivity.getMaxUsers() == 1) ? "" : "s"));
            } else {
                // A maximum of zero or less shows this fixed label instead of a spot count.
                subtitle.setText("Requested by you");
            }
        }

        return rowView;
    }
}
