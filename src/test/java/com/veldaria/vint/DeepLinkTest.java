/*
 * Feeds a table of deep links, each as a view intent, into UpcomingActivitiesActivity and checks
 * which screen each link starts. The first link creates the activity through the component the
 * package manager resolves for it. Every later link arrives as a new intent on that same running
 * activity. For each link, the started intent's class, action and listed extras are joined into
 * one string and compared with a string built from the table row.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.ProfileActivity;
import com.veldaria.vint.activities.QuestionsActivity;
import com.veldaria.vint.activities.StoryActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DeepLinkTest extends VintTestCase {

    /** Each link, then the screen it opens (none for an unknown push path) with its action and extras, as "key=value" pairs. */
    private static final Object[][] LINKS = {
            {"vint://activities/2", ActivityDetailsActivity.class, null, "activityId=2", "origin=Deep link"},
            {"vint://activity_types/3", ActivityDetailsActivity.class, null, "activityTypeId=3", "origin=Deep link"},
            {"vint://conversations/5", ConversationActivity.class, "show conversation", "conversationId=5"},
            {"vint://share", ConversationActivity.class, "new conversation", "message=Join me at 7"},
            {"vint://stories/4", StoryActivity.class, null, "storyId=4"},
            {"vint://plans", BookingSpecification.class, null, "origin=Deep link"},
            {"vint://booking_requests", ProfileActivity.class, null, "origin=Deep link"},
            {"vint://tailor", QuestionsActivity.class, null, "origin=Deep link"},
            {"at/6", ActivityDetailsActivity.class, null, "activityTypeId=6"},
            {"a/1", ActivityDetailsActivity.class, null, "activityId=1"},
            {"c/2", ConversationActivity.class, "show conversation", "conversationId=2"},
            {"s/3", StoryActivity.class, null, "storyId=3"},
            {"p/1", BookingSpecification.class, null, "origin=Deep link"},
            {"br/9", ProfileActivity.class, null, "origin=Deep link"},
            {"t/1", QuestionsActivity.class, null, "origin=Deep link"},
            {"https://vint.example/r?target_url=vint://activity_types/7", ActivityDetailsActivity.class, null, "activityTypeId=7"},
            {"x/5", null},
    };

    @Test
    public void linksOpenTheirScreensThroughTheLauncherActivity() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityController<UpcomingActivitiesActivity> controller = null;
        for (Object[] link : LINKS) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse((String) link[0]));
            // Every link carries this text, but only the share link's extras check it, as its
            // message.
            view.putExtra(Intent.EXTRA_TEXT, "Join me at 7");
            // The first link resolves the component the manifest routes this view intent to and
            // builds the activity with it. The later links go through pause, newIntent and resume
            // on the same activity.
            if (controller == null) {
                view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
                controller = Robolectric.buildActivity(UpcomingActivitiesActivity.class, view).setup();
            } else {
                controller.pause().newIntent(view).resume();
            }
            shadowOf(Looper.getMainLooper()).idle();

            // Robolectric records started intents, and this takes the next recorded one for the
            // link just sent.
            Intent opened = shadowOf(controller.get()).getNextStartedActivity();
            if (link[1] == null) {
                assertNull((String) link[0], opened);
                continue;
            }
            assertNotNull((String) link[0], opened);
            String found = opened.getComponent().getClassName() + " " + opened.getAction();
            for (int i = 3; i < link.length; i++) {
                // The key is the part before "=", and its value is read back from the started
                // intent's extras.
                String key = ((String) link[i]).split("=")[0];
                found += " " + key + "=" + opened.getExtras().get(key);
            }
            String expected = ((Class<?>) link[1]).getName() + " " + link[2];
            for (int i = 3; i < link.length; i++) expected += " " + link[i];
            assertEquals((String) link[0], expected, found);
        }
    }
}
