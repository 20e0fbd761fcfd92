// Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served here: only what the app calls.
// A plain date dialog: OK calls the listener back with the picked day.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final Context context;
    private final OnTimeSelectListener listener;
    private final Calendar start, end;
    private Calendar current;

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar start, Calendar end) {
        this.context = context;
        this.listener = listener;
        this.start = start;
        this.end = end;
    }

    /**
     * Uses the platform DatePickerDialog instead of PickerView's wheels, so only a day can be
     * picked, and it is reported at local midnight.
     */
    public void show() {
        if (current == null) {
            current = Calendar.getInstance();
            if (start != null && current.before(start)) current = (Calendar) start.clone();
            if (end != null && current.after(end)) current = (Calendar) end.clone();
        }
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            current = picked;
            listener.onTimeSelect(picked.getTime(), view);
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        if (start != null) dialog.getDatePicker().setMinDate(start.getTimeInMillis());
        if (end != null) dialog.getDatePicker().setMaxDate(end.getTimeInMillis());
        dialog.show();
    }
}
