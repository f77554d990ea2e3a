/*
 * Shows a user's profile by hosting a BookingsFragment and passing it the user with isMe and
 * isInstructor flags. The user comes from the "user" extra, or is the signed-in user when the
 * extra is absent. The flags are recomputed on resume, but the fragment keeps the values it was
 * given at creation. So after a sign-in (LOGIN_REQUEST_CODE) or request code 4522, the screen
 * restarts with the same intent to rebuild the fragment.
 */
package com.veldaria.vint.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.veldaria.vint.R;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.fragments.BookingsFragment;
import com.veldaria.vint.model.User;

public class ProfileActivity extends DrawerActivity {

  private User user;
  private boolean isMe;
  private boolean isInstructor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    user = (User) getIntent().getSerializableExtra("user");

    loadPermissions();

    Bundle args = new Bundle();
    args.putBoolean("isMe", isMe);
    args.putBoolean("isInstructor", isInstructor);
    args.putSerializable("user", user);

    FragmentManager fm = getFragmentManager();
    BookingsFragment bookingsFragment = new BookingsFragment();
    bookingsFragment.setArguments(args);

    // Commits even after state has been saved. A recreated screen gets its fragment back from its
    // saved state.
    if (savedInstanceState == null) {
      fm.beginTransaction().add(R.id.profile_container, bookingsFragment, "bookings_fragment").commitAllowingStateLoss();
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_profile;
  }

  private void loadPermissions() {
    if (ApiClient.isSignedIn()) {
      if (user == null) {
        user = User.getMe();
      }

      isMe = (user.getId() == User.getMe().getId());
      // isInstructor is set only for one's own profile. For another user's profile it keeps its
      // previous value, which starts as false.
      if (isMe) {
        isInstructor = user.hasRole("instructor");
      }
    } else {
      isInstructor = false;
      isMe = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    loadPermissions();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
    super.onActivityResult(requestCode, resultCode, returnData);

    if (requestCode == LoginActivity.LOGIN_REQUEST_CODE || requestCode == 4522) {
      finish();
      startActivity(getIntent());
      this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
    }
  }
}
