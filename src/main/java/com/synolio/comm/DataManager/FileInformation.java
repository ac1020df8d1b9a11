/*
 * A plain record for one file: its parent directory name, File, name, mode and byte offset.
 */
package com.synolio.comm.DataManager;

import java.io.File;

public class FileInformation {

	/** Parent Directory Name */
	public String directory = null;
	public File file = null;
	public String fileName = null;
	public int mode = 0;
	public long offset = 0;
}
