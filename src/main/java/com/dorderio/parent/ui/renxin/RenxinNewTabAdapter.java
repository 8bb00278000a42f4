package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

/**
 * List adapter for folders or tags; the look value decides which parts of each row are shown and
 * how they are filled.
 */
public class RenxinNewTabAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<RenXinFolderElement> elements;
    private int look;

    public RenxinNewTabAdapter(Context context, List<RenXinFolderElement> list) {
        this.context = context;
        this.elements = list;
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
        // The id is the position, so ids change when a row is removed.
        return position;
    }

    public void remove(int position) {
        elements.remove(position);
        notifyDataSetChanged();
    }


    public static class ViewHolder{
        LinearLayout ll_head;
        LinearLayout ll_item;
        TextView tv_category;
        View tag_color;
        TextView tv_name;
        TextView tv_unread_num;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
            holder.ll_head = (LinearLayout) convertView.findViewById(R.id.ll_head);
            holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            holder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
            holder.tag_color = convertView.findViewById(R.id.tag_color);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every visible part is reset before filling, because recycled views keep the state of
        // their previous row.
        convertView.setBackgroundResource(R.drawable.list_message_bg);

        holder.tag_color.setVisibility(View.GONE);
        holder.ll_head.setVisibility(View.GONE);
        holder.ll_item.setVisibility(View.VISIBLE);
        holder.tv_unread_num.setVisibility(View.INVISIBLE);

        RenXinFolderElement element = (RenXinFolderElement) elements.get(position);
        holder.tv_name.setText(element.getName());

        // Look 0 shows the unread count only when it is above zero; look 2 changes nothing after
        // the reset.
        if (look == 0) {
            if (element.getUnread_num() > 0) {
                holder.tv_unread_num.setVisibility(View.VISIBLE);
                holder.tv_unread_num.setText("" + element.getUnread_num());
            } else {
                holder.tv_unread_num.setVisibility(View.INVISIBLE);
            }

        } else if (look == 1) {
            holder.tag_color.setVisibility(View.VISIBLE);
            try {
                holder.tv_name.setText(element.getName());
                GradientDrawable myGrad = (GradientDrawable) holder.tag_color.getBackground();
                if (element.getColor().toLowerCase().startsWith("rgb(")) {
                    // "rgb(255, 102, 0)" becomes the parts 255, 102 and 0; with fewer than three
                    // parts the color falls back to red.
                    String[] rgbs = element.getColor().toLowerCase().replace("rgb(", "").replace(")", "").split(",");
                    if (rgbs.length < 3) {
                        myGrad.setColor(Color.RED);
                    } else {
                        myGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                    }
                } else {
                    // "#FF6600" is parsed as written. A shorter form like "#f90" becomes
                    // "#f09000": each digit is followed by a 0, not doubled.
                    if (element.getColor().length() == 7) {    //如 #FF6600 直接解析；其他长度（如 #f90）每位后补0
                        myGrad.setColor(Color.parseColor(element.getColor()));
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("#");
                        for (int i = 1; i < element.getColor().length(); i++) {
                            sb.append(String.valueOf(element.getColor().charAt(i)));
                            sb.append("0");
                        }
                        myGrad.setColor(Color.parseColor(sb.toString()));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (look == 2) {

        } else if (look == 3) {
            // Look 3: elements without a category id are header rows showing the category name;
            // the others are normal rows.
            if (element.getCategory_id() != null){
                holder.ll_head.setVisibility(View.GONE);
                holder.ll_item.setVisibility(View.VISIBLE);
            } else {
                holder.ll_head.setVisibility(View.VISIBLE);
                holder.ll_item.setVisibility(View.GONE);
                holder.tv_category.setText(element.getName());
            }
        }

        return convertView;
    }


    /**
     * The adapter does not refresh itself here; notifyDataSetChanged must be called for the new
     * look to show.
     */
    public void setLook(int look) {
        this.look = look;
    }

    public int getLook() {
        return look;
    }
}
