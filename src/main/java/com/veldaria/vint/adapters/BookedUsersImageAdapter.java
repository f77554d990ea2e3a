/*
 * Shows each booked user as a PortraitView built from the user_picture layout. A recycled view is
 * kept, and only its image is reset to the user at that position.
 */
package com.veldaria.vint.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldaria.vint.R;
import com.veldaria.vint.model.User;
import com.veldaria.vint.views.PortraitView;

import java.util.ArrayList;

public class BookedUsersImageAdapter extends BaseAdapter {
    Context context;
    ArrayList<User> bookedUsers;
    int cellLayoutId;

    public BookedUsersImageAdapter(Context c, ArrayList<User> bookedUsers) {
        context = c;
        this.bookedUsers = bookedUsers;
        cellLayoutId = R.layout.user_picture;
    }

    @Override
    public int getCount() {
        return bookedUsers.size();
    }

    @Override
    public User getItem(int position) {
        return bookedUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) { // create a new PortraitView for each item referenced by the Adapter
        // The cast relies on convertView being a view this adapter returned earlier, which is
        // always a PortraitView.
        PortraitView v = (PortraitView)convertView;
        // The context stored by the constructor is overwritten with the parent's context on each
        // call.
        context = parent.getContext();

        if (convertView == null) {
            // if it's not recycled, create a new view
            v = new PortraitView(context, cellLayoutId);
        }
        v.setImage(bookedUsers.get(position));

        return v;
    }
}
