/*
 * Binds a list of notice elements to ListView rows, each showing the title, the sender's head
 * image drawn as a circle, the sender name with a humanized send time, and a status label. The
 * list given to the constructor is kept by reference, so its owner changes that same list and then
 * calls notifyDataSetChanged. Row views are recycled, with their child views cached in a
 * ViewHolder stored in the view's tag.
 */
package com.dorderio.parent.ui.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {
    private Context context;
    private List<NoticeElement> elements;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public NoticeListAdapter(Context context, List<NoticeElement> elements) {
        this.context = context;
        this.elements = elements;

        // RGB_565 uses two bytes per pixel instead of ARGB_8888's four. Images are cached in
        // memory only and stretched exactly to the target view before CircleBitmapDisplayer draws
        // them.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    public int getCount() {
        return this.elements.size();
    }

    @Override
    public Object getItem(int position) {
        return this.elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The element's own id becomes the row id through intValue(), so a null id throws
        // NullPointerException here.
        return this.elements.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when the ListView offers no recycled view. The holder then caches
        // the five child lookups, so findViewById runs once per row view rather than once per
        // bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_notice, null);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NoticeElement notice = this.elements.get(position);
        // Any exception while binding is printed and the partly filled row is still returned, so
        // one bad element does not stop the list from drawing.
        try {
            holder.txtTitle.setText(notice.getTitle());

            // The head path is built from the sender id. The image loader fills imgIcon
            // asynchronously with the circular options set up in the constructor.
            imageLoader.displayImage(UserHelper.getUserHeadPath(notice.getSender_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);

            // 设置显示内容
            holder.txtContent.setText(notice.getSender_name() + "  [" + DateHelper.HumanDate(notice.getSend_time(), false, false) + "]");

            // The null check comes first because comparing a null wrapper with 2 would unbox and
            // throw. Status 2 hides the label, and every other value, including null, shows it;
            // recycled rows are covered because both branches set visibility.
            if (notice.getReceive_status() != null && notice.getReceive_status() == 2)
                holder.txtStatus.setVisibility(View.GONE);
            else
                holder.txtStatus.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtStatus;
    }
}
