/*
 * A row of the navigation drawer: the constructor inflates hamburger_item_row and caches the icon,
 * title and counter views, and loadItem fills them from a HamburgerItem, tinting icon and title by
 * whether the row is the active one and showing a count badge.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.HamburgerItem;

public class HamburgerItemView extends LinearLayout {
    private ImageView iconView;
    private Context context;
    private HamburgerItem item;
    private TextView titleView;
    private TextView counter;

    public HamburgerItemView(Context context, HamburgerItem item) {
        super(context);
        this.context = context;
        this.item = item;
        initialize(this.context);
    }

    public void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hamburger_item_row, this);

        iconView = (ImageView) findViewById(R.id.rowIcon);
        titleView = (TextView) findViewById(R.id.rowText);
        counter = (TextView) findViewById(R.id.row_count);
    }

    /**
     * The item passed here replaces the one given to the constructor.
     */
    public void loadItem(HamburgerItem item, boolean isActive) {
        this.item = item;
        titleView.setText(this.item.getTitle());

        Drawable drawable = getResources().getDrawable(item.getIcon());

        // The active row gets primary-colour tinting and a lighter gray background; other rows get
        // a translucent black icon and black text. SRC_ATOP tints only the icon's opaque pixels.
        if (isActive) {
            titleView.setTextColor(getResources().getColor(R.color.vintPrimaryColor));
            drawable.setColorFilter(getResources().getColor(R.color.vintPrimaryColor), PorterDuff.Mode.SRC_ATOP);
            findViewById(R.id.hamburger_item).setBackgroundColor(getResources().getColor(R.color.lighterGrayColor));
        } else {
            drawable.setColorFilter(getResources().getColor(R.color.iconTransparentBlack), PorterDuff.Mode.SRC_ATOP);
            titleView.setTextColor(getResources().getColor(R.color.black));
        }


        // A count of zero or below hides the badge instead of showing "0".
        if (item.getCount() > 0) {
            counter.setVisibility(VISIBLE);
            counter.setText(Integer.toString(item.getCount()));
        } else {
            counter.setVisibility(GONE);
        }

        iconView.setImageDrawable(drawable);
    }
}
