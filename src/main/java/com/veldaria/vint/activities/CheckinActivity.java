/*
 * Lets the user mark which bookers of an activity attended and saves that as its check-in.
 * onCreate lists the activity's bookers, then fetches the Checkin; its callback seeds
 * attendingUsers from attendees already marked attending and only then enables row taps, which
 * toggle membership in that list. Choosing any options item copies membership back onto the
 * attendees, posts it and closes the screen.
 */
package com.veldaria.vint.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.UserListAdapter;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Checkin;
import com.veldaria.vint.model.User;

import java.util.ArrayList;

public class CheckinActivity extends DrawerActivity {

    /**
     * Comes from the intent; its bookers list is both the adapter's rows and what tap positions
     * index.
     */
    private Activity activity;
    private Checkin checkin;
    private ListView listView;
    private ArrayList<User> attendingUsers;
    private UserListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (Activity) getIntent().getSerializableExtra("activity");

        listView = (ListView) findViewById(R.id.client_list);
        adapter = new UserListAdapter(R.layout.users_row, activity.getBookers(), null);
        listView.setAdapter(adapter);

        Checkin.getCheckin(activity.getId(), new ApiCallback<Checkin>() {
            @Override
            public void complete(Checkin result, Throwable error) {
                // A null result closes the screen; any non-null result is shown.
                if (result != null) {
                    checkin = result;
                    attendingUsers = new ArrayList<User>();
                    for (Checkin.Attendee a : checkin.getAttendees()) {
                        if (a.isAttending()) {
                            attendingUsers.add(a.getUser());
                        }
                    }
                    adapter.setSelectedUsers(attendingUsers);
                    adapter.notifyDataSetChanged();

                    // Taps are wired only after attendingUsers exists, so the toggle below never
                    // sees it null.
                    setClickListener();
                } else {
                    finish();
                }
            }
        });

        drawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(null);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if (activity != null) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(activity.getActivityType().getTitle() + " @ " + activity.getStartTimeFormatted());

        }
    }

    private void setClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes the same bookers list given to the adapter; contains and remove
                // compare users with User.equals.
                User selectedUser = activity.getBookers().get(position);
                if (attendingUsers.contains(selectedUser)) {
                    attendingUsers.remove(selectedUser);
                } else {
                    attendingUsers.add(selectedUser);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_checkin;
    }

    /**
     * Does nothing until the check-in has loaded. Each attendee's attending flag is set from
     * membership in attendingUsers, and its user id is copied from its user before posting; a
     * failed post only shows a toast.
     */
    private void updateCheckin() {
        if (checkin != null) {
            for (Checkin.Attendee a : checkin.getAttendees()) {
                a.setAttending(attendingUsers.contains(a.getUser()));
                a.setUserId(a.getUser().getId());
            }
            checkin.postAttendance(new ApiCallback<Checkin>() {
                @Override
                public void complete(Checkin result, Throwable error) {
                    if (error != null) {
                        Toast.makeText(getApplicationContext(), "Unable to save attendance", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, whatever its id, saves attendance and closes; the post is not awaited.
        updateCheckin();
        finish(true);
        return true;
    }
}
