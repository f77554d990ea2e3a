/*
 * Shows a conversation's messages newest first, each as a new MessageItemView whose layout depends
 * on whether the current user sent it. A message shows its date when it is the first row or when
 * its formatted date differs from the row above it.
 */
package com.veldaria.vint.adapters;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.User;
import com.veldaria.vint.views.MessageItemView;

public class ConversationAdapter extends BaseAdapter {
	private Conversation conversation;
    private FragmentManager fm;

	public ConversationAdapter(Conversation conversation, FragmentManager fm) {
		this.conversation = conversation;
        this.fm = fm;
	}

	@Override
	public int getCount() {
    	return conversation.getMessages().size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

    public Message getMessage(int position) {
        // Show the list in reverse order
    	return conversation.getMessages().get(conversation.getMessages().size() - position - 1);
    }

	@Override
	public long getItemId(int position) {
    	return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new view is built for every row, since the layout varies by
        // sender.
        int layoutId = getMessage(position).getUser().getId() == User.getMe().getId() ?
                R.layout.self_message_item_view : R.layout.message_item_view;

        MessageItemView messageView = new MessageItemView(
                parent.getContext(), fm, layoutId, showDate(position));
        messageView.setMessage(conversation, getMessage(position));

        return messageView;
	}

    public boolean showDate(int position) {
        // The check compares with the row above in displayed, reversed order. If rows 0 and 1
        // share a formatted date, only row 0 shows it.
        return position == 0 ||
                !getMessage(position - 1).getDateFormatted().equals(getMessage(position).getDateFormatted());
    }
}
