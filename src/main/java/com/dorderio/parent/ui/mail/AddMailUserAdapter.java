/*
 * Adapts a list of MailAccount to the selector row layout, showing each account string with a tick
 * box that mirrors its checked flag.
 */
package com.dorderio.parent.ui.mail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

/**
 * Mail addresses to add as receivers, each with a tick when chosen.
 */
public class AddMailUserAdapter extends BaseAdapter {
	private Context context;
	private List<MailAccount> elements;

	public AddMailUserAdapter(Context context, List<MailAccount> elements) {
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
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are inflated once and reused, and every bind resets the tick and the name.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.listview_selector_item, parent, false);
		MailAccount element = elements.get(position);
		// The row layout is shared with the contact selectors; the node icon is hidden here, and
		// the layout's padding is left as it is.
		view.findViewById(R.id.nodeImage).setVisibility(View.GONE);
		((CheckBox) view.findViewById(R.id.nodeCheckbox)).setChecked(element.isChecked());
		((TextView) view.findViewById(R.id.tv_name)).setText(element.getAccount());
		return view;
	}
}
