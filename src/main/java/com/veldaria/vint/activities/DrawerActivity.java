/*
 * Base screen for the app's top-level activities. It sets up a toolbar and a navigation drawer,
 * inflates the subclass's layout from getLayoutId into a shared container, and maps drawer rows to
 * activity classes so a tap starts that screen. A sign-out broadcast finishes any screen built on
 * it; the receiver is registered in onCreate and unregistered in onDestroy. The startActivity and
 * finish overrides record a "modal" intent extra and choose slide transitions from it. onResume
 * refreshes the unread count on the inbox row.
 */
package com.veldaria.vint.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.HamburgerAdapter;
import com.veldaria.vint.model.HamburgerItem;
import com.veldaria.vint.model.Marker;

import java.util.ArrayList;

public class DrawerActivity extends ActionBarActivity {
    /**
     * Drawer targets, indexed by drawer row position minus one (see displayView); a null entry
     * starts nothing.
     */
    private ArrayList<Class> activities;
    private CharSequence title;
    private CharSequence drawerTitle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ArrayList<HamburgerItem> hamburgerItems;
    private HamburgerAdapter adapter;
    protected ActionBarDrawerToggle drawerToggle;
    public Toolbar toolbar;
    protected Menu menu;
    /**
     * Set by setAsChildView; it makes finish play a back or modal-close transition instead of the
     * default one.
     */
    private boolean childView;

    /**
     * Finishes the activity on a sign-out broadcast; setupReceiver creates it only if a subclass
     * has not already set one.
     */
    protected BroadcastReceiver receiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_drawer);
        // Must run before registerReceiver below, which would otherwise be handed a null receiver.
        this.setupReceiver();

        this.toolbar = (Toolbar)this.findViewById(R.id.tool_bar);
        this.setSupportActionBar(this.toolbar);

        // Built before setDrawer, which looks up this activity's class in the list to mark the
        // current row.
        activities = new ArrayList<Class>();
        activities.add(UpcomingActivitiesActivity.class);
        activities.add(SearchActivity.class);
        activities.add(FeedActivity.class);
        activities.add(InboxActivity.class);
        activities.add(ProfileActivity.class);
        activities.add(null);
        activities.add(SettingsActivity.class);

        IntentFilter filter = new IntentFilter(SettingsActivity.SIGNOUT_ACTION);
        this.registerReceiver(this.receiver, filter);

        this.setDrawer(this.getLayoutId());
    }

    /**
     * Subclasses return the layout placed in the drawer's content container; the base version
     * throws, so a screen that skips the override fails in onCreate.
     */
    protected int getLayoutId() {
        throw new RuntimeException("Must be overridden");
    }

    public void setDrawer(int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The drawer layout serves only as parent for layout params (attach is false); the view is
        // then added to the container by hand.
        View inflatedLayout = inflater.inflate(layoutId, (ViewGroup)findViewById(R.id.drawer_layout), false);
        LinearLayout container = (LinearLayout)findViewById(R.id.container);
        container.addView(inflatedLayout);

        String[] navMenuTitles = getResources().getStringArray(R.array.drawer_items);

        // nav drawer icons from resources
        TypedArray navMenuIcons = getResources()
                .obtainTypedArray(R.array.drawer_icons);

        // Both start as the activity title; setTitle later changes only title, which the toggle
        // restores when the drawer closes.
        title = drawerTitle = getTitle();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setDivider(null);

        hamburgerItems = new ArrayList<HamburgerItem>();
        for (int i = 0; i < navMenuTitles.length; i++) {
            // Only the row titled inbox, matched ignoring case, carries the unread conversation
            // count; getResourceId gives -1 when an icon entry is missing.
            if (navMenuTitles[i].equalsIgnoreCase("inbox")) {
                hamburgerItems.add(new HamburgerItem(
                        navMenuTitles[i], navMenuIcons.getResourceId(i, -1), Marker.get("unread_conversations")));
            } else {
                hamburgerItems.add(new HamburgerItem(
                        navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
            }
        }
        // The TypedArray must be recycled once the icon IDs have been read.
        navMenuIcons.recycle();

        // Inserts a divider before the last row; with six titles it lands at index 5 and the last
        // title moves to index 6.
        hamburgerItems.add(hamburgerItems.size()-1, new HamburgerItem(true));

        drawerList.setOnItemClickListener(new SlideMenuClickListener());
        adapter = new HamburgerAdapter(getApplicationContext(),
                hamburgerItems);
        drawerList.setAdapter(adapter);
        // Adapter positions are list index plus one, so FeedActivity at index 2 marks row 3; a
        // class not in the list gives -1 + 1 = 0, a row that clicks ignore.
        adapter.setSelected(this.activities.indexOf(this.getClass()) + 1);

        // Opening the drawer shows drawerTitle and closing it restores the current title; both
        // calls rebuild the options menu for the new state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer_white, R.string.app_name,
                R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(title);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(drawerTitle);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Dividers are skipped before a title is read; after the inbox count is reset from Marker, the
     * adapter redraws the rows.
     */
    public void updateMessageCount() {

        for (HamburgerItem item : this.hamburgerItems) {
            if (!item.isDivider()) {
                if (item.getTitle().equalsIgnoreCase("inbox")) {
                    item.setCount(Marker.get("unread_conversations"));
                }
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the drawer icon with a close icon when the screen was opened modally, else with a
     * back arrow; tapping it finishes the screen instead of opening the drawer.
     */
    public void setAsChildView() {
        this.drawerToggle.setDrawerIndicatorEnabled(false);
        if (this.getIntent().getBooleanExtra("modal", false)) {
            this.toolbar.setNavigationIcon(R.drawable.ic_close_white);
        } else {
            this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        }
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.childView = true;
    }

    protected void setupReceiver() {
        // Skips creation when a receiver already exists, so a subclass may provide its own first.
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the unread count each time the screen comes back to the front.
        this.updateDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the drawer open or closed.
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void displayView(int position) {

        // Tapping the current screen's row only closes the drawer.
        if (adapter.getSelected() == position) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            // Rows map to activities at position - 1, and a null class only closes the drawer.
            // super.startActivity bypasses this class's override, so no modal extra or custom
            // transition is applied.
            Class activityClass = this.activities.get(position-1);
            if (activityClass != null) {
                Intent intent = new Intent(this, activityClass);
                super.startActivity(intent);
            }
            drawerLayout.closeDrawer(drawerList);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so that onDrawerClosed restores this title rather than the one captured in
        // setDrawer.
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }

    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Position 0 never navigates.
            if (position > 0) {
                displayView(position);
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer indicator to the drawer's open state once saved state has been
        // restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        super.onActivityResult(requestCode, resultCode, returnData);

        // Only the login request code with RESULT_OK reloads the first visible drawer row. Other
        // results are ignored here.
        if (requestCode == LoginActivity.LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            this.adapter.loadHeader(this.drawerList.getChildAt(0));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Plain starts are treated as non-modal.
        this.startActivity(intent, false);
    }

    public void startActivity(Intent intent, boolean modal) {

        // A modal extra already set by the caller is kept; only a missing one takes the flag
        // passed in.
        if (!intent.hasExtra("modal")) {
            intent.putExtra("modal", modal);
        }
        // The transition override must follow the start call to apply to it: modal screens slide
        // up while the current one fades, and others slide in from the right.
        super.startActivity(intent);

        if (modal) {
            this.overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
        } else {
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode, false);
    }

    public void startActivityForResult(Intent intent, int requestCode, boolean modal) {

        if (!intent.hasExtra("modal")) {
            intent.putExtra("modal", modal);
        }
        super.startActivityForResult(intent, requestCode);

        if (modal) {
            this.overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
        } else {
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void finish() {
        // A screen closes as modal only if it is a child view and was launched with modal set to
        // true.
        this.finish(this.childView && this.getIntent().getBooleanExtra("modal", false));
    }

    public void finish(boolean modal) {
        // Modal screens slide down while the screen below fades in, child views slide out to the
        // right, and other screens keep the default transition.
        super.finish();

        if (modal) {
            this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
        } else if (this.childView){
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    protected void updateDrawer() {
        // Resets the unread count and redraws the drawer rows.
        this.updateMessageCount();
        this.adapter.notifyDataSetChanged();
    }
}
