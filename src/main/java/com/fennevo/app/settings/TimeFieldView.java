/*
 * Compound view that shows a labelled clock time and opens a TimePickerDialog when tapped. It
 * keeps the time in two forms: the string returned by getTime, and hour and minute fields used to
 * seed the picker. Both setTime variants update these fields and then redraw through
 * formatTimeFields. The display follows the device's 12- or 24-hour setting, which is read once
 * when the view is built.
 */
package com.fennevo.app.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennevo.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class TimeFieldView extends LinearLayout implements View.OnClickListener {
    public static final String TAG = "TimeFieldView";

    public TextView tvTimeDescription;
    public TextView tvTimeFieldTime;
    public TextView tvTimeFieldPeriod;

    /**
     * Kept exactly as given to setTime(String), or zero-padded by setTime(int, int); for example,
     * 7 and 5 give "07:05".
     */
    String time;
    int hours;
    int minutes = 0;
    /**
     * Read only in init, so a change to the system setting is not seen until the view is rebuilt.
     */
    boolean is24HourFormat;

    public TimeFieldView(Context context) {
        super(context);

        init();
    }

    public TimeFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TimeFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_time_field, this, true);

        tvTimeDescription = (TextView) view.findViewById(R.id.tvTimeFieldDescription);
        tvTimeFieldTime = (TextView) view.findViewById(R.id.tvTimeFieldTime);
        tvTimeFieldPeriod = (TextView) view.findViewById(R.id.tvTimeFieldPeriod);

        is24HourFormat = DateFormat.is24HourFormat(getContext());

        // The whole view, not only the time text, opens the picker.
        setOnClickListener(this);
    }

    public void setTimeDescription(String timeDescription) {
        tvTimeDescription.setText(timeDescription);
    }

    public String getTime() {
        return this.time;
    }

    public void setTime(String time) {
        this.time = time;

        // Locals default to 0, so an unparseable string such as "abc" leaves the picker starting
        // at 0:00 while getTime still returns "abc".
        int hours = 0, minutes = 0;
        try {
            // "H:mm" accepts both "7:05" and "07:05".
            SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.getDefault());
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            Timber.d("Parsing time failed");
        }

        this.hours = hours;
        this.minutes = minutes;

        formatTimeFields();
    }

    public void setTime(int hours, int minutes) {
        // Locale.US keeps ASCII digits regardless of device locale, so the string parses back with
        // "H:mm" later.
        this.time = String.format(Locale.US, "%02d:%02d", hours, minutes);
        this.hours = hours;
        this.minutes = minutes;

        formatTimeFields();
    }

    private void formatTimeFields() {
        // In 24-hour mode the stored string is shown unchanged, so "7:05" set as a string stays
        // unpadded and the period text stays empty.
        String formattedTime = this.time;
        String period = "";

        // In 12-hour mode "h:mm" gives hours 1 to 12, so "12:30" shows as "12:30" with period "PM"
        // and "00:15" as "12:15" "AM".
        if (!this.is24HourFormat) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.getDefault());

                Date date = format.parse(formattedTime);
                formattedTime = new SimpleDateFormat("h:mm", Locale.getDefault()).format(date);
                period = new SimpleDateFormat("a", Locale.getDefault()).format(date);
            } catch (ParseException e) {
                // On a parse failure the raw string is shown with an empty period.
                Timber.e(e,e.getMessage());
            }
        }

        tvTimeFieldTime.setText(formattedTime);
        tvTimeFieldPeriod.setText(period);
    }

    @Override
    public void onClick(View v) {
        TimePickerDialog mTimePicker;
        // The picker opens at the current hour and minute; its result goes through setTime(int,
        // int), so the stored string becomes zero-padded.
        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                setTime(selectedHour, selectedMinute);
            }
        }, hours, minutes, this.is24HourFormat);
        mTimePicker.setTitle(getContext().getString(R.string.select_time));
        mTimePicker.show();
    }
}
