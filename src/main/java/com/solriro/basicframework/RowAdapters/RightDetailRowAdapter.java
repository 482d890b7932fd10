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

public abstract class RightDetailRowAdapter extends ArrayAdapter<String> {

    /**
     * This holder class is private to the adapter, so a recycled row tagged by any other adapter
     * is rebuilt rather than cast.
     */
    private static class ViewHolder {
        TextView text;
        TextView detailText;
        ImageView image;
        ImageView disclosureIcon;
        View rowSeparator;
    }

    private final Context context;

    public RightDetailRowAdapter(Context context) {
        // The -1 layout id and empty list mean ArrayAdapter's own rendering and items are not
        // used; getCount still comes from this list, which stays empty unless items are added.
        super(context, -1, new ArrayList<String>());
        this.context = context;
    }

    // implement for every custom layout.
    public abstract String getRowText(Integer position);

    public abstract String getRowDetailText(Integer position);

    /**
     * A null result is read as false, hiding the disclosure icon.
     */
    public abstract Boolean showRowDisclosureIcon(Integer position);

    /**
     * Null and 0 both mean no image; the image view is then GONE.
     */
    public abstract Integer getRowImageId(Integer position);

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        /**
         * This code can be annoying; it is here to prevent nulls and possible errors.
         */
        String rowText = getRowText(position);
        // Every subclass value is defaulted before use: empty text, image id 0 and a hidden
        // disclosure icon replace nulls.
        if (rowText == null) rowText = "";

        String rowDetailText = getRowDetailText(position);
        if (rowDetailText == null) rowDetailText = "";
        Integer rowImageId = getRowImageId(position);
        if (rowImageId == null) rowImageId = 0;
        Boolean showDisclosure = showRowDisclosureIcon(position);
        if (showDisclosure == null) showDisclosure = false;

        Boolean isConvertViewValid;
        // Reuse needs the tag to be exactly this adapter's ViewHolder; any other tag class leads
        // to a fresh inflation, which keeps the later cast from failing.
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
            convertView = inflater.inflate(R.layout.row_rightdetailrowlayout, parent, false);

            // we will create a ViewHolder object and assign all objects in it.
            ViewHolder holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.rowText);
            holder.detailText = convertView.findViewById(R.id.rowDetail);
            holder.image = convertView.findViewById(R.id.rowImage);
            holder.disclosureIcon = convertView.findViewById(R.id.rowDisclosureIndicator);
            holder.rowSeparator = convertView.findViewById(R.id.rowSeparator);
            // The holder goes into the tag so later reuses of this row skip the view lookups.
            convertView.setTag(holder);
            }
        // Now we have the cell with the correct layout; we will populate it with the row data.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // We will populate the cell
        holder.text.setText(rowText);
        holder.detailText.setText(rowDetailText);
        // Setting id 0 as well clears the image from the row's earlier position before the view is
        // hidden below.
        holder.image.setImageResource(rowImageId);

        if (rowImageId != 0) {
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the space, so the text moves over when there is no image.
            holder.image.setVisibility(View.GONE);
        }

        // The icon's visibility is set both ways because recycled rows carry over the previous
        // position's setting.
        if (showDisclosure) {
            holder.disclosureIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.disclosureIcon.setVisibility(View.GONE);
        }

        return convertView;
    }
}
