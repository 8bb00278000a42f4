/*
 * Renders each ReceiverInfo as a row with the receiver's name, a round avatar loaded
 * asynchronously through Universal Image Loader, and a coloured status label. The list is held by
 * reference, so rows change only when the caller mutates that list and calls notifyDataSetChanged.
 * Rows are recycled, and a ViewHolder kept in each row's tag saves repeated view lookups.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ReceiversAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private Context context;
    private List<ReceiverInfo> receivers;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    public ReceiversAdapter(Context context, List<ReceiverInfo> receivers) {
        this.context = context;
        this.receivers = receivers;
        this.inflater = LayoutInflater.from(context);
        // RGB_565 uses two bytes per pixel instead of four. Images are cached in memory only,
        // never on disk, are stretched to the exact view size, and are drawn round by
        // CircleBitmapDisplayer.
        this.defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // The loader comes from BitmapHelper with the user-head type, so avatars share that
        // loader's configuration.
        this.imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return receivers.size();
    }

    @Override
    public Object getItem(int position) {
        return receivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable when the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row gets a new holder stored as its tag; a recycled row reuses its holder, so
        // findViewById runs only once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_message, null);
            holder.imgIcon = (ImageView)convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView)convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView)convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView)convertView.findViewById(R.id.text_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReceiverInfo info = receivers.get(position);
        try {
            holder.txtTitle.setText(info.getReceiver_name());
            // The avatar path is built from the receiver id and the application object, and the
            // image is loaded asynchronously into imgIcon with the circular options.
            imageLoader.displayImage(UserHelper.getUserHeadPath(info.getReceiver_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
            // Status codes 0 to 5 map to a label and a colour, e.g. 2 gives 已读 in #0081ff. Any
            // other value leaves txtContent as it was, which on a recycled row is the previous
            // row's label.
            switch (info.getStatus()) {
                case 0:holder.txtContent.setText("未收");holder.txtContent.setTextColor(Color.parseColor("#D32F2F"));break;
                case 1:holder.txtContent.setText("未读");holder.txtContent.setTextColor(Color.parseColor("#FF555555"));break;
                case 2:holder.txtContent.setText("已读");holder.txtContent.setTextColor(Color.parseColor("#0081ff"));break;
                case 3:holder.txtContent.setText("已回复");holder.txtContent.setTextColor(Color.parseColor("#ff0099cc"));break;
                case 4:holder.txtContent.setText("已办");holder.txtContent.setTextColor(Color.parseColor("#000000"));break;
                case 5:holder.txtContent.setText("已搁置");holder.txtContent.setTextColor(Color.parseColor("#000000"));break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
    /**
     * Holds the child views of one inflated row so recycled rows can be rebound without searching
     * the view tree.
     */
    public static class ViewHolder{
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
    }
}
