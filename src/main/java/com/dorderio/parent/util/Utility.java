/*
 * Shared helpers: the application object, a Gson configured for HashMap<String, Object>, debug
 * logging, GUIDs, text truncation, clipboard copy, and file-type lookup by extension.
 * MapDeserializer gives JSON objects a fixed Java shape that the server helpers depend on when
 * they read "code" and other values.
 */
package com.dorderio.parent.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 通用工具：应用对象、Gson、日志、GUID、文本与文件类型
 */
public class Utility {

    private static final String TAG = "dorderio";

    /**
     * setMoreMenu 菜单图标名称对应的图片
     */
    public static Map<String, Integer> IconLibrary = new HashMap<String, Integer>();

    static {
        IconLibrary.put("add", R.drawable.icon_add);
        IconLibrary.put("more", R.drawable.icon_more);
        IconLibrary.put("search", R.drawable.ic_menu_search);
    }

    public static MeansApplication GetApplication(Context context) {
        // Casts the application context, so the app's Application class must be MeansApplication.
        return (MeansApplication) context.getApplicationContext();
    }

    public static Gson CreateGson() {
        return CreateGson(false);
    }

    /**
     * 日期格式 yyyy-MM-dd HH:mm:ss；HashMap&lt;String,Object&gt; 中的对象为 HashMap，数组为 Object[]，
     * 整数为 Integer（超出范围时为 Long），其余数字为 Double
     *
     * @param serializeNulls 序列化时是否输出值为 null 的字段
     */
    public static Gson CreateGson(boolean serializeNulls) {
        // A new Gson is built on each call. Dates parse and print only in this pattern.
        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
        MapDeserializer mapDeserializer = new MapDeserializer();
        // Registered for both the generic type and raw HashMap, so parsing with either type token
        // produces the nested maps described above.
        builder.registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {
        }.getType(), mapDeserializer);
        builder.registerTypeAdapter(HashMap.class, mapDeserializer);
        if (serializeNulls)
            builder.serializeNulls();
        return builder.create();
    }

    private static class MapDeserializer implements JsonDeserializer<HashMap<String, Object>> {
        @Override
        public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull())
                return null;
            // A JSON null gives null. A top-level array or primitive makes getAsJsonObject throw
            // instead of returning a map.
            return toMap(json.getAsJsonObject());
        }

        private static HashMap<String, Object> toMap(JsonObject obj) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }

        private static Object toValue(JsonElement el) {
            if (el == null || el.isJsonNull())
                return null;
            if (el.isJsonObject())
                return toMap(el.getAsJsonObject());
            if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                // Arrays become Object[], not List, so callers must cast to Object[].
                Object[] values = new Object[arr.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = toValue(arr.get(i));
                }
                return values;
            }
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (p.isNumber()) {
                BigDecimal number = p.getAsBigDecimal();
                try {
                    // Whole numbers become Integer, or Long when outside the int range. For
                    // example, 3 gives 3 and 3000000000 gives a Long. 2.0 also gives Integer 2,
                    // because its fraction is zero. 1.5, and values too large for a long, throw
                    // here and become Double.
                    long l = number.longValueExact();
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                        return (int) l;
                    return l;
                } catch (ArithmeticException ex) {
                    return number.doubleValue();
                }
            }
            return p.getAsString();
        }
    }

    public static void DebugMsg(String msg) {
        Log.d(TAG, msg == null ? "null" : msg);
    }

    public static void DebugError(Throwable ex) {
        // The throwable is passed as the third argument, so its stack trace is logged as well as
        // its text.
        Log.e(TAG, ex == null ? "null" : ex.toString(), ex);
    }

    public static String GetGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 超过 maxLen 个字符时截断并以“…”结尾
     */
    public static String ToLength(String text, int maxLen) {
        if (text == null)
            return "";
        if (text.length() <= maxLen)
            return text;
        // The result is exactly maxLen characters, the last one being the ellipsis. For example,
        // "abcdefg" with maxLen 5 gives "abcd…".
        return text.substring(0, maxLen - 1) + "…";
    }

    /**
     * 记录打开的远程页面地址
     */
    public static void URLRequest(String url) {
        DebugMsg("URLRequest: " + url);
    }

    public static void CopyText(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current clipboard content with plain text labelled "text".
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 按扩展名返回文件类别：图片、视频或文件
     */
    public static String getFileType(String fileName) {
        String ext = "";
        // Uses the text after the last dot, lowercased. A name with no dot gives an empty
        // extension and falls through to "文件", and "a.JPG" gives "图片".
        if (fileName != null && fileName.lastIndexOf('.') >= 0)
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        // String.matches must match the whole extension, so "jpgx" does not count as an image.
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp|timg"))
            return "图片";
        if (ext.matches("mp4|3gp|avi|mov|mkv|wmv|rmvb|flv"))
            return "视频";
        return "文件";
    }

    public static int showFileIcon(String fileName) {
        // Chooses the icon from the category getFileType returns, so both methods follow the same
        // extension lists.
        String type = getFileType(fileName);
        if (type.equals("图片"))
            return R.drawable.default_image;
        if (type.equals("视频"))
            return R.drawable.qm_video_play;
        return R.drawable.icon_attach;
    }

    public static int[] toIntArray(String[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is trimmed first, so " 12" gives 12. A value that is not an integer
            // throws NumberFormatException.
            result[i] = Integer.parseInt(values[i].trim());
        }
        return result;
    }
}
