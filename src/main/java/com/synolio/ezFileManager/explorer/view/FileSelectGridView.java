/*
 * Shows a grid for picking either a file or a directory path, chosen by the "reqType" argument.
 * onCreate reads reqType, path and search from the arguments, and onCreateView builds the location
 * bar and grid, then starts a FileGridTask that fills the grid through gvAdapter. Opening a
 * directory does not reload this instance; it pushes a new instance of this fragment for that path
 * onto the host activity. In GET_FILE mode, tapping a file returns its path to the caller and
 * finishes. A long press there enters multi-select mode, which is reported to the
 * OnChangeModeListener.
 */
package com.synolio.ezFileManager.explorer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAddDir;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.view.abstracts.AbsLocalFileFragment;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class FileSelectGridView extends AbsLocalFileFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * True while in multi-select mode; changed only through setMultiMode and read by both click
     * handlers.
     */
    private boolean isMulti;
    private FileGridAdapter gvAdapter;
    private InnerFileLocationGridView subTitle;
    private FileGridView gvFile;

    /**
     * The list the adapter is built over in onCreate; onItemClick indexes it by grid position.
     */
    private ArrayList<ListViewLocalFile> fileList;
    /**
     * Set in onAttach when the host implements the interface, or through setOnChangeModeListener;
     * setMultiMode calls it without a null check, so one must be set before the mode is switched.
     */
    private OnChangeModeListener modeListener;
    /**
     * GET_FILE allows returning a file and multi-select; GET_PATH only navigates.
     */
    private FileGridTask.REQ_TYPE reqType;
    /**
     * The directory this instance lists; it stays fixed, since navigation creates new fragments
     * instead of changing it.
     */
    private String path;
    /**
     * The "search" argument, passed unchanged to each loader task and to child fragments opened in
     * GET_FILE mode.
     */
    private String reqString;
    /**
     * onCreateView starts a loader only while this is null, so recreating the view does not start
     * a second load; onDestroy cancels it.
     */
    private FileGridTask fileTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnChangeModeListener)
            this.modeListener = (OnChangeModeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMulti = false;
        // getArguments() must be non-null here, so a fragment created without setArguments fails
        // at this line.
        reqType = (FileGridTask.REQ_TYPE) this.getArguments().getSerializable("reqType");
        path = this.getArguments().getString("path");
        reqString = this.getArguments().getString("search");
        fileList = new ArrayList<ListViewLocalFile>();

        gvAdapter = new FileGridAdapter(activity, fileList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_local_file_list, container, false);

        subTitle = new InnerFileLocationGridView(activity, root);
        subTitle.setPath(path);
        subTitle.setOnInnerFileLocationListener(new InnerFileLocationGridView.OnInnerFileLocationListener() {
            @Override
            public void onFileLocationSelect(final String path) {
                // In both request kinds, tapping a location in the bar opens it as a new fragment;
                // other kinds ignore the tap.
                switch (reqType) {
                    case GET_FILE:
                        openDirectory(path);
                        break;
                    case GET_PATH:
                        openDirectory(path);
                        break;
                    default:
                        break;
                }
            }
        });
        gvFile = (FileGridView) root.findViewById(R.id.lvLocalFile);
        gvFile.setOnItemClickListener(this);
        gvFile.setOnItemLongClickListener(this);
        gvFile.setAdapter(gvAdapter);

        //perform async fetching file list
        if (fileTask == null) {
            // The task is given the grid and adapter so it can fill the rows itself while this
            // method returns.
            fileTask = new FileGridTask(reqType, gvFile, gvAdapter, path, reqString);
            fileTask.startTask();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task that is not already cancelled is cancelled.
        if (fileTask != null && fileTask.isCancelled() == false)
            fileTask.cancel();
    }

    public interface OnChangeModeListener {
        public void onMultiMode(boolean isMulti);
    }

    public void setOnChangeModeListener(OnChangeModeListener modeListener) {
        this.modeListener = modeListener;
    }


    //------------------abstract method----------------------//
    @Override
    public ArrayList<ListViewLocalFile> getSelectLocalFileList() {
        // Rows are collected in adapter order; in this class only non-directory rows are ever
        // marked selected, so only files come back.
        ArrayList<ListViewLocalFile> workingList = new ArrayList<ListViewLocalFile>();
        for (ListViewLocalFile lvFile : gvAdapter.getList()) {
            if (lvFile.isSelect()) workingList.add(lvFile);
        }
        return workingList;
    }

    @Override
    public String getCurrentPath() {
        // Reads the location bar rather than the path field; setPath in onCreateView makes them
        // equal, and subTitle is null before that runs.
        return subTitle.getPath();
    }

    @Override
    public void newDirectory() {
        DialogAddDir dialog = new DialogAddDir(activity, 0);
        dialog.setText(activity.getResources().getString(R.string.explorer_menu_add_folder), activity.getResources().getString(R.string.explorer_popup_add), activity.getResources().getString(R.string.explorer_popup_cancel));
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onDialogPositive(int dialogReType, Object obj) {
                String newName = (String) obj;
                // The folder is created under this fragment's own path field, joined with "/".
                File newFile = new File(path + "/" + newName);
                if (newFile.exists()) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_conflict), Toast.LENGTH_LONG).show();
                    // On a name clash a toast is shown and the dialog reopens so another name can
                    // be entered.
                    newDirectory();
                } else {
                    if (newFile.mkdir()) {
                        // After mkdir succeeds, the current load is cancelled, the list emptied
                        // and a new task reloads the same path, so the new folder shows without
                        // the old rows appearing twice.
                        fileTask.cancel();
                        fileTask = null;
                        gvAdapter.getList().clear();

                        fileTask = new FileGridTask(reqType, gvFile, gvAdapter, path, reqString);
                        fileTask.startTask();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_error_folder), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onDialogNegative(int dialogReType) {
            }
        });
        dialog.showDialog();
    }

    @Override
    public void refreshDirectory() {

    }

    @Override
    public void openDirectory(String path) {
        FileSelectGridView frg = new FileSelectGridView();
        Bundle gen = new Bundle();
        gen.putSerializable("reqType", reqType);
        gen.putString("path", path);
        gen.putString("search", reqString);
        frg.setArguments(gen);
        // The tag is the class's toString plus "_" plus the hash code, e.g. "class
        // …FileSelectGridView_12345".
        activity.addView(frg, frg.getClass() + "_" + frg.hashCode());
    }

    @Override
    public void setFavorDir(boolean isSelected) {

    }

    @Override
    public boolean isFavorDir() {
        return false;
    }

    @Override
    public void newFileName() {

    }

    @Override
    public void openFileInfo() {

    }

    @Override
    public void allFileSelect(boolean isSelect) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long press acts only in GET_FILE mode; returning false otherwise leaves the press
        // unhandled.
        if (reqType == FileGridTask.REQ_TYPE.GET_FILE) {
            // Already in multi mode, a long press selects every file row at once and leaves
            // directories unselected.
            if (isMulti) {
                for (int i = 0; i < gvAdapter.getList().size(); i++) {
                    if (gvAdapter.getList().get(i).isDirectory() == false) {
                        gvAdapter.getList().get(i).setSelect(true);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            } else {
                // On the first long press, the pressed row is selected if it is a file, and then
                // multi mode is switched on, which notifies the listener.
                if (gvAdapter.getList().get(position).isDirectory() == false) {
                    gvAdapter.getList().get(position).setSelect(true);
                }
                setMultiMode(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListViewLocalFile lvFile = fileList.get(position);
        // This local path shadows the field and holds the tapped row's path.
        String path = fileList.get(position).getFilePath();
        switch (reqType) {
            case GET_FILE:
                //if request getting file and changing mode to multi select mode..
                if (isMultiMode()) {
                    // In multi mode directories are not opened; a toast is shown instead.
                    if (lvFile.isDirectory()) {
                        Toast.makeText(activity, activity.getString(R.string.torrent_toast_unlock_multi_select), Toast.LENGTH_LONG).show();
                    } else {
                        gvAdapter.getList().get(position).setSelect(!gvAdapter.getList().get(position).isSelect());
                        gvAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (lvFile.isDirectory()) {
                        FileSelectGridView frg = new FileSelectGridView();
                        Bundle gen = new Bundle();
                        gen.putSerializable("reqType", reqType);
                        gen.putString("path", path);
                        gen.putString("search", reqString);
                        frg.setArguments(gen);
                        activity.addView(frg, "FileSelectActivity" + frg.hashCode());
                    } else {
                        //return selected file
                        Intent data = new Intent();

                        // The caller receives a one-element String array under "sel_torrent" with
                        // RESULT_OK.
                        String[] result = {fileList.get(position).getFilePath()};
                        data.putExtra("sel_torrent", result);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    }
                }

                break;
            case GET_PATH:
                // In GET_PATH mode any tapped row, file or directory, opens as a new fragment, and
                // "search" is not put in its arguments.
                FileSelectGridView frg = new FileSelectGridView();
                Bundle gen = new Bundle();
                gen.putSerializable("reqType", reqType);
                gen.putString("path", path);
                frg.setArguments(gen);
                activity.addView(frg, frg.getClass().getSimpleName() + frg.hashCode());
                break;
            default:
                break;
        }
    }

    public void setMultiMode(boolean isMulti) {
        this.isMulti = isMulti;
        //clear the selection of every item
        if (isMulti == false) {
            for (ListViewLocalFile lFile : gvAdapter.getList()) {
                lFile.setSelect(false);
            }
            gvAdapter.notifyDataSetChanged();
        }
        // The listener is told on every call, even when the mode is unchanged.
        modeListener.onMultiMode(isMulti);
    }

    public boolean isMultiMode() {
        return isMulti;
    }
}
