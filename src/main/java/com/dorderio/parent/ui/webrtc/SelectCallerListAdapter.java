/*
 * Shows Element rows as a name plus a checkbox for picking call members; the adapter only displays
 * the tick and enabled state each Element reports and never changes them itself.
 */
package com.dorderio.parent.ui.webrtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.contact.Element;

import java.util.ArrayList;

/**
 * Members to call: a tick for each chosen one; members who can't be unticked (the user and those
 * already in the call, marked expanded) show a greyed tick.
 */
public class SelectCallerListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list itself, not a copy; after it changes, notifyDataSetChanged is needed for
     * the rows to update.
     */
    private ArrayList<Element> elements;

    public SelectCallerListAdapter(Context context, ArrayList<Element> elements) {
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
        // The position doubles as the id, so ids follow row order and are not stable when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come back holding another row's state, so every field below is set on each
        // call, not only when the row is inflated.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_selector_item, parent, false);
        Element element = elements.get(position);
        // The row's image is never shown in this list.
        convertView.findViewById(R.id.nodeImage).setVisibility(View.GONE);
        CheckBox nodeCheckbox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
        nodeCheckbox.setChecked(element.isChecked());
        nodeCheckbox.setEnabled(!element.isExpanded());
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(element.getContentText());
        return convertView;
    }
}
