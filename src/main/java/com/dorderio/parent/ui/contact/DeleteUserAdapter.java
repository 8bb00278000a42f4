/*
 * Shows each Element as a row with its content text and a checkbox set from its checked flag. The
 * adapter reads the caller's list directly, so the caller changes the list or the flags and then
 * notifies this adapter to redraw.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.ArrayList;

/**
 * Group members with a tick each; a ticked member is removed when the screen saves.
 */
public class DeleteUserAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Element> elements;

    public DeleteUserAdapter(Context context, ArrayList<Element> elements) {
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_selector_item, parent, false);
            // The node image is hidden only when a row is first inflated. Recycled rows keep it
            // hidden, since nothing here shows it again.
            convertView.findViewById(R.id.nodeImage).setVisibility(View.GONE);
        }
        // Text and tick are set on every call because a recycled row may still show another
        // element.
        Element element = elements.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(element.getContentText());
        ((CheckBox) convertView.findViewById(R.id.nodeCheckbox)).setChecked(element.isChecked());
        return convertView;
    }
}
