/*
 * Runs the app's start-up splash and then its tabbed main screen, and routes incoming push data
 * into the local message database. onCreate registers LoginReceiver first and then calls splash,
 * which checks the database, loads the stored user and shows a launch image. It then either starts
 * an auto-login, whose result arrives through LoginReceiver, or waits out a minimum display time;
 * both paths end in jump. jump either hands over to LoginActivity or builds the tabs, the side
 * pane and Receiver. Receiver spreads app-wide broadcasts to the tab fragments and passes raw push
 * messages to processPushMsg, which decodes chat, app and file messages, stores them with greenDAO
 * and announces each change with a new local broadcast.
 */
package com.dorderio.parent.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_read;
import com.dorderio.parent.db.Msg_readDao;
import com.dorderio.parent.im.messages.AppMsg;
import com.dorderio.parent.im.messages.AppMsgCustom;
import com.dorderio.parent.im.messages.ChatMsg;
import com.dorderio.parent.im.messages.FileMsg;
import com.dorderio.parent.im.messages.LoginRetMsg;
import com.dorderio.parent.ui.chat.EmoticonsUtils;
import com.dorderio.parent.ui.contact.ContactsNewTabFragment;
import com.dorderio.parent.ui.mail.MailTabFragment;
import com.dorderio.parent.ui.message.MessageTabFragment;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.more.MoreTabFragment;
import com.dorderio.parent.ui.netdisc.MyShareActivity;
import com.dorderio.parent.ui.netdisc.NetDiskNewTabFragment;
import com.dorderio.parent.ui.notice.NoticeListActivity;
import com.dorderio.parent.ui.renxin.RenXinDetailActivity;
import com.dorderio.parent.ui.renxin.RenXinTemplateDetailActivity;
import com.dorderio.parent.ui.renxin.RenxinNewTabFragment;
import com.dorderio.parent.ui.task.TaskListActivity;
import com.dorderio.parent.ui.webrtc.AndroidWebRtcClient;
import com.dorderio.parent.ui.webrtc.CallBean;
import com.dorderio.parent.ui.webrtc.DataBean;
import com.dorderio.parent.ui.webrtc.WebRtcBean;
import com.dorderio.parent.ui.widget.PagerEnabledSlidingPaneLayout;
import com.dorderio.parent.ui.workcircle.WorkcircleTabFragment;
import com.dorderio.parent.util.AppHelper;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photoselector.util.CommonUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Starts as a splash screen and, once the user is known to be logged in, becomes the main screen
 * with its bottom tabs. The field app, used throughout, is inherited from BaseActivity; its
 * current user record decides which tabs are shown and whose push messages are accepted.
 */
public class TaskmsgActivity extends BaseActivity {

    /**
     * With a value of 2000, a splash that has already shown for 500 ms sleeps another 1500 ms
     * before jump runs, while one that took 2500 ms goes straight on.
     */
    private static final int SHOW_TIME_MIN = 2000; // 闪屏显示的最短时间
    /**
     * Set by splash only when a stored user exists and stays 0 otherwise; LoginReceiver skips its
     * wait when it still sees 0.
     */
    private long startTime;

    /**
     * Filled with the display size in onCreate, before jump can reach initSlide, which reads the
     * height from it.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Set to one tenth of the display height in initSlide, for example 192 px on a screen 1920 px
     * tall.
     */
    private int maxMargin = 0;

    /**
     * Signalling socket for the latest incoming-call check; each new call replaces it, and its own
     * onMessage closes it after the first reply.
     */
    private WebSocketClient client;
    private RelativeLayout layoutMain;
    private RelativeLayout toolbar_main;

    /**
     * The order matters: the metrics and layout come first, handler is created before any code can
     * post to it, and LoginReceiver is registered before splash can start a login whose result is
     * broadcast back.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // ADJUST_PAN makes the window pan, rather than resize, when the soft keyboard opens over
        // an input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_taskmsg);
        EmoticonsUtils.initEmoticonsDB(getApplicationContext()); //初始化表情
        slidingPaneLayout = (PagerEnabledSlidingPaneLayout) findViewById(R.id.slidingpanellayout);
        slidingPaneLayout.setProhibitSideslip(true);
        toolbar_main = (RelativeLayout)findViewById(R.id.toolbar_main);
        toolbar_main.setVisibility(View.GONE);
        layoutMain = (RelativeLayout) findViewById(R.id.layout_main);
        // Because onTouch returns true, this layout handles every event that reaches it, including
        // the first ACTION_DOWN, so the gesture is not passed on to views beneath it.
        layoutMain.setOnTouchListener(new View.OnTouchListener() {
            @Override  //防止穿透
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Created on the main thread, so every Runnable posted to it, such as the delayed jump
        // from the splash thread, runs on the UI thread.
        handler = new Handler();

        // Registered here rather than in jump because splash may call app.login straight away, and
        // the loginRet or loginError broadcast must find a listener.
        initLoginReceiver();

        /**
         * 处理内存中Fragment的重复问题,当Activity被系统杀死时，
         * 再次回到前台，这里会重新加载所有之前的Fragment到Activity中
         */
        if (savedInstanceState != null) {
            // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once; this
            // runs only when the activity is being recreated from saved state.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // splash decides, on its own or through LoginReceiver, when jump runs; nothing after this
        // line in onCreate depends on its result.
        splash();
    }

    /**
     * Three outcomes: a failed database upgrade ends the app, no stored user goes straight to
     * jump, and a stored user leads either to an auto-login or to a timed wait before jump.
     */
    private void splash() {
        // When the upgrade reports false, the only way out is the alert's button, which calls
        // app.quit; no receiver beyond LoginReceiver is registered on this path.
        if (!DBHelper.updateDataBase(this)) {
            ApplicationHelper.Alert(this, "当前版本过低，请卸载后重新安装新版本", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.quit();
                }
            });
        } else {
            Local_user curLocalUser = null;
            // Any exception while loading the user is logged and treated like having no stored
            // user, so jump runs at once and chooses the screen from app.isNeedLogin().
            try {
                curLocalUser = app.getCurrentUser(true);
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }

            if (curLocalUser == null) {
                jump();
            } else {
                String launchImage = curLocalUser.getLaunch_image();
                // An empty or null launch image keeps the built-in splash drawable as the window
                // background.
                if (TextUtils.isEmpty(launchImage)) {
                    this.getWindow().setBackgroundDrawableResource(R.drawable.img_splash);
                } else {
                    // The splash image is decoded without an in-memory cache but is kept on disk,
                    // so a later start can reuse the downloaded file.
                    final DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.ALPHA_8).cacheInMemory(false)
                            .cacheOnDisk(true).imageScaleType(ImageScaleType.NONE_SAFE).build();
                    ImageLoader imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_splash);
                    String bmPath = curLocalUser.getLaunch_image();
                    // Only one leading slash is removed before the server URL is prefixed; for a
                    // server URL ending in a slash, "/img/a.png" becomes that URL followed by
                    // "img/a.png".
                    if (bmPath.startsWith("/")) {
                        bmPath = bmPath.substring(1);
                    }
                    bmPath = app.getServerUrl() + bmPath;
                    // Loading is asynchronous; only onLoadingComplete acts, so a failed or
                    // cancelled load leaves the window background as it already was.
                    imageLoader.loadImage(bmPath, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Runs whenever the image arrives, which may be after jump has already
                            // replaced the splash with the main screen.
                            getWindow().setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
                // Transfer and play states left over from a previous run are repaired before any
                // login or new message can change them.
                MessageHelper.repairMsgTransferStatus(this);
                MessageHelper.repairMsgPlayStatus(this);
                // Recorded here so both the timer thread below and LoginReceiver measure the
                // splash time from the same moment.
                startTime = System.currentTimeMillis();
                // Auto-login happens only when the app reports that a login is needed and the
                // stored user has autologin equal to 1; otherwise the stored session is used as it
                // is.
                if (app.isNeedLogin() && curLocalUser.getAutologin().intValue() == 1) {
                    // Clearing logined makes LoginReceiver treat the next login result as this
                    // start-up login, so that it, not this method, calls jump.
                    logined = false; //等待登录结果广播
                    app.login(curLocalUser.getOrg_code(), curLocalUser.getLoginname(), curLocalUser.getMobile(),
                            curLocalUser.getPassword(), curLocalUser.getLoginmode(), 1);
                } else {
                    // A background thread does the waiting so the UI thread is not blocked; for
                    // example, after 300 ms of set-up it sleeps 1700 ms.
                    new Thread(new Runnable() {
                        public void run() {
                            long loadingTime = System.currentTimeMillis() - startTime;
                            if (loadingTime < SHOW_TIME_MIN) {
                                try {
                                    Thread.sleep(SHOW_TIME_MIN - loadingTime);
                                } catch (InterruptedException e) {
                                    Utility.DebugError(e);
                                }
                            }
                            // jump touches views and the window, so it is posted back to the UI
                            // thread through handler rather than called from this thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    jump();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Reached from splash, the timer thread or LoginReceiver; it must run on the UI thread because
     * it changes window flags and starts activities.
     */
    private void jump() {
        UIHelper.showStatusBar(this);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Masking out FLAG_FULLSCREEN and then clearing FLAG_LAYOUT_NO_LIMITS takes the window out
        // of full-screen mode and keeps its layout inside the system bar insets.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Still needing a login here means there was no usable stored user or auto-login did not
        // succeed, so the login screen replaces this activity.
        if (app.isNeedLogin()) { //自动登陆失败
            Intent intent = new Intent();
            Intent curIntent = getIntent();
            // The "args" extra is copied so that a notification payload that opened this activity
            // still reaches the login screen.
            if (curIntent.hasExtra("args")) {
                intent.putExtra("args", curIntent.getStringExtra("args"));
            }
            intent.setClass(this, com.dorderio.parent.ui.LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // A non-empty title colour from the user record tints the status bar; otherwise the
            // default style is used.
            if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_view_title_bgcolor())) {
                UIHelper.showStatusBar(this, app.getCurrentUser(false).getClient_view_title_bgcolor());
            } else {
                UIHelper.showStatusBar(this);
            }

            // The stored value is split on "&": "a&b" sets QIAOMA_TOKEN to "a" and SSID to "b",
            // "a" alone sets only the token, and any parts after the second are ignored.
            String qiniuKeyString = ShareUtil.getString(this, "QIAOMA_KEY");
            if (!TextUtils.isEmpty(qiniuKeyString)) {
                String[] qiniuKeyValues = qiniuKeyString.split("&");
                app.QIAOMA_TOKEN = qiniuKeyValues[0];
                if (qiniuKeyValues.length > 1) {
                    app.SSID = qiniuKeyValues[1];
                }
            }

            // The tabs and side pane are built before processExtraData runs, so a notification
            // that opens another activity leaves a complete main screen behind it.
            slidingPaneLayout.setVisibility(View.VISIBLE);
            initMain();
            initSlide();
            // Publishing this instance lets other parts of the app reach the main screen; this
            // happens only on the logged-in path.
            app.mainActivity = this;
            // A malformed notification payload is printed and ignored rather than stopping
            // start-up.
            try {
                processExtraData(getIntent());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Registered last because its handlers call into the tab fragments that initMain has
            // just created.
            initReceiver();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * The six tab buttons, in the same order as the fragments list and, by the way defaultTabIndex
     * is used, as the radio group's children.
     */
    private RadioButton rb_message, rb_renxin, rb_netdisk, rb_mail, rb_contacts, rb_more;
    private FragmentTabAdapter tabAdapter;
    private RadioGroup radioGroupTab;
    /**
     * Anchor views placed over the tabs; the badges hang on bt, bt1, bt3 and bt6, and each is
     * hidden together with its tab.
     */
    View bt, bt1, bt2, bt3, bt4, bt5,bt6;
    public TextView badgePoint;
    private PagerEnabledSlidingPaneLayout slidingPaneLayout;
    private LeftFragment leftFragment;
    private TextView titleTextView;

    private MessageTabFragment messageTabFragment;
    private RenxinNewTabFragment renxinTabFragment;
    private NetDiskNewTabFragment netdiskTabFragment;
    private MailTabFragment mailTabFragment;
    private WorkcircleTabFragment workcircleTabFragment;
    private ContactsNewTabFragment contactsTabFragment;
    private MoreTabFragment moreTabFragment;

    /**
     * A badge set to null marks a hidden tab, so code that updates a badge must check for null
     * first.
     */
    public BadgeView badgeMsg=null;
    public BadgeView badgeRenxin=null;
    public BadgeView badgeMail=null;
    public BadgeView badgeWorkcircle=null;
    public BadgeView badgeMore=null;

    /**
     * Order fixes the tab index: 0 message, 1 renxin, 2 netdisk, 3 mail, 4 contacts, 5 more,
     * matching the radio buttons.
     */
    private List<BaseTabFragment> fragments = new ArrayList<BaseTabFragment>();

    /**
     * Creates the six tab fragments, wires the radio group to them, adds the badges and hides the
     * tabs that the user record turns off.
     */
    private void initMain() {
        titleTextView = (TextView) findViewById(R.id.txt_title);
        badgePoint = (TextView) findViewById(R.id.point);
        // An empty list is the guard that lets this body run only once, even though jump can be
        // reached from more than one path.
        if (fragments.size() == 0) {
            messageTabFragment = MessageTabFragment.newInstance(this);
            renxinTabFragment = RenxinNewTabFragment.newInstance(this);
            netdiskTabFragment = NetDiskNewTabFragment.newInstance(this);
            mailTabFragment = MailTabFragment.newInstance(this);
            // A newly created fragment is expected not to be added yet; the checks keep an
            // attached fragment from being listed and added a second time.
            if (!messageTabFragment.isAdded()) {
                fragments.add(messageTabFragment);
            }
            if (!renxinTabFragment.isAdded()) {
                fragments.add(renxinTabFragment);
            }
            if (!netdiskTabFragment.isAdded()) {
                fragments.add(netdiskTabFragment);
            }
            if (!mailTabFragment.isAdded()) {
                fragments.add(mailTabFragment);
            }

            contactsTabFragment = ContactsNewTabFragment.newInstance(this);
            moreTabFragment = MoreTabFragment.newInstance(this);

            if (!contactsTabFragment.isAdded()) {
                fragments.add(contactsTabFragment);
            }
            if (!moreTabFragment.isAdded()) {
                fragments.add(moreTabFragment);
            }


            radioGroupTab = (RadioGroup) super.findViewById(R.id.rg_tab);
            rb_message = (RadioButton) super.findViewById(R.id.main_tab_message);
            rb_renxin = (RadioButton) super.findViewById(R.id.main_tab_renxin);
            rb_netdisk = (RadioButton) super.findViewById(R.id.main_tab_netdisk);
            rb_mail = (RadioButton) super.findViewById(R.id.main_tab_mail);
            rb_contacts = (RadioButton) super.findViewById(R.id.main_tab_contacts);
            rb_more = (RadioButton) super.findViewById(R.id.main_tab_more);
            bt = findViewById(R.id.bt);
            bt1 = findViewById(R.id.bt1);
            bt2 = findViewById(R.id.bt2);
            bt3 = findViewById(R.id.bt3);
            bt4 = findViewById(R.id.bt4);
            bt5 = findViewById(R.id.bt5);
            bt6 = findViewById(R.id.bt6);

            // A non-empty app-centre title from the user record replaces the label of the last
            // tab.
            String moreTitle = app.getCurrentUser(false).getApp_center_title();
            if(!(TextUtils.isEmpty(moreTitle))){
                rb_more.setText(moreTitle);
            }


            // Each button's top drawable is scaled to four sevenths of its size; for example, a 70
            // by 70 icon gets bounds of 40 by 40 (280 / 7 in whole numbers).
            RadioButton[] rbs = new RadioButton[]{rb_message, rb_renxin, rb_netdisk,rb_mail, rb_contacts, rb_more};
            for (RadioButton rb : rbs) {
                Drawable[] drs = rb.getCompoundDrawables();
                Rect r = new Rect(0, 0, drs[1].getMinimumWidth() * 4 / 7, drs[1].getMinimumHeight() * 4 / 7);
                drs[1].setBounds(r);
                // Only the top slot is set again, so any left, right or bottom drawable on these
                // buttons is removed.
                rb.setCompoundDrawables(null, drs[1], null, null);
            }


            // Horizontal margin is half the anchor width minus half the icon width; an anchor 180
            // px wide with a 60 px icon gives 90 - 30 = 60, and the vertical margin is 8.
            Drawable drawableMessate = rb_message.getCompoundDrawables()[1];
            badgeMsg = new BadgeView(this, bt);
            badgeMsg.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeMsg.setBadgeMargin(bt.getWidth()/2 - drawableMessate.getIntrinsicWidth()/2, 8);

            Drawable drawableRenxin = rb_renxin.getCompoundDrawables()[1];
            badgeRenxin = new BadgeView(this, bt1);
            badgeRenxin.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeRenxin.setBadgeMargin(bt1.getWidth()/2 - drawableRenxin.getIntrinsicWidth()/2, 8);

            Drawable drawableMail = rb_mail.getCompoundDrawables()[1];
            badgeMail = new BadgeView(this, bt3);
            badgeMail.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeMail.setBadgeMargin(bt3.getWidth()/2 - drawableMail.getIntrinsicWidth()/2, 8);


            Drawable drawableMore = rb_more.getCompoundDrawables()[1];
            badgeMore = new BadgeView(this, bt6);
            badgeMore.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeMore.setBadgeMargin(bt6.getWidth()/2 - drawableMore.getIntrinsicWidth()/2, 8);

            // The adapter shows the fragment for the checked radio button inside R.id.content; no
            // tab is checked until the default is chosen below.
            tabAdapter = new FragmentTabAdapter(this, fragments, R.id.content, radioGroupTab);
            // Every tab change after the first check calls onSelect on the fragment that has just
            // become current.
            tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
                @Override
                public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
                    tabAdapter.getCurrentFragment().onSelect();
                }
            });

            // Starts on the message tab and moves right past hidden tabs; each later check only
            // moves the index if the one before it did.
            int defaultTabIndex = 0;
            // App-centre-only mode selects tab 5, hides the whole tab bar and drops every badge
            // except badgeMore.
            if (app.getCurrentUser(false).getOnly_app_center().intValue() == 1) { //只显示应用中心
                defaultTabIndex = 5;
                radioGroupTab.setVisibility(View.GONE);

                badgeMsg = null;
                badgeRenxin = null;
                badgeWorkcircle = null;
                badgeMail = null;
            } else {

                // Disabling the message centre hides tab 0 and moves the default to 1; for
                // example, with tasks also disabled the default becomes 2.
                if (app.getCurrentUser(false).getDisable_msg_center() != null && app.getCurrentUser(false).getDisable_msg_center().intValue() == 1) { //禁用消息中心
                    rb_message.setVisibility(View.GONE);
                    bt.setVisibility(View.GONE);

                    badgeMsg = null;
                    defaultTabIndex = 1;
                }

                if (app.getCurrentUser(false).getDisable_taskmsg() != null && app.getCurrentUser(false).getDisable_taskmsg().intValue() == 1) { //禁用任务消息
                    rb_renxin.setVisibility(View.GONE);
                    bt1.setVisibility(View.GONE);
                    badgeRenxin = null;
                    if (defaultTabIndex == 1) {
                        defaultTabIndex = 2;
                    }
                }

                // A value of 1 in this field hides the netdisk tab and moves a default of 2 on to
                // 3.
                if (app.getCurrentUser(false).getAppcenter_netdisk() != null && app.getCurrentUser(false).getAppcenter_netdisk().intValue() == 1) { //禁用网盘
                    rb_netdisk.setVisibility(View.GONE);
                    bt2.setVisibility(View.GONE);
                    if (defaultTabIndex == 2) {
                        defaultTabIndex = 3;
                    }
                }

                // Unlike the other switches, the mail tab appears only when its field is exactly
                // 1; null or any other value hides it and moves a default of 3 on to 4.
                if (app.getCurrentUser(false).getBottom_mail() == null || app.getCurrentUser(false).getBottom_mail().intValue() != 1) { //禁用邮件
                    rb_mail.setVisibility(View.GONE);
                    bt3.setVisibility(View.GONE);
                    badgeMail = null;
                    if (defaultTabIndex == 3) {
                        defaultTabIndex = 4;
                    }
                }



                if (app.getCurrentUser(false).getDisable_address_book() != null && app.getCurrentUser(false).getDisable_address_book().intValue() == 1) { //禁用通讯录
                    rb_contacts.setVisibility(View.GONE);
                    bt4.setVisibility(View.GONE);
                    if (defaultTabIndex == 4) {
                        defaultTabIndex = 5;
                    }
                }

                // Hiding the app-centre tab leaves defaultTabIndex unchanged, so the default may
                // still point at an index from the steps above.
                if (app.getCurrentUser(false).getDisable_app_center() != null && app.getCurrentUser(false).getDisable_app_center().intValue() == 1) { //禁用应用中心
                    rb_more.setVisibility(View.GONE);
                    bt6.setVisibility(View.GONE);
                    badgeMore = null;
                }

                if ((app.getCurrentUser(false).getDisable_work_circle() != null && app.getCurrentUser(false).getDisable_work_circle().intValue() == 1) || TextUtils.isEmpty(app.getCurrentUser(false).getWork_circle_title())) {
                }
            }

            // getChildAt assumes the first six children of the group are the tab buttons in
            // fragment order; checking one makes the adapter show that fragment.
            RadioButton defaultRB = (RadioButton) radioGroupTab.getChildAt(defaultTabIndex);
            defaultRB.setChecked(true);
        }
    }

    /**
     * Puts LeftFragment into the side pane and keeps sliding up to date as the pane moves.
     */
    private void initSlide() {
        leftFragment = new LeftFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.slidingpane_menu, leftFragment);
        // commitAllowingStateLoss lets the transaction commit even if the activity's state has
        // already been saved, at the cost of it not being restored later.
        transaction.commitAllowingStateLoss();

        maxMargin = displayMetrics.heightPixels / 10;

        // sliding is true while the pane is being dragged and false once it rests fully open or
        // fully closed.
        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            public void onPanelSlide(View drawerView, float slideOffset) {
                sliding = true;
            }

            public void onPanelOpened(View panel) {
                sliding = false;
            }

            public void onPanelClosed(View panel) {
                sliding = false;
            }
        });
    }

    /**
     * Public so other screens and fragments can tell whether the side pane is mid-drag.
     */
    public boolean sliding;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            processExtraData(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when fromNotify is true: it clears the tapped notification and then opens a chat,
     * a task list, a notice list, a share list, a task detail or a web page, chosen by the
     * notification tag and the app code.
     */
    public void processExtraData(Intent intent) throws Exception {
        if (intent.hasExtra("fromNotify") && intent.getBooleanExtra("fromNotify", false)) {
            String notifyTag = intent.getStringExtra("notifyTag");
            int notifyId = intent.getIntExtra("notifyId", 0);
            // The notification is cancelled first, by tag and id, so it disappears even if
            // decoding the payload below fails.
            MessageHelper.cancelNotification(this, notifyTag, notifyId);

            String args = intent.getStringExtra("args");
            Utility.DebugMsg("fromNotify:" + args);
            // notifyTag must be non-null; a missing tag throws here, and the callers catch and
            // print the exception.
            if (notifyTag.startsWith(MessageHelper.NotificationTag_Chat_GROUPBASE)) {
                ChatMsg chatMsg = Utility.CreateGson().fromJson(args, ChatMsg.class);
                ApplicationHelper.openChat(this, chatMsg.getSenderId() + "",
                        chatMsg.getGroupType(), chatMsg.getGroupId() + "", chatMsg.getGroupName(), null, null);
            } else if (notifyTag.startsWith(MessageHelper.NotificationTag_APPBASE)) {
                //app_msg
                Gson gson = Utility.CreateGson();
                AppMsg appMsg;
                // A payload whose fields do not fit AppMsg makes Gson throw, and the fallback
                // reads it as AppMsgCustom instead and copies the fields it needs.
                try {
                    appMsg = gson.fromJson(args, AppMsg.class);
                } catch (Exception ex) {
                    AppMsgCustom cMsgApp = gson.fromJson(args, AppMsgCustom.class);
                    appMsg = new AppMsg();
                    appMsg.setReceiversId(cMsgApp.getReceiversId());
                    appMsg.setSendtime(cMsgApp.getSendtime());
                    // The custom form's content is a map; only its "content" entry, if present,
                    // becomes the plain content string.
                    if (cMsgApp.getContent().get("content") != null) {
                        appMsg.setContent(cMsgApp.getContent().get("content").toString());
                    }

                    appMsg.setMessage(cMsgApp.getMessage());
                    appMsg.setAppDataType(cMsgApp.getAppDataType());
                    appMsg.setAppCode(cMsgApp.getAppCode());
                    appMsg.setAppDataId(cMsgApp.getAppDataId());
                    appMsg.setId(cMsgApp.getId());
                    appMsg.setSenderId(cMsgApp.getSenderId());
                    appMsg.setType(cMsgApp.getType());
                }

                // appCode must be non-null here; each known code opens its own screen, and a code
                // that matches none of them and is not in app.appMap opens nothing.
                if (appMsg.getAppCode().equals("task")) {
                    CommonUtils.launchActivity(this, TaskListActivity.class);
                } else if (appMsg.getAppCode().equals("notice")) {
                    CommonUtils.launchActivity(this, NoticeListActivity.class);
                } else if (appMsg.getAppCode().equals("netdisk.share")) {
                    Intent i = new Intent(this, MyShareActivity.class);
                    // The share list title is the sender's name, looked up by id, followed by a
                    // fixed suffix.
                    i.putExtra("type", UserHelper.getUserNameById(appMsg.getSenderId(), this, "") + "的共享");
                    i.putExtra("create_uid", appMsg.getSenderId());
                    i.putExtra("curType", appMsg.getAppDataType());
                    i.putExtra("dataId", appMsg.getAppDataId());
                    startActivity(i);
                } else if (appMsg.getAppCode().equals("taskmsg")) {
                    String titleName = null;
                    boolean isTemplateId = false;
                    boolean deleteFlag = false;

                    String appDataType = appMsg.getAppDataType();
                    // These seven data types carry a JSON object under "content" holding "title"
                    // and, optionally, "templateId".
                    if (appDataType.equals("send") || appDataType.equals("reply")
                            || appDataType.equals("confirm") || appDataType.equals("remind")
                            || appDataType.equals("pause") || appDataType.equals("cancel")
                            || appDataType.equals("restore")) {
                        Gson gson2 = Utility.CreateGson();

                        // The raw args are parsed a second time as a map because the title and
                        // template id live inside the nested content object.
                        HashMap<String, Object> resMap = gson2.fromJson(args, app.mapTypeToken);
                        HashMap<String, Object> info = (HashMap<String, Object>) resMap.get("content");

                        titleName = info.get("title").toString();
                        // A templateId whose text parses to a positive int sends the user to the
                        // template detail screen; zero, a negative value or no id uses the
                        // ordinary detail screen.
                        if (info.containsKey("templateId") && info.get("templateId") != null) {
                            int templateId = Integer.parseInt(info.get("templateId").toString());
                            if (templateId > 0) {
                                isTemplateId = true;
                            }
                        }
                    } else if (appDataType.equals("delete")) {
                        // For a deleted task the content string is the title, and the detail
                        // screen gets a "delete" extra set to true.
                        deleteFlag = true;
                        titleName = appMsg.getContent();
                    } else {
                        titleName = appMsg.getContent();
                    }

                    Intent i;
                    if (isTemplateId) {
                        i = new Intent(this, RenXinTemplateDetailActivity.class);
                    } else {
                        i = new Intent(this, RenXinDetailActivity.class);
                    }

                    i.putExtra("msgId", appMsg.getAppDataId());
                    i.putExtra("title", titleName);
                    i.putExtra("notice", true);
                    if (deleteFlag) {
                        i.putExtra("delete", deleteFlag);
                    }
                    startActivity(i);
                } else if (app.appMap.containsKey(appMsg.getAppCode())) {
                    App theApp = app.appMap.get(appMsg.getAppCode());

                    String url = theApp.getUrl();
                    // The detail URL is used only for apps that do not group their messages and
                    // only when it is non-empty; otherwise the app's main URL is used.
                    if (!theApp.isMsgGroup() && !TextUtils.isEmpty(theApp.getDetailUrl())) {
                        url = theApp.getDetailUrl();
                    }
                    // Placeholders are filled or blanked: with data id 35 and no data type,
                    // "page?id={appDataId}&t={appDataType}" becomes "page?id=35&t=".
                    if (appMsg.getAppDataId() != 0) {
                        url = url.replace("{appDataId}", appMsg.getAppDataId() + "");
                    } else {
                        url = url.replace("{appDataId}", "");
                    }
                    if (!TextUtils.isEmpty(appMsg.getAppDataType())) {
                        url = url.replace("{appDataType}", appMsg.getAppDataType());
                    } else {
                        url = url.replace("{appDataType}", "");
                    }
                    Intent i = new Intent();
                    i.setClass(this, BlankActivity.class);
                    i.putExtra("fromNotify", true);
                    i.putExtra("appCode", appMsg.getAppCode());
                    i.putExtra("appDataId", appMsg.getAppDataId());
                    i.putExtra("appDataType", appMsg.getAppDataType());

                    i.putExtra("url", url);
                    i.putExtra("defaultBackText", "返回");
                    i.putExtra("defaultTitle", theApp.getApp_name());
                    i.putExtra("isRemote", true);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Back is always reported as handled so the system never finishes this activity on its own;
     * every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // An open side pane takes the back press first and is only closed.
                if (slidingPaneLayout.isOpen()) {
                    slidingPaneLayout.closePane();
                    break;
                }

                // Otherwise the current tab fragment decides what back does; with no adapter or no
                // current fragment the activity falls back to onBackKey.
                if (tabAdapter != null && tabAdapter.getCurrentFragment() != null)
                    tabAdapter.getCurrentFragment().onBackKey();
                else
                    onBackKey();
            }
            break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;

        }

        return result;
    }

    /**
     * Results are passed on to whichever fragment is visible, the side menu while the pane is open
     * or the current tab otherwise.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getCurrentFragment(false);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onlyMain forces the tab fragment even while the side pane is open; tabAdapter must already
     * exist, so this is for use after initMain.
     */
    public Fragment getCurrentFragment(boolean onlyMain) {
        return (onlyMain || !slidingPaneLayout.isOpen()) ? tabAdapter.getCurrentFragment() : leftFragment;
    }

    /**
     * Moving the task to the back keeps this activity alive instead of finishing it; with false,
     * this happens only when it is the root of its task.
     */
    public void onBackKey() {
        this.moveTaskToBack(false);
    }

    /**
     * The more button shows popMoreMenu, which exists only after createMoreMenu has been given two
     * or more entries.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_user) {
            slidingPaneLayout.openPane();
        }
        if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * One-shot flag: createMoreMenu reads it and clears it after using it to pick the add icon.
     */
    private String cuttentTabType;

    public void setCurrentTabType(String cuttentTabType) {
        this.cuttentTabType = cuttentTabType;
    }


    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    /**
     * Each entry is a map with "text", an optional "img" drawable id and an "onClick"
     * View.OnClickListener; the button is reset first and shown again only if there is at least
     * one entry.
     */
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);

        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        // The reset gives the button the dropdown click handler and the icon for the current tab,
        // and leaves it invisible until an entry is found.
        btnMore.setText("");
        int rightIconId = R.drawable.icon_more;
        // When the tab type equals the renxin tab label the add icon replaces the more icon, and
        // the type is cleared so the next call falls back to the more icon.
        if (!TextUtils.isEmpty(cuttentTabType) && cuttentTabType.equals("任信")) {
            rightIconId = R.drawable.icon_add;
            cuttentTabType = null;
        }
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightIconId, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {
            ;
        } else if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer imgId = (Integer) menu.get("img");
            if (imgId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable drawable = this.getResources().getDrawable(imgId);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            View.OnClickListener onclk = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onclk);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // Two or more entries go into a popup list while the button keeps the handler that
            // opens that popup.
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

            moreMenuList = dataList;
            // SimpleAdapter fills each row from the "img" and "text" keys of the entry maps.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The entry's own listener runs first, then the popup closes unless the
                    // activity is already finishing.
                    Map<String, Object> item = moreMenuList.get(position);
                    android.view.View.OnClickListener ocl = (android.view.View.OnClickListener) item.get("onClick");
                    ocl.onClick(view);
                    if (TaskmsgActivity.this != null && !TaskmsgActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            // Focusable, outside-touchable and given a background, the popup closes on an outside
            // tap or a back press.
            popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the error strip with the given text; any failure, such as the views being absent from
     * the current layout, is printed and ignored.
     */
    public void showErrorBar(String text) {
        try {
            TextView txtView = (TextView) findViewById(R.id.errorbar_text);
            txtView.setText(text);
            RelativeLayout errorbarLayout = (RelativeLayout) findViewById(R.id.errorbar);
            errorbarLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the text and removes the strip from layout; failures are printed and ignored, as in
     * showErrorBar.
     */
    public void hideErrorBar() {
        try {
            TextView txtView = (TextView) findViewById(R.id.errorbar_text);
            txtView.setText("");

            RelativeLayout errorbarLayout = (RelativeLayout) findViewById(R.id.errorbar);
            errorbarLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * titleTextView is found in initMain, so this must not be called before the main screen is
     * built.
     */
    public void changeTitle(String title) {
        titleTextView.setText(title);
    }

    private boolean isDiskBack = false;

    /**
     * true shows the back icon on the user button and false the user icon; the drawable is placed
     * in the button's right-hand compound slot.
     */
    public void changeLeftIcon(boolean flag) {
        isDiskBack = flag;
        Button btnUser = (Button) findViewById(R.id.btn_user);
        int leftIconId = R.drawable.icon_user;
        if (isDiskBack) {
            leftIconId = R.drawable.icon_back;
        }
        btnUser.setText("");
        Drawable drawable = this.getResources().getDrawable((Integer) leftIconId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btnUser.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Exposes the pane so fragments can open or close it.
     */
    public SlidingPaneLayout getSlidingPaneLayout() {
        return slidingPaneLayout;
    }

    /**
     * These forwarders pass clicks to the side menu and tab fragments, so they can be used only
     * after initMain and initSlide have created them.
     */
    public void onLeftClick(View v) {
        leftFragment.btnClick(v);
    }

    public void onContactsClick(View v) {
        contactsTabFragment.onViewClick(v);
    }

    public void onRenXinClick(View v) {
        renxinTabFragment.onRenXinClick(v);
    }

    public void onNetDiskClick(View v) {
        netdiskTabFragment.onNetDiskClick(v);
    }

    /**
     * Handles the broadcasts registered in initReceiver; one try block covers every branch, so a
     * failure in any handler is logged and the rest of that branch is skipped.
     */
    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                // action must be non-null; "args" is the usual payload, but some actions bring
                // their data in other extras.
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                // This first chain deals only with the login-elsewhere and online actions; the
                // chain below is tested separately for every action.
                if (action.equals("com.dorderio.parent.push.loginOther")) {
                    int delay = 1;
                    // When the floating call service is running, the conversation screen is
                    // reopened in quit mode with the user's own id and the service is stopped
                    // before logout.
                    if (ServiceHelper.isServiceWork(TaskmsgActivity.this, "com.dorderio.parent.ui.webrtc.FloatService")) {
                        delay = 1 * 1000;
                        AndroidWebRtcClient awrc = new AndroidWebRtcClient();
                        awrc.setQuitId(app.getCurrentUser(false).getUser_id().toString());

                        ApplicationHelper.openConverse(TaskmsgActivity.this, awrc.getType(), awrc.getOtherId(), awrc.getServerId(),
                                awrc.getSendId(), awrc.getRoom(), awrc.getPub(), awrc.getGroupType(), awrc.getUsersId(), awrc.isIsReceiver(), true, true);

                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        ServiceHelper.stopFloatService(TaskmsgActivity.this);
                    }
                    // The logout waits 1 ms normally and 1000 ms when a call screen had to be
                    // reopened first, then shows the logged-in-elsewhere message.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            app.logout(true, "您的账号已在别处登录");
                        }
                    }, 1 * delay);
                } else if (action.equals("com.dorderio.parent.push.online")) {
                    // For the online action args is the new session id, and the error strip is
                    // hidden.
                    app.setSessionId(args);
                    UIHelper.hideErrorBar(app);
                }

                // The offline action shows the disconnection message; a connectivity change is
                // received but deliberately does nothing.
                if (action.equals("com.dorderio.parent.push.offline")) {
                    UIHelper.showErrorBar("与服务器连接断开，请检查网络设置", app);
                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // 网络状态变化不做处理
                } else if (action.equals("com.dorderio.parent.push.newVersion")) {
                    app.onNewVersion(args);
                } else if (action.equals("com.dorderio.parent.changeSelfMotto")) {
                    // The new motto is written into the cached user record before the side menu
                    // redraws it.
                    app.getCurrentUser(false).setMotto(args);
                    if (leftFragment != null) {
                        leftFragment.showMotto();
                    }
                } else if (action.equals("com.dorderio.parent.changeSelfHead")) {
                    // A new avatar refreshes the side menu, the contacts tab and, once it has been
                    // initialised, the work-circle avatar.
                    if (leftFragment != null) {
                        leftFragment.showPhoto();
                    }
                    if (contactsTabFragment != null) {
                        contactsTabFragment.onOrgStructChange();
                    }
                    //头像变更后刷新工作圈中的头像
                    if (workcircleTabFragment != null && workcircleTabFragment.hasInit) {
                        workcircleTabFragment.updateImageHead();
                    }
                } else if (action.equals("com.dorderio.parent.push.orgStructChange")) {
                    // Syncing the organisation runs off the UI thread and is followed by a local
                    // orgStructChange broadcast, which this receiver handles below by refreshing
                    // the contacts tab.
                    new Thread(new Runnable() {
                        public void run() {
                            ServerHelper.syncOrgInfo(app, TaskmsgActivity.this, true);
                            BroadcastHelper.getInstance().sendNativeBroadcast(TaskmsgActivity.this, "com.dorderio.parent.orgStructChange", "");
                        }
                    }).start();
                } else if (action.equals("com.dorderio.parent.push.userOnDelete")) {
                    // autologin is set to 0 for the current user so the next start will not log
                    // the deleted account in again, and then the app logs out with a message.
                    DBHelper.executeSql(TaskmsgActivity.this, "update local_user set autologin=0 where user_id=" + Utility.GetApplication(TaskmsgActivity.this).getCurrentUser(false).getUser_id(), null);
                    app.logout(true, "您的账号已经被删除");
                } else if (action.equals("com.dorderio.parent.orgStructChange")) {
                    contactsTabFragment.onOrgStructChange();
                } else if (action.equals("com.dorderio.parent.chatMsg")) {
                    // The unread badge is recounted before the message tab takes the new chat
                    // message in args.
                    MessageHelper.badgeMsg(app);
                    messageTabFragment.onChat(args);
                } else if (action.equals("com.dorderio.parent.chatMsgView")) {
                    MessageHelper.badgeMsg(app);
                    messageTabFragment.onAppmsg();
                } else if (action.equals("com.dorderio.parent.appMsg")) {
                    MessageHelper.badgeMsg(app);
                    messageTabFragment.onAppmsg();

                    // args is the stored Msg as JSON; a task message also reloads the renxin tab,
                    // but only once that tab has been initialised.
                    Msg cmsg = Utility.CreateGson().fromJson(args, Msg.class);
                    if (cmsg.getApp_code().equals("taskmsg")) {
                        if (renxinTabFragment != null && renxinTabFragment.hasInit) {
                            renxinTabFragment.onRefresh();
                        }
                    }

                } else if (action.equals("com.dorderio.parent.groupDelete")) {
                    messageTabFragment.onGroupChange(args);
                } else if (action.equals("com.dorderio.parent.sendChatMsgSuccess")) {
                    messageTabFragment.onSendChatMsgSuccess(args);
                } else if (action.equals("com.dorderio.parent.sendChatMsgFail")) {
                    messageTabFragment.onSendChatMsgFail(args);
                } else if (action.equals("com.dorderio.parent.chatMsgCall")) {
                    messageTabFragment.onChat(args);
                } else if (action.equals("com.dorderio.parent.chatFileStart")) {
                    messageTabFragment.onChatFileStart(args);
                } else if (action.equals("com.dorderio.parent.chatFileFinish")) {
                    messageTabFragment.onChatFileFinish(args);
                } else if (action.equals("com.dorderio.parent.chatFileFail")) {
                    messageTabFragment.onChatFileFail(args);
                } else if (action.equals("com.dorderio.parent.push.msg")) {
                    // Raw push data comes as four separate extras and is decoded and stored by
                    // processPushMsg.
                    String msgId = intent.getStringExtra("msgId");
                    String userId = intent.getStringExtra("userId");
                    String content = intent.getStringExtra("content");
                    String type = intent.getStringExtra("type");
                    processPushMsg(msgId, userId, content, type);
                } else if (action.equals("com.dorderio.parent.attachmentDownloadFinishById")) {
                    messageTabFragment.onHeaderChange(null);
                    contactsTabFragment.onOrgStructChange();
                } else if (action.equals("com.dorderio.parent.appUnreadCountChange")) {

                    // A non-empty args reloads every app badge; otherwise appCode and number give
                    // one badge, and a missing or non-numeric number throws and is logged.
                    if(!TextUtils.isEmpty(args)){
                        moreTabFragment.refreshBadge();
                    }else{
                        String appCode = intent.getStringExtra("appCode");
                        int number = Integer.parseInt(intent.getStringExtra("number"));
                        moreTabFragment.setBadge(appCode, number);
                    }

                } else if (action.equals("com.dorderio.parent.appChange")){
                    String type = intent.getStringExtra("type");
                    String content = intent.getStringExtra("content");

                    if(moreTabFragment != null){
                        moreTabFragment.updateApp(type, content);
                    }
                } else if (action.equals("com.dorderio.parent.rebackMessageTab")) {
                    // Only when the contacts tab is current and the message centre is not disabled
                    // does this switch back to tab 0.
                    if (tabAdapter.getCurrentFragment() == contactsTabFragment)   //解决禁用消息的问题
                    {
                        Local_user userLocal = app.getCurrentUser(false);
                        Integer disable_msg_center = userLocal.getDisable_msg_center();
                        if (disable_msg_center == null || disable_msg_center.intValue() != 1) {
                            RadioButton defaultRB = (RadioButton) radioGroupTab.getChildAt(0);
                            defaultRB.setChecked(true);
                        }
                    }
                } else if (action.equals("com.dorderio.parent.attachmentDownloadProgress")) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        // args is comma-separated, and its second field is the progress; "a,42.7"
                        // sets 42, while a value with fewer than two fields throws and is logged.
                        String[] value = intent.getStringExtra("args").split(",");
                        handler.post(new Runnable() {
                            public void run() {
                                downloadDialog.setProgress(Double.valueOf(value[1]).intValue());
                            }
                        });
                    }
                } else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
                    // The dialog is dismissed on the UI thread; a pending imageCode from showImage
                    // then opens the image from the same cache path that showImage built.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (TaskmsgActivity.this != null && !TaskmsgActivity.this.isFinishing()) {
                                    downloadDialog.dismiss();
                                }
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(imageCode)) {
                        String saveFileName = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
                        ApplicationHelper.openImage(TaskmsgActivity.this, saveFileName);
                        // Clearing the code makes sure a later download-finished broadcast does
                        // not open the same image again.
                        imageCode = null;
                    }
                } else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
                    // A failed download closes the dialog and shows an alert, but leaves imageCode
                    // set.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (TaskmsgActivity.this != null && !TaskmsgActivity.this.isFinishing()) {
                                    downloadDialog.dismiss();
                                }
                                ApplicationHelper.Alert(TaskmsgActivity.this, "下载失败");
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    /**
     * Created in onCreate and shared with the receivers, the splash thread and processPushMsg for
     * work that must run on the UI thread.
     */
    public Handler handler;
    /**
     * Created by showImage and closed by the download broadcasts in Receiver.
     */
    private ProgressDialog downloadDialog;

    /**
     * Decodes one push message and stores it; it acts only when userId is the current user's id,
     * and in that case the finally block sends push.msgReceive with msgIdTmp on every path,
     * including the early returns and failures.
     */
    private void processPushMsg(final String msgIdTmp, String userId, final String msg, String type) {
        // userId must be non-null; a message for another user is dropped without any
        // acknowledgement.
        if (userId.equals(app.getCurrentUser(false).getUser_id().toString())) {
            try {
                Gson gson = Utility.CreateGson();
                // type selects one of three decoders, "chatMsg", "appMsg" or "fileMsg"; any other
                // type stores nothing but is still acknowledged.
                if (type.equals("chatMsg")) {
                    ChatMsg msgChat = gson.fromJson(msg, ChatMsg.class);
                    // A message whose server id is already stored is ignored, so a repeated push
                    // cannot create a duplicate row.
                    if (MessageHelper.loadMsgByServerId(msgChat.getId(), app.getApplicationContext()) != null) {
                        return;
                    }

                    MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao();
                    Msg cMsg = new Msg();
                    cMsg.setContent(msgChat.getContent());
                    cMsg.setContent_type(msgChat.getContentType());
                    // A chat message without a content type is stored as "text".
                    if (TextUtils.isEmpty(cMsg.getContent_type())) {
                        cMsg.setContent_type("text");
                    }
                    cMsg.setCreate_time(new Date());
                    // otherId is the other party of a direct chat: the sender for incoming
                    // messages and, just below, the receiver for outgoing ones.
                    Integer otherId = msgChat.getSenderId();
                    // A message sent by the current user, for example from another device, is
                    // stored as outgoing, delivered, read and played.
                    if (msgChat.getSenderId() == app.getCurrentUser(false).getUser_id().intValue()) {
                        cMsg.setDirectiond("out");
                        cMsg.setTransfer_status(MessageHelper.Transfer_status_success);
                        cMsg.setView_status(1);
                        cMsg.setPlay_status(1);
                        cMsg.setReceivers_count(msgChat.getReceiversCount());
                        if (TextUtils.isEmpty(msgChat.getGroupType())) {
                            cMsg.setReceiver_id(msgChat.getReceiverId());
                            otherId = cMsg.getReceiver_id();
                        }
                    } else {
                        // An incoming message starts unread and unplayed, addressed to the current
                        // user.
                        cMsg.setDirectiond("in");
                        cMsg.setTransfer_status(MessageHelper.Transfer_status_success);
                        cMsg.setView_status(0);
                        cMsg.setPlay_status(0);
                        cMsg.setReceiver_id(app.getCurrentUser(false).getUser_id());
                    }
                    // A last-read id at or beyond this message means it was already read
                    // elsewhere; for example, last read 105 and id 100 marks it read and played.
                    if (msgChat.getLastReadId() >= msgChat.getId()) {
                        cMsg.setView_status(1);
                        cMsg.setPlay_status(2);
                    }
                    // When the sender reports the desktop client online, this step overrides
                    // view_status: read if the desktop-online setting is on or the message is
                    // outgoing, unread otherwise.
                    if (Boolean.parseBoolean(msgChat.getPcOnline())) {
                        boolean isNotify = MessageHelper.isNotifyPcOnline(app);
                        if (isNotify || !cMsg.getDirectiond().equals("in")) {
                            cMsg.setView_status(1);
                        } else {
                            cMsg.setView_status(0);
                        }
                    }
                    // Call invitations are stored with a fixed text, one wording for direct chats
                    // and one naming the caller for groups, and count as read and played.
                    if (cMsg.getContent_type().equals("call")) {
                        if (TextUtils.isEmpty(msgChat.getGroupType())) {
                            cMsg.setContent("对方邀请你进行通话");
                        } else {
                            cMsg.setContent(msgChat.getSenderName() + "发起了语音通话");
                        }
                        cMsg.setView_status(1);
                        cMsg.setPlay_status(2);
                    }
                    // The local id is a new GUID while the server id is kept, which is what the
                    // duplicate check above looks up.
                    cMsg.setId(Utility.GetGUID());
                    cMsg.setMsg_time(msgChat.getSendtime());
                    cMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
                    cMsg.setServer_id(msgChat.getId());
                    cMsg.setSender_id(msgChat.getSenderId());
                    cMsg.setSender_name(msgChat.getSenderName());
                    cMsg.setSender_sex(msgChat.getSenderSex());
                    cMsg.setSender_head_id(msgChat.getSenderHeadId());
                    cMsg.setType("im_msg");
                    cMsg.setUser_id(app.getCurrentUser(false).getUser_id());
                    cMsg.setGroup_type(msgChat.getGroupType());
                    cMsg.setGroup_id(msgChat.getGroupId());
                    cMsg.setGroup_name(msgChat.getGroupName());

                    if (!TextUtils.isEmpty(msgChat.getGroupType())) {
                        String ss = cMsg.getContent_type();
                        if (ss.equals("call") || ss.equals("switch") || ss.equals("quit")) {
                            CallBean callBean = gson.fromJson(msgChat.getContent(), CallBean.class);
                            // Commas are added on both sides before matching, so user 1 is not
                            // found in the list "3,15" through the ",15," entry; a group call
                            // event for a list without the current user is dropped unstored.
                            if (callBean.getUsers() != null && !("," + callBean.getUsers() + ",").contains("," + app.getCurrentUser(false).getUser_id() + ",")) {
                                return;
                            }
                        }
                    }

                    // The switch, quit, busy and camera control messages are never stored or
                    // shown; every other type is inserted and its conversation group updated.
                    String someType = cMsg.getContent_type();
                    if (!someType.equals("switch") && !someType.equals("quit") && !someType.equals("busy")
                            && !someType.equals("camera")) {
                        msgDao.insert(cMsg);
                        String groupName;
                        if (TextUtils.isEmpty(msgChat.getGroupType())) {
                            groupName = msgChat.getSenderName();
                        } else {
                            groupName = msgChat.getGroupName();
                        }
                        // Direct chats name the group after the sender and group chats use the
                        // group name.
                        MessageHelper.saveMsgGroup("im_msg",
                                cMsg.getApp_code(), cMsg.getGroup_type(), cMsg.getGroup_id(), groupName, otherId, app);
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsg", Utility.CreateGson().toJson(cMsg));
                    }
                    // Only a call whose send time is under 30 s old is acted on; one sent 12 s ago
                    // qualifies and one sent 45 s ago stays only as a stored message.
                    if (someType.equals("call")) {
                        if (System.currentTimeMillis() - msgChat.getSendtime().getTime() < 30 * 1000) {
                            // When not already in a call, the room is checked over the signalling
                            // socket before anything rings.
                            if (!app.isCall) {
                                try {
                                    // For a direct call the other party is the partner id; for a
                                    // group call it is the group id.
                                    final Integer finalOtherId = TextUtils.isEmpty(msgChat.getGroupType()) ? otherId : msgChat.getGroupId();
                                    final CallBean callBean = gson.fromJson(msgChat.getContent(), CallBean.class);
                                    client = new WebSocketClient(new URI(app.getSignalServer())) {
                                        @Override
                                        public void onOpen(ServerHandshake handshakedata) {
                                            // The checkRoom request is built and sent from a
                                            // Runnable posted to handler once the socket opens.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WebRtcBean rtcBean = new WebRtcBean();
                                                    rtcBean.setEvent("checkRoom");
                                                    DataBean data = new DataBean();
                                                    data.setRoom(callBean.getRoom());
                                                    rtcBean.setData(data);
                                                    client.send(gson.toJson(rtcBean));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onMessage(String message) {
                                            // The socket is closed as soon as the first reply
                                            // arrives, so one reply decides the outcome.
                                            client.close();
                                            WebRtcBean wrb = gson.fromJson(message, WebRtcBean.class);
                                            if (wrb.getEvent().equals("roomStatus")) {
                                                // A live room opens the conversation screen as the
                                                // receiving side; the "call_audio" data type chooses
                                                // the voice label and anything else the video label.
                                                if (wrb.getData().getStatus().equals("alive")) {
                                                    CallBean cb = gson.fromJson(msgChat.getContent(), CallBean.class);
                                                    String type = cb.getAppDataType().equals("call_audio") ? "语音" : "视频";
                                                    ApplicationHelper.openConverse(TaskmsgActivity.this, type, finalOtherId, msgChat.getId(), msgChat.getSenderName(),
                                                            cb.getRoom(), cb.getPub(), msgChat.getGroupType(), cb.getUsers(), true, false, false);
                                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                } else {
                                                    // A room that has ended rewrites the stored
                                                    // invitation as a cancelled or ended call, marks it
                                                    // unplayed, and updates its group and listeners.
                                                    if (msgChat.getContent().contains("call_audio")) {
                                                        if (TextUtils.isEmpty(msgChat.getGroupType())) {
                                                            cMsg.setContent("[语音通话] 对方已取消");
                                                        } else {
                                                            cMsg.setContent("语音通话已经结束");
                                                        }
                                                    } else {
                                                        cMsg.setContent("[视频通话] 对方已取消");
                                                    }
                                                    cMsg.setPlay_status(0);
                                                    msgDao.update(cMsg);
                                                    String groupName;
                                                    if (TextUtils.isEmpty(msgChat.getGroupType())) {
                                                        groupName = msgChat.getSenderName();
                                                    } else {
                                                        groupName = msgChat.getGroupName();
                                                    }
                                                    MessageHelper.saveMsgGroup("im_msg",
                                                            cMsg.getApp_code(), cMsg.getGroup_type(), cMsg.getGroup_id(), groupName, finalOtherId, app);
                                                    BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsg", Utility.CreateGson().toJson(cMsg));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onClose(int code, String reason, boolean remote) {
                                        }

                                        @Override
                                        public void onError(Exception ex) {
                                        }
                                    };
                                    client.connect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // While already in a call, the new invitation is answered as busy;
                                // an open floating call window is first turned back into the full
                                // conversation screen.
                                int delay = 1;
                                if (ServiceHelper.isServiceWork(this, "com.dorderio.parent.ui.webrtc.FloatService")) {
                                    delay = 1 * 1000;
                                    AndroidWebRtcClient awrc = new AndroidWebRtcClient();
                                    ApplicationHelper.openConverse(this, awrc.getType(), awrc.getOtherId(), awrc.getServerId(),
                                            awrc.getSendId(), awrc.getRoom(), awrc.getPub(), awrc.getGroupType(), awrc.getUsersId(), awrc.isIsReceiver(), false, true);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    ServiceHelper.stopFloatService(this);
                                }
                                // The quit broadcast goes out 1 ms later normally, or 1000 ms
                                // later when the conversation screen was reopened.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCallQuit", new String[]{"args", "content"}, new String[]{"call_busy", msg});
                                    }
                                }, 1 * delay);
                            }
                        }
                    } else if (someType.equals("quit") || someType.equals("switch") || someType.equals("busy")
                            || someType.equals("camera")) {
                        // Control messages reopen a floating call window the same way and then
                        // broadcast their content type and the raw message to the call screen.
                        int delay = 1;
                        if (ServiceHelper.isServiceWork(this, "com.dorderio.parent.ui.webrtc.FloatService")) {
                            delay = 1 * 1000;
                            AndroidWebRtcClient awrc = new AndroidWebRtcClient();
                            String callType = awrc.getType();
                            // A switch message turns the ongoing call into a voice call before the
                            // screen is reopened.
                            if (cMsg.getContent_type().equals("switch")) {
                                callType = "语音";
                                awrc.setType(callType);
                            }

                            ApplicationHelper.openConverse(this, callType, awrc.getOtherId(), awrc.getServerId(),
                                    awrc.getSendId(), awrc.getRoom(), awrc.getPub(), awrc.getGroupType(), awrc.getUsersId(), awrc.isIsReceiver(), false, true);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            ServiceHelper.stopFloatService(this);
                        }

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgCallQuit", new String[]{"args", "content"}, new String[]{cMsg.getContent_type(), msg});
                            }
                        }, 1 * delay);
                    }
                } else if (type.equals("appMsg")) {
                    AppMsg appMsg;

                    // Messages whose fields do not fit AppMsg fall back to a map, with one special
                    // form and otherwise the custom layout.
                    try {
                        appMsg = gson.fromJson(msg, AppMsg.class);
                    } catch (Exception ex) {
                        HashMap<String, Object> resMap = gson.fromJson(msg, app.mapTypeToken);
                        String appCode = resMap.get("appCode").toString();
                        String appDataType = "";
                        if (resMap.containsKey("appDataType") && resMap.get("appDataType") != null) {
                            appDataType = resMap.get("appDataType").toString();
                        }
                        // The enable-users org change is rebuilt by hand, with its send time
                        // parsed from "yyyy-MM-dd HH:mm:ss" text and an empty message.
                        if (appCode.equals("sys.orgChange") && appDataType.equals("enableUsers")) {   //取消禁止移动端登录
                            appMsg = new AppMsg();

                            SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            appMsg.setId(Integer.parseInt(resMap.get("id").toString()));
                            appMsg.setType(resMap.get("type").toString());
                            appMsg.setMessage("");
                            appMsg.setSendtime(dateformat1.parse(resMap.get("sendtime").toString()));
                            appMsg.setAppCode(appCode);
                            appMsg.setAppDataType(appDataType);

                        } else {
                            // Other non-standard messages are copied from AppMsgCustom, including
                            // the last-read id and the desktop-online flag used below.
                            AppMsgCustom cMsgApp = gson.fromJson(msg, AppMsgCustom.class);
                            appMsg = new AppMsg();
                            appMsg.setReceiversId(cMsgApp.getReceiversId());
                            appMsg.setSendtime(cMsgApp.getSendtime());
                            if (cMsgApp.getContent().get("content") != null) {
                                appMsg.setContent(cMsgApp.getContent().get("content").toString());
                            }

                            appMsg.setMessage(cMsgApp.getMessage());
                            appMsg.setAppDataType(cMsgApp.getAppDataType());
                            appMsg.setAppCode(cMsgApp.getAppCode());
                            appMsg.setAppDataId(cMsgApp.getAppDataId());
                            appMsg.setId(cMsgApp.getId());
                            appMsg.setSenderId(cMsgApp.getSenderId());
                            appMsg.setType(cMsgApp.getType());
                            appMsg.setLastReadId(cMsgApp.getLastReadId());
                            appMsg.setPcOnline(cMsgApp.getPcOnline());
                        }
                    }
                    // The duplicate check uses the server id, as for chat messages.
                    if (MessageHelper.loadMsgByServerId(appMsg.getId(), app.getApplicationContext()) != null) {
                        return;
                    }

                    // Each branch of this chain handles one special kind of message; clearing the
                    // message text in a branch stops the generic storing step below, unless the
                    // code is taskmsg.
                    if (appMsg.getAppCode().equals("sys.cmd.location")) {
                        appMsg.setMessage("");
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("workcircle/praise")) {
                        appMsg.setAppCode("sys_workcircle_praise");
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("workcircle/discuss")) {
                        appMsg.setAppCode("sys_workcircle_discuss");
                    } else if (appMsg.getAppCode().equals("sys") && (appMsg.getAppDataType().equals("user/applyAddFriend"))) {
                        appMsg.setAppCode("sys_friend");
                    } else if (appMsg.getAppCode().equals("sys") && (appMsg.getAppDataType().equals("role/applyJoin"))) {
                        appMsg.setAppCode("sys_applyRole");
                    } else if (appMsg.getAppCode().equals("sys") && (appMsg.getAppDataType().equals("role/agreeJoin"))) {
                        // An accepted role request syncs the organisation in the background,
                        // announces the change, and then inserts a notice whose role id is the
                        // first comma-separated field of the content.
                        final AppMsg finalAppMsg = appMsg;
                        new Thread(new Runnable() {
                            public void run() {
                                //更新通讯录
                                ServerHelper.syncOrgInfo(app, TaskmsgActivity.this, true);
                                BroadcastHelper.getInstance().sendNativeBroadcast(TaskmsgActivity.this, "com.dorderio.parent.orgStructChange", "");
                                String[] contents = finalAppMsg.getContent().split(",");
                                MessageHelper.insertNoticeMessage(app, finalAppMsg.getSendtime(), finalAppMsg.getMessage(), "role", Integer.parseInt(contents[0]), null, finalAppMsg.getSenderId());
                            }
                        }).start();

                    } else if (appMsg.getAppCode().equals("sys") && (appMsg.getAppDataType().equals("user/agreeAddFriend"))) {
                        final AppMsg finalAppMsg1 = appMsg;
                        new Thread(new Runnable() {
                            public void run() {
                                //更新通讯录
                                ServerHelper.syncOrgInfo(app, TaskmsgActivity.this, true);
                                BroadcastHelper.getInstance().sendNativeBroadcast(TaskmsgActivity.this, "com.dorderio.parent.orgStructChange", "");
                                MessageHelper.insertNoticeMessage(app, finalAppMsg1.getSendtime(), finalAppMsg1.getMessage(), null, 0, null, finalAppMsg1.getSenderId());
                            }
                        }).start();

                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("revokeChatMsg")) {
                        // A revoked chat message is found by server id and rewritten in place as
                        // an unread notice carrying the revocation text; no new row is added.
                        try {
                            MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), false).getMsgDao();
                            QueryBuilder<Msg> qb = msgDao.queryBuilder();
                            qb.where(MsgDao.Properties.Server_id.eq(appMsg.getAppDataId()));
                            Msg msgOld = qb.unique();
                            if (msgOld != null) {
                                msgOld.setContent_type("notice");
                                msgOld.setContent(appMsg.getMessage());
                                msgOld.setView_status(0);
                                msgDao.update(msgOld);
                                // Clearing the message here keeps the generic storing step from
                                // adding a second row for the revocation.
                                appMsg.setMessage("");
                                MessageHelper.saveMsgGroup("im_msg",
                                        msgOld.getApp_code(), msgOld.getGroup_type(), msgOld.getGroup_id(),
                                        msgOld.getGroup_name(), msgOld.getSender_id(), app);
                                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.chatMsgView", Utility.CreateGson().toJson(msgOld));
                            }
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                        }
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("workcircle")) {
                        // A work-circle message is not stored as text; the single per-user
                        // placeholder row is marked unread instead.
                        appMsg.setMessage("");
                        badgeWorkciclePoint();
                    } else if (appMsg.getAppCode().equals("sys.orgChange")) {
                        // An org change updates the local structure from the nested "content" map,
                        // or from the whole message for enable-users, and then announces it.
                        String appDataType = appMsg.getAppDataType();
                        appMsg.setMessage("");
                        HashMap<String, Object> resMap = gson.fromJson(msg, app.mapTypeToken);
                        if (!appDataType.equals("enableUsers")) {     //取消禁止移动端登录
                            HashMap<String, Object> contentMap = (HashMap<String, Object>) resMap.get("content");
                            Utility.DebugMsg(gson.toJson(contentMap));
                            ServerHelper.updateOrgStruct(appDataType, contentMap, this);
                        } else {
                            Utility.DebugMsg("启用message：" + msg);
                            ServerHelper.updateOrgStruct(appDataType, resMap, this);
                        }
                        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.orgStructChange", "");
                    } else if (appMsg.getAppCode().equals("sys.ReadRet")
                            && (appMsg.getAppDataType().equals("chatMsg") || appMsg.getAppDataType().equals("fileMsg"))) {
                        // A read receipt for chat or file messages is skipped entirely if a read
                        // record already exists for its data id and this reader.
                        Msg_readDao msgReadDao = DBHelper.getSession(app.getApplicationContext(), true).getMsg_readDao();
                        Msg_read msgRead = msgReadDao.queryBuilder().where(
                                Msg_readDao.Properties.Msg_id.eq(appMsg.getAppDataId()),
                                Msg_readDao.Properties.Receiver_id.eq(appMsg.getSenderId())).unique();
                        if (msgRead != null) {
                            return;
                        }

                        // The receipt lists message ids as comma-separated text in "msgId"; a
                        // record is added only for each pair of id and reader not yet stored.
                        AppMsgCustom appMsgCustom = gson.fromJson(msg, AppMsgCustom.class);
                        String ids = appMsgCustom.getContent().get("msgId").toString();
                        String[] msgids = ids.split(",");
                        for (String msgid : msgids) {
                            msgRead = msgReadDao.queryBuilder().where(
                                    Msg_readDao.Properties.Msg_id.eq(Integer.valueOf(msgid)),
                                    Msg_readDao.Properties.Receiver_id.eq(appMsg.getSenderId())).unique();
                            if (msgRead == null) {
                                msgRead = new Msg_read();
                                msgRead.setId(Utility.GetGUID());
                                msgRead.setMsg_id(Integer.valueOf(msgid));
                                msgRead.setOrg_id(app.getCurrentUser(false).getOrg_id());
                                msgRead.setUser_id(app.getCurrentUser(false).getUser_id());
                                msgRead.setReceiver_id(appMsg.getSenderId());
                                msgRead.setType(appMsg.getAppDataType());
                                msgRead.setRead_time(appMsg.getSendtime());
                                msgRead.setContent_type("");
                                msgRead.setStatus(1);
                                msgReadDao.insert(msgRead);
                            }
                        }

                        // One view broadcast follows the whole batch so the message lists redraw
                        // once.
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgView", "");
                    } else if (appMsg.getAppCode().equals("sys.ReadRet") && appMsg.getAppDataType().equals("appMsg")) {
                        // A read receipt for an app message marks the first unread row with that
                        // record id as read, syncs the app list if the code is unknown, and
                        // refreshes the group and badges.
                        try {
                            AppMsgCustom appMsgCustom = gson.fromJson(msg, AppMsgCustom.class);
                            String appCode = appMsgCustom.getContent().get("appCode").toString();
                            String appDataType = null;
                            if (appMsgCustom.getContent().containsKey("appDataType")) {
                                appDataType = appMsgCustom.getContent().get("appDataType").toString();
                            }
                            int appDataId = Integer.parseInt(appMsgCustom.getContent().get("appDataId").toString());

                            MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), false).getMsgDao();
                            QueryBuilder<Msg> qb = msgDao.queryBuilder();
                            qb.where(MsgDao.Properties.Record_id.eq(appDataId), MsgDao.Properties.View_status.eq(0)).limit(1);
                            Msg msgOld = qb.unique();
                            if (msgOld != null) {
                                msgOld.setView_status(1);
                                msgDao.update(msgOld);

                                if (!app.appMap.containsKey(appCode)) {
                                    app.syncApps();
                                }
                                App theApp = app.appMap.get(appCode);
                                MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), true, appDataId,
                                        appDataType, null, null, msgOld.getGroup_name(), null, app);
                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsgView", "");
                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.appUnreadCountChange", theApp.getApp_code());
                            }
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                        }
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("addApp")) {
                        // Builds an App from the message's content map; app_id, app_code, app_name
                        // and deploy are required and throw if missing.
                        HashMap<String, Object> resMap = gson.fromJson(msg, app.mapTypeToken);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) resMap.get("content");
                        App theApp = new App();

                        int app_id = Integer.parseInt(contentMap.get("app_id").toString());
                        theApp.setApp_id(app_id);
                        theApp.setApp_code(contentMap.get("app_code").toString());
                        theApp.setApp_name(contentMap.get("app_name").toString());
                        theApp.setDeploy(contentMap.get("deploy").toString());
                        if (contentMap.containsKey("get_badge_service") && contentMap.get("get_badge_service") != null) {
                            theApp.setGet_badge_service(contentMap.get("get_badge_service").toString());
                        }

                        // The icon falls back to a bundled drawable, is replaced by a thumbnail
                        // download URL when icon_code is present, or by the server URL plus
                        // icon_path with one leading slash removed.
                        String iconPath = "drawable://" + R.drawable.app_quickstart;
                        if (contentMap.containsKey("icon_code") && contentMap.get("icon_code") != null) {
                            iconPath = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
                                    + contentMap.get("icon_code") + "&sessionId=" + app.getSessionId();
                        } else if (contentMap.containsKey("icon_path") && contentMap.get("icon_path") != null) {
                            iconPath = contentMap.get("icon_path").toString();
                            if (iconPath.startsWith("/")) {
                                iconPath = iconPath.substring(1);
                            }
                            iconPath = app.getServerUrl() + iconPath;
                        }
                        theApp.setIcon_path(iconPath);

                        // url_phone keeps its text with one leading slash removed; when absent the
                        // URL is null.
                        String url = null;
                        if (contentMap.containsKey("url_phone") && contentMap.get("url_phone") != null) {
                            url = contentMap.get("url_phone").toString();
                            if (url.startsWith("/")) {
                                url = url.substring(1);
                            }
                        }
                        theApp.setUrl(url);

                        // A missing msg_group or one equal to "0" sets the flag to false; any
                        // other value leaves the App's own default.
                        if (!(contentMap.containsKey("msg_group") && contentMap.get("msg_group") != null)
                                || contentMap.get("msg_group").toString().equals("0")) {
                            theApp.setMsgGroup(false);
                        }

                        // The app is added only when no cached app has the same id, so a repeated
                        // addApp message adds nothing.
                        boolean isHave = false;
                        for (App a : app.appDatas) {
                            if (a.getApp_id() == app_id) {
                                isHave = true;
                                break;
                            }
                        }
                        if (isHave == false) {
                            Gson gson2 = Utility.CreateGson();
                            FileCacheHelper fileCacheHelper = new FileCacheHelper(this);

                            app.appDatas.add(theApp);
                            // The whole list is cached under "app_" plus the user id, for example
                            // "app_42", and the app tab is told about the new entry.
                            fileCacheHelper.save("app_" + app.getCurrentUser(false).getUser_id(), gson2.toJson(app.appDatas));
                            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.appChange", new String[]{"type", "content"}, new String[]{"addApp", gson.toJson(theApp)});
                        }
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("deleteApp")) {
                        Gson gson2 = Utility.CreateGson();
                        FileCacheHelper fileCacheHelper = new FileCacheHelper(this);

                        // Only the first app with a matching id is removed; the break also ends
                        // the for-each loop before it can continue over the changed list.
                        for (App a : app.appDatas) {
                            if (a.getApp_id() == appMsg.getAppDataId()) {
                                app.appDatas.remove(a);
                                fileCacheHelper.save("app_" + app.getCurrentUser(false).getUser_id(), gson2.toJson(app.appDatas));
                                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.appChange", new String[]{"type", "content"}, new String[]{"deleteApp", a.getApp_id()+""});
                                break;
                            }
                        }
                    } else if (appMsg.getAppCode().equals("sys") && appMsg.getAppDataType().equals("updateApp")) {
                        HashMap<String, Object> resMap = gson.fromJson(msg, app.mapTypeToken);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) resMap.get("content");

                        Gson gson2 = Utility.CreateGson();
                        FileCacheHelper fileCacheHelper = new FileCacheHelper(this);

                        // Every app with the matching id is overwritten from the content map,
                        // saved and announced, using the same icon and URL rules as addApp.
                        for (int i = 0; i < app.appDatas.size(); i++) {
                            App a = app.appDatas.get(i);
                            if (a.getApp_id() == appMsg.getAppDataId()) {
                                a.setApp_code(contentMap.get("app_code").toString());
                                a.setApp_name(contentMap.get("app_name").toString());
                                a.setDeploy(contentMap.get("deploy").toString());
                                if (contentMap.containsKey("get_badge_service") && contentMap.get("get_badge_service") != null) {
                                    a.setGet_badge_service(contentMap.get("get_badge_service").toString());
                                }

                                String iconPath = "drawable://" + R.drawable.app_quickstart;
                                if (contentMap.containsKey("icon_code") && contentMap.get("icon_code") != null) {
                                    iconPath = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
                                            + contentMap.get("icon_code") + "&sessionId=" + app.getSessionId();
                                } else if (contentMap.containsKey("icon_path") && contentMap.get("icon_path") != null) {
                                    iconPath = contentMap.get("icon_path").toString();
                                    if (iconPath.startsWith("/")) {
                                        iconPath = iconPath.substring(1);
                                    }
                                    iconPath = app.getServerUrl() + iconPath;
                                }
                                a.setIcon_path(iconPath);

                                String url = null;
                                if (contentMap.containsKey("url_phone") && contentMap.get("url_phone") != null) {
                                    url = contentMap.get("url_phone").toString();
                                    if (url.startsWith("/")) {
                                        url = url.substring(1);
                                    }
                                }
                                a.setUrl(url);

                                // Here too, only a missing or "0" msg_group changes the flag;
                                // other values keep whatever the app already had.
                                if (!(contentMap.containsKey("msg_group") && contentMap.get("msg_group") != null)
                                        || contentMap.get("msg_group").toString().equals("0")) {
                                    a.setMsgGroup(false);
                                }

                                app.appDatas.set(i, a);
                                fileCacheHelper.save("app_" + app.getCurrentUser(false).getUser_id(), gson2.toJson(app.appDatas));

                                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.dorderio.parent.appChange", new String[]{"type", "content"}, new String[]{"updateApp", gson.toJson(a)});
                            }
                        }
                    } else if (!app.appMap.containsKey(appMsg.getAppCode()) && !appMsg.getAppCode().equals("sys")) {
                        // A code unknown to app.appMap, other than sys, triggers a background sync
                        // of the app list.
                        new Thread(new Runnable() {
                            public void run() {
                                app.syncApps();
                            }
                        }).start();
                    } else if (app.appMap.containsKey(appMsg.getAppCode())) {
                        // For a known code, the app tab's badges are reloaded once if the cached
                        // list holds that code.
                        for (App a : app.appDatas) {
                            if (a.getApp_code().equals(appMsg.getAppCode())) {
                                moreTabFragment.refreshBadge();
                                break;
                            }
                        }
                    }

                    // A row is stored only when the message text is non-empty or the app is
                    // taskmsg; branches above that clear the text skip this step.
                    if (!TextUtils.isEmpty(appMsg.getMessage()) || appMsg.getAppCode().equals("taskmsg")) {
                        MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao();
                        Msg cMsg = new Msg();
                        cMsg.setContent(appMsg.getMessage());
                        cMsg.setContent_type("text");
                        cMsg.setCreate_time(new Date());
                        cMsg.setDirectiond("in");
                        cMsg.setId(Utility.GetGUID());
                        cMsg.setMsg_time(appMsg.getSendtime());
                        cMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
                        cMsg.setReceiver_id(app.getCurrentUser(false).getUser_id());
                        cMsg.setServer_id(appMsg.getId());
                        cMsg.setSender_id(appMsg.getSenderId());
                        cMsg.setType("app_msg");
                        cMsg.setUser_id(app.getCurrentUser(false).getUser_id());
                        cMsg.setTransfer_status(MessageHelper.Transfer_status_success);

                        // Read state follows the chat rules: last-read at or past this id means
                        // read, and the desktop-online setting can override it.
                        cMsg.setView_status(0);
                        if (appMsg.getLastReadId() >= appMsg.getId()) {
                            cMsg.setView_status(1);
                            cMsg.setPlay_status(2);
                        }
                        if (Boolean.parseBoolean(appMsg.getPcOnline())) {
                            boolean isNotify = MessageHelper.isNotifyPcOnline(app);
                            if (isNotify || !cMsg.getDirectiond().equals("in")) {
                                cMsg.setView_status(1);
                            } else {
                                cMsg.setView_status(0);
                            }
                        }
                        cMsg.setApp_code(appMsg.getAppCode());
                        cMsg.setRecord_id(appMsg.getAppDataId());
                        cMsg.setApp_data_type(appMsg.getAppDataType());

                        // 设置app_msg的group_name，用于显示业务标题
                        if (cMsg.getApp_code().equals("taskmsg")) {
                            // Task messages take a title for their group; a malformed content map
                            // is printed and the row is still stored without it.
                            try {
                                if (appMsg.getAppDataType().equals("send") || appMsg.getAppDataType().equals("reply")
                                        || appMsg.getAppDataType().equals("confirm") || appMsg.getAppDataType().equals("remind")
                                        || appMsg.getAppDataType().equals("pause") || appMsg.getAppDataType().equals("cancel")
                                        || appMsg.getAppDataType().equals("restore")) {

                                    HashMap<String, Object> resMap = gson.fromJson(msg, app.mapTypeToken);
                                    HashMap<String, Object> info = (HashMap<String, Object>) resMap.get("content");

                                    // The sender's name in brackets is put before the text; sender
                                    // "X" with content "done" gives "[X]done", and with no content
                                    // and an empty message the title is used instead.
                                    String senderName = "[" + resMap.get("senderName").toString() + "]";
                                    if (info.get("content") != null) {
                                        cMsg.setContent(senderName + info.get("content").toString());
                                    } else if (TextUtils.isEmpty(cMsg.getContent())) {
                                        cMsg.setContent(senderName + info.get("title").toString());
                                    }
                                    cMsg.setGroup_name(info.get("title").toString());
                                    if (info.containsKey("templateId") && info.get("templateId") != null) {
                                        cMsg.setTemplateId(Integer.parseInt(info.get("templateId").toString()));
                                    }
                                } else if (appMsg.getAppDataType().equals("delete")) {
                                    // A deleted task's row is stored as read, and its whole group
                                    // is removed 250 ms later.
                                    cMsg.setView_status(1);
                                    cMsg.setGroup_name(appMsg.getContent());

                                    // The values are copied into final locals so the delayed
                                    // Runnable can use them after this method has returned.
                                    final String appCode = cMsg.getApp_code();
                                    final Integer recordId = cMsg.getRecord_id();
                                    final Integer senderId = cMsg.getSender_id();
                                    /**
                                     * 延迟删除被删除消息对应的消息分组
                                     */
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The delayed task looks the group up, deletes it,
                                            // recounts the badge and tells the message list to
                                            // reload.
                                            Msg_group msgGroupRemove = MessageHelper.loadMsgGroup(
                                                    "app_msg", appCode, false, recordId, null, null, senderId,
                                                    app.getCurrentUser(false).getUser_id(), app);
                                            try {
                                                DaoSession session = DBHelper.getSession(TaskmsgActivity.this, true);
                                                session.getMsg_groupDao().delete(msgGroupRemove);
                                                MessageHelper.badgeMsg(app);
                                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.groupDelete", "");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 250);
                                } else {
                                    cMsg.setGroup_name(appMsg.getContent());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Every stored app message starts unplayed, whatever the read checks
                        // decided.
                        cMsg.setPlay_status(0);
                        msgDao.insert(cMsg);
                        // No group is saved for sys messages with the listed data types or for
                        // work-circle praise and discuss; every other stored message updates its
                        // group.
                        if (!(appMsg.getAppCode().equals("sys") && (appMsg.getAppDataType().equals("send") || appMsg.getAppDataType().equals("reply")
                                || appMsg.getAppDataType().equals("remind") || appMsg.getAppDataType().equals("confirm") || appMsg.getAppDataType().equals("user/agreeAddFriend")
                                || appMsg.getAppDataType().equals("pause") || appMsg.getAppDataType().equals("cancel") || appMsg.getAppDataType().equals("restore") || appMsg.getAppDataType().equals("role/agreeJoin") || appMsg.getAppDataType().equals("revokeChatMsg")))
                                && !(appMsg.getAppDataType() != null && (appMsg.getAppDataType().equals("workcircle/praise") || appMsg.getAppDataType().equals("workcircle/discuss")))) {
                            // Task groups are saved per record and sender and named by title;
                            // other apps save their group with the data type and the message's
                            // content as the name.
                            if (cMsg.getApp_code().equals("taskmsg")) {
                                MessageHelper.saveMsgGroup("app_msg",
                                        cMsg.getApp_code(), false, cMsg.getRecord_id(),
                                        null, null, cMsg.getGroup_name(), cMsg.getSender_id(), app);
                            } else {
                                MessageHelper.saveMsgGroup("app_msg",
                                        cMsg.getApp_code(), true, cMsg.getRecord_id(),
                                        cMsg.getApp_data_type(), null, null, appMsg.getContent(), null, app);
                            }
                        }
                        // The local appMsg broadcast lets Receiver recount the badge and refresh
                        // the message and task tabs.
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.appMsg", Utility.CreateGson().toJson(cMsg));
                    }

                    // Every app message that gets this far is also passed to the group handler,
                    // whether or not a row was stored.
                    AppHelper.processGroupMsg(appMsg, app);

                    // Praise and discuss notices update the work-circle tab if it has been
                    // initialised, and recount its badge.
                    if (appMsg.getAppDataType() != null && (appMsg.getAppDataType().equals("workcircle/praise") || appMsg.getAppDataType().equals("workcircle/discuss"))) {
                        if (workcircleTabFragment != null && workcircleTabFragment.hasInit == true) {
                            workcircleTabFragment.showUnReadMsg();
                        }
                        badgeWorkcircle();
                    }
                } else if (type.equals("fileMsg")) {
                    // File messages are stored as rows straight away, and the file itself is
                    // fetched afterwards by a background thread.
                    final FileMsg fileMsg = gson.fromJson(msg, FileMsg.class);
                    if (MessageHelper.loadMsgByServerId(fileMsg.getId(), app.getApplicationContext()) != null) {
                        return;
                    }

                    // Files go into a folder named after their type inside the user's cache
                    // directory, for example cache plus "image/".
                    String cacheDir = app.getCurrentUser(false).getCacheDir() + fileMsg.getFileType() + "/";
                    String fileName = fileMsg.getFileName();
                    // A .jpg or .png image is stored under the same base name with a .timg
                    // extension, and this must happen before the path is built.
                    if (fileMsg.getFileType() != null && fileMsg.getFileType().equals("image")) { //要在保存path之前处理
                        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                            fileName = FileHelper.getFileNameNoEx(fileName) + ".timg";
                        }
                    }

                    String savePath = cacheDir + fileName;
                    File f = new File(savePath);
                    // Existing files are never overwritten: "a.timg" becomes "a_1.timg" and then
                    // "a_1_1.timg" until the name is free.
                    while (f.exists()) {
                        fileName = FileHelper.getFileNameNoEx(fileName) + "_1." + FileHelper.getExtensionName(fileName);
                        savePath = cacheDir + fileName;
                        f = new File(savePath);
                    }
                    // A path that resolves outside the user's cache directory, for example through
                    // ".." in the sender's file name, is dropped without storing anything.
                    if (!isInsideDir(app.getCurrentUser(false).getCacheDir(), savePath)) {
                        return;
                    }

                    final String finalSavePath = savePath;
                    MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao();
                    final Msg cMsg = new Msg();
                    cMsg.setContent(fileMsg.getFileName());
                    cMsg.setContent_type(fileMsg.getFileType());
                    cMsg.setFile_size(fileMsg.getFileSize());
                    cMsg.setFile_transferred_size(0L);
                    cMsg.setFile_path(savePath);
                    cMsg.setSeconds(fileMsg.getSeconds());
                    cMsg.setWidth(fileMsg.getWidth());
                    cMsg.setHeight(fileMsg.getHeight());
                    cMsg.setThumbnail(fileMsg.getThumbnail());
                    // Transfer and thumbnail transfer start as not done, with no bytes received
                    // and no retries.
                    cMsg.setTransfer_status(MessageHelper.Transfer_status_no);
                    cMsg.setThumbnail_transfer_status(MessageHelper.Transfer_status_no);
                    cMsg.setRetry_times(0);
                    cMsg.setCreate_time(new Date());
                    // For images the thumbnail path is the same as the file path.
                    if (fileMsg.getFileType().equals("image")) {
                        cMsg.setThumbnail_path(savePath);
                    }

                    Integer otherId = fileMsg.getSenderId();
                    if (fileMsg.getSenderId() == app.getCurrentUser(false).getUser_id().intValue()) {
                        cMsg.setDirectiond("out");
                        cMsg.setView_status(1);
                        cMsg.setPlay_status(1);
                        cMsg.setReceivers_count(fileMsg.getReceiversCount());
                        // An outgoing plain file is already complete on this side, so both
                        // transfer states are set to success.
                        if (fileMsg.getFileType().equals("file")) {
                            cMsg.setTransfer_status(MessageHelper.Transfer_status_success);
                            cMsg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
                        }
                        if (TextUtils.isEmpty(fileMsg.getGroupType())) {
                            cMsg.setReceiver_id(fileMsg.getReceiverId());
                            otherId = cMsg.getReceiver_id();
                        }
                    } else {
                        cMsg.setDirectiond("in");
                        cMsg.setView_status(0);
                        cMsg.setPlay_status(0);
                        cMsg.setReceiver_id(app.getCurrentUser(false).getUser_id());
                    }

                    // The read and desktop-online rules are the same as for chat messages.
                    if (fileMsg.getLastReadId() >= fileMsg.getId()) {
                        cMsg.setView_status(1);
                        cMsg.setPlay_status(2);
                    }
                    if (Boolean.parseBoolean(fileMsg.getPcOnline())) {
                        boolean isNotify = MessageHelper.isNotifyPcOnline(app);
                        if (isNotify || !cMsg.getDirectiond().equals("in")) {
                            cMsg.setView_status(1);
                        } else {
                            cMsg.setView_status(0);
                        }
                    }

                    cMsg.setId(Utility.GetGUID());
                    cMsg.setMsg_time(fileMsg.getSendtime());
                    cMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
                    cMsg.setServer_id(fileMsg.getId());
                    cMsg.setSender_id(fileMsg.getSenderId());
                    cMsg.setSender_name(fileMsg.getSenderName());
                    cMsg.setSender_sex(fileMsg.getSenderSex());
                    cMsg.setSender_head_id(fileMsg.getSenderHeadId());
                    cMsg.setType("im_file");
                    cMsg.setUser_id(app.getCurrentUser(false).getUser_id());
                    cMsg.setGroup_type(fileMsg.getGroupType());
                    cMsg.setGroup_id(fileMsg.getGroupId());

                    // The row is inserted, its group updated and the chat lists told before any
                    // download starts.
                    msgDao.insert(cMsg);
                    String groupName;
                    if (TextUtils.isEmpty(fileMsg.getGroupType())) {
                        groupName = fileMsg.getSenderName();
                    } else {
                        groupName = fileMsg.getGroupName();
                    }
                    MessageHelper.saveMsgGroup("im_file",
                            cMsg.getApp_code(), cMsg.getGroup_type(), cMsg.getGroup_id(), groupName, otherId, app);
                    BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsg", Utility.CreateGson().toJson(cMsg));


                    // After a 300 ms pause, voice, video and image files are requested; an image
                    // marked with thumbnail 1 is fetched in thumbnail mode into its thumbnail
                    // path.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (fileMsg.getFileType().equals("voice")) {
                                IMHelper.receiveFile(app, fileMsg.getId(), finalSavePath, 0);
                            } else if (fileMsg.getFileType().equals("image")) {
                                if (fileMsg.getThumbnail() == 1) {
                                    IMHelper.receiveFile(app, fileMsg.getId(), cMsg.getThumbnail_path(), 1);
                                } else {
                                    IMHelper.receiveFile(app, fileMsg.getId(), finalSavePath, 0);
                                }
                            } else if (fileMsg.getFileType().equals("video")) {
                                IMHelper.receiveFile(app, fileMsg.getId(), finalSavePath, 0);
                            } else if (fileMsg.getSenderId() == app.getCurrentUser(false).getUser_id().intValue()) {
                                if (fileMsg.getFileType().equals("file")) {
                                }
                            }
                        }
                    }).start();
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            } finally {
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.push.msgReceive", new String[]{"msgId"}, new String[]{msgIdTmp});
            }
        }
    }

    /**
     * Counts unread praise and discuss rows for the current user, newest first, at most 20, and
     * updates the badge only when there is at least one; 25 unread gives 20.
     */
    public void badgeWorkcircle() throws Exception {
        if (app.getCurrentUser(false).getDisable_work_circle() == null || app.getCurrentUser(false).getDisable_work_circle().intValue() != 1) {
            WhereCondition cond1 = MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
            DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
            MsgDao msgDao = session.getMsgDao();
            QueryBuilder<Msg> qb = msgDao.queryBuilder();
            cond1 = qb.and(cond1, MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"));
            cond1 = qb.and(cond1, MsgDao.Properties.View_status.eq(0));
            int pageIndex = 0;
            List<Msg> pushMsgs = new ArrayList<Msg>();
            pushMsgs = qb.where(cond1).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(20).offset(20 * pageIndex).list();
            if (pushMsgs.size() > 0) {
                MessageHelper.badgeWorkcircle(app, pushMsgs.size());
            }
        }
    }

    /**
     * Keeps one row of type workcircle per user as an unread marker, inserting it the first time
     * and resetting it to unread afterwards.
     */
    public void badgeWorkciclePoint() throws Exception {
        if (app.getCurrentUser(false).getDisable_work_circle() == null || app.getCurrentUser(false).getDisable_work_circle().intValue() != 1) {

            WhereCondition cond1 = MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
            DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
            MsgDao msgDao = session.getMsgDao();
            QueryBuilder<Msg> qb = msgDao.queryBuilder();
            cond1 = qb.and(cond1, MsgDao.Properties.Type.eq("workcircle"));
            Msg workcicleMsg = qb.where(cond1).limit(1).unique();
            if (workcicleMsg == null) {
                workcicleMsg = new Msg();
                workcicleMsg.setId(Utility.GetGUID());
                workcicleMsg.setUser_id(app.getCurrentUser(false).getUser_id());
                workcicleMsg.setType("workcircle");
                workcicleMsg.setView_status(0);
                msgDao.insert(workcicleMsg);
            } else {
                workcicleMsg.setView_status(0);
                msgDao.update(workcicleMsg);
            }
            if (badgeWorkcircle != null) {
                if (TextUtils.isEmpty(badgeWorkcircle.getText().toString())) {
                }
            }
        }
    }

    /**
     * The first result after splash started an auto-login finishes start-up; any later login
     * result, such as a reconnect, only updates the session id.
     */
    public class LoginReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                // logined is set before anything else, so one start-up login result is acted on at
                // most once.
                if (logined == false) {
                    logined = true;
                    String action = intent.getAction();
                    Utility.DebugMsg(action);
                    if (action.equals("com.dorderio.parent.push.loginRet")) {
                        final Runnable jr = new Runnable() {
                            public void run() {
                                jump();
                            }
                        };
                        // The remaining splash time is waited out on this receiver's thread before
                        // the result is handed on; for example, a result after 800 ms waits
                        // another 1200 ms.
                        if (startTime != 0) {
                            long loadingTime = System.currentTimeMillis() - startTime;
                            if (loadingTime < SHOW_TIME_MIN) {
                                try {
                                    Thread.sleep(SHOW_TIME_MIN - loadingTime);
                                } catch (InterruptedException e) {
                                    Utility.DebugError(e);
                                }
                            }
                        }

                        String msg = intent.getStringExtra("args");
                        // Both callback slots get the same runnable, so jump runs in either case
                        // and then chooses the screen from app.isNeedLogin().
                        app.onLoginRet(msg, handler, jr, jr);
                    } else if (action.equals("com.dorderio.parent.push.loginError")) {
                        String msg = intent.getStringExtra("args");
                        // The error text is put into a JSON-like result with code -1; "timeout"
                        // gives {code:-1,message:"timeout"}, and a null text gives an empty
                        // message.
                        app.setLoginResultMsg("{code:-1,message:\"" + (msg == null ? "" : msg) + "\"}");
                        app.gotoLogin();
                    }
                } else {
                    String action = intent.getAction();
                    Utility.DebugMsg(action);
                    if (action.equals("com.dorderio.parent.push.loginRet")) {
                        String msg = intent.getStringExtra("args");
                        LoginRetMsg loginRet = Utility.CreateGson(true).fromJson(msg, LoginRetMsg.class);
                        app.setSessionId(loginRet.getSessionId());
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    /**
     * Starts true, so login results are treated as reconnects unless splash clears it to wait for
     * an auto-login.
     */
    private boolean logined = true;
    private LoginReceiver loginReceiver = null;

    /**
     * Registered from onCreate and unregistered in onDestroy.
     */
    private void initLoginReceiver() {
        loginReceiver = new LoginReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.dorderio.parent.push.loginRet");
        filters.addAction("com.dorderio.parent.push.loginError");
        BroadcastHelper.registerAppReceiver(this, loginReceiver, filters);
    }

    private TaskmsgActivity.Receiver receiver = null;

    /**
     * Created only on jump's logged-in path; the action list must include every action that
     * Receiver is expected to see.
     */
    private void initReceiver() {
        receiver = new TaskmsgActivity.Receiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.dorderio.parent.push.loginOther");
        filters.addAction("com.dorderio.parent.push.online");
        filters.addAction("com.dorderio.parent.push.offline");
        filters.addAction("com.dorderio.parent.push.newVersion");
        filters.addAction("com.dorderio.parent.changeSelfMotto");
        filters.addAction("com.dorderio.parent.changeSelfHead");
        filters.addAction("com.dorderio.parent.push.orgStructChange");
        filters.addAction("com.dorderio.parent.push.userOnDelete");
        filters.addAction("com.dorderio.parent.orgStructChange");
        filters.addAction("com.dorderio.parent.chatMsg");
        filters.addAction("com.dorderio.parent.chatMsgView");
        filters.addAction("com.dorderio.parent.appMsg");
        filters.addAction("com.dorderio.parent.groupDelete");
        filters.addAction("com.dorderio.parent.sendChatMsgSuccess");
        filters.addAction("com.dorderio.parent.sendChatMsgFail");
        filters.addAction("com.dorderio.parent.chatMsgCall");

        filters.addAction("com.dorderio.parent.workcircle");

        filters.addAction("com.dorderio.parent.chatFileStart");
        filters.addAction("com.dorderio.parent.chatFileFinish");
        filters.addAction("com.dorderio.parent.chatFileFail");
        filters.addAction("com.dorderio.parent.push.msg");
        filters.addAction("com.dorderio.parent.appUnreadCountChange");

        filters.addAction("com.dorderio.parent.appChange");

        filters.addAction("com.dorderio.parent.rebackMessageTab");
        filters.addAction("com.dorderio.parent.attachmentDownloadFinishById");
        filters.addAction("com.dorderio.parent.attachmentUploadFinish");

        filters.addAction("com.dorderio.parent.attachmentDownloadProgress");
        filters.addAction("com.dorderio.parent.attachmentDownloadFinish");
        filters.addAction("com.dorderio.parent.attachmentDownloadFail");

        filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastHelper.registerAppReceiver(this, receiver, filters);
    }

    /**
     * The receivers are unregistered in a single try block, so an exception from one unregister
     * call skips the ones after it and is only logged.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            // receiver stays null when jump went to the login screen, so only registered receivers
            // are removed.
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            if (loginReceiver != null) {
                unregisterReceiver(loginReceiver);
            }
            if (contactsTabFragment != null && contactsTabFragment.receiver != null) {
                unregisterReceiver(contactsTabFragment.receiver);
            }
            if (netdiskTabFragment != null && netdiskTabFragment.netdiskReceiver != null) {
                unregisterReceiver(netdiskTabFragment.netdiskReceiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 防止Fragment重叠
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 调用webapp的方法
     */
    public void evalOpenerScript(String js) {
        // The script runs in the app tab's web view only when both the tab and its web view exist;
        // otherwise the call does nothing.
        if (moreTabFragment != null && moreTabFragment.wv_more != null) {
            WebHelper.CallJs(moreTabFragment.wv_more, js);
        }
    }

    /**
     * Holds the image that showImage is downloading until the download-finished broadcast opens
     * it.
     */
    private String imageCode;

    /**
     * Canonical paths resolve ".." and symbolic links, so "base/attach/../x" counts as inside base
     * while a sibling folder such as "base2/x" does not; a null base is treated as "", and an
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator before the prefix test stops a folder whose name merely starts
            // with the base name from passing.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * args is JSON: a non-empty imagePath opens that file at once, while imageCode opens the
     * cached copy or downloads it first; with neither, nothing happens.
     */
    public void showImage(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if (argsMap.containsKey("imagePath") && argsMap.get("imagePath") != null && !TextUtils.isEmpty(argsMap.get("imagePath").toString())) {
            String imagePath = argsMap.get("imagePath").toString();
            ApplicationHelper.openImage(this, imagePath);
        } else if (argsMap.containsKey("imageCode")) {
            // The code is kept in the field so the download-finished broadcast can find the same
            // file later.
            imageCode = argsMap.get("imageCode").toString();
            String saveFileName = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
            // A code that would place the file outside the attach folder clears the pending code
            // and stops.
            if (!isInsideDir(app.getCurrentUser(false).getCacheDir() + "attach/", saveFileName)) {
                imageCode = null;
                return;
            }
            File socialFile = new File(saveFileName);
            if (socialFile.exists()) {
                ApplicationHelper.openImage(this, saveFileName);
            } else {
                // A non-cancellable horizontal progress dialog stays up until a download-finished
                // or download-failed broadcast dismisses it.
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(imageCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                // The download is started with the same path that the download-finished handler
                // later opens.
                IMHelper.downloadAttach(app, 0, imageCode, socialFile.getPath(), null, 0);
            }
        }
    }
}
