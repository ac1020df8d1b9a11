/*
 * Carries the request and running state of one zip job: the source paths, the archive name and
 * output folder, plus counts, sizes, timing, a cancel flag and a result code. The constructor
 * copies each selected ListViewLocalFile's path into its own list, which getFilePathList hands out
 * through IncFileCntInfo. Totals and the current size are set from outside, and getProgress turns
 * them into a whole percent.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.interfaces.IncFileCntInfo;

import java.util.ArrayList;

public class LocalZipItem implements IncFileCntInfo {

    public enum RESULT_TYPE {
        INIT(R.string.zip_init),

        PRGRESS(R.string.zip_progress),

        SUCCESS(R.string.zip_success),

        CANCEL(R.string.zip_cancel),

        ERROR(R.string.zip_error),

        /**
         * FILE_NOT_EXISTS is the one outcome that LocalUnZipItem's RESULT_TYPE lacks.
         */
        FILE_NOT_EXISTS(R.string.zip_file_not_exists);


        RESULT_TYPE(int strRes) {
            this.strRes = strRes;
        }

        private int strRes;

        public int getResource() {
            return strRes;
        }
    }

    /**
     * Created at declaration so the constructor can append to it. getFilePathList returns this
     * same list, so a caller's changes to it show here.
     */
    private ArrayList<String> localPathList = new ArrayList<>();

    private double totalFileSize;
    private int totalFileCnt;

    private double currentSize;

    private String outPath;
    private String zipName;

    private int currentIndex;
    private int passTm;
    private int remainTm;

    private RESULT_TYPE resultType; // 처리 결과

    private boolean isCancel;


    public LocalZipItem(ArrayList<ListViewLocalFile> localFileList, String zipName, String outPath) {

        // Only the path strings are kept, not the file objects. A null localFileList throws
        // NullPointerException here.
        for (ListViewLocalFile tmp : localFileList) {
            this.localPathList.add(tmp.getFilePath());
        }

        this.zipName = zipName;
        this.outPath = outPath;

        this.isCancel = false;
    }

    public String getOutPath() {
        return outPath;
    }

    public String getZipName() {
        return zipName;
    }


    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public ArrayList<String> getFilePathList() {
        return this.localPathList;
    }

    @Override
    public void setTotalFileCnt(int totalFileCnt) {
        this.totalFileCnt = totalFileCnt;
    }

    @Override
    public void setTotalFileSize(double totalFileSize) {
        this.totalFileSize = totalFileSize;
    }


    @Override
    public int getTotalFileCnt() {
        return this.totalFileCnt;
    }

    @Override
    public double getTotalFileSize() {
        return this.totalFileSize;
    }

    @Override
    public boolean isCancel() {
        return isCancel;
    }

    @Override
    public void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }


    public void setPassTm(int passTm) {
        this.passTm = passTm;
    }

    public int getPassTm() {
        return passTm;
    }

    public RESULT_TYPE getResultType() {
        return resultType;
    }

    public void setResultType(RESULT_TYPE resultType) {
        this.resultType = resultType;
    }

    public void setCurrentSize(double currentSize) {
        this.currentSize = currentSize;
    }

    public double getCurrentSize() {
        return currentSize;
    }

    /**
     * Same rule as the unzip item: 40 of 160 gives 25. A zero total gives 0 for 0/0 (NaN) and
     * Integer.MAX_VALUE for a positive size over zero.
     */
    public int getProgress() {
        int iProg = 0;
        try {
            iProg = (int) (getCurrentSize() / getTotalFileSize() * 100.0);
        } catch (Exception e) {

        }
        return iProg;
    }


}
