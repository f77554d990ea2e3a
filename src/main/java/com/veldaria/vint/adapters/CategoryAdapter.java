/*
 * Adapts a fixed list of categories for a list view. getView reuses a recycled row when it is
 * given one and otherwise inflates the layout id passed in. It then sets the category's name and
 * starts Picasso loading its icon URL into the row.
 */
package com.veldaria.vint.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Category;

import java.util.ArrayList;

/**
 * One row per category: its name and its icon.
 */
public class CategoryAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes to the caller's list show only after notifyDataSetChanged.
     */
    private final ArrayList<Category> categories;
    private final int rowCellId;

    public CategoryAdapter(int cellLayoutId, ArrayList<Category> categories) {
        this.rowCellId = cellLayoutId;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the order of the list and are not tied to
        // a category.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself.
            row = LayoutInflater.from(parent.getContext()).inflate(rowCellId, parent, false);
        }

        Category category = categories.get(position);
        ((TextView) row.findViewById(R.id.category_name)).setText(category.getName());
        // Picasso cancels an earlier load into the same ImageView, so a recycled row does not end
        // up with another category's icon.
        VintApplication.picasso()
                .load(category.getIcon())
                .into((ImageView) row.findViewById(R.id.category_icon));

        return row;
    }
}
