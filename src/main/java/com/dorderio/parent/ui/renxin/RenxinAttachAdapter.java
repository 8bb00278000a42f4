/*
 * Backs the attachment list: each row shows the sender's name and round head image, the
 * attachment's name and readable size, and whether a local copy exists in the current user's
 * cache. Sender id and name are fixed at construction and repeated on every row. Rows are recycled
 * through ViewHolder tags. The list is held by reference, so changes made by its owner appear
 * after notifyDataSetChanged.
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

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class RenxinAttachAdapter extends BaseAdapter {
	private Context context;
	private List<Info> attachs;
	private MeansApplication app;
	
	/**
	 * Head images are decoded as RGB_565, kept only in the memory cache, drawn through
	 * CircleBitmapDisplayer and stretched to the exact view size.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
	private int senderId;
	private String senderName;
	
	public RenxinAttachAdapter(Context context, List<Info> attachs, int sender_id, String sender_name) {
		this.context = context;
		this.attachs = attachs;
		this.senderId = sender_id;
		this.senderName = sender_name;
		
		app = Utility.GetApplication(context);
	
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)	//设置下载的图片是否缓存在内存中
		.cacheOnDisk(false)	//设置下载的图片是否缓存在SD卡中
		.displayer(new CircleBitmapDisplayer(true))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();	

		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return attachs.size();
	}

	@Override
	public Object getItem(int position) {
		return attachs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, so an id is not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Info info = attachs.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			// Each new row is tagged with its holder, so recycled rows skip the findViewById
			// lookups below.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtTitle.setText(senderName);
		// The head image comes from the adapter's senderId, not from the attachment.
		imageLoader.displayImage(UserHelper.getUserHeadPath(senderId, Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
		holder.txtContent.setText(info.getName());
		holder.txtTime.setText(FileHelper.getReadableFileSize(info.getSize()));
		
		// Names ending in .jpg or .png, in any case, are stored locally under a .timg name.
		String fileName = info.getName();
		if (info.getName().toLowerCase().endsWith(".jpg") || info.getName().toLowerCase().endsWith(".png")) {
			fileName = FileHelper.getFileNameNoEx(info.getName()) + ".timg";
		}
		// The default target sits in the file folder and is replaced by the image or video folder
		// when Utility.getFileType classes the name as 图片 or 视频. For example, code c1 gives
		// cacheDir + "taskmsg/file/c1/" + name.
		String newFilePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + info.getCode() + "/" + fileName;
		if (Utility.getFileType(fileName).equals("图片")) {
			newFilePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + info.getCode() + "/" + fileName;
		} else if (Utility.getFileType(fileName).equals("视频")) {
			newFilePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + info.getCode() + "/" + fileName;
		}
		
		File file = new File(newFilePath);
		// The status only tests whether the file exists at that path. It does not check the file's
		// size or content.
		if (file.exists()) {
			holder.txtStatus.setText("已下载");
			holder.txtStatus.setTextColor(Color.parseColor("#949494"));
		} else {
			holder.txtStatus.setText("未下载");
			holder.txtStatus.setTextColor(Color.parseColor("#D32F2F"));
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views, so getView does not search the layout again on reuse.
	 */
	public static class ViewHolder{
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}
}
