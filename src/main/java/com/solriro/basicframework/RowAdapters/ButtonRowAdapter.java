package com.solriro.basicframework.RowAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solriro.basicframework.R;

import java.util.ArrayList;

/**
 * Base ListView Adapter
 * A RowAdapter will display a list of items in a ListView. Each RowAdapter class has a custom layout in XML.
 * Notice abstract methods. They are implemented by subclasses.
 * The ViewHolder class keeps references to the row's views so recycled rows can be reused.
 */

public abstract class ButtonRowAdapter extends ArrayAdapter<String> {

    /**
     * Each adapter declares its own private ViewHolder, so a row built by another adapter carries
     * a different tag class and is inflated anew instead of being cast.
     */
    private static class ViewHolder {
        TextView text;
        View rowSeparator;
    }

    private final Context context;

    protected ButtonRowAdapter(Context context) {
        // The resource id is -1 and the backing list is empty, because getView is overridden and
        // row text comes from getRowText, not from ArrayAdapter's items; the row count is still
        // getCount on this list, which is zero unless items are added.
        super(context, -1, new ArrayList<String>());
        this.context = context;
    }

    // implement for every custom layout.
    public abstract String getRowText(Integer position);

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        /**
         * This code can be annoying; it is here to prevent nulls and possible errors.
         */
        String rowText = getRowText(position);
        // TextView.setText would show "null" or fail on a null, so a missing title becomes an
        // empty row.
        if (rowText == null) rowText = "";

        Boolean isConvertViewValid;
        // A recycled row is reused only when its tag is exactly this adapter's ViewHolder; any
        // other tag class forces inflation, so the cast below cannot throw.
        if (convertView != null && (convertView.getTag() != null)) {
            isConvertViewValid = convertView.getTag().getClass().equals(ViewHolder.class);
       } else {
            isConvertViewValid = true;
        }

        // Inflate a new view when the recycled one can't be reused
        if (convertView == null || !isConvertViewValid || convertView.getTag()==null) {
            /**
             * First, we will get an inflater for this context and inflate the custom view template
             * This is code to be used in any ListView.
             */

            // First, we will obtain the ListView LayoutInflater from the context.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Then we can inflate the view from XML
            convertView = inflater.inflate(R.layout.row_buttonrow, parent, false);

            // we will create a ViewHolder object and assign all objects in it.
            ViewHolder holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.rowText);
            holder.rowSeparator = convertView.findViewById(R.id.rowSeparator);

            // The holder is stored as the tag, so the lookups run once per inflated row and the
            // test above can recognise the row later.
            convertView.setTag(holder);
        }

        // Now we have the cell with the correct layout; we will populate it with the row data.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // We will populate the text
        // this is done by calling the overriden methods.
        holder.text.setText(rowText);

        // The separator is looked up but never changed here, so it keeps whatever state the layout
        // gives it.
        return convertView;
    }

}
