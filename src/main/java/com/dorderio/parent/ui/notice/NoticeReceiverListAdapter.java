/*
 * Binds notice receiver elements to ListView rows, each showing the receiver's name, their head
 * image drawn as a circle, a status text and a time chosen by that status. The list is shared by
 * reference with its owner, which refills it and calls notifyDataSetChanged. Row views are
 * recycled, with their child lookups cached in a ViewHolder kept in the view's tag.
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

public class NoticeReceiverListAdapter extends BaseAdapter {
    private Context context;
    private List<NoticeReceiverElement> elements;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public NoticeReceiverListAdapter(Context context, List<NoticeReceiverElement> elements) {
        this.context = context;
        this.elements = elements;

        // Head images use two-byte RGB_565 pixels, are cached in memory but not on disk, and are
        // stretched exactly to the view before being drawn as circles.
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
        // The receiver element's id becomes the row id through intValue(), so a null id throws
        // NullPointerException.
        return this.elements.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and the five findViewById calls happen only when there is no recycled view to
        // reuse; later binds read the holder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_taskreceiver, null);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.txtBadge = (TextView) convertView.findViewById(R.id.text_badge);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NoticeReceiverElement noticeReceiver = this.elements.get(position);
        // Any exception during binding is printed and the row is returned as far as it was filled,
        // so the list keeps drawing.
        try {
            holder.txtTitle.setText(noticeReceiver.getReceiver_name());

            // The avatar path is built from the receiver id, and the loader sets the image into
            // imgIcon asynchronously.
            imageLoader.displayImage(UserHelper.getUserHeadPath(noticeReceiver.getReceiver_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);

            // Status 0 means not received and shows an empty time. Status 1 means received and
            // shows the humanized receive time. Status 2 means viewed and shows the open time. For
            // example, a receiver with status 2 gets the viewed text plus their open time. A
            // status outside 0 to 2 matches no case, so neither text is changed.
            switch (noticeReceiver.getStatus()) {
                case 0:
                    holder.txtContent.setText("未接收");
                    // The time is cleared explicitly because a recycled row may still hold a time
                    // from an earlier receiver.
                    holder.txtTime.setText("");
                    break;
                case 1:
                    holder.txtContent.setText("已接收");
                    holder.txtTime.setText(DateHelper.HumanDate(noticeReceiver.getReceive_time(), false, false));
                    break;
                case 2:
                    holder.txtContent.setText("已查看");
                    holder.txtTime.setText(DateHelper.HumanDate(noticeReceiver.getOpen_time(), false, false));
                    break;
            }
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
        TextView txtBadge;
    }
}
