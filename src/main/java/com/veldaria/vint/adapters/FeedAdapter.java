/*
 * Backs a list of stories in which each row is a StoryView, reused when the list hands one back,
 * and bound to its story together with the fragment manager given at construction. The adapter
 * passes itself to each new row as its action callback, so a delete from any row ends up in
 * deleteStory here. setStories swaps in a new list and redraws.
 */
package com.veldaria.vint.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldaria.vint.model.Story;
import com.veldaria.vint.views.StoryView;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter implements StoryView.StoryActionCallback {
    ArrayList<Story> stories;
    Context context;
    int cellLayoutId;
    private FragmentManager fragmentManager;

    public FeedAdapter(Context context, int cellLayoutId, ArrayList<Story> stories, FragmentManager fragmentManager) {
        this.stories = stories;
        this.context = context;
        this.cellLayoutId = cellLayoutId;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Story getItem(int position) {
        return stories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoryView row;

        if (convertView == null) {
            row = new StoryView(context, cellLayoutId, this);
        } else {
            // The cast assumes a recycled view came from this adapter, where every row is a
            // StoryView.
            row = (StoryView) convertView;
        }

        Story story = stories.get(position);
        row.setStory(story, this.fragmentManager);
        return row;
    }

    @Override
    public void deleteStory(Story story) {
        story.delete();
        // The constructor stores the caller's list without copying it, so this removal also shows
        // in that list.
        stories.remove(story);
        notifyDataSetChanged();
    }

    public void setStories(ArrayList<Story> stories) {
        this.stories = stories;
        notifyDataSetChanged();
    }
}
