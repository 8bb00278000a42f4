/*
 * Handles taps on the contact search result list. Tapping a row of type "user" flips its checked
 * flag and shows the new state on the row's checkbox. The same state is copied to every matching
 * entry in the search adapter's full data, the tree view is refreshed, and the element is passed
 * to the selected-items gallery. Rows of any other type are ignored. In single-select mode, each
 * user toggle also calls the activity's ok() to finish the choice.
 */
package com.dorderio.parent.ui.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.contact.Element;
import com.dorderio.parent.ui.contact.GalleryAdapter;
import com.dorderio.parent.ui.contact.SelectorSearchAdapter;
import com.dorderio.parent.ui.contact.SelectorTreeViewAdapter;

import java.util.ArrayList;

public class SelectMailContractsItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * When false, each successful user toggle immediately confirms the selection through
     * activity.ok().
     */
    private boolean isMutiSelect;
    private SelectorSearchAdapter searchAdapter;
    private SelectorTreeViewAdapter treeViewAdapter;
    private GalleryAdapter adapterSelected;

    private SelectMailContactsActivity activity;

    public SelectMailContractsItemClickListener(SelectorSearchAdapter adapter, SelectorTreeViewAdapter treeViewAdapter, GalleryAdapter adapterSelected, SelectMailContactsActivity activity, boolean isMuti)
    {
        this.searchAdapter = adapter;
        this.treeViewAdapter = treeViewAdapter;
        this.adapterSelected = adapterSelected;
        this.activity = activity;
        this.isMutiSelect = isMuti;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Element element = (Element)this.searchAdapter.getItem(position);
            ArrayList<Element> elementsData = this.searchAdapter.getElementsData();
            // Only rows whose type is "user" can be selected; taps on any other row fall through
            // with no effect.
            if (element.getType().equals("user")) {  //只能选中用户
                element.setIsChecked(!element.isChecked());
                CheckBox nodeCheckbox = (CheckBox)view.findViewById(R.id.nodeCheckbox);
                nodeCheckbox.setChecked(element.isChecked());
                // Matches on type and id and does not break, so every copy of the same user in the
                // data list gets the new state, not only the first.
                for (Element e : elementsData) {
                    if ((e.getType().equals(element.getType())) && (e.getId() == element.getId())) {
                        e.setIsChecked(element.isChecked());
                    }
                }

                // Redraws the tree list so its rows pick up the current checked flags.
                this.treeViewAdapter.notifyDataSetChanged();

                adapterSelected.processElement(element);

                if (!isMutiSelect) {
                    try {
                        this.activity.ok();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure is only printed, for example a ClassCastException when the item is not
            // an Element or a null checkbox view. The tap then does nothing further.
            ex.printStackTrace();
        }
    }
}
