/*
 * Drives the system WifiManager through its network-configuration calls to turn Wi-Fi on, join a
 * network by name, and read the DHCP server address of the current connection. connWifi reuses a
 * saved configuration whose quoted SSID matches before building and adding a new one.
 * getWifiServerAddress formats the integer server address as a dotted IPv4 string.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WiFi 帮助类（连接巧码盒子的热点）
 */
@SuppressWarnings("deprecation")
public class WifiHelper {

    /**
     * Uses the application context, so the manager is not tied to the lifetime of the calling
     * screen.
     */
    private static WifiManager getManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 打开WiFi
     */
    public static void openWifi(Context context) {
        WifiManager wm = getManager(context);
        if (wm != null && !wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
    }

    /**
     * 连接WiFi
     *
     * @param ssid 网络名
     * @param pwd  密码，无密码时为空
     * @param type 加密方式：0 无密码，1 WEP，2 WPA/WPA2
     * @return 是否已发起连接
     */
    public static boolean connWifi(Context context, String ssid, String pwd, int type) {
        WifiManager wm = getManager(context);
        if (wm == null) {
            return false;
        }
        // Saved configurations keep SSIDs wrapped in double quotes, so the name is quoted before
        // comparing; for example, Box becomes "Box".
        String quoted = "\"" + ssid + "\"";
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration existing : configs) {
                if (quoted.equals(existing.SSID)) {
                    // A saved network is enabled as it is, and pwd and type are ignored for it;
                    // passing true asks the system to disable the other networks.
                    return wm.enableNetwork(existing.networkId, true);
                }
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted;
        // type 1 sets the first WEP key in quotes with shared-key authentication; 2 sets a quoted
        // WPA pre-shared key; any other value, 0 included, makes an open network.
        if (type == 1) {
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == 2) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wm.addNetwork(config);
        // addNetwork returns -1 on failure, in which case enableNetwork is skipped and false is
        // returned.
        return networkId != -1 && wm.enableNetwork(networkId, true);
    }

    /**
     * 当前WiFi的DHCP服务器地址（巧码盒子），未连接时为 "0.0.0.0"
     */
    public static String getWifiServerAddress(Context context) {
        WifiManager wm = getManager(context);
        DhcpInfo info = wm == null ? null : wm.getDhcpInfo();
        int ip = info == null ? 0 : info.serverAddress;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
