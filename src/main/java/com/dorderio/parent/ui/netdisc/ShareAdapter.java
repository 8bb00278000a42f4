/*
 * Binds NetDiskInfo entries to rows of the netdisk_share_item layout, showing each entry's name,
 * authorization creation time, size and type icon, plus a progress bar for files that are
 * transferring. Rows are recycled through a ViewHolder kept in the view tag. getView reads isDel
 * on every bind, so setDel affects only rows bound afterwards. When the flag is set, the check box
 * shows for folders and files alike.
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
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ShareAdapter extends BaseAdapter{
			
	private List<NetDiskInfo> elements;
	private SimpleDateFormat sdf;
	private Context context;
	/**
	 * When true, every row shows its check box regardless of category.
	 */
	private boolean isDel;
	
	public class ViewHolder {

		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_status;
		private ImageView iv_type;
		private TextView tv_time;
		private RelativeLayout rl_bottom;
		private CheckBox check;
		private ProgressBar pb_transferred;
	}
	
	public ShareAdapter(Context context, List<NetDiskInfo> elements){
		this.context = context;
		this.elements = elements;	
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
		// The position serves as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Without a recycled row, a new row is inflated and its holder is stored as the tag;
		// otherwise the stored holder is fetched again.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.netdisk_share_item, parent,false);
			
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		
		NetDiskInfo element = elements.get(position);
		
		// A failure while binding, for example a null category, is printed and leaves the row
		// partly updated.
		try {
			
			holder.tv_name.setText(element.getName());			
			// This uses the authorization creation time, not the entry's own creation time.
			holder.tv_time.setText(sdf.format(element.getAuth_create_time()));
			if(isDel)
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.GONE);
			// The checked state comes from the entry, so it survives row recycling.
			holder.check.setChecked(element.getChecked());
			
			if(element.getCategory().equals("folder")){
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
				// The bar is hidden for folders because a recycled row may last have shown a
				// transferring file.
				holder.pb_transferred.setVisibility(View.GONE);
			}
			else if(element.getCategory().equals("file")){
				holder.tv_size.setText(FileHelper.getReadableFileSize(element.getLast_size()));
				// Status text is hidden for files as well as folders.
				holder.tv_status.setVisibility(View.GONE);
				
				// A transferring value of 0 hides the bar. Any other value shows it, with the
				// progress truncated to an int, so 42.9 becomes 42.
				if(element.getTransferring()==0)
					holder.pb_transferred.setVisibility(View.GONE);
				else{
					holder.pb_transferred.setVisibility(View.VISIBLE);
					holder.pb_transferred.setProgress(Double.valueOf(element.getProgress()).intValue());
				}
				
				holder.iv_type.setImageResource(Utility.showFileIcon(element.getName()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
						
		return convertView;
	}
	
	/**
	 * 读取缓存
	 */
	private String getCacheData(int id)
	{
		String result=null;
		FileCacheHelper fileCacheHelper = new FileCacheHelper(context);
		if (fileCacheHelper.isExist("taskmsg_netdisk", ""+id)) {

			try {
				result = fileCacheHelper.get("taskmsg_netdisk", ""+id);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		return result;
	}
	
	/**
	 * Rows already on screen keep their old check box visibility until the list rebinds them.
	 */
	public void setDel(boolean delVisible){
		isDel = delVisible;
	}
	
	public boolean getDel(){
		return isDel;
	}
	
}
