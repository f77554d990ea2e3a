/*
 * Shows a user's picture cropped into a circle inside the given layout, loading a fixed default
 * image when the user has none; onDraw also paints a circle with an anti-aliased paint.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

public class PortraitView extends RelativeLayout {

    ImageView imageView;
    Context context;
    Paint paint;
    String defaultImg = "https://assets.example/static/default_user-512x512.png";

    public PortraitView(Context context, int resourceId) {
        super(context);
        initialize(context, resourceId);
    }

    /**
     * The circle sits at (30, 30) with radius 30 in raw pixels and is drawn after the layout's own
     * drawing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(30, 30, 30, paint);
    }

    public void initialize(Context context, int resourceId) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resourceId, this);

        imageView = (ImageView) findViewById(R.id.imageView);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setImage(User user) {
        // A null picture falls back to defaultImg; fit() makes Picasso wait until the image view
        // has a measured size.
        String imgUrl = user.getPicture() == null ? defaultImg : user.getPicture();
        VintApplication.picasso().load(imgUrl).fit().centerCrop()
                .transform(new CircleTransformer()).into(imageView);
    }
}
