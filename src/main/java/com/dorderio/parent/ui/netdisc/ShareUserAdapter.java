/*
 * Binds NetDiskShareInfo entries to rows that show each entry's creator: the creator's name and a
 * round avatar loaded from the path UserHelper derives from the creator's user id and the
 * application. The list is kept by reference, so the caller's changes appear after
 * notifyDataSetChanged. Rows have a checkbox frame, but this adapter hides it on every bind.
 */
package com.dorderio.parent.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShareUserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<NetDiskShareInfo> elements;

    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView text;
        FrameLayout check;
    }

    public ShareUserAdapter(Context mContext, List<NetDiskShareInfo> elements) {
        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
        this.elements = elements;

        // Avatars are decoded as RGB_565, cached only in memory, drawn round by
        // CircleBitmapDisplayer and stretched to the view's exact size.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(mContext, BitmapHelper.ImageLoaderType_userHead);
    }

    public int getCount() {
        return elements.size();
    }

    public Object getItem(int position) {
        return elements.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // With no recycled row a new one is inflated and its holder attached as the tag; otherwise
        // the holder stored earlier is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.share_user_item, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
            holder.text = (TextView) convertView.findViewById(R.id.txt);
            holder.check = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            NetDiskShareInfo element = elements.get(position);
            // Set on every bind, for new and recycled rows alike, so no row in this list shows the
            // checkbox frame.
            holder.check.setVisibility(View.GONE);
            holder.text.setText(element.getCreate_name());
            // The avatar path comes from the creator's user id, not from the share owner.
            imageLoader.displayImage(UserHelper.getUserHeadPath(element.getCreate_uid(),
                    Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
