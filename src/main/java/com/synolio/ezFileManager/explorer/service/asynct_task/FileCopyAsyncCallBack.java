package com.synolio.ezFileManager.explorer.service.asynct_task;

import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalCopyItem;
import com.synolio.ezFileManager.explorer.model.LocalFile;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileCopyListener;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 0. 파일을 입력 스트림으로 읽어서 출력 스트림에 쓴다.
 * 1. 용량 부족, 중복 여부 등에 대해서는 복사를 중단하고 결과 타입으로 알려준다.
 * <p>
 * 2. 타이머로 0.1초마다 현재까지의 진행 상황을 publishProgress로 던져 리스너에 알려주고,
 * 끝나면 timer를 멈추고 onPostExecute 에서 callBack
 */

public abstract class FileCopyAsyncCallBack extends AbsAsyncTask<Void, LocalCopyItem, LocalCopyItem> {
    private String tag = getClass().getSimpleName();
    private final int SLEEP_TIME = 100; // 딜레이 시킬 시간 (1000분의1초)
    private final int BUFFER_SIZE = 1024; //1kb 버퍼사이즈

    private ArrayList<OnFileCopyListener> listenerList;

    private String newName;

    private Timer timer;
    private TimerTask timerTask;
    private volatile boolean isCancel; //복사가 취소되었는지 변수 인터럽트

    //우선 이 작업은 모든 로컬파일리스트를 입력값으로 받아서 복사를 하고 콜백을 날려준다.

    public FileCopyAsyncCallBack(final ArrayList<OnFileCopyListener> listenerList, final LocalCopyItem result, REQ_TYPE reqType, String newName) {
        this.listenerList = listenerList;
        this.result = result;
        timer = new Timer();

        // The request type only sets a flag on the shared result or keeps the new name. The loop
        // reads and clears the one-shot flags on the first item it resumes at, so a restart
        // applies the user's choice to the item that stopped the previous run.
        switch (reqType) {
            case RESTART_OVERLAP: {
                result.setbOnceOverlap(true);
            }
            break;
            case RESTART_OVERLAP_REPEAT: {
                result.setbRepeatOverlap(true);
            }
            break;
            case RESTART_PASS: {
                result.setbOncePass(true);
            }
            break;
            case RESTART_PASS_REPEAT: {
                result.setbRepeatPass(true);
            }
            break;
            case RESTART_CHANE_NM: {
                this.newName = newName;
            }
        }


        // This runs on the Timer thread every SLEEP_TIME ms. Each tick adds 100 to the progress
        // time and publishes the same result object, so after 1.5 s the time has grown by 1500.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                //실제 프로그레스 시간 날리는 부분임
                result.setiProgressTm(result.getiProgressTm() + SLEEP_TIME); //시간 더해주고

                publishProgress(result); //AsyncTask를 이걸 통해서 업데이트 시켜주는 함수가 있음
            }
        };

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private LocalCopyItem result;

    @Override
    protected LocalCopyItem doInBackground(Void... params) {
        // The first tick fires 100 ms after the copy starts. The finally block cancels this Timer,
        // and a cancelled Timer refuses new schedules, so an instance can run only once.
        timer.schedule(timerTask, SLEEP_TIME, SLEEP_TIME);

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // A total size of 0 marks the first run. On a restart the scanned list and totals are
            // reused and copying resumes from iCurrentCnt.
            if (result.getlTotalFileSize() == 0) {
                result.setResultType(LocalCopyItem.RESULT_TYPE.FILE_SIZE_CHECK);

                ArrayList<ListViewLocalFile> totalList = getTotalFileList(result.getArrSelectList(), result);
                result.setArrTotalSelectList(totalList);
            }
            Log.v(tag, "#복사하려는 파일의 총 용량 : " + result.getlTotalFileSize());


            //복사할 파일 처리
            result.setResultType(LocalCopyItem.RESULT_TYPE.PROGRESS);

            LocalFile locFile;

            File outFile;
            File outTmpFile = new File(result.getOutPath());

            //아웃 디렉토리 체크 - 용량 체크
            if ((result.getlTotalFileSize() - result.getlTotalFilePrgoressSize()) >= outTmpFile.getFreeSpace()) {
                throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_OVER_SIZE);
            }

            // Starting at iCurrentCnt lets a restart skip items that already finished.
            for (int i = result.getiCurrentCnt(); i < result.getArrTotalSelectList().size(); i++) { //이 부분에 대해서는 interrupt 되었는지 검사해야함
                if (isCancel) //또 명령이 들어왔니?
                    throw new ResultException(LocalCopyItem.RESULT_TYPE.CANCEL);


                result.setlCurrentFileProgressSize(0);
                locFile = (LocalFile) result.getArrTotalSelectList().get(i);
                outFile = new File(locFile.getOutPath());
                result.setCurFileName(locFile.getFileName());
                result.setlCurrentFileSize(locFile.getFileSize());

                //기가 막히게 복사하려던 파일이 사라졌을 경우
                if (!locFile.getFile().exists()) {
                    throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_DISAPPEAR_LOCAL_FILE);
                }



                // Overwrite once: clearing the flag means only this item skips the exists check;
                // overwrite-all keeps its flag for every later item. Copying onto its own path is
                // still refused, because opening the output stream would truncate the input.
                if (result.isbOnceOverlap() || result.isbRepeatOverlap()) {
                    result.setbOnceOverlap(false);
                    if (locFile.getFilePath().equalsIgnoreCase(outFile.getAbsolutePath())) {
                        if (locFile.isDirectory()) throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_PATH_DIR_OVERLAP);
                        else throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_PATH_FILE_OVERLAP);
                    }

                } else if (result.isbOncePass() || (result.isbRepeatPass() && outFile.exists())) {
                    // Skip-all passes every later item whose target exists.
                    result.setbOncePass(false);
                    result.setlTotalFilePrgoressSize(result.getlTotalFilePrgoressSize() + result.getlCurrentFileSize());
                    result.setiCurrentCnt(i + 1);
                    continue;
                } else if (newName != null) {
                    result.setResultType(LocalCopyItem.RESULT_TYPE.RE_NAME);

                    //이름 변경
                    if (locFile.isDirectory()) {
                        // The scan lists a directory right before its contents, so the entries
                        // that follow with the old prefix get the new name. For example,
                        // /out/a/x.txt becomes /out/b/x.txt. The loop stops at the first entry
                        // that does not match.
                        String newDir = outFile.getParent() + "/" + newName;
                        String oldDir = outFile.getAbsolutePath();
                        for (int k = result.getiCurrentCnt(); k < result.getArrTotalSelectList().size(); k++) {
                            LocalFile tmpLoc = (LocalFile) result.getArrTotalSelectList().get(k);
                            if (!tmpLoc.getOutPath().equals(oldDir) && !tmpLoc.getOutPath().startsWith(oldDir + "/")) break;
                            // 경로를 정규식이 아닌 문자 그대로 앞부분만 바꾼다
                            tmpLoc.setRenameOutPath(newDir + tmpLoc.getOutPath().substring(oldDir.length()));
                        }
                    } else {
                        String newFilePath = outFile.getParent() + "/" + newName;
                        locFile.setRenameOutPath(newFilePath);
                    }
                    // newName is cleared so the rename applies to this one item only.
                    outFile = new File(locFile.getOutPath());
                    newName = null;
                    result.setResultType(LocalCopyItem.RESULT_TYPE.PROGRESS);
                } else if (outFile.exists()) {
                    if (outFile.isDirectory()) throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_DIRECTORY_OVERLAP);
                    else throw new ResultException(LocalCopyItem.RESULT_TYPE.EX_FILE_OVERLAP);
                }


                Log.i(tag, locFile.getFilePath());

                if (!locFile.isDirectory()) { // 1. 파일일때는 그냥파일을 통쨰로 read/write
                    Log.i(tag, ">> 파일 쓰기");

                    File inFile = locFile.getFile();
                    fis = new FileInputStream(inFile);
                    fos = new FileOutputStream(outFile);


                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (true) {
                        int read = fis.read(buffer, 0, BUFFER_SIZE);
                        if (read == -1) break;
                        fos.write(buffer, 0, read);
                        result.setlCurrentFileProgressSize(result.getlCurrentFileProgressSize() + read);

                        // The cancel check runs after every 1 KB write, so stopping here leaves a
                        // partly written output file.
                        if (isCancel) //또 명령이 들어왔니?
                            throw new ResultException(LocalCopyItem.RESULT_TYPE.CANCEL);
                    }
                    fis.close();
                    fos.close();
                    //MediaScan
                    //서비스 메니저
                    ServiceManager.getInstance().addMediaScan(SDMemory.allFilePathList(new ArrayList<String>(),outFile));

                } else {
                    // The parent folder already exists, since the scan orders a directory before
                    // its children.
                    outFile.mkdir();
                    result.setlCurrentFileProgressSize(outFile.length());
                }
                // Adds the scanned size rather than the bytes read, so the progress total ends
                // equal to the total size.
                result.setlTotalFilePrgoressSize(result.getlTotalFilePrgoressSize() + result.getlCurrentFileSize());

                // The index advances only after success, so a thrown result leaves it on the
                // failed item for the restart.
                result.setiCurrentCnt(i + 1);
            }
            Log.v(tag, "복사 완료");
            result.setResultType(LocalCopyItem.RESULT_TYPE.SUCCESS);
        } catch (ResultException resultEx) {
            result.setResultType(resultEx.getExceptionType());
        } catch (IOException e) {
            e.printStackTrace();
            result.setResultType(LocalCopyItem.RESULT_TYPE.EX_IO);
        } finally {
            timer.cancel();
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(LocalCopyItem... values) {
        super.onProgressUpdate(values);

        for (OnFileCopyListener listener : listenerList) {
            listener.onFileCoping(result);
        }
    }

    @Override
    protected void onPostExecute(LocalCopyItem result) {
        timer.cancel();
        for (OnFileCopyListener listener : listenerList) {
            // A same-path file conflict is routed with the fatal errors because it cannot be
            // resolved by overwriting.
            switch (result.getResultType()) {
                //다 복사 완료함 넘겨주기
                case SUCCESS:
                case CANCEL:
                    listener.onFileCopyEnd(result);
                    break;
                //파일 중복체크후 문제가 있으면
                case EX_FILE_OVERLAP: //파일명 중복 - 파일이랑 폴더가 같은 이름명일 수 있으니 별개로 체크
                case EX_DIRECTORY_OVERLAP: //폴더명 중복
                case EX_PATH_DIR_OVERLAP: //폴더끼리 의 같은 경로가 나올 때
                    listener.onFileCopyOverlapeName(result);
                    break;

                case EX_DISAPPEAR_LOCAL_FILE: //로컬파일이 증발
                case EX_OVER_SIZE: //용량 부족
                case EX_PATH_FILE_OVERLAP: //같은 파일이 같은 경로에 존재하려 함
                case EX_IO: // a read or write failed
                    listener.onFileOverSize(result);
                    break;
            }
        }
    }

    /**
     * 복사될 요청 파일의 full path (모든 디렉토리 포함 재귀)
     */
    public ArrayList<ListViewLocalFile> getTotalFileList(ArrayList<ListViewLocalFile> arrFile, LocalCopyItem result) throws ResultException {
        // The cancel check runs on every recursive call, so a long scan stops at the next entry.
        if (isCancel) //또 명령이 들어왔니?
            throw new ResultException(LocalCopyItem.RESULT_TYPE.CANCEL);

        ArrayList<ListViewLocalFile> totalFileList = new ArrayList<ListViewLocalFile>();
        for (int i = 0; i < arrFile.size(); i++) {
            ListViewLocalFile aFile = arrFile.get(i);
            if (aFile.isDirectory()) {
                //디렉토리
                aFile.setOutPath(aFile.getRootPath(), aFile.getFilePath(), result.getOutPath());
                totalFileList.add(aFile);
                result.setlTotalFileSize(result.getlTotalFileSize() + aFile.getFileSize());
                // listFiles gives null for an unreadable directory, which is then copied empty.
                File[] tmpList = aFile.getFile().listFiles();
                if (tmpList != null) for (File file : tmpList) {
                    ArrayList<ListViewLocalFile> arrTmp = new ArrayList<ListViewLocalFile>();
                    ListViewLocalFile tmpFile = new ListViewLocalFile(file);
                    tmpFile.setRootPath(aFile.getRootPath());
                    arrTmp.add(tmpFile);
                    sumLocalFileList(totalFileList, getTotalFileList(arrTmp, result));
                }
            } else {
                //파일일경우
                aFile.setOutPath(aFile.getRootPath(), aFile.getFilePath(), result.getOutPath());
                totalFileList.add(aFile);
                result.setlTotalFileSize(result.getlTotalFileSize() + aFile.getFileSize());
                Log.v(tag, aFile.getFileName() + " file " + result.getlTotalFileSize());
            }
        }

        return totalFileList;
    }

    private void sumLocalFileList(ArrayList<ListViewLocalFile> total, ArrayList<ListViewLocalFile> part) {
        for (ListViewLocalFile partItem : part) {
            total.add(partItem);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(LocalCopyItem result) {
        super.onCancelled(result);
    }

    @Override
    public void stop() {
        Log.v(tag, "<<< stop");
        // Only sets the flag; the worker sees it at the next item, buffer or scan step and ends
        // with CANCEL.
        isCancel = true;
    }

    @Override
    public boolean isStop() {
        return isCancel;
    }

    public enum REQ_TYPE {
        START, //그냥 복사 카피를 해보는 상황
        RESTART_OVERLAP, //이름이 중복되어서 확인 후 덮어 쓰겠다 한 상황
        RESTART_OVERLAP_REPEAT, //중복된거 모두 덮여쓰시겠습니까
        RESTART_PASS, //이름이 중복되어서 확인 후 스킵하겠다 한 상황
        RESTART_PASS_REPEAT, //중복된거 모두 스킵 패스 하시겠습니까 뭐 그런거 할 때
        RESTART_CHANE_NM}//이름을 바꾸겠다 할 때

    //강제 중단 했을 경우, 에러가 있을 경우

    private class ResultException extends Exception {
        private LocalCopyItem.RESULT_TYPE exceptionTp;

        public ResultException(LocalCopyItem.RESULT_TYPE tp) {
            this.exceptionTp = tp;
        }

        public LocalCopyItem.RESULT_TYPE getExceptionType() {
            return exceptionTp;
        }
    }
}
