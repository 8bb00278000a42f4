/*
 * Image utilities: a per-type cache of image loaders, each with its own disk cache folder, plus
 * size-aware decoding, JPEG compression into a user's cache folder, fixed-size scaling and rounded
 * corners. Decoding works in two passes. The first reads only the dimensions, sampleSize picks a
 * power-of-two reduction from them, and the second decode produces the smaller bitmap that the
 * compress and zoom methods then resize.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 图片帮助类：图片加载器、压缩、缩放、圆角
 */
public class BitmapHelper {
    /** 用户头像加载器（内存缓存为主） */
    public static final int ImageLoaderType_userHead = 1;
    /** 相册、缩略图加载器 */
    public static final int ImageLoaderType_gallery = 2;
    /** 启动图、横幅、原图加载器，即 ImageLoader.getInstance() */
    public static final int ImageLoaderType_splash = 3;
    /** 机构标志加载器 */
    public static final int ImageLoaderType_logo = 4;

    /**
     * Loaders already built, keyed by type. Access goes through the synchronized getImageLoader,
     * so each type is set up once.
     */
    private static final HashMap<Integer, ImageLoader> loaders = new HashMap<>();

    /**
     * 获取某类图片的加载器，每类有自己的磁盘缓存目录（缓存根目录下 imageloader/类型号/）。
     * splash 类为全局的 ImageLoader.getInstance()，其他类各自一个实例。
     */
    public static synchronized ImageLoader getImageLoader(Context context, int type) {
        ImageLoader loader = loaders.get(type);
        if (loader == null) {
            // The splash type uses the shared global instance. The empty anonymous subclass gives
            // every other type its own instance with its own configuration.
            loader = type == ImageLoaderType_splash ? ImageLoader.getInstance() : new ImageLoader() {
            };
            // An already initialised loader keeps its configuration. Otherwise it gets three
            // threads, 13% of memory for splash or 5% for other types, and an unbounded disk cache
            // under imageloader/<type>/.
            if (!loader.isInited()) {
                File cacheDir = new File(FileHelper.getCacheDir("imageloader/" + type + "/"));
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                        .threadPoolSize(3)
                        .memoryCacheSizePercentage(type == ImageLoaderType_splash ? 13 : 5)
                        .diskCache(new UnlimitedDiskCache(cacheDir))
                        .build();
                loader.init(config);
            }
            loaders.put(type, loader);
        }
        return loader;
    }

    /**
     * 计算采样率，使解码后的图片不小于 reqW×reqH 的一半
     */
    private static int sampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int size = 1;
        // A non-positive requested size disables sampling.
        if (reqW <= 0 || reqH <= 0) return size;
        // Doubles while halving once more still leaves both sides at least the requested size.
        // Example: 4000×3000 with 1000×700 requested tries 2 (2000×1500) and 4 (1000×750), stops
        // at 8 because 500 is under 1000, and returns 4.
        while (options.outWidth / (size * 2) >= reqW && options.outHeight / (size * 2) >= reqH) {
            size *= 2;
        }
        return size;
    }

    /**
     * 按需求尺寸采样解码资源图片
     */
    public static Bitmap compressBitmap(Resources res, int resId, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options, reqW, reqH);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 按需求尺寸采样解码图片文件
     */
    public static Bitmap compressBitmap(String path, int reqW, int reqH) {
        BitmapFactory.Options options = getBitmapOptions(path);
        options.inSampleSize = sampleSize(options, reqW, reqH);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 压缩图片：等比缩小到 reqW×reqH 以内，存为JPEG，放在该用户的图片缓存目录
     *
     * @param ext       新文件扩展名，如 "jpg"、"timg"（缩略图）
     * @param deleteSrc 完成后是否删除源文件
     * @return 新文件路径，失败时为 null
     */
    public static String compressBitmap(Context context, String userId, String srcPath, String ext, int reqW, int reqH, boolean deleteSrc) {
        if (srcPath == null) return null;
        Bitmap bitmap = compressBitmap(srcPath, reqW, reqH);
        if (bitmap == null) return null;
        // The scale never enlarges. Example: a 1000×750 sampled bitmap with 800×800 requested
        // gives min(0.8, 1.07) = 0.8, so it is resized to 800×600; Math.max keeps each side at
        // least 1 pixel.
        float scale = Math.min(1f, Math.min((float) reqW / bitmap.getWidth(), (float) reqH / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        // The file name is the current time in milliseconds plus the given extension. The file is
        // written as JPEG at quality 80 whatever that extension is.
        String destPath = getImageCacheDir(context, userId) + System.currentTimeMillis() + "." + ext;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // On a write failure null is returned, and the source file is kept even when deleteSrc
            // is set.
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
        if (deleteSrc) {
            new File(srcPath).delete();
        }
        return destPath;
    }

    /**
     * 缩放图片文件到指定尺寸
     *
     * @param filter 缩放时是否平滑
     */
    public static Bitmap zoomBitmap(String path, int w, int h, boolean filter) {
        Bitmap bitmap = compressBitmap(path, w, h);
        // Sampling first keeps the decoded bitmap close to w×h. The final scale then forces
        // exactly w×h, ignoring the aspect ratio.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, w, h, filter);
    }

    public static Bitmap zoomBitmap(Resources res, int resId, int w, int h, boolean filter) {
        Bitmap bitmap = compressBitmap(res, resId, w, h);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, w, h, filter);
    }

    /**
     * 圆角图片
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        if (bitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
        // corners outside it stay transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 只读取图片尺寸（outWidth、outHeight）
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * 用户的图片缓存目录（缓存根目录下 users/用户ID/image/，即用户缓存目录下的 image/），以 "/" 结尾
     */
    public static String getImageCacheDir(Context context, String userId) {
        return FileHelper.getCacheDir("users/" + userId + "/image/");
    }
}
