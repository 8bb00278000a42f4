/*
 * Handles taps on the contact tree. A user row toggles its checked flag, copies it to the matching
 * entry in the full data list and passes the element to the selected-items gallery. In
 * single-select mode it also clears one other checked user and calls the activity's ok(). A row
 * that has children expands or collapses in place. This is done by editing the adapter's visible
 * element list directly and then notifying the adapter.
 */
package com.dorderio.parent.ui.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.contact.Element;
import com.dorderio.parent.ui.contact.GalleryAdapter;
import com.dorderio.parent.ui.contact.SelectorTreeViewAdapter;

import java.util.ArrayList;

public class SelectMailTreeItemLongClickListener implements AdapterView.OnItemClickListener
{
    private boolean isMutiSelect;
    private GalleryAdapter adapterSelected;
    private SelectorTreeViewAdapter treeViewAdapter;
    private SelectMailContactsActivity activity;
    public SelectMailTreeItemLongClickListener(SelectorTreeViewAdapter adapter, GalleryAdapter adapterSelect, SelectMailContactsActivity activity, boolean isMuti)
    {
        this.treeViewAdapter = adapter;
        this.adapterSelected = adapterSelect;
        this.activity = activity;
        this.isMutiSelect = isMuti;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Element element = (Element)this.treeViewAdapter.getItem(position);
        // elements holds the rows currently shown, in position order, so position indexes it
        // directly. elementsData is the list scanned for the checked-state copy and for children
        // when expanding.
        ArrayList<Element> elements = this.treeViewAdapter.getElements();
        ArrayList<Element> elementsData = this.treeViewAdapter.getElementsData();

        if (element.getType().equals("user")) {
            element.setIsChecked(!element.isChecked());
            CheckBox nodeCheckbox = (CheckBox)view.findViewById(R.id.nodeCheckbox);
            nodeCheckbox.setChecked(element.isChecked());
            // Unlike the search listener, this loop stops at the first entry with the same type
            // and id.
            for (Element e: elementsData) {
                if ((e.getType().equals(element.getType())) && (e.getId() == element.getId())) {
                    e.setIsChecked(element.isChecked());
                    break;
                }
            }

            adapterSelected.processElement(element);

            // 只能选中一个数据格
            if (!isMutiSelect) {
                // Clears only the first checked user with a different id, then stops. The
                // unchecked element is also passed to the gallery's processElement. The tapped
                // element itself is skipped by the id check.
                for (Element u : elementsData) {
                    if ((u.getType().equals("user")) && (u.getId() != element.getId()) && (u.isChecked())) {
                        u.setIsChecked(false);
                        adapterSelected.processElement(u);
                        break;
                    }
                }

                try {
                    this.activity.ok();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
        else if (element.isHasChildren()) {
            try {
                if (element.isExpanded()) {
                    element.setExpanded(false);
                    ArrayList<Element> elementsToDel = new ArrayList<Element>();
                    // Collects the consecutive rows directly below that sit at a deeper level,
                    // stopping at the first row at the same or a shallower level. Example: an
                    // element at position 2 with level 1, followed by levels 2, 3, 1, collects
                    // only the rows at positions 3 and 4.
                    for (int i = position + 1; (i < elements.size()) && (element.getLevel() < ((Element)elements.get(i)).getLevel()); i++) {
                        elementsToDel.add((Element)elements.get(i));
                    }
                    // Rows are collected first and removed afterwards, so the indexes used by the
                    // scan do not shift during the loop.
                    elements.removeAll(elementsToDel);
                    this.treeViewAdapter.notifyDataSetChanged();
                } else {
                    element.setExpanded(true);
                    int i = position + 1;
                    // Inserts only direct children, those whose parent id equals this element's
                    // id. They go right after the row, in elementsData order, each marked
                    // collapsed so their own subtrees stay hidden.
                    for (Element e: elementsData) {
                        if (e.getParendId() == element.getId()) {
                            e.setExpanded(false);
                            elements.add(i, e);
                            i++;
                        }
                    }
                    this.treeViewAdapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }
}
