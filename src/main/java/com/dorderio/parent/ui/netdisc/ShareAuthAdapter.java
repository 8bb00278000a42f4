/*
 * Binds a list of NetDiskShareInfo entries to list rows. Each row shows the share owner's name
 * with a type suffix, an avatar or fixed drawable loaded through Universal Image Loader, an
 * optional end time, and a checkbox area while deletion mode is on. The list given to the
 * constructor is kept by reference, so callers change it and then notify the adapter. setDel
 * switches the mode that getView reads on every bind.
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

import java.text.SimpleDateFormat;
import java.util.List;

public class ShareAuthAdapter extends BaseAdapter {
    /**
     * Formats end times as year-month-day hour:minute:second in the default locale and time zone.
     */
    private SimpleDateFormat sdf;
    private List<NetDiskShareInfo> elements;
    /**
     * When true, getView shows each row's checkbox frame and marks only the entries whose
     * isChecked is true; it starts false.
     */
    private boolean isDel;
    private Context context;
    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        ImageView checkbox;
        TextView text;
        TextView endTime;
        FrameLayout check;
    }

    public ShareAuthAdapter(Context mContext, List<NetDiskShareInfo> elements) {
        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
        this.elements = elements;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Avatars are decoded as RGB_565, cached in memory only, drawn through
        // CircleBitmapDisplayer and stretched to the exact view size.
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
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // stored as the tag; otherwise the stored holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.share_auth_item, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.text = (TextView) convertView.findViewById(R.id.txt);
            holder.endTime = (TextView) convertView.findViewById(R.id.endTime);
            holder.check = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any exception while binding, such as a null owner type, is printed and the row is
        // returned as it was; for a recycled row that means the previous item's content.
        try {
            NetDiskShareInfo element = elements.get(position);
            String str = "";
            String path = "";
            // The owner type picks both the label suffix and the image path: a user gets its head
            // path from UserHelper, and the other known types use fixed drawable URIs. An unknown
            // type leaves both empty, so the name shows without a suffix and an empty path goes to
            // the loader.
            if (element.getOwner_type().equals("user")) {
                str = "(用户)";
                path = UserHelper.getUserHeadPath(element.getOwner_id(), Utility.GetApplication(context));
            } else if (element.getOwner_type().equals("dep")) {
                str = "(部门)";
                path = "drawable://2130837601";
            } else if (element.getOwner_type().equals("role")) {
                str = "(系统群组)";
                path = "drawable://2130838023";
            }
            // This check sits outside the else-if chain, but a value equal to temp_group matches
            // none of the earlier branches, so the result is the same as another branch.
            if (element.getOwner_type().equals("temp_group")) {
                str = "(用户群组)";
                path = "drawable://2130838023";
            }
            holder.text.setText(element.getOwner_name() + str);
            // A null end time hides the line with GONE, which also frees the space a recycled row
            // used for it.
            if (element.getEnd_time() != null) {
                holder.endTime.setVisibility(View.VISIBLE);
                holder.endTime.setText("共享截止时间：" + sdf.format(element.getEnd_time()));
            } else {
                holder.endTime.setVisibility(View.GONE);
            }

            imageLoader.displayImage(path, holder.imgIcon, defaultDisplayImageOptions);
            // Visibility is set in every branch on each bind because recycled rows would otherwise
            // keep the previous item's checkbox state.
            if (isDel) {
                holder.check.setVisibility(View.VISIBLE);
                if (element.isChecked()) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
            } else {
                holder.check.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Only stores the flag; visible rows change only after the caller calls notifyDataSetChanged.
     */
    public void setDel(boolean isDel) {
        this.isDel = isDel;
    }

    public boolean getDel(){
        return this.isDel;
    }
}
