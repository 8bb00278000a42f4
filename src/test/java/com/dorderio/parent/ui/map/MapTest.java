/*
 * Drives the map screens under Robolectric against servers started per test by AppRun.servers().
 * The first test opens a point through ApplicationHelper.openMap, then reads the next activity's
 * map centre, zoom and marker list reflectively from the map object. It also taps navigation and
 * builds the offline screen. The second test builds the location picker twice: once with no
 * position fed into LocationClient, and once after setPosition. It checks the toast, the confirm
 * button and the JSON result. tearDown clears the fed position, so a fix from one test cannot
 * reach the next.
 */
package com.dorderio.parent.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screens: showing a point (MapActivity), picking the current place (ActivityLocationMap), offline maps. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private Servers servers;
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        // Both tests use this logged-in main screen as the context for openMap and for the picker
        // intent.
        main = AppRun.loginAs("zhangsan");
    }

    @After
    public void tearDown() {
        // Clears the position given to setPosition. Without this, a picker built in a later test
        // would get a fix, and the no-fix half of the picker test would depend on test order.
        LocationClient.clearPosition();
        AppRun.stop(servers);
    }

    /** The map's centre and its markers' places (the stand-in map keeps them for drawing). */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class of o, not its superclasses. A field
        // declared higher up, or a wrong name, throws NoSuchFieldException and fails the test.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static BaiduMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.bmapView)).getMap();
    }

    private static LatLng markerAt(Activity activity, int k) throws Exception {
        // Reads the k-th entry of the map's markers list and then that entry's position field. A k
        // outside the list throws IndexOutOfBoundsException.
        return (LatLng) field(((List<?>) field(map(activity), "markers")).get(k), "position");
    }

    @Test
    public void pointIsCentredWithAMarkerAndNavigationGoesToTheMapApp() throws Exception {
        // openMap takes longitude first and latitude second, which is why latitude is compared
        // with 39.915 and longitude with 116.404 below.
        ApplicationHelper.openMap(main, 116.404, 39.915);
        MapActivity map = (MapActivity) AppRun.next(main);
        LatLng centre = (LatLng) field(map(map), "center");
        assertEquals(39.915, centre.latitude, 1e-9);
        assertEquals(116.404, centre.longitude, 1e-9);
        assertEquals(15f, (Float) field(map(map), "zoom"), 0.01);
        assertEquals(1, ((List<?>) field(map(map), "markers")).size());
        assertEquals(View.GONE, map.findViewById(R.id.btn_more).getVisibility());  // offline maps: intranet only

        // The navigation intent puts the destination in dlat/dlon query values in latitude,
        // longitude order, the reverse of openMap's argument order.
        AppRun.tap(map.findViewById(R.id.btn_more1));
        Intent nav = shadowOf(map).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getData().toString().contains("dlat=39.915&dlon=116.404"));

        // The offline screen is built directly because btn_more is hidden on this screen. The test
        // checks the state text it shows when built without extras.
        OffLineMapActivity offline = Robolectric.buildActivity(OffLineMapActivity.class).setup().get();
        assertEquals("没有可导入的离线地图包", ((TextView) offline.findViewById(R.id.tv_offline_state)).getText().toString());
    }

    @Test
    public void currentPlaceIsShownAndReturnedOnlyWithAFix() throws Exception {
        Intent pick = new Intent(main, ActivityLocationMap.class);
        // No position has been set yet, so this picker gets no fix. The wait allows up to 15 s for
        // the failure toast, since the location answer arrives asynchronously.
        ActivityLocationMap none = Robolectric.buildActivity(ActivityLocationMap.class, pick).setup().get();
        assertTrue(AppRun.waitFor(15000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取位置信息失败")));
        // With no fix, the confirm button stays GONE, so nothing can be returned.
        assertEquals(View.GONE, none.findViewById(R.id.btn_ok).getVisibility());

        // The fix is set before the second picker is built, so that picker's location request
        // receives it.
        LocationClient.setPosition(31.23, 121.47, "上海市黄浦区");
        ActivityLocationMap here = Robolectric.buildActivity(ActivityLocationMap.class, pick).setup().get();
        assertTrue(AppRun.waitFor(15000, () -> here.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE));
        assertEquals("上海市黄浦区", ((TextView) here.findViewById(R.id.tv_addr)).getText().toString());
        // The marker's latitude is checked with a 0.05 tolerance, while the returned latitude
        // below must match to 1e-9.
        assertEquals(31.23, markerAt(here, 0).latitude, 0.05);
        AppRun.tap(here.findViewById(R.id.btn_ok));
        assertTrue(here.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(here).getResultCode());
        // The place comes back as one JSON string extra, parsed with Gson into a Map. Gson turns
        // JSON numbers into Double, so they are read through Number.
        Map<?, ?> location = Store.GSON.fromJson(shadowOf(here).getResultIntent().getStringExtra("location"), Map.class);
        assertEquals(31.23, ((Number) location.get("latitude")).doubleValue(), 1e-9);
        assertEquals(121.47, ((Number) location.get("longitude")).doubleValue(), 1e-9);
        assertEquals("上海市黄浦区", location.get("addr"));
    }
}
