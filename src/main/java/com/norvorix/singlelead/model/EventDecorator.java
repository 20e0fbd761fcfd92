/*
 * Marks calendar days with a coloured dot. The calendar view calls shouldDecorate for each day it
 * shows and applies decorate to every day that passes.
 */
package com.norvorix.singlelead.model;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 日历标记：列表中的日期下方画一个圆点
 */
public class EventDecorator implements DayViewDecorator {

    private final int color;
    private final Set<CalendarDay> dates;

    public EventDecorator(int color, List<CalendarDay> dates) {
        this.color = color;
        // The HashSet turns each shouldDecorate call into a hash lookup rather than a list scan.
        // Duplicate dates collapse, and later changes to the caller's list are not seen.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The first argument is the dot's radius.
        view.addSpan(new DotSpan(5, color));
    }
}
