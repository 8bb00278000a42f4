/*
 * Grid adapter that shows each string of a list as an image, turning it into a loadable address
 * first. Full URLs pass through, absolute paths become file URLs, and anything else is treated as
 * a server file code and fetched as a thumbnail with the current session. The list is used as
 * given. Loading goes through the gallery image loader, with a default picture shown during
 * loading and on failure.
 */
package com.dorderio.parent.ui.workcircle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片九宫格：每项为服务器文件编码（显示缩略图），或本地路径、完整地址
 */
public class WorkcircleImageGridAdapter extends BaseAdapter {
    private List<String> urls;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public WorkcircleImageGridAdapter(List<String> urls, Context context) {
        this.urls = urls;
        this.context = context;
        this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
        this.options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.chat_image_default).showImageOnFail(R.drawable.chat_image_default)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid rather than failing.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_item_image, parent, false);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.img);
        imageLoader.displayImage(getImageUrl(urls.get(position)), img, options);
        return convertView;
    }

    private String getImageUrl(String url) {
        if (url.contains("://"))
            return url;
        if (url.startsWith("/"))
            return "file://" + url;
        MeansApplication app = Utility.GetApplication(context);
        return app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + url + "&sessionId=" + app.getSessionId();
    }
}
