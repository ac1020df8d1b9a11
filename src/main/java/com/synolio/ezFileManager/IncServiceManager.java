/*
 * Contract for a manager that passes added and deleted paths to media scanning, checks for version
 * updates, reports network and Wi-Fi state, exposes package details and resources, and can be
 * stopped.
 */
package com.synolio.ezFileManager;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;

public interface IncServiceManager {

	public void removeMediaScan(ArrayList<String> deletePaths);
	public void addMediaScan(ArrayList<String> addPaths);
	public void checkVersionUpdated();
	public boolean isNetwork();
	public boolean isWifi();
	public PackageManager getPackageManager();
	public void stopManager();
	public String getPackageName();
	public Resources getResources();
}
