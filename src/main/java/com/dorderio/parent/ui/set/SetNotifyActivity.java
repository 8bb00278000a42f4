/*
 * Reads each setting through getValue from the current user's settings map, falling back to a
 * default, and writes each change back with app.saveLocalSetting. bindSwitch ties a switch to one
 * boolean setting stored as the text "true" or "false", and onTimeClick edits the two quiet-hours
 * times with a 24-hour picker. The two time labels are both the display and the source:
 * onTimeClick parses them and the noDisturb switch saves their text.
 */
package com.dorderio.parent.ui.set;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.ui.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * 消息通知: the user's settings that the message notifications read: notify (show them),
 * notifyVibrating, noDisturb with noDisturbStart and noDisturbEnd ("HH:mm"; silent in between)
 * and notifyPcOnline (no phone notice while the PC client is online). Each change is saved at once.
 */
public class SetNotifyActivity extends BaseActivity {
    /**
     * Hold the current quiet-hours times as "HH:mm"; the switch listener and onTimeClick both read
     * these labels.
     */
    private TextView tvStart, tvEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_notify);
        ((TextView) findViewById(R.id.txt_title)).setText("消息通知");
        ((Button) findViewById(R.id.btn_ok)).setVisibility(View.GONE);
        tvStart = (TextView) findViewById(R.id.tv_nodisturb_start);
        tvEnd = (TextView) findViewById(R.id.tv_nodisturb_end);
        // The labels must be filled before bindSwitch, whose noDisturb listener saves their text.
        tvStart.setText(getValue("noDisturbStart", "22:00"));
        tvEnd.setText(getValue("noDisturbEnd", "08:00"));
        bindSwitch(R.id.switch_notify, "notify", true);
        bindSwitch(R.id.switch_vibrating, "notifyVibrating", true);
        bindSwitch(R.id.switch_nodisturb, "noDisturb", false);
        bindSwitch(R.id.switch_pconline, "notifyPcOnline", false);
    }

    private String getValue(String code, String defValue) {
        // settings may be null, in which case every lookup falls back to its default.
        HashMap<String, Local_setting> settings = app.getCurrentUser(false).settings;
        Local_setting setting = settings == null ? null : settings.get(code);
        // An empty stored value counts as unset, so the default is used.
        return setting == null || TextUtils.isEmpty(setting.getValue()) ? defValue : setting.getValue();
    }

    private void bindSwitch(int id, final String code, boolean defValue) {
        Switch sw = (Switch) findViewById(id);
        // The state is set before the listener is attached, so showing the stored value saves
        // nothing; parseBoolean reads anything but "true", in any case, as off.
        sw.setChecked(Boolean.parseBoolean(getValue(code, String.valueOf(defValue))));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.saveLocalSetting(code, String.valueOf(isChecked));
                if (code.equals("noDisturb") && isChecked) {// 免打扰时段随开关一起保存
                    app.saveLocalSetting("noDisturbStart", tvStart.getText().toString());
                    app.saveLocalSetting("noDisturbEnd", tvEnd.getText().toString());
                }
            }
        });
    }

    public void onTimeClick(View v) {
        final boolean isStart = v.getId() == R.id.line_nodisturb_start;
        final TextView tv = isStart ? tvStart : tvEnd;
        // Relies on the label holding "HH:mm"; the two parts become the picker's starting hour and
        // minute.
        String[] time = tv.getText().toString().split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Locale.US keeps ASCII digits, and the padding turns 7 and 5 into "07:05".
                String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                tv.setText(value);
                // The time is saved at once, whether or not the noDisturb switch is on.
                app.saveLocalSetting(isStart ? "noDisturbStart" : "noDisturbEnd", value);
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
