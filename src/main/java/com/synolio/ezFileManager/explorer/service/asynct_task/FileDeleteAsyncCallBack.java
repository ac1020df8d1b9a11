/*
 * Deletes a selection of local files and folders on a background thread and reports to a list of
 * OnFileDeleteListener callbacks. doInBackground first flattens the selection with
 * getTotalFileList, unless the shared LocalDeleteItem already has a total size. It then deletes
 * the flattened list from its end. Meanwhile a Timer publishes that same item every 100 ms, and
 * onProgressUpdate and onPostExecute forward it to the listeners.
 */
package com.synolio.ezFileManager.explorer.service.asynct_task;

import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem.RESULT_TYPE;
import com.synolio.ezFileManager.explorer.model.LocalFile;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileDeleteListener;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FileDeleteAsyncCallBack extends AbsAsyncTask<Void, LocalDeleteItem, LocalDeleteItem> {
	
	private String tag = getClass().getSimpleName();
	private final int SLEEP_TIME = 100;
	/**
	 * Set by stop and polled before each deletion and at each getTotalFileList call; once seen,
	 * the work ends with CANCEL.
	 */
	private boolean isCancel;
	private ArrayList<OnFileDeleteListener> deleteListenerList;
	/**
	 * The one item shared with the listeners: every progress tick and the final callback pass this
	 * same object.
	 */
	private LocalDeleteItem result;
	private final int BUFFER_SIZE = 1024;
	private Timer timer;
	private TimerTask tt;

	public FileDeleteAsyncCallBack(ArrayList<OnFileDeleteListener> deleteListener,LocalDeleteItem result,REQ_TYPE req){
		Log.i(tag, "FileDeleteAsyncCallBack");
		deleteListenerList = deleteListener;

		this.result = result;
		timer = new Timer();
		switch (req) {
		case START:
			break;
		}
		// Runs on the Timer's thread, so the progress time grows by 100 per tick (1200 after
		// twelve ticks) whether or not any file has been deleted.
		tt = new TimerTask(){
			@Override
			public void run() {
				result.setiProgressTm(result.getiProgressTm()+SLEEP_TIME);
				publishProgress(result);
			}
		};
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected LocalDeleteItem doInBackground(Void... params) {
		Log.i(tag, "doInBackground");
		// The first tick comes after 100 ms and then one every 100 ms, until the finally block
		// cancels the timer.
		timer.schedule(tt, SLEEP_TIME, SLEEP_TIME);
		
		try {
			// A zero total size means the selection has not been expanded yet; an item that
			// already has a total reuses its flattened list.
			if(result.getlTotalFileSize()==0){
				result.setResultType(RESULT_TYPE.FILE_SIZE_CHECK);
				//check the size of the files to delete - calculate the folder contents and identify all files
				ArrayList<ListViewLocalFile> totalList = getTotalFileList(result.getArrSelectList(),result);
				result.setArrTotalSelectList(totalList);
			}
			result.setResultType(RESULT_TYPE.PROGRESS);
			
			//delete operations
			Log.d(tag, "total size : "+result.getlTotalFileSize());
			Log.i(tag, "result size : "+result.getArrTotalSelectList().size());
			// With a selected folder A that holds b.txt, the flattened list is [A, b.txt], so
			// b.txt is deleted first and then the emptied A.
			LocalFile locFile;
			// delete from the last entry backwards so that contents go before their parent directory
			for(int i = result.getArrTotalSelectList().size()-1;i>=0;i--){
				if(isCancel){
					throw new ResultException(RESULT_TYPE.CANCEL);
				}
				result.setlCurrentFileProgressSize(0);
				locFile = (LocalFile) result.getArrTotalSelectList().get(i);
				result.setlCurrentFileSize(locFile.getFileSize());
				//verify that the file exists
				if(!locFile.getFile().exists()){
					throw new ResultException(RESULT_TYPE.EX_DISAPPEAR_LOCAL_FILE);
				}
				Log.i(tag, locFile.getFilePath());
				// Paths are collected while the file still exists, so they can be removed from the
				// media scan after the delete.
				ArrayList<String> pathList = SDMemory.allFilePathList(new ArrayList<String>(), locFile.getFile());
				result.setlCurrentFileProgressSize(locFile.getFileSize());
				// A file or folder that is not deleted ends the task with EX_IO.
				if(!locFile.getFile().delete()){
					throw new ResultException(RESULT_TYPE.EX_IO);
				}
				ServiceManager.getInstance().removeMediaScan(pathList);
				
				// Total progress grows by the size just deleted; iCurrentCnt is set to i+1, so it
				// counts down as the loop walks backwards.
				result.setlTotalFilePrgoressSize(result.getlTotalFilePrgoressSize()+result.getlCurrentFileSize());
				result.setiCurrentCnt(i+1);
			}
			Log.v(tag, "삭제 완료");
			result.setResultType(RESULT_TYPE.SUCCESS);
		}
		catch (ResultException re) {
			result.setResultType(re.getExceptionType());
		} finally {
			timer.cancel();
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(LocalDeleteItem... values) {
		super.onProgressUpdate(values);
		Log.v(tag, "onProgressUpdate "+values[0].getResultType());
		LocalDeleteItem result = values[0];
		for(OnFileDeleteListener l :deleteListenerList)
			l.onFileDeleting(result);
	}

	@Override
	protected void onPostExecute(LocalDeleteItem result) {
		Log.v(tag, "onPostExecute " + result.getResultType());
		timer.cancel();
		// FILE_SIZE_CHECK and PROGRESS go to onFileDeleting like a tick; EX_IO,
		// EX_DISAPPEAR_LOCAL_FILE, CANCEL and SUCCESS end through onFileDeleteEnd.
		for(OnFileDeleteListener l :deleteListenerList)
			switch(result.getResultType()){
			case FILE_SIZE_CHECK:
			case PROGRESS:
				l.onFileDeleting(result);
				break;
			case EX_IO:
			case EX_DISAPPEAR_LOCAL_FILE:
			case CANCEL:
			case SUCCESS:
				l.onFileDeleteEnd(result);
				break;
			}
	}

	
	/**
	 * Builds the list in pre-order, so each directory comes before everything inside it, and adds
	 * each entry's size to the item's total. Each child is wrapped in a one-element list, passed
	 * back through this method, and the returned list is appended. An exception while listing a
	 * directory is printed, and the list keeps only the entries gathered up to that point.
	 */
	public ArrayList<ListViewLocalFile> getTotalFileList(ArrayList<ListViewLocalFile> arrFile, LocalDeleteItem result) throws ResultException{
		if(isCancel){
			throw new ResultException(RESULT_TYPE.CANCEL);
		}
		
		//총 지정한 파일 및 폴더의 파일 목록
		ArrayList<ListViewLocalFile> totalFileList = new ArrayList<ListViewLocalFile>();
		ListViewLocalFile aFile;
		for(int i =0;i<arrFile.size();i++){
			aFile = arrFile.get(i);
			
			if(aFile.isDirectory()){
				totalFileList.add(aFile);
				result.setlTotalFileSize(result.getlTotalFileSize()+aFile.getFileSize());
				Log.v(tag,aFile.getFileName()+" directory "+result.getlTotalFileSize());
				try{
					for(File file : aFile.getFile().listFiles()){
						ArrayList<ListViewLocalFile> arrTmp = new ArrayList<ListViewLocalFile>();
						arrTmp.add(new ListViewLocalFile(file));
						sumLocalFileList(totalFileList, getTotalFileList(arrTmp,result));
					}
				} catch(Exception e) { e.printStackTrace(); }
			}else{
				totalFileList.add(aFile);
				result.setlTotalFileSize(result.getlTotalFileSize()+aFile.getFileSize());
				Log.v(tag,aFile.getFileName()+" file "+result.getlTotalFileSize());
			}
		}
		return totalFileList;
	}
	
	private void sumLocalFileList(ArrayList<ListViewLocalFile> total, ArrayList<ListViewLocalFile> part){
		for(ListViewLocalFile item : part){
			total.add(item);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(LocalDeleteItem result) {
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
	
	public enum REQ_TYPE{START}
	
	/**
	 * Carries the RESULT_TYPE that ended the work; doInBackground catches it and stores that type
	 * in the result.
	 */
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
