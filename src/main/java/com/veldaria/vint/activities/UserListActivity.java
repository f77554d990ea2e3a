/*
 * Shows a list of users taken either straight from the launching intent's "users" extra or,
 * failing that, from the likes on the intent's "story" extra, which are fetched through an API
 * callback. Both paths end in setUsers. setUsers installs a row adapter and a click listener that
 * opens the tapped user's profile.
 */
package com.veldaria.vint.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.UserListAdapter;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Like;
import com.veldaria.vint.model.Story;
import com.veldaria.vint.model.User;

import java.util.ArrayList;

public class UserListActivity extends DrawerActivity {
    ProgressDialog loading;
    ListView listView;
    UserListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();
        initialize();
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain the R.id.list ListView that initialize looks up.
        return R.layout.activity_users_list;
    }

    public void initialize() {
        listView = (ListView) findViewById(R.id.list);

        // The "users" extra wins when both extras are present. If neither is present, the list
        // gets no adapter and the title is left unchanged.
        final ArrayList<User> users = (ArrayList<User>)getIntent().getSerializableExtra("users");
        Story story = (Story)getIntent().getSerializableExtra("story");
        if (users != null) {
            setTitle("Booked users");
            setUsers(users);
        }
        else if (story != null)
        {
            setTitle("Likers");

            loading = new ProgressDialog(this);
            loading.setMessage("Loading...");
            loading.show();

            // On an error the dialog is dismissed and the list stays empty. On success each like
            // maps to its user in the same order, so rows follow the order of the likes.
            story.getLikes(new ApiCallback<ArrayList<Like>>() {
                @Override
                public void complete(ArrayList<Like> response, Throwable error) {
                    loading.dismiss();
                    if (error == null) {
                        ArrayList<User> users = new ArrayList<>(response.size());
                        for (Like like: response) {
                            users.add(like.getUser());
                        }
                        setUsers(users);
                    }
                }
            });
        }
    }

    /**
     * The click listener indexes the same list the adapter was built from, so a tapped position
     * always maps to the user shown in that row. A later call replaces both the adapter and the
     * listener.
     */
    public void setUsers(final ArrayList<User> users) {
        adapter = new UserListAdapter(R.layout.users_row, users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                User user = users.get(position);
                Intent showProfile = new Intent(UserListActivity.this, ProfileActivity.class);
                showProfile.putExtra("user", user);
                startActivity(showProfile);
            }
        });
    }
}
