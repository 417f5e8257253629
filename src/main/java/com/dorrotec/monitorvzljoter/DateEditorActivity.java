/*
 * Lets the user pick a date, a time or both, then returns the chosen moment as epoch milliseconds
 * together with the caller's id. setArguments fills in the mode, an optional local-broadcast
 * action, the id and the start time, first from the intent extras and then from saved state.
 * onCreate builds only the pickers the mode needs, starting from that calendar, and the picker
 * callbacks write every change into the same calendar. The choose button sends the result either
 * as the activity result or as a local broadcast, then finishes.
 */
package com.dorrotec.monitorvzljoter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateEditorActivity extends AppCompatActivity implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * Edit modes: both pickers, date only, time only. Any other value falls under default in
     * setArguments but matches neither branch in onCreate, so both pickers are hidden.
     */
    public final static int
            EDIT_DATE_TIME = 0,
            EDIT_TIME = 2,
            EDIT_DATE = 1;

    public final static String
            CUSTOM_ID = "CUSTOM_ID",
            PARAM_LOCAL_BROADAST_ACTION = "PARAM_LOCAL_BROADAST_ACTION";

    public static String
            EDIT_TYPE = "EDIT_TYPE",
            PARAM_DATE = "PARAM_DATE";

    static String
            EDITOR_TAG = "EDITOR_TAG";

    /**
     * Sole holder of the chosen moment; it starts at the current time, so without PARAM_DATE the
     * pickers open on now.
     */
    Calendar mCurrentCalendar = Calendar.getInstance();
    private Button mChooseButton;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    /**
     * Returned unchanged under CUSTOM_ID; stays -1 when the caller gives none.
     */
    private int mCustomID = -1;
    private SimpleDateFormat mDateFormat;

    int mEditType = EDIT_DATE_TIME;

    private int mTag = -1;

    /**
     * Null makes onClick deliver through setResult; otherwise the result goes out as a local
     * broadcast with this action.
     */
    private String localBroadcastAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_editor);
        mChooseButton = (Button) findViewById(R.id.choose_button);
        mChooseButton.setOnClickListener(this);

        // Must run before the pickers are set up, because it sets mEditType and the starting
        // calendar that they read. After a rotation the saved state gives the date being edited.
        setArguments(getIntent().getExtras());
        setArguments(savedInstanceState);

        if (mEditType == EDIT_DATE_TIME || mEditType == EDIT_DATE) {
            mDatePicker = (DatePicker) findViewById(R.id.datePicker);
            // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
            // without adjustment.
            mDatePicker.init(mCurrentCalendar.get(Calendar.YEAR), mCurrentCalendar.get(Calendar.MONTH), mCurrentCalendar.get(Calendar.DAY_OF_MONTH), this);
        } else {
            findViewById(R.id.date_container).setVisibility(View.GONE);
        }
        if (mEditType == EDIT_DATE_TIME || mEditType == EDIT_TIME) {
            mTimePicker = (TimePicker) findViewById(R.id.timePicker);
            mTimePicker.setIs24HourView(true);
            mTimePicker.setCurrentHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mCurrentCalendar.get(Calendar.MINUTE));
            mTimePicker.setOnTimeChangedListener(this);
        } else {
            findViewById(R.id.time_container).setVisibility(View.GONE);
        }


    }

    /**
     * Read back in onCreate after the intent extras, so the edited date outlives a rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EDIT_TYPE, mEditType);
        outState.putInt(CUSTOM_ID, mCustomID);
        outState.putLong(PARAM_DATE, mCurrentCalendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("SimpleDateFormat")
    private void setArguments(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Guarded by containsKey because the saved-state bundle holds no action, so the second
        // setArguments call must not clear the one taken from the extras.
        if (bundle.containsKey(PARAM_LOCAL_BROADAST_ACTION))
            localBroadcastAction = bundle.getString(PARAM_LOCAL_BROADAST_ACTION);

        // A missing key means date-time. Saved state always holds EDIT_TYPE, so after a rotation
        // the earlier mode survives.
        if (bundle.containsKey(EDIT_TYPE))
            mEditType = bundle.getInt(EDIT_TYPE);
        else
            mEditType = EDIT_DATE_TIME;

        switch (mEditType) {
            case EDIT_DATE:
                mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                break;
            case EDIT_TIME:
                mDateFormat = new SimpleDateFormat("HH:mm");
                break;
            // default sits before EDIT_DATE_TIME and falls into it, so unknown modes get the
            // date-time pattern.
            default:
            case EDIT_DATE_TIME:
                mDateFormat = new SimpleDateFormat("dd.MM.yyyy   HH:mm");
                break;

        }


        if (bundle.containsKey(CUSTOM_ID)) {
            mCustomID = bundle.getInt(CUSTOM_ID);
        }

        if (bundle.containsKey(PARAM_DATE)) {
            long time = bundle.getLong(PARAM_DATE);
            Date startDate = new Date(time);
            mCurrentCalendar.setTime(startDate);
        }


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_button) {
            Intent intent = new Intent();


            Bundle bundle = new Bundle();
            bundle.putInt(CUSTOM_ID, mCustomID);
            // The pickers only ever change date, hour and minute, so seconds and milliseconds stay
            // from the start time: start at 12:30:45, pick 14:05, and the result is 14:05:45.
            bundle.putLong(PARAM_DATE, mCurrentCalendar.getTime().getTime());

            if (localBroadcastAction != null) {
                intent.setAction(localBroadcastAction);
            }

            intent.putExtras(bundle);

            // An activity result sends no broadcast, and a broadcast sets no result, so a caller
            // waiting for a result then gets Android's default RESULT_CANCELED.
            if (localBroadcastAction == null) {
                setResult(RESULT_OK, intent);
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            finish();
        }


    }

    public void onDateChanged(DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
        // Changes only the date fields; the hour and minute set by the time picker stay.
        mCurrentCalendar.set(year, monthOfYear, dayOfMonth);
    }

    public void onTimeChanged(TimePicker timePicker, final int hourOfDay, final int minutes) {
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCurrentCalendar.set(Calendar.MINUTE, minutes);
    }
}
