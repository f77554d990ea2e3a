/*
 * Shows users with a name and a circle-cropped picture, reusing rows the list hands back. The
 * constructor chosen fixes the mode. The two-argument one shows neither checkbox nor spinner. The
 * three-argument one turns on multi-select, where a null selection list shows a loading spinner,
 * and once setSelectedUsers supplies a list, each row's checkbox is tinted by whether that list
 * contains its user. setSelectedUsers does not notify the list, so callers redraw afterward.
 */
package com.veldaria.vint.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {
    private final List<User> users;
    private final int layoutId;
    private final boolean multiSelect;
    /**
     * In multi-select mode a null value means the selection is still loading, and rows show the
     * spinner until a list is set.
     */
    private List<User> selectedUsers;
    private Context context;

    /**
     * These hold the views of the most recently bound row and are overwritten on each getView
     * call.
     */
    TextView userName;
    ImageView userImg;
    ImageView checkbox;
    ProgressBar spinner;

    public UserListAdapter(int layoutId, List<User> users) {
        this.users = users;
        this.layoutId = layoutId;
        this.selectedUsers = null;
        this.multiSelect = false;
    }

    public UserListAdapter(int layoutId, List<User> users, List<User> selectedUsers) {
        this.users = users;
        this.layoutId = layoutId;
        this.selectedUsers = selectedUsers;
        this.multiSelect = true;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View rowView, ViewGroup parent) {
        context = parent.getContext();

        User currentUser = users.get(i);

        // A recycled row keeps its inflated layout, so only the view lookups and binding below run
        // again.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.layoutId, parent, false);
        }

        // Lookups repeat on every call because the fields hold only the latest row's views, not a
        // holder for each row.
        userName = (TextView) rowView.findViewById(R.id.user_name);
        userImg = (ImageView) rowView.findViewById(R.id.user_img);
        checkbox = (ImageView) rowView.findViewById(R.id.user_checked);
        spinner = (ProgressBar) rowView.findViewById(R.id.user_loader);

        userName.setText(currentUser.getName());

        // Picasso cancels an earlier request into the same ImageView, so a recycled row does not
        // end up with a previous user's picture.
        VintApplication.picasso()
                .load(currentUser.getPicture())
                .fit()
                .centerCrop()
                .transform(new CircleTransformer())
                .into(userImg);

        if (this.multiSelect) {
            if (selectedUsers == null) {
                spinner.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                checkbox.setVisibility(View.VISIBLE);

                // contains relies on User.equals, so a match depends on how User defines equality.
                if (selectedUsers.contains(currentUser)) {
                    checkbox.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.select_box_selected));

                    checkbox.getDrawable().setColorFilter(
                            context.getResources().getColor(R.color.vintGreenColor), PorterDuff.Mode.SRC_ATOP);
                } else {
                    checkbox.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.select_box_default));
                    checkbox.getDrawable().setColorFilter(
                            context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else {
            checkbox.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Takes effect on the next redraw, and a null list sends multi-select rows back to the spinner
     * state.
     */
    public void setSelectedUsers(ArrayList<User> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }
}
