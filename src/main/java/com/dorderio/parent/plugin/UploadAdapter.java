/*
 * A list adapter over UploadElement rows that shows each file's name, percent and progress bar,
 * and finds elements by code. setData replaces the list by reference and this class never calls
 * notifyDataSetChanged, so callers change element fields and then ask the list to redraw.
 */
package com.dorderio.parent.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量上传列表：文件名、进度条、状态
 */
public class UploadAdapter extends BaseAdapter {
    private Context context;
    private List<UploadElement> elements = new ArrayList<>();

    public UploadAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<UploadElement> elements) {
        this.elements = elements;
    }

    public List<UploadElement> getData() {
        return elements;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    /**
     * 按本地编码查找，找不到时为 null
     */
    public UploadElement getItem(String code) {
        for (UploadElement element : elements) {
            // getCode() is called on every element checked, so those elements need a non-null
            // code; the first match is returned.
            if (element.getCode().equals(code)) {
                return element;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and every field is set on each call, so a reused view never shows
        // another file's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_upload, parent, false);
        }
        UploadElement element = elements.get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(element.getName());
        ((TextView) convertView.findViewById(R.id.txt_status)).setText(element.isFinish() ? "完成" : element.getProgress() + "%");
        ((ProgressBar) convertView.findViewById(R.id.pb_upload)).setProgress(element.isFinish() ? 100 : element.getProgress());
        return convertView;
    }
}
