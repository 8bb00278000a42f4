/*
 * Turns a list of attachment elements into rows showing the uploader's avatar and name, the file
 * name, a readable size with a human-friendly upload time, and whether a local copy exists. Rows
 * are recycled through a ViewHolder kept in each row's tag. Avatars load through the user-head
 * image loader, using circular, memory-only cached display options built once in the constructor.
 */
package com.dorderio.parent.ui.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.common.AttachmentElement;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter {
    private Context context;
    private List<AttachmentElement> elements;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    private MeansApplication app;
    public AttachmentListAdapter(Context context,List<AttachmentElement> values){
        this.context=context;
        this.elements = values;
        this.app = Utility.GetApplication(context);
        // RGB_565 uses 2 bytes per pixel and drops alpha; images are cached in memory but not on
        // disk.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        this.imageLoader= BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int i) {
        return elements.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The element id is narrowed to its int value, then widened back to long.
        return elements.get(i).getId().intValue();
    }

    @Override
    public View getView(int i, View covertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is given; a recycled row reuses the holder
        // stored in its tag.
        if(covertView == null){
            holder=new ViewHolder();
            covertView= LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment,null);
            holder.imgIcon=(ImageView)covertView.findViewById(R.id.img_icon);
            holder.txtTitle=(TextView)covertView.findViewById(R.id.text_title);
            holder.txtContent=(TextView)covertView.findViewById(R.id.text_content);
            holder.txtTime=(TextView)covertView.findViewById(R.id.text_time);
            holder.txtStatus=(TextView)covertView.findViewById(R.id.text_status);
            covertView.setTag(holder);
        }
        else {
            holder=(ViewHolder) covertView.getTag();
        }
        AttachmentElement element = this.elements.get(i);
        try {
            holder.txtTitle.setText(element.getUploader_name());
            imageLoader.displayImage(UserHelper.getUserHeadPath(element.getUploader_id(), Utility.GetApplication(context)),holder.imgIcon, defaultDisplayImageOptions);
            holder.txtContent.setText(element.getName());
            holder.txtTime.setText(FileHelper.getReadableFileSize(element.getSize().longValue())+"   "+ DateHelper.HumanDate(element.getUpload_time(), false, false));
            // Download status is worked out again on every bind by checking for a file at a path
            // made from the current user's cache directory, "attach/", the attachment code and its
            // name.
            File file=new File(this.app.getCurrentUser(false).getCacheDir()+"attach/"+element.getCode()+"/"+element.getName());
            if (file.exists()){
                holder.txtStatus.setText("已下载");
            }
            else{
                holder.txtStatus.setText("未下载");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return covertView;
    }
    /**
     * Holds the row's child views so findViewById runs once per inflated row, not on every bind.
     */
    public static class ViewHolder{
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtStatus;
    }
}
