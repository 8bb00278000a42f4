/*
 * Renders log entries in the platform's two-line list item, one row per entry, reading straight
 * from the caller's list, so a change to that list shows up only after notifyDataSetChanged.
 */
package com.dorderio.parent.ui.netdisc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 文件日志列表：第一行为操作人和操作，第二行为时间；列表按引用持有
 */
public class NetDiskLogAdapter extends BaseAdapter {
	private Context context;
	private List<NetDiskLogInfo> elements;
	/**
	 * One formatter reused by every row, so getView does not create a new one on each call.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public NetDiskLogAdapter(Context context, List<NetDiskLogInfo> elements) {
		this.context = context;
		this.elements = elements;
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
		// Inflates only when there is no recycled row; a recycled row keeps its text1 and text2
		// views and has its text overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		NetDiskLogInfo info = elements.get(position);
		TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
		// A null user name or content becomes an empty string, so an entry with neither shows a
		// single space.
		text1.setText((info.getUser_name() == null ? "" : info.getUser_name()) + " "
				+ (info.getContent() == null ? "" : info.getContent()));
		text2.setText(info.getCreate_time() == null ? "" : sdf.format(info.getCreate_time()));
		return convertView;
	}
}
