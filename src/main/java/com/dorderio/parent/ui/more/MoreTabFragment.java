/*
 * Shows the app-center tab in one of two modes: a native grid of apps with an optional
 * auto-scrolling banner carousel, or, when the user has an app-center URL, a WebView that loads
 * that URL with user fields substituted into its placeholders. In grid mode, initData either
 * reuses the application's appDatas or has loadData fetch the list on a worker thread. updateData
 * turns known app codes into built-in entries with fixed launch targets, setCategoryApp folds apps
 * under their categories into categoryList for the adapter, and checkTask queries badge services
 * on another thread and publishes the total badge. Worker threads return to the main thread
 * through handler, and appList, categoryList and the application's appDatas and appCategoryDatas
 * are shared by these steps. onActivityResult passes results from launched activities back to the
 * page as JavaScript callbacks.
 */
package com.dorderio.parent.ui.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welroza.clippic.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.im.model.Banner;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.album.AlbumActivity;
import com.dorderio.parent.ui.mail.MailActivity;
import com.dorderio.parent.ui.mail.MailBean;
import com.dorderio.parent.ui.mail.MailHomeActivity;
import com.dorderio.parent.ui.mail.MailUtil;
import com.dorderio.parent.ui.netdisc.NetdiskActivity;
import com.dorderio.parent.ui.notice.NoticeListActivity;
import com.dorderio.parent.ui.schedule.ScheduleActivity;
import com.dorderio.parent.ui.task.TaskHomeActivity;
import com.dorderio.parent.ui.widget.ViewPagerScroller;
import com.dorderio.parent.ui.workReport.MyReport;
import com.dorderio.parent.ui.workcircle.WorkCircleActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.SecurityHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab fragment for the app center; title and context are inherited fields, and title is changed
 * again in onSelect from the user's settings.
 */
public class MoreTabFragment extends BaseTabFragment {
    /**
     * Holds the native grid and banner; it is hidden in web mode so only wv_more is visible.
     */
    private ScrollView scrollview;
    /**
     * 应用列表控件
     */
    MeansGridView gridview;
    /**
     * 应用列表数据
     */
    ArrayList<App> appList;
    /**
     * 应用分类列表数据
     */
    ArrayList<App> categoryList;
    /**
     * 实例化应用列表适配器
     */
    MoreAppAdapter appAdapter;
    /**
     * Main-thread handler for posting results from worker threads; it is created in onCreateView
     * (or in onSelect), and setBadge, updateApp and refreshBadge do nothing while it is still
     * null.
     */
    Handler handler;

    /**
     * WebView控件
     */
    public WebView wv_more;

    /**
     * Read once in onCreateView and used for the banner flags, URL placeholders and badge-service
     * credentials; some later code reads the user from the application again instead.
     */
    private Local_user currentUser;

    /**
     * Banner carousel; pages come from list through MyAdapter, and play advances it automatically.
     */
    private ViewPager viewPager;
    private View item;
    /**
     * One inflated banner page per entry in banners, in the same order, so a page index is also a
     * banners index; MyAdapter keeps this same list.
     */
    List<View> list = new ArrayList<View>();
    private FrameLayout banner;
    private MyAdapter adapter;
    /**
     * Parsed from the user's banner JSON; it becomes an empty array when nothing parses, and it is
     * indexed in parallel with list.
     */
    private Banner[] banners;
    /**
     * Current pager position, set by onPageSelected and advanced by play's handler.
     */
    private int index;
    /**
     * Auto-play thread started by play and interrupted by stop; play starts a new one only when
     * this is null or no longer alive.
     */
    private Thread timer;
    private LinearLayout indicator;
    private ProgressDialog pd;
    /**
     * Stays true until the first banner image finishes loading, so the pager sizing, the first
     * indicator and the auto-play start happen only once.
     */
    private boolean isBannerLoad = true;

    /**
     * Sets the default tab title; onSelect may replace it with the app name or a custom title.
     */
    public MoreTabFragment() {
        title = "应用中心";
    }

    /**
     * Stores the given context so members that run before the view exists have one; onCreateView
     * later replaces it with the inflated view's context.
     */
    public static MoreTabFragment newInstance(Context context) {
        MoreTabFragment newFragment = new MoreTabFragment();
        newFragment.context = context;
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters come from the container at
        // attach time rather than from this call.
        View view = inflater.inflate(R.layout.fragment_more, null);
        context = view.getContext();
        handler = new Handler();

        scrollview = (ScrollView) view.findViewById(R.id.scrollview);
        gridview = (MeansGridView) view.findViewById(R.id.grid_more);
        wv_more = (WebView) view.findViewById(R.id.wv_more);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        indicator = (LinearLayout) view.findViewById(R.id.indicator);
        banner = (FrameLayout) view.findViewById(R.id.banner);

        appList = new ArrayList<App>();
        categoryList = new ArrayList<App>();

        // The current user must be present here, since its fields are read right away without a
        // null check.
        currentUser = getApp(context).getCurrentUser(false);

        String json = currentUser.getBanners();
        // Gson returns null for a null or empty JSON string, so the next line swaps in an empty
        // array and banners.length stays usable.
        banners = Utility.CreateGson(true).fromJson(json, new TypeToken<Banner[]>() {
        }.getType());
        if (banners == null)
            banners = new Banner[]{};


        LayoutInflater inflater_ = LayoutInflater.from(context);
        // An empty app-center URL selects the native grid; any other value hides the grid and
        // loads the URL in the WebView.
        if (TextUtils.isEmpty(Utility.GetApplication(context).getCurrentUser(false).getApp_center_url())) {
            // The carousel is shown only when the flag equals 1; otherwise list stays empty and
            // the adapter reports zero pages.
            if (currentUser.getShow_app_center_banner() != null
                    && currentUser.getShow_app_center_banner().intValue() == 1) {
                banner.setVisibility(View.VISIBLE);
                for (int i = 0; i < banners.length; i++) {

                    // Each page is a fresh inflation of the banner layout, so each has its own
                    // R.id.image for MyAdapter to fill.
                    item = inflater_.inflate(R.layout.activity_banner, null);

                    list.add(item);
                }
            } else {
                banner.setVisibility(View.GONE);
            }


            // The grid is bound to categoryList, which is still empty here and is filled later by
            // setCategoryApp, so later changes need only a data-set notification.
            appAdapter = new MoreAppAdapter(context);
            appAdapter.setData(categoryList);
            gridview.setAdapter(appAdapter);
            gridview.setFocusable(false);
            // Installs the grid click handler; it reads categoryList by position, matching the
            // adapter's data.
            onItemClick();
            // 实例化轮播图适配器
            adapter = new MyAdapter(list);
            viewPager.setAdapter(adapter);

            // Installs a custom scroller with a scroll duration of 1000, so page changes made by
            // play animate at that duration rather than the pager default.
            ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
            scroller.setScrollDuration(1000);
            scroller.initViewPagerScroll(viewPager);


            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // This method will be invoked when the current page is scrolled
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                // With more than one banner, positions range up to Integer.MAX_VALUE, so the
                // modulo maps them back to a dot; for example position 7 with 3 banners lights dot
                // 1.
                @Override
                public void onPageSelected(int position) {
                    index = position;
                    updatePageIndicator(position % banners.length,banners.length);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            //显示等待效果
            showLoadingDialog();

            // When banner pages exist, loading the app list is delayed by 1000 ms; with no banners
            // it starts immediately.
            if (list.size()>0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                }, 1000);
            }else{
                initData();
            }
        } else {
            // Web mode: the native scroll area is hidden and the page takes its place.
            scrollview.setVisibility(View.GONE);
            wv_more.setVisibility(View.VISIBLE);
            WebHelper.InitWebView(wv_more, context);
            wv_more.setLongClickable(true);
            String url = currentUser.getApp_center_url();
            // A relative URL is resolved against the server URL; for example "app/home" becomes
            // the server URL followed by "app/home".
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = getApp(context).getServerUrl() + currentUser.getApp_center_url();
            if (url.contains("{") && url.contains("}")) {
                if (!url.contains("?sessionId=") && !url.contains("&sessionId=") && !TextUtils.isEmpty(getApp(context).getSessionId()))
                    if (url.contains("?"))
                        url += "&sessionId=" + getApp(context).getSessionId();
                    else
                        url += "?sessionId=" + getApp(context).getSessionId();

                // Each placeholder is replaced with the user's field text, or removed when the
                // field is null; {encryptUserInfo} becomes the DES encryption of
                // "orgCode,userCode,password,currentMillis". If anything throws, url keeps its
                // value from before this block, so the page loads with its placeholders
                // unreplaced.
                try {
                    url = url.replace("{userId}", orEmpty(currentUser.getUser_id()))
                            .replace("{userName}", orEmpty(currentUser.getName()))
                            .replace("{userCode}", orEmpty(currentUser.getUser_code()))
                            .replace("{loginName}", orEmpty(currentUser.getLoginname()))
                            .replace("{password}", orEmpty(currentUser.getPassword()))
                            .replace("{encryptPwd}", orEmpty(currentUser.getEncryptPassword()))
                            .replace("{orgId}", orEmpty(currentUser.getOrg_id()))
                            .replace("{orgCode}", orEmpty(currentUser.getOrg_code()))
                            .replace("{encryptUserInfo}", orEmpty(SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY")));
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
            wv_more.loadUrl(url);
        }
        return view;
    }

    /**
     * Category entries (group_apps "1") open CategoryAppActivity with the category id; built-in
     * entries run their own listener; any other entry opens its URL, and an entry with an empty
     * URL and no listener does nothing.
     */
    private void onItemClick() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // categoryList is what the adapter shows, so the clicked position indexes it
                // directly.
                App app = categoryList.get(position);

                if (!TextUtils.isEmpty(app.getGroup_apps()) && app.getGroup_apps().equals("1")) {
                    Intent intent = new Intent(context, CategoryAppActivity.class);
                    intent.putExtra("title", app.getApp_name());
                    intent.putExtra("categoryId", app.getId());
                    startActivity(intent);
                } else {
                    if (app.getOnClickListener() != null) {
                        View.OnClickListener onClickListener = app.getOnClickListener();
                        onClickListener.onClick(view);
                    } else {
                        boolean isRemote = true;
                        // Apps whose deploy value is "客户端" are opened as non-remote; every other
                        // deploy value opens as remote.
                        if (app.getDeploy().equals("客户端")) {
                            isRemote = false;
                        }

                        if (!TextUtils.isEmpty(app.getUrl())) {
                            // A "tel:" URL opens the dialer with that number; any other URL opens
                            // in a blank window with the {appDataId} and {appDataType}
                            // placeholders removed.
                            if (app.getUrl().startsWith("tel:")) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(app.getUrl()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            } else {
                                ApplicationHelper.openBlankWindow(context, app.getUrl().replace("{appDataId}", "").replace("{appDataType}", ""), "", app.getApp_name(), isRemote);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * 生成应用列
     */
    private void initData() {
        if (getApp(context).appDatas.size() > 0) {
            updateData();
        } else {
            loadData();
        }

    }

    /**
     * Fetches the user's apps and categories on a worker thread and, only on success, replaces the
     * application's lists and posts updateData; on any failure the lists stay as they were and
     * only the loading dialog is hidden.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<App> tempList = new ArrayList<App>();
                ArrayList<App> cgList = new ArrayList<App>();

                try {
                    Utility.DebugMsg("加载应用中心数据");
                    HashMap<String, Object> argsMap = new HashMap<String, Object>();
                    // Calls the "sys" service "app/getMyAppList" with no arguments; code "0" means
                    // success, and any other code is thrown below with the server's message.
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "app/getMyAppList", argsMap, getApp(context));

                    if (resMap.get("code").toString().equals("0")) {
                        Object[] categoryMaps = (Object[]) resMap.get("categorys");
                        // Only categories flagged group_apps "1" become entries; each gets
                        // app_code "category" and an icon URL built from icon_code and the current
                        // session id.
                        for (Object obj : categoryMaps) {
                            HashMap<String, Object> appMap = (HashMap<String, Object>) obj;
                            App theApp = new App();
                            if (appMap.get("group_apps") != null) {
                                String group_apps = appMap.get("group_apps").toString();
                                if (!TextUtils.isEmpty(group_apps) && group_apps.equals("1")) {
                                    theApp.setGroup_apps(group_apps);
                                    theApp.setId(Integer.parseInt(appMap.get("id").toString()));
                                    theApp.setParent_id(Integer.parseInt(appMap.get("parent_id").toString()));
                                    theApp.setApp_name(appMap.get("name").toString());
                                    String iconPath = getApp(context).getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + appMap.get("icon_code").toString() + "&sessionId=" + getApp(context).getSessionId();
                                    theApp.setIcon_path(iconPath);
                                    theApp.setApp_code("category");
                                    cgList.add(theApp);
                                }
                            }
                        }

                        Object[] appMaps = (Object[]) resMap.get("apps");
                        for (Object obj : appMaps) {
                            HashMap<String, Object> appMap = (HashMap<String, Object>) obj;

                            App theApp = new App();
                            // app_id, app_code, app_name and deploy are required: toString on a
                            // missing value throws, which ends the whole load through the catch
                            // below.
                            theApp.setApp_id(Integer.parseInt(appMap.get("app_id").toString()));
                            theApp.setApp_code(appMap.get("app_code").toString());
                            theApp.setApp_name(appMap.get("app_name").toString());
                            theApp.setDeploy(appMap.get("deploy").toString());
                            if (appMap.containsKey("category_id") && appMap.get("category_id") != null) {
                                theApp.setCategory_id(Integer.parseInt(appMap.get("category_id").toString()));
                            }
                            // Default icon URI, kept when neither icon_code nor icon_path supplies
                            // one.
                            String iconPath = "drawable://2130837602";
                            // A non-empty icon_code becomes a download URL; an empty icon_code
                            // keeps the default; icon_path is read only when icon_code is absent
                            // or null, with a leading slash removed before the server URL is
                            // added, so "/img/a.png" becomes the server URL followed by
                            // "img/a.png".
                            if (appMap.containsKey("icon_code") && appMap.get("icon_code") != null) {
                                if (!TextUtils.isEmpty(appMap.get("icon_code").toString())) {
                                    iconPath = getApp(context).getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + appMap.get("icon_code").toString() + "&sessionId=" + Utility.GetApplication(context).getSessionId();
                                }
                            } else if (appMap.containsKey("icon_path") && appMap.get("icon_path") != null) {
                                iconPath = appMap.get("icon_path").toString();
                                if (iconPath.startsWith("/"))
                                    iconPath = iconPath.substring(1);
                                iconPath = getApp(context).getServerUrl() + iconPath;
                            }

                            String url = null;

                            // "url" takes priority over "url_phone"; a leading slash is removed,
                            // but the server URL is not added here.
                            if (appMap.containsKey("url") && appMap.get("url") != null) {
                                url = appMap.get("url").toString();

                                if (url.startsWith("/"))
                                    url = url.substring(1);
                            } else if (appMap.containsKey("url_phone") && appMap.get("url_phone") != null) {
                                url = appMap.get("url_phone").toString();

                                if (url.startsWith("/"))
                                    url = url.substring(1);
                            }
                            theApp.setIcon_path(iconPath);
                            theApp.setUrl(url);
                            if (appMap.get("get_badge_service") != null)
                                theApp.setGet_badge_service(appMap.get("get_badge_service").toString());
                            tempList.add(theApp);
                        }

                        // The application's lists are replaced only after both loops succeed, so a
                        // partial parse never reaches them.
                        getApp(context).appDatas.clear();
                        getApp(context).appDatas.addAll(tempList);

                        getApp(context).appCategoryDatas.clear();
                        getApp(context).appCategoryDatas.addAll(cgList);
                        FileCacheHelper appCache = new FileCacheHelper(context);
                        // Categories are cached as JSON under "app_categoty_" plus the user id;
                        // the apps themselves are cached later by checkTask under "app_" plus the
                        // user id.
                        appCache.save("app_categoty_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(cgList));

                        // updateData touches the adapter's lists, so it is posted to the main
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateData();
                            }
                        });
                    } else throw new Exception(String.valueOf(resMap.get("message")));
                } catch (Exception ex) {
                    // A non-zero code arrives here through the thrown exception, as does any
                    // parsing failure.
                    Utility.DebugError(ex);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds appList from appDatas: each known code becomes a new App with a fixed id from 1 to
     * 10, a fixed name, a local icon and a launch listener, copying app_id, category_id, unread
     * count and badge service; unknown codes are added as they are. Because checkTask copies
     * appList back into appDatas, this loop may meet entries it built before, and rebuilding them
     * by code keeps them stable.
     */
    private void updateData() {
        appList.clear();
        for (App app : getApp(context).appDatas) {
            String appCode = app.getApp_code();
            if (appCode.equals("task")) {
                App appTask = new App();
                appTask.setApp_code("task");
                appTask.setApp_id(app.getApp_id());
                appTask.setId(1);
                appTask.setCategory_id(app.getCategory_id());
                appTask.setApp_name("任务安排");
                appTask.setUnreadCount(app.getUnreadCount());
                appTask.setIcon_id(R.drawable.app_task);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appTask.setGet_badge_service(app.getGet_badge_service());
                appTask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, TaskHomeActivity.class);
                    }
                });
                appList.add(appTask);
            } else if (appCode.equals("notice")) {
                App appNotice = new App();
                appNotice.setApp_code("notice");
                appNotice.setApp_id(app.getApp_id());
                appNotice.setId(2);
                appNotice.setCategory_id(app.getCategory_id());
                appNotice.setApp_name("公告通知");
                appNotice.setUnreadCount(app.getUnreadCount());
                appNotice.setIcon_id(R.drawable.app_notice);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appNotice.setGet_badge_service(app.getGet_badge_service());
                appNotice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, NoticeListActivity.class);
                    }
                });
                appList.add(appNotice);
            } else if (appCode.equals("report")) {
                App appReport = new App();
                appReport.setApp_code("report");
                appReport.setApp_id(app.getApp_id());
                appReport.setId(3);
                appReport.setCategory_id(app.getCategory_id());
                appReport.setApp_name("工作汇报");
                appReport.setUnreadCount(app.getUnreadCount());
                appReport.setIcon_id(R.drawable.app_report);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appReport.setGet_badge_service(app.getGet_badge_service());
                appReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, MyReport.class);
                    }
                });
                appList.add(appReport);
            } else if (appCode.equals("netdisc")) {
                App appNetdisc = new App();
                appNetdisc.setApp_code("netdisc");
                appNetdisc.setApp_id(app.getApp_id());
                appNetdisc.setId(4);
                appNetdisc.setCategory_id(app.getCategory_id());
                appNetdisc.setApp_name("网盘");
                appNetdisc.setUnreadCount(app.getUnreadCount());
                appNetdisc.setIcon_id(R.drawable.app_netdisc);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appNetdisc.setGet_badge_service(app.getGet_badge_service());
                appNetdisc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, NetdiskActivity.class);
                    }
                });
                appList.add(appNetdisc);
            } else if (appCode.equals("album")) {
                App appAlbum = new App();
                appAlbum.setApp_code("album");
                appAlbum.setApp_id(app.getApp_id());
                appAlbum.setId(5);
                appAlbum.setCategory_id(app.getCategory_id());
                appAlbum.setApp_name("相册");
                appAlbum.setUnreadCount(app.getUnreadCount());
                appAlbum.setIcon_id(R.drawable.app_album);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appAlbum.setGet_badge_service(app.getGet_badge_service());
                appAlbum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, AlbumActivity.class);
                    }
                });
                appList.add(appAlbum);
            } else if (appCode.equals("schedule")) {
                App appSchedule = new App();
                appSchedule.setApp_code("schedule");
                appSchedule.setApp_id(app.getApp_id());
                appSchedule.setId(6);
                appSchedule.setCategory_id(app.getCategory_id());
                appSchedule.setApp_name("日程安排");
                appSchedule.setUnreadCount(app.getUnreadCount());
                appSchedule.setIcon_id(R.drawable.app_schedule);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appSchedule.setGet_badge_service(app.getGet_badge_service());
                appSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, ScheduleActivity.class);
                    }
                });
                appList.add(appSchedule);
            } else if (appCode.equals("massSMS")) {
                App appSms = new App();
                appSms.setApp_code("massSMS");
                appSms.setApp_id(app.getApp_id());
                appSms.setId(7);
                appSms.setCategory_id(app.getCategory_id());
                appSms.setApp_name("群发短信");
                appSms.setUnreadCount(app.getUnreadCount());
                appSms.setIcon_id(R.drawable.app_sms);
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    appSms.setGet_badge_service(app.getGet_badge_service());
                appSms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchActivity(MoreTabFragment.this, MassSmsActivity.class);
                    }
                });
                appList.add(appSms);
            } else if (appCode.equals("netdisk")) {
                // The "netdisk" app appears only when the user's appcenter_netdisk flag is 1;
                // otherwise it is dropped.
                if (currentUser.getAppcenter_netdisk() != null && currentUser.getAppcenter_netdisk().intValue() == 1) {
                    App appNetdisc = new App();
                    appNetdisc.setApp_code("netdisk");
                    appNetdisc.setApp_id(app.getApp_id());
                    appNetdisc.setId(8);
                    appNetdisc.setCategory_id(app.getCategory_id());
                    appNetdisc.setApp_name("云盘");
                    appNetdisc.setUnreadCount(app.getUnreadCount());
                    appNetdisc.setIcon_id(R.drawable.app_netdisc);
                    if (!TextUtils.isEmpty(app.getGet_badge_service()))
                        appNetdisc.setGet_badge_service(app.getGet_badge_service());
                    appNetdisc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.launchActivity(MoreTabFragment.this, NetdiskActivity.class);
                        }
                    });
                    appList.add(appNetdisc);
                }
            } else if (appCode.equals("mail")) {
                // When bottom_mail is 1 the mail app is left out of the grid entirely.
                if (currentUser.getBottom_mail() != null && currentUser.getBottom_mail().intValue() == 1) {
                    //邮件归入底部导航条
                } else {
                    App appMail = new App();
                    appMail.setApp_code("mail");
                    appMail.setApp_id(app.getApp_id());
                    appMail.setId(9);
                    appMail.setCategory_id(app.getCategory_id());
                    appMail.setApp_name("邮件");
                    // mailCount is overwritten only by a positive stored count, so a value set by
                    // setBadge survives a rebuild: after setBadge("mail", 3), a rebuild with a
                    // stored count of 0 still shows 3.
                    if (app.getUnreadCount() > 0)
                        mailCount = app.getUnreadCount();
                    appMail.setUnreadCount(mailCount);
                    appMail.setIcon_id(R.drawable.icon_mail);
                    appMail.setIcon_path(app.getIcon_path());
                    if (!TextUtils.isEmpty(app.getGet_badge_service()))
                        appMail.setGet_badge_service(app.getGet_badge_service());
                    appMail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens MailActivity when MailUtil has saved data under the user id
                            // plus "_mail", and MailHomeActivity otherwise.
                            Intent intent = new Intent(context, MailHomeActivity.class);
                            MailBean bean = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
                            if (bean != null){
                                intent = new Intent(context, MailActivity.class);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            context.startActivity(intent);
                        }
                    });
                    appList.add(appMail);
                }
            } else if (appCode.equals("workcircle")) {
                App workCircleMail = new App();
                workCircleMail.setApp_code("workcircle");
                workCircleMail.setApp_id(app.getApp_id());
                workCircleMail.setId(10);
                workCircleMail.setCategory_id(app.getCategory_id());
                workCircleMail.setApp_name("工作圈");
                workCircleMail.setUnreadCount(app.getUnreadCount());
                workCircleMail.setIcon_id(R.drawable.tab_workcircle_sel);
                workCircleMail.setIcon_path(app.getIcon_path());
                if (!TextUtils.isEmpty(app.getGet_badge_service()))
                    workCircleMail.setGet_badge_service(app.getGet_badge_service());
                workCircleMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(context, WorkCircleActivity.class));
                    }
                });
                appList.add(workCircleMail);
            } else {
                appList.add(app);
            }
        }

        setCategoryApp();
    }

    /**
     * Builds categoryList as every category in order, followed by each app that belongs to none of
     * them; apps inside a category are left out here and reached through CategoryAppActivity. For
     * example, categories [A with id 5] and apps [x in category 5, y in category 0] give [A, y].
     * Without categories, all of appList is shown flat.
     */
    private void setCategoryApp() {
        categoryList.clear();
        List<App> lists = new ArrayList<>();
        // A working copy, so removing categorized apps does not change appList itself.
        lists.addAll(appList);
        if (getApp(context).appCategoryDatas.size() > 0) {
            for (App cg : getApp(context).appCategoryDatas) {
                categoryList.add(cg);
                List<App> del = new ArrayList<>();
                for (App app : lists) {
                    if (app.getCategory_id() == cg.getId()) {
                        del.add(app);
                    }
                }

                lists.removeAll(del);
            }
            // The remaining objects are the same ones held in appList, so later badge updates made
            // through appList show in the grid without rebuilding this list.
            categoryList.addAll(lists);
        } else {
            categoryList.addAll(appList);
        }

        // Posted so the adapter is notified on the main thread; checkTask then starts the badge
        // refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                appAdapter.notifyDataSetChanged();
                checkTask();
            }
        });
    }

    /**
     * Total badge published to the More tab; checkTask resets it and sets it from its own sum, and
     * setBadge adds to it.
     */
    private int newAppMsgCount = 0;
    /**
     * Last known mail unread count, kept across rebuilds by updateData.
     */
    private int mailCount = 0;

    /**
     * 获取各应用的角标数
     */
    public void checkTask() {
        newAppMsgCount = 0;
        if (appList.size() != 0) {
            new Thread(new Runnable() {
                // 每次刷新各自计数，重叠的刷新不会重复累加
                private int count = 0;

                @Override
                public void run() {
                    try {
                        // The loop is indexed so each result is written back to the same entry
                        // through appList.get(i).
                        for (int i = 0; i < appList.size(); i++) {
                            App app = appList.get(i);
                            String badgeService = app.getGet_badge_service();
                            if (!TextUtils.isEmpty(badgeService)) {
                                String appCode = app.getApp_code();
                                if (badgeService.startsWith("http")) {
                                    // Same four-field credential string as the web-mode
                                    // {encryptUserInfo}, with the current time added on each
                                    // request.
                                    String replace = currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis();
                                    String url = badgeService.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(replace, "YOUR_DES_KEY"));
                                    try {
                                        String resStr = ServerHelper.RequestService(url, getApp(context));
                                        Utility.DebugMsg(resStr);

                                        Gson gson = Utility.CreateGson();
                                        if (resStr != null) {
                                            HashMap<String, Object> resMap = gson.fromJson(resStr, getApp(context).mapTypeToken);
                                            if (resMap.get("code").toString().equals("0")) {
                                                int unreadCount = Integer.parseInt(resMap.get("badge").toString());

                                                if (unreadCount > 0) {
                                                    count += unreadCount;
                                                }

                                                appList.get(i).setUnreadCount(unreadCount);
                                            } else {
                                                String mess = resMap.get("message").toString();
                                                Utility.DebugMsg(mess);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Utility.DebugError(e);
                                    }
                                } else {
                                    HashMap<String, Object> argsMap = new HashMap<String, Object>();
                                    // Every non-http badge service value leads to this same call;
                                    // an exception here escapes to the outer catch and skips the
                                    // remaining apps and the cache save, though the finally block
                                    // still runs.
                                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getBadge", argsMap, getApp(context));
                                    if (resMap.get("code").toString().equals("0")) {
                                        int unreadCount = Integer.parseInt(resMap.get("badge").toString());

                                        if (unreadCount > 0) {
                                            count += unreadCount;
                                        }

                                        appList.get(i).setUnreadCount(unreadCount);
                                    } else {
                                        Utility.DebugMsg(resMap.get("message").toString());
                                    }
                                }
                            }
                        }
                        // appDatas now holds the built-in entries as well, which is why updateData
                        // must handle entries it built itself.
                        getApp(context).appDatas.clear();
                        getApp(context).appDatas.addAll(appList);
                        FileCacheHelper appCache = new FileCacheHelper(context);
                        appCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));

                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                    } finally {
                        // Runs whether the loop succeeded or not, so the loading dialog is always
                        // dismissed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 刷新列表项中的数字提醒图标
                                hideLoadingDialog();
                                // A fresh adapter over categoryList makes the grid rebuild every
                                // cell with the new unread counts.
                                appAdapter = new MoreAppAdapter(context);
                                appAdapter.setData(categoryList);
                                gridview.setAdapter(appAdapter);
                                appAdapter.notifyDataSetChanged();
                                adapter.notifyDataSetChanged();
                                // The total from this run replaces any earlier value, including
                                // increments made by setBadge.
                                newAppMsgCount = count;
                                MessageHelper.badgeMore(getApp(context), newAppMsgCount);
                            }
                        });
                    }
                }
            }).start();
        } else hideLoadingDialog();
    }

    /**
     * Updates the first app whose code matches: mail and workcircle take num as their count, mail
     * also updating mailCount, while any other app adds num to its existing count and to the
     * total; for example a count of 2 with num 3 becomes 5. It then caches appList, refreshes the
     * grid and publishes the total.
     */
    public void setBadge(String appCode, int num) {
        if (handler != null) {
            if (appList == null) {
                appList = new ArrayList<App>();

                initData();
            }

            for (App app : appList) {
                if (app.getApp_code().equals(appCode)) {
                    if (appCode.equals("mail")) {
                        mailCount = num;
                        app.setUnreadCount(num);
                    } else if (appCode.equals("workcircle")) {
                        app.setUnreadCount(num);
                    } else {
                        newAppMsgCount += num;
                        app.setUnreadCount(num + app.getUnreadCount());
                    }
                    // Stops at the first match, so duplicate codes update only one entry.
                    break;
                }
            }

            FileCacheHelper appCache = new FileCacheHelper(context);
            try {
                appCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
            } catch (IOException e) {
                Utility.DebugError(e);
            }
            // Entries in appList are the same objects shown by categoryList, so rebinding shows
            // the new count for any app listed at top level.
            gridview.setAdapter(appAdapter);
            appAdapter.notifyDataSetChanged();
            MessageHelper.badgeMore(getApp(context), newAppMsgCount);
        }
    }

    /**
     * Applies a pushed change to appList: "addApp" appends an App parsed from JSON, "deleteApp"
     * removes the first app whose id equals the integer in content, and "updateApp" replaces the
     * first entry with the same app_id. setCategoryApp then rebuilds the grid and refreshes the
     * badges.
     */
    public void updateApp(String type, String content) {
        if (handler != null) {
            if (type.equals("addApp")) {
                App app = Utility.CreateGson().fromJson(content, App.class);
                appList.add(app);
            } else if (type.equals("deleteApp")) {
                for (App app : appList) {
                    // A non-numeric content makes Integer.parseInt throw to the caller.
                    if (app.getApp_id() == Integer.parseInt(content)) {
                        appList.remove(app);
                        // Leaving the loop right after removal keeps the for-each iterator from
                        // advancing over a list that was just changed.
                        break;
                    }
                }
            } else if (type.equals("updateApp")) {
                App theApp = Utility.CreateGson().fromJson(content, App.class);
                for (int i = 0; i < appList.size(); i++) {
                    if (theApp.getApp_id() == appList.get(i).getApp_id()) {
                        appList.set(i, theApp);
                        break;
                    }
                }
            }

            setCategoryApp();
        }
    }

    /**
     * Re-runs checkTask when the app list already exists; otherwise it starts a fresh load through
     * initData.
     */
    public void refreshBadge() {
        if (handler != null) {
            if (appList == null) {
                appList = new ArrayList<App>();

                initData();
            } else {
                checkTask();
            }
        }
    }

    /**
     * 显示等待效果
     */
    private void showLoadingDialog() {
        // Posted, so it can be called from any thread; pd is assigned only when the post runs on
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(context, "刷新中...", true);
            }
        });
    }

    /**
     * 隐藏等待效果
     */
    private void hideLoadingDialog() {
        // Must run on the main thread, which is why worker threads post it; clearing pd turns a
        // second call into a no-op, and an exception from dismiss is printed and pd is still
        // cleared.
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pd = null;
        }
    }

    /**
     * 跳转到当前标签页后，处理更多菜单
     */
    @Override
    public void onSelect() {
        // Creates the handler if the view has not been built yet, so later posts have one to use.
        if (handler == null) {
            handler = new Handler();
        }

        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("text", "刷新");
        // The single "刷新" menu item reloads from the server in grid mode, bypassing the appDatas
        // reuse in initData, and reloads the page in web mode.
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_url())) {
                    showLoadingDialog();
                    loadData();
                } else {
                    wv_more.reload();
                }
            }
        });
        moreMenuList.add(map);

        ((TaskmsgActivity) context).createMoreMenu(moreMenuList);
        ((TaskmsgActivity) context).changeLeftIcon(false);
        // The only_app_center flag must be non-null here, since intValue is called on it directly;
        // a value of 1 uses the app name as the title, and a non-empty app_center_title overrides
        // either choice.
        if (getApp(context).getCurrentUser(false).getOnly_app_center().intValue() == 1)
            title = context.getResources().getString(R.string.app_name);
        if (!TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_title()))
            title = getApp(context).getCurrentUser(false).getApp_center_title();
        ((TaskmsgActivity) context).changeTitle(title);
        try {
            if (gridview != null) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unless work circle is disabled (flag 1), counts the user's unviewed praise and discuss
     * messages, newest first and at most 20, so 35 unread show as 20. The count goes to the
     * workcircle entry and the grid is rebound. Queries run on the calling thread, and errors are
     * thrown to the caller.
     */
    public void showUnreadMsg(MeansApplication app) throws Exception {

        if (app.getCurrentUser(false).getDisable_work_circle() == null || app.getCurrentUser(false).getDisable_work_circle().intValue() != 1) {

            WhereCondition whereCondition = MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
            DaoSession daoSession = DBHelper.getSession(app.getApplicationContext(), true);
            MsgDao dao = daoSession.getMsgDao();

            QueryBuilder<Msg> builder = dao.queryBuilder();
            whereCondition = builder.and(whereCondition, MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"));
            whereCondition = builder.and(whereCondition, MsgDao.Properties.View_status.eq(0));

            int currentCount = 0;
            List<Msg> pushMsgs = builder.where(whereCondition)
                    .orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(20).offset(currentCount).list();
            if (pushMsgs != null) {
                for (int i = 0; i < appList.size(); i++) {
                    if (appList.get(i).getApp_code().equals("workcircle")) {
                        appList.get(i).setUnreadCount(pushMsgs.size());
                        gridview.setAdapter(appAdapter);
                        appAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled; each branch calls the JavaScript
        // function stored in the activity's resultProcessor under a request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                if (wv_more != null) {
                    // The scanned text is escaped and passed as a single-quoted string, so a value
                    // of it's becomes callback('it\'s');.
                    String value = data.getExtras().getString("value");
                    WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + escapeJs(value) + "');");
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.QiaoMaSelector.value()) {

            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    // Only the "clip" type is handled: the chosen originals are joined with "|"
                    // and sent to the clip activity, whose result returns as ClipPhoto; for
                    // example paths a and b build "|a|b", and substring(1) gives "a|b".
                    String type = data.getExtras().getString("type");
                    if (type != null && type.equals("clip")) {
                        List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                        if (photos != null && !photos.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (PhotoModel photo : photos) {
                                sb.append("|" + photo.getOriginalPath());
                            }

                            if (!TextUtils.isEmpty(sb.toString())) {
                                String paths = sb.toString().substring(1);
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("path", paths);
                                CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
                            }
                        }

                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
                // File work and upload run off the main thread; the clipped file is moved into the
                // users/selfHead/ cache as the user id plus ".timg" and uploaded as
                // "sys.userHead".
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.hasExtra("path")) {
                            MeansApplication app = Utility.GetApplication(context);
                            String path = data.getExtras().getString("path");
                            String cachePath = FileHelper.getCacheDir("users/selfHead/");
                            String newFileName = app.getCurrentUser(false).getUser_id() + ".timg";
                            FileHelper.cutGeneralFile(path, cachePath, newFileName);
                            //上传当前图片到服务器
                            IMHelper.uploadAttach(app, "sys.userHead", cachePath + newFileName, Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);
                            // After 1000 ms the no-argument callback registered for PhotoSelector,
                            // not ClipPhoto, is called, since that code started the flow from the
                            // page.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //完成后回调
                                    WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(MediaHelper.ActivityRequestCode.PhotoSelector.value()) + "();");
                                }
                            }, 1000);
                        }
                    }
                }).start();
            } else if (requestCode == MediaHelper.ActivityRequestCode.ChangePwSelector.value()) {
                //完成后回调
                WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "();");
            } else {
                // A result that looks like a JSON array or object is passed raw; anything else is
                // passed as a quoted string.
                if (data.hasExtra("args") && wv_more != null) {
                    String result = data.getStringExtra("args");
                    // && binds tighter than ||, so this means (starts "[" and ends "]") or (starts
                    // "{" and ends "}"): "[1,2]" gives fn([1,2]), while "ok" gives fn('ok').
                    if (result.startsWith("[") && result.endsWith("]") || result.startsWith("{") && result.endsWith("}"))
                        WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "(" + result + ")");
                    else
                        WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + escapeJs(result) + "')");
                }
            }
        }
    }

    /**
     * Turns a null field into an empty string, so a missing user value removes its placeholder
     * instead of inserting "null".
     */
    private static String orEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 转义后放入JS单引号字符串
     */
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Back key handling is delegated to the host activity, which must be a TaskmsgActivity.
     */
    @Override
    public void onBackKey() {
        ((TaskmsgActivity) context).onBackKey();
    }


    /**
     * Rebuilds every dot on each call: each is 13 by 13 pixels with margins, the dot at index uses
     * the selected image, and the row is hidden when there is one page or none. For example index
     * 1 with size 3 gives ○●○.
     */
    protected final void updatePageIndicator(int index, int size) {
        indicator.removeAllViews();

        for (int i = 0; i < size; i++) {
            ImageView item = new ImageView(context);
            LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(13, 13);
            params_linear.setMargins(5, 8, 5, 8);
            item.setLayoutParams(params_linear);
            if (index == i) {
                item.setImageResource(R.drawable.page_boot_img_icon1);
            } else {
                item.setImageResource(R.drawable.page_boot_img_icon);
            }
            indicator.addView(item);
        }
        if (size <= 1) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Interrupting ends the thread's sleep, and the empty catch in play then ends it; clearing
     * timer lets the next play start a new thread.
     */
    public final void stop() {
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }

    /**
     * Every durn milliseconds, the timer thread signals a handler that moves the pager to the next
     * index. The handler is bound to the looper of the calling thread, so the caller must have
     * one. A new thread starts only when none is running, so repeated calls do not stack timers;
     * play(3000) pages every 3 seconds.
     */
    public final void play(final long durn) {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                index++;

                // Wraps to page 0 at the adapter count; with several banners that count is
                // Integer.MAX_VALUE, so in practice the index just keeps rising and the modulo in
                // instantiateItem picks the banner.
                if (index >= adapter.getCount()) {
                    index = 0;
                }
                viewPager.setCurrentItem(index);
            }
        };
        if (timer == null || !timer.isAlive()) {
            timer = new Thread() {
                public void run() {
                    try {
                        // Loops until interrupted; the resulting InterruptedException falls into
                        // the empty catch and the thread ends.
                        while (true) {
                            Thread.sleep(durn);
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            timer.start();
        }
    }

    /**
     * Carousel adapter that reuses one view per banner for every position: with more than one
     * banner it reports Integer.MAX_VALUE pages and maps each position to a view by modulo,
     * loading that banner's image into the view as it is created.
     */
    private class MyAdapter extends PagerAdapter {
        private List<View> mList;
        private DisplayImageOptions displayImageOptions;

        public MyAdapter(List<View> list) {
            mList = list;
            // RGB_565 uses 2 bytes per pixel instead of 4; images are kept in memory and on disk,
            // and each view is cleared before a new load.
            displayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        }

        @Override
        public int getCount() {
            // Zero banners give 0 pages, one gives 1 with no looping, and three give
            // Integer.MAX_VALUE so the user can keep swiping in either direction.
            return mList.size() > 1 ? Integer.MAX_VALUE : mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pageIndex) {
            // Maps a virtual position to a real page; for example pageIndex 10 with 3 banners
            // gives 1, which also indexes banners.
            final int position = pageIndex % mList.size();
            final ImageView imageView = (ImageView) mList.get(position).findViewById(R.id.image);

            MeansApplication app = Utility.GetApplication(context);
            // Image URL built from the server URL and the banner's file code.
            String url = app.getServerUrl() + "TaskMsgDownload?fileCode=" + banners[position].getCode();

            BitmapHelper.getImageLoader(getActivity(), BitmapHelper.ImageLoaderType_splash).displayImage(url, imageView, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Scales the image to the screen width while keeping its aspect ratio; for
                    // example a 1080-pixel screen and a 540 by 270 bitmap give scaleX 2.0 and 1080
                    // by 540, and only the new height is used below.
                    int scale = context.getResources().getDisplayMetrics().widthPixels;
                    float scaleX = scale / (float) bitmap.getWidth();
                    int newW = (int) (bitmap.getWidth() * scaleX);
                    int newH = (int) (bitmap.getHeight() * scaleX);
                    Bitmap newBit = Bitmap.createScaledBitmap(bitmap, newW, newH, true);

                    // The first image to finish starts the indicator and auto-play (when there are
                    // several pages) and sets the pager's height to that image's scaled height.
                    if (isBannerLoad) {
                        isBannerLoad = false;
                        if (mList.size() > 1) {
                            updatePageIndicator(0, mList.size());
                            play(3000);
                        }

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
                        layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
                        layoutParams.height = newBit.getHeight();
                        viewPager.setLayoutParams(layoutParams);

                        adapter.notifyDataSetChanged();
                    }

                    // The cast requires the image's parent in the banner layout to be a
                    // LinearLayout.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
                            .getLayoutParams();
                    params.width = LinearLayout.LayoutParams.FILL_PARENT;
                    params.height = newBit.getHeight();
                    imageView.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the banner's link in a blank window with a back label; a
                            // banner with a null URL ignores the click.
                            String urlPath = banners[position].getUrl();
                            if (urlPath != null) {
                                ApplicationHelper.openBlankWindow(context, urlPath, "返回", "", true);
                            }
                        }
                    });
                }
            });


            // The same few views serve many positions and destroyItem removes nothing, so each
            // view is detached before being added again, since a view can have only one parent.
            container.removeView(mList.get(position));
            container.addView(mList.get(position));
            return mList.get(position);
        }
    }
}
