/*
 * Callbacks that EmoticonsPageView sends to its listeners: a cell clicked, an image cell built, a
 * page selected.
 */
package com.dorderio.parent.keyboard.view.I;

import com.dorderio.parent.keyboard.bean.EmoticonBean;

/**
 * 表情页的事件：点击表情、表情显示、翻页。
 */
public interface IView {
    void onItemClick(EmoticonBean bean);

    void onItemDisplay(EmoticonBean bean);

    void onPageChangeTo(int position);
}
