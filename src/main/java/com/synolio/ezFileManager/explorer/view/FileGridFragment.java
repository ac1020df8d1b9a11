/*
 * Shows one local directory or search result as a grid, fills it through a FileGridTask started
 * when the view is first built, and turns taps into navigation, selection or opening a file. The
 * fragment registers with FileService and its LocalFileConfig in onCreateView and unregisters in
 * onDestroyView. The shared file event type held by FileService decides whether a tap toggles
 * selection or opens the item. Actions such as new folder, rename, info and favorites work on the
 * adapter's list or on the path from the arguments, and each opened subdirectory becomes a new
 * instance of this fragment added through the activity.
 */
package com.synolio.ezFileManager.explorer.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Toast;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAddDir;
import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.explorer.dialogs.DialogLocalFileInfo;
import com.synolio.ezFileManager.explorer.dialogs.DialogSelectNewFileName;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.LocalFileConfig;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnLocalFileConfigListener;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.explorer.view.FileGridTask.REQ_TYPE;
import com.synolio.ezFileManager.explorer.view.abstracts.AbsLocalFileFragment;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.utils.Sort;

import java.io.File;
import java.util.ArrayList;

public class FileGridFragment extends AbsLocalFileFragment implements OnLocalFileConfigListener, OnFileServiceListener {

    /**
     * Log tag; onCreate appends the path so each instance logs apart, e.g. path "/sdcard/Download"
     * gives "FileGridFragment/sdcard/Download".
     */
    String tag = getClass().getSimpleName();
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already hand it to the adapter.
     */
    private FileActivity activity;

    // 파일 리스트
    private FileGridView fileListView;
    private FileGridAdapter adapter;

    // 상위 패스 보여주는 뷰
    private InnerFileLocationGridView innerHorizontalView;

    /**
     * Read from the "path" argument; getCurrentPath, favorites, new folders and unzip targets all
     * use it.
     */
    private String path;
    /**
     * Stays null until onCreateView starts it, and is cleared only in onDestroy and
     * refreshDirectory, so recreating just the view does not reload the list.
     */
    private FileGridTask task;
    /**
     * Argument "reqType"; it picks what the first task loads.
     */
    private REQ_TYPE reqType;
    /**
     * Argument "search"; openDirectory never sets it, so it is null for plain directory fragments.
     */
    private String reqString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list starts empty and the task fills it later.
        adapter = new FileGridAdapter(activity, new ArrayList<ListViewLocalFile>());
        // Needs arguments set before the fragment is created, as openDirectory does.
        reqType = (REQ_TYPE) getArguments().getSerializable("reqType");
        path = getArguments().getString("path");
        reqString = getArguments().getString("search");
        tag = getClass().getSimpleName() + path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_local_file_list, container, false);

        // These registrations are undone in onDestroyView, so the fragment only hears service and
        // config events while it has a view.
        FileService.addServiceListener(this);
        FileService.getInstance().getLocalFileConfig().addLocalFileConfigListener(this);
        // 상위 패스 뷰 설정
        innerHorizontalView = new InnerFileLocationGridView(activity, view);

        // 리스트뷰 생성
        fileListView = (FileGridView) view.findViewById(R.id.lvLocalFile);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the adapter's list directly.
                ListViewLocalFile selItem = adapter.getList().get(position);
                FILE_EVENT_TYPE type = FileService.getInstance().getFileEventType();
                // In MULTI_CHOICE a tap only toggles the item; in every other event type it opens
                // a directory or file.
                switch (type) {
                    case MULTI_CHOICE:
                        selItem.setSelect(!selItem.isSelect());
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        if (selItem.isDirectory()) {
                            openDirectory(selItem.getFilePath());
                        } else {
                            selectFile(selItem.getFilePath());
                        }
                        break;
                }
            }
        });

        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press in EXPLORER selects the pressed item and switches to MULTI_CHOICE;
                // in MULTI_CHOICE it selects everything; other types do nothing.
                FILE_EVENT_TYPE type = FileService.getInstance().getFileEventType();
                switch (type) {
                    case EXPLORER:
                        ListViewLocalFile selItem = adapter.getList().get(position);
                        selItem.setSelect(!selItem.isSelect());
                        adapter.notifyDataSetChanged();
                        FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.MULTI_CHOICE);
                        break;
                    case MULTI_CHOICE:
                        allFileSelect(true);
                        break;
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // The action bar and the path strip both show this fragment's path.
        activity.getFileActionBar().setChangePath(path);

        innerHorizontalView.setPath(path);
        fileListView.setAdapter(adapter);

        // Only the first view creation starts loading; later ones reuse the adapter already
        // filled.
        if (task == null) {
            task = new FileGridTask(reqType, fileListView, adapter, path, reqString);
            task.startTask();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reread from the arguments instead of using the field, with the same value.
            REQ_TYPE reqType = (REQ_TYPE) bundle.getSerializable("reqType");
            switch (reqType) {
                case OPEN_DIR:
                case GET_FILE:
                case GET_PATH:
                    activity.getSupportActionBar().setTitle(R.string.explorer_menu_title);
                    break;
                case SEARCH_NAME:
                    // The title joins the guide text and the search term, e.g. "<guide> : report".
                    String search = activity.getString(R.string.explorer_menu_guide_search) + " : " + bundle.getString("search");
                    activity.getSupportActionBar().setTitle(search);
                    break;
                case SEARCH_TYPE_TOTAL:
                    activity.getSupportActionBar().setTitle(R.string.explorer_search_total);
                    break;
                case SEARCH_TYPE_IMAGE:
                    activity.getSupportActionBar().setTitle(R.string.explorer_search_picture);
                    break;
                case SEARCH_TYPE_VIDEO:
                    activity.getSupportActionBar().setTitle(R.string.explorer_search_video);
                    break;
                case SEARCH_TYPE_AUDIO:
                    activity.getSupportActionBar().setTitle(R.string.explorer_search_music);
                    break;
                case SEARCH_TYPE_DOC:
                    activity.getSupportActionBar().setTitle(R.string.explorer_search_documents);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            FileService.removeServiceListener(this);
            // The service or its config may already be gone here, so removal is guarded.
            if (FileService.getInstance() != null && FileService.getInstance().getLocalFileConfig() != null) {
                FileService.getInstance().getLocalFileConfig().removeLocalFileConfigListener(this);
            }
            // Clears every selection flag in this list; the catch lets super.onDestroyView run
            // even if any step throws.
            allFileSelect(false);
        } catch (Exception e) {
            Log.e(tag, "onDestroyView " + e.getMessage());
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Loading is cancelled only when the fragment itself is destroyed, matching the null check
        // in onCreateView.
        if (task != null) {
            task.cancel();
        }
        task = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a FileActivity.
        this.activity = (FileActivity) activity;
        Log.d(tag, "onAttach");
    }

    @Override
    public void onFileServiceStart() {
    }

    @Override
    public void onFileEventType(FILE_EVENT_TYPE type) {
        // Returning to EXPLORER or to either folder-picking mode clears every selection mark and
        // redraws.
        switch (type) {
            case EXPLORER:
            case EXPLORER_SELECT_DIR_COPY:
            case EXPLORER_SELECT_DIR_MOVE:
                if (adapter != null && adapter.getList() != null) {
                    for (int i = 0; i < adapter.getList().size(); i++) {
                        ListViewLocalFile file = adapter.getList().get(i);
                        file.setSelect(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public ArrayList<ListViewLocalFile> getSelectLocalFileList() {
        // Builds a new list of only the items whose select flag is set; empty when nothing is
        // marked.
        ArrayList<ListViewLocalFile> result = new ArrayList<ListViewLocalFile>();
        for (ListViewLocalFile item : adapter.getList()) {
            if (item.isSelect()) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public void newDirectory() {
        DialogAddDir addDir = new DialogAddDir(activity, 0);
        addDir.setText(activity.getResources().getString(R.string.explorer_menu_add_folder), activity.getResources().getString(R.string.explorer_popup_add),
                activity.getResources().getString(R.string.explorer_popup_cancel));
        addDir.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onDialogPositive(int type, Object obj) {
                String newName = (String) obj;

                // The new folder sits directly under the current path, e.g. "/sdcard" and "docs"
                // give "/sdcard/docs".
                File newFile = new File(path + "/" + newName);

                // On a name clash the toast is shown and the dialog opens again, so the user
                // retries until the name is free or cancels.
                if (newFile.exists()) {
                    // ////////////////////////////////////
                    // 이름이 중복되었을 경우 처리
                    // ////////////////////////////////////
                    Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_conflict), Toast.LENGTH_LONG).show();
                    newDirectory();
                } else {
                    // mkdir creates one level only; on success the listing is reloaded to show the
                    // folder.
                    if (newFile.mkdir()) {
                        refreshDirectory();
                    } else {
                        // ////////////////////////////////////
                        // 폴더 생성 에러가 났을 경우 처리
                        // ////////////////////////////////////
                        Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_error_folder), Toast.LENGTH_LONG).show();
                        // On failure the event type is reset to EXPLORER.
                        FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
                    }
                }
            }

            @Override
            public void onDialogNegative(int type) {
            }
        });
        addDir.showDialog();
    }

    @Override
    public void refreshDirectory() {
        // Resets the mode first, then cancels the old task; task must already exist, so this is
        // only valid after onCreateView.
        FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
        task.cancel();
        task = null;
        // Emptied before the new task so old entries are not shown twice.
        adapter.getList().clear();
        // Always reloads as OPEN_DIR of the path, whatever request type created the fragment.
        task = new FileGridTask(REQ_TYPE.OPEN_DIR, fileListView, adapter, path, reqString);
        task.startTask();
    }

    @Override
    public void allFileSelect(boolean isSelect) {
        for (ListViewLocalFile item : adapter.getList()) {
            item.setSelect(isSelect);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openFileInfo() {
        ArrayList<ListViewLocalFile> tmpList = getSelectLocalFileList();
        // With nothing selected only a toast is shown; the info dialog needs at least one item.
        if (tmpList.size() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file), Toast.LENGTH_LONG).show();
        } else {
            DialogLocalFileInfo dialog = new DialogLocalFileInfo(activity, getSelectLocalFileList(), 0);
            dialog.showDialog();
        }
    }

    @Override
    public void setFavorDir(boolean isFavor) {
        // Favorites are keyed by this fragment's path.
        LocalFileConfig config = FileService.getInstance().getLocalFileConfig();
        if (isFavor) {
            config.putLocalFavor(getCurrentPath());
        } else {
            config.removeLocalFavor(getCurrentPath());
        }
    }

    @Override
    public boolean isFavorDir() {
        LocalFileConfig config = FileService.getInstance().getLocalFileConfig();
        return config.isLocalFavor(getCurrentPath());
    }

    @Override
    public void onChangeConfig(CHANGE_TYPE changeType) {
        // FILE_GRID_VIEW switches the grid's layout; FILE_SORT_VIEW sorts the loaded list in place
        // by the configured sort type and redraws.
        switch (changeType) {
            case FILE_GRID_VIEW:
                fileListView.changeGridViewType();
                break;
            case FILE_SORT_VIEW:
                Sort.sortListViewLocalFile(adapter.getList(), FileService.getInstance().getLocalFileConfig().getGridSortType());
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void newFileName() {
        final ArrayList<ListViewLocalFile> selList = getSelectLocalFileList();
        // Renaming needs at least one selected item.
        if (selList.size() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file), 1000).show();
        } else {
            DialogSelectNewFileName dialog = new DialogSelectNewFileName(activity, 0, selList);
            dialog.setOnDialogNewNameListener(new DialogSelectNewFileName.OnDialogNewNameListener() {
                @Override
                public void onEvent() {
                    // Reloads after the rename so the grid shows the new names.
                    refreshDirectory();
                }
            });
            dialog.showDialog();
        }
    }

    @Override
    public void openDirectory(String path) {

        // The child gets only a path and OPEN_DIR, so its search string is null.
        Bundle argument = new Bundle();
        argument.putString("path", path);
        argument.putSerializable("reqType", REQ_TYPE.OPEN_DIR);
        FileGridFragment frg = new FileGridFragment();
        frg.setArguments(argument);
        // The tag joins class name, "_", path and this fragment's hashCode, so the same path
        // opened from different parents gets different tags.
        activity.addView(frg, frg.getClass().getSimpleName() + "_" + path + hashCode());

    }

    /**
     * 파일을 선택했을 경우
     * 
     * @param filePath
     */
    private void selectFile(final String filePath) {
        try {
            // The MIME map is used only in the last branch.
            MimeTypeMap map = android.webkit.MimeTypeMap.getSingleton();
            String ext = FilenameUtils.getExtension(filePath);
            // Torrent files go to MainActivity with the file's URI as intent data.
            if (ext.equalsIgnoreCase("torrent")) {
                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setData(uri);
                startActivity(intent);
            } else if (ext.equalsIgnoreCase("zip")) {
                final DialogAsk ask = new DialogAsk(activity, 0, DialogAsk.VIEW_TYPE.CHECK_BOX);
                // Name without extension, e.g. "/sdcard/a/b.zip" gives "b", used in the confirm
                // text.
                String path = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                ask.setText(activity.getString(R.string.unzip_popup_title), String.format(activity.getString(R.string.unzip_file), FilenameUtils.getName(path)),
                        activity.getString(R.string.explorer_popup_confirm), activity.getString(R.string.explorer_popup_cancel));
                ask.setCbText(activity.getString(R.string.unzip_check_select_path));
                ask.setOnDialogListener(new OnDialogListener() {
                    @Override
                    public void onDialogPositive(int type, Object obj) {
                        // The zip is stored as FileService's selected list so the unzip step can
                        // find it.
                        ArrayList<ListViewLocalFile> selList = new ArrayList<ListViewLocalFile>();
                        selList.add(new ListViewLocalFile(new File(filePath)));
                        FileService.getInstance().setSelectFileList(selList);
                        // With the box checked the user first picks a destination; the choice
                        // returns with REQ_UNZIP_PATH_ACTIVITY. Otherwise it unzips into the
                        // current path.
                        if (ask.isCheckBox()) {
                            Intent intent = new Intent(activity, FileSelectActivity.class);
                            intent.putExtra("FileSelectActivity_action", "key_select_path");
                            intent.putExtra("path", getCurrentPath());
                            intent.putExtra("title", getString(R.string.unzip_select_path));
                            // The call goes through the activity, so the result arrives in the
                            // activity's onActivityResult, not in this fragment.
                            activity.startActivityForResult(intent, FileActivity.REQ_UNZIP_PATH_ACTIVITY);
                        } else {
                            startUnZip(getCurrentPath());
                        }
                    }

                    @Override
                    public void onDialogNegative(int type) {
                    }
                });
                ask.showDialog();
            } else {
                String type = map.getMimeTypeFromExtension(ext);
                if (type == null) {
                    type = "*/*";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.fromFile(new File(filePath));
                intent.setDataAndType(data, type);
                activity.startActivity(intent);
                // History is recorded only if startActivity returned without throwing.
                FileService.getInstance().getLocalFileConfig().putLocalHistory(filePath);
            }
        } catch (Exception e) {
            // Any exception from the branches above, such as no app handling the view intent, is
            // logged and reported with the no-app toast.
            Log.e(tag, "open " + filePath, e);
            Toast.makeText(activity, activity.getString(R.string.explorer_toast_message_no_app), Toast.LENGTH_LONG).show();
        }
    }
}
