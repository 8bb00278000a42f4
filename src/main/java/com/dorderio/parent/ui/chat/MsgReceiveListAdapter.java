/*
 * Fills a list row for each user id with the user's name and a circular head image, and hides the
 * row's checkbox frame. Rows are recycled through a ViewHolder stored as the view's tag, so the
 * findViewById lookups run only when a row is first inflated. Later calls only rebind the holder
 * to the id at the given position.
 */
package com.dorderio.parent.ui.chat;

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

import java.util.List;

public class MsgReceiveListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Integer> elements;
	private DisplayImageOptions defaultDisplayImageOptions;// 显示头像的图片
	private ImageLoader imageLoader;

	public MsgReceiveListAdapter(Context context, List<Integer> elements) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The list is kept by reference, not copied, so a caller that changes it must call
		// notifyDataSetChanged for the rows to follow.
		this.elements = elements;
		// 初始化其他头像配置
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The options above decode head images as RGB_565, cache them in memory only, stretch them
		// to the view size and draw them as circles. The loader itself comes from BitmapHelper for
		// the user-head type.
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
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
		// The id is the position, not the user id, so it changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.delete_user_item, null);

			// 获取子控件
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
			holder.text = (TextView) convertView.findViewById(R.id.txt);
			holder.check = (FrameLayout) convertView
					.findViewById(R.id.fl_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A failure while binding one row is only printed, and the row is still returned, so a
		// recycled view may keep text or an image from its previous position.
		try {
			Integer id = elements.get(position);
			// The checkbox frame is hidden on every bind, including recycled rows, so this adapter
			// never shows a selection box.
			holder.check.setVisibility(View.GONE);
			String name = UserHelper.getUserNameById(id, context, "");
			holder.text.setText(name);//显示用户名
			imageLoader.displayImage(UserHelper.getUserHeadPath(id, Utility.GetApplication(context)), holder.imgIcon,
					defaultDisplayImageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public static class ViewHolder {
		/** 名称 */
		TextView text;
		/** 图片 */
		ImageView imgIcon;
		/** 选择框 */
		FrameLayout check;
	}
}
