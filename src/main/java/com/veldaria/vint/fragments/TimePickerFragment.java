/*
 * Dialog for picking a date and time, titled from the "title" argument and starting at the
 * optional "defaultDate". The fragment listens to both pickers, writing each change into cal and
 * copying it into date. Done passes the current date to the listener given through
 * setTimePickerListener, and Cancel does nothing. If no listener was set before Done is pressed,
 * the choice is dropped.
 */
package com.veldaria.vint.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.veldaria.vint.R;
import com.veldaria.vint.model.ActivityType;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private TimePickerListener timePickerListener;
    Date date;
    Calendar cal;
    Calendar minCal;

    public void setTimePickerListener(TimePickerListener listener) {
        this.timePickerListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ActivityType activityType = (ActivityType) getArguments().getSerializable("activityType");
        String title = getArguments().getString("title");
        Date defaultDate = (Date) getArguments().getSerializable("defaultDate");

        // Without defaultDate the start is one day and one hour from now at minute zero, so Monday
        // 14:20 becomes Tuesday 15:00; seconds keep their current value until the time is changed.
        cal = Calendar.getInstance();
        if(defaultDate != null) {
            cal.setTime(defaultDate);
        } else {
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
        }
        this.date = cal.getTime();
        // minCal is the current moment, used as the date picker's lower bound.
        this.minCal = Calendar.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.fragment_time_picker, null);
        builder.setView(view);

        DatePicker dp = (DatePicker) view.findViewById(R.id.date_picker_cont);
        TimePicker tp = (TimePicker) view.findViewById(R.id.time_picker_cont);

        // The fragment receives date changes through its own onDateChanged.
        dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        dp.setMinDate(minCal.getTimeInMillis()-10000);

        // The time picker starts at cal's hour and minute before the listener is attached.
        tp.setCurrentMinute(cal.get(Calendar.MINUTE));
        tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        tp.setOnTimeChangedListener(this);
        tp.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        builder.setMessage(title)
            .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // With no listener set, Done only closes the dialog.
                    if(timePickerListener != null) {
                        timePickerListener.onTimeSelected(date);
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Only the day fields change; hour and minute stay as last set in cal.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        date = cal.getTime();
    }

    @Override
    public void onTimeChanged(TimePicker view, int h, int m) {
        // Seconds and milliseconds are zeroed so the result is an exact minute.
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        date = cal.getTime();
    }

    /**
     * Receives the date shown in the pickers when Done is pressed.
     */
    public interface TimePickerListener {
        void onTimeSelected(Date date);
    }
}
