/*
 * Shows the signed-in user's story feed in a pull-to-refresh list, or a sign-in prompt with a
 * login button when signed out. loadFeed is the single path that checks sign-in, fetches the
 * stories and switches between the list and the prompt; it runs from onCreate, on each resume and
 * on each pull. Tapping a story logs a tracking event and hands the story's target URL to the
 * app's link handler.
 */
package com.veldaria.vint.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.FeedAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.Story;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedActivity extends DrawerActivity {

    private SwipeRefreshLayout swipeRefresh;

    private FeedAdapter adapter;
    ListView feedList;
    TextView message;
    Button signupBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.feedList = (ListView)this.findViewById(R.id.feed_list);
        this.swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.list_container);
        // Pull-to-refresh starts enabled only when the user is signed in.
        this.swipeRefresh.setEnabled(ApiClient.isSignedIn());

        this.adapter = new FeedAdapter(this, R.layout.story_view, new ArrayList<Story>(), this.getFragmentManager());
        this.feedList.setAdapter(adapter);
        this.feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Records the story id with the event, then opens the story's target with the
                // origin Feed.
                Story story = adapter.getItem(position);
                HashMap<String, Object> props = new HashMap<String, Object>();
                props.put("Story id", story.getId());
                Event.track("Story link followed", props);

                Bundle bundle = new Bundle();
                bundle.putString("origin", "Feed");
                new VintLinker(FeedActivity.this).handleUrl(Uri.parse(story.getTarget()), bundle);
            }
        });
        this.feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top offset of the first visible row, or 0 when there are no rows. Refresh is
                // allowed only at the very top, so with row 0 shown but scrolled up 10 pixels its
                // top is -10 and refresh is off.
                int topRowVerticalPosition = (feedList.getChildCount() == 0) ? 0 : feedList.getChildAt(0).getTop();

                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed();
            }
        });
        this.swipeRefresh.setColorSchemeResources(
                R.color.loading_color_1,
                R.color.loading_color_2,
                R.color.loading_color_3);

        this.message = (TextView)this.findViewById(R.id.message);
        this.signupBtn = (Button)this.findViewById(R.id.sign_in_sign_up_btn);

        this.loadFeed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed;
    }

    private void loadFeed() {
        if (ApiClient.isSignedIn()) {

            Story.getStories(new ApiCallback<ArrayList<Story>>() {
                @Override
                public void complete(ArrayList<Story> stories, Throwable error) {
                    // Stops the spinner on both success and failure.
                    swipeRefresh.setRefreshing(false);

                    if (error == null) {
                        // A successful load replaces any sign-in prompt with the list.
                        message.setVisibility(View.GONE);
                        signupBtn.setVisibility(View.GONE);
                        feedList.setVisibility(View.VISIBLE);

                        // An empty result replaces the stories with a fresh empty list. On error
                        // the views keep their previous state, and a message says so.
                        if (stories.size() > 0) {
                            adapter.setStories(stories);
                        } else {
                            adapter.setStories(new ArrayList<Story>());
                        }

                    } else {
                        Log.d("error: ", String.valueOf(error.getMessage()));
                        Toast.makeText(FeedActivity.this, "Unable to refresh feed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // When signed out, the spinner is stopped and the prompt is shown instead of the list.
            swipeRefresh.setRefreshing(false);
            this.displaySigninInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks sign-in again on each return, so coming back from login turns refresh on and
        // loads the feed.
        this.swipeRefresh.setEnabled(ApiClient.isSignedIn());
        this.loadFeed();
    }

    private void displaySigninInfo() {
        this.message.setVisibility(View.VISIBLE);
        this.signupBtn.setVisibility(View.VISIBLE);
        this.feedList.setVisibility(View.GONE);
        message.setText("Connect with friends to see workout photos and get updates on their Vint activity.");
        message.setVisibility(View.VISIBLE);

        signupBtn.setText("Sign up or sign in");
        signupBtn.setVisibility(View.VISIBLE);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedActivity.this, LoginActivity.class);
                // Opens login with request code 1 as a modal screen, so it slides up and later
                // closes with the modal transition.
                FeedActivity.this.startActivityForResult(intent, 1, true);
            }
        });
    }
}
