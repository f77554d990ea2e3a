/*
 * Tests for the booking flow from ActivityDetailsActivity through BookingSpecification to
 * BookingConfirmation. They cover sign-in before ordering, promo codes, a refused order, and
 * adding a missing card through the card scanner's entry screen. Robolectric does not deliver
 * activity results itself, so returnTo passes each finished activity's result back to the one that
 * started it, innermost first. The spec and cardIO fields are set by cardEntry and read afterwards
 * by the card tests.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingConfirmation;
import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.LoginActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends VintTestCase {

    /** Hands the finished activity's result back to the one that started it, as the system would. */
    private void returnTo(Activity from, Activity done) {
        // Only a finishing activity has a final result to hand back.
        assertTrue(done.isFinishing());
        // The finished activity's own intent stands in for the request intent that receiveResult
        // matches against.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Opens the activity's details and taps its book button. */
    private ActivityDetailsActivity bookActivity(int activityId) {
        ActivityDetailsActivity details = launch(ActivityDetailsActivity.class, new Intent().putExtra("activityId", activityId));
        // Clicking before the listener is attached would do nothing, so the test waits for it
        // first.
        waitFor(() -> details.findViewById(R.id.create_booking).hasOnClickListeners());
        details.findViewById(R.id.create_booking).performClick();
        return details;
    }

    private BookingSpecification specification(Activity from) {
        BookingSpecification spec = (BookingSpecification) follow(from);
        // A non-empty title shows the spec screen has bound its data.
        waitFor(() -> ((TextView) spec.findViewById(R.id.booking_title)).length() > 0);
        return spec;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for the alert with this title to be the latest dialog shown. */
    private AlertDialog alert(String title) {
        // String.valueOf turns a missing title into "null" instead of throwing, so the wait simply
        // keeps trying.
        waitFor(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    /**
     * Counts recorded requests that start with the prefix. For example, two "GET /v1/activities/7"
     * entries give 2.
     */
    private int count(String start) {
        int n = 0;
        for (String request : server.requests()) n += request.startsWith(start) ? 1 : 0;
        return n;
    }

    private BookingSpecification signedInSpecification(String email, int activityId) {
        RuntimeEnvironment.getApplication();
        signIn(email);
        return specification(bookActivity(activityId));
    }

    @Test
    public void signedOutOrderSignsInFirstThenConfirmsAndDoneReloadsDetails() {
        // Booking while signed out starts LoginActivity first. Once its result is returned, the
        // details screen goes on to the booking spec.
        ActivityDetailsActivity details = bookActivity(7);
        LoginActivity login = (LoginActivity) follow(details);
        signInWithForm(login, "anna@example.com");
        returnTo(details, login);

        BookingSpecification spec = specification(details);
        assertEquals("Morning Yoga Flow", text(spec, R.id.booking_title));
        assertEquals("[Pay per session]", texts(spec.findViewById(R.id.payment_options_container)).toString());
        // With no promo code there is one payment option, and the button shows the full 150 kr.
        assertEquals("CONFIRM APPOINTMENT (150 kr)", text(spec, R.id.confirm_button));

        spec.findViewById(R.id.confirm_button).performClick();
        assertTrue(waitForRequest("POST /v1/orders").contains("\"activities\":[{\"activity_type_id\":1,"));
        BookingConfirmation confirmation = (BookingConfirmation) follow(spec);
        assertTrue(text(confirmation, R.id.msg).contains("Thank you for your booking Anna,\nyou’re our favorite client!"));
        assertEquals("ANNA1", text(confirmation, R.id.invite_code));
        // Tapping the invite code copies an invite link to the clipboard and shows a toast.
        confirmation.findViewById(R.id.invite_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) confirmation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vint.example/invite/ANNA1", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("Copied to clipbard", ShadowToast.getTextOfLatestToast());
        confirmation.findViewById(R.id.share_icon).performClick();
        // The share button starts a chooser, whose inner intent's text links to the booked
        // activity.
        Intent share = shadowOf(confirmation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://vint.example/activities/7"));

        // The count is taken before going back so the wait can tell when a new reload of the
        // activity has happened.
        int reloads = count("GET /v1/activities/7");
        confirmation.findViewById(R.id.back).performClick();
        // Results go back innermost first: confirmation to spec, then spec to details. Then
        // details reloads the activity, which now shows 7 of 8 spots left.
        returnTo(spec, confirmation);
        returnTo(details, spec);
        waitFor(() -> count("GET /v1/activities/7") > reloads);
        waitFor(() -> text(details, R.id.spots_left).equals("7/8 spots left"));
    }

    @Test
    public void unknownPromoCodeIsRefusedAndAddedCodeGivesAnOptionTheOrderFollows() {
        BookingSpecification spec = signedInSpecification("anna@example.com", 7);
        spec.findViewById(R.id.confirmation_add_promo).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("NOPE1");
        // The server's refusal of the code appears in a separate alert, so the message is read
        // from that alert, not from the input dialog.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("code is not valid", shadowOf(alert("Unable to add promo code")).getMessage().toString().trim());

        spec.findViewById(R.id.confirmation_add_promo).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("WELCOME50");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid code takes 50 kr off, so the price goes from 150 to 100 kr.
        waitFor(() -> text(spec, R.id.confirm_button).equals("CONFIRM APPOINTMENT (100 kr)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Promo code added\n50 kr off your next workout\nValid until 20"));
        LinearLayout options = (LinearLayout) spec.findViewById(R.id.payment_options_container);
        assertEquals(Arrays.asList("Use promo code WELCOME50", "Pay in full and save the code"), texts(options));
        // The fourth text of the price breakdown is the discount line.
        assertEquals("-50 kr", texts(spec.findViewById(R.id.payment_sepcifications_container)).get(3));

        // Choosing the second option restores the full price, and the order is then sent with
        // use_promotion "false" as a string.
        options.getChildAt(1).performClick();
        assertEquals("CONFIRM APPOINTMENT (150 kr)", text(spec, R.id.confirm_button));
        spec.findViewById(R.id.confirm_button).performClick();
        assertTrue(waitForRequest("POST /v1/orders").contains("\"use_promotion\":\"false\""));
    }

    @Test
    public void orderTheServerRefusesShowsItsMessageAndNoConfirmation() {
        BookingSpecification spec = signedInSpecification("anna@example.com", 9);
        spec.findViewById(R.id.confirm_button).performClick();
        // The server's error text is shown in a "Booking failed" alert, and no confirmation is
        // started.
        assertEquals("You have already booked this session.", shadowOf(alert("Booking failed")).getMessage().toString());
        assertNull(shadowOf(spec).getNextStartedActivity());
    }

    /**
     * Set by cardEntry and read by the tests after it returns, since the helper returns only the
     * entry screen.
     */
    private BookingSpecification spec;
    private CardIOActivity cardIO;

    /** nocard@ confirms, is refused with NoPaymentMethodError, taps "Add credit card" and gets the card entry. */
    private DataEntryActivity cardEntry() {
        spec = signedInSpecification("nocard@example.com", 7);
        spec.findViewById(R.id.confirm_button).performClick();
        AlertDialog missing = alert("Missing payment method");
        assertEquals("You need to add a credit card to confirm a booking.", shadowOf(missing).getMessage().toString());
        // Accepting the alert starts the card scanner. Idling lets that start happen before follow
        // reads it.
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cardIO = (CardIOActivity) follow(spec);
        // The scanner activity in turn starts the manual entry screen.
        return (DataEntryActivity) follow(cardIO);
    }

    @Test
    public void missingCardIsEnteredStoredEncryptedAndTheOrderGoesThroughOnRetry() {
        DataEntryActivity entry = cardEntry();
        entry.numberField.setText("4111111111111111");
        entry.expiryMonthField.setText("3");
        entry.expiryYearField.setText("2029");
        entry.cvvField.setText("123");
        entry.doneButton.performClick();
        // The entry result goes to the scanner first, then the scanner's result goes to the spec
        // screen, which posts the card.
        returnTo(cardIO, entry);
        returnTo(spec, cardIO);

        String card = waitForRequest("POST /v1/users/me/credit_cards");
        // Every card field is sent as its "encrypted:" form, in this field order.
        assertTrue(card, card.endsWith("{\"credit_card\":{\"number\":\"encrypted:4111111111111111\",\"expiration_year\":\"encrypted:2029\","
                + "\"expiration_month\":\"encrypted:3\",\"cvv\":\"encrypted:123\"}}"));
        // Two orders are sent: the one refused for the missing card, and the retry after the card
        // is stored.
        waitFor(() -> count("POST /v1/orders") == 2);
        // peek waits without consuming, so follow can still take the confirmation.
        waitFor(() -> shadowOf(spec).peekNextStartedActivity() != null);
        assertTrue(follow(spec) instanceof BookingConfirmation);
    }

    @Test
    public void cancelledCardEntryLeavesTheOrderUnplaced() {
        DataEntryActivity entry = cardEntry();
        entry.onBackPressed();
        returnTo(cardIO, entry);
        // Cancelling the entry makes the scanner's side show a "No card was added." dialog before
        // its own result goes on to the spec.
        AlertDialog none = dialog();
        assertEquals("No card was added.", shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        returnTo(spec, cardIO);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is stored and the order is not retried; only the first refused order was sent.
        assertEquals(0, count("POST /v1/users/me/credit_cards"));
        assertEquals(1, count("POST /v1/orders"));
        assertNull(shadowOf(spec).getNextStartedActivity());
    }
}
