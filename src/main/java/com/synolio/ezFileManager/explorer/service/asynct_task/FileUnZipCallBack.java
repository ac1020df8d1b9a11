/*
 * Extracts a zip archive described by a LocalUnZipItem as a background task and reports progress
 * and the outcome to the listeners it was given. onPreExecute starts a Timer that adds SLEEP_TIME
 * to the elapsed time and publishes progress every 100 ms. doInBackground first scans the archive
 * with ZipFile to total the entry sizes and count. It then streams the archive again with
 * ZipInputStream through unZipFile, which writes each entry under the output folder. The shared
 * zipItem holds the counters, the result type and the cancel flag that stop() sets and each loop
 * checks; once set, the next check throws a ResultException with CANCEL.
 */
package com.synolio.ezFileManager.explorer.service.asynct_task;

import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem.RESULT_TYPE;
import com.synolio.ezFileManager.explorer.service.interfaces.OnUnZipListener;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileUnZipCallBack extends AbsAsyncTask<Void, LocalUnZipItem, LocalUnZipItem>{
	
	/**
	 * Shared by the timer thread, the background loops and stop(): counters, elapsed time, result
	 * type and cancel flag all live here.
	 */
	private LocalUnZipItem zipItem ;
	private final int			SLEEP_TIME=100;
	private final int 			BUFFER_SIZE = 1024;
	private ArrayList<OnUnZipListener> listenerList ;

	private Timer timer ;
	private TimerTask timerTask ;
	
	public FileUnZipCallBack(LocalUnZipItem zipItem,ArrayList<OnUnZipListener> list)
	{
		this.zipItem = zipItem;
		this.listenerList = list;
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
	protected LocalUnZipItem doInBackground(Void... params) {
		
		ZipInputStream zipIn = null; 
		ZipFile zFile = null;
		try{	
			
			this.zipItem.setResultType(LocalUnZipItem.RESULT_TYPE.INIT);
			// First pass reads only the entry list, so total size and count are known before any
			// bytes are written and progress can be shown against them.
			zFile = new ZipFile(this.zipItem.getZipPath());
			for(Enumeration<?> e = zFile.entries() ; e.hasMoreElements();)
			{
				if(zipItem.isCancel())
					throw new ResultException(RESULT_TYPE.CANCEL);
				
				ZipEntry entry = ((ZipEntry)e.nextElement());
		
				zipItem.setTotalFileSize(zipItem.getTotalFileSize()+entry.getSize());
				zipItem.setTotalFileCnt(zipItem.getTotalFileCnt()+1);
				
			}
			
			zipItem.setResultType(LocalUnZipItem.RESULT_TYPE.PRGRESS);
			// Second pass reopens the archive as a stream; entries arrive in stored order.
			zipIn= new ZipInputStream(new FileInputStream(zipItem.getZipPath()));
			unZipFile(zipItem, zipIn,zipItem.isCreateOutDir());
			zipItem.setResultType(LocalUnZipItem.RESULT_TYPE.SUCCESS);
			
		}catch(ResultException  resultError)
		{
			Log.e(tag,"ResultException "+resultError.getExceptionType());
			// The type carried by the exception, such as CANCEL, becomes the item's result.
			zipItem.setResultType(resultError.getExceptionType());
		}catch (IOException e) {
			e.printStackTrace();
			Log.e(tag,"IOException");
			// This also covers an entry that resolves outside the output folder, raised by
			// resolveEntryFile.
			zipItem.setResultType(RESULT_TYPE.ERROR);
		}finally{
			
			// Stopping the timer here ends progress publishing whatever the outcome.
			timer.cancel();
			if(zipIn!=null)
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return this.zipItem;
	}

	@Override
	protected void onProgressUpdate(LocalUnZipItem... values) {
		for(OnUnZipListener listener : listenerList)
		{
			listener.onUnZipProress(zipItem);
		}
	}

	@Override
	protected void onPostExecute(LocalUnZipItem result) {
		timer.cancel();
		for(OnUnZipListener listner : listenerList)
		{
			listner.onUnZipEnd(result);
		}
	}

	
	@Override
	public void stop() {
		// The flag on zipItem is what the loops poll, so extraction stops at the next entry or
		// buffer.
		this.cancel(true);
		this.zipItem.setCancel(true);
		
	}

	@Override
	public boolean isStop() {
		return this.zipItem.isCancel();
	}


 
	public void unZipFile(LocalUnZipItem zipItem,ZipInputStream in,boolean isDirCre) throws IOException, ResultException
	{
		// Example: out path "/sdcard/x", dir name "a" and isDirCre true give "/sdcard/x/a",
		// created if missing, then "/sdcard/x/a/" as the prefix for entry paths.
		String completeDir= zipItem.getOutPath();
		if(isDirCre)
			completeDir = completeDir + "/" + zipItem.getOutDirName();
		
		File fCompleteDir = new File(completeDir);
		if(!fCompleteDir.exists())
			fCompleteDir.mkdirs();
		completeDir  = completeDir + "/";
		while (true) {
			ZipEntry entry = in.getNextEntry();
			
			if (entry == null)
				break;
			
			if(zipItem.isCancel())
				throw new ResultException(RESULT_TYPE.CANCEL);
			
			System.out.println("entry : " + entry);
			
			// Resolution runs before any folder is made for the entry, so a name like "../e" fails
			// with IOException before anything is written.
			File outFile = resolveEntryFile(fCompleteDir, entry.getName());
			
			String entryNm = entry.getName() ; 
			// For "d/e/f.txt", lastIndexOf("/") is 3, so "d/e" is created; a name with no slash,
			// or whose only slash is at index 0, skips this.
			if(entry.getName().lastIndexOf("/")>0)
			{
				entryNm = entryNm.substring(0,entryNm.lastIndexOf("/"));
				new File(completeDir + entryNm).mkdirs();
			}
			
			// A folder entry such as "d/" is made as a folder; only files are written.
			if(entry.isDirectory())
			{
				outFile.mkdirs();
				continue;
			}
			FileOutputStream out = new FileOutputStream(outFile);
			
			byte[] buf = new byte[BUFFER_SIZE];
			int bytes_read;
			// read returns -1 at the end of the current entry, not the archive; on cancel the
			// output is closed before throwing, leaving a partial file.
			while ((bytes_read = in.read(buf)) != -1){
				
				if(zipItem.isCancel())
				{
					out.close();
					throw new ResultException(RESULT_TYPE.CANCEL);
				}
				
				out.write(buf, 0, bytes_read);
				zipItem.setCurrentSize(zipItem.getCurrentSize()+bytes_read);
			}
			
			ArrayList<String> tmp = new ArrayList<>();
			tmp.add(completeDir + entry.getName());
			// Each written file's path goes to the media scan as a one-item list.
			ServiceManager.getInstance().addMediaScan(tmp);
			
			// Only written files are counted; folder entries skipped by continue are not, though
			// totalFileCnt counted every entry.
			zipItem.setCurrentIndex(zipItem.getCurrentIndex()+1);
			out.close();
		}
	}
	
	private File resolveEntryFile(File baseDir, String entryName) throws IOException
	{
		// Canonical paths resolve ".." and links, and the trailing separator keeps "/out/a" from
		// matching a sibling such as "/out/ab".
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		File target = new File(baseDir, entryName);
		String targetPath = target.getCanonicalPath();
		if(!targetPath.startsWith(basePath))
			throw new IOException("Entry is outside of the target dir: " + entryName);
		return target;
	}
	
	/**
	 * Carries a RESULT_TYPE out of the nested loops to doInBackground's catch.
	 */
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
