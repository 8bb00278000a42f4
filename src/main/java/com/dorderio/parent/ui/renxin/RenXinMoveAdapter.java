/*
 * Draws the picker rows from the same list instance the activity changes, so checked-flag updates
 * show after notifyDataSetChanged. Folder rows always show the checkbox frame and show the mark
 * only when checked. Tag rows show a color swatch and show the frame and mark only when checked.
 * Tag colors are read as "rgb(r,g,b)", seven-character hex, or short hex.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

public class RenXinMoveAdapter  extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<RenXinFolderElement> Lists;
	private String type;
	
	public RenXinMoveAdapter(Context context,List<RenXinFolderElement> Lists,String type) {
		this.context = context;
		this.Lists = Lists;
		this.type=type;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return Lists.size();
	}
	@Override
	public Object getItem(int i) {
		return Lists.get(i);
	}
	@Override
	public long getItemId(int i) {
		return i;
	}
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Row views are recycled, and their child views are cached in a ViewHolder stored as the
		// tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.renxin_fragment_item, null);	
			holder.tag_color = view.findViewById(R.id.tag_color);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout)view.findViewById(R.id.fl_checkbox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		} 		
		view.setBackgroundResource(R.drawable.list_message_bg);
		final RenXinFolderElement element=(RenXinFolderElement) Lists.get(position);
		try{			
			if(type.equals("文件夹")){
				holder.tv_name.setText(element.getName());
				holder.fl_checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(element.isChecked()?View.VISIBLE:View.GONE);				
			}else if(type.equals("标签")){
				holder.tag_color.setVisibility(View.VISIBLE);
				holder.tv_name.setText(element.getName());
				// This cast needs the tag_color background to be a GradientDrawable; a failure is
				// caught below.
				GradientDrawable myGrad = (GradientDrawable) holder.tag_color.getBackground();
				// "rgb(204, 0, 0)" is stripped and split into 204, 0 and 0; fewer than three parts
				// falls back to red.
				if(element.getColor().toLowerCase().startsWith("rgb(")){
					String[] rgbs = element.getColor().toLowerCase().replace("rgb(", "").replace(")", "").split(",");
					if(rgbs.length<3){
						myGrad.setColor(Color.RED);
					}else{
						myGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
					}
				}else{
					// Seven characters is taken as "#rrggbb".
					if(element.getColor().length()==7){
						myGrad.setColor(Color.parseColor(element.getColor()));
					}else{
						//短格式颜色：每一位后面补0
						StringBuffer color = new StringBuffer();
						color.append("#");
						for(int i=1;i<element.getColor().length();i++){
							color.append(String.valueOf(element.getColor().charAt(i)));
							color.append("0");
						}
						myGrad.setColor(Color.parseColor(color.toString()));
					}	
				}	
				holder.fl_checkbox.setVisibility(element.isChecked()?View.VISIBLE:View.GONE);	
				holder.checkbox.setVisibility((element.isChecked())?View.VISIBLE:View.GONE);
			}
			// The arrow is hidden for both types.
			holder.arrow.setVisibility(View.GONE);

		}catch(Exception e){
			// Parse or cast errors are printed and the row is returned as far as it was bound.
			e.printStackTrace();
		}
	    return view;	   
	}
	
	public static class ViewHolder {
		View tag_color;
		TextView tv_name,tv_unread_num;
		ImageView arrow,checkbox;
		FrameLayout fl_checkbox;
    }

}
