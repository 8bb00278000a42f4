/*
 * Supplies inline images for HTML text shown in a TextView: each image is returned at once as an
 * empty placeholder and filled in when Universal Image Loader finishes loading it.
 */
package com.dorderio.parent.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.util.DensityHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 对html进行解析以及 对图片进行下载
 */
public class URLImageParser implements Html.ImageGetter {
    TextView mTextView;
    Context context;

    public URLImageParser(TextView t, Context c) {
        this.mTextView = t;
        this.context = c;
    }

    public Drawable getDrawable(String source) {
        // The same placeholder is returned now and changed by the callback later, so the text
        // keeps a reference that picks up the bitmap.
        final URLDrawable urlDrawable = new URLDrawable();

        // 异步下载
        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

                urlDrawable.bitmap = loadedImage;

                // Every image is forced to a fixed 40 dp square, converted to pixels for the
                // device density, whatever the bitmap's own size.
                int drawableHeight = DensityHelper.dip2px(context, 40);
                int drawableWidth = DensityHelper.dip2px(context, 40);
                urlDrawable.setBounds(0, 0, drawableHeight, drawableWidth);
                mTextView.invalidate();
                // Re-setting the text makes the TextView lay out again with the new bounds;
                // invalidate alone only redraws.
                mTextView.setText(mTextView.getText()); // 解决图文重叠

            }
        });

        return urlDrawable;
    }


}
