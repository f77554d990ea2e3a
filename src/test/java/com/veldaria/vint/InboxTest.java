/*
 * Tests for InboxActivity. They cover the signed-out prompt, paging of the conversation list,
 * pull-to-refresh reordering, the failure toast, and the list surviving a sign-in round trip
 * through LoginActivity. Row 0 of the list is always the "New conversation" entry, so seven rows
 * means six conversations. The post helper sends other users' messages straight to the local
 * server so a refresh has something new to show.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.InboxActivity;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.api.ApiClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class InboxTest extends VintTestCase {

    @Test
    public void signedOutInboxPromptsSignIn() {
        // While signed out the list is hidden and a prompt with a sign-in button is shown; the
        // button opens LoginActivity.
        InboxActivity inbox = launch(InboxActivity.class, new Intent());
        assertEquals(View.GONE, inbox.findViewById(R.id.inbox_list).getVisibility());
        assertTrue(((TextView) inbox.findViewById(R.id.message)).getText().toString().contains("Sign in and get started"));
        inbox.findViewById(R.id.sign_in_sign_up_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inboxShowsConversationsPagesAndRefreshes() throws Exception {
        InboxActivity inbox = open();
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        // the list is short enough that the next page loads at once
        waitFor(() -> list.getAdapter().getCount() == 7);
        // The second page is requested with after=5.
        assertTrue(server.requests().toString().contains("after=5"));
        // the requests are logged, without the token they carry
        String token = "auth_token=" + ApiClient.getAuthToken();
        // The server sees the token, but the Retrofit log lines do not, even though they carry the
        // same query.
        assertTrue(server.requests().toString().contains(token));
        assertTrue(ShadowLog.getLogsForTag("Retrofit").toString().contains("after=5"));
        assertFalse(ShadowLog.getLogsForTag("Retrofit").toString().contains(token));
        assertEquals(Arrays.asList("Erik Lund", "Message 25 about the hill run."), texts(row(list, 1)));
        assertEquals(Arrays.asList("Carl, Dana", "Meet at 10 by the bridge."), texts(row(list, 2)));
        // Unread rows, here rows 1 and 2, are bold, and row 3 is not.
        assertTrue(bold(list, 1) && bold(list, 2) && !bold(list, 3));
        assertEquals(Arrays.asList("Dana Sjö", "Loved it, going again."), texts(row(list, 6)));

        // Dana writes again: a pull brings that conversation to the top, unread
        post("/v2/conversations/6/messages", "token-dana", "{\"message\":{\"text\":\"Again next week?\"}}");
        pull(inbox);
        waitFor(() -> list.getAdapter().getCount() > 1 && texts(row(list, 1)).contains("Again next week?"));
        assertEquals("Dana Sjö", texts(row(list, 1)).get(0));
        assertTrue(bold(list, 1));
        // the reload starts over from the first page, without doubles
        waitFor(() -> list.getAdapter().getCount() == 7);
        // With the other user moved to the top, the old last row has shifted, and row 6 now holds
        // a different conversation.
        assertEquals("Eva Strand", texts(row(list, 6)).get(0));
    }

    @Test
    public void refreshThatFailsStopsTheSpinnerAndSaysSo() throws Exception {
        InboxActivity inbox = open();
        // both pages are in, so no other answer is still under way
        waitFor(() -> ((ListView) inbox.findViewById(R.id.inbox_list)).getAdapter().getCount() == 7);
        ApiClient.setAuthToken("token-ended"); // the session ended meanwhile
        pull(inbox);
        // A pull with a token the server refuses ends in this toast. The spinner must also stop,
        // not stay on.
        waitFor(() -> "Unable to load messages".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) inbox.findViewById(R.id.list_container)).isRefreshing());
    }

    @Test
    public void signingInFromTheInboxShowsOneListThatKeepsRefreshing() throws Exception {
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(upcoming).getNextStartedActivity(); // the walkthrough
        ((ListView) upcoming.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        // A controller is used here instead of launch so the test can drive pause, stop, restart
        // and resume by hand around the login.
        ActivityController<InboxActivity> screen = Robolectric.buildActivity(InboxActivity.class, shadowOf(upcoming).getNextStartedActivity()).setup();
        InboxActivity inbox = screen.get();
        inbox.findViewById(R.id.sign_in_sign_up_btn).performClick();
        Intent signIn = shadowOf(inbox).getNextStartedActivity();
        // The inbox is paused and stopped as it would be while LoginActivity covers it.
        screen.pause().stop();
        LoginActivity login = launch(LoginActivity.class, signIn);
        // The sign-up toggle in the form is tapped before signInWithForm fills it.
        login.findViewById(R.id.signupForm).findViewById(R.id.toggleSignUp).performClick();
        signInWithForm(login, "anna@example.com");
        // the return as the system delivers it: restart, the result, then resume
        screen.restart();
        // The result is matched against the same intent the inbox started, together with the
        // login's result code and data.
        shadowOf(inbox).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        screen.resume();

        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // Each entry holds a conversation id, the token of the user who writes, and the name
        // expected at the top.
        String[][] senders = {{"6", "token-dana", "Dana Sjö"}, {"2", "token-bo", "Bo Ek"}, {"5", "token-eva", "Eva Strand"}};
        for (String[] sender : senders) {
            // For the first entry this posts "Run with me, token-dana?" to conversation 6.
            String text = "Run with me, " + sender[1] + "?";
            post("/v2/conversations/" + sender[0] + "/messages", sender[1], "{\"message\":{\"text\":\"" + text + "\"}}");
            pull(inbox);
            waitFor(() -> list.getAdapter().getCount() > 1 && texts(row(list, 1)).contains(text));
            assertEquals(sender[2], texts(row(list, 1)).get(0));
            // Each round must settle back to seven rows, which shows the reload replaces the list
            // instead of appending to it.
            waitFor(() -> list.getAdapter().getCount() == 7);
        }
    }

    @Test
    public void firstRowStartsConversationWithPickedRelations() {
        InboxActivity inbox = open();
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        assertEquals(Arrays.asList("New conversation"), texts(row(list, 0)));
        list.performItemClick(row(list, 0), 0, 0);
        ConversationActivity picker = (ConversationActivity) follow(inbox);

        ListView users = (ListView) picker.findViewById(R.id.list);
        waitFor(() -> users.getAdapter() != null);
        // The picker lists six users, and continue stays disabled until at least one is chosen.
        assertEquals(6, users.getAdapter().getCount());
        Button next = (Button) picker.findViewById(R.id.continue_button);
        assertFalse(next.isEnabled());
        // Bo (row 2) and Eva (row 5)
        users.performItemClick(null, 2, 2);
        users.performItemClick(null, 5, 5);
        assertTrue(next.isEnabled());
        next.performClick();
        // Continuing finishes the picker and starts the conversation, which is created with a
        // POST.
        assertTrue(picker.isFinishing());

        ConversationActivity conversation = (ConversationActivity) follow(picker);
        String created = waitForRequest("POST /v2/conversations");
        // Spaces are stripped so the ids of the two picked users match whatever spacing the JSON
        // uses.
        assertTrue(created, created.replace(" ", "").contains("[4,7]"));
        waitFor(() -> "Bo, Eva".equals(conversation.getSupportActionBar().getTitle()));
    }

    /**
     * Signs in, opens the inbox and waits until the list has an adapter. Row contents may still be
     * loading when it returns.
     */
    private InboxActivity open() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        InboxActivity inbox = launch(InboxActivity.class, new Intent());
        waitFor(() -> ((ListView) inbox.findViewById(R.id.inbox_list)).getAdapter() != null);
        return inbox;
    }

    /**
     * Builds a new row view with no view to reuse, so it reflects the adapter's current data
     * rather than the ListView's laid-out children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean bold(ListView list, int position) {
        TextView text = (TextView) row(list, position).findViewById(R.id.latestMessagePreview);
        // A row counts as bold either by fake-bold paint or by a typeface whose style has the BOLD
        // bit. For example, BOLD_ITALIC is 3, and 3 & BOLD (1) = 1. Because && binds tighter than
        // ||, a null typeface is checked before getStyle is called.
        return text.getPaint().isFakeBoldText() || text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Another user's request, straight to the server. */
    private static void post(String path, String token, String json) throws Exception {
        // The token goes in the auth_token query parameter against the local server on port 3000.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3000" + path + "?auth_token=" + token).openConnection();
        // setDoOutput makes the connection send a body, which defaults the method to POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Encoding as UTF-8 keeps non-ASCII characters in names and messages intact.
        c.getOutputStream().write(json.getBytes("UTF-8"));
        // getResponseCode is what actually completes the exchange, and any status of 300 or more
        // fails the test.
        assertTrue(c.getResponseCode() < 300);
    }
}
