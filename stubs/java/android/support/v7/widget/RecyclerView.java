package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView (no v7 recyclerview is served for the r7
 * support library): a scrolling column, or a row when its LinearLayoutManager is horizontal, with
 * a view for each item of its adapter. Item views are made by the adapter's onCreateViewHolder
 * and filled by onBindViewHolder; notifyDataSetChanged binds them all again, making or dropping
 * views as the count changes.
 */
public class RecyclerView extends FrameLayout {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<RecyclerView>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) view.bindAll();
        }
    }

    /** How the items are placed; LinearLayoutManager is the one kind. */
    public abstract static class LayoutManager {
        abstract boolean isHorizontal();
    }

    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private boolean horizontal;
    private ViewGroup scroller;
    private LinearLayout items;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    private void build() {
        removeAllViews();
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        items = new LinearLayout(getContext());
        items.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller.addView(items, new ViewGroup.LayoutParams(
                horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        holders.clear();
        if (adapter != null) bindAll();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // A null manager throws here, while the library accepts one.
        horizontal = layoutManager.isHorizontal();
        build();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.views.remove(this);
        this.adapter = adapter;
        if (adapter != null) adapter.views.add(this);
        build();
    }

    /** Scrolls so that the item at the position is in view. */
    public void scrollToPosition(final int position) {
        post(new Runnable() {
            public void run() {
                if (position < 0 || position >= items.getChildCount()) return;
                View item = items.getChildAt(position);
                scroller.scrollTo(horizontal ? item.getLeft() : 0, horizontal ? 0 : item.getTop());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            items.removeViewAt(items.getChildCount() - 1);
        }
        while (holders.size() < count) {
            // Every item gets its own view of type 0. The library asks getItemViewType and reuses
            // views that leave the screen.
            ViewHolder holder = adapter.onCreateViewHolder(items, 0);
            holders.add(holder);
            items.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) adapter.onBindViewHolder(holders.get(i), i);
    }
}
