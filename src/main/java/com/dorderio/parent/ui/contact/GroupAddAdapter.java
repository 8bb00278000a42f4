/*
 * Draws the group member grid from a shared Element list. The "btnAdd" and "btnDel" cells get
 * fixed icons and labels, and every other element is drawn as a member whose head image loads
 * asynchronously. The public delMode flag, also read by GroupViewItemClickListener, changes the
 * delete cell's label and shows the remove mark on member cells at the next redraw.
 */
package com.dorderio.parent.ui.contact;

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
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * The member grid of a group: one cell per "user" element (head and name), plus the "btnAdd" and
 * "btnDel" cells. In delete mode each member cell shows a remove mark.
 */
public class GroupAddAdapter extends BaseAdapter {
    /**
     * Read only at bind time, so a change takes effect after notifyDataSetChanged.
     */
    public boolean delMode = false;
    private ArrayList<Element> elements;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public GroupAddAdapter(ArrayList<Element> elements, Context context) {
        this.elements = elements;
        this.context = context;
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    /**
     * Returns the list itself, not a copy, so the click listeners can count and change the members
     * the grid shows.
     */
    public ArrayList<Element> getElements() {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_group_member, parent, false);
        ImageView imgHead = (ImageView) convertView.findViewById(R.id.img_head);
        TextView txtName = (TextView) convertView.findViewById(R.id.tv_name);
        View imgDel = convertView.findViewById(R.id.img_del);

        Element element = elements.get(position);
        // Reset on every bind because a recycled cell may still show a member's remove mark.
        imgDel.setVisibility(View.GONE);
        if (element.getType().equals("btnAdd")) {
            // Cancels any head load still pending for this recycled view so it cannot overwrite
            // the button icon.
            imageLoader.cancelDisplayTask(imgHead);
            imgHead.setImageResource(R.drawable.group_member_add);
            txtName.setText("添加");
        } else if (element.getType().equals("btnDel")) {
            imageLoader.cancelDisplayTask(imgHead);
            imgHead.setImageResource(R.drawable.group_member_del);
            txtName.setText(delMode ? "完成" : "删除");
        } else {
            // Any type other than the two buttons is drawn as a member, not only "user".
            txtName.setText(element.getContentText());
            // The head path here is built from the user id alone.
            imageLoader.displayImage(UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(context)),
                    imgHead, options);
            if (delMode)
                imgDel.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
