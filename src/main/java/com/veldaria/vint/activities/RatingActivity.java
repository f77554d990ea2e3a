/*
 * Lets a user rate a finished booking with one to five stars and an optional comment, or skip the
 * rating. onCreate reads the booking and suggested order from the launching intent, then
 * initialize fills the header from the booking and builds five star buttons. The first star tap
 * slides the content up and fades in the comment box. Each tap updates the star images and
 * ratingValue, and ratingValue decides which options menu is shown. Saving, from the done item or
 * from skip, sends a Rating and then either opens RatingCompletedActivity for a score of four or
 * more or finishes.
 */
package com.veldaria.vint.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.Rating;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.HashMap;

public class RatingActivity extends DrawerActivity {

    /**
     * Set on the first star tap so the slide-up and comment fade run once, however many times the
     * rating changes afterwards.
     */
    boolean movedViews;

    TextView title;
    TextView subtitle;
    TextView startTime;
    TextView starText;
    TextView skip;
    ImageView instructorImage;
    LinearLayout stars;

    EditText comment;

    /**
     * Screen density, used to turn dp sizes into pixels; at a density of 2.0 the 25dp stars become
     * 50px wide with 14px side margins.
     */
    float scale;

    Booking booking;

    /**
     * Replaced in onCreate by the intent extra, which is null if the launcher sent none; it is
     * only passed on to RatingCompletedActivity, where null selects the invite screen instead of
     * the order offer.
     */
    HashMap<String,Object> suggestedOrder = new HashMap<String, Object>();

    /**
     * Null until a star is tapped, and set back to null by skip; onCreateOptionsMenu and
     * saveRating both branch on it.
     */
    Integer ratingValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        toolbar.setNavigationIcon(null);

        booking = (Booking) getIntent().getSerializableExtra("booking");
        suggestedOrder = (HashMap<String, Object>) getIntent().getSerializableExtra("suggestedOrder");

        // initialize reads booking, so the extras have to be read before it runs.
        initialize();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rating;
    }

    private void initialize() {
        scale = getResources().getDisplayMetrics().density;

        // Get and set text views
        stars = (LinearLayout) findViewById(R.id.stars);
        skip = (TextView)findViewById(R.id.skip);
        title = (TextView)findViewById(R.id.title);
        subtitle = (TextView)findViewById(R.id.subtitle);
        startTime = (TextView)findViewById(R.id.start_time);
        instructorImage = (ImageView)findViewById(R.id.instructor_profile_image);
        starText = (TextView)findViewById(R.id.star_text);
        comment = (EditText) findViewById(R.id.rating_comment);

        title.setText(booking.getActivityType().getTitle());
        subtitle.setText("with " + booking.getActivityType().getInstructor().getName());
        startTime.setText(booking.getActivity().getStartTimeFormatted());
        starText.setText("How was your workout with " + booking.getActivityType().getInstructor().getFirstName() + "?");

        // Loads the instructor picture scaled to the view and cropped into a circle.
        VintApplication.picasso().load(booking.getActivityType().getInstructor().getPicture()).fit().centerCrop().transform(new CircleTransformer())
                .into(instructorImage);

        // Dynamically create stars
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(25*scale),(int)(25*scale));
        lp.setMargins((int)(7*scale),0,(int)(7*scale),0);
        // Star i gets a listener for rating i, so child index i-1 is star i; setRating depends on
        // this, which holds while the stars layout contains only these five buttons.
        for (int i=1;i<=5;i++){
            Button star = new Button(this);
            star.setBackgroundResource(R.drawable.star);
            star.setOnClickListener(new OnRatingClickListener(i));

            stars.addView(star, stars.getChildCount(), lp);
        }

        skip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing ratingValue sends the rating with no score and makes saveRating
                        // take the finish branch.
                        ratingValue = null;
                        saveRating("Workout didn't happen");
                    }
                }
        );
    }


    public class OnRatingClickListener implements View.OnClickListener{
        int rating;

        public OnRatingClickListener(int rating){
            this.rating = rating;
        }

        @Override
        public void onClick(View view) {
            setRating(rating);
            if (!movedViews) {
                movedViews = true;
                moveViews();
            }
        }
    }

    public void moveViews() {

        final LinearLayout activityView = (LinearLayout)findViewById(R.id.rating_activity_info);
        final LinearLayout containerView = (LinearLayout)findViewById(R.id.rating_container);

        // Shifts up by the info block's measured height plus a 20dp gap; the same animation
        // instance runs on both views so they move in step.
        TranslateAnimation animation = new TranslateAnimation(0,0,0,-(activityView.getMeasuredHeight() + (int)(20*scale)));
        animation.setDuration(400);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation only moves the drawing, so the container's top margin is set to
                // the same negative offset to keep it in the raised position after the animation
                // ends.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)containerView.getLayoutParams();
                lp.setMargins(lp.leftMargin,-(activityView.getMeasuredHeight() + (int)(20*scale)),lp.rightMargin,lp.bottomMargin);
                containerView.setLayoutParams(lp);

                showComment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        activityView.startAnimation(animation);
        containerView.startAnimation(animation);

    }

    public void showComment() {

        View commentBox = findViewById(R.id.rating_comment);
        commentBox.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(commentBox, View.ALPHA, 0, 1);
        fadeIn.setDuration(200);
        fadeIn.start();
    }

    public void setRating(int rating) {

        // The options menu is rebuilt to follow ratingValue: null keeps the parent's menu, and any
        // rating shows the rating menu with the done item.
        invalidateOptionsMenu();

        ratingValue = rating;

        // The first loop clears the stars above the rating and the second marks stars 1 to rating
        // as selected; for a rating of 3, children 3 and 4 get the plain star and children 2, 1
        // and 0 the selected one.
        int i = rating;
        while(i < 5) {
            stars.getChildAt(i++).setBackgroundResource(R.drawable.star);
        }
        i = rating;
        while(i > 0) {
            stars.getChildAt(i-1).setBackgroundResource(R.drawable.star_selected);
            i--;
        }

    }

    private void saveRating(String comment) {
        // Sent before deciding where to go next, with a score that is null after a skip.
        new Rating(booking.getId(), ratingValue, comment).create(null);

        // Check if the score merits an upsell
        if (ratingValue != null && ratingValue >= 4) {
            Intent showRatingCompletedIntent = new Intent(this, RatingCompletedActivity.class);
            showRatingCompletedIntent.putExtra("modal", true);
            showRatingCompletedIntent.putExtra("suggestedOrder", suggestedOrder);
            startActivity(showRatingCompletedIntent);
        } else {
            finish(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ratingValue == null) {
            super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_rating, menu);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The typed comment is saved together with the current ratingValue.
        if (id == R.id.action_done){
            saveRating(comment.getText().toString());
        }

        return super.onOptionsItemSelected(item);
    }
}
