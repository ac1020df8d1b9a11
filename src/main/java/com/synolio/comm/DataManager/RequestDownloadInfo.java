package com.synolio.comm.DataManager;

import java.io.File;
import java.util.ArrayList;

public class RequestDownloadInfo {

	/** Directory path */
	public String directory = null;

	/** Array containing file objects */
	public ArrayList<File> files = new ArrayList<File>();
}
