/*
 * Sets up process-wide state when the app starts and tracks foreground sessions. onCreate stores
 * the application context in a static field that the static getters read, builds an image loader
 * whose memory cache is sized from the heap, and registers objects on the shared event bus. A
 * lifecycle callback counts resumed activities minus paused ones. On the first resume after being
 * in the background, it posts an activation event and restarts the session clock. When the count
 * stays at zero for two seconds after a pause, the app is marked as in the background and the
 * session length is logged.
 */
package com.veldaria.vint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.AppActivatedEvent;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.User;
import com.veldaria.vint.services.ApiService;
import com.veldaria.vint.util.DateFormatter;
import com.veldaria.vint.util.LocationManager;
import com.splunk.mint.Mint;
import com.squareup.otto.Bus;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;

public class VintApplication extends Application {

    /**
     * Shared bus instance; onCreate subscribes both the API service and this application to it.
     */
    Bus bus = BusProvider.getInstance();
    /**
     * Null until onCreate runs, so every static getter here depends on onCreate having run first.
     */
    private static Context context;
    private static Picasso mPicasso;
    private static Tracker tracker;
    /**
     * Resumes minus pauses; zero means no activity is in the foreground.
     */
    private int activeActivities = 0;
    /**
     * Starts true so that the first resume after launch also posts an activation event and resets
     * the session clock.
     */
    private boolean isInBackground = true;
    private long startTime;
    private ApiService apiService;

    public static Context getAppContext() {
        return VintApplication.context;
    }

    public static Picasso picasso() {
        return mPicasso;
    }

    /**
     * Built on first call from the XML configuration, using the stored application context.
     */
    public static Tracker getTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(getAppContext()).newTracker(R.xml.google_analytics);
        return tracker;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void trackView(String viewName) {
        // Set screen name.
        getTracker().setScreenName(viewName);

        // Send a screen view.
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static int calculateMemoryCacheSize() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap) {
            memoryClass = am.getLargeMemoryClass();
        }
        // Target ~25% of the available heap.
        return 1024 * 1024 * memoryClass / 4;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // Must come before the cache sizing and preference access below, which read this static
        // field.
        VintApplication.context = getApplicationContext();

        Event.track("App launched");

        apiService = new ApiService();

        bus.register(apiService);
        bus.register(this);

        // The cache limit is in bytes, as computed by calculateMemoryCacheSize.
        mPicasso = new Picasso.Builder(context).memoryCache(new LruCache(calculateMemoryCacheSize())).build();
        User.updateMe();

        LocationManager.getInstance().connectClient();

        // Initializing Facebook
        AppEventsLogger.newLogger(this);
        AppEventsLogger.activateApp(this);

        DateFormatter.setDateFormats(this);

        // The first resume overwrites this value, because isInBackground starts true.
        startTime = Calendar.getInstance().getTimeInMillis();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activeActivities++;

                // Counts every resume of this screen, not only its first opening, so returning to
                // it from another screen also increments the stored count.
                if (activity instanceof ActivityDetailsActivity) {
                    SharedPreferences prefs = VintApplication.getPrefs();
                    prefs.edit().putInt("viewed_activities", prefs.getInt("viewed_activities", 0) + 1).apply();
                }

                // Posts once per return to the foreground, where the next session starts. The flag
                // is cleared here and only set again by the delayed check after the last pause.
                if (isInBackground) {
                    bus.post(new AppActivatedEvent());
                    isInBackground = false;
                    startTime = Calendar.getInstance().getTimeInMillis();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activeActivities--;

                if (activeActivities == 0) {
                    // Created on the main thread, where lifecycle callbacks run, so the check
                    // below also runs there and reads the counter without racing these callbacks.
                    Handler handler = new Handler();
                    // The two-second delay absorbs switches between activities: the old activity
                    // pauses before the new one resumes, and that brief drop to zero must not
                    // count as leaving.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checks again, because another activity may have resumed during the
                            // delay, which cancels the background transition.
                            if (activeActivities == 0) {
                                isInBackground = true;
                                // Measured from onCreate or from the last return to the foreground.
                                // Integer division truncates: 125000 ms gives 125 seconds and 2 minutes.
                                final long time = Calendar.getInstance().getTimeInMillis() - startTime;
                                Event.track("App closed", new HashMap<String, Object>() {
                                    {
                                        put("Session length in seconds", time / 1000);
                                        put("Session length in minutes", time / 1000 / 60);
                                    }
                                });
                            }
                        }
                    }, 2000);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTerminate() {
        // Releases the location client that onCreate connected.
        LocationManager.getInstance().disconnectClient();
    }
}
