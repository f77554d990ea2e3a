/*
 * Walks the user through the questions from Question.getAll, showing one QuestionFragment at a
 * time. Each answer arrives through selectedOptions, which records a tracking event and moves on.
 * After the last question, the selected option values are gathered per question and passed to an
 * OrderController with origin "Tailor". currentQuestion follows the visible fragment: loadQuestion
 * sets it, and a back press lowers it to match the back stack, which holds every question after
 * the first.
 */
package com.veldaria.vint.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.veldaria.vint.R;
import com.veldaria.vint.fragments.QuestionFragment;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.Option;
import com.veldaria.vint.model.OrderController;
import com.veldaria.vint.model.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QuestionsActivity extends DrawerActivity implements QuestionFragment.QuestionCallback {
  private ArrayList<Question> questions;
  private int currentQuestion = 0;

  private OrderController order;
  private ProgressDialog loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setAsChildView();

    loading = new ProgressDialog(this);
    loading.setMessage("Loading...");
    loading.show();

    Question.getAll(new ApiCallback<ArrayList<Question>>() {
      @Override
      public void complete(ArrayList<Question> result, Throwable e) {
        loading.dismiss();

        // On an error or an empty list the spinner closes and no question is shown.
        if (e == null) {
          questions = result;

          if (questions.size() > 0) {
            loadQuestion(0);
          }
        }
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_questions;
  }

  private void loadQuestion(int index) {
    QuestionFragment qf = new QuestionFragment();

    Bundle args = new Bundle();
    args.putSerializable("question", questions.get(index));
    qf.setArguments(args);

    FragmentManager fm = getFragmentManager();

    FragmentTransaction ft = fm.beginTransaction().replace(R.id.questions_container, qf);
    // The first question stays off the back stack, so pressing back on it leaves the activity
    // instead of showing an empty container.
    if (index > 0) {
      ft.addToBackStack(null);
    }
    ft.commitAllowingStateLoss();

    currentQuestion = index;
  }

  private void nextQuestion() {
    if (currentQuestion < questions.size() - 1) {
      loadQuestion(currentQuestion + 1);
    } else {
      showConfirmation();
    }
  }

  private void showConfirmation() {
    // Joins each question's selected option values with commas under its name. For example,
    // selected "a" and "c" give "a,c". A question with no selection is left out of the map.
    HashMap<String, String> data = new HashMap<>();

    for (Question q : questions) {
      String value = "";

      for (Option option : q.getOptions()) {
        if (option.getIsSelected()) {
          value += option.getValue() + ",";
        }
      }

      if (value.length() > 0) {
        value = value.substring(0, value.length() - 1);
        data.put(q.getName(), value);
      }
    }

    order = new OrderController(this, data, "Tailor");
    order.startOrder();
  }

  public void selectedOptions(List<Option> options) {
    Question q = questions.get(currentQuestion);

    String[] selected = new String[options.size()];
    for (int i = 0; i < options.size(); i++) {
      selected[i] = options.get(i).getValue();
    }

    // Sorting makes the same set of answers track in the same order, so ["b","a"] is sent as
    // ["a","b"].
    Arrays.sort(selected);

    HashMap<String, Object> properties = new HashMap<>();
    properties.put("Question name", q.getName());
    properties.put("Question index", currentQuestion);
    properties.put("Question number of options", q.getOptions().size());
    properties.put("Question answers", selected);
    properties.put("Question number of answers", selected.length);

    Event.track("Match Question Answered", properties);

    nextQuestion();
  }

  @Override
  public void onBackPressed() {
    // Lowered to match the fragment that super pops. On the first question nothing is on the back
    // stack, so the activity closes instead.
    currentQuestion--;
    super.onBackPressed();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
    super.onActivityResult(requestCode, resultCode, returnData);

    // A sign-in from the drawer can return before any order was started.
    if (order != null) {
      order.onActivityResult(this, requestCode, resultCode, returnData);
    }

    // A confirmed booking closes this screen and passes RESULT_OK to the caller.
    if (requestCode == BookingConfirmation.CONFIRMATION_RESULT_KEY && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }
}
