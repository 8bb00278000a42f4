/*
 * List adapter that shows each MailAccount's address in a row, highlighting the default account
 * and an add-account entry. It reads the caller's list directly, so the caller must change that
 * list itself and then call notifyDataSetChanged.
 */
package com.dorderio.parent.ui.mail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

public class MailAccountAdapter extends BaseAdapter {
	private List<MailAccount> elements;
	private LayoutInflater inflater;
	private Context context;

	public MailAccountAdapter(Context context, List<MailAccount> elements) {
		this.context = context;
		this.elements = elements;
		inflater = LayoutInflater.from(context);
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse their ViewHolder, which saves repeating the findViewById lookups.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.renxin_fragment_item, null);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		MailAccount element = elements.get(position);
		
		try {
			holder.tv_name.setText(element.getAccount());
			// Both branches set the color and icon, because a recycled row may still show another
			// account's styling. The default account (is_default 1) is blue with a check icon. The
			// add-account entry, matched by its label text, is blue with a right arrow. All others
			// are dark with a right arrow.
			if(element.getIs_default() == 1 || element.getAccount().equals("添加邮箱账号")) {
				holder.tv_name.setTextColor(Color.parseColor("#0081ff"));
				if(element.getAccount().equals("添加邮箱账号")) {
					holder.arrow.setImageResource(R.drawable.icon_arrow_right);
				}else {
					holder.arrow.setImageResource(R.drawable.page_select_ok);
				}
			}else {
				holder.tv_name.setTextColor(Color.parseColor("#252525"));
				holder.arrow.setImageResource(R.drawable.icon_arrow_right);
			}
			
		} catch (Exception e) {
			// Binding errors are only printed, and the row is still returned.
			e.printStackTrace();
		}
		
		return view;
	}

	public class ViewHolder {
		TextView tv_name;
		TextView tv_unread_num;
		ImageView arrow;
	}

}
