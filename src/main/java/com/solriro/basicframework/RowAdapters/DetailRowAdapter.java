package com.solriro.basicframework.RowAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solriro.basicframework.R;

import java.util.ArrayList;

/**
 * Base ListView Adapter
 * A RowAdapter will display a list of items in a ListView. Each RowAdapter class has a custom layout in XML.
 * Notice abstract methods. They are implemented by subclasses.
 * The ViewHolder class keeps references to the row's views so recycled rows can be reused.
 */

public abstract class DetailRowAdapter extends ArrayAdapter<String> {

    /**
     * The holder is private to this adapter, so rows recycled from the other row adapters fail the
     * tag test and are rebuilt with this layout.
     */
    private static class ViewHolder {
        TextView text;
        TextView detailText;
        ImageView image;
        ImageView disclosureIcon;
        View rowSeparator;
    }

    private final Context context;

    protected DetailRowAdapter(Context context) {
        // No layout id (-1) and an empty item list are given, since getView supplies the layout
        // and the abstract getters supply content; getCount therefore reports the size of this
        // list, zero by default.
        super(context, -1, new ArrayList<String>());
        this.context = context;
    }

    // implement for every custom layout.
    public abstract String getRowText(Integer position);

    public abstract String getRowDetailText(Integer position);

    /**
     * May return null; that is treated as false and the icon is hidden.
     */
    public abstract Boolean showRowDisclosureIcon(Integer position);

    /**
     * May return null or 0; both mean no image, and the image view is then collapsed.
     */
    public abstract Integer getRowImageId(Integer position);

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        /**
         * This code can be annoying; it is here to prevent nulls and possible errors.
         */
        String rowText = getRowText(position);
        // Nulls from the subclass are replaced with neutral values: empty strings, image id 0 and
        // no disclosure icon.
        if (rowText == null) rowText = "";

        String rowDetailText = getRowDetailText(position);
        if (rowDetailText == null) rowDetailText = "";
        Integer rowImageId = getRowImageId(position);
        if (rowImageId == null) rowImageId = 0;
        Boolean showDisclosure = showRowDisclosureIcon(position);
        if (showDisclosure == null) showDisclosure = false;

        Boolean isConvertViewValid;
        // Only a tag of exactly this ViewHolder class lets the row be reused; otherwise the cast
        // below would fail on a row built by another adapter.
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
            convertView = inflater.inflate(R.layout.row_detailrowlayout, parent, false);

            // we will create a ViewHolder object and assign all objects in it.
            ViewHolder holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.rowText);
            holder.detailText = convertView.findViewById(R.id.rowDetail);
            holder.image = convertView.findViewById(R.id.rowImage);
            holder.disclosureIcon = convertView.findViewById(R.id.rowDisclosureIndicator);
            holder.rowSeparator = convertView.findViewById(R.id.rowSeparator);
            // Keeping the holder as the tag saves the findViewById calls on every later reuse of
            // this row.
            convertView.setTag(holder);
        }

        // Now we have the cell with the correct layout; we will populate it with the row data.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // We will populate the cell
        holder.text.setText(rowText);
        holder.detailText.setText(rowDetailText);
        // Id 0 is passed too, which clears any image left from the row's previous position before
        // the view is hidden.
        holder.image.setImageResource(rowImageId);

        if (rowImageId != 0) {
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a row without an image gives up the space the image
            // would take.
            holder.image.setVisibility(View.GONE);
        }

        // Both branches set the visibility, because a recycled row keeps the state set for its
        // previous position.
        if (showDisclosure) {
            holder.disclosureIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.disclosureIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

}
