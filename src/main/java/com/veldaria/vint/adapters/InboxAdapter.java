/*
 * Lists conversations after a fixed first row, where position 0 is a new-conversation entry and
 * position n shows conversation n-1 of the paged list. Every row is a ConversationItemView, reused
 * when one is handed back and then switched into either mode.
 */
package com.veldaria.vint.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.views.ConversationItemView;

public class InboxAdapter extends BaseAdapter {
    private PagedList<Conversation> conversations;

    public InboxAdapter(PagedList<Conversation> conversations) {
        this.conversations = conversations;
    }

    @Override
    public int getCount() {
        // Plus one for the new-conversation row, so an empty list still shows that row.
        return conversations.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return getConversation(i);
    }

    public Conversation getConversation(int index) {
        // Index 0 would map to -1, so this is called only for positions 1 and up.
        return conversations.get(index - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationItemView row;

        if (convertView == null) {
            row = new ConversationItemView(parent.getContext());
        } else {
            row = (ConversationItemView) convertView;
        }

        if (position == 0) {
            row.setAsNewConversation();
        } else {
            Conversation conversation = getConversation(position);
            row.setConversation(conversation);
        }

        return row;
    }
}
