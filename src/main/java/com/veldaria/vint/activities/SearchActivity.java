/*
 * Runs a text search over activity types above a browse view. The browse fragment is placed in the
 * content area once, and each search with results adds an activity-type list fragment over it as a
 * back-stack entry. Clearing the query pops that entry and hides the no-results message, bringing
 * the browse view back. A search with no results hides the content area and shows the message; a
 * failed search only shows a toast.
 */
package com.veldaria.vint.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.BrowseFragment;
import com.veldaria.vint.fragments.ActivityTypeListFragment;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;

import java.util.ArrayList;

public class SearchActivity extends DrawerActivity {

    SearchView searchView;
    TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = (TextView) findViewById(R.id.no_results);
        message.setVisibility(View.GONE);

        searchView = (SearchView) findViewById(R.id.search_text);
        // Keeps the field expanded as a text box instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getSearchResults(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an empty query acts; each clear restores the content area and pops the top
                // back-stack entry, which is the most recent result list if there is one.
                if (newText.length() == 0) {
                    message.setVisibility(View.GONE);
                    findViewById(R.id.search_content).setVisibility(View.VISIBLE);
                    getFragmentManager().popBackStack();
                }
                // Returning false leaves the SearchView's own handling of text changes in place.
                return false;
            }
        });

        // Added without the back stack, so popBackStack can never remove the browse fragment. A
        // recreated screen gets it back from its saved state.
        if (savedInstanceState == null) {
            BrowseFragment fragment = new BrowseFragment();

            getFragmentManager().beginTransaction()
                    .add(R.id.search_content, fragment, "browse")
                    .commit();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    public void getSearchResults(String query) {
        ActivityType.getByQuery(query, new ApiCallback<ArrayList<ActivityType>>() {
            @Override
            public void complete(ArrayList<ActivityType> result, Throwable e) {
                // On error the current view stays as it was, and a message says so.
                if (e == null) {
                    if (result.size()==0) {
                        // The content area is hidden so the message stands alone; a later search
                        // with results, or clearing the query, shows it again.
                        findViewById(R.id.search_content).setVisibility(View.GONE);
                        message.setText("No results");
                        message.setVisibility(View.VISIBLE);
                    } else {
                        message.setVisibility(View.GONE);
                        findViewById(R.id.search_content).setVisibility(View.VISIBLE);
                        openActivityTypeList(0, result);
                    }
                } else {
                    Toast.makeText(SearchActivity.this, "Unable to search", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void openActivityTypeList(int categoryId, ArrayList<ActivityType> activityTypeList) {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden so it does not cover the result list once that list appears.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        Bundle args = new Bundle();
        // Search results always pass category 0; the list itself goes into the arguments as a
        // Serializable ArrayList.
        args.putInt("categoryId", categoryId);
        args.putSerializable("activityTypeList", activityTypeList);

        ActivityTypeListFragment fragment = new ActivityTypeListFragment();
        fragment.setArguments(args);

        // Added rather than replaced, so the browse fragment stays beneath and returns when this
        // entry is popped; commitAllowingStateLoss avoids the exception a plain commit throws if
        // the search reply arrives after the activity state is saved.
        getFragmentManager().beginTransaction()
                .add(R.id.search_content,fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item first hides the keyboard, then the parent handles the item.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return super.onOptionsItemSelected(item);
    }


}
