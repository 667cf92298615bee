/*
 * Edits one plug timer passed in by intent. Wheel pickers for date-time, brightness and repeat
 * fill three text fields that take no keyboard input, and the Up button writes those fields back
 * into the timer and returns it to the caller. onCreate reads the sunrise and sunset flags before
 * building the views, because those flags decide which repeat list the wheel offers. An existing
 * timer is then loaded into the fields and its values kept as a baseline. Choosing Sunrise or
 * Sunset on the repeat wheel fills the time from the global sun times and locks the time field,
 * and on return the baseline comparison decides between RESULT_CANCELED and
 * IPlugConst.RESULT_TIMER_ADD.
 */
package com.fensatec.iplug;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.param.IPlugTimer;
import com.fensatec.iplug.widget.ArrayWheelAdapter;
import com.fensatec.iplug.widget.OnWheelChangedListener;
import com.fensatec.iplug.widget.WheelMain;
import com.fensatec.iplug.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IPlugTimerSetActivity extends AppCompatActivity  implements View.OnClickListener {

    private View timepickerview;
    private WheelView yearPick;
    private WheelView monthPick;
    private WheelView dayPick;
    private WheelView hourPick;
    private WheelView minutePick;
    private WheelView turnPick;
    private WheelView repeatPick;
    private ToggleButton toggleButtonTurn;

    /**
     * Static, so it is shared by every instance of this activity and holds the field found by the
     * most recent findViews call.
     */
    public static EditText editWhen;
    private EditText editTurn;
    private EditText editRepeat;

    /**
     * Timer under edit; the repeat wheel and setTimerTable change it in place, and it is sent back
     * as the result extra.
     */
    private IPlugTimer m_iPlugTimer;
    private IPlugDoDB iPlugDoDB;
    private String m_sWhen;
    /**
     * Index into IPlugConst.TIMER_REPEAT; repeatTypeBoth indices are used as they are, while the
     * shorter lists are shifted up past the entries they lack.
     */
    private int m_toggleRepeatNum = 0;
    private WheelMain wheelMain;
    /**
     * Baseline of the loaded timer (time text, on/off, brightness text, repeat text) that the Up
     * handler compares against; picking a sun option also overwrites the time and on/off baseline.
     */
    private String m_initWhen = "";
    private int m_initOnOff = 0;
    private String m_initBrightness = "";
    private String m_initRepeat = "";
    /**
     * Device zone and daylight-saving offsets in seconds, e.g. 32400 for a UTC+9 zone.
     */
    private int m_zoneOffset = 0;
    private int m_dstOffset = 0;
    /**
     * Both default to true, and a true flag removes the matching sun entry from the repeat list.
     */
    private boolean m_recvSunRise = true;
    private boolean m_recvSunSet = true;

    /**
     * Wheel index i shows 100 - 5i percent, e.g. index 3 is "85".
     */
    String[] brightness = {"100", "95", "90", "85", "80", "75", "70", "65", "60", "55",
            "50", "45", "40", "35", "30", "25", "20", "15", "10", "5"};
    /**
     * The four repeat lists differ only in which sun entries they keep; findViews picks one of
     * them from the two flags.
     */
    String[] repeatTypeBoth = {"Never", "Every Hour", "Every Day", "Sunrise",
            "Sunset", "Every Week", "Every 2 Weeks"};
    String[] repeatTypeRise = {"Never", "Every Hour", "Every Day", "Sunrise",
            "Every Week", "Every 2 Weeks"};
    String[] repeatTypeSet = {"Never", "Every Hour", "Every Day", "Sunset",
            "Every Week", "Every 2 Weeks"};
    String[] repeatTypeNone = {"Never", "Every Hour", "Every Day",
            "Every Week", "Every 2 Weeks"};

    /**
     * Does nothing; each field installs its own click listener in findViews.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.timer_setting);

        m_iPlugTimer = (IPlugTimer)getIntent().getSerializableExtra("iplugtimerlist_val");
        // With no extra the timer is null and both flags keep their true defaults.
        if (m_iPlugTimer != null) {
            m_recvSunRise = m_iPlugTimer.getSunRise();
            m_recvSunSet = m_iPlugTimer.getSunSet();
        }

        // Without the global sunrise flag both flags are forced to true, which leaves no sun
        // entries on the repeat wheel.
        if (CommonFunction.g_bSunRisetFlg == false) {
            m_recvSunSet = true;
            m_recvSunRise = true;
        }

        // Must run after the flags are read, since they choose the repeat adapter, and before
        // setView, which fills the views found here.
        findViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.fensatec_little);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.timer_setting_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar h_calendar = Calendar.getInstance();
        m_zoneOffset = h_calendar.get(Calendar.ZONE_OFFSET) / 1000;
        m_dstOffset = h_calendar.get(Calendar.DST_OFFSET) / 1000;

        // show the existing timer, if any
        if (m_iPlugTimer != null && m_iPlugTimer.getUTCTime() != 0) {
            // A UTC time of 0 is handled like a new timer, so the fields stay empty.
            setView();
        }

        iPlugDoDB = IPlugDoDB.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the bar shows only the Up navigation.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Writes the fields into the timer first, so the extra attached below carries the
                // edited values.
                setTimerTable();
                Intent goTo = new Intent(this, IPlugTimerListActivity.class);
                goTo.putExtra("iplugtimer_val", m_iPlugTimer);
                String sWhen = editWhen.getText().toString();
                String sTurn = editTurn.getText().toString();
                String sRepeat = editRepeat.getText().toString();

                // An empty time means nothing was picked, so the result is RESULT_CANCELED;
                // otherwise it is canceled only when time, brightness text, repeat text and on/off
                // all equal the baseline.
                if (editWhen.getText().toString().isEmpty() == true) {
                    setResult(RESULT_CANCELED, goTo);
                } else if (sWhen.equals(m_initWhen) && sTurn.equals(m_initBrightness)
                        && sRepeat.equals(m_initRepeat) && (m_iPlugTimer.getOnOff() == m_initOnOff)) {
                    setResult(RESULT_CANCELED, goTo);
                } else {
                    setResult(IPlugConst.RESULT_TIMER_ADD, goTo);
                }

                finish();
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Binds the three wheels, the date-time picker, the three fields and the on/off toggle;
     * tapping a field shows its own picker and hides the other two.
     */
    private void findViews() {
        Calendar c = Calendar.getInstance();
        turnPick = findViewById(R.id.turnPick);
        turnPick.setVisibleItems(5); // Number of items
        turnPick.setAdapter(new ArrayWheelAdapter<String>(brightness));
        // OnWheelChangedListener
        turnPick.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateTurnContents(oldValue, newValue);
            }
        });

        repeatPick = findViewById(R.id.repeatPick);
        repeatPick.setVisibleItems(5); // Number of items
        // Each true flag drops its sun entry: both true gives the list with neither, only sunrise
        // true keeps Sunset, and only sunset true keeps Sunrise.
        if (m_recvSunRise == true && m_recvSunSet == true) {
            repeatPick.setAdapter(new ArrayWheelAdapter<String>(repeatTypeNone));
        } else if (m_recvSunRise == true) {
            repeatPick.setAdapter(new ArrayWheelAdapter<String>(repeatTypeSet));
        } else if (m_recvSunSet == true) {
            repeatPick.setAdapter(new ArrayWheelAdapter<String>(repeatTypeRise));
        } else {
            repeatPick.setAdapter(new ArrayWheelAdapter<String>(repeatTypeBoth));
        }

        // OnWheelChangedListener
        repeatPick.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateRepeatContents(oldValue, newValue);
            }
        });

        yearPick = findViewById(R.id.year);
        monthPick = findViewById(R.id.month);
        dayPick = findViewById(R.id.day);
        hourPick = findViewById(R.id.hour);
        minutePick = findViewById(R.id.min);

        // 时间选择器
        timepickerview = findViewById(R.id.timePicker);

        // 屏幕分辨率处理
        ScreenInfo screenInfo = new ScreenInfo(this);
        wheelMain = new WheelMain(timepickerview, true);
        // The picker gets the screen height before initTimeWheel fills it.
        wheelMain.screenheight = screenInfo.getHeight();
        initTimeWheel();

        editWhen = findViewById(R.id.editWhen);
        // TYPE_NULL keeps the soft keyboard away, so values come only from the wheels.
        editWhen.setInputType(InputType.TYPE_NULL);

        editWhen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timepickerview.setVisibility(View.VISIBLE);
                repeatPick.setVisibility(View.INVISIBLE);
                turnPick.setVisibility(View.INVISIBLE);
            }
        });

        // One listener serves all five date-time wheels and rewrites the time text from the whole
        // picker.
        OnWheelChangedListener ymd = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateTime();
            }
        };
        yearPick.addChangingListener(ymd);
        monthPick.addChangingListener(ymd);
        dayPick.addChangingListener(ymd);
        hourPick.addChangingListener(ymd);
        minutePick.addChangingListener(ymd);

        editTurn = findViewById(R.id.editTurn);
        editTurn.setInputType(InputType.TYPE_NULL);

        editTurn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                repeatPick.setVisibility(View.INVISIBLE);
                timepickerview.setVisibility(View.INVISIBLE);
                turnPick.setVisibility(View.VISIBLE);
            }
        });

        editRepeat = findViewById(R.id.editRepeat);
        editRepeat.setInputType(InputType.TYPE_NULL);

        editRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                turnPick.setVisibility(View.INVISIBLE);
                timepickerview.setVisibility(View.INVISIBLE);
                repeatPick.setVisibility(View.VISIBLE);

            }
        });

        final String noTurn = (String) getResources().getText(R.string.default_turn_text);
        toggleButtonTurn = findViewById(R.id.toggleButtonTurn);
        // Checked before the listener is attached, so this initial state does not fill editTurn.
        toggleButtonTurn.setChecked(true);
        toggleButtonTurn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning on resets the text to "100"; turning off disables the field and shows
                // the default text.
                if (isChecked == true) {
                    editTurn.setEnabled(true);
                    editTurn.setText(brightness[0]);
                } else {
                    editTurn.setEnabled(false);
                    editTurn.setText(noTurn);
                }
            }
        });
    }

    private void updateTurnContents(int oldValue, int newValue) {
        editTurn.setText(brightness[newValue]);
    }

    /**
     * Maps the repeat wheel index onto m_toggleRepeatNum for the list in use and applies the sun
     * options. Sunrise forces the toggle off and illuminate to 0, while Sunset forces it on. Both
     * fill and lock the time field from the global sun time and reset the time and on/off
     * baseline, and any other entry unlocks the fields and clears both sun flags on the timer.
     */
    private void updateRepeatContents(int oldValue, int newValue) {
        if (m_recvSunRise == true && m_recvSunSet == true) {
            editRepeat.setText(repeatTypeNone[newValue]);
            // Only the weekly entries move past the two missing sun entries: wheel 3 becomes 5
            // (Every Week) and wheel 4 becomes 6.
            if (newValue > 2) {
                m_toggleRepeatNum = newValue + 2;
            } else {
                m_toggleRepeatNum = newValue;
            }

            toggleButtonTurn.setChecked(true);
            editTurn.setEnabled(true);
            editWhen.setEnabled(true);
            m_iPlugTimer.setSunRise(false);
            m_iPlugTimer.setSunSet(false);
        } else if (m_recvSunRise == true) {
            editRepeat.setText(repeatTypeSet[newValue]);
            // Wheel 3 (Sunset) becomes 4, and wheels 4 and 5 become 5 and 6.
            if (newValue > 2) {
                m_toggleRepeatNum = newValue + 1;
            } else {
                m_toggleRepeatNum = newValue;
            }

            if (newValue == 3) {
                m_initWhen = getLocalTimeFromUTC(CommonFunction.g_discoverAPProcess.getSunSetUtcTime());
                toggleButtonTurn.setChecked(true);
                m_initOnOff = 1;
                editTurn.setEnabled(true);
                editWhen.setEnabled(false);
                m_iPlugTimer.setSunSet(true);
                editWhen.setText(m_initWhen);
            } else {
                toggleButtonTurn.setChecked(true);
                editTurn.setEnabled(true);
                editWhen.setEnabled(true);

                m_iPlugTimer.setSunRise(false);
                m_iPlugTimer.setSunSet(false);
            }
        } else if (m_recvSunSet == true) {
            editRepeat.setText(repeatTypeRise[newValue]);
            // Sunrise stays at 3; wheels 4 and 5 become 5 and 6.
            if (newValue > 3) {
                m_toggleRepeatNum = newValue + 1;
            } else {
                m_toggleRepeatNum = newValue;
            }

            if (newValue == 3) {
                m_initWhen = getLocalTimeFromUTC(CommonFunction.g_discoverAPProcess.getSunRiseUtcTime());
                // Unchecking fires the toggle listener, which disables editTurn and shows the
                // default text.
                toggleButtonTurn.setChecked(false);
                m_initOnOff = 0;
                editTurn.setEnabled(false);
                editWhen.setEnabled(false);

                m_iPlugTimer.setIlluminate(0);
                m_iPlugTimer.setSunRise(true);
                editWhen.setText(m_initWhen);
            } else {
                toggleButtonTurn.setChecked(true);
                editTurn.setEnabled(true);
                editWhen.setEnabled(true);

                m_iPlugTimer.setSunRise(false);
                m_iPlugTimer.setSunSet(false);
            }
        } else {
            editRepeat.setText(repeatTypeBoth[newValue]);
            // The full list needs no shift.
            m_toggleRepeatNum = newValue;

            if (newValue == 3) {
                m_initWhen = getLocalTimeFromUTC(CommonFunction.g_discoverAPProcess.getSunRiseUtcTime());
                toggleButtonTurn.setChecked(false);
                m_initOnOff = 0;
                editTurn.setEnabled(false);
                editWhen.setEnabled(false);

                m_iPlugTimer.setIlluminate(0);
                m_iPlugTimer.setSunRise(true);
                editWhen.setText(m_initWhen);
            } else if (newValue == 4) {
                m_initWhen = getLocalTimeFromUTC(CommonFunction.g_discoverAPProcess.getSunSetUtcTime());
                // setChecked fires the listener only on a change, so if the toggle is already on,
                // the brightness text is kept.
                toggleButtonTurn.setChecked(true);
                m_initOnOff = 1;
                editTurn.setEnabled(true);
                editWhen.setEnabled(false);
                m_iPlugTimer.setSunSet(true);
                editWhen.setText(m_initWhen);
            } else {
                toggleButtonTurn.setChecked(true);
                editTurn.setEnabled(true);
                editWhen.setEnabled(true);

                m_iPlugTimer.setSunRise(false);
                m_iPlugTimer.setSunSet(false);
            }
        }
    }

    /**
     * The text format comes from WheelMain.getTime, and the Up handler compares this text with the
     * baseline.
     */
    private void updateTime() {
        m_sWhen = wheelMain.getTime();
        editWhen.setText(m_sWhen);
    }

    /**
     * Loads an existing timer into the fields and records the baseline. Repeat is found by
     * matching getRepeatTime against IPlugConst.TIMER_REPEAT; with no match the repeat text and
     * its baseline stay empty and m_toggleRepeatNum keeps its earlier value.
     */
    private void setView() {

        m_initWhen = getLocalTimeFromUTC(m_iPlugTimer.getUTCTime());
        editWhen.setText(m_initWhen);
        m_initBrightness = Integer.toString(m_iPlugTimer.getBrightness());
        editTurn.setText(m_initBrightness);
        for (int j = 0; j < IPlugConst.TIMER_REPEAT.length; j++) {
            if (m_iPlugTimer.getRepeatTime() == IPlugConst.TIMER_REPEAT[j]) {
                editRepeat.setText(IPlugConst.TIMER_REPEAT_STR[j]);
                m_initRepeat = IPlugConst.TIMER_REPEAT_STR[j];
                m_toggleRepeatNum = j;
                break;
            }
        }
        // On-timers take illuminate from the stored brightness. Off-timers get 0 and show the
        // default text instead of a number, and that text is what leaving unchanged compares.
        if (m_iPlugTimer.getOnOff() == 1) {
            toggleButtonTurn.setChecked(true);
            m_initOnOff = 1;
            m_iPlugTimer.setIlluminate(m_iPlugTimer.getBrightness());
        } else {
            toggleButtonTurn.setChecked(false);
            m_initOnOff = 0;
            editTurn.setText(getResources().getText(R.string.default_turn_text));
            m_initBrightness = editTurn.getText().toString();
            m_iPlugTimer.setIlluminate(0);
        }
    }

    private void initTimeWheel() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        wheelMain.initDateTimePicker(year, month, day, hour, minute);
    }

    /**
     * Copies the three field texts into the timer, and returns without touching it only when all
     * three are empty.
     */
    private void setTimerTable() {

        String sWhen;
        String sRepeat;
        String sIlluminate;
        int iIlluminate;

        sWhen = editWhen.getText().toString();
        sRepeat = editRepeat.getText().toString();
        sIlluminate = editTurn.getText().toString();

        if (sWhen.matches("") && sRepeat.matches("") && sIlluminate.matches("")) {
            return;
        }

        Log.i("IPLUG", CommonFunction.getTime() + sWhen + " " + sRepeat + " " + sIlluminate);
        m_iPlugTimer.setWhen(sWhen);
        m_iPlugTimer.setRepeat(sRepeat);
        // The stored repeat code comes from m_toggleRepeatNum, not from the repeat text.
        m_iPlugTimer.setRepeatTime(IPlugConst.TIMER_REPEAT[m_toggleRepeatNum]);

        if (toggleButtonTurn.isChecked()) {

            m_iPlugTimer.setOnOff(1);
            String offStr = (String) getResources().getText(R.string.default_turn_text);
            // An on-timer with the default text or no text is stored at 100 percent.
            if (sIlluminate.equals(offStr) || sIlluminate.equals("")) {
                sIlluminate = "100";
            }
            iIlluminate = Integer.parseInt(sIlluminate);
            m_iPlugTimer.setIlluminate(iIlluminate);

        } else {
            // Off-timers always store illuminate 0.
            m_iPlugTimer.setOnOff(0);
            m_iPlugTimer.setIlluminate(0);
        }
    }


    /**
     * Formats UTC seconds as "yyyy-MM-dd HH:mm" in the device zone, e.g. 0 in a UTC+9 zone gives
     * "1970-01-01 09:00"; returns null if formatting throws.
     */
    private String getLocalTimeFromUTC(long lUtc) {
        String sTimeStr = null;

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            String timeZoneStr = calendar.getTimeZone().getID();
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneStr);
            simpleDateFormat.setTimeZone(timeZone);
            // Multiplying by 1000 turns seconds into the milliseconds Date expects.
            Date tmpDate = new Date(lUtc * 1000);
            sTimeStr = simpleDateFormat.format(tmpDate);
        } catch (Exception ex) {
            Log.e("IPLUG", CommonFunction.getTime() + "TC getLocalTimeFromUTC: " + ex.getMessage());
        }

        return sTimeStr;
    }
}
