/*
 * Shows one folder's entries in a ListView, with a button for creating a folder and, for non-root
 * folders, a panel with the folder name and an up button. Row clicks, menu choices, new-folder and
 * up clicks are all handed to the host activity through OnFragmentInteractionListener. newInstance
 * packs the mode, folder name and root flag into arguments, which onCreate reads before
 * onCreateView builds the views. The fragment and its adapter share mFiles: updateData refills
 * that list in place and notifies the adapter, while populateList replaces both the list and the
 * adapter.
 */
package com.mirero.webtomht.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.DateTimeHelper;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.MySimpleFile;

import java.util.ArrayList;
import java.util.List;

public class FilesListFragment extends Fragment {

    /**
     * In folder selection mode file rows are drawn at 0.3 alpha and the more button of every row
     * is hidden; folder rows stay fully opaque.
     */
    private boolean mIsFolderSelectionMode;
    private String mFolderName;
    /**
     * When true the navigation panel is hidden, so mCurrentFolder and mUpButton are never looked
     * up.
     */
    private boolean mIsRoot;

    private static final String ARG_FOLDER_SELECTION_MODE = "mode_folder_selection";
    private static final String ARG_FOLDER_NAME = "folder_name";
    private static final String ARG_ROOT_FOLDER = "root_folder";

    /**
     * getItemViewType and getView read this field directly, so it must always be the same list the
     * current adapter was built on.
     */
    private List<MySimpleFile> mFiles = new ArrayList<>();

    private ListView mList;
    private ArrayAdapter<MySimpleFile> mAdapter;
    private View mNavPanel;
    private View mUpButton;
    private TextView mCurrentFolder;
    private OnFragmentInteractionListener mListener;

    /**
     * Values go into arguments rather than fields so onCreate can read them again after the
     * fragment is recreated.
     */
    public static FilesListFragment newInstance(boolean isFolderSelectionMode, String folderName, boolean isRoot) {
        FilesListFragment fragment = new FilesListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FOLDER_SELECTION_MODE, isFolderSelectionMode);
        args.putBoolean(ARG_ROOT_FOLDER, isRoot);
        args.putString(ARG_FOLDER_NAME, folderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mFiles and mAdapter survive
        // while onCreateView rebuilds the views around them.
        setRetainInstance(true);
        // The adapter starts over the empty mFiles list and shows nothing until populateList or
        // updateData supplies entries.
        mAdapter = new FileAdapter(requireContext(), mFiles);
        if (getArguments() != null) {
            mIsFolderSelectionMode = getArguments().getBoolean(ARG_FOLDER_SELECTION_MODE);
            mFolderName = getArguments().getString(ARG_FOLDER_NAME);
            mIsRoot = getArguments().getBoolean(ARG_ROOT_FOLDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files_list, container, false);

        setFolderFab(view);

        setNavPanel(view);

        setList(view);

        return view;
    }

    private void setList(View view) {
        mList = view.findViewById(R.id.fragment_files_list);
        mList.setAdapter(mAdapter);
    }

    public void populateList(Activity activity, List<MySimpleFile> files) {
        // Swaps both the list and the adapter; a list view that exists already gets the new one.
        mFiles = files;
        // mFiles is assigned first because the adapter's row lookups read that field, not the list
        // passed to its constructor.
        mAdapter = new FileAdapter(activity, mFiles);
        // Before onCreateView runs there is no list view yet; setList attaches this adapter once
        // it exists.
        if (mList != null) {
            mList.setAdapter(mAdapter);
        }
    }

    private void setNavPanel(View view) {
        mNavPanel = view.findViewById(R.id.fragment_files_nav_panel);
        if (mIsRoot) {
            mNavPanel.setVisibility(View.GONE);
        } else {
            mNavPanel.setVisibility(View.VISIBLE);
            mCurrentFolder = mNavPanel.findViewById(R.id.fragment_files_current_folder);
            mUpButton = mNavPanel.findViewById(R.id.fragment_files_button_up);
            // mListener is only set between onAttach and onDetach, so the click is forwarded only
            // while the fragment is attached.
            mUpButton.setOnClickListener(v -> mListener.onUpFolderClicked());
            mCurrentFolder.setText(mFolderName);
        }
    }

    private void setFolderFab(View view) {
        view.findViewById(R.id.fragment_files_create_folder).setOnClickListener(v -> mListener.onNewFolderClicked());
    }

    /**
     * Refilling in place keeps the adapter already bound to the ListView valid; files must be a
     * different object than mFiles, because clear runs before addAll copies it.
     */
    public void updateData(List<MySimpleFile> files) {
        mFiles.clear();
        mFiles.addAll(files);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held by the fragment.
        mListener = null;
    }

    /**
     * Positions are indices into mFiles, and itemId is the id of the chosen entry from the file or
     * folder popup menu.
     */
    public interface OnFragmentInteractionListener {
        void onItemClicked(int position);

        void onItemMenuClicked(int position, int itemId);

        void onNewFolderClicked();

        void onUpFolderClicked();
    }

    /**
     * Builds the file popup menu and forwards the chosen item id together with the row position.
     */
    private void onFileMenuClicked(View v, int position) {
        PopupMenu menu = new PopupMenu(requireActivity(), v);
        menu.inflate(R.menu.menu_file_content);
        menu.setOnMenuItemClickListener(item -> {
            mListener.onItemMenuClicked(position, item.getItemId());
            return true;
        });
        menu.show();
    }

    /**
     * Same as onFileMenuClicked but with the folder menu, so files and folders can offer different
     * actions.
     */
    private void onFolderMenuClicked(View v, int position) {
        PopupMenu menu = new PopupMenu(requireActivity(), v);
        menu.inflate(R.menu.menu_item_folder);
        menu.setOnMenuItemClickListener(item -> {
            mListener.onItemMenuClicked(position, item.getItemId());
            return true;
        });
        menu.show();
    }

    /**
     * Two view types let the ListView recycle file rows only into file rows and folder rows only
     * into folder rows, so convertView always has the matching layout.
     */
    class FileAdapter extends ArrayAdapter<MySimpleFile> {

        static final int TYPE_FILE = 0;
        static final int TYPE_DIR = 1;

        FileAdapter(Context context, List<MySimpleFile> data) {
            // The application context is handed to ArrayAdapter; row inflation uses the fragment's
            // activity instead.
            super(context.getApplicationContext(), 0, data);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // For example an entry with isFolder true yields TYPE_DIR (1), any other yields
            // TYPE_FILE (0).
            return mFiles.get(position).isFolder ? TYPE_DIR : TYPE_FILE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MySimpleFile file = mFiles.get(position);

            if (getItemViewType(position) == TYPE_FILE) {
                return setFileItem(position, file, convertView, parent);
            } else if (getItemViewType(position) == TYPE_DIR) {
                return setDirItem(position, file, convertView, parent);
            }

            return convertView;
        }

        private View setFileItem(int position, MySimpleFile file, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_file_content, parent, false);
            }
            // Listeners are set on every bind because a recycled view still carries the position
            // of the row it showed before.
            view.setOnClickListener(v -> mListener.onItemClicked(position));
            ((TextView) view.findViewById(R.id.item_file_content_name)).setText(file.name);
            ((TextView) view.findViewById(R.id.item_file_content_info)).setText(String.format("%s  |  %s",
                    DateTimeHelper.getReadableDateTime(file.lastModified), Utils.getFileSize(file.size)));

            View moreButton = view.findViewById(R.id.item_file_content_more);
            moreButton.setOnClickListener(v -> onFileMenuClicked(moreButton, position));

            // The mode is fixed by the arguments, so every recycled file row gets the same alpha
            // and button visibility.
            if (mIsFolderSelectionMode) {
                view.setAlpha(0.3f);
                moreButton.setVisibility(View.GONE);
            }
            return view;
        }

        private View setDirItem(int position, MySimpleFile file, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(requireActivity()).inflate(R.layout.item_folder, parent, false);
            }
            view.setOnClickListener(v -> mListener.onItemClicked(position));
            ((TextView) view.findViewById(R.id.item_folder_name)).setText(file.name);

            View moreButton = view.findViewById(R.id.item_folder_more);
            moreButton.setOnClickListener(v -> onFolderMenuClicked(moreButton, position));

            // Folders stay clickable in selection mode; only their action menu is hidden.
            if (mIsFolderSelectionMode) {
                moreButton.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
