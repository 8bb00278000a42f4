/*
 * Shows a point taken from the intent's "latitude" and "longitude" extras as a marker on a map. A
 * button hands that point to an external navigation app through a route-planning URI. A location
 * client runs once at start; its listener only records the device position as a "lat,lng" string
 * in curLocation and logs it. In intranet mode the screen shows an extra button that opens
 * OffLineMapActivity and imports offline map data at startup. MapView lifecycle calls are
 * forwarded from the activity.
 */
package com.dorderio.parent.ui.map;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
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
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

public class MapActivity extends BaseActivity {

    Handler handler = null;
    MeansApplication app;
    MapView mMapView = null;
    /**
     * Destination read from the intent extras. A missing extra defaults to 0, so the marker would
     * sit at 0,0.
     */
    double longitude, latitude;
    BaiduMap mBaiduMap = null;

    MKOfflineMap mOffline = null;
    /**
     * Written only by ChatLocationListener; the rest of the activity never reads it.
     */
    private String curLocation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = Utility.GetApplication(this);
        LocationClient locationClient = LocationHelper.GetLocationClient(this, 0, true);
        ChatLocationListener cll = new ChatLocationListener(locationClient);
        locationClient.registerLocationListener(cll);
        // As in the picker screen, the listener stops this client after its first callback.
        locationClient.start();
        setContentView(R.layout.activity_map);

        handler = new Handler();
        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        // LatLng takes latitude first; the same point is used for the camera target and the
        // marker.
        LatLng p = new LatLng(latitude, longitude);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(true);
        Button buttonMore = (Button) findViewById(R.id.btn_more);
        Button btn_route = (Button) findViewById(R.id.btn_more1);

        btn_route.setText("导航");
        boolean isHasInstall = isInstallApp("com.baidu.BaiduMap");
        if (!isHasInstall) {
            isHasInstall = isInstallApp("com.autonavi.minimap");
        }
        btn_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent gdIn = new Intent();
                    gdIn.setAction("android.intent.action.VIEW");
                    gdIn.addCategory("android.intent.category.DEFAULT");
                    // Coordinates are concatenated in their default double string form. For
                    // example, latitude 39.9 and longitude 116.4 give dlat=39.9&dlon=116.4.
                    Uri uri = Uri.parse("amapuri://route/plan/?sourceApplication=appname&dlat=" + latitude + "&dlon=" + longitude + "&dev=0&t=0");
                    gdIn.setData(uri);
                    // setPackage restricts the intent to that single package. If it is not
                    // installed, startActivity throws ActivityNotFoundException, which the catch
                    // only prints.
                    gdIn.setPackage("com.autonavi.minimap");
                    startActivity(gdIn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The button that opens the offline map manager is only shown in intranet mode.
        if (app.isIntranet()) {
            buttonMore.setVisibility(View.VISIBLE);
        }
        mBaiduMap = mMapView.getMap();
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_marka);
        // Centres the map on the destination at zoom 15. setMaxAndMinZoomLevel(20, 11) then keeps
        // zoom between 11 and 20.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(p).zoom(15).build()));
        mBaiduMap.setMaxAndMinZoomLevel(20, 11);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions()
                .position(p)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);

        //离线地图
        if (app.isIntranet()) {
            mOffline = new MKOfflineMap();
            mOffline.init(new MKOfflineMapListener() {
                @Override
                public void onGetOfflineMapState(int type, int state) {
                    // Type 0 passes state to getUpdateInfo and type 4 only logs. Type 6 logs state
                    // as the number of imported packages.
                    switch (type) {
                        case 0: {
                            mOffline.getUpdateInfo(state);
                            break;
                        }
                        case 4:
                            Log.d("OfflineDemo", String.format("new offlinemap ver"));
                            break;

                        case 6:
                            //有新的离线地图安装
                            Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", state));
                            break;

                    }
                }
            });


            importFromSDCard();
        }
    }

    public void importFromSDCard() {
        // importOfflineData returns the number of imported packages, which is only logged.
        // mOffline must already be initialised.
        int num = mOffline.importOfflineData();
        Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", num));
    }

    public void onBackKey() {
        goBack();
    }

    private void goBack() {

        this.finish();

    }

    /**
     * Both ids are checked independently. Back finishes the activity, and more opens
     * OffLineMapActivity through CommonUtils.launchActivity.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        }
        if (view.getId() == R.id.btn_more) {
            CommonUtils.launchActivity(this, OffLineMapActivity.class);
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

    //检查应用是否安装
    private boolean isInstallApp(String pkgName) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package. That is caught
            // and printed, so the method returns true only when info for the package is found.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {   //手机已安装该应用程序
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Validates a fix the same way as the picker screen, rejecting both-0 or both-Double.MIN_VALUE
     * coordinates. Every outcome, including failures, goes only to the debug log and is never
     * shown to the user.
     */
    class ChatLocationListener implements BDLocationListener {
        LocationClient client;

        public ChatLocationListener(LocationClient client) {
            this.client = client;
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE) ||
                        (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                    throw new Exception("0,位置返回结果无效");
                } else {
                    int locType = bdLocation.getLocType();
                    if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeCacheLocation) {

                        // Raw, unconverted coordinates joined with a comma. For example, latitude
                        // 31.2 and longitude 121.5 give "31.2,121.5".
                        curLocation = bdLocation.getLatitude() + "," + bdLocation.getLongitude();
                        Utility.DebugMsg("当前位置" + curLocation);

                    } else {
                        Utility.DebugMsg("位置信息类型无效");
                    }
                }
            } catch (Exception ex) {
                try {
                    Utility.DebugMsg("获取位置信息失败：" + ex.getMessage());
                } catch (Exception e) {
                    Utility.DebugError(e);
                }


            } finally {
                try {
                    // Stops the client after any outcome so only one fix is taken; errors from
                    // stop are ignored.
                    client.stop();
                } catch (Exception ex) {

                }
            }
        }
    }
}
