/*
 * Robolectric tests for ActivityDetailsActivity, opened either with an "activityTypeId" or an
 * "activityId" extra, check what the screen renders and which activity each tap starts. The
 * details helper launches the screen and then blocks until the rating preview is visible, so every
 * assertion runs after the loaded data has been bound. click idles the main looper after the tap
 * so posted work finishes before the next check. startedClass reads the next started intent, and
 * each read consumes it, so checks in sequence see successive starts. Some tests call signIn
 * between taps to show how the same buttons behave for a signed-out and a signed-in user.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.activities.PickTimesActivity;
import com.veldaria.vint.activities.ReviewsActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class DetailsTest extends VintTestCase {

    /**
     * Launches the screen with one int extra and waits on the rating preview becoming visible. A
     * launch that never shows it, such as the unknown id further down, must not go through this
     * helper.
     */
    private ActivityDetailsActivity details(String extra, int id) {
        Intent intent = new Intent().putExtra(extra, id);
        ActivityDetailsActivity details = launch(ActivityDetailsActivity.class, intent);
        waitFor(() -> details.findViewById(R.id.rating_preview).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Reads a view's current text as a String. It throws ClassCastException if the id is not a
     * TextView.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * After performClick, the idle() runs anything the click posted to the main looper, such as a
     * started activity or a dialog, before the caller asserts.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next started intent. It throws NullPointerException when nothing was started.
     */
    private String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void typeByIdShowsDetailsAndAllReviewsPage() {
        // Type id 1 shows the generic type view: an instructor name, a "PICK A TIME" button
        // instead of booking, and a gallery.
        ActivityDetailsActivity details = details("activityTypeId", 1);
        assertEquals("Morning Yoga Flow", text(details, R.id.title));
        assertEquals("Yoga with Erik Lund\n8 spots  \u2022  60 min", text(details, R.id.subtitle));
        assertEquals("Erik Lund", text(details, R.id.instructor_name));
        assertEquals("PICK A TIME", text(details, R.id.create_booking));
        assertTrue(text(details, R.id.description).startsWith("A calm, flowing class"));
        // Two images are expected in the gallery, and the index string holds one marker for each
        // of them.
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.activity_type_images)).getChildCount());
        assertEquals(" \u25CF \u25CB ", text(details, R.id.image_index));
        // The map holds exactly one marker, checked to within 1e-6 degrees.
        List<Marker> markers = ((MapFragment) details.getFragmentManager().findFragmentById(R.id.activity_map)).getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals(59.315, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(18.072, markers.get(0).getPosition().longitude, 1e-6);
        assertEquals("Lovely flow, Erik is great!", text(details, R.id.rating_preview));
        assertTrue(text(details, R.id.rater_user_name).startsWith("Bo,"));

        click(details, R.id.all_reviews);
        Activity reviews = follow(details);
        assertTrue(reviews instanceof ReviewsActivity);
        ListView list = (ListView) reviews.findViewById(R.id.reviews_list);
        // The reviews page must request its next page with after=3 before the list can reach its
        // four rows.
        waitForRequest("GET /v2/ratings?has_comments=true&activity_type_id=1&after=3");
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Calm and strong at the same time.",
                texts(list.getAdapter().getView(3, null, list)).get(1));
        // Draining the looper first means any further page request would already be recorded, so
        // the count of two shows paging stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /v2/ratings")).count());
    }

    @Test
    public void activityShowsSpotsBookButtonsAndReadMoreToggle() {
        // A concrete activity id, unlike a type id, shows spots left, a start time and two booking
        // buttons.
        ActivityDetailsActivity details = details("activityId", 8);
        assertEquals("Hill Intervals", text(details, R.id.title));
        assertEquals("8/8 spots left", text(details, R.id.spots_left));
        assertEquals(View.VISIBLE, details.findViewById(R.id.time_big).getVisibility());
        assertEquals("BOOK THIS ACTIVITY", text(details, R.id.create_booking));
        assertEquals("BOOK ANOTHER TIME", text(details, R.id.book_later));
        assertTrue(text(details, R.id.rating_preview).endsWith("ratings, but no reviews yet"));

        TextView shortText = (TextView) details.findViewById(R.id.description);
        TextView longText = (TextView) details.findViewById(R.id.description_long);
        // The text itself is passed as the assertion message, so a failure prints what was
        // actually shown.
        assertTrue(shortText.getText().toString(), shortText.getText().toString().endsWith("\n \u25BC read full description"));
        // Tapping the short description swaps it for the long one, and tapping the long one swaps
        // back. No looper idle is needed between these steps.
        shortText.performClick();
        assertEquals(View.GONE, shortText.getVisibility());
        assertTrue(longText.getText().toString().contains("cool-down, as the hill is windy even in summer.\n \u25B2 close"));
        longText.performClick();
        assertEquals(View.VISIBLE, shortText.getVisibility());
        assertEquals(View.GONE, longText.getVisibility());

        click(details, R.id.book_later);
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(PickTimesActivity.class.getName(), pick.getComponent().getClassName());
        // The time picker receives the activity's type, with id 7, not the activity id 8 used to
        // open the screen.
        assertEquals(7, ((ActivityType) pick.getSerializableExtra("activityType")).getId());
        // Booking requires a user, so the test signs in before tapping the main button. The
        // booking screen then gets exactly one start time.
        signIn("anna@example.com");
        click(details, R.id.create_booking);
        Intent order = shadowOf(details).getNextStartedActivity();
        assertEquals(BookingSpecification.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getStringArrayListExtra("startTimes").size());
    }

    @Test
    public void soldOutPastAndUnknownActivities() {
        // When sold out, the main button is relabelled "BOOK ANOTHER TIME" and opens the time
        // picker, and the second button is hidden.
        ActivityDetailsActivity soldOut = details("activityId", 4);
        assertEquals("SOLD OUT", text(soldOut, R.id.spots_left));
        assertEquals("BOOK ANOTHER TIME", text(soldOut, R.id.create_booking));
        assertEquals(View.GONE, soldOut.findViewById(R.id.book_later).getVisibility());
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.bookers_img).getVisibility());
        click(soldOut, R.id.create_booking);
        assertEquals(PickTimesActivity.class.getName(), startedClass(soldOut));

        // Park Bootcamp's instructor has no description
        ActivityDetailsActivity past = details("activityId", 15);
        // The main button shows "BOOK ANOTHER TIME" even though spots remain, and with too few
        // ratings the preview shows a placeholder.
        assertEquals("7/10 spots left", text(past, R.id.spots_left));
        assertEquals("BOOK ANOTHER TIME", text(past, R.id.create_booking));
        assertEquals(View.GONE, past.findViewById(R.id.book_later).getVisibility());
        assertEquals("(not enough ratings)", text(past, R.id.rating_preview));

        // This launch goes directly through launch rather than the details helper, because an
        // unknown id ends with the activity finishing instead of showing a rating preview.
        ActivityDetailsActivity unknown = launch(ActivityDetailsActivity.class, new Intent().putExtra("activityId", 999));
        waitFor(unknown::isFinishing);
    }

    @Test
    public void instructorPageShowsTypesAndContactNeedsSignIn() {
        ActivityDetailsActivity details = details("activityTypeId", 1);
        // Tapping the instructor block shows the instructor page. The test waits for its two
        // listed types before reading every text under the list's parent.
        click(details, R.id.instructor_div);
        View page = details.findViewById(R.id.activity_types_list);
        waitFor(() -> ((ViewGroup) page).getChildCount() == 2);
        List<String> shown = texts((View) page.getParent());
        assertTrue(shown.toString(), shown.contains("Certified yoga and strength instructor with ten years of teaching in Stockholm."));
        assertTrue(shown.toString(), shown.contains("CONTACT ERIK"));
        assertTrue(shown.toString(), shown.contains("Kettlebell Strength"));
        // One of the instructor's types is left out of the list, and this assertion checks it
        // stays absent.
        assertTrue(shown.toString(), !shown.contains("Private Strength Coaching"));
        // The text right after the city must be a number in parentheses, for example " (12)".
        assertTrue(shown.toString(), shown.get(shown.indexOf("Stockholm") + 1).matches(" \\(\\d+\\)"));

        ((ViewGroup) page).getChildAt(1).performClick();
        Intent type = shadowOf(details).getNextStartedActivity();
        assertEquals("Kettlebell Strength", ((ActivityType) type.getSerializableExtra("activityType")).getTitle());

        // Contacting works in two steps. While signed out the tap opens LoginActivity; after
        // signIn the same view opens ConversationActivity with a "users" array whose first user
        // has id 2.
        View contact = ((View) page.getParent()).findViewById(R.id.contact_instructor);
        contact.performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(details));
        signIn("anna@example.com");
        contact.performClick();
        Intent conversation = shadowOf(details).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2, ((User) ((Object[]) conversation.getSerializableExtra("users"))[0]).getId());
    }

    @Test
    public void askQuestionOpensConversationWithInstructor() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        ActivityDetailsActivity details = details("activityTypeId", 1);
        // With a user signed in before launch, the contact button is labelled as a question to the
        // instructor. Tapping it opens a conversation that posts to /v2/conversations.
        assertEquals("ASK ERIK A QUESTION", text(details, R.id.contact_instructor));
        click(details, R.id.contact_instructor);
        Activity conversation = follow(details);
        assertTrue(conversation instanceof ConversationActivity);
        waitForRequest("POST /v2/conversations");
        waitFor(() -> texts(conversation.findViewById(android.R.id.content)).toString().contains("Erik"));
    }

    @Test
    public void shareChooserListsAppsAndInAppShareOpensNewConversation() {
        RuntimeEnvironment.getApplication();
        User me = signIn("anna@example.com");
        // Two fake apps registered for text/plain ACTION_SEND give the chooser real targets. The
        // first one, Notes, becomes the chooser's EXTRA_INTENT component.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String app : new String[]{"Notes", "Drive"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "test." + app.toLowerCase();
            info.activityInfo.name = "test." + app.toLowerCase() + ".Share";
            info.activityInfo.nonLocalizedLabel = app;
            info.nonLocalizedLabel = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
        }
        ActivityDetailsActivity details = details("activityTypeId", 1);
        click(details, R.id.share_icon);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent app = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new ComponentName("test.notes", "test.notes.Share"), app.getComponent());
        String text = "Up for a good challenge?! Join me and my personal Vint trainer Erik\nhttps://vint.example/activity_types/1!";
        // Text sent to outside apps is the share text, then a blank line, then the signed-in
        // user's invitation message.
        assertEquals(text + "\n\n" + me.getInvitationShareMessage(), app.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one extra in-app target is offered alongside the outside apps.
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        Intent inApp = (Intent) more[0];

        // The in-app intent is handled by UpcomingActivitiesActivity. Started intents are drained
        // until one targets ConversationActivity; any earlier ones are skipped.
        UpcomingActivitiesActivity upcoming = launch(UpcomingActivitiesActivity.class, inApp);
        Intent next;
        do {
            next = shadowOf(upcoming).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ConversationActivity.class.getName()));
        // The in-app path carries only the share text, without the invitation message, under
        // action "new conversation".
        assertEquals("new conversation", next.getAction());
        assertEquals(text, next.getStringExtra("message"));

        // The conversation screen first lists relations to pick. Picking row 0 and continuing
        // creates the conversation, whose message box is then pre-filled with the share text.
        Activity pick = launch(ConversationActivity.class, next);
        ListView relations = (ListView) pick.findViewById(R.id.list);
        waitFor(() -> relations.getAdapter() != null && relations.getAdapter().getCount() > 0);
        relations.performItemClick(null, 0, 0);
        pick.findViewById(R.id.continue_button).performClick();
        Activity conversation = follow(pick);
        waitForRequest("POST /v2/conversations");
        waitFor(() -> text.equals(text(conversation, R.id.messageTextBox)));
    }
}
