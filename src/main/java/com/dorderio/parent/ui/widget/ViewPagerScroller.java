/*
 * Replaces a ViewPager's internal scroller through reflection, so that every page-change animation
 * runs for a fixed duration. setScrollDuration can be called before or after initViewPagerScroll.
 * Both startScroll overloads read the field each time a scroll starts, so a later change applies
 * to the next page turn.
 */
package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.dorderio.parent.util.Utility;

import java.lang.reflect.Field;

/**
 * 控制 ViewPager 翻页动画时长的 Scroller（替换 ViewPager 的私有字段 mScroller）
 */
public class ViewPagerScroller extends Scroller {
    private int scrollDuration = 250;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    /**
     * 翻页时长（毫秒）
     */
    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration passed by the caller is dropped in favour of scrollDuration.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    /**
     * 让 ViewPager 使用本 Scroller
     */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
