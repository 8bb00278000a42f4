/*
 * Binds a list of NetDiskInfo entries to rows of the netdisc_item layout, one row per entry in
 * list order. The list is held by reference, so changes the caller makes to it show up once the
 * list view is refreshed. getView reads the isDel flag on every bind, so setDel changes only rows
 * bound after the call. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.dorderio.parent.ui.netdisc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

public class SelectDiskFileAdapter extends BaseAdapter{

	private Context context;
	private List<NetDiskInfo> elements;
	private SimpleDateFormat sdf;
	/**
	 * When true, a check box appears on rows whose category is "file"; folder rows never show one.
	 */
	private boolean isDel;
	
	/**
	 * Holds the child views of one inflated row so that a recycled row skips the findViewById
	 * lookups.
	 */
	public class ViewHolder {

		private TextView tv_user;
		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_status;
		private ImageView iv_type;
		private ImageView iv_lock;
		private TextView tv_time;
		private RelativeLayout rl_bottom;
		private CheckBox check;
		private ProgressBar pb_transferred;
	}
	
	public SelectDiskFileAdapter(Context context, List<NetDiskInfo> elements){
		this.context = context;
		this.elements = elements;	
		// A single formatter serves every row, so it must only be used from one thread at a time.
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
		// The position doubles as the id, so an id follows the slot rather than the entry when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder is attached as the tag; otherwise the holder from the earlier bind is reused.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.netdisc_item, parent,false);
			
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		
		NetDiskInfo element = elements.get(position);

		// Any exception while binding, such as a null category, is printed, and the row is
		// returned with only the fields set before the failure.
		try {
			
			holder.tv_name.setText(element.getName());			
			holder.tv_time.setText(sdf.format(element.getCreate_time()));
			// The creator label is hidden when look is 0 or 2 and shown for any other value. Each
			// visibility here is set in both branches because a recycled row still carries the
			// previous entry's state.
			holder.tv_user.setText("来自:"+element.getCreater_name());
			if(element.getLook()==0||element.getLook()==2)
				holder.tv_user.setVisibility(View.GONE);
			else
				holder.tv_user.setVisibility(View.VISIBLE);
			
			if(isDel&&element.getCategory().equals("file"))
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.GONE);
			// The checked state is taken from the entry rather than from the CheckBox, so it
			// survives row recycling.
			holder.check.setChecked(element.getChecked());
			
			holder.iv_lock.setVisibility(View.GONE);

			// A category other than "folder" or "file" leaves the icon, size and time as the
			// recycled row had them.
			if(element.getCategory().equals("folder")){
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
				// A folder whose look value is 2 hides both its time and its bottom bar.
				if(element.getLook()==2){
					holder.tv_time.setVisibility(View.GONE);
					holder.rl_bottom.setVisibility(View.GONE);
				}
				else{
					holder.tv_time.setVisibility(View.VISIBLE);
					holder.rl_bottom.setVisibility(View.VISIBLE);
				}
			}
			else if(element.getCategory().equals("file")){
				holder.tv_size.setText(FileHelper.getReadableFileSize(element.getLast_size()));
				holder.iv_type.setImageResource(Utility.showFileIcon(element.getName()));
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.rl_bottom.setVisibility(View.VISIBLE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
						
		return convertView;
	}
	
	public void setDel(boolean delVisible){
		isDel = delVisible;
	}
	
	public boolean getDel(){
		return isDel;
	}
	
}
