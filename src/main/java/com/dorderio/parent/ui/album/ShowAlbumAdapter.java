/*
 * Binds a list of AlbumElement entries to item views that each hold a background image, a name
 * label and a transfer progress bar. Items of type "folders" show their name and a thumbnail of
 * their cover code, or a default album cover when that code is empty; items of type "photos" show
 * a thumbnail of their own file code. Thumbnails are fetched from the server's TaskMsgDownload
 * endpoint with the app's session id through the gallery image loader. Items with a nonzero
 * transferring value also show their progress.
 */
package com.dorderio.parent.ui.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShowAlbumAdapter extends BaseAdapter {
	private Context mContext;
	private List<AlbumElement> albumLists;
	private LayoutInflater inflater;
	private DisplayImageOptions defaultDisplayImageOptions;
	private MeansApplication app;
	

	/**
	 * The list is kept by reference, so getCount and getView always read its current contents.
	 */
	public ShowAlbumAdapter(Context ctx, List<AlbumElement> res,MeansApplication app) {
		mContext = ctx;
		albumLists = res;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
		// Thumbnails are cached in memory and on disk, stored as RGB_565 and stretched to fill the
		// view.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		return albumLists.size();
	}

	@Override
	public Object getItem(int position) {
		return albumLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// 每次都重新创建条目视图，不复用 convertView
		if (true) {
			holder = new ViewHolder();

			// Inflating with a null parent means the layout_* attributes on the item's root are
			// not applied.
			convertView = inflater.inflate(R.layout.activity_showfolderitem,
					null);

			holder.iv_background = (ImageView) convertView
					.findViewById(R.id.iv_background);
			holder.tv_showname = (TextView) convertView
					.findViewById(R.id.tv_showalbumname);
			holder.pb_transferred = (ProgressBar) convertView
					.findViewById(R.id.pb_transferred);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AlbumElement item = albumLists.get(position);
		try {
			// Hidden by default; only folder items make the label visible.
			holder.tv_showname.setVisibility(View.GONE);
			// 如果item 类型为“folders”的话 ，显示conver—code
			if (item.getType().equals("folders")) {
				holder.tv_showname.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(item.getName())){
					holder.tv_showname.setText(item.getName());
				}
				
				if (!TextUtils.isEmpty(item.getConver_code())) {
					BitmapHelper
							.getImageLoader(mContext,
									BitmapHelper.ImageLoaderType_gallery)
							.displayImage(
									app.getServerUrl()
											+ "TaskMsgDownload"
											+ "?thumbnail=true&fileCode="
											+ item.getConver_code()
											+ "&sessionId="
											+ app.getSessionId(),
									holder.iv_background,
									defaultDisplayImageOptions);
				} else {
					holder.iv_background
					.setImageResource(R.drawable.albumcover);
				}
			} else if(item.getType().equals("photos")){
				BitmapHelper
						.getImageLoader(mContext,
								BitmapHelper.ImageLoaderType_gallery)
						.displayImage(
								app.getServerUrl()
										+ "TaskMsgDownload"
										+ "?thumbnail=true&fileCode="
										+ item.getFile_code()
										+ "&sessionId="
										+ app.getSessionId(),
								holder.iv_background,
								defaultDisplayImageOptions);
			}
			
			 // Zero hides the bar; any other value shows it, and the progress is truncated to an
			 // int, so 45.8 becomes 45.
			 if(item.getTransferring()==0){
				 //不显示进度条
				 holder.pb_transferred.setVisibility(View.GONE);
			 }else{
				 //传输中时显示进度条
					holder.pb_transferred.setVisibility(View.VISIBLE);
					holder.pb_transferred.setProgress(Double.valueOf(item.getProgress()).intValue());
					
				}				

		} catch (Exception e) {
			// Errors are only printed, and the view is still returned so the list keeps rendering.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the looked-up child views; it is stored as the item view's tag.
	 */
	class ViewHolder {

		ImageView iv_background;
		TextView tv_showname;

		ProgressBar pb_transferred;

	}

}
