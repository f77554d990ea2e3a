/*
 * Shows an instructor's profile from the User passed as the "instructor" argument: picture, name,
 * location, description, a star rating, a contact button, and a list of the instructor's activity
 * types fetched from the API. The first onCreateView call builds and fills the view and caches it
 * in the view field, so later calls return that same hierarchy without filling it again. Activity
 * types arrive asynchronously through loadList and are added as rows to a LinearLayout, each row
 * opening that activity's details when tapped. Tapping contact opens a conversation with the
 * instructor when signed in, and otherwise opens the login screen.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.adapters.ActivityTypeListAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;

public class InstructorPageFragment extends Fragment {

    /**
     * Root view cached across onCreateView calls; once set, every later call returns it and skips
     * all of the setup.
     */
    private View view;
    User instructor;
    ImageView img;
    TextView name;
    TextView description;
    TextView market;
    TextView ratingCount;
    Button contact;
    RatingBar ratingBar;
    /**
     * Set to true just before the login screen is opened from loadInstructorConversation.
     */
    boolean startConversationFromLogin = false;

    public InstructorPageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_instructor_page, container, false);

        // Precondition: the arguments must hold a User under "instructor"; without arguments,
        // getArguments() returns null and this line throws.
        instructor = (User)getArguments().getSerializable("instructor");

        initialize();

        String urlImg = instructor.getPicture();
        // The picture is optional; with a null URL nothing is loaded into the image view.
        if(urlImg != null) {
            VintApplication.picasso().load(urlImg).fit().transform(new CircleTransformer()).centerCrop().into(img);
        }
        name.setText(instructor.getName());
        market.setText(instructor.getLocationName());
        description.setText(instructor.getDescription());

        // ratings
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 of the RatingBar's layered progress drawable is the filled-star layer, so only
        // the filled stars are tinted yellow.
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.vintYellowColor), PorterDuff.Mode.SRC_ATOP);
        ratingBar.setIsIndicator(true);
        // With zero ratings the bar is disabled and reads " (no ratings)" instead of showing zero
        // stars; a count of 12 with rating 4.5 shows 4.5 stars and " (12)".
        if(instructor.getRatingCount() == 0) {
            ratingBar.setEnabled(false);
            ratingCount.setText(" (no ratings)");
        } else {
            ratingBar.setRating(instructor.getRating());
            ratingCount.setText(" (" + instructor.getRatingCount() + ")");
        }


        // A first name of Sam gives the label "CONTACT SAM".
        String contactText = "contact "+instructor.getFirstName();
        contact.setText(contactText.toUpperCase());

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadInstructorConversation();
            }
        });

        loadList();
        return view;
    }

    /**
     * Must run after inflation, because every lookup searches the inflated view.
     */
    private void initialize() {
        name = (TextView) view.findViewById(R.id.instructor_name);
        img = (ImageView) view.findViewById(R.id.instructor_img);
        market = (TextView) view.findViewById(R.id.market);
        description = (TextView) view.findViewById(R.id.description);
        contact = (Button) view.findViewById(R.id.contact_instructor);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingCount = (TextView) view.findViewById(R.id.rating_count);
    }

    /**
     * On error the failure is only logged, and the activity list stays empty.
     */
    public void loadList() {
        ActivityType.getByInstructorId(instructor.getId(), new ApiCallback<ArrayList<ActivityType>>() {
            @Override
            public void complete(ArrayList<ActivityType> activityTypes, Throwable error) {
                if(error == null) {
                    loadActivityTypes(activityTypes);
                } else {
                    Log.d("Vint", "error loadList");
                }
            }
        });
    }

    private void loadActivityTypes(final ArrayList<ActivityType> activityTypeList) {
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.activity_types_list);
        ActivityTypeListAdapter adapter = new ActivityTypeListAdapter(R.layout.activitytype_row, activityTypeList);
        // The adapter serves only to build row views; a null convertView makes a new view for
        // every row, and inserting at index i keeps rows in list order.
        for(int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, listLayout);
            // Captured per row so each click listener opens the activity type of its own row.
            final ActivityType currentActivityType = activityTypeList.get(i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new VintLinker(getActivity()).showActivityDetails(currentActivityType, "Instructor");
                }
            });
            listLayout.addView(row, i);
        }
    }

    /**
     * Signed-in state is checked on each tap, so a user who logs in and returns can then open the
     * conversation.
     */
    private void loadInstructorConversation() {
        if(ApiClient.isSignedIn()) {
            new VintLinker(getActivity()).showConversation(instructor);
        } else {
            this.startConversationFromLogin = true;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }
}
