/*
 * Lets a signed-in user pick people from their relations, either to start a conversation or to add
 * them to an existing one passed as the "conversation" argument. onCreateView only inflates the
 * layout and reads the arguments; the list, the loading dialog and the continue button are wired
 * up in loadRelations, which onResume runs each time the fragment resumes while signed in.
 * Relations load asynchronously, and when a conversation was passed, anyone already taking part in
 * it is filtered out by id. The chosen users live in selectedUsers, which the adapter also reads,
 * and continue hands them on to the conversation screen.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.adapters.UserListAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Relation;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;
import java.util.List;

public class NewConversationFragment extends Fragment {
    private View view;
    private ListView listView;

    private Button continueButton;
    private UserListAdapter adapter;

    /**
     * Rebuilt on every load; its positions must match the adapter's, because item clicks index
     * straight into it.
     */
    private List<User> users = new ArrayList<User>();
    /**
     * Shared with the adapter so it can mark chosen rows; it is not cleared when relations reload.
     */
    private List<User> selectedUsers = new ArrayList<User>();
    private Conversation conversation;
    private ProgressDialog loading;
    /**
     * True when a conversation was passed in; then its current participants are left out of the
     * list.
     */
    private boolean existingConversation;

    public NewConversationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_select_users, container, false);
        setHasOptionsMenu(true);

        // When signed out, the login screen opens and the method returns before the arguments are
        // read or the screen is tracked.
        if(!ApiClient.isSignedIn()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
            return this.view;
        }

        this.conversation = (Conversation) getArguments().getSerializable("conversation");
        this.existingConversation = (this.conversation != null);

        VintApplication.trackView("New conversation");
        return this.view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops menu items added by the activity or other fragments, leaving only
        // the blank menu.
        menu.clear();
        inflater.inflate(R.menu.menu_blank, menu);
    }

    private void loadRelations() {
        this.listView = (ListView) this.view.findViewById(R.id.list);
        this.loading = new ProgressDialog(getActivity());
        this.loading.setMessage("Loading...");
        this.loading.show();

        this.listView = (ListView) view.findViewById(R.id.list);
        continueButton = (Button) view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadConversation();
            }
        });
        // Needs continueButton assigned above; with nothing selected it starts gray and disabled.
        toggleContinueButton();

        Relation.getAll(new ApiCallback<List<Relation>>() {
            @Override
            public void complete(List<Relation> relations, Throwable error) {
                // Dismissed before checking the result so that a failed load, with null relations,
                // also closes the dialog. Null relations leave the list unchanged.
                loading.dismiss();
                if (relations != null) {
                    // loadRelations runs on every resume, so start from an empty list
                    users.clear();
                    for (Relation relation : relations) {
                        User user = relation.getUser();
                        // Participants are matched by id; with participants 3 and 7, a relation to
                        // user 7 is skipped and one to user 5 is listed.
                        if (existingConversation) {
                            boolean exists = false;
                            for (User current : conversation.getParticipants()) {
                                if (current.getId() == user.getId()) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                users.add(user);
                            }
                        } else {
                            users.add(user);
                        }
                    }
                    // A new adapter is built on each load and given the same selectedUsers list.
                    adapter = new UserListAdapter(R.layout.users_row, users, selectedUsers);
                    listView.setAdapter(adapter);
                    // An empty result, also reached when every relation already takes part, hides
                    // the list and shows a prompt instead.
                    if (users.size() == 0) {
                        listView.setVisibility(View.GONE);
                        TextView message = (TextView) view.findViewById(R.id.message);
                        message.setVisibility(View.VISIBLE);
                        message.setText("Book your first activity to get some workout buddies!");
                    }
                }
            }
        });

        // Positions map straight into users, the list the adapter was built from.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = users.get(position);
                toggleUser(user);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(ApiClient.isSignedIn()) {
           loadRelations();
        }
    }

    /**
     * Tapping a user adds them if absent and removes them if present, matched through User.equals,
     * then refreshes the rows and the button.
     */
    private void toggleUser(User user) {
        if(this.selectedUsers.contains(user)) {
            this.selectedUsers.remove(user);
        } else {
            this.selectedUsers.add(user);
        }

        adapter.notifyDataSetChanged();
        toggleContinueButton();
    }

    /**
     * The button is green and enabled only while at least one user is selected.
     */
    private void toggleContinueButton() {
        if(this.selectedUsers.size() == 0){
            continueButton.setBackgroundColor(getResources().getColor(R.color.lightGrayColor));
            continueButton.setEnabled(false);
        } else {
            continueButton.setBackgroundColor(getResources().getColor(R.color.vintGreenColor));
            continueButton.setEnabled(true);
        }
    }

    /**
     * The existing arguments bundle is reused, so a passed-in conversation travels on together
     * with the chosen users.
     */
    private void loadConversation() {
        Bundle args = this.getArguments();
        if(args == null) {
            args = new Bundle();
        }
        // Stored as a User array under "users"; the array is sized to the list, so toArray fills
        // it in place.
        args.putSerializable("users", this.selectedUsers.toArray(new User[this.selectedUsers.size()]));

        new VintLinker(getActivity()).showConversation(args);
        // Finishing the host activity after opening the conversation takes the picker off the back
        // stack.
        getActivity().finish();
    }
}
