/*
 * Feeds a navigation drawer whose position 0 is a header showing the signed-in user or a sign-in
 * prompt, and whose later positions map to items shifted by one. Each item row is either a
 * divider, inflated fresh, or a HamburgerItemView that is reused when possible and highlighted
 * when its position equals selected. The header and dividers are reported as disabled, so they
 * take no clicks. The adapter only stores selected, so callers change it and then refresh the
 * list.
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
import com.veldaria.vint.model.HamburgerItem;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.util.VintLinker;
import com.veldaria.vint.views.HamburgerItemView;

import java.util.ArrayList;

public class HamburgerAdapter extends BaseAdapter {
    private ArrayList<HamburgerItem> items;
    /**
     * An adapter position, not an index into items; it starts at 1, the first item below the
     * header.
     */
    private int selected;
    private Context context;

    public HamburgerAdapter(Context context, ArrayList<HamburgerItem> items) {
        this.context = context;
        this.items = items;
        selected = 1;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so 5 items give 6 rows, with the items at positions 1 to
        // 5.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return getHamburgerItem(i);
    }

    public HamburgerItem getHamburgerItem(int index) {
        // Position 0 gives index -1 and throws, so callers handle the header position before
        // asking for an item.
        return items.get(index - 1);
    }

    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int position) {
        this.selected = position;
    }

    public int getSelected() {
        return this.selected;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Get the context from the parent view group (hamburger list)
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position == 0) {
            // The header is inflated anew on each call rather than reused, so loadHeader reads the
            // current user every time the header is drawn.
            row = inflater.inflate(R.layout.drawer_header, null);
            loadHeader(row);
        } else {
            HamburgerItem item = getHamburgerItem(position);
            if (item.isDivider()) {
                row = inflater.inflate(R.layout.drawer_divider, null);
            } else {
                // A recycled header or divider is not a HamburgerItemView, so a fresh item view is
                // built in that case.
                if (!(convertView instanceof HamburgerItemView)) {
                    row = new HamburgerItemView(context, item);
                }
                ((HamburgerItemView) row).loadItem(item, position == selected);
            }
        }
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 is tested first, so the header never reaches getHamburgerItem with index -1.
        return position != 0 && !getHamburgerItem(position).isDivider();
    }

    public void loadHeader(View row) {
        TextView userName = (TextView) row.findViewById(R.id.user_name);
        TextView userEmail = (TextView) row.findViewById(R.id.user_email);
        ImageView userImage = (ImageView) row.findViewById(R.id.user_image);

        User me = User.getMe();
        // A null user means no one is signed in, and only then does tapping the image open the
        // login screen.
        if (me != null) {
            userName.setText(me.getName());

            userEmail.setVisibility(View.VISIBLE);
            userEmail.setText(me.getEmail());

            VintApplication.picasso()
                           .load(me.getPicture())
                           .fit()
                           .centerCrop()
                           .transform(new CircleTransformer())
                           .into(userImage);
        } else {
            userName.setText("Hey there, stranger!");
            userEmail.setText("Tap image to sign in");

            VintApplication.picasso()
                           .load(R.drawable.default_user)
                           .fit()
                           .centerCrop()
                           .transform(new CircleTransformer())
                           .into(userImage);

            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new VintLinker(context).showLogin(true);
                }
            });
        }
    }
}
