package com.synolio.comm.DataManager;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * clone is shallow: path, obj and the other references are shared with the copy.
 */
public class FileSharingInformation implements Cloneable {

	/**
	 * Not final, so any code can reassign these values.
	 */
	public static int COMPARETYPE_NAME = 0;
	public static int COMPARETYPE_DATE = 1;

	/** Directory name */
	public String directoryName;

	public boolean isDirectroy = false;

	/** Absolute path */
	public String path = null;

	/** File name */
	public String name = null;

	/** File Size */
	public String fileSize = null;

	/** File selection status */
	public boolean isCheck;

	/** Image resource ID */
	public int imgResource;

	/** Whether it is empty */
	public boolean isEmpty;

	/** The host's full path */
	public String hostFullPath;

	/** Attached object */
	public Object obj;

	/** Save mode */
	public int mode;

	/** Byte offset */
	public long offset;

	/**
	 * constructor
	 */
	public FileSharingInformation() {
	}

	public FileSharingInformation(File tFile) {
		isDirectroy = tFile.isDirectory();

		path = tFile.getAbsolutePath();

		name = tFile.getName();

		fileSize = getFileSize(tFile);

		// listFiles returns null for a plain file or an unreadable folder, so both are marked
		// empty.
		if (tFile.listFiles() == null || tFile.listFiles().length == 0) {
			isEmpty = true;
		} else {
			isEmpty = false;
		}
	}

	/**
	 * Create a list of root directories
	 * 
	 * @return
	 */
	public static ArrayList<FileSharingInformation> getRootSDcard() {

		File tExternalRoot = Environment.getExternalStorageDirectory();

		return getLocalSDcard(tExternalRoot);

	}

	/**
	 * List the local files in a path, skipping hidden ones
	 * 
	 * @param basePath
	 * @return
	 */
	public static ArrayList<FileSharingInformation> getLocalSDcard(File basePath) {

		ArrayList<FileSharingInformation> tFileList = new ArrayList<>();
		File[] fileList = basePath.listFiles();

		if (fileList != null) {

			// Sorts the array in place before the entries are built.
			fileList = sortFileList(fileList, COMPARETYPE_NAME);
			for (int i = 0; i < fileList.length; i++) {

				File f = fileList[i];

				FileSharingInformation fileItem = new FileSharingInformation();
				fileItem.isDirectroy = f.isDirectory();

				fileItem.path = f.getAbsolutePath();

				fileItem.name = f.getName();

				fileItem.fileSize = getFileSize(f);

				// Names starting with "." are treated as hidden and left out; the item is built
				// first and then dropped.
				if (fileItem.name.substring(0, 1).equals(".") == false) {

					if (f.listFiles() == null || f.listFiles().length == 0) {
						fileItem.isEmpty = true;
					} else {
						fileItem.isEmpty = false;
					}

					tFileList.add(fileItem);
				}
			}
		}

		return tFileList;
	}

	/**
	 * Get file size information for display
	 * 
	 * @param file
	 * @return null when no file exists, unit including unit
	 */
	private static String getFileSize(File file) {

		// null rather than "0 bytes" when the file is gone.
		if (!file.exists()) {
			return null;
		}

		long length = file.length();
		String rtnSize = null;

		if (length < 1024) {
			rtnSize = length + " bytes";
		} else if (length < 1048576) {
			// Two decimals of the unit, cut off: 1536 bytes gives "1.50 KB".
			rtnSize = (length / 1024) + "." + String.format("%02d", (length % 1024) * 100 / 1024) + " KB";
		} else {
			// 1572864 bytes gives "1.50 MB".
			rtnSize = (length / 1048576) + "." + String.format("%02d", (length % 1048576) * 100 / 1048576) + " MB";
		}

		return rtnSize;
	}

	/**
	 * Clone method
	 */
	@Override
	public FileSharingInformation clone() {

		FileSharingInformation clonedFileSharingInfo = null;
		try {
			clonedFileSharingInfo = (FileSharingInformation) super.clone();
			// A copy always starts unselected, whatever the source's state.
			clonedFileSharingInfo.isCheck = false;
		} catch (CloneNotSupportedException ex) {
			// Unreachable in practice, since this class implements Cloneable; on it the method
			// would return null.
			ex.printStackTrace();
		}

		return clonedFileSharingInfo;
	}

	/**
	 * File Sort
	 * 
	 * @param files
	 * @param compareType
	 * @return
	 */
	public static File[] sortFileList(File[] files, int compareType) {

		// Directory comes first, followed by a file.
		File[] tFileList = null;
		// Each pass relies on Arrays.sort being stable for objects, so pairs a comparator calls
		// equal keep the previous pass's order.
		Arrays.sort(files, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				File s1 = (File) o1;
				File s2 = (File) o2;
				if (s1.isDirectory() && s2.isDirectory()) {

					return 0;

				} else if (!s1.isDirectory() && s2.isDirectory()) {

					return 1;

				} else if (s1.isDirectory() && !s2.isDirectory()) {

					return -1;

				} else {

					return 0;
				}
			}
		});

		// Sort directories by name
		Arrays.sort(files, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				File s1 = (File) o1;
				File s2 = (File) o2;

				int returnValue = 0;

				if (s1.isDirectory() && s2.isDirectory()) {
					// Upper-casing makes the name order ignore case.
					returnValue = s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
				}
				return returnValue;
			}
		});

		// Sort files by name
		Arrays.sort(files, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				File s1 = (File) o1;
				File s2 = (File) o2;

				int returnValue = 0;
				if (!s1.isDirectory() && !s2.isDirectory()) {
					returnValue = s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
				}
				return returnValue;
			}
		});

		// The input array itself is returned, already reordered; no copy is made.
		tFileList = files;
		return tFileList;

	}
}
