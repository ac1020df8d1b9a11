/*
 * Holds the state of one local move job: the selected files, counts, byte sizes, timing values,
 * the latest result code and a set of overlap and pass flags. Two byte pairs are tracked, one for
 * the file in flight and one for the whole job. The percent getters recompute from these sizes on
 * every call and return 0 when the divisor is zero. RESULT_TYPE maps each outcome to a string
 * resource for display, and toString prints the lot for logging.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.R;

import java.util.ArrayList;

public class LocalMoveItem {

    /**
     * These six flags have plain accessors only; nothing in this class reads them, so their
     * meaning rests with the callers.
     */
    private boolean bOverlabFile;
    private boolean bAllOverlabFile;

    private boolean bRepeatOverlap;
    private boolean bRepeatPass;

    private boolean bOnceOverlap;
    private boolean bOncePass;

    /**
     * Position counter printed next to getTotalFileCnt in toString.
     */
    private int iCurrentCnt;

    // 이동하고자 하는 전체 파일 크기
    private long lTotalFileSize;
    // 이동하는 전체 파일의 진행된 크기
    private long lTotalFilePrgoressSize;

    // 현재 이동중인 파일 크기
    private long lCurrentFileSize;
    // 현재 이동중인 파일의 진행된 크기
    private long lCurrentFileProgressSize;

    // 이동하고자하는 전체 파일중에 이동중인 파일의 진행된 Percent
    private int iTotalProgress;

    // 이동하고자하는 현재 파일의 진행된 Percent
    private int iCurrentProgress;

    /**
     * Time value printed by toString; stored as given, with no unit enforced here.
     */
    private int iProgressTm;

    private int iRemainTm;

    private RESULT_TYPE resultType;

    /**
     * Both lists are stored by reference. getTotalFileCnt counts arrTotalSelectList and gives 0
     * while it is null.
     */
    private ArrayList<ListViewLocalFile> arrSelectList;
    private ArrayList<ListViewLocalFile> arrTotalSelectList;

    private String rootPath;
    private String outPath;
    private String fileName;

    @Override
    public String toString(){
        // Fallback text returned when formatting throws, for example while resultType is still
        // null and name() fails.
        String res = "-계산중입니니다";
        try{
            // resultType's name is joined into the format string itself and the fields fill the %d
            // slots. The whole-job figure is finished bytes plus bytes in flight, the same sum
            // getiTotalProgress uses.
            res = String.format(resultType.name() + "(tm/%d) (cnt %d,%d) (현재 %d/%d %d) (전체 %d/%d %d)"
                    , iProgressTm ,getTotalFileCnt(),iCurrentCnt
                    , lCurrentFileSize,lCurrentFileProgressSize,getiCurrentProgress()
                    , lTotalFileSize,getlTotalFilePrgoressSize()+getlCurrentFileProgressSize(),getiTotalProgress());
        }catch (Exception e){

        }
        return res;
    }

    public int getTotalFileCnt(){
        return arrTotalSelectList == null ? 0 : arrTotalSelectList.size();
    }

    public long getlCurrentFileProgressSize() {
        return lCurrentFileProgressSize;
    }

    public void setlCurrentFileProgressSize(long lCurrentFileProgressSize) {
        this.lCurrentFileProgressSize = lCurrentFileProgressSize;
    }

    public ArrayList<ListViewLocalFile> getArrSelectList() {
        return arrSelectList;
    }

    public void setArrSelectList(ArrayList<ListViewLocalFile> arrSelectList) {
        this.arrSelectList = arrSelectList;
    }

    public ArrayList<ListViewLocalFile> getArrTotalSelectList() {
        return arrTotalSelectList;
    }

    public void setArrTotalSelectList(ArrayList<ListViewLocalFile> arrTotalSelectList) {
        this.arrTotalSelectList = arrTotalSelectList;
    }

    public String getOutPath() {
        return outPath;
    }

    public void setOutPath(String newPath) {
        this.outPath = newPath;
    }

    public String getCurFileName() {
        return fileName;
    }

    public void setCurFileName(String fileName) {
        this.fileName = fileName;
    }



    /**
     * Percent of the file in flight, for example 250 of 1000 bytes gives 250*100/1000 = 25. A zero
     * lCurrentFileSize throws ArithmeticException in the long division, which is caught and
     * reported as 0 without touching the stored value.
     */
    public int getiCurrentProgress() {
        int iProg = 0;
        try {
            iProg = (int) (0 + (this.lCurrentFileProgressSize * 100 / this.lCurrentFileSize));
            this.setiCurrentProgress(iProg);
        }catch (Exception e){
            return 0;
        }
        return this.iCurrentProgress;
    }

    private void setiCurrentProgress(int iCurrentProgress) {
        this.iCurrentProgress = iCurrentProgress;
    }

    /**
     * Counts finished bytes plus the current file's bytes, for example 3000 done, 500 in flight
     * and 10000 total give 3500*100/10000 = 35. A zero total is caught the same way and yields 0.
     */
    public int getiTotalProgress() {
        int iProg = 0;
        try {
            iProg = (int) (0 + ((this.getlTotalFilePrgoressSize() + this.getlCurrentFileProgressSize()) * 100 / this.lTotalFileSize));
            this.setiTotalProgress(iProg);
        }catch (Exception e){
            return 0;
        }
        return iTotalProgress;
    }

    private void setiTotalProgress(int iTotalProgress) {
        this.iTotalProgress = iTotalProgress;
    }

    public long getlTotalFileSize() {
        return lTotalFileSize;
    }

    public void setlTotalFileSize(long lTotalFileSize) {
        this.lTotalFileSize = lTotalFileSize;
    }

    public long getlCurrentFileSize() {
        return lCurrentFileSize;
    }

    public void setlCurrentFileSize(long lCurrentFileSize) {
        this.lCurrentFileSize = lCurrentFileSize;
    }

    public RESULT_TYPE getResultType() {
        return resultType;
    }

    public void setResultType(RESULT_TYPE resultType) {
        this.resultType = resultType;
    }

    /**
     * Outcomes a move can report, each carrying the string resource id that getResource returns.
     */
    public enum RESULT_TYPE{
        EX_DISAPPEAR_LOCAL_FILE(R.string.move_ex_disappear_local_file),
        FILE_CNT_CHECK(R.string.move_file_cnt_check),

        EX_FILE_OVERLAP(R.string.move_ex_file_overlap),

        EX_DIRECTORY_OVERLAP(R.string.move_ex_directory_overlap),

        EX_IO(R.string.move_ex_io),

        SUCCESS(R.string.move_success),

        CANCEL(R.string.move_cancel),

        PROGRESS(R.string.move_progress),    // 진행

        RE_NAME(R.string.move_re_name),    // RE NAME

        /**
         * The leading semicolon ends the constant list so the constructor and field can follow.
         */
        ;RESULT_TYPE(int strRes){
            this.strRes = strRes;
        }
        private int strRes;
        public int getResource(){
            return strRes;
        }
    }

    public int getiCurrentCnt() {
        return iCurrentCnt;
    }

    public void setiCurrentCnt(int iCurrentCnt) {
        this.iCurrentCnt = iCurrentCnt;
    }

    public boolean isbOverlabFile() {
        return bOverlabFile;
    }

    public void setbOverlabFile(boolean bOverlabFile) {
        this.bOverlabFile = bOverlabFile;
    }

    public boolean isbAllOverlabFile() {
        return bAllOverlabFile;
    }

    public void setbAllOverlabFile(boolean bAllOverlabFile) {
        this.bAllOverlabFile = bAllOverlabFile;
    }

    public long getlTotalFilePrgoressSize() {
        return lTotalFilePrgoressSize;
    }

    /**
     * Bytes of files already finished. It must leave out the file in flight, because
     * getiTotalProgress and toString add lCurrentFileProgressSize on top and those bytes would
     * count twice.
     */
    public void setlTotalFilePrgoressSize(long lTotalFilePrgoressSize) {
        this.lTotalFilePrgoressSize = lTotalFilePrgoressSize;
    }

    public int getiProgressTm() {
        return iProgressTm;
    }

    public void setiProgressTm(int iProgressTm) {
        this.iProgressTm = iProgressTm;
    }

    public boolean isbRepeatOverlap() {
        return bRepeatOverlap;
    }

    public void setbRepeatOverlap(boolean bRepeatOverlap) {
        this.bRepeatOverlap = bRepeatOverlap;
    }

    public boolean isbRepeatPass() {
        return bRepeatPass;
    }

    public void setbRepeatPass(boolean bRepeatPass) {
        this.bRepeatPass = bRepeatPass;
    }

    public int getiRemainTm() {
        return iRemainTm;
    }

    public void setiRemainTm(int iRemainTm) {
        this.iRemainTm = iRemainTm;
    }

    public boolean isbOnceOverlap() {
        return bOnceOverlap;
    }

    public void setbOnceOverlap(boolean bOnceOverlap) {
        this.bOnceOverlap = bOnceOverlap;
    }

    public boolean isbOncePass() {
        return bOncePass;
    }

    public void setbOncePass(boolean bOncePass) {
        this.bOncePass = bOncePass;
    }
}
