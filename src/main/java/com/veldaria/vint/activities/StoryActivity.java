package com.veldaria.vint.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.veldaria.vint.R;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Story;
import com.veldaria.vint.views.StoryView;

/**
 * Shows the single story whose id is in the intent, with the feed's like and delete. Deleting
 * closes the screen.
 */
public class StoryActivity extends DrawerActivity implements StoryView.StoryActionCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        final LinearLayout container = (LinearLayout) findViewById(R.id.story_container);

        // If no story comes back, the screen closes.
        Story.getById(getIntent().getIntExtra("storyId", 0), new ApiCallback<Story>() {
            @Override
            public void complete(Story story, Throwable error) {
                if (story != null) {
                    StoryView storyView = new StoryView(StoryActivity.this, R.layout.story_view, StoryActivity.this);
                    storyView.setStory(story, getFragmentManager());
                    container.addView(storyView);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_story;
    }

    @Override
    public void deleteStory(Story story) {
        story.delete();
        finish();
    }
}
