/*
 * Tests push handling under Robolectric. A signed-in app posts its push token. A GCM receive
 * broadcast makes the app start GcmIntentService, which the tests run themselves with
 * Robolectric.buildService. The notification it posts is then opened through its content intent,
 * as a tap would do. UpcomingActivitiesActivity opened that way follows the push link, if any, and
 * logs an "Opened app from push notification" event. deliver sends the broadcast, idles the main
 * looper so the receiver runs, and returns the service intent the receiver started.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends VintTestCase {

    @Test
    public void signedInAppSendsItsTokenAndATappedPushOpensItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        launch(UpcomingActivitiesActivity.class, new Intent(app, UpcomingActivitiesActivity.class));
        // The token is posted only once the signed-in app has shown its first screen;
        // waitForRequest returns the request text.
        String token = waitForRequest("POST /v1/users/me/push_tokens");
        assertTrue(token, token.endsWith("{\"push_token\":{\"token\":\"registration-YOUR_GCM_SENDER_ID\"}}"));

        // The link "c/5" is expected to give both the notification id 5 and, once opened, a
        // conversation with id 5.
        Intent started = deliver(app, new Intent().putExtra("message", "Eva: see you at 7").putExtra("u", "c/5"));
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; the service is created and given the intent as the system would
        // start it.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(5) != null);
        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("Eva: see you at 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent gives the intent wrapped in the PendingIntent, so launching it matches
        // tapping the notification.
        UpcomingActivitiesActivity opened = launch(UpcomingActivitiesActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        // The reopened screen turns the link into a ConversationActivity start.
        Intent conversation = shadowOf(opened).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(5, conversation.getIntExtra("conversationId", 0));
        waitFor(() -> server.requests().toString().contains("{\"event\":{\"name\":\"Opened app from push notification\"}}"));
    }

    @Test
    public void pushWithoutLinkOpensTheFeedAndOtherMessageTypesPostNothing() {
        Application app = RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        // The first push is of type "deleted_messages" and carries text and a link, yet must post
        // no notification.
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class,
                deliver(app, new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "3 deleted").putExtra("u", "c/3"))).create().startCommand(0, 1);
        // The same service controller receives a second intent with start id 2. It carries only
        // "mp_message", which should give a notification with the default id.
        service.withIntent(deliver(app, new Intent().putExtra("mp_message", "New runs this week"))).startCommand(0, 2);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(GcmIntentService.DEFAULT_NOTIFICATION_ID) != null);
        // A size of 1 shows that the deleted_messages push added nothing beside the default-id
        // notification.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.DEFAULT_NOTIFICATION_ID);
        assertEquals("New runs this week", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        UpcomingActivitiesActivity opened = launch(UpcomingActivitiesActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> server.requests().toString().contains("{\"event\":{\"name\":\"Opened app from push notification\"}}"));
        // With no link in the push, the reopened screen starts no further activity but still logs
        // the opening.
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    /** Sends a GCM broadcast as the push service would and returns the service the app started for it. */
    private Intent deliver(Application app, Intent message) {
        // The action and the package category are what the receiver under test is expected to
        // match; without them no service would start.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.veldaria.vint"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
