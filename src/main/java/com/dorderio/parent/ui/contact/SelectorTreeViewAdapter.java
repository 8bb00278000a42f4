/*
 * Backs the selector lists: the rows shown are elements, and elementsData is kept for callers
 * through getElementsData. Each row shows the element's name. Elements whose type equals checkType
 * get a tick box; other elements get an open or closed node icon, dimmed when the node has no
 * children.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.ArrayList;

/**
 * The selectors' tree: elements are the visible rows, elementsData every node of the tree.
 * Elements of checkType carry a tick box; the other nodes open and close, indented by level.
 */
public class SelectorTreeViewAdapter extends BaseAdapter {
    /**
     * SelectDepActivity sets this to its own checkType; the default makes user rows tickable.
     */
    public String checkType = "user";
    /**
     * SelectorSearchAdapter sets this to drop the indent and the node icon.
     */
    protected boolean flat = false;
    private Context context;
    private ArrayList<Element> elements;
    private ArrayList<Element> elementsData;

    public SelectorTreeViewAdapter(Context context, ArrayList<Element> elements, ArrayList<Element> elementsData) {
        this.context = context;
        this.elements = elements;
        this.elementsData = elementsData;
    }

    public ArrayList<Element> getElements() {
        return elements;
    }

    public ArrayList<Element> getElementsData() {
        return elementsData;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_selector_item, parent, false);
        Element element = elements.get(position);
        ImageView nodeImage = (ImageView) convertView.findViewById(R.id.nodeImage);
        CheckBox nodeCheckbox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(element.getContentText());

        // Each level adds 20dp of left padding in pixels: at density 2.0 a level-2 row gets 2 × 40
        // = 80 px.
        int indent = flat ? 0 : element.getLevel() * (int) (20 * context.getResources().getDisplayMetrics().density);
        // Padding is set on every bind, since a recycled view keeps the padding of the row it
        // showed before.
        convertView.setPadding(indent, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());

        boolean checkable = element.getType().equals(checkType);
        nodeCheckbox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // The tick is set even when the box is hidden, so a recycled view never keeps a stale
        // state.
        nodeCheckbox.setChecked(element.isChecked());
        nodeImage.setVisibility(checkable || flat ? View.GONE : View.VISIBLE);
        nodeImage.setImageResource(element.isExpanded() ? R.drawable.node_open : R.drawable.node_close);
        nodeImage.setAlpha(element.isHasChildren() ? 1.0f : 0.3f);
        return convertView;
    }
}
