/*
 * Serves as the common parent of the app's screens. On creation it makes the status bar
 * translucent, adds the activity to the application's activity list and tints the status bar. On
 * start it recolours the title bar and the ordinary buttons from the current user's colour
 * settings. For the seven activity classes listed in onCreate, it also watches headset, Bluetooth
 * and screen-off events and reports each one through changeAudioModel with a string key. That
 * method is empty here, so the subclass decides what happens. A touch outside a focused EditText
 * hides the soft keyboard, and onDestroy undoes the registrations made in onCreate.
 */
package com.dorderio.parent.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.ui.chat.ShowImageActivity;
import com.dorderio.parent.ui.qiaoma.QmConnetActivity;
import com.dorderio.parent.ui.renxin.RenXinDetailActivity;
import com.dorderio.parent.ui.renxin.RenXinTemplateDetailActivity;
import com.dorderio.parent.ui.schedule.ScheduleActivity;
import com.dorderio.parent.ui.schedule.SchedulePlanActivity;
import com.dorderio.parent.ui.task.TaskDetailActivity;
import com.dorderio.parent.ui.webrtc.ConverseActivity;
import com.dorderio.parent.ui.webrtc.ConverseGroupActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.ScreenListenerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.video.VideoActivity;
import com.dorderio.parent.video.VideoPlayActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    /**
     * This field and screenHelper are created only for the audio-aware activities and stay null
     * otherwise; onDestroy relies on that to skip unregistering.
     */
    private Receiver receiver = null;
    /**
     * True only for the activity classes listed in onCreate; it gates the background audio switch
     * in onStop.
     */
    private boolean isHaveAudio;
    private ScreenListenerHelper screenHelper;

    /**
     * Set in onStop when the app is reported as backgrounded and cleared in onResume; in this
     * class it only drives logging.
     */
    private boolean isBackground;
    /**
     * Assigned in onCreate, and onStart, onDestroy and subclasses use it, so it is null until
     * super.onCreate has run.
     */
    public MeansApplication app;
    public HashMap<Integer, String> resultProcessor = new HashMap<>();


    /**
     * Resets the configuration to defaults on every call, so system settings such as font scale do
     * not change this app's sizes. The shared Resources object is updated in place before it is
     * returned.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window flags are set right after super.onCreate, before any content view a subclass
        // sets.
        setstatus();

        app = Utility.GetApplication(BaseActivity.this);
        // The application keeps a list of live activities, and onDestroy removes this one again.
        app.activities.add(BaseActivity.this);
        // Only these classes get audio-route monitoring. The current Bluetooth state is checked
        // once here, and later changes arrive through the receiver and the screen listener.
        if (this instanceof ScheduleActivity || this instanceof SchedulePlanActivity || this instanceof RenXinDetailActivity || this instanceof RenXinTemplateDetailActivity || this instanceof TaskDetailActivity || this instanceof ConverseActivity || this instanceof ConverseGroupActivity) {
            isHaveAudio = true;
            getConnectBt();
            initReceiver();
        /*监听锁屏与解锁操作*/
            initScreen();
        }
        // These screens keep their own status bar. The rest tint it with the user's title colour,
        // or use the default when there is no user or the colour is empty.
        if (!(this instanceof TaskmsgActivity) && !(this instanceof ShowImageActivity) && !(this instanceof LoginActivity) && !(this instanceof VideoActivity) && !(this instanceof VideoPlayActivity) && !(this instanceof ConverseActivity) && !(this instanceof ConverseGroupActivity) && !(this instanceof QmConnetActivity)) {

            //根据用户设置的底色变化
            Local_user localUser = app.getCurrentUser(false);
            if (localUser != null && !TextUtils.isEmpty(localUser.getClient_view_title_bgcolor())) {
                UIHelper.showStatusBar(BaseActivity.this, localUser.getClient_view_title_bgcolor());
            } else {
                UIHelper.showStatusBar(BaseActivity.this);
            }

        }


    }

    protected void onStart() {
        super.onStart();
        //改变控制条的背景色、按钮颜色
        try {
            if (app.getCurrentUser(false) != null) {
                if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_view_title_bgcolor())) {

                    // Three title bar ids are tried in turn, and the first one present in the
                    // layout gets the colour.
                    View tb = findViewById(R.id.rl_titlebar);
                    if (tb == null)
                        tb = findViewById(R.id.toolbar_main);
                    if (tb == null)
                        tb = findViewById(R.id.layout_toolbar);
                    if (tb != null) {
                        // The found view must be a RelativeLayout. A failed cast or an unparseable
                        // colour string throws, is logged by the catch below, and skips the rest
                        // of the recolouring.
                        RelativeLayout bg_toolbar = (RelativeLayout) tb;
                        bg_toolbar.setBackgroundColor(Color.parseColor(app.getCurrentUser(false).getClient_view_title_bgcolor()));
                    }
                    if (this instanceof TaskmsgActivity) {
                        View fb = findViewById(R.id.rg_tab);
                        if (fb != null) {
                            RadioGroup rg = (RadioGroup) fb;
                            // SRC mode replaces the tab bar background's pixels with the plain
                            // colour.
                            rg.getBackground().setColorFilter(Color.parseColor(app.getCurrentUser(false).getClient_view_title_bgcolor()), PorterDuff.Mode.SRC);
                        }
                    }

                }
                if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_button_bgcolor())) {
                    ViewGroup viewGroup = findViewById(android.R.id.content);
                    // Walks the whole tree under the activity's root content view.
                    changeButtonColor(viewGroup, Color.parseColor(app.getCurrentUser(false).getClient_button_bgcolor()));
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Recursively tints the backgrounds of buttons under viewGroup in SRC mode. It skips
     * ToggleButtons, the emoticon keyboard bar and the three title bar containers, so those keep
     * their own colours. Buttons without a background are left alone.
     */
    private void changeButtonColor(ViewGroup viewGroup, int color) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            // Checked before Button because ToggleButton is itself a Button subclass and would
            // otherwise be tinted.
            if (view instanceof ToggleButton) {
                //ToggleButton保持原有颜色
            } else {
                if (view instanceof Button) {
                    Button btn = (Button) view;
                    if (btn.getBackground() != null)
                        btn.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                } else if (view instanceof ViewGroup) {
                    if (view instanceof XhsEmoticonsKeyBoardBar) {

                    } else {
                        if (view.getId() != R.id.rl_titlebar && view.getId() != R.id.toolbar_main && view.getId() != R.id.layout_toolbar)
                            changeButtonColor((ViewGroup) view, color);
                    }

                }
            }
        }
    }

    protected void onStop() {
        super.onStop();

        // Only audio-aware screens react, and only when ApplicationHelper reports the app as
        // backgrounded; the subclass then gets the key "Background".
        if (isHaveAudio == true) {
            if (ApplicationHelper.isBackground(BaseActivity.this)) {
                Utility.DebugMsg("当前应用处于后台运行中");
                isBackground = true;
                changeAudioModel("Background", true);
            }
        }

    }

    protected void onResume() {
        super.onResume();
        // Only clears the flag and logs; no audio change is reported when the app returns to the
        // foreground.
        if (isBackground) {
            Utility.DebugMsg("应用回到前台运行");
            isBackground = false;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        //注销广播
        if (receiver != null) {
            // Pairs with initReceiver, which only audio-aware screens call.
            unregisterReceiver(receiver);
        }
        //注销屏幕监听
        if (screenHelper != null) {
            screenHelper.unregisterListener();
        }
        app.activities.remove(this);
    }

    //用于点击空白处关闭弹出面板
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected. A press outside the focused EditText hides the keyboard,
        // and the event is still passed to super so the touched view handles it normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            boolean isClickEdit = isClickEt(v, ev);
            if (isClickEdit) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return super.dispatchTouchEvent(ev);
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        try {
            // Other actions go straight to the window and, if no view consumed them, to
            // onTouchEvent. An exception from the view tree is printed, and the event then falls
            // through to onTouchEvent.
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onTouchEvent(ev);
    }

    /**
     * 判断焦点输入框之外的区域是否被点击
     */
    public boolean isClickEt(View v, MotionEvent ev) {
        // Stays false when nothing has focus or the focused view is not an EditText, so the
        // keyboard is left alone.
        boolean isClickEdit = false;
        if (v != null) {
            if (v instanceof EditText) {
                // Bounds come from the view's position in the window plus its size, and points on
                // an edge count as outside. Example: left 100, top 200, width 300 and height 50
                // give right 400 and bottom 250. A touch at (50, 220) then returns true, and one
                // at (150, 220) returns false.
                int[] l = {0, 0};
                v.getLocationInWindow(l);
                int left = l[0],
                        top = l[1],
                        bottom = top + v.getHeight(),
                        right = left + v.getWidth();
                isClickEdit = !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
            }
        }
        return isClickEdit;
    }


    public void setstatus() {
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so older devices keep an opaque status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            //透明状态栏
            setTranslucentStatus(true);
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        android.view.WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Reading, changing and writing back the window flags touches only this bit, and
            // setAttributes applies the change.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * These are empty hooks, so calling them on a screen that does not override them has no
     * effect.
     */
    public void changeTitle(String title) {

    }

    public void showErrorBar(String msg) {

    }

    public void hideErrorBar() {

    }

    public void createMoreMenu(List<Map<String, Object>> items) {

    }

    public void onBackKey() {

    }

    /**
     * Maps audio-route broadcasts onto changeAudioModel keys. A plugged wired headset or a new
     * Bluetooth link reports true; becoming noisy or a lost Bluetooth link reports false.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // ACTION_HEADSET_PLUG is a sticky broadcast, so an already plugged headset is
                // reported right after registration. A state of 0 is left to the
                // ACTION_AUDIO_BECOMING_NOISY branch.
                int state = intent.getIntExtra("state", 0);
                if (state != 0) {
                    Utility.DebugMsg("耳机已插入");
                    changeAudioModel("InsertEar", true);
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {//拔出耳机
                Utility.DebugMsg("耳机已拔出,暂停播放");
                changeAudioModel("InsertEar", false);
            } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                Utility.DebugMsg("蓝牙已连接");
                changeAudioModel("BloothEar", true);
            } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                Utility.DebugMsg("蓝牙连接已断开");
                changeAudioModel("BloothEar", false);
            }
        }
    }

    /**
     * Receives every audio-route event from this class with the keys "InsertEar", "BloothEar",
     * "Background" and "Screen". The body is empty, so only an override acts on them.
     */
    public void changeAudioModel(String key, boolean flag) {
    }

    /**
     * 初始化广播接收者，无需在manifest中注册
     */
    private void initReceiver() {

        // Registered at runtime through BroadcastHelper rather than the manifest, and unregistered
        // in onDestroy.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        BroadcastHelper.registerAppReceiver(this, receiver, filter);

    }

    /**
     * Checks once, at creation, whether a Bluetooth audio device is already connected, since the
     * ACL broadcasts report only later link changes.
     */
    private void getConnectBt() {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, or Bluetooth switched off, means there is nothing to report.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Utility.DebugMsg("蓝牙没开启");
            return;
        }
        // Profiles are tried in the order A2DP, HEADSET, HEALTH, and only the first connected one
        // is queried.
        int a2dp_status = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset_status = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health_status = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        int gatt_status = -1;
        if (a2dp_status == BluetoothProfile.STATE_CONNECTED) {
            // Despite the variable's name, it holds the id of the first connected profile, not a
            // GATT state. It is then passed to getProfileProxy.
            gatt_status = BluetoothProfile.A2DP;
        } else if (headset_status == BluetoothProfile.STATE_CONNECTED) {
            gatt_status = BluetoothProfile.HEADSET;
        } else if (health_status == BluetoothProfile.STATE_CONNECTED) {
            gatt_status = BluetoothProfile.HEALTH;
        }

        // A value of -1 means none of the three profiles is connected, so nothing is reported.
        if (gatt_status == -1) {

        } else {
            // getProfileProxy answers asynchronously, so changeAudioModel may run after onCreate
            // has returned.
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        // Reports once per connected device, so two devices produce two identical
                        // calls.
                        for (BluetoothDevice device : mDevices) {
                            Utility.DebugMsg("蓝牙设备已连接");
                            changeAudioModel("BloothEar", true);
                        }
                    } else {
                        Utility.DebugMsg("蓝牙设备未连接");
                    }
                }
            }, gatt_status);
        }

    }

    private void initScreen() {
        screenHelper = new ScreenListenerHelper(this);

        // Only screen-off changes the audio model; screen-on is ignored and unlock is only logged.
        screenHelper.begin(new ScreenListenerHelper.ScreenStateListener() {//实现关于屏幕的三个方法
            @Override
            public void onScreenOn() {
                //打开屏幕
            }

            @Override
            public void onScreenOff() {
                Utility.DebugMsg("锁屏");
                changeAudioModel("Screen", true);
            }

            @Override
            public void onUserPresent() {
                Utility.DebugMsg("解锁");
                //解锁
            }
        });
    }


}
