/*
 * Adapter for StickyListHeadersListView. getView draws a group row with its member count and an
 * optional description line, while getHeaderId and getHeaderView let the list put adjacent rows
 * with the same type id under one header. The current user's display settings are read once in the
 * constructor, so a change to them only shows in a new adapter.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Group rows under sticky section headers: the header text is the row's type label
 * (个人群组, 我的部门, 系统群组) and the header id its type id. Roles show their type and
 * description when the user's settings ask for them.
 */
public class GroupAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private ArrayList<GroupElement> elements;
    private LayoutInflater inflater;
    private Local_user currentUser;

    public GroupAdapter(Context context, ArrayList<GroupElement> elements) {
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
        this.currentUser = Utility.GetApplication(context).getCurrentUser(false);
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
        if (convertView == null)
            convertView = inflater.inflate(R.layout.listview_group, parent, false);
        GroupElement element = elements.get(position);
        ((TextView) convertView.findViewById(R.id.text_title)).setText(element.getName());
        ((TextView) convertView.findViewById(R.id.text_count)).setText(element.getUserCount() + "人");

        // Example: with both settings at 1, type name "A" and description "B", desc becomes "A B".
        // With only the description setting on it is "B", and with neither it stays empty.
        String desc = "";
        if (element.getType().equals("系统群组")) {
            // The settings are Integer, so the null checks below avoid unboxing a missing value.
            Integer showType = currentUser.getShow_type_in_role_list();
            Integer showDesc = currentUser.getShow_description_in_role_list();
            if (showType != null && showType == 1 && !TextUtils.isEmpty(element.getTypeName()))
                desc = element.getTypeName();
            if (showDesc != null && showDesc == 1 && !TextUtils.isEmpty(element.getDescription()))
                desc += (desc.equals("") ? "" : " ") + element.getDescription();
        }
        TextView txtDesc = (TextView) convertView.findViewById(R.id.text_desc);
        txtDesc.setText(desc);
        // An empty description hides the line, which also resets a recycled row that showed one
        // before.
        txtDesc.setVisibility(desc.equals("") ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.listview_group_header, parent, false);
        ((TextView) convertView.findViewById(R.id.text_header)).setText(elements.get(position).getType());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The list starts a new header wherever this id changes between neighbouring rows, so rows
        // of one type must be contiguous to share a header.
        return elements.get(position).getTypeId();
    }
}
