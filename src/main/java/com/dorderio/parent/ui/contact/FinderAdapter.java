/*
 * Binds FriendElement rows into the friend-apply row layout with its time and status views hidden.
 * Each user's head image loads asynchronously through a shared ImageLoader, using options built
 * once in the constructor.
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
 * Users found by FindUserActivity: head, name and department, in the friend-apply row layout.
 */
public class FinderAdapter extends BaseAdapter {
    private ArrayList<FriendElement> elements;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public FinderAdapter(Context context, ArrayList<FriendElement> elements) {
        this.context = context;
        this.elements = elements;
        // RGB_565 uses two bytes per pixel instead of four. Heads are cached in memory only, and
        // resetViewBeforeLoading clears a recycled ImageView before its new image arrives.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_friendapply, parent, false);
            // Hidden once at inflation. Recycled rows keep these views hidden because nothing here
            // shows them again.
            convertView.findViewById(R.id.text_time).setVisibility(View.GONE);
            convertView.findViewById(R.id.text_status).setVisibility(View.GONE);
        }
        FriendElement element = elements.get(position);
        ((TextView) convertView.findViewById(R.id.text_title)).setText(element.getName());
        ((TextView) convertView.findViewById(R.id.text_content)).setText(element.getContent());
        // Head id and sex are turned into strings by concatenation, so a head id of 0 is passed as
        // "0".
        String headPath = UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(context),
                "" + element.getHeadId(), "" + element.getSex());
        // Called on every bind, so a recycled row gets its own user's head rather than the
        // previous one.
        imageLoader.displayImage(headPath, (ImageView) convertView.findViewById(R.id.img_icon), options);
        return convertView;
    }
}
