/*
 * Lets the user fix their current position on a map and return it to the calling screen. onCreate
 * starts a location client with a loading dialog and then builds the map view. The inner
 * MapLocation listener takes a single fix and validates it. It then centres the map on the
 * converted point with a marker, serializes the fix to JSON in locationJson and reveals the
 * address text and the OK button. Pressing OK returns that JSON under the "location" extra with
 * RESULT_OK, and intranet mode additionally imports offline map data at startup.
 */
package com.dorderio.parent.ui.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.bean.Location;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

public class ActivityLocationMap extends BaseActivity {

    /**
     * Assigned in onCreate. The location callback uses it to post dialog dismissal and view
     * updates onto the thread that created it.
     */
    Handler handler = null;
    MeansApplication app;
    MapView mMapView = null;

    BaiduMap mBaiduMap = null;

    MKOfflineMap mOffline = null;
    private Button btn_ok;

    private TextView tv_addr;
    /**
     * Stays null until a valid fix arrives. The OK button is only made visible after this is set.
     */
    private String locationJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //获得地址
        LocationClient locationClient = LocationHelper.GetLocationClient(this, 0, true);

        // The loading dialog is handed to the listener, which dismisses it on the first callback
        // whether or not the fix turns out valid.
        MapLocation cll = new MapLocation(locationClient, UIHelper.showLoadingDialog(this, "正在获取位置，请稍候...."));
        locationClient.registerLocationListener(cll);
        // The listener reads handler, mBaiduMap, tv_addr and btn_ok, all of which are assigned
        // further down in this method.
        locationClient.start();
        app = Utility.GetApplication(this);
        setContentView(R.layout.activity_location_map);

        handler = new Handler();
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(true);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        mBaiduMap = mMapView.getMap();
        // Starts at zoom 15 with no target; the first valid fix recentres the map.
        // setMaxAndMinZoomLevel(20, 11) keeps zoom between 11 and 20, so 15 lies inside that
        // range.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15).build()));
        mBaiduMap.setMaxAndMinZoomLevel(20, 11);

        //离线地图
        if (app.isIntranet()) {
            mOffline = new MKOfflineMap();
            mOffline.init(new MKOfflineMapListener() {
                @Override
                public void onGetOfflineMapState(int type, int state) {
                    // Type 0 passes the reported state to getUpdateInfo, type 4 only writes a
                    // debug log, and every other type is ignored.
                    switch (type) {
                        case 0: {
                            mOffline.getUpdateInfo(state);
                            break;
                        }
                        case 4:
                            Log.d("OfflineDemo", String.format("new offlinemap ver"));
                            break;
                    }
                }
            });

            importFromSDCard();
        }
    }

    /**
     * Requires mOffline to be initialised, which is why it is only called from the intranet
     * branch.
     */
    public void importFromSDCard() {
        mOffline.importOfflineData();
    }

    public void onBackKey() {
        goBack();
    }

    private void goBack() {

        this.finish();

    }

    /**
     * Back finishes without calling setResult, so the caller gets Android's default canceled
     * result. OK attaches the JSON fix, which may still be null if no valid fix has arrived.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            this.finish();
        }
        if (view.getId() == R.id.btn_ok) {
            Intent intet= new Intent();
            intet.putExtra("location",locationJson);
            this.setResult(RESULT_OK,intet);
            goBack();
        }
    }

    @Override
    public void changeTitle(String title) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(title, 16));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView has to be told about the activity's destroy, resume and pause, so each lifecycle
        // method forwards the call after the super call.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Handles exactly one fix: the finally block stops the client after the first callback,
     * whatever its outcome.
     */
    class MapLocation implements BDLocationListener {

        LocationClient client;
        private ProgressDialog pd;

        public MapLocation(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd=pd;
        }

        @Override
        public void onReceiveLocation(final BDLocation bdLocation) {
            try {
                if(pd!=null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissal is posted through handler so it runs on the thread that
                            // owns the activity's views.
                            UIHelper.dismissLoadingDialog(pd, ActivityLocationMap.this);
                        }
                    });

                // Rejects a fix whose latitude and longitude are both Double.MIN_VALUE or both 0.
                // The thrown exception goes to the catch below, which shows its message in a long
                // toast.
                if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE) ||
                        (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                    throw new Exception( "0,位置返回结果无效");
                } else {
                    int locType = bdLocation.getLocType();
                    // Only these four location types draw the marker. Any other type falls through
                    // silently, so the OK button stays hidden while the client is still stopped.
                    if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeCacheLocation) {
                        // Longitude is passed before latitude here. The converted point is used
                        // for both the camera target and the marker.
                        LatLng cenpt = LocationHelper.convertLocation(bdLocation.getLongitude(), bdLocation.getLatitude(), null);
                        MapStatus mMapStatus = new MapStatus.Builder()
                                .target(cenpt)
                                .zoom(15)
                                .build();

                        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
                        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                        mBaiduMap.setMapStatus(mMapStatusUpdate);
                        // Clears earlier overlays so only the marker for this fix is shown.
                        mBaiduMap.clear();
                        //构建Marker图标
                        BitmapDescriptor bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_marka);
                        //构建MarkerOption，用于在地图上添加Marker
                        OverlayOptions option = new MarkerOptions()
                                .position(cenpt)
                                .icon(bitmap);
                        //在地图上添加Marker，并显示
                        mBaiduMap.addOverlay(option);

                        Location location = new Location();
                        location.initFromBDLocation(bdLocation);

                        Gson gson = Utility.CreateGson();
                        // Read later by the OK click in onToolButtonClick, which puts it into the
                        // result intent.
                        locationJson=gson.toJson(location);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // bdLocation is final so the posted runnable can read its address
                                // after this callback returns.
                                tv_addr.setText(bdLocation.getAddrStr());
                                btn_ok.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }
            } catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(ActivityLocationMap.this, "获取位置信息失败：" + ex.getMessage());
                } catch (Exception e) {
                    Utility.DebugError(e);
                }


            } finally {
                try {
                    // Runs after success, rejection or any exception. Errors from stop are
                    // swallowed so they cannot escape the callback.
                    client.stop();
                } catch (Exception ex) {

                }
            }
        }
    }
}
