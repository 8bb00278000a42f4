/*
 * Shows a paged list of access log entries for one file. Each page is requested from the netdisk
 * service's personal/listFileLog endpoint on a background thread and added to the list that
 * NetDiskLogAdapter displays. Page state lives in toPage, the count of pages already loaded, and
 * pageCount, taken from the last successful response. A pull-down refresh resets toPage and
 * replaces the list; a push-up load asks for the next page only while pageCount exceeds toPage.
 * Work runs on a new Thread, and UI changes are posted back through the Handler created on the
 * main thread in onCreate.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.widget.SuperSwipeRefreshLayout;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VisitRecordActivity extends BaseActivity {
    /**
     * Shared with the adapter by reference and changed only inside Runnables posted to handler, so
     * its contents change on the main thread.
     */
    private List<NetDiskLogInfo> elements;
    private NetDiskLogAdapter adapter;
    private int fileId;
    /**
     * toPage is 0 before the first success and counts pages loaded since, so each request asks for
     * toPage + 1; pageCount stays 0 until a response arrives.
     */
    private int pageSize = 20, toPage = 0, pageCount = 0;
    private ProgressDialog pd;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it run on the main thread.
     */
    private Handler handler;

    private ListView listView;
    private TextView notice;
    private SuperSwipeRefreshLayout swipe_refresh;
    private TextView titleView;
    private Button bt_text;
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_log);
        listView = (ListView) findViewById(R.id.listview);
        notice = (TextView) findViewById(R.id.notice);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);
        elements = new ArrayList<NetDiskLogInfo>();
        handler = new Handler();

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setText("返回");
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("访问记录");

        // The id of the file whose log is listed; it is 0 when the intent has no id extra.
        fileId = getIntent().getIntExtra("id", 0);
        adapter = new NetDiskLogAdapter(VisitRecordActivity.this, elements);
        listView.setAdapter(adapter);
        // Listeners and the header and footer views are installed before the first load, so their
        // fields are set before any callback can use them.
        onSwipeRefresh();
        getService(true);
    }

    /**
     * Loads the page after toPage; on success it replaces elements when isClear is true and
     * appends to them otherwise.
     */
    private void getService(final boolean isClear) {
        // The dialog is shown through the handler, so it is queued ahead of the dismiss Runnables
        // the worker posts later, and pd is set when they run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(VisitRecordActivity.this);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("fileId", fileId);
                    // Only download accesses are requested, newest first by id.
                    reqMap.put("accessType", "download");
                    // Page numbers sent are 1-based: with toPage at 0 the request asks for page 1.
                    reqMap.put("toPage", toPage + 1);
                    reqMap.put("orderName", "id");
                    reqMap.put("orderType", "desc");
                    Utility.DebugMsg("获得列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listFileLog", reqMap, app);
                    // A code of 0 means success; toPage advances here on the worker thread, before
                    // the rows are parsed on the main thread.
                    if (resMap.get("code").toString().equals("0")) {
                        toPage = toPage + 1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, VisitRecordActivity.this);
                                    Gson gson = Utility.CreateGson();
                                    // dataPage holds pageCount and a rows array of untyped values;
                                    // the rows are turned back into JSON and read as
                                    // NetDiskLogInfo objects through a TypeToken.
                                    HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                                    pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                                    Object[] rowsMap = (Object[]) dataPage.get("rows");
                                    String rowsStr = gson.toJson(rowsMap);
                                    ArrayList<NetDiskLogInfo> infos = gson.fromJson(rowsStr, new TypeToken<ArrayList<NetDiskLogInfo>>() {
                                    }.getType());

                                    // A refresh replaces the list and a load-more appends to it:
                                    // after two pages of 20 the list holds 40, and a refresh
                                    // leaves only the new first page.
                                    if (isClear) elements.clear();
                                    elements.addAll(infos);

                                    adapter.notifyDataSetChanged();
                                    // The notice shows only when the list is empty after a
                                    // successful load.
                                    if (elements.size() == 0) {
                                        notice.setVisibility(View.VISIBLE);
                                    } else {
                                        notice.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A non-zero code leaves toPage unchanged, so the same page is requested
                        // next time; the server message is logged and shown only if the response
                        // has one.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, VisitRecordActivity.this);
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(VisitRecordActivity.this, resMap.get("message").toString());
                                }
                            }
                        });

                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, VisitRecordActivity.this);
                            ApplicationHelper.toastShort(VisitRecordActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();

    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_ok) {

        }
    }

    /**
     * Wires the pull-down refresh, push-up load-more and scroll listeners, and installs the header
     * and footer views whose widgets these listeners update.
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // Resetting toPage makes the next request ask for page 1, and isClear true drops
                // the old rows once that page arrives.
                toPage = 0;
                getService(true);
                //结束刷新
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow turns 180 degrees once releasing would trigger the refresh.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // With pageCount 3 and toPage 3 nothing more is requested; before the first
                // response pageCount is 0, so load-more does nothing then.
                if (pageCount > toPage) {
                    getService(false);
                }
                //结束加载更多
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The swipe layout stays enabled while the list is at its top, so pull-down
                // refresh works, or while pages remain, so push-up loading works; otherwise it is
                // disabled.
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    if (pageCount > toPage) {
                        swipe_refresh.setEnabled(true);
                    } else {
                        swipe_refresh.setEnabled(false);
                    }
                }

            }
        });

    }

    /**
     * Inflates the footer and assigns the footer fields that the load-more listener writes to; it
     * must run before that listener fires.
     */
    private View createFooterView() {
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * Inflates the header and assigns the header fields the refresh listener updates, starting
     * with the arrow shown and the progress bar hidden.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * The back key and the back button both end up in goBack, which finishes the activity.
     */
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }
}
