/*
 * Shows one conversation in a list: after inflating its layout, setConversation fills in
 * participant names, a preview of the latest message and a circular picture, while
 * setAsNewConversation turns the row into a "start a new conversation" entry. Both methods set the
 * visibility of the preview, names and new-message views, so one row can switch between the two
 * modes.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.ArrayList;

public class ConversationItemView extends RelativeLayout {
    private ImageView imageView;
    private TextView participants;
    private TextView messageHint;
    private TextView newMessageText;

    public ConversationItemView(Context context) {
        super(context);
        initialize(context);
    }

    public ConversationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ConversationItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.conversation_item_view, this);
        imageView = (ImageView) findViewById(R.id.conversationImageView);
        participants = (TextView) findViewById(R.id.conversationParticipants);
        messageHint = (TextView) findViewById(R.id.latestMessagePreview);
        newMessageText = (TextView) findViewById(R.id.conversation_new_message);
    }

    /**
     * Requires a signed-in user, at least one message and at least one participant other than that
     * user; the names are joined with a leading separator that is cut off afterwards.
     */
    public void setConversation(Conversation conversation) {
        messageHint.setVisibility(VISIBLE);
        participants.setVisibility(VISIBLE);
        newMessageText.setVisibility(GONE);

        String participantString = "";
        ArrayList<User> participantArr = (ArrayList<User>) conversation.getParticipants();
        Message lastMessage = conversation.getMessages().get(0);
        User otherUser = null;
        for (User user : participantArr) {
            if (user.getId() != User.getMe().getId()) {
                // In a two-person conversation the other user's full name is shown; in a group,
                // only first names joined by commas.
                if (conversation.getParticipants().size() == 2) {
                    participantString += ", " + user.getName();
                } else {
                    participantString += ", " + user.getFirstName();
                }
                // Prefer the author of the latest message for the picture
                if (lastMessage.getUser().getId() == user.getId() || otherUser == null) {
                    otherUser = user;
                }
            }
        }

        // Drops the ", " added before the first name.
        participantString = participantString.substring(2);
        participants.setText(participantString);
        messageHint.setText(lastMessage.getText());

        // A bold preview marks unread messages; both typefaces are set explicitly so the row never
        // keeps a stale style.
        if (conversation.getUnreadMessages() > 0) {
            messageHint.setTypeface(null, Typeface.BOLD);
        } else {
            messageHint.setTypeface(null, Typeface.NORMAL);
        }

        // If the latest message came from the current user, the picture of the first other
        // participant is used.
        VintApplication.picasso().load(otherUser.getPicture()).fit().centerCrop().transform(new CircleTransformer()).into(imageView);
    }

    public void setAsNewConversation() {
        messageHint.setVisibility(GONE);
        participants.setVisibility(GONE);
        newMessageText.setVisibility(VISIBLE);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.add_icon));
    }
}
