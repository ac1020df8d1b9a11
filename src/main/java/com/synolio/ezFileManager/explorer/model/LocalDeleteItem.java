/*
 * Mutable progress record for one delete job. It has the same counters and percentage rules as the
 * copy record, but no destination path, current file name or clash flags. Percentages are computed
 * on read from the byte counters, never stored. The current file's bytes are added to the bytes
 * counted so far and divided by the total size, and a zero size gives 0 because the division error
 * is caught. toString builds a one-line status and falls back to a placeholder if formatting
 * fails.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.R;

import java.util.ArrayList;

public class LocalDeleteItem {

    /**
     * Each constant maps a delete stage or error to the string resource shown for it.
     */
    public enum RESULT_TYPE {
        FILE_SIZE_CHECK(R.string.del_file_size_check),
        SUCCESS(R.string.del_success),
        CANCEL(R.string.del_cancel),
        EX_IO(R.string.del_ex_io),
        EX_DISAPPEAR_LOCAL_FILE(R.string.del_ex_disappear_local_file),
        PROGRESS(R.string.del_progress);

        private int strRes;

        private RESULT_TYPE(int res) {
            this.strRes = res;
        }

        public int getResource() {
            return strRes;
        }
    }

    /**
     * Null until set, in which case toString returns its placeholder.
     */
    private RESULT_TYPE resultType;
    private int iProgressTm;

    /**
     * 전체 진행률(%)
     */
    private int iTotalProgress;
    private long lTotalFileSize; //전체 용량
    /**
     * Combined with the current file's progress when the total percentage and toString are
     * computed.
     */
    private long lTotalFilePrgoressSize; //전체 프로그래스

    /**
     * 전체 파일에서 현재 작업중인 갯수
     */
    private int iCurrentCnt;

    private int iCurrentProgress;
    private long lCurrentFileSize; //현재 작업중일때의 최대사이즈
    private long lCurrentFileProgressSize; //현재 작업중일때의 프로그래스사이즈

    /**
     * 삭제에 필요한 데이터
     */
    private ArrayList<ListViewLocalFile> arrSelectList;
    /**
     * getTotalFileCnt counts this list; null counts as 0.
     */
    private ArrayList<ListViewLocalFile> arrTotalSelectList;

    //------------------------------------------------------------------------------------------
    // Override Method Start
    //------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Formatting throws when resultType is null, and the exception is swallowed so the
        // placeholder comes back instead.
        String str = "-계산중입니니다";
        try {
            str = String.format(resultType.name() + "(tm/%d) (cnt %d,%d) (현재 %d/%d %d) (전체 %d/%d %d)",
                    iProgressTm,
                    getTotalFileCnt(), iCurrentCnt,
                    lCurrentFileSize, lCurrentFileProgressSize, getiCurrentProgress(),
                    lTotalFileSize, getlTotalFilePrgoressSize() + getlCurrentFileProgressSize(), getiTotalProgress()
            );
        } catch (Exception e) {
        }
        return str;
    }
    //------------------------------------------------------------------------------------------
    // Override Method End
    //------------------------------------------------------------------------------------------

    public int getTotalFileCnt() {
        // Safe to call before the lists are set: null gives 0.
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
     *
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


    /**
     * 현재 작업중일때의 퍼센트 구하기
     */
    public int getiCurrentProgress() {
        try {
            // For example, 300 of 1200 bytes gives 30000 / 1200 = 25. A zero current size is
            // caught and gives 0.
            iCurrentProgress = (int) (lCurrentFileProgressSize * 100 / lCurrentFileSize);
        } catch (Exception e) {
            return 0;
        }
        return iCurrentProgress;
    }

    /**
     * 현재 작업중일때의 퍼센트 설정
     */
    private void setiCurrentProgress(int iCurrentProgress) {
        // Overwritten by each read of getiCurrentProgress.
        this.iCurrentProgress = iCurrentProgress;
    }

    /**
     * 전체 작업중일때의 퍼센트 구하기
     */
    public int getiTotalProgress() {
        try {
            // For example, 2000 counted plus 500 current over 10000 total gives 250000 / 10000 =
            // 25. A zero total gives 0.
            iTotalProgress = (int) ((getlTotalFilePrgoressSize() + getlCurrentFileProgressSize()) * 100 / lTotalFileSize);
        } catch (Exception e) {
            return 0;
        }
        return iTotalProgress;
    }

    /**
     * 전체 작업중일때의 퍼센트 설정
     */
    private void setiTotalProgress(int iTotalProgress) {
        // Overwritten by each read of getiTotalProgress.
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
     *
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
     *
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

}
