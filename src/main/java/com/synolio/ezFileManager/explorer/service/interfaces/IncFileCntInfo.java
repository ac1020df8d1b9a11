/*
 * Declares a holder for a running file count (int), a total size (double), a path list with no
 * setter, and a cancel flag.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import java.util.ArrayList;

public interface IncFileCntInfo {

    void setTotalFileCnt(int totalFileCnt);
    int getTotalFileCnt();

    void setTotalFileSize(double totalFileSize);
    double getTotalFileSize();

    ArrayList<String> getFilePathList();

    void setCancel(boolean isCancel);
    boolean isCancel();
}
