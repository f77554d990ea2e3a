/*
 * Shows one step of a question flow described by the Question argument: either a list of options,
 * single or multiple choice, or, for type "date_time", a date picker and a time picker. Option
 * taps toggle selection state held in the question's own Option objects, and toggleNextButton
 * enables confirm only while something counts as selected. For date_time the pickers write into
 * cal and date, and confirm replaces the question's options with one selected option holding the
 * formatted date. Confirm collects the selected options and hands them to the host activity
 * through QuestionCallback. The root view is cached, so a re-created view is reused as it stands.
 */
package com.veldaria.vint.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldaria.vint.R;
import com.veldaria.vint.adapters.QuestionOptionAdapter;
import com.veldaria.vint.model.Option;
import com.veldaria.vint.model.Question;
import com.veldaria.vint.util.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QuestionFragment extends Fragment {
    private Question question;
    private Date date;
    private Button confirmButton;
    /**
     * Whether the "any" option is the active choice in a multi-choice question; flipped on every
     * tap of "any".
     */
    private boolean anySelected = false;
    /**
     * Calendar behind the pickers; the date listener sets only day fields and the time listener
     * only time fields, and each copies the result into date.
     */
    private Calendar cal;

    public QuestionFragment() { }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_question, container, false);

        // Precondition: the arguments must hold a Question under "question".
        this.question = (Question)getArguments().getSerializable("question");

        confirmButton = (Button) this.view.findViewById(R.id.confirm_button);
        confirmButton.setText(this.question.getNextLabel());
        ((TextView)this.view.findViewById(R.id.question_title)).setText(this.question.getTitle());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Option> selectedOptions = new ArrayList<Option>();

                // For date_time the question's options are replaced by one selected option with
                // the short-formatted date, so after confirming the question holds the answer
                // itself.
                if(question.getType().equals("date_time")) {
                    Option currentOption = new Option(DateFormatter.dateFormatShort.format(date));
                    currentOption.toggleSelected();
                    question.getOptions().clear();
                    question.getOptions().add(currentOption);
                    selectedOptions.add(currentOption);

                } else {
                    if(!question.isMultiChoice()) {
                        selectedOptions.clear();
                    }

                    // Collects every selected option in list order.
                    for (Option option : question.getOptions()) {
                        if (option.getIsSelected()) {
                            selectedOptions.add(option);
                        }
                    }
                }

                // The host activity must implement QuestionCallback, or this cast throws
                // ClassCastException.
                QuestionCallback callback = (QuestionCallback) getActivity();
                callback.selectedOptions(selectedOptions);
            }
        });
        // Sets the starting state: date_time is always enabled, and an options question is enabled
        // only if some option starts selected.
        toggleNextButton();

        if(question.getType().equals("date_time")) {
            setupDateTimeQuestion();
        } else {
            setupOptionsQuestion();
        }

        return view;
    }

    private void setupOptionsQuestion() {
        // Built over the question's own option list, so the toggles made here are the state that
        // confirm reads.
        final QuestionOptionAdapter adapter = new QuestionOptionAdapter(R.layout.option_row, this.question.getOptions(), true);
        ListView optionList = (ListView) this.view.findViewById(R.id.option_list);
        optionList.setAdapter(adapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Option option = adapter.getOption(index);
                // The tapped option is toggled first, and the rules below then adjust the others.
                option.toggleSelected();
                if(question.isMultiChoice()) {
                    // Tapping "any" while it is inactive clears every selection and selects it
                    // again, leaving it selected alone; tapping it while active only deselects it
                    // and resets the flag.
                    if (option.getValue().equals("any")) {
                        if (!anySelected) {
                            adapter.clearSelected();
                            option.toggleSelected();
                        }

                        anySelected = !anySelected;
                    } else if (anySelected) {
                        anySelected = false;
                        adapter.clearSelected();
                    }
                } else {
                    // Single choice deselects every other option, so at most one stays selected;
                    // tapping the selected one leaves none.
                    for (Option current : question.getOptions()) {
                        if (option != current && current.getIsSelected()) {
                            current.toggleSelected();
                        }
                    }
                }
                toggleNextButton();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void toggleNextButton() {
        // A date_time question always counts as answered, because a date exists from setup onward.
        boolean selected = this.question.getType().equals("date_time");
        for (Option option : this.question.getOptions()) {
            if(option.getIsSelected()) {
                selected = true;
            }
        }
        confirmButton.setEnabled(selected);
    }

    private void setupDateTimeQuestion() {
        this.view.findViewById(R.id.option_list).setVisibility(View.GONE);
        // The default answer is tomorrow at the current time of day.
        this.cal = Calendar.getInstance();
        this.cal.add(Calendar.DATE, 1);
        this.date = cal.getTime();
        Calendar minCal = Calendar.getInstance();
        // The earliest pickable date is the question's minimum date, or else that default of
        // tomorrow.
        if(this.question.getMinDate() != null) {
            minCal.setTime(this.question.getMinDate());
        } else {
            minCal.setTime(date);
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = (LinearLayout) this.view.findViewById(R.id.option_view_container);
        inflater.inflate(R.layout.fragment_time_picker, container);
        container.setVisibility(View.VISIBLE);

        DatePicker dp = (DatePicker) this.view.findViewById(R.id.date_picker_cont);
        TimePicker tp = (TimePicker) this.view.findViewById(R.id.time_picker_cont);

        dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                date = cal.getTime();
            }
        });
        dp.setMinDate(minCal.getTimeInMillis()-10000);

        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, m);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                date = cal.getTime();
            }
        });
        // Follows the device's 12 or 24 hour setting.
        tp.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        // Rounds to the next half hour: 14:10 becomes 14:30 and 14:45 becomes 15:00, and 23:45
        // becomes 00:00 of the next day.
        if(cal.get(Calendar.MINUTE) < 30) {
            tp.setCurrentMinute(30);
            tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        } else {
            // Adding an hour can roll the day, month and year, so the date picker is updated from
            // cal too.
            cal.add(Calendar.HOUR_OF_DAY, 1);
            dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            tp.setCurrentMinute(0);
            tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * Implemented by the host activity; receives the selected options in list order when confirm
     * is pressed.
     */
    public interface QuestionCallback {
        void selectedOptions(List<Option> options);
    }
}
