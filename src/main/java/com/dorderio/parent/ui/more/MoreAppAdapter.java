/*
 * Draws each App as a grid cell with an icon, a name and an unread badge. It holds the list it is
 * given, so callers must set the data before the grid asks for views.
 */
package com.dorderio.parent.ui.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 应用中心的应用格子：图标、名称与未读数
 */
public class MoreAppAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<App> data = new ArrayList<App>();
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public MoreAppAdapter(Context context) {
        this.context = context;
        // The loader is built once per adapter. The options cache icons in memory and on disk and
        // use RGB_565 bitmaps. They show the default app icon while an icon loads and when it
        // fails.
        this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_logo);
        this.options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.app_default).showImageOnFail(R.drawable.app_default)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void setData(ArrayList<App> data) {
        // Keeps the caller's list itself, not a copy, so later changes to it show after
        // notifyDataSetChanged.
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty grid. getItem and getView read from the list without this
        // check.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Cells are recycled. The holder stores the child views once, and every field below is set
        // again for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.more_item_app, parent, false);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtBadge = (TextView) convertView.findViewById(R.id.txt_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        App app = data.get(position);
        holder.txtName.setText(app.getApp_name());

        // 服务器给出的图标优先，否则用本地图标
        String icon = app.getIcon_path();
        if (TextUtils.isEmpty(icon))
            icon = "drawable://" + (app.getIcon_id() != 0 ? app.getIcon_id() : R.drawable.app_default);
        imageLoader.displayImage(icon, holder.imgIcon, options);

        if (app.getUnreadCount() > 0) {
            // Example: 150 shows "99+", 7 shows "7".
            holder.txtBadge.setText(app.getUnreadCount() > 99 ? "99+" : String.valueOf(app.getUnreadCount()));
            holder.txtBadge.setVisibility(View.VISIBLE);
        } else {
            // A recycled cell may still show an old badge, so it must be hidden explicitly.
            holder.txtBadge.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
        TextView txtBadge;
    }
}
