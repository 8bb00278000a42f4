package android.support.v4.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout (support-v4 r7, the newest served, lacks it): no layout
 * of the app holds one; UIHelper.SetDrawerLeftEdgeSize names the type and widens its mLeftDragger's edge.
 */
public class DrawerLayout extends FrameLayout {
    private final ViewDragHelper mLeftDragger;

    public DrawerLayout(Context context) {
        super(context);
        // The callback is null here, while the library's left dragger gets a real one.
        mLeftDragger = new ViewDragHelper(context, null);
    }
}
