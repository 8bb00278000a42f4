/*
 * A horizontal strip with one icon tab per emoticon set, built by setBuilder in set order so that
 * a tab's position equals the set's index. addFixedView places extra views at either end. Clicking
 * a tab highlights it and then passes its position to every registered listener, and
 * setToolBtnSelect can also move the highlight from outside.
 */
package com.dorderio.parent.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorderio.parent.keyboard.bean.EmoticonSetBean;
import com.dorderio.parent.keyboard.utils.EmoticonsKeyboardBuilder;
import com.dorderio.parent.keyboard.utils.imageloader.ImageBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情盘底部的工具栏：每套表情一个图标按钮（位置从 0 起），两端可放固定按钮（如删除键）。
 */
public class EmoticonsToolBarView extends LinearLayout {
    private LinearLayout ll_tabs;
    private List<ImageView> tabs = new ArrayList<ImageView>();
    private List<OnToolBarItemClickListener> listeners = new ArrayList<OnToolBarItemClickListener>();

    public EmoticonsToolBarView(Context context) {
        this(context, null);
    }

    public EmoticonsToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#f6f6f6"));
        ll_tabs = new LinearLayout(context);
        ll_tabs.setOrientation(HORIZONTAL);
        // With zero width and weight 1, the tab strip takes all the width the fixed views leave
        // over.
        addView(ll_tabs, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        ll_tabs.removeAllViews();
        tabs.clear();
        // Tabs are 60dp wide, with a sixth of that as side padding and a twelfth as top and bottom
        // padding. At density 2.0 that is 120 px wide with 20 px and 10 px of padding.
        int width = (int) (60 * getResources().getDisplayMetrics().density);
        int padding = width / 6;
        int i = 0;
        for (EmoticonSetBean set : builder.getEmoticonSetBeanList()) {
            // Copied into a final for each tab, so each click listener reports its own index.
            final int position = i++;
            ImageView tab = new ImageView(getContext());
            tab.setImageBitmap(ImageBase.getBitmap(getContext(), set.getIconUri()));
            tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setToolBtnSelect(position);
                    for (OnToolBarItemClickListener listener : listeners) {
                        listener.onToolBarItemClick(position);
                    }
                }
            });
            ll_tabs.addView(tab, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            tabs.add(tab);
        }
        // Highlights the first tab after each rebuild; with no sets, nothing is highlighted.
        setToolBtnSelect(0);
    }

    public void setToolBtnSelect(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setBackgroundColor(i == position ? Color.parseColor("#d6d6d6") : Color.TRANSPARENT);
        }
    }

    public void addFixedView(View view, boolean isRight) {
        // Index getChildCount() appends after everything, while index 0 puts the view before the
        // tab strip and before any earlier left-side views.
        addView(view, isRight ? getChildCount() : 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        listeners.add(listener);
    }

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(int position);
    }
}
