package com.dorderio.parent.ui.contact;

import android.content.Context;

import java.util.ArrayList;

/**
 * The selectors' search results, unindented: elements are the matches, elementsData every node of
 * the tree whose tick marks the results share.
 */
public class SelectorSearchAdapter extends SelectorTreeViewAdapter {
    public SelectorSearchAdapter(Context context, ArrayList<Element> elements, ArrayList<Element> elementsData) {
        super(context, elements, elementsData);
        // Flat rows drop the indentation and the open/close icon, so each match shows at the left
        // edge with only its tick box.
        flat = true;
    }
}
