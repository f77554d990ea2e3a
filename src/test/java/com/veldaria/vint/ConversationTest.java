/*
 * Tests the conversation screen, reached by signing in as anna and tapping a row in the inbox. The
 * tests cover paging older messages as the list scrolls up, date headers, sending with a failed
 * try and a retry, recreation, marking a conversation read with the drawer count, adding
 * participants, and links inside messages. The rows helper builds every row fresh from the adapter
 * instead of reading the visible children, so rows that are scrolled out of view still count.
 * messages and text narrow that down to the conversation list and a row's message text.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.InboxActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ConversationTest extends VintTestCase {

    /** Opens the inbox signed in as anna and taps the conversation in the given row. */
    private ConversationActivity openFromInbox(int row) {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        InboxActivity inbox = launch(InboxActivity.class, new Intent());
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, row, row);
        // follow yields the activity the inbox tap started.
        return (ConversationActivity) follow(inbox);
    }

    /** The rows a list's adapter gives, as the list would show them. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // The loop checks the adapter on every step, so a list without one gives an empty list
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static List<View> messages(ConversationActivity conversation) {
        return rows((ListView) conversation.findViewById(R.id.conversation_list));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void messagesShowOldestFirstWithDateHeadersAndOlderPagesLoad() {
        ConversationActivity conversation = openFromInbox(1);
        // Inbox row 1 is the conversation with Erik Lund.
        assertEquals("Erik Lund", conversation.getSupportActionBar().getTitle());
        // three pages of 10, 10 and 5, each asked for above the oldest one held, as the user scrolls up
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        waitFor(() -> {
            // Each poll selects row 0, scrolling to the top, which asks for the next older page.
            // 25 is the sum of the pages, 10 + 10 + 5.
            list.setSelection(0);
            return list.getAdapter() != null && list.getAdapter().getCount() == 25;
        });
        String requests = server.requests().toString();
        // Each page's cursor is the oldest message held so far: 16 after the first page and 6
        // after the second.
        assertTrue(requests, requests.contains("messages?after=16") && requests.contains("messages?after=6"));
        List<View> rows = messages(conversation);
        assertEquals("Message 1 about the morning class.", text(rows.get(0)));
        assertEquals("Message 25 about the hill run.", text(rows.get(24)));
        String above = null;
        for (View row : rows) {
            TextView date = (TextView) row.findViewById(R.id.date);
            // A row's date shows only when it differs from the row above. above starts as null, so
            // the first row always shows its date.
            assertEquals(!date.getText().toString().equals(above), date.getVisibility() == View.VISIBLE);
            above = date.getText().toString();
        }
    }

    @Test
    public void sendingAddsTheMessageAtTheBottom() {
        // Inbox row 3 opens conversation 2, which starts with three messages.
        ConversationActivity conversation = openFromInbox(3);
        waitFor(() -> messages(conversation).size() == 3);
        TextView box = (TextView) conversation.findViewById(R.id.messageTextBox);
        box.setText("See you at six");
        View send = conversation.findViewById(R.id.sendMessageButton);
        ApiClient.setAuthToken("token-ended"); // the session ended meanwhile: the text stays for a retry
        send.performClick();
        waitFor(() -> "Unable to send message".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, both the button and the box must be enabled again for a retry.
        assertTrue(send.isEnabled() && box.isEnabled());
        // Signing in again puts a working token back before the retry.
        signIn("anna@example.com");
        send.performClick();
        assertTrue(waitForRequest("POST /v2/conversations/2/messages").contains("\"text\":\"See you at six\""));
        waitFor(() -> messages(conversation).size() == 4);
        assertEquals("See you at six", text(messages(conversation).get(3)));
        // The box is emptied only once the send succeeds.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void recreatedConversationShowsItsMessagesOnce() {
        Intent intent = openFromInbox(3).getIntent();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        waitFor(() -> messages(controller.get()).size() == 3);
        controller.recreate(); // as on a rotation
        waitFor(() -> messages(controller.get()).size() == 3);
        // The container must hold one child after recreation, not a second copy of the
        // conversation view.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.conversations_container)).getChildCount());
    }

    @Test
    public void openingMarksReadAndTheDrawerCountFollows() {
        openFromInbox(2);
        // Opening inbox row 2 sends a PUT for conversation 3, which drops the unread marker from
        // two to one.
        waitForRequest("PUT /v2/conversations/3");
        waitFor(() -> Marker.get("unread_conversations") == 1);
        InboxActivity inbox = launch(InboxActivity.class, new Intent());
        // anna had two unread conversations
        assertTrue(rows((ListView) inbox.findViewById(R.id.left_drawer)).stream()
                .anyMatch(row -> texts(row).equals(Arrays.asList("Inbox", "1"))));
    }

    @Test
    public void addMenuAddsToGroupOrStartsGroupFromOneToOne() {
        ConversationActivity group = openFromInbox(2);
        waitFor(() -> "Carl, Dana".equals(group.getSupportActionBar().getTitle()));
        ConversationActivity added = addParticipant(group, "Bo Ek", "Carl Holm");
        waitForRequest("POST /v2/conversations/3/participants");
        // The added participant's first name is appended to the group title.
        waitFor(() -> "Carl, Dana, Bo".equals(added.getSupportActionBar().getTitle()));

        // Conversation 2 is one-to-one with Bo Ek. Adding someone there starts a new conversation,
        // posted with three user ids, instead of changing this one.
        ConversationActivity pair = launch(ConversationActivity.class,
                new Intent("show conversation").putExtra("conversationId", 2));
        waitFor(() -> "Bo Ek".equals(pair.getSupportActionBar().getTitle()));
        ConversationActivity started = addParticipant(pair, "Eva Strand", "Bo Ek");
        assertTrue(waitForRequest("POST /v2/conversations").contains("\"user_id\":[7,1,4]"));
        waitFor(() -> "Eva, Bo".equals(started.getSupportActionBar().getTitle()));
    }

    /** Adds the named relation through the add menu, where present participants (one given) are not offered. */
    private ConversationActivity addParticipant(ConversationActivity conversation, String name, String present) {
        // Every offered row is checked to make sure the present participant is not among them, and
        // any row naming the wanted person is clicked. Continue then starts the resulting
        // conversation, which follow returns.
        shadowOf(conversation).clickMenuItem(R.id.action_add);
        waitFor(() -> conversation.findViewById(R.id.list) != null
                && ((ListView) conversation.findViewById(R.id.list)).getAdapter() != null);
        ListView users = (ListView) conversation.findViewById(R.id.list);
        List<View> rows = rows(users);
        for (int i = 0; i < rows.size(); i++) {
            assertFalse(texts(rows.get(i)).contains(present));
            if (texts(rows.get(i)).contains(name)) users.performItemClick(null, i, i);
        }
        conversation.findViewById(R.id.continue_button).performClick();
        return (ConversationActivity) follow(conversation);
    }

    @Test
    public void linkInMessageOpensItsScreen() {
        ConversationActivity conversation = openFromInbox(1);
        // Waiting for at least 10 messages means the first page, which holds the link message, has
        // loaded. If no row matched, message stays null and the span lookup below throws.
        waitFor(() -> messages(conversation).size() >= 10);
        TextView message = null;
        for (View row : messages(conversation)) {
            if (text(row).startsWith("Check this one out")) message = (TextView) row.findViewById(R.id.messageTextView);
        }
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The one link in the text opens activity details for type 3 with "Message" as its origin.
        links[0].onClick(message);
        Intent opened = shadowOf(conversation).getNextStartedActivity();
        assertEquals(ActivityDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("activityTypeId", 0));
        assertEquals("Message", opened.getStringExtra("origin"));
    }
}
