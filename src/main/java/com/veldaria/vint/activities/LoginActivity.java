/*
 * Shows a sign-in form and a sign-up form on one screen, plus a Facebook sign-in button, and every
 * path ends in performLogin. Email sign-in builds a Session from the typed fields. Sign-up first
 * creates the User, then signs in with the same email and password. Facebook sign-in passes the
 * Facebook access token. A successful sign-in stores the auth token on ApiClient and the user
 * through User.setMe, then returns RESULT_OK with the launching intent. onActivityResult hands
 * results to the active Facebook session so that its sign-in can complete.
 */
package com.veldaria.vint.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.SessionState;
import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Session;
import com.veldaria.vint.model.User;
import com.veldaria.vint.util.ErrorAlert;

import java.util.Arrays;

public class LoginActivity extends DrawerActivity {
  /**
   * ProfileActivity matches this request code in onActivityResult to restart itself after a
   * sign-in.
   */
  public static final int LOGIN_REQUEST_CODE = 9816;

  /**
   * Shared by performLogin and performSignUp, and each call replaces it. Sign-up dismisses its own
   * dialog before performLogin opens a new one, so only one is ever showing.
   */
  private ProgressDialog loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setAsChildView();

    final View loginForm = findViewById(R.id.loginForm);
    final View signupForm = findViewById(R.id.signupForm);
    final ScrollView scrollView = (ScrollView) findViewById(R.id.login_container);

    // Tracked as "Sign up", matching the focus given below to the sign-up first-name field.
    VintApplication.trackView("Sign up");

    Button loginButton = (Button) findViewById(R.id.loginButton);
    Button signupButton = (Button) findViewById(R.id.signupButton);

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView email = (TextView) findViewById(R.id.loginEmail);
        TextView password = (TextView) findViewById(R.id.loginPassword);

        performLogin(new Session(email.getText().toString(), password.getText().toString()));
      }
    });

    ((TextView) findViewById(R.id.signupFirstName)).requestFocus();

    signupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performSignUp();
      }
    });

    // Both forms' toggle buttons share this listener, which picks the direction from the login
    // form's visibility, so either button works. INVISIBLE keeps the hidden form's layout space,
    // and scrolling to the top brings the shown form's first field into view.
    View.OnClickListener toggleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (loginForm.getVisibility() == View.VISIBLE) {
          loginForm.setVisibility(View.INVISIBLE);
          signupForm.setVisibility(View.VISIBLE);

          VintApplication.trackView("Sign up");

          scrollView.scrollTo(0, 0);
          ((TextView) findViewById(R.id.signupFirstName)).requestFocus();
          setTitle("Sign up");
        } else {
          loginForm.setVisibility(View.VISIBLE);
          signupForm.setVisibility(View.INVISIBLE);

          VintApplication.trackView("Sign in");

          scrollView.scrollTo(0, 0);
          ((TextView) findViewById(R.id.loginEmail)).requestFocus();
          setTitle("Sign in");
        }
      }
    };

    ((Button) loginForm.findViewById(R.id.toggleSignUp)).setOnClickListener(toggleListener);
    ((Button) signupForm.findViewById(R.id.toggleSignUp)).setOnClickListener(toggleListener);

    ((Button) findViewById(R.id.facebookSignupButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks for the email, public_profile and user_friends permissions and lets the SDK show
        // its login UI. Only an opened session leads to performLogin; any other state, including
        // an error passed in e, does nothing.
        com.facebook.Session.openActiveSession(LoginActivity.this, true, Arrays.asList("email", "public_profile", "user_friends"), new com.facebook.Session.StatusCallback() {
          @Override
          public void call(final com.facebook.Session session, SessionState sessionState, Exception e) {
            if (session.isOpened()) {
              performLogin(new com.veldaria.vint.model.Session(session.getAccessToken()));
            }
          }
        });
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_login;
  }

  /**
   * Success stores the returned token and user before finishing, so the caller sees RESULT_OK only
   * after both are set. On failure the screen stays open and shows an alert.
   */
  private void performLogin(final com.veldaria.vint.model.Session session) {
    loading = new ProgressDialog(this);
    loading.setMessage("Signing in");
    loading.show();

    session.login(new ApiCallback<com.veldaria.vint.model.Session>() {
      @Override
      public void complete(com.veldaria.vint.model.Session result, Throwable e) {
        loading.dismiss();
        if (e == null) {
          ApiClient.setAuthToken(result.getAuthToken());
          User.setMe(result.getUser());

          setResult(RESULT_OK, getIntent());
          finish();
        } else {
          ErrorAlert.show(LoginActivity.this, "Unable to sign in", e, "An unexpected error occurred, please try again!");
        }
      }
    });
  }

  private void performSignUp() {
    String firstName = ((TextView) findViewById(R.id.signupFirstName)).getText().toString();
    String lastName = ((TextView) findViewById(R.id.signupLastName)).getText().toString();
    // Email and password are final because the callback reuses them to sign in straight after the
    // account is created.
    final String email = ((TextView) findViewById(R.id.signupEmail)).getText().toString();
    final String password = ((TextView) findViewById(R.id.signupPassword)).getText().toString();

    User user = new User(firstName, lastName, email, password);

    loading = new ProgressDialog(this);
    loading.setMessage("Signing up");
    loading.show();

    // Fields are sent as typed, and a rejection comes back as e, which is shown in the alert.
    user.create(new ApiCallback<User>() {
      @Override
      public void complete(User result, Throwable e) {
        loading.dismiss();
        if (e == null) {
          performLogin(new com.veldaria.vint.model.Session(email, password));
        } else {
          ErrorAlert.show(LoginActivity.this, "Unable to sign up", e, "Please check your information and try again");
        }
      }
    });
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Needed for the Facebook flow, because the SDK's login screen reports back to this activity's
    // result.
    com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
  }
}
