/*
 * Expandable option that picks the pickup day as an offset of 0, 1 or 2 days from today, using
 * three buttons. A button click stores the offset, updates the header, collapses the panel and
 * notifies the listener. getDate turns the offset into a Calendar that the caller then completes
 * with hour and minute.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.talritix.xtaxi.R;

import java.util.Calendar;

public class DateOptions extends ExpandOptionsView {

    private Button today;
    private Button tomorrow;
    private Button theDayAfterTomorrow;

    /**
     * Offset in days from today. Only 0, 1 and 2 are ever assigned, and it starts at 0 to match
     * the initial header.
     */
    private int selectedDay = 0; // 0, 1, 2
    private OnDateChangedListener listener;

    //**********************************************************************************************
    // PUBLIC INTERFACES
    //**********************************************************************************************

    public interface OnDateChangedListener {
        /**
         * Receives the new offset after a button click; setToday never calls it.
         */
        void onDateChanged(int selectedDay);
    }

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public DateOptions(Context context) {
        super(context, R.layout.expand_opt_date);
        init();
    }

    public DateOptions(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.expand_opt_date);
        init();
    }

    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public void setToday() {
        // Unlike a button click, this does not notify the listener. Calling it from the activity's
        // time listener therefore does not run the date listener, which would fill the time back
        // in.
        setHeader(R.string.create_order_btn_today);
        selectedDay = 0;
    }
    
    public Calendar getDate() {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(System.currentTimeMillis());
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
        // Relies on the lenient default Calendar to roll over the year. On Dec 31 with offset 1,
        // the day of year becomes 366 (367 in a leap year), which normalises to Jan 1 of the next
        // year. Hour, minute and seconds stay at the current time until the caller overwrites
        // them.
        date.set(Calendar.DAY_OF_YEAR, currentCal.get(Calendar.DAY_OF_YEAR) + selectedDay);
        return date;
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setOnDateChangedListener(OnDateChangedListener listener) { this.listener = listener; }

    //**********************************************************************************************
    // INITS
    //**********************************************************************************************

    private void init() {
        setIcon(R.drawable.ic_calendar);
        setAltHeader(null);
        setHeader(R.string.create_order_btn_today);
        initViews();
        initClickListeners();
    }

    //**********************************************************************************************
    // PRIVATE METHODS
    //**********************************************************************************************

    private void initViews() {
        today = (Button) getOptionsView().findViewById(R.id.today);
        tomorrow = (Button) getOptionsView().findViewById(R.id.tomorrow);
        theDayAfterTomorrow = (Button) getOptionsView().findViewById(R.id.the_day_after_tomorrow);
    }

    private void initClickListeners() {
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHeader(R.string.create_order_btn_today);
                baseListenerAction(0);
            }
        });

        tomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHeader(R.string.create_order_btn_tomorrow);
                baseListenerAction(1);
            }
        });

        theDayAfterTomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHeader(R.string.create_order_btn_the_day_after_tomorrow);
                baseListenerAction(2);
            }
        });
    }

    /**
     * Shared by the three buttons. The offset is stored before the listener runs, so a listener
     * that calls getDate already sees the new day.
     */
    private void baseListenerAction(int selectedDay) {
        this.selectedDay = selectedDay;
        collapse();
        if (listener != null) listener.onDateChanged(selectedDay);
    }

}
