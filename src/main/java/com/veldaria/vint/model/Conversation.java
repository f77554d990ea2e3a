/*
 * Represents a message thread with its participants and a locally cached, cursor-paged list of
 * messages. The loading methods fetch pages through the shared API client and merge them into the
 * list already held by equality: entries already held are replaced, new ones are appended, and the
 * page's cursors are copied so the next call continues from there. Conversations are equal by
 * server id alone, which the merge in getConversations relies on. Participants and messages are
 * read from the server but never sent, while userId is what goes out on create.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Conversation implements VintModel {

    @Expose
    private int id;

    /**
     * User ids sent when a conversation made with the array constructor is created.
     */
    @Expose
    private int[] userId;

    @Expose
    private int unreadMessages;

    @Expose(serialize=false)
    private List<User> participants = new ArrayList<>();


    /**
     * Starts empty, so loadMessages normally takes the merge branch and reports only messages it
     * did not already hold.
     */
    @Expose(serialize=false)
    private PagedList<Message> messages = new PagedList<Message>();

    public List<User> getParticipants() {
        return participants;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addParticipants(List<User> participants) {
        this.participants.addAll(participants);
    }

    public PagedList<Message> getMessages() {
        return messages;
    }

    public int getId() {
        return id;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public Conversation(){
    }

    public Conversation(int []userId){
        this.userId = userId;
    }

    @Override
    public String getRootName() {
        return "conversation";
    }

    /**
     * Sends this object. On success the callback gets the server's conversation, not this one; on
     * failure it gets a null result with the error.
     */
    public void create(final ApiCallback<Conversation> callback) {
        ApiClient.getVintApiClient().createConversation(this, new Callback<Conversation>() {
            @Override
            public void success(Conversation conversation, Response response) {
                callback.complete(conversation, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(null, error);
            }
        });
    }

    /**
     * Builds the body {"participant": {"user_id": [...]}} and posts it for this conversation's id;
     * the callback receives the list of users from the server.
     */
    public void addUsersToConversation(int[] usersId, final ApiCallback<ArrayList<User>> callback) {
        HashMap<String, Object> participantParams = new HashMap<String, Object>();
        participantParams.put("user_id", usersId);
        HashMap<String, Object> participant = new HashMap<>();
        participant.put("participant", participantParams);
        ApiClient.getVintApiClient().addParticipants(id, participant, new ApiCallbackWrapper<ArrayList<User>>(callback));
    }

    public void markAsRead(final ApiCallback<Conversation> callback) {
        // The count is cleared locally before the request, and this object with the zero count is
        // the body sent.
        unreadMessages = 0;
        ApiClient.getVintApiClient().markConversationAsRead(id, this, new ApiCallbackWrapper<Conversation>(callback));
    }

    public void sendMessage(String messageText, final ApiCallback<Message> callback) {
        // Only the text is wrapped into a Message; the server's version of the message arrives in
        // the callback.
        Message message = new Message(messageText);
        ApiClient.getVintApiClient().sendMessage(id, message, new ApiCallbackWrapper<Message>(callback));
    }

    public void loadMessages(final ApiCallback<PagedList<Message>> callback) {
        // The next cursor of the list already held selects the page to fetch; without a list the
        // cursor stays null.
        String cursor = null;
        if (messages != null) {
            cursor = messages.getNextCursor();
        }
        ApiClient.getVintApiClient().getMessages(id, cursor, new Callback<PagedList<Message>>() {
            @Override
            public void success(PagedList<Message> newMessages, Response response) {
                PagedList<Message> newlyFetchedMessages = new PagedList<Message>();
                // With no list held, the fetched page becomes the list and is reported whole.
                if (messages == null) {
                    messages = newMessages;
                    callback.complete(messages, null);
                } else {
                    // Membership uses Message equality. A message already held is replaced in
                    // place by the fresh copy; otherwise it is appended and also collected for the
                    // callback. For example, held [A, B] with page [B, C] leaves [A, B', C] and
                    // reports [C].
                    for (Message msg : newMessages) {
                        if (messages.contains(msg)) {
                            messages.set(messages.indexOf(msg), msg);
                        } else {
                            newlyFetchedMessages.add(msg);
                            messages.add(msg);
                        }
                    }
                    // The cursors come from the latest page so the following load continues after
                    // it.
                    messages.setNextCursor(newMessages.getNextCursor());
                    messages.setPreviousCursor(newMessages.getPreviousCursor());
                    callback.complete(newlyFetchedMessages, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(null, error);
            }
        });
    }

    public static void getConversation(int id, final ApiCallback<Conversation> callback) {
        ApiClient.getVintApiClient().getConversation(id, new ApiCallbackWrapper<Conversation>(callback));
    }

    /**
     * With currentConversations null, the page is returned as is. Otherwise it is merged into
     * currentConversations by id, updating cursors, and currentConversations itself is returned.
     * On failure currentConversations is passed back with the error.
     */
    public static void getConversations(String previousCursor, final PagedList<Conversation> currentConversations, final ApiCallback<PagedList<Conversation>> callback) {
        Callback<PagedList<Conversation>> apiCallback = new Callback<PagedList<Conversation>>() {
            @Override
            public void success(PagedList<Conversation> conversations, Response response) {
                if (currentConversations == null) {
                    callback.complete(conversations, null);
                } else {
                    for (Conversation conv : conversations) {
                        // equals compares ids, so a conversation already listed is swapped for its
                        // fresh copy in the same position; for example, ids [1, 2] with page [2,
                        // 3] give [1, 2', 3].
                        if (currentConversations.contains(conv)) {
                            currentConversations.set(currentConversations.indexOf(conv), conv);
                        } else {
                            currentConversations.add(conv);
                        }
                    }
                    currentConversations.setNextCursor(conversations.getNextCursor());
                    currentConversations.setPreviousCursor(conversations.getPreviousCursor());
                    callback.complete(currentConversations, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(currentConversations, error);
            }
        };
        ApiClient.getVintApiClient().getConversations(previousCursor, apiCallback);
    }

    /**
     * Two conversations are equal when both are Conversation objects with the same id; other
     * fields such as the unread count are ignored, which lets the merges replace stale copies.
     */
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof Conversation && (((Conversation) o).getId() == id)) {
            isEqual = true;
        }
        return isEqual;
    }
}
