/*
 * Drives the navigation drawer list from four parallel lists indexed by adapter position: titles,
 * icons, group codes and separator labels. The constructor fills them with six fixed category rows
 * and, when the activity lists storage folders, a labelled block of storage rows. An empty title
 * marks a separator row. A click on a normal row sends that row's group code to
 * MainActivity.closeNavigationDrawer, so every list must keep the same length or binding a later
 * position throws IndexOutOfBoundsException.
 */
package com.telredex.phonedrive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int DEFAULT_TYPE = 0;
    private static final int SEPARATOR_TYPE = 1;
    private Context mContext;
    private MainActivity mActivity;
    /**
     * The order here must match mIconList and mGroupType, since binding reads all the lists at the
     * same position.
     */
    private int mResTitle[] = {R.string.photos, R.string.videos, R.string.music, R.string.documents, R.string.apks, R.string.downloads};
    private List<String> mTitleList = new ArrayList<String>();
    /**
     * The trailing 0 is the icon slot of the separator row after the six categories; separator
     * rows show no image.
     */
    private List<Integer> mIconList = new ArrayList<>(Arrays.asList(
            R.drawable.photo_icon,
            R.drawable.video_icon,
            R.drawable.music_icon,
            R.drawable.doc_icon,
            R.drawable.apk_icon,
            R.drawable.downloads_icon,
            0
    ));
    /**
     * Click codes are 1 to 6 for the categories in title order and 0 for the separator, which has
     * no click listener.
     */
    private List<Integer> mGroupType = new ArrayList<>(Arrays.asList(
            1,
            2,
            3,
            4,
            5,
            6,
            0
    ));
    /**
     * Holds the string resource id shown on each separator, or 0 for no label; entries for normal
     * rows stay 0 and are not read.
     */
    private List<Integer> mSeperatorType = new ArrayList<>(Arrays.asList(
            0, 0, 0, 0, 0, 0, 0
    ));
    private SettingsParameter mSettingsParameter;

    public DrawerViewAdapter(MainActivity activity, SettingsParameter settingsParameter) {
        mActivity = activity;
        mSettingsParameter = settingsParameter;

        for (int res : mResTitle) {
            mTitleList.add(mActivity.getResources().getString(res));
        }
        mTitleList.add("");

        // Worked example with two storage folders: the separator at position 6 gets the storage
        // label, positions 7 and 8 become internal storage (code 888) and SD card (code 889), and
        // a closing unlabelled separator at 9 brings the count to 10 rows.
        if (activity.mStorageList.size() > 0) {
            mSeperatorType.remove(mSeperatorType.size() - 1);
            mSeperatorType.add(R.string.storage);

            // Only the first folder in mStorageList gets the internal storage title and icon;
            // every later one gets the SD card ones.
            int num = 0;
            for (String dir : activity.mStorageList) {
                if (num == 0) { // internal storage
                    mTitleList.add(mActivity.getResources().getString(R.string.internal_storage));
                    mIconList.add(R.drawable.internal_storage);
                } else { // sd card
                    mTitleList.add(mActivity.getResources().getString(R.string.external_storage));
                    mIconList.add(R.drawable.sd_storage);
                }
                mSeperatorType.add(0);
                // storage groups are numbered from 888 upwards
                mGroupType.add(888 + num);
                num++;
            }

            mTitleList.add("");
            mIconList.add(0);
            mSeperatorType.add(0);
            mGroupType.add(0);
        }

    }

    @Override
    public int getItemViewType(int position) {
        return mTitleList.get(position).equals("") ? SEPARATOR_TYPE : DEFAULT_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (viewType == DEFAULT_TYPE) {
            View view = inflater.inflate(R.layout.drawer_item_default, parent, false);
            return new ViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.drawer_item_separator, parent, false);
            return new SeparatorViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == SEPARATOR_TYPE) {

            final SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;
            // setText with an int resolves a string resource, and 0 means no label, so the text
            // view is hidden.
            if (mSeperatorType.get(position) != 0) {
                separatorViewHolder.mTextView.setText(mSeperatorType.get(position));
                separatorViewHolder.mTextView.setVisibility(View.VISIBLE);
            } else {
                separatorViewHolder.mTextView.setVisibility(View.GONE);
            }

        } else {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTitleTextView.setText(mTitleList.get(position));
            viewHolder.mImageView.setImageResource(mIconList.get(position));

            // A fresh listener is set on every bind, so a recycled view reports the code of its
            // current position rather than an earlier one.
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateClicked(viewHolder.itemView);
                    mActivity.closeNavigationDrawer(mGroupType.get(position));
                }
            });
        }
    }

    /**
     * Flashes the row's selectedView overlay to 25% opacity, then fades it back to transparent
     * after a 150 ms delay; the default item layout must contain that view.
     */
    private void animateClicked(View view) {
        View selectedView = view.findViewById(R.id.selectedView);
        selectedView.setAlpha(0.25f);
        selectedView.animate().setStartDelay(150).alpha(0);
    }

    @Override
    public int getItemCount() {
        return mTitleList.size();
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        View mView;
        SeparatorViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTextView = itemView.findViewById(R.id.textView);
        }

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTextView;
        ImageView mImageView;
        View mView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mImageView = itemView.findViewById(R.id.imageView);
            mTitleTextView = itemView.findViewById(R.id.textView);
        }
    }
}
