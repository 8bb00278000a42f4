/*
 * Fills the attachment list rows with the uploader's name and round head image, the file name, a
 * readable size with the upload date, and a downloaded or not-downloaded status. Rows are recycled
 * through ViewHolder. The status is worked out again from the cache file on every bind, so after a
 * download the owner only needs to call notifyDataSetChanged.
 */
package com.dorderio.parent.plugin;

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
	/**
	 * The caller's list itself, not a copy; the activity clears and refills it, and each change
	 * must be followed by notifyDataSetChanged.
	 */
	private List<AttachmentElement> elements;
	private MeansApplication app;
	
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
	public AttachmentListAdapter(Context context, List<AttachmentElement> elements)
	{
		this.context = context;
		this.elements = elements;
		this.app = Utility.GetApplication(context);
		// Head images are decoded as RGB_565, kept only in the memory cache, stretched to the view
		// size and drawn as circles.
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder ;
		AttachmentElement item = elements.get(position);
		
		// A null view means there is no row to recycle, so one is inflated and its child views are
		// stored in a ViewHolder tag. Otherwise the tag is reused and only the data is bound
		// again.
		if(view == null)
		{
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment, null);
			holder.imgIcon = (ImageView)view.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView)view.findViewById(R.id.text_title);
			holder.txtContent = (TextView)view.findViewById(R.id.text_content);
			holder.txtTime = (TextView)view.findViewById(R.id.text_time);
			holder.txtStatus = (TextView)view.findViewById(R.id.text_status);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		
		holder.txtTitle.setText(item.getUploader_name());

		imageLoader.displayImage(
				UserHelper.getUserHeadPath(item.getUploader_id(), Utility.GetApplication(context)), 
				holder.imgIcon,
				defaultDisplayImageOptions);
		
		holder.txtContent.setText(item.getName());
		// Size and upload time share one line, separated by three spaces.
		holder.txtTime.setText(FileHelper.getReadableFileSize(item.getSize().longValue()) + "   " + DateHelper.HumanDate(item.getUpload_time(), false, false));
		
		// The same cache path the activity downloads to; a file there marks the row as downloaded.
		File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+item.getCode()+"/"+item.getName());
		
		if(file.exists()) {
			holder.txtStatus.setText("已下载");
		} else {
			holder.txtStatus.setText("未下载");
		}
		
		return view;
	}

	/**
	 * Holds a row's five child views so that getView does not look them up on every bind.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}
}
