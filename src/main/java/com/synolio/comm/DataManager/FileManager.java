/*
 * Manages the folder that received files are saved into. The constructor creates it under external
 * storage and keeps its absolute path as sharingPath, which changeSharingPath can replace.
 * compareFileInfo and saveSharingFile resolve names against sharingPath and pass each result
 * through isInside, so a name that resolves outside it is never read or written. saveSharingFile
 * uses index i to pair the source file, target name and folder name, copies the bytes, then
 * deletes the source.
 */
package com.synolio.comm.DataManager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FileManager {

	private static final String TAG = FileManager.class.getSimpleName();

	/** Save Path */
	private File sharingDirectory = new File(Environment.getExternalStorageDirectory() + "/be2lab/filedrop");

	/**
	 * Base path for every lookup and save, and for each isInside check. The new value applies to
	 * the next compare or save call.
	 */
	private String sharingPath;

	/**
	 * constructor
	 */
	public FileManager(Context context) {

		// mkdirs also creates any missing parent folders.
		if (sharingDirectory.exists() == false) {
			sharingDirectory.mkdirs();
		}

		sharingPath = sharingDirectory.getAbsolutePath();

		/** Delete existing meeting folder */
		File meetingFolder = new File(Environment.getExternalStorageDirectory() + "/be2Share/meeting");
		if (meetingFolder.exists()) {
			meetingFolder.delete();
		}
	}

	/**
	 * Change save path
	 * 
	 * @param path
	 */
	public void changeSharingPath(String path) {
		sharingPath = path;
	}

	/**
	 * Get save path
	 * 
	 * @return
	 */
	public String getSharingPath() {
		return sharingPath;
	}

	/**
	 * Compare a file in the save path with the given length
	 * 
	 * @param directoryName
	 * @param fileName
	 * @param length
	 * @return 2 = same size, 1 = File not found, otherwise the length of the
	 *         existing file
	 */
	public long compareFileInfo(String directoryName, String fileName, long length) {

		// Stays 2 when an existing file has the same length. For example, a request for 500 bytes
		// against a 300-byte file returns 300.
		long returnValue = 2;

		// With a folder name the path is sharingPath/directoryName/fileName; without one the file
		// sits directly under sharingPath.
		if (directoryName != null) {

			File directory = new File(sharingPath, directoryName + "/" + fileName);

			// A name that resolves outside the base, such as one containing .., gets 1, as if not
			// found.
			if (!isInside(new File(sharingPath), directory)) {
				returnValue = 1;
			} else if (directory.exists()) {
				if (length != directory.length()) {
					returnValue = directory.length();
				}
			} else {
				returnValue = 1;
			}

		} else {
			File file = new File(sharingPath, fileName);
			if (!isInside(new File(sharingPath), file)) {
				returnValue = 1;
			} else if (file.exists()) {
				if (length != file.length()) {
					returnValue = file.length();
				}
			} else {
				returnValue = 1;
			}
		}

		return returnValue;
	}

	/**
	 * Copy files into the save path and delete the source files
	 * 
	 * @param tFile
	 * @param tFileName
	 * @param tDirectoryName
	 */
	public void saveSharingFile(ArrayList<File> tFile, ArrayList<String> tFileName, String tDirectoryName) {

		// tDirectoryName must be a JSON array string with one folder name per file, such as
		// [".None.","photos"].
		ArrayList<String> directoryNameArray = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(tDirectoryName);
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					directoryNameArray.add(jsonArray.getString(i));
				}
			}

		} catch (JSONException e) {
			// Without the folder names nothing is moved; the received files stay where they are.
			e.printStackTrace();
			return;
		}

		// tFileName and the folder array need at least as many entries as tFile, or get(i) throws
		// IndexOutOfBoundsException.
		if (tFile.size() > 0) {
			for (int i = 0; i < tFile.size(); i++) {

				String dirName = directoryNameArray.get(i);
				// ".None.", in any letter case, saves the file directly under sharingPath.
				if (dirName.equalsIgnoreCase(".None.")) {

					File file = new File(sharingPath + "/" + tFileName.get(i));
					if (!isInside(new File(sharingPath), file)) {
						Log.e(TAG, "INVALID FILE PATH");
						continue;
					}
					try {
						// createNewFile leaves an existing target alone, and FileOutputStream then
						// overwrites it. Errors here are only printed; the exists check below
						// decides whether to copy.
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FileInputStream in;
					FileOutputStream out;

					try {
						if (file.exists() && tFile.get(i).exists()) {
							Log.d(TAG, "FILE EXIST PATH = " + file.getAbsolutePath());
							in = new FileInputStream(tFile.get(i));
							out = new FileOutputStream(file);
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							byte[] buff = new byte[1024];
							int len;
							try {
								while ((len = in.read(buff)) > 0) {
									out.write(buff, 0, len);
								}
								in.close();
								out.close();
								// The source is deleted only after the copy and both closes
								// succeed, so a failed copy leaves it in place.
								tFile.get(i).delete();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "FILE NOT FOUND");
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}

				} else {
					// Both the folder and the file must resolve inside the base; a name like ../x
					// is skipped.
					File directory = new File(sharingPath + "/" + dirName);
					File file = new File(directory, tFileName.get(i));

					File base = new File(sharingPath);
					if (!isInside(base, directory) || !isInside(base, file)) {
						Log.e(TAG, "INVALID FILE PATH");
						continue;
					}

					if (!directory.exists()) {
						// mkdir makes only the last level. For a nested name like a/b, folder a
						// must already exist, or the copy finds no target and logs FILE NOT FOUND.
						directory.mkdir();
					}

					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FileInputStream in;
					FileOutputStream out;
					try {
						if (file.exists() && tFile.get(i).exists()) {
							Log.d(TAG, "FILE EXIST PATH = " + file.getAbsolutePath());
							in = new FileInputStream(tFile.get(i));
							out = new FileOutputStream(file);
							byte[] buff = new byte[1024];
							int len;
							try {
								while ((len = in.read(buff)) > 0) {
									out.write(buff, 0, len);
								}
								in.close();
								out.close();
								tFile.get(i).delete();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "FILE NOT FOUND");

						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Check that a target path lies within the base directory
	 * 
	 * @param base
	 * @param target
	 * @return
	 */
	private static boolean isInside(File base, File target) {
		try {
			// Canonical paths resolve ., .. and symbolic links before the prefix test.
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps a sibling such as /x/filedrop2 from matching base
			// /x/filedrop.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

}
