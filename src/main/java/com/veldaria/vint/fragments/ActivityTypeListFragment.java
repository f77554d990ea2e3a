/*
 * Shows a list of activity types and opens the details of the one tapped. A nonzero categoryId
 * argument makes it fetch the list by category asynchronously. Zero, which Bundle.getInt also
 * returns when the key is absent, makes it use the activityTypeList argument directly. The
 * inflated view is kept in a field and the instance is retained, so only the first onCreateView
 * builds and loads it. loadActivityTypes binds whichever list arrives and tells the linker whether
 * the tap came from search or categories.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.adapters.ActivityTypeListAdapter;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.util.VintLinker;

import java.util.ArrayList;

public class ActivityTypeListFragment extends Fragment {

    TextView message;
    private View view;
    private int categoryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VintApplication.trackView("Browse category");

        // A cached view is returned as is, so arguments are read and the list is loaded only once
        // per instance.
        if (view != null) {
            return view;
        }

        categoryId = getArguments().getInt("categoryId");
        final ArrayList<ActivityType> activityTypeList = (ArrayList<ActivityType>) getArguments().getSerializable("activityTypeList");

        setRetainInstance(true);
        view = inflater.inflate(R.layout.fragment_activity_type_list, container, false);
        message = (TextView) view.findViewById(R.id.message);

        // The message stays hidden unless a fetch succeeds with an empty list. On a fetch error
        // nothing is shown at all.
        message.setVisibility(View.GONE);
        if(categoryId!=0){
            ActivityType.getByCategoryId(categoryId, new ApiCallback<ArrayList<ActivityType>>(){
                @Override
                public void complete(ArrayList<ActivityType> activityTypes, Throwable error) {
                    if(error == null){
                        if(activityTypes.size() == 0){
                            message.setText("No activities at the moment, try again later!");
                            message.setVisibility(View.VISIBLE);
                        }
                        else{
                            loadActivityTypes(activityTypes);
                        }
                    }

                }
            });
        }
        else{
            loadActivityTypes(activityTypeList);
        }
        return view;
    }

    private void loadActivityTypes(final ArrayList<ActivityType> activityTypeList) {
        ActivityTypeListAdapter adapter = new ActivityTypeListAdapter(R.layout.activitytype_row, activityTypeList);
        ListView listview = (ListView) view.findViewById(R.id.activity_type_list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                 // A categoryId of 0 means the list came from the arguments, which is reported as
                 // "Search". Any other id is reported as "Categories".
                 new VintLinker(getActivity()).showActivityDetails(activityTypeList.get(position), categoryId == 0 ? "Search" : "Categories");
             }
         });
    }
}
