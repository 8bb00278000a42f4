package com.dorderio.parent.keyboard.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;

/**
 * 表情图片的地址形式与读取：assets://文件名 读 assets 下的文件，drawable://资源名 读同名 drawable。
 */
public class ImageBase {

    public enum Scheme {
        ASSETS("assets"), DRAWABLE("drawable");

        private String uriPrefix;

        Scheme(String scheme) {
            this.uriPrefix = scheme + "://";
        }

        public String toUri(String path) {
            return uriPrefix + path;
        }

        /**
         * Returns the first scheme whose prefix starts the string, or null for a null string or an
         * unknown prefix; getBitmap then decodes nothing and returns null.
         */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme scheme : values()) {
                    if (uri.startsWith(scheme.uriPrefix)) {
                        return scheme;
                    }
                }
            }
            return null;
        }

        public String crop(String uri) {
            return uri.substring(uriPrefix.length());
        }
    }

    /**
     * sizeOf is not overridden, so the limit of 256 counts entries: up to 256 bitmaps stay cached
     * whatever their size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(256);

    /**
     * 读出地址所指的图片；地址无效或文件不存在时返回 null。
     */
    public static Bitmap getBitmap(Context context, String uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap = cache.get(uri);
        if (bitmap != null) {
            return bitmap;
        }
        Scheme scheme = Scheme.ofUri(uri);
        try {
            if (scheme == Scheme.ASSETS) {
                InputStream is = context.getAssets().open(scheme.crop(uri));
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } else if (scheme == Scheme.DRAWABLE) {
                // getIdentifier returns 0 when this package has no drawable of that name, which
                // leaves bitmap null.
                int resId = context.getResources().getIdentifier(scheme.crop(uri), "drawable", context.getPackageName());
                if (resId != 0) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                }
            }
        } catch (Exception e) {
            // Open or decode failures are only printed; the method then returns null and caches
            // nothing.
            e.printStackTrace();
        }
        if (bitmap != null) {
            cache.put(uri, bitmap);
        }
        return bitmap;
    }
}
