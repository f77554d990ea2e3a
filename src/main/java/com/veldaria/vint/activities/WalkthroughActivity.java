/*
 * Runs the sign-up walkthrough: a swipeable pager of intro pages with a dot indicator and a
 * parallax effect, a terms link, a skip button and a Facebook sign-in button. setupPages must fill
 * pages before the pager adapter is attached, because SectionsPagerAdapter reads that list for its
 * count and its page text. Sign-in opens a Facebook session, wraps its access token in the app's
 * own Session, and performLogin exchanges that with the API. On success it stores the auth token
 * and current user and finishes with RESULT_OK, while skipping finishes without setting a result.
 * onActivityResult forwards results to the active Facebook session so its login flow can complete.
 */
package com.veldaria.vint.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.veldaria.vint.R;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.fragments.WalkthroughFragment;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class WalkthroughActivity extends Activity {
    CirclePageIndicator pageIndicator;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    ArrayList<Map<String,String>> pages;
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        // This must run before setAdapter below, since getCount and getItem read pages.
        setupPages();

        // Set color of status bar for supported devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        // Configure pager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Passing false keeps the normal drawing order. The transformer shifts only the child with
        // id walkthrough_content inside each page, so that content moves at a different rate from
        // the page itself.
        mViewPager.setPageTransformer(false, new ParallaxPagerTransformer(R.id.walkthrough_content));
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Configure indicator
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        // The radius is 4 dp converted to pixels, so a density of 2.0 gives 8 px.
        pageIndicator.setRadius(4 * getResources().getDisplayMetrics().density);
        pageIndicator.setFillColor(getResources().getColor(R.color.lighterGrayColor));
        pageIndicator.setPageColor(getResources().getColor(R.color.lightGrayColor));
        pageIndicator.setViewPager(mViewPager);
        // The listener goes on the indicator, not the pager, because setViewPager makes the
        // indicator the pager's listener and it passes events on. Setting a listener on the pager
        // directly would displace the indicator.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                HashMap<String, Object> props = new HashMap<>();
                // The tracked page number is zero-based, while the fragments receive position + 1.
                props.put("page", position);
                Event.track("Walkthrough viewed page", props);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Hide action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Terms link
        TextView termsText = (TextView)findViewById(R.id.tos_link);
        // Html.fromHtml turns the anchors into link spans. The movement method set just below is
        // what makes taps on them open the links.
        termsText.setText(Html.fromHtml("By signing up you agree to our " +
                "<a href='https://www.fitloop.example/terms?chromeless=true'>" +
                "terms of service</a>, and to our " +
                "<a href='https://www.fitloop.example/privacy?chromeless=true'>" +
                "privacy policy</a>."));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(getResources().getColor(R.color.vintPrimaryColor));

        // Skip button
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Event.track("Walkthrough skipped sign up");
                finish();
            }
        });

        // Facebook button
        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Event.track("Walkthrough sign up with Facebook");
                // Requests the email, public_profile and user_friends permissions, and true allows
                // the login UI to be shown. The callback can fire on each state change, and only
                // an opened session moves on to the API login.
                Session.openActiveSession(WalkthroughActivity.this, true, Arrays.asList("email", "public_profile", "user_friends"), new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {
                            // The full name is needed because the SDK class in this file is also
                            // called Session.
                            com.veldaria.vint.model.Session vintSession = new com.veldaria.vint.model.Session(session.getAccessToken());
                            performLogin(vintSession);
                        }
                        else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
                            // Clearing the token after a failed login lets a later tap start the
                            // login from scratch.
                            session.closeAndClearTokenInformation();
                        }
                    }
                });
            }
        });

        Event.track("Walkthrough viewed");
    }

    /**
     * Exchanges the wrapped Facebook token for an app session. On an error the dialog is dismissed
     * and the activity stays open, so the user can tap sign-in again.
     */
    private void performLogin(com.veldaria.vint.model.Session session) {
        loading = new ProgressDialog(this);
        loading.setMessage("Signing in");
        loading.show();

        session.login(new ApiCallback<com.veldaria.vint.model.Session>() {
            @Override
            public void complete(com.veldaria.vint.model.Session s, Throwable e) {
                loading.dismiss();

                if (e == null) {
                    ApiClient.setAuthToken(s.getAuthToken());
                    User.setMe(s.getUser());
                    // Hands the launching intent back as the result data.
                    setResult(RESULT_OK, getIntent());
                    WalkthroughActivity.this.finish();
                }
            }
        });
    }

    private void setupPages() {
        // The capacity is 4, but the list ends up with three or four pages depending on the time
        // zone check below.
        pages = new ArrayList<>(4);

        Map<String, String> tailoredPage = new HashMap<>();
        tailoredPage.put("title", "Tailored workouts");
        tailoredPage.put("subtitle", "Personal and small group workouts with top-notch instructors near you.");

        Map<String, String> accessPage = new HashMap<>();
        accessPage.put("title", "Unlimited access");
        accessPage.put("subtitle", "It's simple: Work out as much as you want, for the price of a daily latte.");

        Map<String, String> instructorsPage = new HashMap<>();
        instructorsPage.put("title", "Hand-picked instructors");
        instructorsPage.put("subtitle", "All your instructors are qualified by Fitloop and rated by your peers.");

        Map<String, String> hassleFreePage = new HashMap<>();
        hassleFreePage.put("title", "Hassle-free");
        hassleFreePage.put("subtitle", "Manage scheduling, messaging, payments, and advice in the app.");

        pages.add(tailoredPage);
        // getRawOffset ignores daylight saving. A UTC-5 zone gives -18000000 ms, so the access
        // page is included as page two. A UTC+1 zone gives 3600000 and leaves three pages.
        if (TimeZone.getDefault().getRawOffset()<0) {
            pages.add(accessPage);
        }
        pages.add(instructorsPage);
        pages.add(hassleFreePage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        Session session = Session.getActiveSession();
        // The Facebook session needs the login activity's result to finish opening, and only then
        // does the status callback above report an opened state.
        session.onActivityResult(this, requestCode, resultCode, returnData);
    }

    /**
     * FragmentPagerAdapter keeps fragments it has already created, so getItem is called only when
     * no fragment exists yet for a position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WalkthroughFragment fragment = new WalkthroughFragment();
            Bundle args = new Bundle();
            args.putInt("page", position + 1); // Start from 1
            args.putString("title", pages.get(position).get("title"));
            args.putString("subtitle", pages.get(position).get("subtitle"));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    public class ParallaxPagerTransformer implements ViewPager.PageTransformer {
        private int id;
        private int border = 0;
        private float speed = 0.8f;

        public ParallaxPagerTransformer(int id) {
            this.id = id;
        }

        @Override
        public void transformPage(View view, float position) {
            View parallaxView = view.findViewById(id);
            // Only pages partly on screen lie strictly between -1 and 1. For a page at position
            // 0.5 whose parallax view is 400 px wide, the shift is 0.5 × 400 × 0.8 = 160 px.
            if (parallaxView != null && position > -1 && position < 1) {
                float width = parallaxView.getWidth();
                parallaxView.setTranslationX(position * (width * speed));
                // With the default border of 0, scale is 1 and nothing shrinks. With border 40 and
                // width 1000, scale is 0.96. The centred page (position 0) is always full size.
                float scale = (view.getWidth() - border) / (float) view.getWidth();
                if (position == 0) {
                    view.setScaleX(1);
                    view.setScaleY(1);
                } else {
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
            }
        }

        public void setBorder(int px) {
            border = px;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }
    }
}
