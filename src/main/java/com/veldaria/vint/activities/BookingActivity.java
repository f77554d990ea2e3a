/*
 * Shows one booking-related item (a booking, a booking request, an activity request or an
 * activity) and the actions the current user may take on it. onCreate runs init, which picks the
 * item from the launching intent's extras, then setData, which fills the header and calls the load
 * methods, with loadActions wiring the click handlers before showActions decides which rows are
 * visible. currentItem, activityType, activity, bookers and incoming are set once in init and read
 * by every later method and click handler. Cancelling, responding to a request and rescheduling go
 * to the server through ApiCallback results, and most successes close or restart the screen.
 */
package com.veldaria.vint.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldaria.vint.R;
import com.veldaria.vint.api.ApiError;
import com.veldaria.vint.fragments.InstructorPageFragment;
import com.veldaria.vint.fragments.TimePickerFragment;
import com.veldaria.vint.listeners.ShareActivityClickListener;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityRequest;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Bookable;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.VintLinker;
import com.veldaria.vint.views.UsersRowView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BookingActivity extends DrawerActivity {
	
	/**
	 * Set only when the intent carries a "booking" extra; it then takes priority over every other
	 * extra in init.
	 */
	private Booking booking;
	private BookingRequest bookingRequest;
	private ActivityRequest activityRequest;
	private Activity activity;
	/**
	 * The item the screen is about, chosen in init; its runtime class decides labels, visible rows
	 * and whether the map gets a marker.
	 */
	private Bookable currentItem;
	private ActivityType activityType;
	private User user;
	/**
	 * People shown in the faces row and used as conversation members: the activity's bookers for a
	 * booking or activity, only the requester for an incoming booking request or an activity
	 * request, and empty for an outgoing booking request.
	 */
	private ArrayList<User> bookers;
	/**
	 * When non-null, the screen is in "workout is close" mode: showActions shows only the details
	 * and contact rows, and setData replaces the title.
	 */
	private Action action;
	/**
	 * True only for a booking request that incomingFor reports as addressed to the current user;
	 * it enables the accept/reject panel and hides cancel.
	 */
	private Boolean incoming;
	// View items to manipulate
	TextView title;
	TextView subtitle;
	TextView startTime;
	UsersRowView bookersFaces;
	TextView spotsLeft;
	TextView status;
	TextView location;
	MapFragment mapFragment;
	TextView paidAmount;
	TextView bookAgain;
	TextView showActivity;
	TextView contactInstructor;
	TextView showInstructor;
	TextView inviteFriends;
	TextView messageParticipants;
	TextView reschedule;
	TextView cancelItem;
	View reject;
	View accept;
	RelativeLayout respond;
	
	
	/**
	 * The order matters: setAsChildView runs before init, and setData relies on every field init
	 * assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAsChildView();
		init();
		setData();
		
	}
	
	@Override
	protected int getLayoutId(){
        return R.layout.activity_booking;
	}
	
	/**
	 * Looks up the views and resolves the shown item from the intent, trying "booking", then
	 * "bookingRequest", then "activityRequest", and falling back to the "activity" extra. That
	 * fallback dereferences activity, so a launch must supply at least one of the four extras.
	 */
	private void init(){
		// Initialize View components
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		startTime = (TextView) findViewById(R.id.start_time);
		bookersFaces = (UsersRowView) findViewById(R.id.bookers);
		spotsLeft = (TextView) findViewById(R.id.spots_left);
		
		location = (TextView) findViewById(R.id.location);
		
		paidAmount = (TextView) findViewById(R.id.paid_amount);
		
		bookAgain = (TextView) findViewById(R.id.book_again);
		showActivity = (TextView) findViewById(R.id.show_activity_details);
		contactInstructor = (TextView) findViewById(R.id.contact_instructor);
		showInstructor = (TextView) findViewById(R.id.show_instructor_details);
		
		inviteFriends = (TextView) findViewById(R.id.invite_friends);
		messageParticipants = (TextView) findViewById(R.id.message_participants);
		cancelItem = (TextView) findViewById(R.id.cancel_booking);
		
		status = (TextView) findViewById(R.id.status);
		reschedule = (TextView) findViewById(R.id.reschedule_activity);
		respond = (RelativeLayout) findViewById(R.id.respond);
		accept = findViewById(R.id.accept_request);
		reject = findViewById(R.id.reject_request);
		
		
		
		booking = (Booking) getIntent().getSerializableExtra("booking");
		bookingRequest = (BookingRequest) getIntent().getSerializableExtra("bookingRequest");
		activityRequest = (ActivityRequest) getIntent().getSerializableExtra("activityRequest");
		activity = (Activity) getIntent().getSerializableExtra("activity");
		action = (Action) getIntent().getSerializableExtra("action");
		bookers = new ArrayList<User>();
		user = User.getMe();
		incoming = false;
		// A booking is displayed through its activity, so activity is overwritten with
		// booking.getActivity() for later use by spot counts, rescheduling and sharing.
		if (booking != null){
			activity = booking.getActivity();
			activityType = activity.getActivityType();
			bookers = activity.getBookers();
			currentItem = booking;
		} else if (bookingRequest != null){
			currentItem = bookingRequest;
			activityType = bookingRequest.getActivityType();
			incoming = bookingRequest.incomingFor(user);
			if (incoming){
				bookers.add(bookingRequest.getUser());
			}
		}
		else if (activityRequest != null){
			currentItem = activityRequest;
			activityType = activityRequest.getActivityType();
			bookers.add(activityRequest.getUser());
		}
		else{
			bookers = activity.getBookers();
			currentItem = activity;
			activityType = activity.getActivityType();
		}
	}
	
	/**
	 * Fills header, status banner and subtitle according to the item's type, then runs the load
	 * methods. The cancel label starts from the class name (a Booking gives "Cancel booking", an
	 * Activity "Cancel activity") and is overwritten below for both request types.
	 */
	private void setData(){
		title.setText(activityType.getTitle());
		cancelItem.setText("Cancel " + currentItem.getClass().getSimpleName().toLowerCase());
		startTime.setText(currentItem.getTimeFormatted());
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_map);
		if (currentItem instanceof Booking || currentItem instanceof com.veldaria.vint.model.Activity){
			subtitle.setText("with " + activityType.getInstructor().getName());
			spotsLeft.setText(activity.getSpotsFormatted());
			// An activity or booking with zero booked users gets a grey "No booked users yet"
			// banner; loadBookers hides the faces row in that same case.
			if (activity.getBookedUsers()==0){
				status.setVisibility(View.VISIBLE);
				status.setText("No booked users yet");
				status.setTextColor(getResources().getColor(R.color.black));
				status.setBackgroundColor(getResources().getColor(R.color.lighterGrayColor));
			}
		}
		if (currentItem instanceof BookingRequest){
			subtitle.setText("with " + activityType.getInstructor().getName());
			cancelItem.setText("Cancel booking request");
			if (incoming){
				subtitle.setText("requested by: " + bookingRequest.getUser().getName());
				messageParticipants.setText("Message " + bookingRequest.getUser().getFirstName());
			} else {
				status.setVisibility(View.VISIBLE);
				status.setText("Request sent. Awaiting reply!");
				status.setTextColor(getResources().getColor(R.color.vintYellow));
				status.setBackgroundColor(getResources().getColor(R.color.vintLightYellow));
			}
			spotsLeft.setVisibility(View.GONE);
		} else if(currentItem instanceof ActivityRequest){
			cancelItem.setText("Cancel booking");
			subtitle.setText("with a Vint instructor");
		}
		// The title compares activity.startTime with now: a start still in the future gives
		// "starts soon", otherwise "in progress". This reads the activity field, so a launch with
		// an action extra needs an activity available.
		if (action != null){
			if (activity.startTime.after(Calendar.getInstance().getTime())){
				setTitle("Your workout starts soon!");
			} else {
				setTitle("Workout in progress");
			}
		}
		loadBookers();
		loadMap();
		loadPayment();
		loadActions();
		showActions();
	}
	
	/**
	 * Centres a non-scrolling map on the activity type's coordinates at zoom 15 and makes taps on
	 * the map or marker open the same place at the same zoom in an external viewer. The map setup
	 * is skipped when getMap returns null, while the location text is still set.
	 */
	private void loadMap(){
		location.setText(activityType.getLocationFormatted());
		MapsInitializer.initialize(this);
		
		GoogleMap map = mapFragment.getMap();
		 final double latitude = activityType.getLocationLatitude();
		 final double longitude = activityType.getLocationLongitude();
		final LatLng locationCoordinates = new LatLng(latitude, longitude);
		 // The latitude and longitude are formatted with %s into one query, so tapping the map or
		 // the marker opens the same URL.
		 final String mapsUrl = String.format("http://maps.google.com/maps?z=15&q=loc:%s+%s", latitude, longitude);
		if (map != null) {
		    map.clear();
		    
		    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		    if (!(currentItem instanceof ActivityRequest)){
		    	// don't put marker if activityRequest because exact location is still unknown
		    	 map.addMarker(new MarkerOptions().position(locationCoordinates));    
		    }
		    
		    map.moveCamera(CameraUpdateFactory.newLatLngZoom(locationCoordinates, 15));
		    map.getUiSettings().setZoomControlsEnabled(false);
		    map.getUiSettings().setScrollGesturesEnabled(false);
		    map.setOnMapClickListener(new GoogleMap.OnMapClickListener(){

				@Override
				public void onMapClick(LatLng latLng) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(mapsUrl));
					startActivity(intent);
				}
		    });
		    // Returning false keeps the map's default marker handling running after the external
		    // viewer is started.
		    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

		        @Override
		        public boolean onMarkerClick(Marker marker) {
		        	Intent intent = new Intent(Intent.ACTION_VIEW, 
		    				Uri.parse(mapsUrl));
		    		startActivity(intent);
		            return false;
		        }
		    });
		}
	}
	
	/**
	 * The faces row is shown for a booking, an activity with at least one booked user, an incoming
	 * request or an activity request; for an outgoing booking request it stays hidden.
	 */
	private void loadBookers(){
		if (currentItem instanceof Booking|| (currentItem instanceof com.veldaria.vint.model.Activity && activity.getBookedUsers() > 0) || incoming || currentItem instanceof ActivityRequest){
			bookersFaces.setVisibility(View.VISIBLE);
			bookersFaces.setUsers(bookers, R.id.booking);
		}
	}
	
	/**
	 * The price text is only filled when the activity type does not hide its price; otherwise the
	 * layout's own content stays.
	 */
	private void loadPayment(){
		if (!activityType.isPriceHidden()){
			paidAmount = (TextView) findViewById(R.id.paid_amount);
			paidAmount.setText(activityType.getPriceFormatted());
		} 
	}
	
	/**
	 * Attaches handlers to every action row, whether or not showActions later makes the row
	 * visible.
	 */
	private void loadActions(){
		bookAgain.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putSerializable("activityType", activityType);
				data.putString("origin", "Booking");
				Intent intent = new Intent(BookingActivity.this, PickTimesActivity.class);
				intent.putExtras(data);
				// Uses the booking flow's shared request code so the confirmation screen's
				// RESULT_OK can travel back along PickTimesActivity and its following steps.
				startActivityForResult(intent, BookingConfirmation.CONFIRMATION_RESULT_KEY);
			}
			
		});
		
		showActivity.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookingActivity.this, ActivityDetailsActivity.class);
				// Bookings and activities open details for their concrete activity; requests only
				// have an activity type to pass.
				if (currentItem instanceof Booking || currentItem instanceof com.veldaria.vint.model.Activity){
					intent.putExtra("activity", activity);
				}
				else{
					intent.putExtra("activityType", activityType);
				}
				startActivity(intent);
			}
			
		});
		
		reschedule.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				rescheduleActivity();
			}
			
		});
		
		inviteFriends.setOnClickListener(new ShareActivityClickListener(this, activity, activityType));
		
		messageParticipants.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				VintLinker linker = new VintLinker(BookingActivity.this);
				linker.showConversation(bookers.toArray(new User[bookers.size()]));
			}
			
		});
		
		cancelItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder editAlert = new AlertDialog.Builder(BookingActivity.this);
				editAlert.setMessage("Are you sure you want to cancel this session?");
				editAlert.setTitle("Confirm cancellation");
				editAlert.setNegativeButton("No, not now", null);
				editAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		  // The first attempt is unforced; a refusal from the server leads to
	        		  // showDialog, which can retry with force.
	        		  public void onClick(DialogInterface dialog, int whichButton) {
	        			  cancelBooking(false);
	        		  }
	        		});
				editAlert.show();
			}
			
		});
		
		contactInstructor.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The call option is offered only in "workout is close" mode and within one hour
				// of the start either way (3600000 ms). For example, a 10:00 start checked at 9:20
				// gives 40 minutes, so the choice dialog appears; at 8:50 it goes straight to
				// messaging.
				if (action != null && Math.abs(activity.startTime.getTime() - Calendar.getInstance().getTime().getTime()) < 3600000){
					String[] options = {"Call "+activityType.getInstructor().getFirstName(), "Send a message"};
					new AlertDialog.Builder(BookingActivity.this)
				    .setItems(options, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	if (which == 0){
				        		callInstructor();
				        	} else {
				        		messageInstructor();
				        	}
				        }
				    })
				    .show();
				} else {
					messageInstructor();
				}
			}
			
		});
		
		loadRespondActions();
	}
	
	/**
	 * Fetches the instructor's number asynchronously and dials it with ACTION_CALL on success; any
	 * error only shows a toast.
	 */
	private void callInstructor(){
		activityType.getInstructor().getPhoneNumber(new ApiCallback<String>(){

			@Override
			public void complete(String resp, Throwable e) {
				if (e == null){
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + resp));
					startActivity(intent);
				}
				else{
					Toast.makeText(BookingActivity.this, "Unable to call instructor at this time", Toast.LENGTH_LONG)
					.show();
				}
			}
			
		});
	}
	
	private void messageInstructor(){
		VintLinker linker = new VintLinker(BookingActivity.this);
		linker.showConversation(activityType.getInstructor());
	}
	
	/**
	 * In "workout is close" mode only details and contact are revealed. Otherwise rows are
	 * revealed by item type, plus an invite row while spots remain on a current activity, and a
	 * message row when there are enough bookers: at least two for a booking, at least one for an
	 * activity.
	 */
	private void showActions(){
		if (action != null){
			showActivity.setVisibility(View.VISIBLE);
			contactInstructor.setVisibility(View.VISIBLE);
			
		}else{
			if (currentItem instanceof com.veldaria.vint.model.Activity){
				inviteFriends.setText("Share activity");
				reschedule.setVisibility(View.VISIBLE);
				findViewById(R.id.reschedule_line).setVisibility(View.VISIBLE);
			} else if (currentItem instanceof Booking){
				bookAgain.setVisibility(View.VISIBLE);
				showActivity.setVisibility(View.VISIBLE);
				findViewById(R.id.show_instructors_line).setVisibility(View.VISIBLE);
				showInstructor.setVisibility(View.VISIBLE);
			} else if (currentItem instanceof ActivityRequest){
				findViewById(R.id.show_activity_details_line).setVisibility(View.GONE);
				showActivity.setVisibility(View.GONE);
			}
			if (currentItem instanceof Booking || currentItem instanceof com.veldaria.vint.model.Activity){
				if (activity.getBookedUsers() < activity.getMaxUsers() && activity.isCurrent()){
					findViewById(R.id.invite_friends_line).setVisibility(View.VISIBLE);
					inviteFriends.setVisibility(View.VISIBLE);
				}
				
				if (bookers.size() > 1 || (currentItem instanceof com.veldaria.vint.model.Activity && (bookers.size() > 0 ))){
					messageParticipants.setVisibility(View.VISIBLE);
					findViewById(R.id.message_participants_line).setVisibility(View.VISIBLE);
				}
			}
			
			if (currentItem instanceof BookingRequest){
				if (incoming){
					messageParticipants.setVisibility(View.VISIBLE);
					findViewById(R.id.message_participants_line).setVisibility(View.VISIBLE);
					respond.setVisibility(View.VISIBLE);
				} else {
					bookAgain.setVisibility(View.VISIBLE);
					findViewById(R.id.show_instructors_line).setVisibility(View.VISIBLE);
					showInstructor.setVisibility(View.VISIBLE);
				}
			}
			
			// Cancelling is offered for any still-current item except an incoming request, which
			// is answered through the accept and reject buttons instead.
			if (currentItem.isCurrent() && !incoming){
				cancelItem.setVisibility(View.VISIBLE);
				findViewById(R.id.cancel_booking_line).setVisibility(View.VISIBLE);
				
			}
		}
		
	}
	
	/**
	 * Wires the accept and reject buttons of the respond panel, which showActions only reveals for
	 * an incoming booking request.
	 */
	private void loadRespondActions(){
	
		// Shared by accept and reject. It closes the screen once the call succeeded, and says so
		// when it failed.
		final ApiCallback<BookingRequest> callback = new ApiCallback<BookingRequest>(){

			@Override
			public void complete(BookingRequest resp, Throwable e) {
				if (e == null) {
					finish();
				} else {
					Toast.makeText(BookingActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		accept.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				bookingRequest.accept(callback);
			}
			
		});
		reject.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
				builder.setTitle("Confirm rejection");
				final EditText inputMessage = new EditText(BookingActivity.this);
				inputMessage.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				inputMessage.setMinLines(2);
				inputMessage.setLines(4);
				inputMessage.setGravity(Gravity.TOP | Gravity.LEFT);
				inputMessage.setHorizontalScrollBarEnabled(false);
				inputMessage.setVerticalScrollBarEnabled(true);
				inputMessage.setSingleLine(false);
				inputMessage.setHint("Send a message to tell " + bookingRequest.getUser().getFirstName() + " why, and maybe suggest another time?");
				builder.setView(inputMessage);
				builder.setPositiveButton("Reject request", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String message = inputMessage.getText().toString();
						rejectBookingRequest(message, callback);
					}
					
				});
				// The positive button is fetched after show() because AlertDialog creates its
				// buttons only then; it stays disabled until the text rule below allows it.
				final AlertDialog dialog = builder.create();
				dialog.show();
				final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				ok.setEnabled(false);
				inputMessage.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						verifyText();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// Do nothing
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Do nothing
						
					}
					// The reject button is enabled only for more than 10 characters: 10 typed
					// characters keep it disabled, the 11th enables it, and deleting back to 10
					// disables it again.
					private void verifyText(){
						if (inputMessage.length() > 10){
							ok.setEnabled(true);
						} else {
							ok.setEnabled(false);
						}
					}
					
				});
				
			}
			
		});
		
	}
	
	/**
	 * Asks the server to cancel currentItem and closes the screen only when the response is
	 * Boolean.TRUE. A failed unforced attempt shows a confirmation, using the server's ApiError
	 * message when the cause is one, whose "Yes" retries with force true; a failed forced attempt
	 * shows nothing.
	 */
	private void cancelBooking(boolean force){
		currentItem.cancel(force, new ApiCallback<Boolean>(){

			@Override
			public void complete(Boolean resp, Throwable e) {
				if (resp == Boolean.TRUE){
					finish();
				} else if (!force){
					String message = "Are you sure you want to cancel?";
					if (e.getCause() != null && e.getCause() instanceof ApiError){
						ApiError apiError = (ApiError) e.getCause();
						message = apiError.getErrorMessage();
					}
					showDialog(message);
				}
			}
		});
	}
	
	/**
	 * Sends the rejection reason before rejecting: it creates a conversation with every user in
	 * bookers (the requester, for an incoming request), posts the message, and only then calls
	 * reject with the shared callback. A failure at either earlier step shows a toast and leaves
	 * the request untouched.
	 */
	private void rejectBookingRequest(String message, final ApiCallback<BookingRequest> callback){
		
		// first strip that booking request into a conversation
		int[] userIds = new int[bookers.size()];
		for(int i = 0; i< bookers.size(); i++){
			userIds[i] = bookers.get(i).getId();
		}
		final Conversation conv = new Conversation(userIds);
		
		conv.create(new ApiCallback<Conversation>(){

			@Override
			public void complete(Conversation resp, Throwable e) {
				if (e == null){
					resp.sendMessage(message, new ApiCallback<Message>(){

						@Override
						public void complete(Message resp, Throwable e) {
							if (e == null){
								// The "rejected" toast appears as soon as reject is sent, before
								// its result; closing the screen is left to the shared callback.
								bookingRequest.reject(callback);
								Toast.makeText(BookingActivity.this, "Booking request rejected", Toast.LENGTH_SHORT)
								  .show();
							} else{
								// Show something went wrong
								Toast.makeText(BookingActivity.this, "Something went wrong", Toast.LENGTH_SHORT)
								  .show();
							}
						}
					});
					
				} else{
					// Show something went wrong
					Toast.makeText(BookingActivity.this, "Something went wrong", Toast.LENGTH_SHORT)
					  .show();
				}
			}
			
		});
		
	}
	
	/**
	 * Lets the user pick a new start time, defaulting to the current one, then saves it and
	 * restarts this screen with its original intent to reload.
	 */
	private void rescheduleActivity(){
		TimePickerFragment pickFrag = new TimePickerFragment();
		Bundle data = new Bundle();
		data.putSerializable("activityType", activityType);
		data.putString("title", "Pick new time");
		data.putSerializable("defaultDate", activity.startTime);
		pickFrag.setArguments(data);
		pickFrag.show(getFragmentManager(), "timePicker");
		pickFrag.setTimePickerListener(new TimePickerFragment.TimePickerListener(){

			@Override
			public void onTimeSelected(Date time) {
				// set TimeZone, and the device's back once the reschedule is sent
				TimeZone deviceZone = TimeZone.getDefault();
				TimeZone.setDefault(TimeZone.getTimeZone(activityType.getTimeZone()));
				activity.setStartTime(time);
				activity.reschedule(null);
				TimeZone.setDefault(deviceZone);
				
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
			
		});
	}
	
	/**
	 * Shown after an unforced cancel fails. Because && binds tighter than ||, it checks
	 * isDestroyed on API 17 and later and isFinishing before that, so a callback arriving after
	 * the screen has gone shows nothing.
	 */
	@SuppressWarnings("deprecation")
	public void showDialog(String message) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed() || (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1 && !isFinishing())) {
			AlertDialog.Builder editAlert = new AlertDialog.Builder(this);
			editAlert.setMessage(message);
			editAlert.setTitle("Confirm cancellation");
			editAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					 cancelBooking(true); 
				  }
				});
			editAlert.setNegativeButton("No", null);
			editAlert.show();
		}
	}

	/**
	 * Pushes the instructor's page onto the R.id.booking container and adds it to the back stack,
	 * so Back removes the page and returns to this screen.
	 */
	public void showInstructor(View v){
		Fragment instrFrag = new InstructorPageFragment();
		Bundle data = new Bundle();
		data.putSerializable("instructor", activityType.getInstructor());
		instrFrag.setArguments(data);
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().add(R.id.booking, instrFrag).addToBackStack(null).commit();
	}
}
