/*
 * Backs a list of RenXinElement rows with recycled row views. The show flag, set through setShow,
 * decides in getView whether each row's check image appears, and each element's own check flag
 * picks which image. getCheckedIds then gathers the ids of the elements whose flags are set.
 * Subclasses can override getTitle to change the title line.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.DateHelper;

import java.util.List;

/**
 * Rows of a 任信 message list. While show is on, each row shows its check mark and a tap only
 * flips it (RenxinItemClickListener); an unread row (receive_status 1) has a bold title.
 */
public class RenxinAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy: setShow writes check flags into these elements, and
	 * edits to the list appear after notifyDataSetChanged.
	 */
	protected List<RenXinElement> elements;
	private LayoutInflater inflater;
	private boolean show;

	public RenxinAdapter(Context context, List<RenXinElement> elements) {
		this.elements = elements;
		this.inflater = LayoutInflater.from(context);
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
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	public boolean getShow() {
		return show;
	}

	/** Turns selection mode on or off; leaving it clears every check mark. */
	public void setShow(boolean show) {
		this.show = show;
		// Only turning show off clears flags; turning it on keeps whatever flags were already set.
		if (!show) {
			for (RenXinElement e : elements) {
				e.setCheck(false);
			}
		}
		notifyDataSetChanged();
	}

	/** The ids of the checked rows, joined with ",". */
	public String getCheckedIds() {
		String ids = "";
		for (RenXinElement e : elements) {
			if (e.isCheck()) {
				// A separator goes only before the second and later ids, so checked ids 3 and 7
				// give "3,7" and no checked row gives "".
				if (!ids.equals("")) {
					ids += ",";
				}
				ids += e.getId();
			}
		}
		return ids;
	}

	protected CharSequence getTitle(RenXinElement element) {
		return element.getTitle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row view keeps its looked-up children in a ViewHolder tag, so a recycled view
		// skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_list_item, null);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			holder.text_title = (TextView) convertView.findViewById(R.id.text_title);
			holder.text_content = (TextView) convertView.findViewById(R.id.text_content);
			holder.text_time = (TextView) convertView.findViewById(R.id.text_time);
			holder.text_status = (TextView) convertView.findViewById(R.id.text_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setBackgroundResource(R.drawable.list_message_bg);

		RenXinElement element = elements.get(position);
		// Every field is set on each call, because a recycled view still shows the previous row's
		// state.
		holder.checkbox.setVisibility(show ? View.VISIBLE : View.GONE);
		holder.checkbox.setImageResource(element.isCheck() ? R.drawable.renxin_checked : R.drawable.renxin_unchecked);
		holder.text_title.setText(getTitle(element));
		// A null receive_status counts as read.
		boolean unread = element.getReceive_status() != null && element.getReceive_status().intValue() == 1;
		holder.text_title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		holder.text_status.setVisibility(unread ? View.VISIBLE : View.GONE);
		String sender = element.getSender_name() == null ? "" : element.getSender_name();
		String content = element.getContent() == null ? "" : element.getContent();
		// The full-width colon appears only when both parts are non-empty: sender "A" and content
		// "B" give "A：B", while an empty sender gives just "B".
		holder.text_content.setText(sender + (sender.equals("") || content.equals("") ? "" : "：") + content);
		holder.text_time.setText(DateHelper.HumanDate(element.getSendtime(), true, false));
		return convertView;
	}

	public static class ViewHolder {
		ImageView checkbox;
		TextView text_title;
		TextView text_content;
		TextView text_time;
		TextView text_status;
	}
}
