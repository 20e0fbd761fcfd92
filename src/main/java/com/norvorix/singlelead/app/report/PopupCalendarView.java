/*
 * A popup panel for picking a date range between three months ago and today. Taps on the calendar
 * alternate between setting the start and the end, tracked by a running count of selections. The
 * sure button checks that both ends are set, in order and no earlier than three months back, then
 * passes them to the ClickListener. Arrows and swipes keep the year-month header and currentTime
 * on the shown month. setMarkData replaces the day markers with the dates from a JSON array of
 * year-month-day strings.
 */
package com.norvorix.singlelead.app.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.EventDecorator;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class PopupCalendarView extends FrameLayout {
    private TextView startTime;
    private TextView endTime;
    private Calendar calendar;
    private TextView text;
    private TextView textDate;
    private ImageView previous;
    private Button btnSure;
    private Button btnCancel;
    private CalendarDay start, end;
    private CalendarDay firstDay, lastDay;
    private ImageView next;
    public String currentTime;
    private MaterialCalendarView calendarView;
    private Context context;
    private List<CalendarDay> calendarDays = new ArrayList<>();
    private int selectCount = 0;
    private int type = 2;
    public String userId;
    public ClickListener clickListener;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public PopupCalendarView(@NonNull Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_calendar_select, this);
        initView();
    }

    private void initView() {
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        textDate = findViewById(R.id.textDate);
        previous = findViewById(R.id.previous);
        btnCancel = findViewById(R.id.btnCancel);
        btnSure = findViewById(R.id.btnSure);
        next = findViewById(R.id.next);
        text = findViewById(R.id.text);
        calendarView = findViewById(R.id.calendarView_month_mode);
        calendarView.setSelectionColor(context.getResources().getColor(R.color.blue));
        initCurrentDate();
        addListener();
    }

    private void initCurrentDate() {
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added before building the header and
        // currentTime.
        int month = calendar.get(Calendar.MONTH) + 1;
        textDate.setText(year + "年" + month + "月");
        calendarView.setDateSelected(calendar.getTime(), true);

        Calendar minCalendar = Calendar.getInstance();
        // The selectable window runs from three months ago up to today.
        minCalendar.add(Calendar.MONTH, -3);
        calendarView.state().edit()
                .setMaximumDate(calendar.getTime())
                .setMinimumDate(minCalendar.getTime())
                .commit();
        // currentTime is year, a hyphen and the month number with no zero padding, so month 3 is
        // written as 3, not 03.
        currentTime = year + "-" + month;
    }

    private void addListener() {
        // Keeps the header and currentTime on the month now on screen, whether it was reached by
        // the arrows or by swiping.
        calendarView.setOnMonthChangedListener((widget, date) -> {
            int y = date.getYear();
            int m = date.getMonth() + 1;
            currentTime = y + "-" + m;
            textDate.setText(y + "年" + m + "月");
        });
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            // Every selection callback counts. Odd counts start a new range and even counts close
            // it: tap 1 sets start, tap 2 sets end, and tap 3 sets a new start and clears end.
            selectCount++;
            int year = date.getYear();
            int month = date.getMonth() + 1;
            int day = date.getDay();
            if (selectCount % 2 == 0) {
                end = date;
                endTime.setText(year + "-" + month + "-" + day);
            } else {
                start = date;
                // Clearing end here stops sure from accepting a range made of a new start and an
                // old end.
                end = null;
                startTime.setText(year + "-" + month + "-" + day);
                endTime.setText("");
            }
        });
        previous.setOnClickListener(v -> calendarView.goToPrevious());
        next.setOnClickListener(v -> calendarView.goToNext());
        btnCancel.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.cancel();
            }
        });
        btnSure.setOnClickListener(v -> {
            if (start == null || end == null) {
                Toast.makeText(context, "请选择开始时间和结束时间", Toast.LENGTH_SHORT).show();
                return;
            }
            // The tap count lets the later day be tapped first, but such a range is rejected here.
            if (start.isAfter(end)) {
                Toast.makeText(context, "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
                return;
            }
            // The limit is recomputed at click time, so it matches the clock when the user
            // confirms rather than when the popup was built.
            Calendar minCalendar = Calendar.getInstance();
            minCalendar.add(Calendar.MONTH, -3);
            CalendarDay minDay = new CalendarDay(minCalendar);
            if (start.isBefore(minDay)) {
                Toast.makeText(context, "时间范围已超3个月，不支持查询！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (clickListener != null) {
                clickListener.sure(start, end);
            }
        });
    }

    public void setMarkData(JSONArray jsonArray) {
        // Clearing the list and the old decorators first makes each call replace the marks instead
        // of adding to them.
        calendarDays.clear();
        calendarView.removeDecorators();
        for (int i = 0; i < jsonArray.length(); i++) {
            String time = jsonArray.optString(i);
            // Each entry is split on "-" into year, month and day. The month in the string counts
            // from 1, so 5 becomes Calendar.MONTH 4. Every entry needs three numeric parts, or
            // parsing throws.
            String[] s = time.split("-");
            int day = Integer.parseInt(s[2]);
            Calendar markCalendar = Calendar.getInstance();
            markCalendar.set(Calendar.YEAR, Integer.parseInt(s[0]));
            markCalendar.set(Calendar.MONTH, Integer.parseInt(s[1]) - 1);
            markCalendar.set(Calendar.DAY_OF_MONTH, day);
            calendarDays.add(new CalendarDay(markCalendar));
        }
        // One decorator carries all marked days in a single color.
        calendarView.addDecorator(new EventDecorator(context.getResources().getColor(R.color.blue), calendarDays));
    }

    public void removeDecorators() {
        calendarView.removeDecorators();
    }

    public void setType(int type) {
        this.type = type;
    }

    public interface ClickListener {
        void sure(CalendarDay start, CalendarDay end);

        void cancel();
    }
}
