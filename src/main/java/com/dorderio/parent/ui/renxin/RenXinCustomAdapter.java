/*
 * Lists folder elements by name, one row per element, using the renxin_fragment_item layout and a
 * ViewHolder kept in each row's tag. The list is held by reference, so changes made by the caller
 * appear after notifyDataSetChanged.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

public class RenXinCustomAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private Context context;
    private List<RenXinFolderElement> customLists;
    public RenXinCustomAdapter(Context context, List<RenXinFolderElement> customLists) {
        this.context = context;
        this.customLists = customLists;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return customLists.size();
    }

    @Override
    public Object getItem(int i) {
        return customLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift whenever elements are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Views are looked up only when a row is first inflated; recycled rows take them from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
            holder.tag_color = convertView.findViewById(R.id.tag_color);
            holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.tv_unread_num = (TextView)convertView.findViewById(R.id.tv_unread_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is set on every bind, for both new and recycled rows.
        convertView.setBackgroundResource(R.drawable.list_message_bg);
        RenXinFolderElement custom = this.customLists.get(position);
        // Only the name is bound here.
        holder.tv_name.setText(custom.getName());
        return convertView;
    }
    public static class ViewHolder{
        View tag_color;
        TextView tv_name;
        TextView tv_unread_num;
    }
}
