/*
 * Serves each rating as a RatingItemView. It creates one when the list has none to recycle, and
 * otherwise gives the recycled view the new rating.
 */
package com.veldaria.vint.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldaria.vint.model.Rating;
import com.veldaria.vint.views.RatingItemView;

import java.util.ArrayList;

/**
 * Keeps the passed list by reference, so ratings added to it show after notifyDataSetChanged.
 */
public class RatingsAdapter extends BaseAdapter {
    private ArrayList<Rating> ratings;

    public RatingsAdapter(ArrayList<Rating> ratings) {
        this.ratings = ratings;
    }

    @Override
    public int getCount() {
        return ratings.size();
    }

    @Override
    public Rating getItem(int position) {
        return ratings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RatingItemView row;

        if (convertView == null) {
            row = new RatingItemView(parent.getContext());
        } else {
            // The cast assumes recycled views come only from this adapter, which creates nothing
            // but RatingItemViews.
            row = (RatingItemView) convertView;
        }

        // Runs for new and reused rows alike, so a reused row never keeps the previous rating.
        row.setRating(ratings.get(position));
        return row;
    }
}
