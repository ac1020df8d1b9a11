/*
 * Builds a zip archive from the paths listed in a LocalZipItem as a background task and reports
 * progress and the outcome to listeners. The constructor clears the cancel flag, and onPreExecute
 * starts a Timer that adds SLEEP_TIME to elapsed time and publishes progress every 100 ms.
 * doInBackground has FileInfo fill in the file count and size, then createZipFile opens the output
 * and makeZipFile recurses through folders, writing each file as an entry. Cancellation, FileInfo
 * and I/O exceptions are mapped onto the item's result type, and onPostExecute hands the item to
 * every listener's onZipEnd.
 */
package com.synolio.ezFileManager.explorer.service.asynct_task;

import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem.RESULT_TYPE;
import com.synolio.ezFileManager.explorer.service.interfaces.OnZipFileListener;
import com.synolio.ezFileManager.utils.FileInfo;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipCallBack  extends AbsAsyncTask<Void, LocalZipItem, LocalZipItem>{

	private LocalZipItem zipItem ;
	private final int			SLEEP_TIME=100;
	private final int 			BUFFER_SIZE = 1024;
	private ArrayList<OnZipFileListener> listenrList ;
		
	private Timer timer ;
	private TimerTask timerTask ;
	
	
	public FileZipCallBack(LocalZipItem zipItem,ArrayList<OnZipFileListener> listenrList)
	{
		this.zipItem = zipItem;
		// A flag left set by an earlier stop would otherwise end this run at the first check in
		// makeZipFile.
		this.zipItem.setCancel(false);
		this.listenrList = listenrList;
	}
	

	@Override
	public void stop() {
		this.cancel(true);
		this.zipItem.setCancel(true);
		
	}

	@Override
	public boolean isStop() {
		return this.zipItem.isCancel();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		timer = new Timer();
		// advances the elapsed time and reports progress every SLEEP_TIME ms
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				zipItem.setPassTm(zipItem.getPassTm()+SLEEP_TIME);
				publishProgress(zipItem);
			}
		};
		timer.schedule(timerTask, SLEEP_TIME, SLEEP_TIME);
		
		
	}
	@Override
	protected LocalZipItem doInBackground(Void... params) {
		
		try{	
			
			zipItem.setResultType(LocalZipItem.RESULT_TYPE.INIT);
			// FileInfo fills totals on the same item; its exception maps to CANCEL or
			// FILE_NOT_EXISTS below, and any other type leaves the result at INIT.
			FileInfo.setFileCntAndSize(this.zipItem);
			this.zipItem.setResultType(LocalZipItem.RESULT_TYPE.PRGRESS);
			// With false the output folder must already exist; otherwise FileOutputStream throws
			// and the result becomes ERROR.
			createZipFile(this.zipItem,false);
			this.zipItem.setResultType(LocalZipItem.RESULT_TYPE.SUCCESS);
		}catch(ResultException resultError)
		{
			// The carried type, such as CANCEL, becomes the result; the switch leaves it
			// unchanged.
			zipItem.setResultType(resultError.getExceptionType());
			switch(resultError.getExceptionType())
			{
			case INIT:
			case PRGRESS:
			case SUCCESS:
			case CANCEL:
			case ERROR:
			case FILE_NOT_EXISTS:
			
			default:
				break;
			}
		}catch(FileInfo.FileInfoException infoError){
			infoError.printStackTrace();
			
			switch(infoError.getExceptionType())
			{
			case CANCEL:
				zipItem.setResultType(LocalZipItem.RESULT_TYPE.CANCEL);
				break;
			case FILE_NOT_EXISTS:
				zipItem.setResultType(LocalZipItem.RESULT_TYPE.FILE_NOT_EXISTS);
				break;
			default:
				break;
			}
			
			
		}catch (IOException ioException){
			
			ioException.printStackTrace();
			zipItem.setResultType(LocalZipItem.RESULT_TYPE.ERROR);

		}finally{
			
			timer.cancel();
		
		}
		
		return zipItem;
	}

	

	@Override
	protected void onPostExecute(LocalZipItem result) {
		timer.cancel();
		for(OnZipFileListener listener : this.listenrList)
		{
			// Listeners receive this.zipItem, the same object returned as result.
			listener.onZipEnd(this.zipItem);
		}

	}

	@Override
	protected void onProgressUpdate(LocalZipItem... values) {
		for(OnZipFileListener listener : this.listenrList)
		{
			listener.onZipProgress(this.zipItem);
		}

	}
	
	public void createZipFile(LocalZipItem item,boolean isDirCre) throws IOException, ResultException
	{

		
		File[] files = new File[item.getFilePathList().size()];
		for(int i=0;i<files.length;i++)
		{
			files[i] = new File(item.getFilePathList().get(i));
		}
		
		// Example: out path "/sdcard/x" and name "a.zip" give "/sdcard/x/a.zip".
		String zipPath = item.getOutPath()+"/"+item.getZipName();
		
		File path = new File(zipPath);
		
		File dir = new File(path.getParent());
		if(isDirCre)
			dir.mkdirs();
		
		ZipOutputStream  zipOut = new ZipOutputStream(new FileOutputStream(path));

		// Top-level items get an empty prefix, so a chosen file "f.txt" becomes entry "f.txt".
		makeZipFile(files, zipOut,"");
		
		zipOut.close();
	
	}
	
	/**
	 * Each folder's children are entered with targetDir plus the folder name and "/", so folder
	 * "d" holding "f.txt" gives "d/f.txt"; an empty folder adds no entry.
	 */
	public void makeZipFile(File[] files , ZipOutputStream zipOut ,String targetDir) throws ResultException, IOException {

		if(zipItem.isCancel())
			throw new ResultException(LocalZipItem.RESULT_TYPE.CANCEL);
		
		for(int i =0 ; i < files.length ; i++)
		{
			if(zipItem.isCancel())
				throw new ResultException(RESULT_TYPE.CANCEL);
			
			File compPath = new File(files[i].getPath());
			if(!compPath.isDirectory())
			{
				FileInputStream in =new FileInputStream(compPath);
				zipOut.putNextEntry(new ZipEntry(targetDir+files[i].getName()));
				int data ;
				byte[] buf = new byte[BUFFER_SIZE];
				
				// Cancel is checked once per 1024-byte buffer, and currentSize grows by the bytes
				// actually read.
				while((data = in.read(buf))>0)
				{
					if(zipItem.isCancel())
						throw new ResultException(RESULT_TYPE.CANCEL);
					
					zipOut.write(buf, 0, data);
					
						zipItem.setCurrentSize(zipItem.getCurrentSize()+data);
				}
			
				zipOut.closeEntry();
				in.close();
			}else {
				
				File tmpFiles[] = compPath.listFiles();
				// A folder that cannot be listed ends the zip with ERROR.
				if (tmpFiles == null) throw new IOException("Cannot list " + compPath);
				makeZipFile(tmpFiles, zipOut, targetDir+compPath.getName()+"/");
			}
	
			// Counts every item at each level, folders included, once it has been written or
			// recursed into.
			zipItem.setCurrentIndex(zipItem.getCurrentIndex()+1);
		}
	}
	


	private class ResultException extends Exception{
		
		private RESULT_TYPE exceptionTp ;
		
		public ResultException(RESULT_TYPE exceptionTp) {
			this.exceptionTp=exceptionTp;
		}
		
		public RESULT_TYPE getExceptionType()
		{
			return this.exceptionTp;
		}
		
	}
	
}
