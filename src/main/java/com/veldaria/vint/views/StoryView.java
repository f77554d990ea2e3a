/*
 * Renders one feed story: the poster's avatar, name and description with simple bold markup,
 * creation time, like state and count, an optional square photo, and either a like control or a
 * delete button. setStory fills the views and rebinds every listener each time, and the listeners
 * read currentStory when tapped, so one instance can be reused for different stories. Liking
 * toggles through the story's own like methods and repaints the hearts. Deleting asks for
 * confirmation and then hands the story to the StoryActionCallback supplied at construction.
 */
package com.veldaria.vint.views;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.UserListActivity;
import com.veldaria.vint.model.Story;
import com.veldaria.vint.model.User;
import com.veldaria.vint.transformer.CircleTransformer;

public class StoryView extends RelativeLayout {
	int layoutId;
	Context context;
	ImageView userImg; 
	TextView description; 
	TextView time; 
	ImageView heart;
	ImageView heartSmall;
	LinearLayout heartContainer;
	TextView likes;
	ImageView storyImg;
	TextView deleteButton;
	
	/**
	 * Screen width in pixels and display density, read once at inflation and used to size the
	 * square photo.
	 */
	int width;
	float scale;
	Story currentStory;
	private final StoryActionCallback callback;
	
	public StoryView(Context context, int cellLayout, StoryActionCallback callback) {
		super(context);
		this.context = context;
		layoutId = cellLayout;
		this.callback = callback;
		initialize();
	}
	
	public void initialize() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        userImg = (ImageView) findViewById(R.id.user_img);
        description = (TextView) findViewById(R.id.story_description);
        time = (TextView) findViewById(R.id.time);
        heart = (ImageView) findViewById(R.id.heart);
        heartSmall = (ImageView) findViewById(R.id.heart_small);
        heartContainer = (LinearLayout) findViewById(R.id.heart_container);
        likes = (TextView) findViewById(R.id.likes);
        storyImg = (ImageView) findViewById(R.id.story_img);
        deleteButton = (TextView) findViewById(R.id.delete_button);
        
		width = getContext().getResources().getDisplayMetrics().widthPixels;
		scale = getContext().getResources().getDisplayMetrics().density;
	}
	
	public void setStory(Story story, FragmentManager fragmentManager) {
		currentStory = story;
		if (currentStory.getUser().getPicture() != null) {
			VintApplication.picasso()
	        .load(currentStory.getUser().getPicture())
	        .fit()
	        .centerCrop()
	        .transform(new CircleTransformer())
	        .into(userImg);
	    }
		
		// The name is wrapped in HTML bold tags here, and convertText turns ** pairs in the rest
		// into further bold runs before Html.fromHtml parses the whole string.
		String _description = "<b>" + currentStory.getUser().getName() + "</b> " + currentStory.getDescription();
		
		time.setText(story.getCreatedAtFormatted());
		description.setText(convertText(_description));
		
		if (currentStory.isLikedByMe()) {
			heart.setBackgroundResource(R.drawable.icon_heart_active);
			heartSmall.setBackgroundResource(R.drawable.icon_heart_active);
			likes.setTextColor(Color.parseColor("#ff0000"));
		} else {
			heart.setBackgroundResource(R.drawable.icon_heart);
			heartSmall.setBackgroundResource(R.drawable.icon_heart);

			heart.getBackground().setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
			heartSmall.getBackground().setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
			likes.setTextColor(getResources().getColor(R.color.lightGrayColor));
		}

		likes.setText(Integer.toString(currentStory.getLikeCount()));
		
		if (currentStory.getPhoto() != null) {
			VintApplication.picasso()
	        .load(currentStory.getPhoto().getSquare())
	        .resize((int) (width - 20*scale), (int) (width - 20*scale))
	        .centerCrop()
	        .into(storyImg);
			storyImg.setVisibility(View.VISIBLE);
		} else {
			storyImg.setVisibility(View.GONE);
		}
		heartContainer.setOnClickListener(new OnLikeButtonClickListener());
		
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Delete story?");
				alert.setMessage("Are you sure you want to delete this story?");
				alert.setNegativeButton("Cancel", null); 
				alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			        	  callback.deleteStory(currentStory);
			          }
				});
				alert.show();	
			}
		});
		
		// Own stories show the delete button and hide liking; other stories show the like control
		// only when likable, and otherwise show neither.
		if (User.getMe().getId() == story.getUser().getId()) {
			heartContainer.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		} else if (!story.isLikable())  {
			heartContainer.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else {
			heartContainer.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}
		
		findViewById(R.id.sub_information).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The list of likers opens only when there is at least one like; the story travels
				// in the intent under the story extra.
				if (currentStory.getLikeCount() != 0 ) {
					Intent intent = new Intent(getContext(), UserListActivity.class);
					intent.putExtra("story", currentStory);
					getContext().startActivity(intent);
				}
			}
		});
	}
	
	public class OnLikeButtonClickListener implements OnClickListener
	{
	        @Override
	        public void onClick(View v) {
	            toggleLike();
	        }
	}
	
	/**
	 * Calls the story's like method first and then reads getLikeCount for the label, so the count
	 * shown is whatever the story reports after deleteLike or createLike.
	 */
	private void toggleLike() {
		if (currentStory.isLikedByMe()) {
			currentStory.deleteLike();
			heart.setBackgroundResource(R.drawable.icon_heart);
			heartSmall.setBackgroundResource(R.drawable.icon_heart);
			heart.getBackground().setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
			heartSmall.getBackground().setColorFilter(getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
			likes.setTextColor(getResources().getColor(R.color.lightGrayColor));
			likes.setText(Integer.toString(currentStory.getLikeCount()));
		} else {
			currentStory.createLike();
			heart.setBackgroundResource(R.drawable.icon_heart_active);
			heartSmall.setBackgroundResource(R.drawable.icon_heart_active);
			likes.setTextColor(Color.parseColor("#ff0000"));
			likes.setText(Integer.toString(currentStory.getLikeCount()));
		}
	}
	
	/**
	 * Turns ** markers into alternating <b> and </b> tags, with the first one opening: a **b** c
	 * **d becomes a <b>b</b> c <b>d. replaceFirst takes a regex, which is why the asterisks are
	 * escaped.
	 */
	private Spanned convertText(String description) {
		int markupID = 1;
		
		while(description.contains("**")) {
			if ((markupID % 2) == 0) {
				description = description.replaceFirst("\\*\\*", "</b>");
			}
			else {
				description = description.replaceFirst("\\*\\*", "<b>");
			}
			markupID++;
		}
		
		return Html.fromHtml(description);
	}
	
	/**
	 * Receives the story after the user confirms the delete dialog; what happens next is up to the
	 * implementer.
	 */
	public interface StoryActionCallback {
		void deleteStory(Story story);
	}
	
}
