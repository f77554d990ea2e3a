/*
 * Lists the user's conversations with paged loading, pull-to-refresh, and a sign-in prompt when
 * signed out. refreshPage runs on each resume and either loads the first page or shows the prompt.
 * The scroll listener asks for more pages while the stored PagedList holds a next cursor, and a
 * pull clears that list and its cursor before loading again. Every non-null result goes through
 * loadedData, which stores the list, stops the spinner, and either creates the adapter or tells it
 * to redraw.
 */
package com.veldaria.vint.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.InboxAdapter;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.listeners.InfiniteScrollListener;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.util.VintLinker;

public class InboxActivity extends DrawerActivity {

    ListView listView;
    TextView message;
    Button signupBtn;
    /**
     * Current paged results; its next cursor decides whether more pages exist, and it stays null
     * until the first load returns.
     */
    PagedList<Conversation> conversations;
    InboxAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.listView = (ListView)this.findViewById(R.id.inbox_list);
        this.signupBtn = (Button)this.findViewById(R.id.sign_in_sign_up_btn);
        this.message = (TextView)this.findViewById(R.id.message);
        this.swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.list_container);
        this.swipeRefresh.setEnabled(ApiClient.isSignedIn());

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                VintLinker linker = new VintLinker(InboxActivity.this);

                // Row 0 opens a new message; other rows map to conversations through the adapter.
                if (position == 0) {
                    linker.showNewMessage();
                } else {
                    linker.showConversation(InboxActivity.this.adapter.getConversation(position));
                }
            }
        });
        this.listView.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs the infinite-scroll logic first, then enables pull-to-refresh only when the
                // list is at its very top, as in the feed.
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                int topRowVerticalPosition = (listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }

            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Returns true when a next cursor exists and a page load has started, and false
                // when no pages are left.
                boolean hasMore = false;
                if (conversations.getNextCursor() != null) {
                    hasMore = true;
                    loadMore();
                }

                return hasMore;
            }
        });
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the items and the cursor so the next load starts from the first page.
                if (InboxActivity.this.conversations != null) {
                    InboxActivity.this.conversations.clear();
                    InboxActivity.this.conversations.setNextCursor(null);
                }
                loadConversations();
            }
        });
        this.swipeRefresh.setColorSchemeResources(
                R.color.loading_color_1,
                R.color.loading_color_2,
                R.color.loading_color_3);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_inbox;
    }

    private void loadMore() {
        // Passes both the cursor and the current list to fetch the page that follows; a null
        // result leaves the view unchanged.
        if (this.conversations.getNextCursor() != null) {
            Conversation.getConversations(conversations.getNextCursor(), conversations, new ApiCallback<PagedList<Conversation>>() {
                @Override
                public void complete(PagedList<Conversation> conversations, Throwable error) {
                    if (conversations != null) {
                        loadedData(conversations);
                    }
                }
            });
        }
    }

    private void loadConversations() {

        // Shows the list before the request returns, replacing any sign-in prompt.
        this.message.setVisibility(View.GONE);
        this.signupBtn.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);

        // A null cursor asks for the first page.
        Conversation.getConversations(null, this.conversations, new ApiCallback<PagedList<Conversation>>() {
            @Override
            public void complete(PagedList<Conversation> conversations, Throwable error) {
                if (conversations != null) {
                    loadedData(conversations);
                }
                // A failed first load or refresh stops the spinner and says so.
                if (error != null) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(InboxActivity.this, "Unable to load messages", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadedData(PagedList<Conversation> conversations) {
        this.message.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.swipeRefresh.setRefreshing(false);
        // Keeps the returned list so later cursor checks and refreshes use it.
        this.conversations = conversations;

        // The adapter is created with the first data; later loads only redraw it.
        if (this.adapter == null) {
            adapter = new InboxAdapter(conversations);
            this.listView.setAdapter(adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void displaySigninInfo() {
        this.message.setVisibility(View.VISIBLE);
        this.signupBtn.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        this.message.setText("It may look empty right now, but this is where you'll find your messages.\nSign in and get started!");
        this.message.setVisibility(View.VISIBLE);

        this.signupBtn.setText("Sign up or sign in");
        this.signupBtn.setVisibility(View.VISIBLE);
        this.signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InboxActivity.this, LoginActivity.class);
                // Opens login modally with request code 1.
                InboxActivity.this.startActivityForResult(intent, 1, true);
            }
        });
    }

    /**
     * Called from onResume, which also follows every activity result, so the inbox appears right
     * after returning from login with a single first-page load.
     */
    private void refreshPage() {
        // Pull-to-refresh follows the sign-in state on each resume.
        this.swipeRefresh.setEnabled(ApiClient.isSignedIn());
        if (ApiClient.isSignedIn()) {
            this.loadConversations();
        } else {
            this.listView.setVisibility(View.GONE);
            this.displaySigninInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshPage();
    }
}
