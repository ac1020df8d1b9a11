package com.synolio.comm.ServiceManager.listeners;

/**
 * Single callback with the result of the update check.
 */
public interface VersionUpdateListener {
	
	/**
	 * When checking the app update state
	 * 
	 * @param isUpdate
	 */
	void onUpdate(boolean isUpdate);

}
