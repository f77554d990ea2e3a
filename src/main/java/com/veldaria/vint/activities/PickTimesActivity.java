/*
 * Lists the bookable activities of one activity type and lets the user pick a start time, or
 * request a new time through a time picker. A time is identified by its short formatted start
 * string. selectedTimes holds these strings and is preloaded from the "startTimes" extra, and each
 * Activity's selected flag is set to match. Each toggle builds an OrderController from the type,
 * the selected times and the "origin" extra, and starts the order. A confirmed booking then closes
 * this screen with RESULT_OK through onActivityResult. initialize must run before the load,
 * because the load needs activityTypeId and the views.
 */
package com.veldaria.vint.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.adapters.UpcomingActivityTypeAdapter;
import com.veldaria.vint.fragments.TimePickerFragment;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.OrderController;
import com.veldaria.vint.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PickTimesActivity extends DrawerActivity {

  private OrderController order;
  private int activityTypeId;
  private ActivityType activityType;
  private UpcomingActivityTypeAdapter adapter;
  /**
   * Holds the strings from getStartTimeFormattedShort, so two activities with the same short start
   * string count as one selection.
   */
  private ArrayList<String> selectedTimes = new ArrayList<>();

  /**
   * Backs the adapter. A click at a position equal to its size, one past the last activity, opens
   * the time picker instead of toggling.
   */
  final ArrayList<Activity> bookableActivities = new ArrayList<>();
  /**
   * Set to false in initialize. While false, the continue button is hidden and onResume clears the
   * selection.
   */
  Boolean multiSelect;
  Button continueButton;
  TextView message;
  ListView listView;
  ProgressDialog loading;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setAsChildView();

    VintApplication.trackView("List times");

    loading = new ProgressDialog(this);
    loading.setMessage("Loading...");
    loading.show();

    initialize();

    Activity.getByActivityTypeId(activityTypeId, new ApiCallback<ArrayList<Activity>>() {
      @Override
      public void complete(ArrayList<Activity> result, Throwable e) {
        loading.dismiss();
        if (e == null) {
          for (Activity a : result) {
            // Only bookable activities are listed. Each one is marked selected when its short
            // start string matches a preselected time from the extras.
            if (a.getIsBookable()) {

              for (String selected : selectedTimes) {
                if (a.getStartTimeFormattedShort().equals(selected)) {
                  a.setSelected(true);
                }
              }

              bookableActivities.add(a);
            }
          }

          // The adapter and click listener are installed even when nothing is bookable, so the
          // picker row stays reachable under the message.
          if (bookableActivities.size() == 0) {
            message.setVisibility(View.VISIBLE);
            message.setText("No scheduled activities found, but you are welcome to request a new time!");
          } else {
            message.setVisibility(View.GONE);
          }

          adapter = new UpcomingActivityTypeAdapter(R.layout.time_row, bookableActivities, multiSelect);
          listView.setAdapter(adapter);

          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              if (position == bookableActivities.size()) {
                showTimePicker();
              } else {
                Activity a = bookableActivities.get(position);
                toggleActivity(a);
              }
            }
          });

        } else {
          // On a failed load the list stays without an adapter, so clicks do nothing.
          Toast.makeText(PickTimesActivity.this, "Unable to refresh feed", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_pick_times;
  }

  private void showTimePicker() {
    TimePickerFragment pickFrag = new TimePickerFragment();
    Bundle args = new Bundle();
    args.putSerializable("activityType", activityType);
    args.putString("title", "Request a new time");
    pickFrag.setArguments(args);
    pickFrag.show(getFragmentManager(), "timePicker");

    pickFrag.setTimePickerListener(new TimePickerFragment.TimePickerListener() {
      @Override
      public void onTimeSelected(Date date) {
        // Formats the picked date in the activity type's time zone. If a listed activity already
        // has that start string the pick is dropped, so no duplicate row is added.
        SimpleDateFormat dateFormat = DateFormatter.dateFormatShort;
        dateFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        String start = dateFormat.format(date);

        for (Activity a : bookableActivities) {
          if (a.getStartTimeFormattedShort().equals(start)) {
            return;
          }
        }

        // The new time is appended as an unsaved Activity and toggled at once, which also starts
        // an order.
        Activity a = new Activity(date, activityType);
        bookableActivities.add(a);

        toggleActivity(a);
      }
    });
  }

  /**
   * Selection is kept twice, as a string in selectedTimes and as the activity's flag, which follows
   * the string. Every toggle, deselecting included, starts an order.
   */
  private void toggleActivity(Activity a) {
    String start = a.getStartTimeFormattedShort();
    if (selectedTimes.contains(start)) {
      selectedTimes.remove(start);
    } else {
      selectedTimes.add(start);
    }
    // The flag is set from the list after the change rather than flipped. For example, a time
    // already in selectedTimes is removed and its flag becomes false, even if the flag was out of
    // step before.
    a.setSelected(selectedTimes.contains(start));

    adapter.notifyDataSetChanged();
    toggleContinueButton();

    showConfirmation();
  }

  private void showConfirmation() {
    // Reads the extras, which initialize already relies on to supply the activity type.
    order = new OrderController(this, activityType, selectedTimes, getIntent().getExtras().getString("origin"));
    order.startOrder();
  }

  private void initialize() {
    Bundle extras = this.getIntent().getExtras();
    activityType = (ActivityType) extras.getSerializable("activityType");
    this.activityTypeId = activityType.getId();
    multiSelect = false;

    // Optional; without it nothing starts out selected.
    ArrayList<String> startTimesArray = extras.getStringArrayList("startTimes");
    if (startTimesArray != null) {
      for (String startTime : startTimesArray) {
        selectedTimes.add(startTime);
      }
    }

    listView = (ListView) findViewById(R.id.time_list);
    message = (TextView) findViewById(R.id.message);
    continueButton = (Button) findViewById(R.id.continue_button);
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showConfirmation();
      }
    });
    // Sets the button's initial state from the preselected times.
    toggleContinueButton();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only once the times are loaded, so that the load still reads the preselected times.
    if (!multiSelect && adapter != null) {
      selectedTimes.clear();
    }
  }

  /**
   * In single-select mode the button is hidden. Its colour and enabled state still follow the
   * selection: gray and disabled with zero times, green and enabled otherwise.
   */
  private void toggleContinueButton() {
    if (!multiSelect) {
      continueButton.setVisibility(View.GONE);
    }
    if (selectedTimes.size() == 0) {
      continueButton.setBackgroundColor(getResources().getColor(R.color.lightGrayColor));
      continueButton.setEnabled(false);
    } else {
      continueButton.setBackgroundColor(getResources().getColor(R.color.vintGreenColor));
      continueButton.setEnabled(true);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
    super.onActivityResult(requestCode, resultCode, returnData);

    // The order gets the result first, so it can handle its own request codes. A confirmed booking
    // then closes this screen and passes RESULT_OK to the caller.
    if (order != null) {
      order.onActivityResult(this, requestCode, resultCode, returnData);
    }

    if (requestCode == BookingConfirmation.CONFIRMATION_RESULT_KEY && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }
}
