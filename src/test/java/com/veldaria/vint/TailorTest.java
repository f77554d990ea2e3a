/*
 * Drives the questionnaire screen under Robolectric. Each question page is answered by clicking
 * rows in its option list and then its confirm button. The tests then check the order request that
 * the answers produce and the screen it opens. The current page is always located as the fragment
 * in the questions container whose texts include the expected title, so a test moves forward by
 * waiting for the next title rather than by counting steps. Request bodies are read back as
 * strings and checked by substring.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.QuestionsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TailorTest extends VintTestCase {

    /**
     * Signs in before launching, so the questions load for a known user, and returns only once the
     * first page shows its title.
     */
    private QuestionsActivity open() {
        RuntimeEnvironment.getApplication();
        signIn("anna@example.com");
        QuestionsActivity questions = launch(QuestionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuestionsActivity.class));
        waitForQuestion(questions, "What would you like to do?");
        return questions;
    }

    /**
     * Polls until the container holds a fragment that has a view showing the title, then looks the
     * fragment up once more and returns its view.
     */
    private View waitForQuestion(QuestionsActivity questions, String title) {
        waitFor(() -> {
            Fragment page = questions.getFragmentManager().findFragmentById(R.id.questions_container);
            return page != null && page.getView() != null && texts(page.getView()).contains(title);
        });
        return questions.getFragmentManager().findFragmentById(R.id.questions_container).getView();
    }

    /**
     * Each row index is also passed as the item id. Rows are clicked in the order given, so
     * picking 0 and 2 on the first page clicks two separate options.
     */
    private void pick(View page, int... rows) {
        ListView list = (ListView) page.findViewById(R.id.option_list);
        for (int row : rows) list.performItemClick(null, row, row);
    }

    @Test
    public void questionsThatArriveAfterLeavingAreShownOnReturn() {
        ActivityController<QuestionsActivity> controller = Robolectric.buildActivity(QuestionsActivity.class, new Intent());
        // The activity saves its state and stops before the test waits for the questions request,
        // so the answer comes in while the screen is stopped. The restart must still show the
        // first page.
        controller.create().start().saveInstanceState(new Bundle()).stop();
        waitForRequest("GET /v1/questions");
        controller.restart().resume();
        waitForQuestion(controller.get(), "What would you like to do?");
    }

    @Test
    public void signingInFromTheDrawerKeepsTheQuestions() {
        QuestionsActivity questions = launch(QuestionsActivity.class, new Intent());
        waitForQuestion(questions, "What would you like to do?");
        ListView drawer = (ListView) questions.findViewById(R.id.left_drawer);
        signInFromDrawerHeader(questions, "anna@example.com");
        // Child 0 of the drawer is its header row, which must show the signed-in user's name and
        // email once signing in from it completes.
        assertEquals("[Anna Berg, anna@example.com]", texts(drawer.getChildAt(0)).toString());
        waitForQuestion(questions, "What would you like to do?");
    }

    @Test
    public void answersOpenTheActivityRequestOrder() {
        QuestionsActivity questions = open();
        View page = waitForQuestion(questions, "What would you like to do?");
        View confirm = page.findViewById(R.id.confirm_button);
        // Confirm stays disabled until at least one option is picked.
        assertFalse(confirm.isEnabled());
        pick(page, 0, 2);
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        page = waitForQuestion(questions, "How fit are you right now?");
        pick(page, 0, 2);
        page.findViewById(R.id.confirm_button).performClick();

        page = waitForQuestion(questions, "When do you want to start?");
        // The start page hides the option list and takes its answer from the date and time pickers
        // instead.
        assertEquals(View.GONE, page.findViewById(R.id.option_list).getVisibility());
        Calendar day = Calendar.getInstance();
        // Three days ahead. With 07:15 set below, the body must carry start_time as this day in
        // yyyy-MM-dd form followed by T07:15.
        day.add(Calendar.DATE, 3);
        ((DatePicker) page.findViewById(R.id.date_picker_cont)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) page.findViewById(R.id.time_picker_cont)).setHour(7);
        ((TimePicker) page.findViewById(R.id.time_picker_cont)).setMinute(15);
        page.findViewById(R.id.confirm_button).performClick();

        Activity order = follow(questions);
        assertTrue(order instanceof BookingSpecification);
        String body = waitForRequest("POST /v2/payment_breakdowns");
        // Rows 0 and 2 on the first page become the comma-joined activity list. Rows 0 and 2 on
        // the fitness page yield only the single level advanced.
        assertTrue(body, body.contains("\"activity\":\"yoga,strength\"") && body.contains("\"level\":\"advanced\"")
                && body.contains("\"start_time\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "T07:15\""));
        waitFor(() -> texts(order.findViewById(android.R.id.content)).contains("Tailored workout: Yoga, Strength, Advanced"));
    }

    @Test
    public void anythingClearsTheOtherActivities() {
        QuestionsActivity questions = open();
        View page = waitForQuestion(questions, "What would you like to do?");
        // Row 3 is picked together with row 0, yet the body names only any, not a list of
        // activities.
        pick(page, 0, 3);
        page.findViewById(R.id.confirm_button).performClick();
        page = waitForQuestion(questions, "How fit are you right now?");
        // Row 1 alone on the fitness page becomes the level intermediate in the body.
        pick(page, 1);
        page.findViewById(R.id.confirm_button).performClick();
        // The start page is confirmed without touching the pickers.
        waitForQuestion(questions, "When do you want to start?").findViewById(R.id.confirm_button).performClick();

        follow(questions);
        String body = waitForRequest("POST /v2/payment_breakdowns");
        assertTrue(body, body.contains("\"activity\":\"any\"") && body.contains("\"level\":\"intermediate\""));
    }
}
