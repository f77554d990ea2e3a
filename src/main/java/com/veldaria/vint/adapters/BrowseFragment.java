/*
 * Loads all categories from the API into a list and, on a tap, adds an ActivityTypeListFragment
 * for that category on top, on the back stack. The inflated view is kept in a field and returned
 * again by later onCreateView calls, and setRetainInstance keeps the fragment across configuration
 * changes, so the dialog, initialize and the first load run once per instance. While resumed it
 * listens on the shared Otto bus. Every load result, success or failure, posts a DataUpdatedEvent,
 * and an UpdateDataEvent triggers a reload.
 */
package com.veldaria.vint.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.DataUpdatedEvent;
import com.veldaria.vint.events.UpdateDataEvent;
import com.veldaria.vint.fragments.ActivityTypeListFragment;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Category;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class BrowseFragment extends Fragment {
    ListView listView;
    ProgressDialog loading;
    View view;
    Bus bus = BusProvider.getInstance();
    TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is tracked on each call, including when the kept view is reused.
        VintApplication.trackView("Browse");

        // Reuse the already inflated view
        if (view!=null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_browse, container, false);

        // The dialog uses the container's context, so the container must not be null on first
        // creation.
        loading = new ProgressDialog(container.getContext());
        loading.setMessage("Loading...");
        loading.show();

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        initialize();
        loadBrowseList();

        return view;
    }

    public void initialize() {
        listView = (ListView) view.findViewById(android.R.id.list);
        message = (TextView)view.findViewById(R.id.message);
        message.setVisibility(View.GONE);
    }

    public void loadBrowseList() {
        Category.getAll(new ApiCallback<ArrayList<Category>>() {
            @Override
            public void complete(final ArrayList<Category> categories, Throwable error) {
                // Post a data updated event to the bus
                bus.post(new DataUpdatedEvent());

                // Each successful load builds a fresh adapter. The click listener indexes the same
                // categories list, so a tapped position matches its row.
                if (error == null) {
                    CategoryAdapter adapter = new CategoryAdapter(R.layout.category_row, categories);
                    listView.setAdapter(adapter);
                    // Dismissed when the first load answers, as it is on a failure below. Later
                    // reloads do not show it again.
                    loading.dismiss();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int categoryId = categories.get(position).getId();
                            openActivityTypeList(categoryId, null);
                        }
                    });
                } else {
                    loading.dismiss();
                    Toast.makeText(view.getContext(), "Unable to load categories", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * activityTypeList may be null, as it is for category taps, and is passed to the new fragment
     * as is. The keyboard is hidden first so it doesn't stay over the new list.
     */
    public void openActivityTypeList(int categoryId, ArrayList<ActivityType> activityTypeList)    {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        args.putSerializable("activityTypeList", activityTypeList);

        ActivityTypeListFragment frag = new ActivityTypeListFragment();
        frag.setArguments(args);

        FragmentManager fm = getFragmentManager();
        // add, rather than replace, leaves this fragment in place under the new one.
        // addToBackStack lets Back pop the new fragment off again.
        fm.beginTransaction()
            .add(R.id.search_container, frag)
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means bus events arrive only while
        // the fragment is in the foreground.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onUpdateData(UpdateDataEvent event) {
        // Reloads on request.
        loadBrowseList();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (view != null) {
            // The kept view must leave its old parent before onCreateView returns it again, since
            // a view can have only one parent. removeAllViews clears every child of that parent,
            // not just this view.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }
}
