/*
 * Reports a state change as a pair of previous and current state codes.
 */
package com.synolio.comm.ServiceManager.listeners;

public interface FileStateHistoryListener {
	public void onHistory(int prevstate, int currentstate);
}
