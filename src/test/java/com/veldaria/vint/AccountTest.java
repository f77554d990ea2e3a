/*
 * Robolectric tests for sign-up, sign-in and the delayed sign-up prompt. Each one drives
 * LoginActivity or UpcomingActivitiesActivity through its views and waits on the asynchronous
 * requests. It then checks what the test server received, the alerts shown, the activity result
 * and the signed-in user. The prompt test moves the stored first-launch time back to cross the
 * 48-hour mark.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends VintTestCase {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for the alert shown after the progress dialog and returns its message. */
    private String alertMessage() {
        // While a request runs, a progress dialog is also the latest dialog, so the wait lasts
        // until a plain alert has replaced it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Trimmed so surrounding whitespace in the message does not affect the check.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.signupFirstName, "Nina");
        type(login, R.id.signupLastName, "Lund");
        type(login, R.id.signupEmail, "nina@example.com");
        type(login, R.id.signupPassword, "secret9");
        login.findViewById(R.id.signupButton).performClick();
        // Sign-up finishes the screen only after its requests return, so the checks below wait for
        // that.
        waitFor(() -> login.isFinishing());

        // Both the account creation and the session after it must reach the server, the second
        // with the typed credentials.
        assertTrue(waitForRequest("POST /v1/users").contains("\"first_name\":\"Nina\""));
        assertTrue(waitForRequest("POST /v1/sessions").contains("\"email\":\"nina@example.com\",\"password\":\"secret9\""));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The name joins first and last name with a space.
        assertEquals("Nina Lund", User.getMe().getName());
    }

    @Test
    public void blankFirstNameShowsTheServersFieldError() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.signupLastName, "Lund");
        type(login, R.id.signupEmail, "nina@example.com");
        type(login, R.id.signupPassword, "secret9");
        login.findViewById(R.id.signupButton).performClick();

        assertEquals("first name can't be blank", alertMessage());
        assertFalse(login.isFinishing());
        // A failed sign-up sends no session request and keeps the screen open.
        assertFalse(server.requests().toString().contains("POST /v1/sessions"));
    }

    @Test
    public void signInFormShowsAWrongPasswordThenSignsIn() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The toggle sits inside the sign-up form and swaps to the login form; the sign-up form
        // becomes invisible, not gone.
        login.findViewById(R.id.signupForm).findViewById(R.id.toggleSignUp).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.signupForm).getVisibility());

        type(login, R.id.loginEmail, "anna@example.com");
        type(login, R.id.loginPassword, "wrong1");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid email or password", alertMessage());
        // A refused password leaves no user signed in.
        assertNull(User.getMe());

        // Only the password is retyped; the email from the first try stays in its field.
        type(login, R.id.loginPassword, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("anna@example.com", User.getMe().getEmail());
    }

    @Test
    public void signUpPromptComesOnce48HoursAfterTheFirstLaunch() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // The first launch starts the walkthrough, and taking that intent here keeps it out of
        // later checks.
        shadowOf(launch(UpcomingActivitiesActivity.class, launch)).getNextStartedActivity(); // the walkthrough
        launch(UpcomingActivitiesActivity.class, launch);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored first-launch time in milliseconds, shifted back below to fake elapsed time.
        long first = VintApplication.getPrefs().getLong("first_launch", 0);
        // 47 hours is 169,200,000 ms, one hour short, so there is still no prompt; the L keeps the
        // product in long.
        VintApplication.getPrefs().edit().putLong("first_launch", first - 47 * 3600 * 1000L).apply();
        launch(UpcomingActivitiesActivity.class, launch);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Exactly 48 hours, 172,800,000 ms, is enough for the prompt.
        VintApplication.getPrefs().edit().putLong("first_launch", first - 48 * 3600 * 1000L).apply();
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, launch);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join Vint now!", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before looking for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Activity login = follow(upcoming);
        assertTrue(login instanceof LoginActivity);
        // The prompt opens the login screen on its sign-up form.
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupForm).getVisibility());

        // Clears the recorded dialog so the next assertion sees only what the new launch shows;
        // none appears, because the prompt has already been used.
        ShadowAlertDialog.reset();
        launch(UpcomingActivitiesActivity.class, launch);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
