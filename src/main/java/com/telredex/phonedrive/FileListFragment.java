package com.telredex.phonedrive;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows one folder, or with an extension filter every matching file below a folder, through
 * FileRecyclerViewAdapter in the view style stored in SettingsParameter.
 */
public class FileListFragment extends Fragment {
    static final String KEY_PATH = "PATH";
    private static final int COLUMN_COUNT = 4;

    private OnListFragmentInteractionListener mListener;
    private SettingsParameter mSettingsParameter;
    private FileRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;

    public static FileListFragment newInstance(String path) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
        mSettingsParameter = ((MainActivity) context).getSettingsParameter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        mRecyclerView = view.findViewById(R.id.list);
        mAdapter = new FileRecyclerViewAdapter(mListener, mSettingsParameter);
        applyViewSetting();
        return view;
    }

    public FileRecyclerViewAdapter getAdapter() {
        return mAdapter;
    }

    public String getPath() {
        return getArguments().getString(KEY_PATH);
    }

    public boolean isFiltered() {
        return getArguments().getStringArrayList(Constants.KEY_FILTER_FILES_EXTENSIONS) != null;
    }

    /**
     * Shows the folder at path; with extensions, every file below it whose extension is listed.
     */
    public void show(String path, ArrayList<String> extensions) {
        getArguments().putString(KEY_PATH, path);
        getArguments().putStringArrayList(Constants.KEY_FILTER_FILES_EXTENSIONS, extensions);
        if (mAdapter != null) {
            mAdapter.clearSearch();
            refresh();
        }
    }

    /**
     * Picks the layout manager and row layout for the stored view style, then reloads the list.
     */
    public void applyViewSetting() {
        int viewSetting = mSettingsParameter.getViewSetting();
        mAdapter.setViewSetting(viewSetting);

        if (viewSetting == 0) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), COLUMN_COUNT);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // An ad row takes the whole grid row.
                    return mAdapter.isAdsOnPosition(position) ? COLUMN_COUNT : 1;
                }
            });
            mAdapter.setColumnCount(COLUMN_COUNT);
            mRecyclerView.setLayoutManager(layoutManager);
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        // Row views differ between styles, so none of the old ones may be recycled.
        mRecyclerView.getRecycledViewPool().clear();
        mRecyclerView.setAdapter(mAdapter);
        refresh();
    }

    public void refresh() {
        File folder = new File(getPath());
        ArrayList<String> extensions = getArguments().getStringArrayList(Constants.KEY_FILTER_FILES_EXTENSIONS);
        List<FileInfo> list;

        if (extensions == null) {
            list = AndroidWebServer.loadFileList(folder, mSettingsParameter);
        } else {
            list = new ArrayList<>();
            collectFiles(folder, extensions, list);
            Collections.sort(list);
        }

        mAdapter.refreshList(list, true);
    }

    private static void collectFiles(File folder, List<String> extensions, List<FileInfo> list) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }

            if (file.isDirectory()) {
                collectFiles(file, extensions, list);
            } else {
                String ext = MainActivity.getFileExt(file.getName());
                if (extensions.contains(ext.toLowerCase())) {
                    list.add(new FileInfo(file.getName(), ext, new Date(file.lastModified()), file.length(), file.getAbsolutePath(), false));
                }
            }
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(FileInfo item);
        void onLongClicked();
        void onItemSelected(FileInfo item, int selectedCount, int touchedCount);
        void onItemDeselected(FileInfo item, int selectedCount, int touchedCount);
        void onSelectAll(List<FileInfo> selectedList, int selectedCount, int touchedCount);
        void onDeselectAll(List<FileInfo> fileList, int selectedCount, int touchedCount);
    }
}
