package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Tab switcher of the main screen: the i-th child of the RadioGroup shows the i-th fragment in
 * the container. A fragment is added the first time its tab is checked and only hidden when
 * another tab is, so each tab keeps its state.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

    private List<BaseTabFragment> fragments;
    private RadioGroup rgs;
    private Activity activity;
    private int fragmentContentId;
    /**
     * This stays -1 until the first tab is shown, and getCurrentFragment returns null until then.
     */
    private int currentTab = -1;
    private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

    public FragmentTabAdapter(Activity activity, List<BaseTabFragment> fragments, int fragmentContentId, RadioGroup rgs) {
        this.activity = activity;
        this.fragments = fragments;
        this.fragmentContentId = fragmentContentId;
        this.rgs = rgs;
        rgs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Both counts bound the loop, so radio buttons without a matching fragment are ignored.
        for (int i = 0; i < rgs.getChildCount() && i < fragments.size(); i++) {
            if (rgs.getChildAt(i).getId() == checkedId) {
                showTab(i);
                if (onRgsExtraCheckedChangedListener != null) {
                    onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
                }
                return;
            }
        }
    }

    private void showTab(int index) {
        BaseTabFragment fragment = fragments.get(index);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // The previous tab is only hidden, never removed. Re-checking the same tab just shows it.
        if (currentTab >= 0 && currentTab != index) {
            ft.hide(fragments.get(currentTab));
        }
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(fragmentContentId, fragment);
        }
        // Committing allowing state loss avoids an exception when a tab switches after the state
        // was saved, though that switch may not be restored.
        ft.commitAllowingStateLoss();
        // the tab's view exists before its onSelect runs
        activity.getFragmentManager().executePendingTransactions();
        currentTab = index;
    }

    public BaseTabFragment getCurrentFragment() {
        return currentTab < 0 ? null : fragments.get(currentTab);
    }

    public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
        this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
    }

    public interface OnRgsExtraCheckedChangedListener {
        void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
    }
}
