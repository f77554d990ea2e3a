/*
 * Builds the settings list from the result of UserSettings.getAll: each section gets a header
 * TextView, then one CheckBox per setting whose taps call toggleSetting on that setting. The
 * sign-out button signs the user out first and only then sends the broadcast, so anything reacting
 * to it already sees the signed-out state.
 */
package com.veldaria.vint.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Setting;
import com.veldaria.vint.model.User;
import com.veldaria.vint.model.UserSettings;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the user's settings by section, each toggled on tap, and signs out. Signing out broadcasts
 * SIGNOUT_ACTION, which every open drawer screen finishes on.
 */
public class SettingsActivity extends DrawerActivity {

    /**
     * Receivers must register for this exact string to hear a sign-out.
     */
    public static final String SIGNOUT_ACTION = "com.veldaria.vint.SIGNOUT";

    /**
     * Filled by showSettings, which adds headers and rows to it in order.
     */
    private LinearLayout settingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsList = (LinearLayout) findViewById(R.id.settings_list);

        Button signOutButton = (Button) findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.signOut();
                sendBroadcast(new Intent(SIGNOUT_ACTION));
            }
        });

        // A failed load is ignored: with no result the list stays empty and only sign-out is left.
        UserSettings.getAll(new ApiCallback<UserSettings>() {
            @Override
            public void complete(UserSettings result, Throwable error) {
                if (result != null) {
                    showSettings(result);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    /**
     * Adds views without clearing the list first, so each call appends a full copy; here it runs
     * once per successful load. Sections appear in the map's iteration order.
     */
    private void showSettings(UserSettings settings) {
        for (Map.Entry<String, ArrayList<Setting>> section : settings.getSections().entrySet()) {
            TextView header = new TextView(this);
            header.setText(section.getKey());
            settingsList.addView(header);

            for (final Setting setting : section.getValue()) {
                CheckBox row = new CheckBox(this);
                row.setText(setting.getName());
                // Starts from the server's state; a tap flips the box by itself while the listener
                // flips the model, so both change once per tap.
                row.setChecked(setting.getIsEnabled());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setting.toggleSetting();
                    }
                });
                settingsList.addView(row);
            }
        }
    }
}
