/*
 * Shows options in rows inflated from the given layout id, each with a title, an optional subtitle
 * and, in multi-select mode, a checkbox tinted green when its option is selected and gray
 * otherwise. Selection state lives on the Option objects in the caller's list. clearSelected
 * changes that state without notifying the list, so callers refresh it to redraw.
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
import com.veldaria.vint.model.Option;

import java.util.ArrayList;

public class QuestionOptionAdapter extends BaseAdapter {
    private final ArrayList<Option> options;
    private final int rowCellId;

    private boolean multiSelect;

    /**
     * These hold the views of the most recently bound row and are overwritten on each getView
     * call.
     */
    TextView title;
    TextView subtitle;
    ImageView checkbox;
    private Context context;


    public QuestionOptionAdapter(int rowCellId, ArrayList<Option> options, boolean multiSelect) {
        this.rowCellId = rowCellId;
        this.options = options;
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return getOption(i);
    }

    public Option getOption(int index) {
        return options.get(index);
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
        // A new row is inflated on every call and convertView is ignored, so each row is bound
        // from a fresh layout.
        View rowView = inflater.inflate(rowCellId, parent, false);

        title = (TextView) rowView.findViewById(R.id.option_text);
        subtitle = (TextView) rowView.findViewById(R.id.option_subheader);
        checkbox = (ImageView) rowView.findViewById(R.id.option_checked);

        Option currentOption = getOption(i);

        if (multiSelect) {
            checkbox.setVisibility(View.VISIBLE);
            if (currentOption.getIsSelected()) {
                checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.select_box_selected));
                // The tint goes onto the drawable just set, and SRC_ATOP colors only its opaque
                // pixels.
                checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.vintGreenColor), PorterDuff.Mode.SRC_ATOP);
            } else {
                checkbox.setImageDrawable(context.getResources().getDrawable(R.drawable.select_box_default));
                checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            checkbox.setVisibility(View.GONE);
        }

        title.setText(currentOption.getTitle());

        // A null subtitle hides the view so it takes no space in the row.
        if (currentOption.getSubtitle() != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(currentOption.getSubtitle());
        } else {
            subtitle.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Unselects all the options
     */
    public void clearSelected() {
        // Only selected options are toggled, so unselected ones are left as they are.
        for(Option o : options) {
            if (o.getIsSelected()) {
                o.toggleSelected();
            }
        }
    }
}
