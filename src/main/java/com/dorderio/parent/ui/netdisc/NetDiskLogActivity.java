/*
 * Shows a paged, newest-first log list for one net-disk file. Pages are fetched from the netdisk
 * service on a worker thread, and the results are applied on the main thread through a shared
 * Handler. onCreate reads the file id and look flag from the Intent, binds the adapter to the
 * elements list, installs pull-to-refresh and push-to-load-more, then requests the first page.
 * getListFileLog builds the request and getPublicService sends it and either replaces or appends
 * the rows. toPage and pageCount, updated by each successful response, decide whether another page
 * can be loaded.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * 文件日志列表
 *
 */
public class NetDiskLogActivity  extends BaseActivity {
	/**
	 * Backing list shared with the adapter; it is changed only inside runnables posted to the main
	 * thread, each followed by notifyDataSetChanged.
	 */
	private List<NetDiskLogInfo> elements;
	private NetDiskLogAdapter adapter;
	private ListView listView;
	private int pageSize = 20;
	private int fileId;
	/**
	 * Number of pages loaded so far. A request always asks for toPage + 1, so 0 means nothing is
	 * loaded yet and the next request asks for page 1.
	 */
	private int toPage = 0;
	/**
	 * Total pages reported by the last successful response; load-more and the scroll check compare
	 * it with toPage.
	 */
	private int pageCount = 0;
	private ProgressDialog pd;
	private Button bt_text;
	private TextView notice;
	private Handler handler;
	private SuperSwipeRefreshLayout swipe_refresh;//刷新
	private TextView headerTextView;
	private ProgressBar headerProgressBar;
	private ImageView headerImageView;
	private ImageView footerImageView;
	private TextView footerTextView;
	private ProgressBar footerProgressBar;
	/**
	 * 1 selects the public service path; any other value, including the default 0, selects the
	 * personal one.
	 */
	private int look;
	private TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disk_log);
		listView = (ListView) findViewById(R.id.listview);
		swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);
		elements = new ArrayList<NetDiskLogInfo>();
		// Created on the main thread, so every runnable posted to it runs on the UI thread and may
		// touch views and the list.
		handler = new Handler();
		((Button) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("日志列表");
		Intent intent=getIntent();
		this.fileId=intent.getIntExtra("id",0);
		this.look=intent.getIntExtra("look",0);
		adapter = new NetDiskLogAdapter(this, elements);
		listView.setAdapter(adapter);
		// Builds the header and footer views, which assigns the header and footer fields that the
		// refresh and load-more listeners rely on.
		onSwipeRefresh();
		getListFileLog(true);
	}

	/**
	 * isClear true replaces the list (first load and pull refresh), false appends the next page;
	 * rows are requested ordered by id descending.
	 */
	private void getListFileLog(final boolean isClear) {
		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		reqMap.put("fileId", fileId);
		reqMap.put("pageSize", pageSize);
		reqMap.put("toPage", this.toPage + 1);
		reqMap.put("orderName", "id");
		reqMap.put("orderType", "desc");
		getPublicService("listFileLog", isClear, reqMap);
	}

	private void getPublicService(final String serviceName,
			final boolean isClear, final HashMap<String, Object> reqMap) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskLogActivity.this);

			}
		});
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Example: with look 1 the service becomes public/listFileLog, otherwise
					// personal/listFileLog.
					String service="personal/"+serviceName;
					if(look==1){
						service="public/"+serviceName;
					}
					Utility.DebugMsg("获得文件日志列表服务："
							+ Utility.CreateGson().toJson(reqMap, reqMap.getClass()));

					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("netdisk", service, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						// Advanced on the worker thread as soon as the call succeeds, before the
						// rows are applied. For example, after the first page toPage is 1, so the
						// next load-more asks for page 2.
						toPage = toPage + 1;
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										NetDiskLogActivity.this);
								Gson gson = Utility.CreateGson();
								HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap
										.get("dataPage");
								pageCount = Integer.parseInt(dataPage.get(
										"pageCount").toString());
								// The rows arrive as a plain object array; serializing them back
								// to JSON and parsing with a TypeToken turns them into typed
								// NetDiskLogInfo objects.
								Object[] rowsMap = (Object[]) ((Object[]) dataPage
										.get("rows"));
								String rowsStr = Utility.CreateGson().toJson(
										rowsMap);
								ArrayList<NetDiskLogInfo> infos = gson.fromJson(
										rowsStr,
										new TypeToken<ArrayList<NetDiskLogInfo>>() {
										}.getType());
								if (isClear) {
									elements.clear();
								}
								elements.addAll(infos);
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										NetDiskLogActivity.this);
								// A non-zero code without a message only dismisses the dialog.
								if (resMap.containsKey("message")) {
									Utility.DebugMsg(resMap.get("message")
											.toString());
									ApplicationHelper.Alert(
											NetDiskLogActivity.this,
											resMap.get("message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// Failures of the request itself or of reading its code land here, so the
					// loading dialog is still dismissed and the exception text is shown as a
					// toast.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									NetDiskLogActivity.this);
							ApplicationHelper.toastShort(NetDiskLogActivity.this,
									e.getMessage());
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

	public void onSwipeRefresh() {
		swipe_refresh
				.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
					@Override
					public void onRefresh() {
						headerTextView.setText("正在刷新");
						headerProgressBar.setVisibility(View.GONE);
						headerProgressBar.setVisibility(View.VISIBLE);
						// Resetting toPage restarts paging: the request asks for page 1 and, with
						// isClear, replaces the list.
						toPage = 0;
						getListFileLog(true);
						swipe_refresh.setRefreshing(false);
						headerProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onPullDistance(int distance) {
					}

					@Override
					public void onPullEnable(boolean enable) {
						headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
						headerImageView.setVisibility(View.VISIBLE);
						headerImageView.setRotation(enable ? 180 : 0);
					}
				});
		swipe_refresh.setHeaderView(createHeaderView());
		swipe_refresh.setFooterView(createFooterView());
		swipe_refresh
				.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
					@Override
					public void onLoadMore() {
						footerTextView.setText("正在加载...");
						footerImageView.setVisibility(View.GONE);
						footerProgressBar.setVisibility(View.VISIBLE);
						footerImageView.setVisibility(View.VISIBLE);
						footerProgressBar.setVisibility(View.GONE);
						// Requests only while pages remain; e.g. pageCount 3 with toPage 3 loads
						// nothing and just closes the footer.
						if(pageCount>toPage){
							getListFileLog(false);
						}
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

			// firstVisibleItem是指屏幕当前可显示的第一个item的索引值，索引值从0开始；
			// visibleItemCount是指当前屏幕可以显示的Item个数；
			// totalItemCount是指listview中Item的个数。
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				View firstView = absListView.getChildAt(firstVisibleItem);
				// Pull-to-refresh stays enabled while the list sits at its very top. Elsewhere the
				// layout stays enabled only if more pages remain, which keeps the push-to-load
				// gesture available.
				if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
					swipe_refresh.setEnabled(true);
				}else{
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
	 * Inflates the load-more footer and stores its views in the footer fields that onLoadMore and
	 * onPushEnable update.
	 */
	private View createFooterView() {
		View footerView = LayoutInflater.from(swipe_refresh.getContext())
				.inflate(R.layout.pull_refresh_footer, null);
		footerProgressBar = (ProgressBar) footerView
				.findViewById(R.id.footer_pb_view);
		footerImageView = (ImageView) footerView
				.findViewById(R.id.footer_image_view);
		footerTextView = (TextView) footerView
				.findViewById(R.id.footer_text_view);

		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		footerTextView.setText("上拉加载更多...");
		return footerView;
	}

	// 创建HeaderView
	private View createHeaderView() {
		// Stores the header views in the fields that onRefresh and onPullEnable update, so it has
		// to run before the first pull gesture.
		View headerView = LayoutInflater.from(swipe_refresh.getContext())
				.inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
		headerTextView = (TextView) headerView.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return headerView;
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}
}
