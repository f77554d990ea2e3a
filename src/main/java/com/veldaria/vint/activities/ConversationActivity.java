/*
 * Hosts a conversation screen whose fragment, new or existing, is picked from the intent action,
 * and sends veldaria.com view links through VintLinker instead of starting them directly.
 */
package com.veldaria.vint.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veldaria.vint.R;
import com.veldaria.vint.fragments.ConversationFragment;
import com.veldaria.vint.fragments.NewConversationFragment;
import com.veldaria.vint.util.VintLinker;

public class ConversationActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        // A recreated screen gets its fragment back from its saved state.
        if (savedInstanceState == null) {
            loadView();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_conversation;
    }

    private void loadView() {
        Intent intent = getIntent();

        Fragment currentFragment;
        // The action "new conversation" picks the new-conversation fragment; any other action
        // opens an existing one, and the intent's extras become the fragment's arguments.
        if (intent.getAction().equals("new conversation")) {
            currentFragment = new NewConversationFragment();
        } else {
            currentFragment = new ConversationFragment();
        }
        FragmentManager fm = getFragmentManager();
        currentFragment.setArguments(intent.getExtras());

        fm.beginTransaction()
                .add(R.id.conversations_container, currentFragment)
                .commit();
    }

    /**
     * View intents for veldaria.com links are routed inside the app. Anything not handled is
     * started normally.
     */
    @Override
    public void startActivity(Intent intent) {
        boolean handled = false;
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            // Matches links whose host is the domain or one of its subdomains.
            if (uri.getHost() != null && uri.getHost().endsWith("veldaria.com")) {
                uri = Uri.parse("vint:/" + uri.getPath());
                Bundle extras = new Bundle();
                // origin marks the link as coming from a message.
                extras.putString("origin", "Message");
                VintLinker linker = new VintLinker(this);
                handled = linker.handleUrl(uri, extras);
            }
        }
        if (!handled) {
            // Links VintLinker did not handle, and all other intents, start as usual.
            super.startActivity(intent, true);
        }
    }
}
