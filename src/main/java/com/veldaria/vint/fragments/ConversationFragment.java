/*
 * Shows one conversation's messages and sends new ones. The arguments decide how the conversation
 * is reached: a ready conversation, a conversationId to fetch, a users array to start a new
 * conversation, or a conversation plus users to add. Each successful path ends in
 * setUpConversation. It titles the activity, binds the adapter, pages older messages on scroll,
 * marks the conversation read and cancels its notification. An options item opens
 * NewConversationFragment on top with the current conversation. While resumed, UpdateDataEvent
 * triggers a reload, answered with DataUpdatedEvent.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.adapters.ConversationAdapter;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.DataUpdatedEvent;
import com.veldaria.vint.events.UpdateDataEvent;
import com.veldaria.vint.listeners.InfiniteScrollListener;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.State;
import com.veldaria.vint.model.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConversationFragment extends Fragment {

    private Conversation conversation;
    private ListView listView;
    private Button sendButton;
    private View view;
    private ConversationAdapter conversationAdapter;
    private User[] users;
    private TextView messageText;
    Bus bus = BusProvider.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VintApplication.trackView("View conversation");
        // The options menu is requested before the cached-view return, so it is set up on every
        // view creation.
        setHasOptionsMenu(true);
        if(view != null){
            return view;
        }
        view = inflater.inflate(R.layout.fragment_conversation, container, false);
        conversation = (Conversation) getArguments().getSerializable("conversation");
        listView = (ListView) view.findViewById(R.id.conversation_list);
        sendButton = (Button) view.findViewById(R.id.sendMessageButton);
        messageText =(TextView) view.findViewById(R.id.messageTextBox);
        // The "users" argument is read as Object[] and later copied into User[]. Arrays.copyOf
        // throws ArrayStoreException if an element is not a User.
        Object[] addedUsers =(Object[]) getArguments().getSerializable("users");
        if(conversation == null){
            if(addedUsers != null){
                //create conversation from users
                users = Arrays.copyOf(addedUsers, addedUsers.length, User[].class);
                createConversationFromUsers();
            }
            else{
                // Bundle.getInt yields 0 when "conversationId" is absent, and that value is still
                // fetched.
                int conversationId = getArguments().getInt("conversationId");
                loadConversation(conversationId);
            }
        }
        else{

            if(getArguments().getSerializable("users")!=null){
                //add users to conversation then open it
                List<User> participants = conversation.getParticipants();
                // When users are added to a two-person conversation, a new conversation is created
                // instead. Its members are the added users followed by both existing participants.
                // For example, one added user gives a three-element array. Larger conversations
                // get the users added through the API.
                if(participants.size() == 2){
                    //one-on-one conversation,
                    users = Arrays.copyOf(addedUsers, addedUsers.length+participants.size(), User[].class);
                    // Arrays.copyOf padded the array with nulls to the new length. This loop fills
                    // slots from addedUsers.length onward.
                    for (int i = 0; i < participants.size(); i++) {
                        users[addedUsers.length+i] = participants.get(i);
                    }
                    createConversationFromUsers();
                }
                else{
                    users = Arrays.copyOf(addedUsers, addedUsers.length, User[].class);
                    addUsersToGroupConversation();
                }

            }
            else{
                setUpConversation(conversation);
            }
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared so that only the add_participants items appear.
        menu.clear();
        inflater.inflate(R.menu.add_participants, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.action_add){
            NewConversationFragment fragment = new NewConversationFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("conversation", conversation);
            fragment.setArguments(bundle);
            // The new fragment is added on top of this one rather than replacing it, and it is not
            // put on the back stack.
            getFragmentManager().beginTransaction().add(R.id.conversation_container,fragment).commit();
        }
        // Every item selection is reported as consumed.
        return true;
    }

    private void createConversationFromUsers() {
        // The ids are collected in the same order as users.
        int[] userIds = new int[users.length];
        for (int i = 0; i < users.length; i++) {
            userIds[i]=users[i].getId();
        }
        Conversation conv = new Conversation(userIds);
        // On error nothing further happens: no adapter is bound and the send button keeps no
        // listener.
        conv.create(new ApiCallback<Conversation>() {
            @Override
            public void complete(Conversation response, Throwable error) {
                if (error == null) {
                    setUpConversation(response);
                }
            }
        });
    }

    private void addUsersToGroupConversation() {
        int[] userIds = new int[users.length];
        for (int i = 0; i < users.length; i++) {
            userIds[i]=users[i].getId();
        }
        conversation.addUsersToConversation(userIds, new ApiCallback<ArrayList<User>>(){
            @Override
            public void complete(ArrayList<User> response, Throwable error) {
                if(error == null){
                    // The returned users are merged into the local conversation before it is set
                    // up again.
                    conversation.addParticipants(response);
                    setUpConversation(conversation);
                }
            }
        });
    }

    private void loadConversation(int id) {
        Conversation.getConversation(id, new ApiCallback<Conversation>() {
            @Override
            public void complete(Conversation response, Throwable error) {
                // The event is posted before checking the error, so a reload triggered by
                // UpdateDataEvent is answered on success and on failure. On failure the host
                // activity is closed.
                bus.post(new DataUpdatedEvent());
                if (error == null) {
                    setUpConversation(response);
                } else {
                    if(getActivity() != null) getActivity().finish();
                }
            }
        });
    }

    private void setUpConversation(Conversation conv) {
        // Callbacks may arrive after the fragment is detached; all setup is skipped then.
        if(getActivity() != null){
            conversation = conv;
            sendButton.setOnClickListener(new OnNewConversationClickListener());
            markAsRead();
            // A prefilled "message" argument fills the text box once. Clearing it in the arguments
            // stops a later setup, such as a reload, from refilling the box.
            String message = getArguments().getString("message", "");
            if(!message.equals("")){
                messageText.setText(message);

            }
            getArguments().putString("message", "");
            // Every participant except me contributes ", name": full names in a two-person
            // conversation, first names otherwise. For example, others named X and Y in a group
            // build ", X, Y", and substring(2) turns that into "X, Y".
            String participantsLabel = "";
            for(User user: conversation.getParticipants()){
                if(user.getId() != User.getMe().getId()){
                    if(conversation.getParticipants().size() == 2){
                        participantsLabel += ", " + user.getName();
                    }
                    else{
                        participantsLabel += ", " + user.getFirstName();
                    }
                }

            }
            participantsLabel = participantsLabel.substring(2);
            getActivity().setTitle(participantsLabel);

            conversationAdapter = new ConversationAdapter(conversation, getFragmentManager());
            listView.setAdapter(conversationAdapter);
            // The next page is loaded only while the messages have a non-null next cursor. The
            // return value tells the listener whether more was requested.
            listView.setOnScrollListener(new InfiniteScrollListener(true) {
                @Override
                public boolean onLoadMore(int page, int totalItemsCount) {
                    boolean hasMore = false;
                    if(conversation.getMessages().getNextCursor() != null){
                        loadMessages();
                        hasMore = true;
                    }
                    return hasMore;
                }
            });
            // The first page is loaded immediately; later pages come from scrolling.
            loadMessages();

            // The notification id is the conversation id. Failures here are only printed, so setup
            // is not interrupted.
            try{
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(conversation.getId());
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private void loadMessages() {
        // The first visible row and its pixel offset are saved before loading, so the view can
        // stay on the same message afterwards.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        conversation.loadMessages(new ApiCallback<PagedList<Message>>() {
            @Override
            public void complete(PagedList<Message> response, Throwable error) {
                if(conversationAdapter!=null && error == null){
                    conversationAdapter.notifyDataSetChanged();
                    // The saved position is shifted by the page size. For example, first visible
                    // row 0 at offset -12 with 20 new messages gives setSelectionFromTop(20, -12).
                    listView.setSelectionFromTop(index + response.size(), top);
                }
            }
        });
    }

    private void markAsRead() {
        conversation.markAsRead(new ApiCallback<Conversation>() {
            @Override
            public void complete(Conversation response, Throwable error) {
                // This runs whether or not marking as read succeeded.
                State.getState(null);
            }
        });
    }

    public class OnNewConversationClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Inputs stay disabled during the send. A failed send keeps the text for a retry.
            sendButton.setEnabled(false);
            messageText.setEnabled(false);
            conversation.sendMessage(messageText.getText().toString(), new ApiCallback<Message>() {
                @Override
                public void complete(Message message, Throwable error) {
                    if(error == null){
                        // The sent message goes in at index 0 of the messages list, and the text
                        // box is cleared only on success.
                        conversation.getMessages().add(0, message);
                        conversationAdapter.notifyDataSetChanged();
                        messageText.setText("");
                    } else {
                        Toast.makeText(view.getContext(), "Unable to send message", Toast.LENGTH_SHORT).show();
                    }
                    // Both inputs are re-enabled after either outcome.
                    sendButton.setEnabled(true);
                    messageText.setEnabled(true);
                }
            });
        }
    }

    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onUpdateData(UpdateDataEvent event){
        // With a conversation, the reply event comes from loadConversation's callback. Without
        // one, the reply is posted directly so the sender still hears back.
        if(conversation != null){
            loadConversation(conversation.getId());
        }
        else{
            bus.post(new DataUpdatedEvent());
        }

    }
}
