package com.veldaria.vint.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.fragments.InstructorPageFragment;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

import java.util.regex.Pattern;

public class MessageItemView extends RelativeLayout {
    int layoutId;
    boolean showDate;
    FragmentManager fm;

    public MessageItemView(Context context, FragmentManager fm, int layoutId, boolean showDate) {
        super(context);
        this.fm = fm;
        this.layoutId = layoutId;
        this.showDate = showDate;
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(layoutId, this);
    }

    public void setMessage(Conversation conversation, Message msg) {
        // Own messages are recognised by the layout chosen for them, not by the sender; own
        // bubbles get white links, others the primary colour.
        boolean isMe = (layoutId == R.layout.self_message_item_view);
        int linkColor = Color.WHITE;

        TextView messageText = (TextView) findViewById(R.id.messageTextView);
        ImageView messageImageView = (ImageView) findViewById(R.id.messageProfileImage);
        TextView timestamp = (TextView) findViewById(R.id.timestamp);
        TextView date = (TextView) findViewById(R.id.date);
        timestamp.setText(msg.getTimeFormatted());
        date.setText(msg.getDateFormatted());
        if (!isMe)
            linkColor = getResources().getColor(R.color.vintPrimaryColor);

        // The date view is only ever made visible here; when showDate is false it keeps its layout
        // default.
        if (showDate) date.setVisibility(VISIBLE);

        User user = msg.getUser();

        VintApplication.picasso().load(user.getPicture()).fit().centerCrop().
                transform(new CircleTransformer()).into(messageImageView);

        messageImageView.setOnClickListener(new InstructorPageClickListener(user));

        messageText.setText(msg.getText());
        messageText.setLinkTextColor(linkColor);
        Linkify.addLinks(messageText, Linkify.WEB_URLS);

        Pattern activityLinkPattern = Pattern.compile("vint://(activities|activity_types)/\\d+");
        Linkify.addLinks(messageText, activityLinkPattern, null);
    }

    /**
     * Opens InstructorPageFragment for the given user inside conversation_container, so that
     * container must exist in the hosting screen.
     */
    public class InstructorPageClickListener implements OnClickListener {
        User instructor;

        public InstructorPageClickListener(User instructor) {
            this.instructor = instructor;
        }

        @Override
        public void onClick(View view) {
            Fragment instrFrag = new InstructorPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("instructor", instructor);
            instrFrag.setArguments(args);

            // Adding to the back stack lets Back remove the page and return to the conversation.
            fm.beginTransaction()
                    .add(R.id.conversation_container, instrFrag)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
