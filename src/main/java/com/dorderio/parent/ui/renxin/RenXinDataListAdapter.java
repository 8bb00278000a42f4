/*
 * Shows a template list field's options, one row per DataListBean in the given order. The list is
 * shared with the caller, so changes to a bean's check flag appear after notifyDataSetChanged.
 * isMulti decides only how unticked rows look.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

/**
 * The options of a template list field: each row shows its text and, when ticked, a check mark;
 * a multiple choice shows an empty box on the others.
 */
public class RenXinDataListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DataListBean> datas;
	private boolean isMulti;

	public RenXinDataListAdapter(Context context, List<DataListBean> datas, boolean isMulti) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.isMulti = isMulti;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the row layout's own layout params are not applied.
			convertView = inflater.inflate(R.layout.renxin_data_list_item, null);
		}
		DataListBean data = datas.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(data.getText());
		ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
		// Both branches set the image and the visibility, so a recycled row never keeps a tick
		// from another option.
		if (data.isCheck()) {
			checkbox.setImageResource(R.drawable.renxin_checked);
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setImageResource(R.drawable.renxin_unchecked);
			// In a single choice, unticked rows hide the box with INVISIBLE, which keeps the
			// space, so all texts stay aligned. For options A (ticked) and B, single shows a tick
			// on A and nothing on B, while multiple shows a tick and an empty box.
			checkbox.setVisibility(isMulti ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}
}
