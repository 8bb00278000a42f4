package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorderio.parent.R;

import java.util.List;

/**
 * The colour grid of the new/edit tag dialog: one round swatch per colour, the checked one ticked.
 */
public class RenXinTagColorAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<RenXinFolderElement> colors;

	public RenXinTagColorAdapter(Context context, List<RenXinFolderElement> colors) {
		this.colors = colors;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id. Rows are told apart only by their index in colors.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are reused, so the colour and the tick below must be set on every call, not only
		// on inflation.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.renxin_tag_color_item, null);
		}
		RenXinFolderElement element = colors.get(position);
		View tagColor = convertView.findViewById(R.id.tag_color);
		// mutate() so that each swatch keeps its own colour instead of the shared resource state.
		GradientDrawable grad = (GradientDrawable) tagColor.getBackground().mutate();
		// The colour must be a string Color.parseColor accepts, such as "#RRGGBB". Anything else
		// throws while the grid draws.
		grad.setColor(Color.parseColor(element.getColor()));
		ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
		// INVISIBLE rather than GONE keeps every cell the same size whether ticked or not.
		checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
