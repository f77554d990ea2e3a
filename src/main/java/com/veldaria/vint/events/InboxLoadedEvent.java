/*
 * Carries the outcome of an inbox load: the conversations and any error. Both are set together in
 * the constructor and afterwards only read through the getters.
 */
package com.veldaria.vint.events;

import com.veldaria.vint.model.Conversation;

import java.util.List;

public class InboxLoadedEvent {
    private List<Conversation> conversations;
    private Throwable error;

    public Throwable getError() {
        return error;
    }

    public InboxLoadedEvent(List<Conversation> conversations, Throwable error){
        this.conversations = conversations;
        this.error = error;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}
