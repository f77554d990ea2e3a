/*
 * Builds a row of user pictures and positions them itself. setUsers clears the row and adds one
 * 35dp ImageView per user. The signed-in user's picture gets a differently configured circle
 * transformer. onLayout places each child a little left of the previous child's right edge, then
 * shrinks the view's own width to end at the last picture. A click passes the same list to
 * UserListActivity.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.UserListActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.ArrayList;

/**
 * Shows user pictures as an overlapping row; a click opens the full user list.
 */
public class UsersRowView extends RelativeLayout {
    public UsersRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsers(final ArrayList<User> users,
                         final int containerLayoutId) {
        // Each picture is a 35dp square, for example 105 pixels at density 3.0.
        float picSizePixels =
                getResources().getDisplayMetrics().density * 35;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                (int)picSizePixels, (int)picSizePixels);

        CircleTransformer transformation =
                new CircleTransformer();
        // The transformer for the signed-in user is built with the primary color and a 2dp value.
        CircleTransformer currentUserTransformation =
                new CircleTransformer(getResources()
                        .getColor(R.color.vintPrimaryColor),
                        2 * getResources().getDisplayMetrics().density);

        // Clearing first keeps repeated calls from piling up old pictures.
        removeAllViews();
        for (User user : users) {
            ImageView img = new ImageView(getContext());

            VintApplication.picasso().load(user.getPicture()).fit().centerCrop()
                    .transform((ApiClient.isSignedIn() &&
                            user.getId() == User.getMe().getId()) ?
                            currentUserTransformation : transformation)
                    .into(img);
            // Index -1 appends, and later inserts land before the last child. For users A, B, C
            // this gives [A], then [B, A], then [B, C, A].
            addView(img, getChildCount() - 1, params);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(getContext(), UserListActivity.class);
                // The list goes as a Serializable extra, so its User items must be serializable
                // for the intent to be delivered.
                intent.putExtra("users", users);
                getContext().startActivity(intent);

            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each later child starts at (childWidth - margin) * i. With 105-pixel pictures and a
        // 21-pixel margin, the second spans 84..189 and the third 168..273, so width becomes 273.
        // With at most one child, width stays r - l.
        int size = getMeasuredHeight();
        int margin = (int) (7 * getResources().getDisplayMetrics().density);
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            if (i == 0) {
                child.layout(i * childWidth, 0, (i + 1) * childWidth, size);
            } else {
                child.layout((childWidth - margin) * i, 0,
                        ((childWidth - margin) * i) + childWidth, size);
                width = (childWidth - margin) * i + childWidth;
            }
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        setLayoutParams(params);
    }
}
