/*
 * Carries the request and running state of one unzip job: the archive path, the target folder, and
 * whether to create a folder named outDirName. It also holds counts, sizes, timing, a cancel flag
 * and a result code. Through IncFileCntInfo, outside code can set the totals and read or set the
 * cancel flag. getFilePathList gives null, since the source is the single zipPath. getProgress
 * turns currentSize over totalFileSize into a whole percent.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.interfaces.IncFileCntInfo;

import java.util.ArrayList;

public class LocalUnZipItem implements IncFileCntInfo {


    /**
     * No field or method in this class uses REQ_TYPE.
     */
    public enum REQ_TYPE{
        FIRST,
        OVERLAP, // 덮어씌우기
        PASS // 지나가기
    }

    public enum RESULT_TYPE{
        INIT(R.string.unzip_init),

        PRGRESS(R.string.unzip_progress),

        SUCCESS(R.string.unzip_success),

        CANCEL(R.string.unzip_cancel),

        ERROR(R.string.unzip_error);

        RESULT_TYPE(int strRes){
            this.strRes = strRes;
        }

        private int strRes;

        public int getResource(){
            return strRes;
        }
    }


    /**
     * Sizes are doubles, so getProgress divides in floating point.
     */
    private double totalFileSize;
    private int totalFileCnt;

    private double currentSize;

    private String zipPath;
    private String outPath;

    private String outDirName; // 입력한폴더명
    private boolean isCreateOutDir;

    private int currentIndex;
    private int passTm;
    private int remainTm;

    private RESULT_TYPE resultType; // 처리 결과

    /**
     * Starts false in the constructor; setCancel is the only way to change it here.
     */
    private boolean isCancel;


    public LocalUnZipItem(String zipPath, String outPath, String outDirName, boolean isCreateOutDir){

        this.zipPath = zipPath;
        this.outPath = outPath;

        this.outDirName = outDirName;
        this.isCreateOutDir = isCreateOutDir;

        this.isCancel = false;
    }

    public String getOutPath() {
        return outPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public boolean isCreateOutDir() {
        return isCreateOutDir;
    }

    public String getOutDirName() {
        return outDirName;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public ArrayList<String> getFilePathList() {
        // Returns null rather than an empty list, so code using the interface must check before
        // iterating.
        return null;
    }

    @Override
    public void setTotalFileCnt(int totalFileCnt){
        this.totalFileCnt = totalFileCnt;
    }

    @Override
    public void setTotalFileSize(double totalFileSize){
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
     * For example, 2.5 of 10 gives 25. A zero total throws nothing: 0/0 is NaN, which the int cast
     * makes 0, and a positive size over zero is Infinity, which the cast makes Integer.MAX_VALUE.
     */
    public int getProgress(){
        int iProg = 0;
        try{
            iProg = (int)(getCurrentSize() / getTotalFileSize() * 100.0);
        }catch (Exception e){

        }
        return iProg;
    }


}
