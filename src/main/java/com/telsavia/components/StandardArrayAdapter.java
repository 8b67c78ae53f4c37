/*
 * Shows a fixed array of SectionListItem values: getView reuses or inflates a list item and strips
 * its check mark when the adapter was built without check boxes. It then sets the text from the
 * item at that position and, on the dark theme, alternates the row background between two colours
 * by position parity. The palette is picked once in the constructor from the theme in force at
 * that moment.
 */
package com.telsavia.components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telsavia.R;
import com.telsavia.util.Utils;

/**
 * Adapter over a fixed array of section items. It can hide the check mark and, on the dark theme, gives
 * rows alternating backgrounds.
 */
public class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {

    private final SectionListItem[] items;
    private boolean withCheckBox;
    private Context context;
    private int[] colors;

    public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] items, boolean withCheckBox) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        this.withCheckBox = withCheckBox;

        if (Utils.getTheme() == Utils.THEME_DARK) {
            colors = new int[] { 0x10FFFFFF, Color.rgb(70, 70, 70) };
        } else if (Utils.getTheme() == Utils.THEME_LIGHT) {
            colors = new int[] { 0x10FFFFFF, Color.rgb(214, 214, 214) };
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.listitem, null);
            // The check mark is removed only when a view is first inflated; recycled views come
            // from this same adapter, so they already carry the same choice.
            if(!withCheckBox) {
                CheckedTextView ctv = (CheckedTextView)view.findViewById(R.id.item_text);
                ctv.setCheckMarkDrawable(null);
            }
        }

        SectionListItem currentItem = items[position];
        // A null slot skips the text update, so a recycled view keeps the text of the row it last
        // showed.
        if (currentItem != null) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            if (textView != null) {
                textView.setText(currentItem.item.toString());
            }
        }

        // For example, position 3 gives 3 % 2 = 1, the grey colour.
        int colorPos = position % colors.length;
        if (Utils.getTheme() == Utils.THEME_DARK)
            view.setBackgroundColor(colors[colorPos]);

        return view;
    }
}
