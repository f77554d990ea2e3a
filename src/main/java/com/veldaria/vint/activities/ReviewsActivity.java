/*
 * Lists reviews for one activity type, starting from a page of ratings and a cursor passed in the
 * intent and fetching more pages as the list scrolls. The adapter and the fetch share the same
 * PagedList, so after each fetch only a notifyDataSetChanged is needed.
 */
package com.veldaria.vint.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.RatingsAdapter;
import com.veldaria.vint.listeners.InfiniteScrollListener;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.Rating;

import java.util.ArrayList;

public class ReviewsActivity extends DrawerActivity{

    RatingsAdapter adapter;

    int activityTypeId;

    ListView listView;
    PagedList<Rating> ratings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        listView = (ListView)findViewById(R.id.reviews_list);

        ratings = new PagedList<>();
        ratings.addAll((ArrayList<Rating>) getIntent().getSerializableExtra("ratings"));
        ratings.setNextCursor(getIntent().getStringExtra("cursor"));

        // Defaults to 0 when the extra is missing.
        activityTypeId = getIntent().getIntExtra("activityTypeId", 0);

        adapter = new RatingsAdapter(ratings);
        listView.setAdapter(adapter);

        // Infinite scrolling
        listView.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                boolean moreToLoad = false;
                // A null cursor marks the last page; returning false then tells the scroll
                // listener that nothing more is coming.
                if(ratings.getNextCursor()!=null)
                {
                    loadMore();
                    moreToLoad = true;
                }

                return moreToLoad;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reviews;
    }

    private void loadMore() {
        if (ratings.getNextCursor() != null) {
            Rating.getReviews(activityTypeId, ratings.getNextCursor(), ratings, new ApiCallback<PagedList<Rating>>() {
                @Override
                public void complete(PagedList<Rating> result, Throwable e) {
                    // Called on success and on error alike; e is not read, so a failed fetch just
                    // redraws the unchanged list.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
