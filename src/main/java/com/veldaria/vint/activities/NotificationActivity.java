/*
 * Reads a Takeover from the launching intent and fills the title, body, image and button text from
 * it. A tap on the button hands the takeover's link to VintLinker and then finishes. The close
 * button finishes without following anything, and only the image is fetched from the network.
 */
package com.veldaria.vint.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.Takeover;
import com.veldaria.vint.util.VintLinker;

/**
 * Shows the takeover passed in the intent. Its button follows the takeover's link and closes the
 * screen; the close button only closes it.
 */
public class NotificationActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        // The launching intent must carry a Takeover under "takeover"; every line below reads from
        // it without a null check.
        final Takeover takeover = (Takeover) getIntent().getSerializableExtra("takeover");

        ((TextView) findViewById(R.id.title)).setText(takeover.getTitle());
        ((TextView) findViewById(R.id.body)).setText(takeover.getBody());
        // Picasso loads the image in the background and sets it on the view when it arrives, so
        // the text can show before the picture.
        VintApplication.picasso().load(takeover.getImageUrl()).into((ImageView) findViewById(R.id.takeover_img));

        Button ctaButton = (Button) findViewById(R.id.cta_button);
        ctaButton.setText(takeover.getCta());
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new VintLinker(NotificationActivity.this).handleUrl(Uri.parse(takeover.getCtaUrl()), null);
                // finish runs straight after handleUrl returns, so this screen is closed whatever
                // the link leads to.
                finish();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification;
    }
}
