/*
 * Passes every argument unchanged to SimpleAdapter, so rows bind by its usual rule: each from
 * key's value goes to the matching to view.
 */
package com.telsavia.components;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter for book rows: each row is a map holding its book under the first "from" key, and the
 * book's text goes into the "to" view.
 */
public class BookListAdapter extends SimpleAdapter {

    public BookListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
