/*
 * Shows one folder's files in a RecyclerView as an icon grid, detail rows or plain rows, with
 * banner ad rows placed among the files. mFileInfoList holds every row, ad placeholders included.
 * A non-empty search key switches counting, view types and binding to the filtered mSearchList.
 * Selection for editing and sharing lives in mSelectedList, keyed by index in mFileInfoList, and
 * each toggle is reported to the listener with counts. Image thumbnails are decoded on background
 * threads into a size-bounded LRU cache. setViewSetting and setColumnCount must come before
 * refreshList and before holders are created, and setEditing and setSharing need the adapter
 * attached first.
 */
package com.telredex.phonedrive;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.transitionseverywhere.TransitionManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starting alpha of the click flash overlay in animateClicked, which then fades to zero;
     * package-visible.
     */
    static final float SELECTED_ALPHA = 0.25f;
    /**
     * Alpha restored on a row's itemView when its file has no selection entry.
     */
    private static final float DESELECTED_ALPHA = 1.0f;

    private final FileListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Files from mFileInfoList whose names contain the search key; it is displayed only while
     * mSearchKey is non-empty and never holds ad rows.
     */
    private List<FileInfo> mSearchList = new ArrayList<>();
    /**
     * Full row list in display order with ad placeholders at fixed indices; those indices, ads
     * counted, are the keys of mSelectedList.
     */
    private List<FileInfo> mFileInfoList = new ArrayList<>();

    /**
     * Index in mFileInfoList mapped to SELECT or DESELECT. Entries are flipped but never removed,
     * so size() counts every position ever touched, and insertion order sets the order of
     * getSelectedItemListInternal. refreshList leaves this map as it is.
     */
    private Map<Integer, State> mSelectedList = new LinkedHashMap<>();

    /**
     * Lowercase extensions that get a decoded thumbnail; they are compared with the lowercased
     * file extension.
     */
    private static final String[] image_ext = {"png", "jpg", "gif", "bmp", "jpeg", "webp", "ico", "cur", "bmpf", "tif", "tiff", "xbm", "heic", "heif"};

    /**
     * 0 is the icon grid, 1 detail rows, any other value plain rows; it picks the layout in
     * onCreateViewHolder and which views ViewHolder looks up.
     */
    private int mViewSetting;
    /**
     * Read only by refreshList, to space ads by whole grid rows in icon view.
     */
    private int mColumnCount;
    /**
     * Empty means no search; every position-based method checks it to choose between the two
     * lists.
     */
    private String mSearchKey = "";
    private boolean mEditing;
    private boolean mSharing;
    /**
     * Set in onAttachedToRecyclerView; scene root for the transitions in setEditing and
     * setSharing.
     */
    private RecyclerView mRecyclerView;
    private SettingsParameter mSettingsParameter;
    /**
     * Taken from the parent in onCreateViewHolder and null until the first holder exists; used for
     * drawable lookup and the rename dialog.
     */
    private Context mContext;
    /**
     * Thumbnails keyed by file path, bounded by total kilobytes; the least recently used bitmaps
     * are evicted first.
     */
    private LruCache<String, Bitmap> memoryCache;

    public FileRecyclerViewAdapter(FileListFragment.OnListFragmentInteractionListener listener, SettingsParameter setting) {
        mListener = listener;
        mSettingsParameter = setting;

        mSearchList.clear();

        // Heap limit in kilobytes, of which one eighth goes to the cache: a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;

        // sizeOf reports kilobytes so it uses the same unit as cacheSize.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void setViewSetting(int setting) {
        mViewSetting = setting;
    }

    public List<FileInfo> getFileInfoList() {
        return mFileInfoList;
    }

    /**
     * Stores only when nothing is cached under the key yet, and skips a null bitmap, so a decode
     * that failed is retried at the next bind.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null && key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss; a hit marks the entry most recently used.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void setColumnCount(int count) {
        mColumnCount = count;
    }

    /**
     * Search matches the lowercased name against the lowercased key, so case is ignored. Ad rows
     * are left out of the results.
     */
    public void setSearch(String search) {
        // A null or empty string ends the search and shows the full list again.
        if (search != null && !search.isEmpty()) {
            mSearchKey = search;
            mSearchList.clear();

            // The result is rebuilt from scratch in mFileInfoList order, so "Doc" matches both
            // "my_doc.txt" and "DOCS".
            for (FileInfo item: mFileInfoList) {

                if (item.isAdsInfo())
                    continue;

                String name = item.getName();
                if (name.toLowerCase().contains(mSearchKey.toLowerCase())) {
                    mSearchList.add(item);
                }
            }

            // Row count and positions both change, so the whole list is rebound.
            notifyDataSetChanged();
        } else {
            clearSearch();
        }
    }

    public void clearSearch() {
        mSearchKey = "";
        mSearchList.clear();
        notifyDataSetChanged();
    }

    public void setEditing(boolean editing) {
        // Acts only on a real change; selection flags are cleared both when entering and when
        // leaving editing.
        if (mEditing != editing) {
            mEditing = editing;
            // This also sends onDeselectAll to the listener before the rows are rebound.
            setAllSelection(State.DESELECT);

            // Start a delayed transition
            TransitionManager.beginDelayedTransition(mRecyclerView);
            // Comes after the transition starts, so the visibility changes made in
            // onBindViewHolder animate from the captured layout.
            notifyDataSetChanged();
        }
    }

    public void setSharing(boolean sharing) {
        // Unlike setEditing, this keeps the current selection flags.
        if (mSharing != sharing) {
            mSharing = sharing;

            TransitionManager.beginDelayedTransition(mRecyclerView);
            notifyDataSetChanged();
        }
    }

    /**
     * SELECT adds an entry for each eligible row; any other flag only rewrites entries that
     * already exist, so positions never touched stay absent.
     */
    public void setAllSelection(State flag) {
        if (flag == State.SELECT) {
            // Ad rows still advance the counter so keys match indices in mFileInfoList: for rows
            // a, b, ad, c the keys are 0, 1 and 3.
            int position = 0;

            if (mSharing) {
                for (FileInfo item: mFileInfoList) {

                    if (item.isAdsInfo()) {
                        position++;
                        continue;
                    }

                    // Folders get no entry while sharing, so only files are selected.
                    if (!item.isFolder())
                        mSelectedList.put(position, State.SELECT);

                    position++;
                }
            } else {
                for (FileInfo item: mFileInfoList) {

                    if (item.isAdsInfo()) {
                        position++;
                        continue;
                    }

                    mSelectedList.put(position, State.SELECT);
                    position++;
                }
            }

        } else {
            // Overwriting values of existing keys is not a structural change to the LinkedHashMap,
            // so iterating its key set while writing is allowed.
            Set<Integer> keys = mSelectedList.keySet();

            for (Integer key: keys) {
                mSelectedList.put(key, flag);
            }
        }

        notifyDataSetChanged();

        if (mListener != null) {
            // Counts passed are the number selected and the number of entries ever touched;
            // onDeselectAll receives the whole list instead of a selection.
            if (flag == State.SELECT) {
                List<FileInfo> selectedList = getSelectedItemListInternal();
                mListener.onSelectAll(selectedList, selectedList.size(), mSelectedList.size());
            } else {
                mListener.onDeselectAll(mFileInfoList, getSelectedItemListInternal().size(), mSelectedList.size());
            }
        }
    }

    public List<FileInfo> getSelectedItemList() {
        return getSelectedItemListInternal();
    }

    /**
     * First marks every existing entry DESELECT, then selects the index of the first file in
     * mFileInfoList that compareTo reports equal to each given file. Given files with no match add
     * nothing.
     */
    public void setSelectedList(List<FileInfo> selectedList) {
        Iterator<Integer> iter = mSelectedList.keySet().iterator();
        while (iter.hasNext()) {
            mSelectedList.put(iter.next(), State.DESELECT);
        }

        for (FileInfo select: selectedList) {
            int index = 0;

            for (FileInfo file: mFileInfoList) {
                if (file.isAdsInfo()) {
                    index++;
                    continue;
                }

                if (select.compareTo(file) == 0) {
                    mSelectedList.put(index, State.SELECT);
                    break;
                }

                index++;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Walks the map in insertion order and resolves each SELECT key against mFileInfoList, so
     * every key must be a valid index of the current list.
     */
    List<FileInfo> getSelectedItemListInternal() {
        List<FileInfo> returnList = new ArrayList<>();

        for(Map.Entry<Integer, State> entry : mSelectedList.entrySet()) {
            if (entry.getValue().equals(State.SELECT)) {
                returnList.add(mFileInfoList.get(entry.getKey()));
            }
        }

        return returnList;
    }

    /**
     * Saves only the selection map under EXTRA_ITEM_LIST; the lists, search key and mode flags are
     * not saved.
     */
    public void onSaveInstanceState(@Nullable Bundle map) {
        if (map != null) {
            map.putSerializable(EXTRA_ITEM_LIST, (Serializable) mSelectedList);
        }
    }

    public void onRestoreInstanceState(Bundle map) {
        if (map != null) {
            // Unchecked cast back to the map type written by onSaveInstanceState; a map read back
            // is copied so later writes go to a LinkedHashMap with the saved order.
            Map<Integer, State> tmpList = (Map<Integer, State>) map.getSerializable(EXTRA_ITEM_LIST);

            mSelectedList = new LinkedHashMap<>();

            for (Map.Entry<Integer, State> entry : tmpList.entrySet()) {
                mSelectedList.put(entry.getKey(), entry.getValue());
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks ad rows and 0 file rows, read from the same list that getItemCount
        // counts.
        if (!mSearchKey.equals("")) {
            if (mSearchList.get(position).isAdsInfo()) {
                return 1;
            }
        } else {
            if (mFileInfoList.get(position).isAdsInfo()) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here for getImageId and the rename dialog.
        mContext = parent.getContext();

        // File rows take the layout named by mViewSetting; ViewHolder reads mViewSetting again to
        // find the matching child views.
        if (viewType == 0) {
            View view;

            if (mViewSetting == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_file_icon, parent, false);
            } else if (mViewSetting == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_file_detail, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_file_list, parent, false);
            }

            return new ViewHolder(view, this);
        } else {
            // Ad holders start loading their banner in the constructor, so no binding step is
            // needed.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_ads, parent, false);

            return new AdViewHolder(view);
        }
    }

    /**
     * Resolves a drawable by name in the app package and returns 0 when none exists, which
     * onBindViewHolder uses to fall back to the unknown icon.
     */
    private int getImageId(String imageName) {
        return mContext.getResources().getIdentifier("drawable/" + imageName, null, mContext.getPackageName());
    }

    /**
     * Doubles the divisor while both halved dimensions divided by it still exceed the request. A
     * 4000x3000 image with a 60x60 request stops at 32, giving about 125x93, so neither side drops
     * below 60; images already within the request keep 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null when the file cannot be decoded; the bounds are then -1, so the sample size
        // stays 1.
        return BitmapFactory.decodeFile(file, options);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows need no binding and have none of the file views.
        if (holder.getItemViewType() == 1) {
            return;
        }

        FileInfo fileInfo;

        // The position refers to whichever list is currently displayed.
        if (!mSearchKey.equals("")) {
            fileInfo = mSearchList.get(position);
        } else {
            fileInfo = mFileInfoList.get(position);
        }

        final ViewHolder viewHolder = (ViewHolder) holder;
        // Final copy that the click, rename and thumbnail callbacks capture.
        final FileInfo fi = fileInfo;

        if (fileInfo != null) {
            viewHolder.mItem = fileInfo;

            if (fileInfo.isFolder()) {
                viewHolder.mIcon.setImageResource(R.drawable._folder);

                // mIndicator exists only outside icon view, where ViewHolder leaves it null.
                if (mViewSetting != 0)
                    viewHolder.mIndicator.setVisibility(View.VISIBLE);
            } else {
                if (mViewSetting != 0)
                    viewHolder.mIndicator.setVisibility(View.INVISIBLE);

                // The icon drawable is named by an underscore plus the lowercase extension, e.g.
                // "_pdf".
                String ext = fileInfo.getExtension().toLowerCase();

                int id = getImageId("_" + ext);
                if (id != 0) {
                    viewHolder.mIcon.setImageResource(id);
                } else {
                    viewHolder.mIcon.setImageResource(R.drawable._unknown);
                }

                // Only listed image types get a thumbnail; the type icon set above stays until the
                // bitmap arrives.
                if (Arrays.asList(image_ext).contains(ext)) {
                    Bitmap bitmap = getBitmapFromMemCache(fileInfo.getPath());

                    if (bitmap != null) {
                        viewHolder.mIcon.setImageBitmap(bitmap);
                    } else {
                        // Each cache miss starts its own thread; the decoded bitmap is posted back
                        // to the view's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the decode when the holder was rebound to another file
                                // before the thread ran.
                                if (viewHolder.mItem == fi) {
                                    // A 60x60 request, so calculateSampleSize picks the
                                    // power-of-two divisor.
                                    final Bitmap tmp = decodeSampledBitmap(fi.getPath(), 60, 60);

                                    // Cached even if the row has moved on, so the next bind of
                                    // this file takes the cache path.
                                    addBitmapToMemoryCache(fi.getPath(), tmp);

                                    viewHolder.mIcon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The row may have been rebound to another file
                                            // while the image was decoded.
                                            if (viewHolder.mItem == fi) {
                                                viewHolder.mIcon.setImageBitmap(tmp);
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }
            viewHolder.mName.setText(fileInfo.getName());

            // Detail, date and size views exist only in the detail layout and are null otherwise.
            if (mViewSetting == 1) {
                viewHolder.mDetails.setText(fileInfo.getDetail());
                viewHolder.mDate.setText(fileInfo.getDateString());
                viewHolder.mSize.setText(fileInfo.getSizeString());
            }

            // Keys index mFileInfoList, so the bound file is looked up there, also while a search
            // shows mSearchList.
            int key = mFileInfoList.indexOf(fileInfo);
            // A file not found in mFileInfoList gives index -1, which has no entry.
            if (mSelectedList.containsKey(key)) {
                if (mSelectedList.get(key).equals(State.SELECT)) {
                    viewHolder.mSelectedImage.setImageResource(R.drawable.edit_on);
                } else {
                    viewHolder.mSelectedImage.setImageResource(R.drawable.edit_noselect);
                }
            } else {
                // A recycled row may still show the mark of the file it held before.
                viewHolder.mSelectedImage.setImageResource(R.drawable.edit_noselect);
                viewHolder.itemView.setAlpha(DESELECTED_ALPHA);
            }

            // Editing shows both the selection mark and the rename button; visibility is set only
            // when it differs.
            if (mEditing && viewHolder.mRenameButton.getVisibility() != View.VISIBLE) {
                viewHolder.mSelectedImage.setVisibility(View.VISIBLE);
                viewHolder.mRenameButton.setVisibility(View.VISIBLE);
            } else if (!mEditing && viewHolder.mRenameButton.getVisibility() != View.GONE) {
                viewHolder.mSelectedImage.setVisibility(View.GONE);
                viewHolder.mRenameButton.setVisibility(View.GONE);
            }

            // While sharing, files show the mark and folders hide it; outside both modes a file's
            // mark is hidden here too.
            if (!fileInfo.isFolder() && mSharing && viewHolder.mSelectedImage.getVisibility() != View.VISIBLE) {
                viewHolder.mSelectedImage.setVisibility(View.VISIBLE);
            } else if (fileInfo.isFolder() && mSharing && viewHolder.mSelectedImage.getVisibility() != View.GONE) {
                viewHolder.mSelectedImage.setVisibility(View.GONE);
            } else if (!fileInfo.isFolder() && !mSharing && !mEditing && viewHolder.mSelectedImage.getVisibility() != View.GONE) {
                viewHolder.mSelectedImage.setVisibility(View.GONE);
            }
        }

        viewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press works only outside editing and sharing; it notifies the listener and
                // then toggles this file's selection.
                if (mEditing == false && mSharing == false) {
                    if (mListener != null) {
                        mListener.onLongClicked();
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The toggle runs 200 ms later on the main thread, after onLongClicked has
                    // returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Keys index mFileInfoList, so the long-pressed file is found there,
                            // also while a search shows mSearchList.
                            processSelected(mFileInfoList.indexOf(fi));
                        }
                    }, 200);
                }

                // Consumes the long press.
                return true;
            }
        });

        // Every click flashes the row. While sharing a folder opens and a file toggles; outside
        // both modes any item opens; while editing any item toggles, folders included.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateClicked(viewHolder.itemView);

                if (mSharing) {
                    if (fi.isFolder()) {
                        if (null != mListener) {
                            mListener.onListFragmentInteraction(viewHolder.mItem);
                        }
                    } else {
                        processSelected(mFileInfoList.indexOf(fi));
                    }
                } else if (!mEditing) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(viewHolder.mItem);
                    }
                } else {
                    processSelected(mFileInfoList.indexOf(fi));
                }
            }
        });

        viewHolder.mRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built on click from mContext, which onCreateViewHolder set before any row
                // existed.
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                alert.setTitle(R.string.rename);
                alert.setMessage(R.string.rename_message);

                LinearLayout layout = new LinearLayout(mContext);
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(40, 0, 40, 0);
                final EditText input = new EditText(mContext);

                input.setLayoutParams(lp);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(fi.getName());
                input.setHint(fi.getName());

                // Preselects the text before the first dot so typing replaces the base name and
                // keeps the extension: "report.final.pdf" selects "report". A name with no dot, or
                // a leading one, is selected whole.
                int index = fi.getName().indexOf('.');
                if (index > 0) {
                    input.setSelection(0, index);
                } else {
                    input.selectAll();
                }

                input.requestFocus();

                layout.addView(input);

                alert.setView(layout);

                alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String srcPath = fi.getPath();
                        // Only the last segment is renamed; the folder part of the path stays.
                        String dstPath = new File(new File(srcPath).getParent(), input.getText().toString()).getPath();

                        File dstFile = new File(dstPath);
                        File srcFile = new File(srcPath);

                        // A missing source or a failed rename is only logged; the dialog is
                        // dismissed in every case.
                        if (srcFile.exists()) {
                            if (!srcFile.renameTo(dstFile)) {
                                Log.e("MyTag", "Error rename file " + srcPath);
                            } else {
                                // null for a plain file; for a folder its child count becomes the
                                // stored size.
                                File[] files = dstFile.listFiles();

                                // The same FileInfo object is updated, so mFileInfoList and
                                // mSearchList both see the new name and path.
                                fi.updateFileInfo(
                                        dstFile.getName(),
                                        dstFile.isDirectory() ? Constants.FOLDER : MainActivity.getFileExt(dstFile.getName()),
                                        new Date(dstFile.lastModified()),
                                        dstFile.isDirectory() ? (files == null ? 0 : files.length) : dstFile.length(),
                                        dstFile.getAbsolutePath(),
                                        dstFile.isDirectory());

                                // Rebinds only this row, at the holder's current adapter position.
                                notifyItemChanged(viewHolder.getAdapterPosition());
                            }
                        } else {
                            Log.e("MyTag", "Error rename file not exist " + srcPath);
                        }

                        dialog.dismiss();

                        MainActivity.hideKeyboard(mContext);
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        MainActivity.hideKeyboard(mContext);
                    }
                });

                alert.show();
                // Shown after the dialog so the field that requested focus takes the input.
                MainActivity.showKeyboard(mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list that getItemViewType and onBindViewHolder read.
        if (!mSearchKey.equals("")) {
            return mSearchList.size();
        } else {
            return mFileInfoList.size();
        }
    }

    /**
     * The id comes from the file's PID in whichever list is displayed.
     */
    @Override
    public long getItemId(int position) {
        if (!mSearchKey.equals("")) {
            return mSearchList.get(position).getPID();
        } else {
            return mFileInfoList.get(position).getPID();
        }
    }

    /**
     * Needs a view with id selectedView in every file row layout; it drops to SELECTED_ALPHA and
     * fades to zero after 150 ms.
     */
    private void animateClicked(View view) {
        View selectedView = view.findViewById(R.id.selectedView);
        selectedView.setAlpha(SELECTED_ALPHA);
        selectedView.animate().setStartDelay(150).alpha(0.0f);
    }

    /**
     * position is an index in mFileInfoList. A missing or DESELECT entry becomes SELECT, and
     * SELECT becomes DESELECT. With {0: SELECT, 3: DESELECT}, processSelected(3) reports a
     * selection with count 2 and 2 entries.
     */
    private void processSelected(int position) {
        boolean selected;

        if (mSelectedList.containsKey(position)) {
            if (mSelectedList.get(position).equals(State.SELECT)) {
                mSelectedList.put(position, State.DESELECT);
                selected = false;
            } else {
                mSelectedList.put(position, State.SELECT);
                selected = true;
            }
        } else {
            mSelectedList.put(position, State.SELECT);
            selected = true;
        }

        int count = getSelectedItemListInternal().size();

        // While a search is on, the row shown for the file is its place in mSearchList.
        notifyItemChanged(mSearchKey.equals("") ? position : mSearchList.indexOf(mFileInfoList.get(position)));

        if (mListener != null) {
            if (selected) {
                mListener.onItemSelected(mFileInfoList.get(position), count, mSelectedList.size());
            } else {
                mListener.onItemDeselected(mFileInfoList.get(position), count, mSelectedList.size());
            }
        }
    }

    /**
     * Reads mFileInfoList whatever the search state.
     */
    public boolean isAdsOnPosition(int position) {
        return mFileInfoList.get(position).isAdsInfo();
    }

    /**
     * Replaces the contents of the same list object, so a reference from getFileInfoList stays
     * current.
     */
    public void refreshList(List<FileInfo> fileInfoList, boolean bNotify) {
        mFileInfoList.clear();
        mFileInfoList.addAll(fileInfoList);

        if (mSettingsParameter.getRemoveAds() == false) {
            // 添加AD
            int interAds = 8;
            if (mViewSetting == 0)
                interAds = 3 * mColumnCount;

            for (int i = 3; i > 0; i--) {
                if (mFileInfoList.size() > interAds * i + 2)
                    mFileInfoList.add(interAds * i, new FileInfo(true));
            }
        }

        // false leaves it to the caller to notify the RecyclerView.
        if (bNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Loads its banner on creation. Each failure collapses the row and schedules up to five
     * retries 5 s apart; a successful load resets the count and shows the row.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        View mView;
        AdView mAdView;
        /**
         * Consecutive failed loads since the last success.
         */
        int mReloadBannerCount = 0;

        AdViewHolder(View view) {
            super(view);
            mView = view;

            mAdView = view.findViewById(R.id.adView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // A closed banner is replaced by a fresh request.
                    mAdView.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("MyTag", "Banner onAdFailedToLoad " + errorCode);
                    if (mReloadBannerCount < 5) {
                        mReloadBannerCount++;

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mAdView.loadAd(new AdRequest.Builder().build());
                            }
                        }, 5000);
                    }

                    // Collapses on every failure, also while a retry is pending.
                    adViewAdjuct(true);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    mReloadBannerCount = 0;
                    adViewAdjuct(false);
                }

                @Override
                public void onAdClicked() {
                }
            });

            mAdView.loadAd(new AdRequest.Builder().build());
        }

        /**
         * Collapsing sets GONE and 0x0 layout params so the row takes no space, and expanding
         * restores full width and wrapped height; the params are reapplied either way.
         */
        public void adViewAdjuct(boolean collapse) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) mView.getLayoutParams();

            if (collapse == false) {
                if (mView.getVisibility() != View.VISIBLE) {
                    mView.setVisibility(View.VISIBLE);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else {
                if (mView.getVisibility() != View.GONE) {
                    mView.setVisibility(View.GONE);

                    layoutParams.height = 0;
                    layoutParams.width = 0;
                }
            }

            mView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up child views by the adapter's mViewSetting at construction, matching the layout just
     * inflated; views absent from that layout stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView mIcon;
        public final ImageView mIndicator;
        public final TextView mName;

        public final ImageView mSelectedImage;
        public final TextView mDetails;
        public final TextView mDate;
        public final TextView mSize;
        public final Button mRenameButton;

        /**
         * File currently bound; thumbnail threads compare it with their file to detect rebinding.
         */
        public FileInfo mItem;

        private FileRecyclerViewAdapter mAdapter;

        public ViewHolder(View view, FileRecyclerViewAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mView = view;

            if (mViewSetting == 1) {
                mDetails = view.findViewById(R.id.rowDetail);
                mDate = view.findViewById(R.id.rowDate);
                mSize = view.findViewById(R.id.rowSize);
            } else {
                mDetails = null;
                mDate = null;
                mSize = null;
            }

            if (mViewSetting != 0)
                mIndicator = view.findViewById(R.id.rowDisclosureIndicator);
            else
                mIndicator = null;

            mIcon = view.findViewById(R.id.rowImage);

            mName = view.findViewById(R.id.rowText);

            mSelectedImage = view.findViewById(R.id.selectImage);
            mRenameButton = view.findViewById(R.id.renameButton);
        }
    }

    /**
     * Values stored in mSelectedList and serialized with it.
     */
    enum State {
        SELECT,
        DESELECT
    }

    /**
     * Bundle key for the saved selection map.
     */
    private static final String EXTRA_ITEM_LIST = "EXTRA_ITEM_LIST";
}
