/*
 * Builds two parallel lists from the wrapped adapter, one entry per row. rowItems gives each row's
 * item position, or -1 for a header, and rowSections gives the row's section text. buildRows runs
 * on construction and again whenever the wrapped adapter reports a change, before this adapter
 * notifies its own observers, so counts and lookups follow the current data. Item rows are drawn
 * by the wrapped adapter, and header rows are STextViewHeader views made here.
 */
package com.telsavia.components;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a StandardArrayAdapter and puts a header row, showing the section, before each run of items
 * that share one section. Item rows give their SectionListItem; header rows give the section text
 * and cannot be picked.
 */
public class SectionListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final LayoutInflater inflater;
    private final StandardArrayAdapter linkedAdapter;
    /** For each row, the item's position in the wrapped adapter, or -1 for a header row. */
    private final List<Integer> rowItems = new ArrayList<Integer>();
    /**
     * Has an entry for every row, header or item, so both lists always have the same length.
     */
    private final List<String> rowSections = new ArrayList<String>();

    public SectionListAdapter(LayoutInflater inflater, StandardArrayAdapter linkedAdapter) {
        this.inflater = inflater;
        this.linkedAdapter = linkedAdapter;
        linkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildRows();
                notifyDataSetChanged();
            }
        });
        buildRows();
    }

    private void buildRows() {
        rowItems.clear();
        rowSections.clear();
        String currentSection = null;
        for (int i = 0; i < linkedAdapter.getCount(); i++) {
            String section = linkedAdapter.getItem(i).section;
            // Sections are compared through String.valueOf, so a null section matches the text
            // "null". Sections [A, A, B] give rows [header A, 0, 1, header B, 2], five in all, and
            // [A, B, A] gets three headers because only neighbours are compared.
            if (i == 0 || !String.valueOf(section).equals(currentSection)) {
                rowItems.add(-1);
                rowSections.add(section);
                currentSection = String.valueOf(section);
            }
            rowItems.add(i);
            rowSections.add(section);
        }
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        int itemPosition = rowItems.get(position);
        // Header rows give their section string, and item rows give the wrapped adapter's
        // SectionListItem.
        return itemPosition < 0 ? rowSections.get(position) : linkedAdapter.getItem(itemPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types make the list recycle headers only into headers, which the cast in
        // getView relies on.
        return rowItems.get(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be picked, which is also why areAllItemsEnabled is false.
        return rowItems.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemPosition = rowItems.get(position);
        if (itemPosition >= 0) {
            return linkedAdapter.getView(itemPosition, convertView, parent);
        }
        STextViewHeader header = (STextViewHeader) convertView;
        if (header == null) {
            header = new STextViewHeader(inflater.getContext());
            header.setBackgroundColor(Color.DKGRAY);
            header.setTextColor(Color.WHITE);
        }
        header.setText(rowSections.get(position));
        return header;
    }
}
