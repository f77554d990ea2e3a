/*
 * Shows the final thank-you screen of the booking flow, offers sharing, and copies the user's
 * invitation URL to the clipboard when any part of the invite block is tapped. onCreate reads an
 * optional activity, activity type and plan id from the intent; the activity type decides the
 * wording. Done returns RESULT_OK so earlier flow steps started with CONFIRMATION_RESULT_KEY can
 * close too.
 */
package com.veldaria.vint.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.listeners.ShareActivityClickListener;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.User;

import java.util.Date;

public class BookingConfirmation extends DrawerActivity {
	
	/**
	 * The request code of each step of the booking flow (PickTimesActivity, BookingSpecification
	 * and this screen), so that this screen's RESULT_OK is passed back along it.
	 */
	public static final int CONFIRMATION_RESULT_KEY = 7;

	private ActivityType currentActivityType;
	private Activity currentActivity;
	private Date startTime;
	private Integer currentPlan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is reported before the superclass onCreate runs.
		VintApplication.trackView("Booking confirmed");
		super.onCreate(savedInstanceState);
		setAsChildView();
		currentActivity = (Activity) getIntent().getSerializableExtra("activity");
		currentActivityType = (ActivityType) getIntent().getSerializableExtra("activityType");
		currentPlan = (Integer) getIntent().getSerializableExtra("planId");
		
		TextView message = (TextView) findViewById(R.id.msg);
		TextView inviteCode = (TextView) findViewById(R.id.invite_code);
		TextView inviteCodeSubtext = (TextView) findViewById(R.id.invite_code_subtext);
		
		ImageView shareIcon = (ImageView) findViewById(R.id.share_icon);
		// The thanked item is named "booking" when an activity is present, "request" when only an
		// activity type is, and "order" otherwise (for example a plan purchase).
		String action = "order";
		if (currentActivity != null){
			action = "booking";
		} else if (currentActivityType != null){
			action = "request";
		}
		message.setText("Great success!\n\nThank you for your " +action+ " " + User.getMe().getFirstName() + ",\n");
		// Only a request with no activity and no plan promises a reply from the instructor; every
		// other case gets the same closing line.
		if (currentActivity != null || currentPlan != null){
			message.append("you’re our favorite client!");
		}else{
			if (currentActivityType != null){
				message.append(currentActivityType.getInstructor().getFirstName() +" will get back to you ASAP!");
			}else{
				message.append("you’re our favorite client!");
			}
		}
		shareIcon.setOnClickListener(new ShareActivityClickListener(this, currentActivity, null));
		Drawable shareImage = getResources().getDrawable(android.R.drawable.ic_menu_share);
		shareIcon.setImageDrawable(shareImage);
		
		User user = User.getMe();
		inviteCode.setText(user.getInvitationCode());
		inviteCodeSubtext.setText("Invite your friends using your code "+user.getInvitationCode() + " to give them a sweet deal when they sign up.");
		// One listener serves the code, its subtext and the wrapper, so a tap anywhere in the
		// invite block copies the invitation URL, not the displayed code.
		View.OnClickListener clicker = new CopyTextClickListener(user.getInvitationUrl());
		inviteCode.setOnClickListener(clicker);
		inviteCodeSubtext.setOnClickListener(clicker);
		findViewById(R.id.invite_code_wrapper).setOnClickListener(clicker);
		
		Button back = (Button) findViewById(R.id.back);
		back.setText("Done");
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				
			}
			
		});
	}
	
	@Override
	protected int getLayoutId(){
        return R.layout.activity_booking_confirmation;
	}
	
	/**
	 * Puts the given URL on the clipboard as a raw URI labelled "invite code" and confirms with a
	 * short toast.
	 */
	private class CopyTextClickListener implements View.OnClickListener{
		
		private String url;
		
		public CopyTextClickListener(String url){
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newRawUri("invite code", Uri.parse(url)));
			Toast.makeText(BookingConfirmation.this, "Copied to clipbard", Toast.LENGTH_SHORT)
				 .show();
		}
		
	}

}
