package com.baidu.mapapi.map;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): what BaiduMap.addOverlay draws.
 */
public abstract class OverlayOptions {
}
