package com.dorderio.parent.keyboard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.bean.EmoticonSetBean;
import com.dorderio.parent.keyboard.db.DBUtil;
import com.dorderio.parent.keyboard.utils.imageloader.ImageBase;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情标记（如 "[微笑]"）换成表情图片。
 */
public class EmoticonsRexgexUtils {
    /**
     * Matches a bracketed run with no inner brackets; in "[[微笑]" it finds "[微笑]".
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
    /**
     * Loaded once from the database and shared by all calls. An empty result is loaded again on
     * the next call.
     */
    private static HashMap<String, String> faceUris;

    /**
     * content 须与 spannable 的文字相同；width/height 大于 0 时为图片的像素大小，否则随 view 的字号。
     */
    public static void setTextFace(Context context, View view, String content, Spannable spannable, int width, int height) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        HashMap<String, String> faces = getFaceUris(context);
        Matcher matcher = FACE_PATTERN.matcher(content);
        while (matcher.find()) {
            String uri = faces.get(matcher.group());
            // Skips tokens past the spannable's end, so a shorter spannable does not throw.
            if (uri != null && matcher.end() <= spannable.length()) {
                setFaceSpan(context, view, spannable, matcher.start(), matcher.end(), uri, width, height);
            }
        }
    }

    public static void setFaceSpan(Context context, View view, Spannable spannable, int start, int end, String iconUri, int width, int height) {
        Bitmap bitmap = ImageBase.getBitmap(context, iconUri);
        if (bitmap == null) {
            return;
        }
        // For a TextView the side is 1.3 times its text size; a 40 px text size gives 52 px. Other
        // views use the bitmap height.
        int size = view instanceof TextView ? (int) (((TextView) view).getTextSize() * 1.3f) : bitmap.getHeight();
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, width > 0 ? width : size, height > 0 ? height : size);
        // EXCLUSIVE flags keep text typed at either edge out of the image span.
        spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Synchronized so that concurrent first calls load the map only once.
     */
    private static synchronized HashMap<String, String> getFaceUris(Context context) {
        if (faceUris == null || faceUris.isEmpty()) {
            HashMap<String, String> map = new HashMap<String, String>();
            DBUtil dbUtil = new DBUtil(context);
            try {
                for (EmoticonSetBean set : dbUtil.queryAllEmoticonSet()) {
                    for (EmoticonBean bean : set.getEmoticonList()) {
                        if (bean.getContent() != null && bean.getIconUri() != null) {
                            // When two sets share the same content text, the later set's icon
                            // wins.
                            map.put(bean.getContent(), bean.getIconUri());
                        }
                    }
                }
            } catch (Exception e) {
                // Whatever was loaded before the failure is kept. If the map is empty, the next
                // call tries again.
                e.printStackTrace();
            } finally {
                dbUtil.cleanup();
            }
            faceUris = map;
        }
        return faceUris;
    }
}
