/*
 * Loads a list of ListViewLocalFile entries off the main thread in one of three modes chosen by
 * the Bundle. A "search" key gives a recursive name search, a "file_type" key gives a recursive
 * media-type scan, and neither gives a plain listing of one directory. Both searches walk
 * subdirectories depth first, mark each hit with setSearch(true) and append it to one shared
 * result list. stopLoading sets a flag that the walks check as they go, so a stopped load returns
 * what it gathered so far. Only a load that was not stopped is sorted by the grid sort type from
 * FileService's local file config.
 */
package com.synolio.ezFileManager.explorer.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.utils.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LocalFileTaskLoader extends AsyncTaskLoader<ArrayList<ListViewLocalFile>> {
    private final String path;

    private String search;
    private final String fileType;
    /**
     * Set by stopLoading and read by the recursive walks; no method here sets it back to false, so
     * a stopped loader stays stopped.
     */
    private boolean isCancel = false;


    public LocalFileTaskLoader(Context context, Bundle argument) {
        super(context);
        // Bundle.getString returns null for a missing key, and loadInBackground picks its mode by
        // these nulls, with "search" taking priority over "file_type".
        this.path = argument.getString("path");
        this.search = argument.getString("search");
        this.fileType = argument.getString("file_type");

        Log.i("Loader",">Loader path " + path + ", search : "+search + ", fileType " + fileType);
    }


    @Override
    public void stopLoading() {
        isCancel = true;
        super.stopLoading();
    }

    @Override
    public ArrayList<ListViewLocalFile> loadInBackground() {
        final ArrayList<ListViewLocalFile> fileList = new ArrayList<>();

        if(search != null) {
            // The query is lowercased once here and each file name is lowercased before contains,
            // so "Photo" finds "myphoto.JPG".
            search = search.toLowerCase();
            searchFileName(path, search, fileList);
        }else if(fileType != null){
            // The starting directory is wrapped as the first node, so the scan first requires the
            // root itself to be a directory whose name does not start with a dot.
            searchFileType(fileList,new ListViewLocalFile(new File(path)));
        }else {
            final File[] files = new File(path).listFiles();
            // listFiles returns null for a missing or unreadable directory, which leaves the list
            // empty.
            if (files != null) {
                for (final File tmp : files) {

                    if (!tmp.getName().startsWith(".")) {
                        fileList.add(new ListViewLocalFile(tmp));
                    }
                }
            }
        }

        // Sorting is skipped once stopped, but the partial list is still returned.
        if(!isCancel) {
            Sort.sortListViewLocalFile(fileList, FileService.getInstance().getLocalFileConfig().getGridSortType());
        }

        return fileList;
    }


    /**
     * Adds every entry whose lowercased name contains search, including dot-named ones, but
     * recurses only into directories whose names do not start with a dot. search must already be
     * lowercase, as loadInBackground makes it, or nothing matches.
     */
    public void searchFileName(String path, String search, ArrayList<ListViewLocalFile> resultList) {

        if(! isCancel ) {
            File dir = new File(path);
            File[] fileList = dir.listFiles();

            // 읽을 수 없는 폴더
            if (fileList == null) {
                return;
            }

            try {
                for (int i = 0; i < fileList.length; i++) {
                    final File file = fileList[i];

                    Log.i("FILE_SEARCH", ">>> " + file.getAbsolutePath());

                    // 파일 이름에 검색한 단어 포함되어 있을 경우
                    if (file.getName().toLowerCase().contains(search)) {
                        ListViewLocalFile listViewLocalFile = new ListViewLocalFile(file);
                        listViewLocalFile.setSearch(true);
                        resultList.add(listViewLocalFile);
                    }

                    // 서브 폴더가 있을 경우
                    if (file.isDirectory() && !file.getName().startsWith(".")) {

                        // 폴더명이 검색한 단어 포함되어 있을경우, unless the match above added it already
                        if (file.getName().contains(search) && !file.getName().toLowerCase().contains(search)) {
                            ListViewLocalFile listViewLocalFile = new ListViewLocalFile(file);
                            listViewLocalFile.setSearch(true);
                            resultList.add(listViewLocalFile);
                        }

                        // 재귀호출
                        searchFileName(file.getCanonicalPath().toString(), search, resultList);
                    }
                }
            } catch (IOException e) {
                Log.e("subDirList", ">>>>>>심각한 에러");
            }
        }
    }

    /**
     * Descends into directories unless their name starts with a dot and tests each non-hidden file
     * against fileType. With "total", a file is added if any group matches, and the else-if chain
     * adds it at most once. Example: with fileType "audio", "song.mp3" with MIME type audio/mpeg
     * is added, while "video" skips it. Any other fileType value adds nothing.
     */
    public void searchFileType(ArrayList<ListViewLocalFile> arrayList, ListViewLocalFile listViewLocalFile){

        // 스레드 중지
        if(!this.isCancel) {
            if (listViewLocalFile.isDirectory()) {
                File[] fileList = listViewLocalFile.getFile().listFiles();

                if ((!listViewLocalFile.getFileName().startsWith(".")) && fileList != null) {
                    for (File tmp : fileList) {

                        // 스레드 중지
                        if(this.isCancel){
                            return;
                        }

                        searchFileType(arrayList, new ListViewLocalFile(tmp));
                    }
                }
            } else {
                if (!listViewLocalFile.getFileName().startsWith(".")) {
                    if ((fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("total")) && listViewLocalFile.isDoc()) {
                        listViewLocalFile.setSearch(true);
                        arrayList.add(listViewLocalFile);
                    } else if ((fileType.equalsIgnoreCase("audio") || fileType.equalsIgnoreCase("total")) && listViewLocalFile.isAudio()) {
                        listViewLocalFile.setSearch(true);
                        arrayList.add(listViewLocalFile);
                    } else if ((fileType.equalsIgnoreCase("video") || fileType.equalsIgnoreCase("total")) && listViewLocalFile.isVideo()) {
                        listViewLocalFile.setSearch(true);
                        arrayList.add(listViewLocalFile);
                    } else if ( (fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("total") ) && listViewLocalFile.isImage()) {
                        listViewLocalFile.setSearch(true);
                        arrayList.add(listViewLocalFile);
                    }
                }
            }
        }
    }

}
