package com.solriro.basicframework.RowAdapters.example;

import android.content.Context;
import android.widget.ListView;

import com.solriro.basicframework.R;
import com.solriro.basicframework.RowAdapters.DetailRowAdapter;

/**
 * The row adapters library's example: a DetailRowAdapter with three rows, set on a ListView.
 */
public class ExampleDetailRowAdapter extends DetailRowAdapter {

    private static final String[] TEXTS = {"Photos", "Downloads", "About"};
    private static final String[] DETAILS = {"12 files", "3 files", "Version 1.0"};
    private static final Integer[] IMAGES = {R.drawable.photo_icon, 0, null}; // 0 or null: no image
    private static final Boolean[] DISCLOSURES = {true, true, false};

    public ExampleDetailRowAdapter(Context context) {
        super(context);
    }

    // No items are added to the adapter's own list, so the row count comes from here.
    @Override
    public int getCount() {
        return TEXTS.length;
    }

    @Override
    public String getRowText(Integer position) {
        return TEXTS[position];
    }

    @Override
    public String getRowDetailText(Integer position) {
        return DETAILS[position];
    }

    @Override
    public Integer getRowImageId(Integer position) {
        return IMAGES[position];
    }

    @Override
    public Boolean showRowDisclosureIcon(Integer position) {
        return DISCLOSURES[position];
    }

    public static void show(ListView listView) {
        listView.setAdapter(new ExampleDetailRowAdapter(listView.getContext()));
    }
}
