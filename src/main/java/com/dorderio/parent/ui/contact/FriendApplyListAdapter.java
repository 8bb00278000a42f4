/*
 * Turns the friend-request list into rows. Each row shows the sender's name, a round avatar loaded
 * from the user head path, the request message or a default line, and a human-readable send time.
 * The adapter reads the list passed in by the activity by reference, so the owner changes that
 * list and calls notifyDataSetChanged to refresh the rows.
 */
package com.dorderio.parent.ui.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class FriendApplyListAdapter extends BaseAdapter {
    private ArrayList<FriendElement> elements;
    private LayoutInflater inflater;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private MeansApplication app;

    public FriendApplyListAdapter(ArrayList<FriendElement> elements, LayoutInflater inflater, MeansApplication app) {
        this.elements = elements;
        this.inflater = inflater;
        this.app = app;

        // Avatars are decoded as RGB_565, cached in memory only, stretched to the view and drawn
        // round. resetViewBeforeLoading clears a reused row's old image while the new one loads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
    }

    public ArrayList<FriendElement> getElements() {
        return elements;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //获取该位置上对应的好友申请
        FriendElement friendElement = elements.get(position);

        ViewHolder holder;
        // Each row is inflated once and then reused; the ViewHolder kept in the tag saves
        // repeating the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            // 加载布局
            convertView = inflater.inflate(R.layout.listview_friendapply, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txtTitle.setText(friendElement.getName());

        //获取用户头像地址
        String head_url = UserHelper.getUserHeadPath(friendElement.getId(), app);
        //加载头像
        imageLoader.displayImage(head_url, holder.imgIcon, defaultDisplayImageOptions);

        String content = friendElement.getContent();
        // An empty or null message falls back to the sender's name followed by the fixed request
        // text.
        if (TextUtils.isEmpty(content))
            content = friendElement.getName() + "请求添加您为好友";
        holder.txtContent.setText(content);
        holder.txtTime.setText(DateHelper.HumanDate(friendElement.getApplyTime(), false, false));

        // The status field is hidden on every row in this list.
        holder.txtStatus.setVisibility(View.GONE);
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
