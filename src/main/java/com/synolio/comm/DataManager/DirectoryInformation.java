/*
 * Holds file records keyed by string and a list of directory names.
 */
package com.synolio.comm.DataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryInformation {

	HashMap<String, FileInformation> files = null;
	ArrayList<String> directories = null;
}
