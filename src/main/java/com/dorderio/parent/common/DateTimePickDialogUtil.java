/*
 * Shows a dialog with a date picker and a 24-hour time picker, keeps the chosen value in dateTime
 * as "yyyy-MM-dd HH:mm", and delivers it to a TextView or a page script when either button is
 * pressed. Both dateTimePicKDialog overloads pass their own click listener to show, which seeds
 * the pickers and registers this object so update keeps dateTime and the title in step with each
 * change. The task from getTime runs after delivery, so getTime must come before the button press.
 */
package com.dorderio.parent.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorderio.parent.R;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框，结果格式 "yyyy-MM-dd HH:mm"。
 * "设置" 把所选时间填入文本框（或交给页面回调），"清空" 填入空串；随后执行 getTime 登记的任务。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Activity activity;
    private String initDateTime;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AlertDialog ad;
    /**
     * Null until getTime is called; a later call replaces it.
     */
    private Runnable onPicked;
    /** 所选时间，清空后为空串 */
    public String dateTime;

    /**
     * @param initDateTime 初始时间 "yyyy-MM-dd HH:mm"，为空或无法解析时为当前时间
     */
    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    /**
     * 登记选定（或清空）后要执行的任务
     */
    public void getTime(Runnable onPicked) {
        this.onPicked = onPicked;
    }

    /**
     * 弹出对话框，结果填入文本框
     */
    public void dateTimePicKDialog(final TextView inputDate) {
        show(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button is "清空", so clearing swaps in the empty string, and dateTime
                // stays empty until the next show or picker change.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dateTime = "";
                }
                inputDate.setText(dateTime);
                if (onPicked != null) {
                    onPicked.run();
                }
            }
        });
    }

    /**
     * 弹出对话框，结果以 callback('yyyy-MM-dd HH:mm') 交给页面，清空时为 callback('')
     */
    public void dateTimePicKDialog(final WebView webView, final String callback) {
        show(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dateTime = "";
                }
                // The value goes inside single quotes; the pattern's output holds only digits,
                // '-', ' ' and ':', and a clear gives f(''), so no quote can end the string early.
                WebHelper.CallJs(webView, callback + "('" + dateTime + "')");
                if (onPicked != null) {
                    onPicked.run();
                }
            }
        });
    }

    private void show(DialogInterface.OnClickListener listener) {
        Calendar calendar = Calendar.getInstance();
        // Null or empty initDateTime skips parsing and keeps the current time; text not matching
        // the pattern throws and is caught below with the same result.
        if (!TextUtils.isEmpty(initDateTime)) {
            try {
                calendar.setTime(format.parse(initDateTime));
            } catch (Exception ex) {
                Utility.DebugError(ex); // 无法解析时用当前时间
            }
        }
        View view = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
        datePicker = (DatePicker) view.findViewById(R.id.datepicker);
        timePicker = (TimePicker) view.findViewById(R.id.timepicker);
        // Calendar.MONTH is zero-based, as DatePicker.init expects; passing this routes every
        // later date change to update.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setIs24HourView(true);
        // Hour and minute are set before the listener is registered on the next line, so these
        // calls never reach update.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
        // Seeds dateTime so pressing "设置" without touching the pickers delivers the initial value;
        // seconds are dropped by the pattern.
        dateTime = format.format(calendar.getTime());

        // One listener serves both buttons and tells them apart by which; ad is kept so update can
        // retitle the open dialog.
        ad = new AlertDialog.Builder(activity)
                .setTitle(dateTime)
                .setView(view)
                .setPositiveButton("设置", listener)
                .setNegativeButton("清空", listener)
                .show();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        update();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        update();
    }

    /**
     * Rebuilds the value from both pickers rather than from the callback arguments, so a date
     * change keeps the chosen time and a time change keeps the chosen date.
     */
    private void update() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        dateTime = format.format(calendar.getTime());
        if (ad != null) {
            ad.setTitle(dateTime);
        }
    }
}
