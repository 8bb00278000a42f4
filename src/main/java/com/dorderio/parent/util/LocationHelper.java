/*
 * Builds Baidu location clients configured from the app's intranet flag, fetches a raw weather
 * page over HTTP for a city code, looks up that city code in a bundled XML resource, and converts
 * coordinates into the Baidu map's coordinate system. The weather fetch needs a code found by
 * GetCityCode first; the other methods stand alone and share no state between calls.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.dorderio.parent.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class LocationHelper {
	/**
	 * 创建定位客户端
	 * @param context
	 * @param span 定位间隔，大于0时生效
	 * @param forceGps 是否强制高精度定位
	 * @return 定位客户端
	 */
	public static LocationClient GetLocationClient(Context context, int span, boolean forceGps) {
		LocationClient client = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		// Network-based battery-saving mode is used unless the caller forces GPS or the
		// application reports an intranet setup; either condition selects high-accuracy mode.
		if (!forceGps && !Utility.GetApplication(context).isIntranet())
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); //网络定位
		else
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //高精度定位
		option.SetIgnoreCacheException(false); //获取坐标时抛出异常信息
		// A span of zero or less leaves the option's default scan span untouched.
		if (span > 0)
			option.setScanSpan(span);
		// Reverse-geocoded address details are requested only outside the intranet setup.
		if (!Utility.GetApplication(context).isIntranet())
			option.setIsNeedAddress(true); //geo详细地址
		client.setLocOption(option);
		return client;
	}
	
	/**
	 * 调用天气webservice
	 * @param cityCode 城市代码
	 * @return 返回内容
	 * @throws IOException
	 */
	public static String GetWeatherFromServer(String cityCode) throws IOException {
		try  {
			// The city code is appended to the path without encoding, so it must already be
			// URL-safe.
			URL url = new URL("http://m.weather.com.cn/atad/" + cityCode +".html");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("GET");   
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Charset", "utf-8");
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.connect();
			try {
		        // Lines are joined with no separator because readLine strips line endings, so the
		        // whole body comes back as one line.
		        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		        String ret = "";
		        String readline;
		        while ((readline = br.readLine()) != null) {
		        	ret += readline;
		        }
		        br.close();
		        return ret;
			} finally {
				con.disconnect();
			}
        } catch (IOException e) { 
        	// IOException from connecting or reading reaches the caller unchanged.
        	throw e;
        }
	}
	
	/**
	 * 获取天气 城市代码
	 * @param context
	 * @param cityName 城市名称
	 * @return 城市代码，未找到时为null
	 */
	public static String GetCityCode(Context context, String cityName) {
		XmlResourceParser xmlp = context.getResources().getXml(R.xml.city);
		try {
			// Walks parser events up to end of document; the first d element whose d2 attribute
			// equals cityName wins and its d1 is returned. cityName must not be null. A parse
			// failure is printed and ends in null, the same as a city that is not found.
			while (xmlp.getEventType()!= XmlResourceParser.END_DOCUMENT) {
				if (xmlp.getEventType() == XmlResourceParser.START_TAG){
					if (xmlp.getName().equals("d"))  {
						String d1 = xmlp.getAttributeValue(null, "d1");
						String d2 = xmlp.getAttributeValue(null, "d2");
						if (cityName.equals(d2)){
							return d1;
						}
					}
				}
				xmlp.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static LatLng convertLocation(double longitude, double latitude, String loc_type){
		// LatLng takes latitude first, the reverse of this method's parameter order.
		LatLng sourceLatLng = new LatLng(latitude, longitude);
		CoordinateConverter converter  = new CoordinateConverter();
		// A null or empty loc_type, or "android", is treated as common coordinates; any other
		// value, such as "ios", is converted as raw GPS.
		if(!TextUtils.isEmpty(loc_type) && !loc_type.equals("android")) {//非android来源，按GPS坐标转换
			converter.from(CoordinateConverter.CoordType.GPS);
		}else {
			converter.from(CoordinateConverter.CoordType.COMMON);
		}
		//sourceLatLng待转换坐标
		converter.coord(sourceLatLng);
		return converter.convert();
	}
}
