/*
 * Helpers for building, signing, sending and reading a WeChat Pay unified-order request. getSign
 * and toXml both take an ordered list of name/value pairs. httpPost sends a text body and returns
 * the raw reply bytes, and decodeXml turns a reply into a flat name-to-text map. genTimeStamp,
 * getNonceStr and getLocalIpAddress supply time, random and client-address values.
 */
package com.dorderio.parent.wxapi;

import android.content.Context;
import android.util.Xml;

import com.dorderio.parent.util.Utility;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 微信支付统一下单用到的工具：时间戳、随机串、签名、XML 的生成与解析、本机 IP、HTTP POST
 */
public class WxUtil {
    /** 商户 API 密钥，签名时附在参数之后 */
    private static final String API_KEY = "YOUR_WX_API_KEY";

    public static long genTimeStamp() {
        // Whole seconds since the epoch; the milliseconds are truncated.
        return System.currentTimeMillis() / 1000;
    }

    public static String getNonceStr() {
        // A random number below 10000 joined with the nanosecond clock, hashed to 32 lowercase hex
        // characters.
        return md5(String.valueOf(new Random().nextInt(10000)) + System.nanoTime());
    }

    /**
     * 按给出的顺序拼成 k1=v1&k2=v2...&key=API_KEY，取 MD5 大写
     */
    public static String getSign(List<NameValuePair> params) {
        // Pairs are joined in list order, with no sorting and no skipping of empty values, so the
        // signature depends on the order the caller chose. For example, appid=a and body=b give
        // appid=a&body=b&key=... before hashing.
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            sb.append(pair.getName()).append('=').append(pair.getValue()).append('&');
        }
        sb.append("key=").append(API_KEY);
        // The lowercase hex from md5 is uppercased, giving 32 characters of digits and A-F.
        return md5(sb.toString()).toUpperCase();
    }

    public static String toXml(List<NameValuePair> params) {
        // Each pair becomes <name>value</name> inside <xml>, in list order and with the value
        // written as given; for example, <xml><appid>a</appid></xml>.
        StringBuilder sb = new StringBuilder("<xml>");
        for (NameValuePair pair : params) {
            sb.append('<').append(pair.getName()).append('>').append(pair.getValue())
                    .append("</").append(pair.getName()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /**
     * 第一个非回环的 IPv4 地址，没有时为 127.0.0.1
     */
    public static String getLocalIpAddress(Context context) {
        try {
            // Walks the interfaces and their addresses in the order the system lists them and
            // returns the first IPv4 address that is not loopback; IPv6 addresses are passed over.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return "127.0.0.1";
    }

    /**
     * POST 文本，返回应答内容；HTTP 状态不是 200 时为 null
     */
    public static byte[] httpPost(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml");
            OutputStream os = conn.getOutputStream();
            // ISO-8859-1 writes one byte per character; characters outside that set become '?'.
            os.write(body.getBytes("ISO-8859-1"));
            os.close();
            // Any status other than 200 returns null without reading the body; the finally block
            // still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream and never 0 for a nonempty buffer, so > 0 stops
            // exactly at the end.
            while ((len = is.read(buffer)) > 0)
                out.write(buffer, 0, len);
            is.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * &lt;xml&gt; 下各元素名到其文本
     */
    public static Map<String, String> decodeXml(String content) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Every start tag other than the root xml is stored with its text, so a later
                // element of the same name overwrites an earlier one. An element with child
                // elements makes nextText throw.
                if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
                    map.put(parser.getName(), parser.nextText());
                }
                event = parser.next();
            }
        } catch (Exception ex) {
            // A parse error is logged, and the pairs read before it are returned, possibly none.
            Utility.DebugError(ex);
        }
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
