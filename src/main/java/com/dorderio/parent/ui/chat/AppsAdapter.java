/*
 * Fills a grid with plus-panel entries, inflating each cell once and reusing it when the grid
 * recycles. On every bind it looks up the icon's resource id by drawable name and sets the label.
 */
package com.dorderio.parent.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.ArrayList;

/**
 * "+" 面板的网格：每项显示按名称找到的 drawable 图标和功能名。
 */
public class AppsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AppBean> data;

    public AppsAdapter(Context context, ArrayList<AppBean> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The grid hands back a cell it has scrolled away, so inflation happens only for the first
        // cells shown.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_item_app, parent, false);
        }
        AppBean bean = data.get(position);
        ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        // getIdentifier returns 0 when no drawable has that name; the ImageView is then left
        // untouched, so a recycled cell keeps the image it had before.
        int resId = context.getResources().getIdentifier(bean.getIcon(), "drawable", context.getPackageName());
        if (resId != 0) {
            iv_icon.setImageResource(resId);
        }
        tv_name.setText(bean.getFuncName());
        return convertView;
    }
}
