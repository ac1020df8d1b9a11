/*
 * Walks the given paths recursively, adding one to the count in the shared IncFileCntInfo and
 * File.length() to its size total for every file and every directory visited. The cancel flag is
 * polled before each top-level path and again at each node. A cancel or a missing path aborts the
 * whole walk by throwing FileInfoException with the matching ExceptionType. Totals added before
 * the throw remain in ifcInfo.
 */
package com.synolio.ezFileManager.utils;

import android.util.Log;

import com.synolio.ezFileManager.explorer.service.interfaces.IncFileCntInfo;

import java.io.File;

public class FileInfo {

	public static class FileInfoException extends Exception {
		public FileInfoException(ExceptionType ex) {
			this.exceptionTp = ex;
		}

		public ExceptionType getExceptionType()
		{
			return this.exceptionTp;
		}

		private ExceptionType exceptionTp;

	}

	public enum ExceptionType {
		CANCEL, FILE_NOT_EXISTS
	}

	public static void setFileCntAndSize(IncFileCntInfo ifcInfo)
			throws FileInfoException {

		if (ifcInfo.isCancel()) {
			throw new FileInfoException(ExceptionType.CANCEL);
		}

		for (String filePath : ifcInfo.getFilePathList()) {
			if (ifcInfo.isCancel()) {
				throw new FileInfoException(ExceptionType.CANCEL);
			}
			setFileCntAndSizeFromPath(ifcInfo, filePath);
		}
	}

	private static void setFileCntAndSizeFromPath(IncFileCntInfo ifcInfo,
			String strPath) throws FileInfoException {
		
		if (ifcInfo.isCancel())
			throw new FileInfoException(ExceptionType.CANCEL);
		
		File file = new File(strPath);
		
		if (!file.exists()) {
			
			Log.e("fileinfo", ">>>>>> FILE_NOT_EXISTS " + strPath);
			
			throw new FileInfoException(ExceptionType.FILE_NOT_EXISTS);
		}
		
		if (file.isDirectory()) {

			ifcInfo.setTotalFileCnt(ifcInfo.getTotalFileCnt() + 1);
			ifcInfo.setTotalFileSize(ifcInfo.getTotalFileSize() + file.length());

			/* recursive call */
			
			String list[] = file.list();
			// An empty directory, or one whose listing fails so that list() returns null,
			// contributes only its own entry.
			if (list == null || list.length == 0)
				return;
			
			for (int i = 0; i < list.length; i++) {
				setFileCntAndSizeFromPath(ifcInfo, strPath + "/" + list[i]);
			}
		} else {

			ifcInfo.setTotalFileCnt(ifcInfo.getTotalFileCnt() + 1);
			ifcInfo.setTotalFileSize(ifcInfo.getTotalFileSize() + file.length());
		}
	}

}
