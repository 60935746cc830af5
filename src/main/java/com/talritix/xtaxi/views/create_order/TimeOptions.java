/*
 * Turns the panel into a pickup-time chooser, with a 24-hour time picker and an
 * as-soon-as-possible button in the options. hour and minute hold the chosen time; -1 marks as
 * soon as possible. Every change goes through setTime, which rewrites the header and notifies the
 * TimeListener.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.talritix.xtaxi.R;

import java.util.Calendar;

public class TimeOptions extends ExpandOptionsView {

    public static interface TimeListener{
        public void onTimeSet(int hours, int minute);
    }

    private TimePicker timePicker;
    private Button asapBtn;
    private int hour = -1, minute = -1;
    /**
     * Separate from the superclass's state listener. It stays null until setTimeListener is
     * called, so changes made in the constructor notify no one.
     */
    private TimeListener listener;

    public TimeOptions(Context context) {
        super(context, R.layout.expand_opt_time);
        init();
    }

    public TimeOptions(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.expand_opt_time);
        init();
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Goes through setTime with the stored minute; while minute is still -1 the header stays as
     * soon as possible.
     */
    public void setHour(int hour) {
        this.hour = hour;
        setTime(hour, minute);
    }

    public void setMinute(int minute) {
        this.minute = minute;
        setTime(hour, minute);
    }

    public void setTimeListener(TimeListener timeListener){
        this.listener = timeListener;
    }

    private void init(){
        setIcon( R.drawable.ic_clock );
        setAltHeader( null );
        setHeader(R.string.as_soon_as_posible);
        initViews();
        initListeners();
    }

    private void initViews(){
        timePicker = (TimePicker) getOptionsView().findViewById( R.id.time );
        timePicker.setIs24HourView(true);
        setCurrentTime();
        // Resets to the as-soon-as-possible state, replacing the current time that setCurrentTime
        // just stored; neither call moves the picker widget itself.
        setTime( -1, -1 );
        asapBtn = (Button) getOptionsView().findViewById( R.id.asap_btn );
    }

    private void initListeners(){
        asapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the time and folds the panel, which picks as soon as possible.
                setTime(-1, -1);
                collapse();
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                // Any picker movement selects that time, so scrolling the picker leaves the
                // as-soon-as-possible state.
                setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        });
    }

    public void setTime( int hour, int minute ){
        this.hour = hour;
        this.minute = minute;

        // If either value is -1 the as-soon-as-possible header is shown. Otherwise each part is
        // padded to two digits, so hour 9, minute 5 becomes 09:05.
        if( hour != -1 && minute != -1 ) {
            String hStr = hour < 10 ? "0" + hour : String.valueOf(hour);
            String mStr = minute < 10 ? "0" + minute : String.valueOf(minute);

            setHeader( getContext().getString(R.string.create_order_time_opt_header) + " " + hStr + ":" + mStr);
        }else{
            setHeader( R.string.as_soon_as_posible );
        }

        // Called on every set, including the -1 pair, so the listener must handle the
        // as-soon-as-possible case.
        if( listener != null ){
            listener.onTimeSet( hour, minute );
        }
    }

    /**
     * HOUR_OF_DAY gives 0 to 23, matching the 24-hour picker; only the fields and header change,
     * not the picker.
     */
    public void setCurrentTime(){
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

    }
}
