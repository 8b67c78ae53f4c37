/*
 * Renders book history rows: getView inflates or reuses a history list item, then fills it from
 * the SearchBookBean stored under the first key. It sets the title, an author-and-publisher line
 * and a cover scaled to 300 pixels wide, then passes the view to BookListAdapter.getView and
 * returns that result. The constructor keeps the data list and the key names, and picks a
 * two-colour palette from the current theme. On the dark theme, rows alternate between those
 * colours by position parity.
 */
package com.telsavia.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.telsavia.R;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for book history rows. It fills in the title, the author and publisher line and the
 * cover itself, then hands the row to the parent adapter and, on the dark theme, gives rows alternating
 * backgrounds.
 */
public class BookHistoryAdapter extends BookListAdapter {

    private ArrayList<HashMap<String, SearchBookBean>> bookList = null;
    private LayoutInflater inflater;
    private String[] key;
    /**
     * Scratch fields overwritten on every getView call; they only ever hold the row drawn last.
     */
    private HashMap<String, SearchBookBean> map;
    private SearchBookBean bookBean;
    private int[] colors;
    private Resources res = null;

    public BookHistoryAdapter(Context context, List<? extends Map<String, SearchBookBean>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        this.inflater=(LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // The data list must really be an ArrayList of HashMaps, or this cast throws
        // ClassCastException.
        this.bookList = (ArrayList<HashMap<String, SearchBookBean>>)data;
        this.key = from;
        this.res = context.getResources();

        if (Utils.getTheme() == Utils.THEME_DARK) {
            // Index 0 is white at alpha 0x10 and index 1 an opaque grey; even positions take index
            // 0 and odd positions index 1.
            colors = new int[] { 0x10FFFFFF, Color.rgb(70, 70, 70) };
        } else if (Utils.getTheme() == Utils.THEME_LIGHT) {
            colors = new int[] { 0x10FFFFFF, Color.rgb(214, 214, 214) };
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A position beyond the list raises IndexOutOfBoundsException, which is caught so the view
        // still goes to the parent adapter showing whatever it already held.
        try {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.historylistitem, parent, false);
    
            map = bookList.get(position);
            // Only the bean under the first 'from' key is read here; the other keys are used only
            // by the parent adapter.
            bookBean = map.get(key[0]);
    
            TextView bookTitle = (TextView) convertView.findViewById(R.id.bookTitle);
            TextView bookDetail = (TextView) convertView.findViewById(R.id.bookDetail);
            ImageView bookImage = (ImageView) convertView.findViewById(R.id.bookImage);
            bookTitle.setText(bookBean.getName());
            // The title colour is fixed and does not follow the theme.
            bookTitle.setTextColor(Color.parseColor("#FF33B5E5"));
            bookDetail.setText(res.getString(R.string.author) + ":" + bookBean.getAuthor() + "\n" + res.getString(R.string.txt_publisher) + ":" + bookBean.getPublisher());
    
            if (bookBean.getBookImage() != null) {
                bookImage.setImageBitmap(bookBean.getBookImage());
                // Width is fixed at 300 pixels and height keeps the aspect ratio with integer
                // division: a 200x300 cover becomes 300 by 300*300/200 = 450.
                bookImage.setLayoutParams(new TableRow.LayoutParams(300, bookImage.getDrawable().getIntrinsicHeight()*300/bookImage.getDrawable().getIntrinsicWidth()));
            } else {
                // Cleared so that a recycled view does not keep the previous row's cover or its size.
                bookImage.setImageBitmap(null);			
                bookImage.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }
        } catch (IndexOutOfBoundsException e) {}

        View view = super.getView(position, convertView, parent);

        int colorPos = position % colors.length;
        // The light-theme palette is built, but only the dark theme colours row backgrounds here.
        if (Utils.getTheme() == Utils.THEME_DARK)
            view.setBackgroundColor(colors[colorPos]);

        return view;
    }
}
