/*
 * Mutable progress record for one copy job, shared between the copy work and whoever displays it.
 * It holds the current result type, file counts, byte counters for the current file and for the
 * whole job, the selection lists, the destination path and flags telling how name clashes are
 * handled. Percentages are not stored but computed on read from the byte counters. A zero size
 * gives 0 because the division error is caught. Total progress adds the current file's bytes to
 * the bytes counted so far before dividing by the total size.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.R;

import java.util.ArrayList;

public class LocalCopyItem {

    /**
     * 복사 진행 결과 종류
     */
    public enum RESULT_TYPE{
        /**
         * Each constant carries the string resource shown to the user for that stage or error;
         * getResource returns it.
         */
        START(R.string.copy_start),
        SUCCESS(R.string.copy_success),
        CANCEL(R.string.copy_cancel),
        FILE_CNT_CHECK(R.string.copy_file_cnt_check),
        FILE_SIZE_CHECK(R.string.copy_file_size_check),
        PROGRESS(R.string.copy_progress),
        RE_NAME(R.string.copy_re_name),
        EX_FILE_OVERLAP(R.string.copy_ex_file_overlap),
        EX_DISAPPEAR_LOCAL_FILE(R.string.copy_ex_disappear_local_file),
        EX_DIRECTORY_OVERLAP(R.string.copy_ex_directory_overlap),
        EX_OVER_SIZE(R.string.copy_ex_over_size),
        EX_IO(R.string.copy_ex_io),
        EX_PATH_DIR_OVERLAP(R.string.copy_ex_path_dir_overlap),
        EX_PATH_FILE_OVERLAP(R.string.copy_ex_path_file_overlap);

        private int strRes;

        private RESULT_TYPE(int res){
            this.strRes = res;
        }

        public int getResource(){
            return strRes;
        }
    }
    /**
     * Null until set; toString then falls back to its placeholder text.
     */
    private RESULT_TYPE resultType;
    private int iProgressTm;

    /**전체 진행률(%)*/
    private int iTotalProgress;
    private long lTotalFileSize; //전체 용량
    /**
     * Summed with the current file's progress whenever the total percentage is computed, and in
     * toString.
     */
    private long lTotalFilePrgoressSize; //전체 프로그래스

    /**전체 파일에서 현재 작업중인 갯수*/
    private int iCurrentCnt;
    /**현재 작업중인 파일*/
    private String fileName;
    private int iCurrentProgress;
    private long lCurrentFileSize; //현재 작업중일때의 최대사이즈
    private long lCurrentFileProgressSize; //현재 작업중일때의 프로그래스사이즈


    /** 복사에 필요한 데이터 */
    private String outPath;
    /**
     * getTotalFileCnt counts the total list, not this one; a null total list counts as 0 files.
     */
    private ArrayList<ListViewLocalFile> arrSelectList;
    private ArrayList<ListViewLocalFile> arrTotalSelectList;

    //------------------------------------------------------------------------------------------
    // Override Method Start
    //------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // The placeholder is returned when formatting throws, for example when resultType is still
        // null.
        String str="-계산중입니니다";
        try{
            str = String.format(resultType.name()+"(tm/%d) (cnt %d,%d) (현재 %d/%d %d) (전체 %d/%d %d)",
                    iProgressTm,
                    getTotalFileCnt(), iCurrentCnt,
                    lCurrentFileSize, lCurrentFileProgressSize, getiCurrentProgress(),
                    lTotalFileSize, getlTotalFilePrgoressSize()+getlCurrentFileProgressSize(), getiTotalProgress()
            );
        }catch(Exception e){}
        return str;
    }
    //------------------------------------------------------------------------------------------
    // Override Method End
    //------------------------------------------------------------------------------------------

    public int getTotalFileCnt(){
        // A null list gives 0, so the count is safe to read before the lists are set.
        return arrTotalSelectList == null ? 0 : arrTotalSelectList.size();
    }

    /**
     * 현재 작업중인 파일의 진행 사이즈
     */
    public long getlCurrentFileProgressSize() {
        return lCurrentFileProgressSize;
    }

    /**
     * 현재 작업중인 파일의 진행 사이즈 세팅
     * @param lProgress
     */
    public void setlCurrentFileProgressSize(long lProgress) {
        this.lCurrentFileProgressSize = lProgress;
    }

    /**
     * 선택된 아이템
     */
    public ArrayList<ListViewLocalFile> getArrSelectList() {
        return arrSelectList;
    }


    /**
     * 선택된 아이템
     */
    public void setArrSelectList(ArrayList<ListViewLocalFile> arrSelectList) {
        this.arrSelectList = arrSelectList;
    }

    /**
     * 전체 선택된 아이템
     */
    public ArrayList<ListViewLocalFile> getArrTotalSelectList() {
        return arrTotalSelectList;
    }

    public void setArrTotalSelectList(
            ArrayList<ListViewLocalFile> arrTotalSelectList) {
        this.arrTotalSelectList = arrTotalSelectList;
    }


    public String getOutPath() {
        return outPath;
    }

    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }



    /**
     * 현재 작업중인 파일의 이름
     */
    public String getCurFileName() {
        return fileName;
    }

    /**
     * 현재 작업중인 파일의 이름
     */
    public void setCurFileName(String sName) {
        this.fileName = sName;
    }

    /**
     * 현재 작업중일때의 퍼센트 구하기
     */
    public int getiCurrentProgress() {
        try{
            // Multiplying before dividing keeps partial progress: 512 of 2048 bytes gives 51200 /
            // 2048 = 25, while dividing first would give 0. A zero file size throws
            // ArithmeticException, which is caught and returns 0.
            iCurrentProgress = (int) (lCurrentFileProgressSize * 100 / lCurrentFileSize);
        }catch(Exception e){
            return 0;
        }
        return iCurrentProgress;
    }

    /**
     * 현재 작업중일때의 퍼센트 설정
     */
    private void setiCurrentProgress(int iCurrentProgress) {
        // Each read of getiCurrentProgress overwrites this field, so a value set here only lasts
        // until the next read.
        this.iCurrentProgress = iCurrentProgress;
    }

    /**
     * 전체 작업중일때의 퍼센트 구하기
     */
    public int getiTotalProgress() {
        try{
            // With 3000 bytes counted so far, 1000 of the current file and 8000 in total, this
            // gives 4000 * 100 / 8000 = 50. A zero total returns 0.
            iTotalProgress = (int) ((getlTotalFilePrgoressSize() + getlCurrentFileProgressSize()) * 100 / lTotalFileSize);
        }catch(Exception e){
            return 0;
        }
        return iTotalProgress;
    }

    /**
     * 전체 작업중일때의 퍼센트 설정
     */
    private void setiTotalProgress(int iTotalProgress) {
        // Like the current-progress field, this value is replaced on each read of
        // getiTotalProgress.
        this.iTotalProgress = iTotalProgress;
    }

    /**
     * 전체 파일 사이즈
     */
    public long getlTotalFileSize() {
        return lTotalFileSize;
    }

    /**
     * 전체 파일 사이즈
     * @param lTotalFileSize
     */
    public void setlTotalFileSize(long lTotalFileSize) {
        this.lTotalFileSize = lTotalFileSize;
    }

    /**
     * 현재 작업파일 사이즈
     */
    public long getlCurrentFileSize() {
        return lCurrentFileSize;
    }

    /**
     * 현재 작업파일 사이즈
     * @param lCurrentFileSize
     */
    public void setlCurrentFileSize(long lCurrentFileSize) {
        this.lCurrentFileSize = lCurrentFileSize;
    }

    public RESULT_TYPE getResultType() {
        return resultType;
    }

    public void setResultType(RESULT_TYPE resultType) {
        this.resultType = resultType;
    }

    public int getiCurrentCnt() {
        return iCurrentCnt;
    }

    public void setiCurrentCnt(int iCurrentCnt) {
        this.iCurrentCnt = iCurrentCnt;
    }


    /**복사과정에서 파일이 중복되었을때*/
    private boolean bOverlabFile;
    /**
     * The clash flags are only stored here; each is read and set through its own getter and
     * setter.
     */
    public boolean isbOverlabFile() {
        return bOverlabFile;
    }

    public void setbOverlabFile(boolean bOverlabFile) {
        this.bOverlabFile = bOverlabFile;
    }

    /**복사과정에서 파일이 중복되었을때 모든 중복을 진행*/
    private boolean bAllOverlabFile;
    public boolean isbAllOverlabFile() {
        return bAllOverlabFile;
    }

    public void setbAllOverlabFile(boolean bAllOverlabFile) {
        this.bAllOverlabFile = bAllOverlabFile;
    }

    public long getlTotalFilePrgoressSize() {
        return lTotalFilePrgoressSize;
    }

    public void setlTotalFilePrgoressSize(long lTotalFilePrgoressSize) {
        this.lTotalFilePrgoressSize = lTotalFilePrgoressSize;
    }

    public int getiProgressTm() {
        return iProgressTm;
    }
    public void setiProgressTm(int iProgressTm) {
        this.iProgressTm = iProgressTm;
    }


    /**현재 복사하고 있는 파일이 중복되고있다. 일괄 처리 한다.*/
    private boolean bRepeatOverlap;
    /**
     * Paired with bRepeatPass: one applies overwriting to every later clash, the other skips every
     * later clash.
     */
    public boolean isbRepeatOverlap() {
        return bRepeatOverlap;
    }
    public void setbRepeatOverlap(boolean bRepeatOverlap) {
        this.bRepeatOverlap = bRepeatOverlap;
    }

    /**현재 복사하고 있는 파일이 중복되고있다. 일괄패스*/
    private boolean bRepeatPass;
    public boolean isbRepeatPass() {
        return bRepeatPass;
    }
    public void setbRepeatPass(boolean bRepeatPass) {
        this.bRepeatPass = bRepeatPass;
    }


    private int iRemainTm;
    public int getiRemainTm() {
        return iRemainTm;
    }
    public void setiRemainTm(int iRemainTm) {
        this.iRemainTm = iRemainTm;
    }


    /**현재 하나만 중복처리 한다*/
    private boolean bOnceOverlap;
    /**
     * Paired with bOncePass: these act on the current clash only, unlike the repeat flags above.
     */
    public boolean isbOnceOverlap() {
        return bOnceOverlap;
    }
    public void setbOnceOverlap(boolean bOnceOverlap) {
        this.bOnceOverlap = bOnceOverlap;
    }
    /**현재 하나만 패스한다*/
    private boolean bOncePass;
    public boolean isbOncePass() {
        return bOncePass;
    }
    public void setbOncePass(boolean bOncePass) {
        this.bOncePass = bOncePass;
    }
}
