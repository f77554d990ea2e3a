/*
 * Builds a profile header for a given user or, when that user is null and someone is signed in,
 * for the signed-in user. It shows an avatar and a name, plus sign-in, contact and add-activity
 * buttons depending on who is being viewed. The constructor stores the context and user, then
 * initialize inflates the layout, wires the buttons and calls loadUser before loadProfile. Contact
 * and activity-type lookups run through asynchronous callbacks that reveal buttons when they
 * answer. Adding an activity goes from a type-picking dialog to a time picker and an API create
 * call, after which the hosting activity is restarted.
 */
package com.veldaria.vint.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.fragments.TimePickerFragment;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Relation;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ProfileHeaderView extends LinearLayout {

 	/**
 	 * May be null on entry; loadUser replaces null with the signed-in user, so it stays null only
 	 * for a signed-out visitor.
 	 */
 	private User user;
 	ImageView userImage;
 	TextView userName;
 	Button signInButton;
 	Button contactButton;
 	Button addActivity;
 	Context context;
 	/**
 	 * Set only when the instructor's activity types load without error; addActivity treats null or
 	 * an empty list as having no types.
 	 */
 	private ArrayList<ActivityType> activityTypes;
 	/**
 	 * Both flags stay false when no one is signed in, which hides the schedule view and skips the
 	 * instructor and contact lookups.
 	 */
 	private boolean isMe;
 	private boolean isInstructor;
 	
 	/**
 	 * Several click handlers cast this context to Activity, so it must be an Activity.
 	 */
 	public ProfileHeaderView(Context _context, int layoutId, User _user) {
 		super(_context);
 		
 		context = _context;
 		user = _user;
 		
 		initialize(context, layoutId);
 	}

 	public void initialize(final Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        
        userImage = (ImageView) findViewById(R.id.user_image);
        userName = (TextView) findViewById(R.id.user_name);
        signInButton = (Button) findViewById(R.id.user_sign_in);
        contactButton = (Button) findViewById(R.id.contact_user);
        addActivity = (Button) findViewById(R.id.add_activity);
        
        signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				new VintLinker(context).showLogin(true);				
			}
		});
        
        contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				new VintLinker(context).showConversation(user);
				((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
        
        addActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addActivity();
			}
		});
        
        // Order matters: loadProfile branches on isMe and isInstructor, which only loadUser
        // computes.
        loadUser();
        loadProfile();
        
 	}
 	
 	private void loadUser() {
		if (ApiClient.isSignedIn()) {
			// A null user means the viewer is looking at their own profile, so the signed-in user
			// is substituted before the flags below are computed.
			if (user == null) {
				user = User.getMe();
			}
			
			isMe = user.getId() == User.getMe().getId(); 
			isInstructor = user.hasRole("instructor");
		}
	}
 	
 	private void loadProfile() {
 		if (user != null) {
	        VintApplication.picasso()
	            .load(user.getPicture())
	        	.fit()
	        	.centerCrop()
	        	.transform(new CircleTransformer())
	        	.into(userImage);
	        
 			userName.setText(user.getName());
	        signInButton.setVisibility(View.GONE);
	        
	        // Only an instructor viewing their own profile can get the add-activity button, and it
	        // appears only once the types arrive.
	        if (isMe && isInstructor) {
	        	loadActivityTypes();
	        }
	        
			if (ApiClient.isSignedIn() && !isMe) {
				contactRelated();	
			}
        }
        else {
        	userName.setText("Hey there, stranger!");

			VintApplication.picasso()
            	.load(R.drawable.default_user)
        		.fit()
        		.centerCrop()
        		.transform(new CircleTransformer())
        		.into(userImage);
        
        	signInButton.setVisibility(View.VISIBLE);
		}
        // isMe is false both for another user and for a signed-out visitor, so the schedule shows
        // only on one's own profile.
        if (!isMe) {
	        findViewById(R.id.schedule).setVisibility(View.GONE);
        }
    }

	/**
	 * Fetches all relations and shows the contact button if the viewed user is among them; a null
	 * response counts as no match and falls through to contactInstructor.
	 */
	public void contactRelated() {
		Relation.getAll(new ApiCallback<List<Relation>>() {
			
			@Override
			public void complete(List<Relation> response, Throwable error) {
				boolean contactable = false;
				if (response != null) {
					for(Relation relation : response) {
						
						if (relation.getUser().getId() == user.getId()) {
							contactButton.setText("Contact " + user.getFirstName());
							contactButton.setVisibility(View.VISIBLE);
							contactable = true;
						}
					}
				}
				
				if (!contactable) {
					contactInstructor();
				}
				
			}
		});
		
	}
	
	/**
	 * Second chance for the contact button: refetches the viewed user by id and shows the button
	 * only if that user has the instructor role; a null response leaves the button unchanged.
	 */
	public void contactInstructor() {
		User.getById(user.getId(), new ApiCallback<User>() {

			@Override
			public void complete(User response, Throwable error) {
				if (response != null) {
					if (response.hasRole("instructor")) {
						contactButton.setText("Contact " + user.getFirstName());
						contactButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
	}
	
	/**
	 * Loads the viewed instructor's activity types and reveals the add-activity button only on
	 * success, so a tap on that button normally finds a filled list.
	 */
	public void loadActivityTypes() {
		ActivityType.getByInstructorId(user.getId(), true,
				new ApiCallback<ArrayList<ActivityType>>() {

					@Override
					public void complete(ArrayList<ActivityType> response,
							Throwable error) {
						if (error == null) {
							activityTypes = response;
							addActivity.setVisibility(View.VISIBLE);
						} else
							Log.d("Vint", "OMG something is broken");
					}
				});
	}
	
	/**
	 * Entry point of the add-activity flow: a list dialog of type titles, then showTimePicker for
	 * the chosen type; with no types loaded, an informational dialog is shown instead.
	 */
	public void addActivity() {
		if (activityTypes != null && activityTypes.size() > 0) {
			// Display a dialog to pick the activity type
			ArrayList<String> activityTypesTitles = new ArrayList<String>();
			// Titles are added in list order, so the dialog's which index maps straight back to
			// activityTypes; a private type titled Yoga is listed as Yoga (private).
			for (ActivityType activityType : activityTypes) {
				if (activityType.isPrivate()) {
					activityTypesTitles.add(activityType.getTitle()
							+ " (private)");
				} else {
					activityTypesTitles.add(activityType.getTitle());
				}
			}
			final String[] titles = new String[activityTypesTitles.size()];
			activityTypesTitles.toArray(titles);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("1. Pick activity type").setItems(titles,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ActivityType activityType = activityTypes
									.get(which);
							showTimePicker(activityType);
						}
					});

			builder.show();
		} else {
			// There are no activity types available
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("No activity types found")
					.setMessage(
							"You can add new activity types using the web admin tool")
					.setNeutralButton("OK", null);
			builder.show();
		}
	}

	/**
	 * Opens a time picker with the activity type and a title as arguments; the picked date and the
	 * type become a new activity sent to the API.
	 */
	public void showTimePicker(final ActivityType activityType) {
		TimePickerFragment pickFrag = new TimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("activityType", activityType);
		bundle.putString("title", "Pick a time");
		pickFrag.setArguments(bundle);

		pickFrag.show(((Activity) context).getFragmentManager(), "timePicker");
		pickFrag.setTimePickerListener(new TimePickerFragment.TimePickerListener() {
			@Override
			public void onTimeSelected(Date date) {
				// Create activity
				TimeZone deviceZone = TimeZone.getDefault();
				TimeZone.setDefault(TimeZone.getTimeZone(activityType
						.getTimeZone()));
				// The JVM-wide default time zone is the activity type's zone only while the
				// activity is built and created; the device's zone is put back right after.
				com.veldaria.vint.model.Activity activity = new com.veldaria.vint.model.Activity(date, activityType);

				activity.create(new ApiCallback<com.veldaria.vint.model.Activity>() {
					@Override
					public void complete(com.veldaria.vint.model.Activity response, Throwable error) {
						if (error == null) {
							Toast.makeText(context, "activity created!",
									Toast.LENGTH_SHORT).show();
							// On success the hosting activity finishes and is started again with
							// its own intent, which rebuilds the screen from scratch.
							Intent intent = ((Activity) context).getIntent();
							((Activity) context).finish();
							context.startActivity(intent);
						} else {
							Toast.makeText(context, "Creating activity failed",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				TimeZone.setDefault(deviceZone);
			}
		});
	}
	
}
