/*
 * A ViewPager that lays out every emoticon set as a run of grid pages and reports clicks, image
 * display and page changes to the registered IView listeners. setBuilder must be called first: it
 * builds all pages up front, installs an adapter over them, and records the first page of each
 * set. setPageSelect and getSetIndex use those start pages to map between set positions and page
 * indexes. Each grid has its own adapter over a fixed list of cells, in which null is a blank
 * filler cell and a FACE_TYPE_DEL bean is the delete key.
 */
package com.dorderio.parent.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.bean.EmoticonSetBean;
import com.dorderio.parent.keyboard.utils.EmoticonsKeyboardBuilder;
import com.dorderio.parent.keyboard.utils.imageloader.ImageBase;
import com.dorderio.parent.keyboard.view.I.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情页：每套表情按 line 行 x row 列分页，显示删除键的套在每页最后一格放删除键。
 */
public class EmoticonsPageView extends ViewPager {
    /**
     * Holds every page view built by setBuilder; the adapter hands back these same instances
     * rather than creating new ones.
     */
    private List<View> pages = new ArrayList<View>();
    /**
     * Entry i is the index in pages of set i's first page; the values never decrease, because each
     * set adds at least one page.
     */
    private List<Integer> setStartPages = new ArrayList<Integer>();
    private List<IView> listeners = new ArrayList<IView>();

    public EmoticonsPageView(Context context) {
        this(context, null);
    }

    public EmoticonsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each page selection, whether from a swipe or from setCurrentItem, reaches every listener
        // as an absolute page index, not a set index.
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (IView listener : listeners) {
                    listener.onPageChangeTo(position);
                }
            }
        });
    }

    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        pages.clear();
        setStartPages.clear();
        for (EmoticonSetBean set : builder.getEmoticonSetBeanList()) {
            // Recorded before this set's pages are added, so the value is the index of its first
            // page.
            setStartPages.add(pages.size());
            List<EmoticonBean> emoticons = set.getEmoticonList() == null ? new ArrayList<EmoticonBean>() : set.getEmoticonList();
            // Emoticons per page are line times row, minus one cell kept for the delete key. For
            // example, 3 lines of 7 with the delete key give 20 emoticons plus the delete cell.
            // The max keeps a zero or negative product from giving pages of size zero.
            int perPage = Math.max(1, set.getLine() * set.getRow() - (set.isShowDelBtn() ? 1 : 0));
            int from = 0;
            // A do-while, so an empty set still gets one page. With 45 emoticons and perPage 20,
            // it makes pages of 20, 20 and 5 items.
            do {
                // The subList is copied, so the padding below never touches the set's own list.
                List<EmoticonBean> items = new ArrayList<EmoticonBean>(emoticons.subList(from, Math.min(emoticons.size(), from + perPage)));
                if (set.isShowDelBtn()) {
                    // Padding with nulls puts the delete key in the last cell every time. The
                    // 5-item page above gets 15 blank cells and then the delete key.
                    while (items.size() < perPage) {
                        items.add(null);
                    }
                    items.add(new EmoticonBean(EmoticonBean.FACE_TYPE_DEL, null, null));
                }
                pages.add(createPage(set, items));
                from += perPage;
            } while (from < emoticons.size());
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                // Removing first keeps addView from failing on a view that is still attached from
                // an earlier instantiate; removing a view the container does not hold does
                // nothing.
                container.removeView(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private View createPage(EmoticonSetBean set, final List<EmoticonBean> items) {
        // Each cell is 44dp tall, converted to pixels with the screen density, e.g. 88 px at
        // density 2.0. Images are inset by an eighth of that height.
        final int cellHeight = (int) (44 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(getContext());
        grid.setNumColumns(Math.max(1, set.getRow()));
        grid.setVerticalSpacing(set.getVerticalSpacing());
        grid.setPadding(set.getItemPadding(), set.getItemPadding() / 2, set.getItemPadding(), 0);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EmoticonBean bean = items.get(position);
                View view;
                // Null cells are padding and show as blank views; the click handler below ignores
                // them.
                if (bean == null) {
                    view = new View(getContext());
                } else if (bean.getEventType() == EmoticonBean.FACE_TYPE_DEL) {
                    TextView del = new TextView(getContext());
                    del.setText("删除");
                    del.setTextColor(Color.DKGRAY);
                    del.setGravity(Gravity.CENTER);
                    view = del;
                } else {
                    ImageView image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setPadding(cellHeight / 8, cellHeight / 8, cellHeight / 8, cellHeight / 8);
                    image.setImageBitmap(ImageBase.getBitmap(getContext(), bean.getIconUri()));
                    view = image;
                    // Fires each time getView builds an image cell, so a relayout can report the
                    // same bean more than once.
                    for (IView listener : listeners) {
                        listener.onItemDisplay(bean);
                    }
                }
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmoticonBean bean = items.get(position);
                if (bean != null) {
                    // Iterates over a copy, so a listener can add listeners during the callback
                    // without a ConcurrentModificationException. The delete bean is passed on like
                    // any other bean.
                    for (IView listener : new ArrayList<IView>(listeners)) {
                        listener.onItemClick(bean);
                    }
                }
            }
        });
        return grid;
    }

    /**
     * 翻到第 setIndex 套表情的第一页。
     */
    public void setPageSelect(int setIndex) {
        // Set indexes out of range are ignored, which includes any call made before setBuilder.
        if (setIndex >= 0 && setIndex < setStartPages.size()) {
            setCurrentItem(setStartPages.get(setIndex));
        }
    }

    /**
     * 第 page 页所属的表情套的位置。
     */
    public int getSetIndex(int page) {
        // Returns the last set whose first page is at or before page. For example, starts [0, 3,
        // 5] and page 4 give 1; with no sets, the result is 0.
        int index = 0;
        for (int i = 0; i < setStartPages.size(); i++) {
            if (setStartPages.get(i) <= page) {
                index = i;
            }
        }
        return index;
    }

    public void addIViewListener(IView listener) {
        listeners.add(listener);
    }
}
