/*
 * Binds Msg_group conversations to rows showing a title and a circular icon, reusing recycled row
 * views through a ViewHolder. The title is the group's name, or, when that is empty, a user name
 * looked up from the other party's id with the sender name passed along. Rows with no group type
 * show the other user's head image, and rows with a group type show one fixed drawable. A row is
 * not rebound when it already shows an entry with the same hash code.
 */
package com.dorderio.parent.ui.chat;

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
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ChatSelectorAdapter extends BaseAdapter {
    private List<Msg_group> msgList;
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public static class ViewHolder {
        TextView txtTitle;
        ImageView imgIcon;
    }

    public ChatSelectorAdapter(List<Msg_group> msgList, Context context) {
        this.msgList = msgList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Icons are cached in memory only, stored as RGB_565 and drawn round by the
        // CircleBitmapDisplayer.
        this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return this.msgList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.msgList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Msg_group msg = msgList.get(i);

        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the holder comes
        // from the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.listitem_chatgroup, null);
            holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The tag holds the bound entry's hashCode as an Integer and is compared as text, so a
        // hash of 12345 matches "12345"; a match skips the name lookup and image load for a row
        // already showing that entry.
        if (holder.txtTitle.getTag() == null
                || !holder.txtTitle.getTag().toString().equals(""+msg.hashCode())) {
            holder.txtTitle.setTag(msg.hashCode());
            // An empty name sends the lookup through UserHelper with the other party's id and the
            // sender name.
            if (TextUtils.isEmpty(msg.getName())) {
                holder.txtTitle.setText(UserHelper.getUserNameById(msg.getOther_id(), context, msg.getSender_name()));
            } else {
                holder.txtTitle.setText(msg.getName());
            }
            // An empty group type means a one-to-one chat, so the other user's head image is
            // loaded.
            if (TextUtils.isEmpty(msg.getGroup_type())) {
                String imgPath = UserHelper.getUserHeadPath(msg.getOther_id(), Utility.GetApplication(context));
                imageLoader.displayImage(imgPath, holder.imgIcon, defaultDisplayImageOptions);
            } else {
                // The fixed drawable URI goes through the same loader and options, so it is drawn
                // round like the head images.
                imageLoader.displayImage("drawable://2130838023", holder.imgIcon, defaultDisplayImageOptions);
            }
        }
        return view;
    }


}
