package com.veldaria.vint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Session;
import com.veldaria.vint.model.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import apiserver.ApiServer;

/**
 * Runs the app under Robolectric against the API replacement, which a test resets to its seed.
 * The application is created on first use, after the server was reset, as a launch would. The app
 * keeps some state in statics (bus, token, user), cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class VintTestCase {

    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start();
        server.reset();
    }

    @After
    public void clearAppStatics() throws Exception {
        RuntimeEnvironment.getApplication();
        // Answers still under way land now, while this test's user is signed in, not in the next
        // test's set-up. Retrofit names its threads "Retrofit-Idle" between requests.
        for (int round = 0, quiet = 0; quiet < 3 && round < 250; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle");
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        ApiClient.setAuthToken(null);
        User.setMe(null);
        TimeZone.setDefault(null); // back to the run's zone, for tests that move the device
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
        }
    }

    /** Signs in through the app's own session call and stores the result as LoginActivity does. */
    protected User signIn(String email) {
        RuntimeEnvironment.getApplication();
        final Session[] session = new Session[1];
        new Session(email, "secret1").login(new ApiCallback<Session>() {
            @Override
            public void complete(Session result, Throwable error) {
                session[0] = result;
            }
        });
        waitFor(() -> session[0] != null);
        ApiClient.setAuthToken(session[0].getAuthToken());
        User.setMe(session[0].getUser());
        return session[0].getUser();
    }

    /** Fills the shown sign-in form as a user would, taps sign in and waits until the screen closes. */
    protected void signInWithForm(LoginActivity login, String email) {
        ((TextView) login.findViewById(R.id.loginEmail)).setText(email);
        ((TextView) login.findViewById(R.id.loginPassword)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
    }

    /** Taps the signed-out drawer header's picture on the screen, signs in with the form and hands the result back. */
    protected void signInFromDrawerHeader(Activity screen, String email) {
        ((ListView) screen.findViewById(R.id.left_drawer)).getChildAt(0).findViewById(R.id.user_image).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        LoginActivity login = launch(LoginActivity.class, signIn);
        login.findViewById(R.id.signupForm).findViewById(R.id.toggleSignUp).performClick();
        signInWithForm(login, email);
        shadowOf(screen).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** What a finished pull-down on the screen's list does: the layout spins and calls its refresh listener. */
    protected static void pull(Activity screen) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) screen.findViewById(R.id.list_container);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main looper until the condition holds, while Retrofit's threads do their work. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the server got a request starting with this text, e.g. "POST /v1/events". */
    protected String waitForRequest(String start) {
        final String[] found = new String[1];
        waitFor(() -> {
            for (String request : server.requests()) {
                if (request.startsWith(start)) found[0] = request;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits until the given activity started another, and starts that one as the system would. */
    protected Activity follow(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the shown text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
