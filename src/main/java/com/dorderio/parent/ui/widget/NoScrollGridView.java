/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size that fits beside a
 * measure spec's mode bits, so GridView sizes itself to all its rows instead of scrolling.
 */
package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的网格：按全部内容的高度显示，用于 ScrollView 之中
 */
public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
