/*
 * Moves selected local files and folders to an output path on a background thread, one rename per
 * entry, and reports to OnFileMoveListener callbacks. doInBackground sets the total size and each
 * entry's output path on the first run only. It then walks the list from the item's current count,
 * so a task built on the same LocalMoveItem after a name conflict resumes at the entry that
 * stopped it. The constructor's REQ_TYPE and input name decide whether that entry is skipped,
 * skipped along with later conflicts, or renamed. A Timer publishes the shared item every 100 ms,
 * and onPostExecute sends the end state to the matching listener method.
 */
package com.synolio.ezFileManager.explorer.service.asynct_task;

import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalFile;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem.RESULT_TYPE;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileMoveListener;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FileMoveAsyncCallBack extends AbsAsyncTask<Void, LocalMoveItem, LocalMoveItem> {
	
	private String tag = getClass().getSimpleName();
	private final int SLEEP_TIME = 100;
	private boolean isCancel;
	private ArrayList<OnFileMoveListener> moveListener;
	private LocalMoveItem result;
	private final int BUFFER_SIZE = 1024;
	private Timer timer;
	private TimerTask tt;
	private String newName;

	public FileMoveAsyncCallBack(ArrayList<OnFileMoveListener> verifyListener,LocalMoveItem result,REQ_TYPE req,String inputName){
		this.moveListener = verifyListener;
		this.result = result;
		timer = new Timer();
		
		// RESTART_PASS skips the next entry once, and RESTART_PASS_REPEAT skips every entry whose
		// target already exists. START and RESTART_CHANE_NM leave both flags unchanged.
		switch (req) {
		case START:
			break;
		case RESTART_CHANE_NM:
			break;
		case RESTART_PASS:
			result.setbOncePass(true);
			break;
		case RESTART_PASS_REPEAT:
			result.setbRepeatPass(true);
			break;
		}
		
		
		tt = new TimerTask(){
			@Override
			public void run() {
				result.setiProgressTm(result.getiProgressTm()+SLEEP_TIME);
				publishProgress(result);
			}
		};
		// A non-null name renames the target of the first entry that is not skipped, and is then
		// cleared.
		this.newName = inputName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected LocalMoveItem doInBackground(Void... params) {
		
		timer.schedule(tt, SLEEP_TIME, SLEEP_TIME);
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean fisOpened = false;
		boolean fosOpened = false;
		try {
			// A zero total marks a first run; a restarted item with a nonzero total keeps the
			// output paths set earlier, including renamed ones.
			if(result.getlTotalFileSize()==0){
				result.setResultType(RESULT_TYPE.FILE_CNT_CHECK);
				//파일 이동 용량 체크 - 선택한 항목의 사이즈 계산 및 출력 경로 지정
				ArrayList<ListViewLocalFile> totalList = result.getArrSelectList();
				for(int i=0;i<totalList.size();i++){
					result.setlTotalFileSize(result.getlTotalFileSize()+totalList.get(i).getFile().length());
					LocalFile locTmp = totalList.get(i);
					// Only the selected top-level entries get output paths, because a folder is
					// moved whole by a single rename.
					locTmp.setOutPath(locTmp.getRootPath(),locTmp.getFilePath(),result.getOutPath());
				}
				result.setArrTotalSelectList(totalList);
			}
			result.setResultType(RESULT_TYPE.PROGRESS);
			
			//이동 작업
			LocalFile locFile;
			// Starting at iCurrentCnt lets a restart continue after the entries already moved or
			// skipped.
			for(int i =result.getiCurrentCnt();i<result.getArrTotalSelectList().size();i++){
				if(isCancel){
					throw new ResultException(RESULT_TYPE.CANCEL);
				}
				locFile = (LocalFile)result.getArrTotalSelectList().get(i);
				File outFile = new File(locFile.getOutPath());
				
				result.setlCurrentFileSize(locFile.getFileSize());
				result.setCurFileName(locFile.getFileName());
				
				//파일 존재 유무 확인
				if(!locFile.getFile().exists()){
					throw new ResultException(RESULT_TYPE.EX_DISAPPEAR_LOCAL_FILE);
				}
				
				// A skipped entry counts as done without being moved; skip-all passes every later
				// entry whose target exists.
				if(result.isbOncePass() || (result.isbRepeatPass() && outFile.exists())){
					// bOncePass is cleared after one use, while bRepeatPass stays set for the rest
					// of the run.
					result.setbOncePass(false);
					result.setiCurrentCnt(i+1);
				}else{
					if(newName!=null){
						result.setResultType(RESULT_TYPE.RE_NAME);//이름 변경으로 인한 메세지 추가
						//dir or file output 이름 변경
						if(locFile.isDirectory()){
							String newDir = outFile.getParent()+"/"+newName;
							String oldDir = outFile.getAbsolutePath();
							LocalFile tmpLoc;
							// Rewrites the output path of this entry and of the entries that
							// follow it under the old target, stopping at the first entry that is
							// not under it. For example, with target /out/Pics and name Pics2,
							// /out/Pics/a.jpg becomes /out/Pics2/a.jpg.
							for(int j = result.getiCurrentCnt();j<result.getArrTotalSelectList().size();j++){
								tmpLoc = (LocalFile)result.getArrTotalSelectList().get(j);
								if(tmpLoc.getOutPath().equals(oldDir) || tmpLoc.getOutPath().startsWith(oldDir+"/")){
									tmpLoc.setRenameOutPath(newDir + tmpLoc.getOutPath().substring(oldDir.length()));
								}else{
									break;
								}
							}
						}else{
							String newFilePath = outFile.getParent()+"/"+newName;
							locFile.setRenameOutPath(newFilePath);
						}
						outFile = new File(locFile.getOutPath());
						newName=null;//이름 변경 요청은 한 번만 적용되도록 클리어
						result.setResultType(RESULT_TYPE.PROGRESS);
					}else{
						if(outFile.exists()){
							// With no new name, an existing target ends the loop while iCurrentCnt
							// still points at this entry, and onPostExecute passes the conflict to
							// onFileMoveOverlapName.
							if(outFile.isDirectory()){
								throw new ResultException(RESULT_TYPE.EX_DIRECTORY_OVERLAP);
							}else{
								throw new ResultException(RESULT_TYPE.EX_FILE_OVERLAP);
							}
						}
					}
					result.setCurFileName(locFile.getFileName());
					Log.i(tag, ">>"+locFile.getFilePath());
					
					Log.i(tag, ">> rename "+outFile);
					// Paths are gathered before the rename, while they still exist at the old
					// location.
					ArrayList<String> pathList = SDMemory.allFilePathList(new ArrayList<String>(),locFile.getFile());
					// A failed rename, such as onto another storage volume, ends the move.
					if(!locFile.getFile().renameTo(outFile)){
						throw new ResultException(RESULT_TYPE.EX_IO);
					}
					//이전 파일 scan등록 해제
					ServiceManager.getInstance().removeMediaScan(pathList);
					//새로운파일 scan등록
					ServiceManager.getInstance().addMediaScan(SDMemory.allFilePathList(new ArrayList<String>(),outFile));
					
					// The count advances only after a successful rename, so a conflict or failure
					// leaves it at the entry that did not move.
					result.setiCurrentCnt(i+1);
				}
				
			}
			
			
			
			
			Log.v(tag, "<<<<<<<이동 완료");
			result.setResultType(RESULT_TYPE.SUCCESS);
			
			
		}catch (ResultException re) {
			result.setResultType(re.getExceptionType());
		} finally {
			timer.cancel();
			try {
				if(fisOpened)fis.close();
				if(fosOpened)fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(LocalMoveItem... values) {
		super.onProgressUpdate(values);
		// Passes the shared item, the same object the timer publishes.
		for(OnFileMoveListener l :moveListener)
			l.onFileMoving(result);
	}

	@Override
	protected void onPostExecute(LocalMoveItem result) {
		timer.cancel();
		for(OnFileMoveListener l :moveListener)
			switch(result.getResultType()){
			// FILE_CNT_CHECK, PROGRESS, RE_NAME and any unlisted type are treated as progress
			// through onFileMoving.
			case EX_FILE_OVERLAP:
			case EX_DIRECTORY_OVERLAP:
				l.onFileMoveOverlapName(result);
				break;
			case SUCCESS:
				l.onFileMoveEnd(result);
				break;
			case CANCEL:
			case EX_DISAPPEAR_LOCAL_FILE:
			case EX_IO:
				l.onFileMoveEnd(result);
				break;
			case FILE_CNT_CHECK:
			case PROGRESS:
			case RE_NAME:
			default:
				l.onFileMoving(result);
				break;
			}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(LocalMoveItem result) {
		super.onCancelled(result);
	}

	@Override
	public void stop() {
		Log.v(tag, ">>> stop");
		isCancel = true;
	}

	@Override
	public boolean isStop(){
		return isCancel;
	}
	
	public enum REQ_TYPE{
		START,RESTART_CHANE_NM,RESTART_PASS,RESTART_PASS_REPEAT
	}
	//내부에서 전송전 발생한 에러를 알기위한 클래스
	private class ResultException extends Exception{
		
		private RESULT_TYPE exceptionTp;
		
		public ResultException(RESULT_TYPE type){
			exceptionTp = type;
		}
		public RESULT_TYPE getExceptionType(){
			return exceptionTp;
		}
	}
}
