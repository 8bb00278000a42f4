/*
 * Handles one Baidu location fix for a WebView page: it dismisses the loading dialog, checks the
 * fix, and either calls the page's named JavaScript callback with the location as JSON or shows an
 * alert. The location client is stopped after every callback, whether the fix succeeded, failed or
 * the owning Activity is already finishing, so each start yields one result.
 */
package com.dorderio.parent.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.dorderio.parent.bean.Location;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;

/**
 * 供webview调用百度地图的监听器
 */
public class WebLocationListener implements BDLocationListener {

	private WebView webView;
	private String callbackFunction;
	private Handler handler;
	private ProgressDialog pd;
	private LocationClient locationClient;
	private Context context;

	public WebLocationListener(LocationClient locationClient, WebView webView, String callbackFunction,
                               Handler handler, ProgressDialog pd, Context context) {
		
		this.webView = webView;
		this.callbackFunction = callbackFunction;
		this.handler = handler;
		this.pd = pd;
		this.locationClient = locationClient;
		this.context = context;		

	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Non-Activity contexts count as open; a finishing Activity skips all page work and only
		// stops the client.
		boolean is_open = true;
		if(context instanceof Activity)
		{
			is_open = context != null && !((Activity)context).isFinishing();
		}	
		if(is_open)
		{	
			try {
				if (pd != null) {
					// Dismissal is posted to the handler so it runs on that handler's thread
					// rather than this callback's.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, context);
						}
					});

				}
				// Both coordinates equal to Double.MIN_VALUE, or both zero, count as no fix; the
				// thrown message reaches the page through the alert in the catch.
				if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE)
						|| (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
					throw new Exception("获取位置失败，请检查定位设置");
				}
				int locType = bdLocation.getLocType();
				// 只接受GPS、网络、离线和缓存定位结果
				if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
						|| locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeCacheLocation) {// 获取到位置信息

					Location location = new Location();
					location.initFromBDLocation(bdLocation);
					Gson gson = Utility.CreateGson();
					String locationJson = gson.toJson(location);
					// With callbackFunction onLoc this runs onLoc({...}); with the serialized
					// Location as its argument.
					WebHelper.CallJs(webView, callbackFunction + "(" + locationJson + ");");
				}
				else {
					WebHelper.CallJs(webView, "alert('获取位置失败');");
					throw new Exception("获取位置失败");
				}
			} catch (Exception e) {
				Utility.DebugError(e);
				try {
					WebHelper.CallJs(webView, "alert('" + e.getMessage() + "');");
				} 
				catch (Exception ex) {
					Utility.DebugError(ex);
				}
			} finally {
				try {
					locationClient.stop();
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}
		else
		{
			try {
				locationClient.stop();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

}
