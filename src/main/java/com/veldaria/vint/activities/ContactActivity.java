/*
 * Reads the typed phone number when the send button is tapped and passes it, with a callback, to
 * ContactRequest.create. The callback closes the screen when no error comes back. On an error it
 * shows an alert and leaves the screen open, so the same number can be sent again.
 */
package com.veldaria.vint.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldaria.vint.R;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.ContactRequest;
import com.veldaria.vint.util.ErrorAlert;

/**
 * Asks for a phone number to be called back on and sends it as a contact request.
 */
public class ContactActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        final EditText phoneNumber = (EditText) findViewById(R.id.phone_number);

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so whatever it holds then is sent; an empty field
                // goes out as an empty string, with no check on this side.
                ContactRequest.create(phoneNumber.getText().toString(), new ApiCallback<ContactRequest>() {
                    @Override
                    public void complete(ContactRequest result, Throwable error) {
                        if (error == null) {
                            finish();
                        } else {
                            // The activity is the alert's context, and the field is not cleared,
                            // so the typed number is still there for a retry.
                            ErrorAlert.show(ContactActivity.this, "Unable to send", error, "An unexpected error occurred, please try again!");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact;
    }
}
