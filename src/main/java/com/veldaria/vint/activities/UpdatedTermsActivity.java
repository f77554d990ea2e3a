/*
 * Reads an Action from the launching intent and shows the version of its terms. The link opens the
 * terms URL in whatever app handles ACTION_VIEW and leaves this screen open. Accepting calls
 * dismiss on the action and then finishes.
 */
package com.veldaria.vint.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.Action;

/**
 * Tells the user the terms changed. The link opens the new terms; accepting dismisses the action
 * and closes the screen.
 */
public class UpdatedTermsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        // With the icon removed the toolbar has no navigation button, so the accept button is the
        // screen's own way out.
        toolbar.setNavigationIcon(null);

        // The intent must carry an Action under "action" with its terms set; both are used without
        // null checks.
        final Action action = (Action) getIntent().getSerializableExtra("action");
        final Action.Terms terms = action.getTerms();

        TextView version = (TextView) findViewById(R.id.terms_version);
        // Shows "Version " followed by whatever getVersion returns.
        version.setText("Version " + terms.getVersion());

        findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(terms.getUrl())));
            }
        });

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.dismiss();
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_updated_terms;
    }
}
