/*
 * Shows one rating as a row: the author's circular picture, a bold first name followed by the
 * formatted time, the comment text and a read-only star bar. Each constructor inflates the same
 * layout and looks up its children, so setRating can be called on any instance afterward.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Rating;
import com.veldaria.vint.transformer.CircleTransformer;

public class RatingItemView extends RelativeLayout {

	private ImageView imageView;
	private TextView author;
	private TextView comment;
	private RatingBar ratingBar;
	
	public RatingItemView(Context context) {
		super(context);
		initialize(context);
	}

	public RatingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public RatingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	 private void initialize(Context context) {
		 LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 layoutInflater.inflate(R.layout.rating_item_view, this);
         imageView = (ImageView) findViewById(R.id.user_img);
         author = (TextView) findViewById(R.id.rating_author);
         comment = (TextView) findViewById(R.id.rating_comment);
         ratingBar = (RatingBar) findViewById(R.id.rating_bar);
         // Display only: taps and drags cannot change the stars.
         ratingBar.setIsIndicator(true);
         LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
         // Index 2 is the third layer of the bar's layer drawable, the filled-star layer in the
         // platform rating bar; SRC_ATOP tints only the pixels that layer draws.
         layerDrawable.getDrawable(2).setColorFilter(
             getResources().getColor(R.color.vintYellowColor), PorterDuff.Mode.SRC_ATOP);

	}
	 
	public void setRating(Rating rating) {
		author.setText(Html.fromHtml("<b>" + rating.getUser().getFirstName() + ",</b> " + rating.getTimeFormatted()));
		comment.setText(rating.getComment());
		// The score is truncated to a whole number, so 4.7 shows as 4 stars.
		ratingBar.setRating(rating.getScore().intValue());
		
		VintApplication.picasso()
        .load(rating.getUser().getPicture())
        .fit()
        .centerCrop()
        .transform(new CircleTransformer())
        .into(imageView);

	}
}
