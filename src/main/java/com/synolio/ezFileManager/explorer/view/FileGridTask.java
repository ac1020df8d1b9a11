/*
 * Fills the adapter's list with local files on a background thread, either by listing one
 * directory or by searching a tree by name or by file type. doInBackground picks the walk from
 * REQ_TYPE, and each walk hands matches one at a time to publishProgress. onProgressUpdate adds
 * them to the adapter's list on the main thread and refreshes the view, so results appear as they
 * are found. onPreExecute and onPostExecute bracket the run with the view's loading state. cancel
 * sets a volatile flag that the walks check at each directory and the main-thread callbacks check
 * before touching the list.
 */
package com.synolio.ezFileManager.explorer.view;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.utils.FileSort;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsGridView;

import java.io.File;
import java.util.ArrayList;

public class FileGridTask extends AsyncTask<Void, ListViewLocalFile, ArrayList<ListViewLocalFile>> {

    /**
     * OPEN_DIR, GET_FILE and GET_PATH list only the directory at path; SEARCH_NAME and the
     * SEARCH_TYPE values walk every subdirectory below it.
     */
    public enum REQ_TYPE {
        OPEN_DIR, SEARCH_NAME, GET_FILE, GET_PATH, SEARCH_TYPE_TOTAL, SEARCH_TYPE_IMAGE, SEARCH_TYPE_VIDEO, SEARCH_TYPE_AUDIO, SEARCH_TYPE_DOC,
    }


    private String tag = FileGridTask.class.getSimpleName();

    private REQ_TYPE type;
    private String path;
    private String reqString;
    private ArrayList<ListViewLocalFile> fileList;
    private AbsBaseAdapter<ListViewLocalFile> adapter;
    private AbsGridView gvView;
    /**
     * Written by cancel on the caller's thread and read by the background walk, which is why it is
     * volatile.
     */
    private volatile boolean isStop;

    public FileGridTask(REQ_TYPE type, AbsGridView gvView, AbsBaseAdapter<ListViewLocalFile> adapter, String path, String reqString) {
        this.type = type;
        this.path = path;
        this.reqString = reqString;
        this.adapter = adapter;
        // This is the adapter's list itself, so items added to it show up once the adapter is
        // notified.
        this.fileList = this.adapter.getList();
        this.gvView = gvView;
        this.isStop = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v(tag, "onPreExecute()");
        gvView.startLoading();
        // Scrollbar fading stays off while results stream in and is turned back on in
        // onPostExecute.
        gvView.setScrollbarFadingEnabled(false);
    }

    @Override
    protected ArrayList<ListViewLocalFile> doInBackground(Void... params) {
        Log.v(tag, "doInBackground()");
        try {
            switch (type) {
            case OPEN_DIR:
                openDirectory(false, null);
                break;
            case SEARCH_NAME:
                searchFileName(new File(path));
                break;
            case GET_FILE:
                openDirectory(false, reqString);
                break;
            case GET_PATH:
                openDirectory(true, null);
                break;
            case SEARCH_TYPE_TOTAL:
            case SEARCH_TYPE_IMAGE:
            case SEARCH_TYPE_VIDEO:
            case SEARCH_TYPE_AUDIO:
            case SEARCH_TYPE_DOC:
                searchFileType(new File(path));
                break;
            default:
                break;
            }
        } catch (InterruptedException e) {
            Log.w(tag, "FileGridAdapter cancel");
        } catch (NullPointerException e) {
            Log.w(tag, "FileGridAdapter NullPointerException");
        }
        return fileList;
    }

    @Override
    protected void onPostExecute(ArrayList<ListViewLocalFile> result) {
        super.onPostExecute(result);
        Log.v(tag, "onPostExecute()");
        // After cancel, the view's loading state and the adapter are left untouched.
        if (!isStop) {
            gvView.setScrollbarFadingEnabled(true);
            gvView.stopLoading();
            adapter.notifyDataSetChanged();
            switch (type) {
            default:
                break;
            }
        }
    }

    @Override
    protected void onProgressUpdate(ListViewLocalFile... values) {
        super.onProgressUpdate(values);
        // Progress that arrives after cancel is dropped, so a stopped task adds no more rows.
        if (!isStop) {
            // Found items join the adapter's list here, on the main thread that reads it.
            fileList.addAll(java.util.Arrays.asList(values));
            // The loading indicator stops with the first batch, since rows are visible from then
            // on.
            gvView.stopLoading();
            adapter.notifyDataSetChanged();
            switch (type) {
            default:
                break;
            }
        }
    }

    /**
     * Lists one directory in the configured sort order without recursing. With isDir true, only
     * subdirectories are published. With an extension, only subdirectories and files whose
     * extension matches it ignoring case are published. With neither, every entry is published.
     */
    private void openDirectory(boolean isDir, String extensionName) throws InterruptedException, NullPointerException {
        // The stop flag is checked once per call, so a listing already under way runs to its end.
        if (isStop) {
            throw new InterruptedException();
        }
        File file = new File(path);
        ArrayList<File> tmpList = FileSort.sortListViewLocalFile(file.listFiles(), FileService.getInstance().getLocalFileConfig().getGridSortType());
        for (File tmp : tmpList) {
            if (extensionName == null) {
                if (isDir) {
                    if (!tmp.isDirectory())
                        continue;
                }
                ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                publishProgress(lvFile);
            } else {
                if (tmp.isDirectory()) {
                    ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                    publishProgress(lvFile);
                } else if (FilenameUtils.getExtension(tmp.getName()).equalsIgnoreCase(extensionName)) {
                    ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                    publishProgress(lvFile);
                }
            }
        }
    }

    /**
     * Depth-first search under rootFile that checks isStop at each directory it enters. Names
     * match by case-insensitive substring, so a reqString of img matches IMG_01.jpg and also a
     * folder named imgs. A matching directory is published and then searched as well.
     */
    private void searchFileName(File rootFile) throws InterruptedException, NullPointerException {
        if (isStop) {
            throw new InterruptedException();
        }
        // Each level is sorted before it is walked, so matches within a directory arrive in sort
        // order, and a subdirectory's matches arrive before those of its later siblings.
        ArrayList<File> tmpList = FileSort.sortListViewLocalFile(rootFile.listFiles(), FileService.getInstance().getLocalFileConfig().getGridSortType());
        for (int i = 0; i < tmpList.size(); i++) {
            File tmp = tmpList.get(i);
            if (tmp.isFile()) {
                Log.v(tag, i + " file," + tmp.getName());
                if (tmp.getName().toLowerCase().contains(reqString.toLowerCase())) {
                    ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                    lvFile.setSearch(true);
                    publishProgress(lvFile);
                }
            } else if (tmp.isDirectory()) {
                Log.v(tag, i + " dir," + tmp.getName());
                if (tmp.getName().toLowerCase().contains(reqString.toLowerCase())) {
                    ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                    lvFile.setSearch(true);
                    publishProgress(lvFile);
                }
                searchFileName(tmp);
            }
        }
    }


    /**
     * Same depth-first walk as searchFileName, except that only files are tested, against the
     * ListViewLocalFile predicate chosen by type. Directories are descended into but never
     * published.
     */
    private void searchFileType(File rootFile) throws InterruptedException, NullPointerException {
        if (isStop) {
            throw new InterruptedException();
        }
        ArrayList<File> tmpList = FileSort.sortListViewLocalFile(rootFile.listFiles(), FileService.getInstance().getLocalFileConfig().getGridSortType());
        for (int i = 0; i < tmpList.size(); i++) {
            File tmp = tmpList.get(i);
            if (tmp.isFile()) {
                Log.v(tag, i + " file," + tmp.getName());
                // Each file is wrapped first so that its type predicates can decide the match;
                // wrappers that do not match are discarded.
                ListViewLocalFile lvFile = new ListViewLocalFile(tmp);
                lvFile.setSearch(true);
                boolean isType = false;
                switch (type) {
                case SEARCH_TYPE_TOTAL:
                    isType = lvFile.isTotal();
                    break;
                case SEARCH_TYPE_IMAGE:
                    isType = lvFile.isImage();
                    break;
                case SEARCH_TYPE_VIDEO:
                    isType = lvFile.isVideo();
                    break;
                case SEARCH_TYPE_AUDIO:
                    isType = lvFile.isAudio();
                    break;
                case SEARCH_TYPE_DOC:
                    isType = lvFile.isDoc();
                    break;
                default:
                    break;
                }
                if (isType) {
                    publishProgress(lvFile);
                }
            } else if (tmp.isDirectory()) {
                Log.v(tag, i + " dir," + tmp.getName());
                searchFileType(tmp);
            }
        }
    }


    /**
     * From API 11, execute runs tasks one after another on a shared serial executor, so the thread
     * pool is used to let this task run alongside others. Older versions already run tasks in
     * parallel with plain execute.
     */
    public void startTask(Void... params) {
        if (Build.VERSION.SDK_INT >= 11) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    /**
     * The flag is set before cancel(true) interrupts the worker, so the walk stops at its next
     * directory check and any progress still queued on the main thread is dropped.
     */
    public void cancel() {
        isStop = true;
        cancel(true);
    }
}
