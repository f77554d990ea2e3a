package com.veldaria.vint.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.Suggestion;
import com.veldaria.vint.views.UpcomingActionView;
import com.veldaria.vint.views.UpcomingItemView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Suggestions grouped under sticky day headers. While an upcoming action is set, an action banner
 * appears as the first row.
 */
public class UpcomingAdapter extends ArrayAdapter<Suggestion> implements StickyListHeadersAdapter {
    private int cellLayoutId;
    private FragmentManager fm;

    private Action upcomingAction;
    private UpcomingActionView headerView;
    private final Context context;

    public UpcomingAdapter(Context context, int cellLayoutId, List<Suggestion> suggestions, FragmentManager fm) {
        super(context, cellLayoutId, suggestions);
        this.context = context;
        this.cellLayoutId = cellLayoutId;
        this.fm = fm;
    }

    public void setSuggestions(List<Suggestion> suggestions) {
        clear();
        addAll(suggestions);
    }

    @Override
    public int getCount() {
        // An empty list shows nothing, not even the banner. Otherwise the banner adds one row.
        return super.getCount() == 0 ? 0 :
                super.getCount() + (showHeader() ? 1 : 0);
    }

    @Override
    public Suggestion getItem(int i) {
        // While the banner is shown, positions shift back by one so that position 1 maps to the
        // first suggestion.
        return super.getItem(i - (showHeader() ? 1 : 0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (position == 0 && showHeader()) {
            // The banner view is built once per action and kept, and its action is bound only at
            // that moment.
            // Dismissing it clears the action and refreshes, which removes the extra row.
            if (headerView == null) {
                headerView = new UpcomingActionView(this.context, R.layout.match_header);
                headerView.setAction(upcomingAction);
                headerView.setCallback(new UpcomingActionView.ActionBannerCallback() {
                    @Override
                    public void dismissed() {
                        upcomingAction = null;
                        notifyDataSetChanged();
                    }
                });
            }
            row = headerView;
        } else {
            // This suggestion type gets its own inflated layout. All other rows are
            // UpcomingItemViews, reused when convertView is one.
            if (getItem(position).getType().equals("call_from_fc_banner")) {
                row = LayoutInflater.from(context).inflate(R.layout.fc_call_suggestion_cell, parent, false);
            } else {
                row = (convertView != null && convertView instanceof UpcomingItemView)
                        ? convertView
                        : new UpcomingItemView(context, cellLayoutId);
                ((UpcomingItemView)row).setSuggestion(getItem(position), fm);
            }
        }

        return row;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View row;
        if (position == 0 && showHeader()) { // The action banner does not need a header
            row = new Space(context);
        } else {
            // If we have a FC card in the list view, our index is shifted by 1
            int newPosition = position;
            if (getItem(position).getType().equals("call_from_fc_banner")) {
                newPosition = position - 1;
            }

            row = LayoutInflater.from(context).inflate(R.layout.listview_header, parent, false);
            TextView title = (TextView)row.findViewById(R.id.upcoming_header_title);
            title.setText(getItem(newPosition).getActivity().getDaysUntilSessionFormatted());
        }

        return row;
    }

    @Override
    public long getHeaderId(int i) {
        if (i == 0 && showHeader()) { // The 0 ID is reserved for the action banner
            return 0;
        }
        // If we have a FC card in the list view, our index is shifted by 1
        int newPosition = getItem(i).getType().equals("call_from_fc_banner") ? i - 1 : i;
        // Header ids are days until the session plus one, so a session today gets 1 and never
        // collides with the banner's 0. A session in 2 days gets id 3. Rows with the same id share
        // one header.
        return getItem(newPosition).getActivity().daysUntilSession() + 1;
    }

    private boolean showHeader() {
        return (upcomingAction != null);
    }

    public void setUpcomingAction(Action action) {
        // Does not notify. Callers refresh the list after setting the action, which builds the
        // banner view of this action.
        upcomingAction = action;
        headerView = null;
    }
}
