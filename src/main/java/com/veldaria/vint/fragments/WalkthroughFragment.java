/*
 * Shows one walkthrough page: a center-cropped background image chosen by the "page" argument,
 * with title and subtitle text taken from the arguments.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaria.vint.R;

public class WalkthroughFragment extends Fragment {
    private ImageView backgroundImage;
    private TextView title;
    private TextView subTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        this.backgroundImage = (ImageView) view.findViewById(R.id.walkthrough_background);
        this.title = (TextView) view.findViewById(R.id.walkthrough_title);
        this.subTitle = (TextView) view.findViewById(R.id.walkthrough_subtitle);

        this.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The drawable name is built from the page number, so page 2 loads walkthrough_2;
        // getIdentifier returns 0 when no such drawable exists.
        int page = getArguments().getInt("page");
        // If decoding the background image runs out of memory, the host activity is finished
        // rather than letting the error crash the app.
        try {
            int id = getResources().getIdentifier("walkthrough_" + page, "drawable", getActivity().getPackageName());
            this.backgroundImage.setImageResource(id);
        } catch (OutOfMemoryError e) {
            getActivity().finish();
        }

        this.title.setText(getArguments().getString("title"));
        this.subTitle.setText(getArguments().getString("subtitle"));

        return view;
    }
}
